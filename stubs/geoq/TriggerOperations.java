/*
 * Part of the stand-in for the GeoQ platform server (see GeoQServer): the trigger operations.
 */
package geoq;

public class TriggerOperations {

    static void register(GeoQServer server) {
    }
}
