/*
 * Part of the stand-in for the GeoQ platform server (see GeoQServer): the place operations.
 */
package geoq;

public class PlaceOperations {

    static void register(GeoQServer server) {
    }
}
