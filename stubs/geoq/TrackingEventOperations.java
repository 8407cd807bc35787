/*
 * Part of the stand-in for the GeoQ platform server (see GeoQServer): the trackingevent operations.
 */
package geoq;

public class TrackingEventOperations {

    static void register(GeoQServer server) {
    }
}
