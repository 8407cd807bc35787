/*
 * The reply to a login, extending Bean with the Authenticate session it carries.
 */
package soa.api.common.services;

/**
 * Reply of a login.
 */
public class SimplifiedMessage extends Bean {

    private Authenticate authenticate = null;

    public Authenticate getAuthenticate() {
        return authenticate;
    }
}
