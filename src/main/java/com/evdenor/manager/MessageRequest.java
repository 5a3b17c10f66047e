/*
 * Holds one beacon region's identifiers as plain strings. The beacon id and name are the inherited
 * ContextEntry id and name; the other fields are set and read without any checks.
 */
package com.evdenor.manager;

/**
 * A beacon region. Its id and name are the beacon's, its params the custom parameters.
 */
public class MessageRequest extends ContextEntry {
    private String beaconTag;
    /**
     * The iBeacon fields and the eddyId fields are independent. Nothing here requires either group
     * to be set, so any getter may return null.
     */
    private String iBeaconUuid;
    private String iBeaconMajor;
    private String iBeaconMinor;
    private String eddyId1;
    private String eddyId2;
    private String proximity;

    /**
     * Returns the inherited id, so setting the ContextEntry id also changes the beacon id; no
     * separate field exists.
     */
    public String getBeaconId() {
        return getId();
    }

    public String getBeaconName() {
        return getName();
    }

    public String getBeaconTag() {
        return beaconTag;
    }

    public void setBeaconTag(String beaconTag) {
        this.beaconTag = beaconTag;
    }

    public String getIBeaconUuid() {
        return iBeaconUuid;
    }

    public void setIBeaconUuid(String iBeaconUuid) {
        this.iBeaconUuid = iBeaconUuid;
    }

    public String getIBeaconMajor() {
        return iBeaconMajor;
    }

    public void setIBeaconMajor(String iBeaconMajor) {
        this.iBeaconMajor = iBeaconMajor;
    }

    public String getIBeaconMinor() {
        return iBeaconMinor;
    }

    public void setIBeaconMinor(String iBeaconMinor) {
        this.iBeaconMinor = iBeaconMinor;
    }

    public String getEddyId1() {
        return eddyId1;
    }

    public void setEddyId1(String eddyId1) {
        this.eddyId1 = eddyId1;
    }

    public String getEddyId2() {
        return eddyId2;
    }

    public void setEddyId2(String eddyId2) {
        this.eddyId2 = eddyId2;
    }

    public String getProximity() {
        return proximity;
    }

    public void setProximity(String proximity) {
        this.proximity = proximity;
    }

}
