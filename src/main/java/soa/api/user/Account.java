/*
 * Holds an account record: its identity, the device and platform it reports, a version string and
 * Extra entries. Every field starts null and is only read through getters.
 */
package soa.api.user;

import java.util.List;
import soa.api.common.Extra;

/**
 * A user's or device's account.
 */
public class Account {

    private String resourceId = null;
    private String username = null;
    private String email = null;
    private String device = null;
    private String platform = null;
    private String version = null;
    /**
     * getExtra returns this list itself, not a copy.
     */
    private List<Extra> extra = null;

    public String getResourceId() {
        return resourceId;
    }

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }

    public String getDevice() {
        return device;
    }

    public String getPlatform() {
        return platform;
    }

    public String getVersion() {
        return version;
    }

    public List<Extra> getExtra() {
        return extra;
    }
}
