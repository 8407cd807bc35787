/*
 * Part of the stand-in for the GeoQ platform server (see GeoQServer): the messaging operations.
 */
package geoq;

public class MessagingOperations {

    static void register(GeoQServer server) {
    }
}
