/*
 * Part of the stand-in for the GeoQ platform server (see GeoQServer): the storage operations.
 */
package geoq;

public class StorageOperations {

    static void register(GeoQServer server) {
    }

    /**
     * Stores a file at path in the storage of appname of the application (folders made as
     * needed), replacing one already there, and answers its id.
     */
    static String writeFile(GeoQServer server, GeoQServer.App app, String appname, String path, byte[] content) {
        throw new UnsupportedOperationException("to be written");
    }
}
