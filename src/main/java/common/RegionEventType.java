/*
 * Entry and exit events for the two region kinds, geofences and beacons.
 */
package common;

public enum RegionEventType {
    GEOFENCE_ENTRY, GEOFENCE_EXIT, BEACON_ENTRY, BEACON_EXIT
}
