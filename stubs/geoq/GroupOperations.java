/*
 * Part of the stand-in for the GeoQ platform server (see GeoQServer): the group operations.
 */
package geoq;

public class GroupOperations {

    static void register(GeoQServer server) {
    }
}
