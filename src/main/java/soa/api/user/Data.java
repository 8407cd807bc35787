package soa.api.user;

/**
 * Account a registration creates, with its refresh token and session token.
 */
public class Data {

    private String resourceId = null;
    private String refreshToken = null;
    private String token = null;

    public String getResourceId() {
        return resourceId;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getToken() {
        return token;
    }
}
