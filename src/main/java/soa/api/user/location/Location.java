/*
 * Holds one reported position as latitude, longitude and timestamp strings, plus Extra entries.
 * Nothing here converts, orders or validates them.
 */
package soa.api.user.location;

import java.util.List;
import soa.api.common.Extra;

/**
 * A location an account reported.
 */
public class Location {

    private String latitude = null;
    private String longitude = null;
    private String timestamp = null;
    private List<Extra> extra = null;

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public List<Extra> getExtra() {
        return extra;
    }
}
