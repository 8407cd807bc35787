/*
 * Part of the stand-in for the GeoQ platform server (see GeoQServer): the voilapp operations.
 */
package geoq;

public class VoilappOperations {

    static void register(GeoQServer server) {
    }
}
