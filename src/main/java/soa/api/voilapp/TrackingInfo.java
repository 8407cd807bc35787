package soa.api.voilapp;

import java.util.List;
import soa.api.place.Place;
import soa.api.user.Device;

/**
 * What is around a point: the nearest place and the devices near it.
 */
public class TrackingInfo {

    private Place place = null;
    private List<Device> devices = null;

    public Place getPlace() {
        return place;
    }

    public List<Device> getDevices() {
        return devices;
    }
}
