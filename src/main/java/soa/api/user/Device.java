/*
 * Holds a device id with its last latitude and longitude, both kept as strings rather than
 * numbers.
 */
package soa.api.user;

/**
 * A device and its last location.
 */
public class Device {

    private String resourceId = null;
    private String latitude = null;
    private String longitude = null;

    public String getResourceId() {
        return resourceId;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }
}
