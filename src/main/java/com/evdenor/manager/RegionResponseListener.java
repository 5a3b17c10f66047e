/*
 * Callback for a region event's server response, region id, event type and error.
 */
package com.evdenor.manager;

interface RegionResponseListener {
    public void onRegionResponse(ServerResponse serverResponse, String regionId,
                                 common.RegionEventType regionEventType, RegionError error);
}
