package soa.api.common.services;

/**
 * Session a login answers: its token, serializer class and the account's id.
 */
public class Authenticate {

    private String token = null;
    private String serializerClass = null;
    private String resourceId = null;

    public String getToken() {
        return token;
    }

    public String getSerializerClass() {
        return serializerClass;
    }

    public String getResourceId() {
        return resourceId;
    }
}
