/*
 * Holds a geohash cell's code and its bounding box. It has only getters, and every field starts
 * null.
 */
package soa.api.geohish;

/**
 * A geohash cell and its bounds.
 */
public class GeohashCell {

    private String geohash = null;
    /**
     * Bounds are kept as text, not numbers, so callers must parse them and handle a null bound
     * before parsing.
     */
    private String minLatitude = null;
    private String minLongitude = null;
    private String maxLatitude = null;
    private String maxLongitude = null;

    public String getGeohash() {
        return geohash;
    }

    public String getMinLatitude() {
        return minLatitude;
    }

    public String getMinLongitude() {
        return minLongitude;
    }

    public String getMaxLatitude() {
        return maxLatitude;
    }

    public String getMaxLongitude() {
        return maxLongitude;
    }
}
