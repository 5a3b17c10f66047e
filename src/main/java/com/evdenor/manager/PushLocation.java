/*
 * Holds a location reading: coordinates, an optional name and description, and device speed and
 * bearing kept as strings. The fence id and name are read from the inherited ContextEntry fields.
 */
package com.evdenor.manager;

/**
 * Location coordinate with optional name and/or description.
 */
public class PushLocation extends ContextEntry {

    /**
     * Both coordinates are 0.0 until set, so an unset location reads the same as one at latitude
     * and longitude zero.
     */
    private double longitude;
    private double latitude;
    private String name2;
    private String description;
    private String deviceSpeed;
    private String deviceBearing;

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public String getName2() {
        return name2;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The fence's id and name are the entry's id and name.
     */
    public String getFenceId() {
        return getId();
    }

    public String getFenceName() {
        return getName();
    }

    public String getDeviceSpeed() {
        return deviceSpeed;
    }

    public String getDeviceBearing() {
        return deviceBearing;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setName2(String name2) {
        this.name2 = name2;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDeviceSpeed(String deviceSpeed) {
        this.deviceSpeed = deviceSpeed;
    }

    public void setDeviceBearing(String deviceBearing) {
        this.deviceBearing = deviceBearing;
    }
}
