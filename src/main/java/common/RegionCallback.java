/*
 * The event type tells whether it was an entry or an exit, and whether a geofence or a beacon
 * caused it.
 */
package common;

import com.evdenor.manager.RegionError;

/**
 * Hears the outcome of one region event; the error is null on success.
 */
public interface RegionCallback {
    void onRegionCompleted(String regionId, RegionEventType regionEventType, RegionError error);
}
