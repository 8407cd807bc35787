/*
 * Part of the stand-in for the GeoQ platform server (see GeoQServer): the layer operations.
 */
package geoq;

public class LayerOperations {

    static void register(GeoQServer server) {
    }
}
