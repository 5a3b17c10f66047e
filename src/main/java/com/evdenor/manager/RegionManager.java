/*
 * Validates beacon and geofence entry and exit events and turns each valid one into an analytics
 * event sent through a RequestQueue. Each start*Monitoring method runs validateRegion first. On
 * failure it calls the callback at once with a null region id and ERROR_INVALID_DATA. On success
 * it stores the callback under the beacon or fence id, builds an RSYS_* query string from the
 * region's fields plus custom parameters, and calls sendRegionEvent. The queue reports back
 * through onRegionResponse, which removes the stored callback for that id and calls it once. A
 * single instance, created on the first getInstance call, holds the queue and the callback map.
 */
package com.evdenor.manager;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The {@code RegionManager} class invokes events to notify the server events
 * triggered by devices being tracked. Events invoke can be of two types: Entry
 * and Exit of a specific region. The region can be either a Geofence or a
 * Beacon.
 *
 */
class RegionManager implements RegionResponseListener {

    /**
     * Created on the first getInstance call. Context values passed on later calls are ignored.
     */
    private static RegionManager instance = null;
    private RequestQueue eventSender;
    /**
     * Maps a region id to the callback still waiting for that region's server response. An entry
     * is added when a valid event is sent and removed when the response arrives.
     */
    private HashMap<String, common.RegionCallback> regionCallbacks;

    private RegionManager(Context context) {
        if (regionCallbacks == null) {
            regionCallbacks = new HashMap<String, common.RegionCallback>();
        }

        // The queue is initialised with the context and registered with this object as listener,
        // so responses come back through onRegionResponse.
        eventSender = new RequestQueue();
        eventSender.init(context);
        eventSender.addListener(this);
    }

    /**
     * This method creates JSON Object and send it as payload to Server.
     *
     * @param regionId
     * @param regionEventType
     * @param parameters
     */
    private void sendRegionEvent(String regionId, common.RegionEventType regionEventType, String parameters) {
        // Wraps the built query string in an event that carries a timestamp, a fresh UUID, a name
        // taken from the event type's toString, and the current session id from EventStore.
        AnalyticsEvent analyticsEvent = new AnalyticsEvent();
        // This pattern includes milliseconds. The RSYS_*_TIME parameters use a pattern without
        // them.
        analyticsEvent.setTimestamp(PushUtils.formatCurrentDate("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ"));
        analyticsEvent.setId(UuidGenerator.INSTANCE.generateUuid());

        analyticsEvent.setParameters(parameters);
        analyticsEvent.setName(regionEventType.toString());
        analyticsEvent.setSessionId(EventStore.INSTANCE.getSessionId());

        String payload = analyticsEvent.toJson();

        dl.Logger.debug("PIORM cSER payload: " + payload);

        // The region id and event type are sent along with the payload. onRegionResponse receives
        // them back and uses the id to find the stored callback.
        eventSender.sendRequest(payload, regionId, regionEventType);
    }

    /**
     * Beacon entry keys use the RSYS_BEN_ prefix and include proximity. The exit variant reports
     * dwell time instead.
     */
    private String buildBeaconEntryParams(MessageRequest beaconObj,
                                          Map<String, String> customParams) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("RSYS_BEN_TIME", PushUtils.formatCurrentDate("yyyy-MM-dd'T'HH:mm:ssZZZZZ"));
        params.put("RSYS_BEN_SOURCE", beaconObj.getSource());

        params.put("RSYS_BEN_ZONE_ID", beaconObj.getZoneId());
        params.put("RSYS_BEN_ZONE_NAME", beaconObj.getZoneName());
        params.put("RSYS_BEN_BEACON_ID", beaconObj.getBeaconId());
        params.put("RSYS_BEN_BEACON_NAME", beaconObj.getBeaconName());
        params.put("RSYS_BEN_BEACON_TAG", beaconObj.getBeaconTag());
        params.put("RSYS_BEN_IBEACON_UUID", beaconObj.getIBeaconUuid());
        params.put("RSYS_BEN_IBEACON_MAJOR", beaconObj.getIBeaconMajor());
        params.put("RSYS_BEN_IBEACON_MINOR", beaconObj.getIBeaconMinor());
        params.put("RSYS_BEN_EDDY_ID1", beaconObj.getEddyId1());
        params.put("RSYS_BEN_EDDY_ID2", beaconObj.getEddyId2());
        params.put("RSYS_BEN_PROXIMITY", beaconObj.getProximity());

        // Custom parameters are added last, so a custom key equal to one of the RSYS_ keys
        // replaces the value built from the region.
        if (customParams != null) {
            params.putAll(customParams);
        }

        return PushUtils.buildQueryString(params, false);
    }

    /**
     * Mirrors the entry builder with the RSYS_BEX_ prefix. It sends dwell time in place of
     * proximity.
     */
    private String buildBeaconExitParams(MessageRequest beaconObj,
                                         Map<String, String> customParams) {
        Map<String, String> params = new HashMap<String, String>();

        params.put("RSYS_BEX_TIME", PushUtils.formatCurrentDate("yyyy-MM-dd'T'HH:mm:ssZZZZZ"));
        params.put("RSYS_BEX_SOURCE", beaconObj.getSource());

        params.put("RSYS_BEX_ZONE_ID", beaconObj.getZoneId());
        params.put("RSYS_BEX_ZONE_NAME", beaconObj.getZoneName());
        params.put("RSYS_BEX_BEACON_ID", beaconObj.getBeaconId());
        params.put("RSYS_BEX_BEACON_NAME", beaconObj.getBeaconName());
        params.put("RSYS_BEX_BEACON_TAG", beaconObj.getBeaconTag());
        params.put("RSYS_BEX_IBEACON_UUID", beaconObj.getIBeaconUuid());
        params.put("RSYS_BEX_IBEACON_MAJOR", beaconObj.getIBeaconMajor());
        params.put("RSYS_BEX_IBEACON_MINOR", beaconObj.getIBeaconMinor());
        params.put("RSYS_BEX_EDDY_ID1", beaconObj.getEddyId1());
        params.put("RSYS_BEX_EDDY_ID2", beaconObj.getEddyId2());
        params.put("RSYS_BEX_DWELL_TIME", beaconObj.getDwellTime());

        if (customParams != null) {
            params.putAll(customParams);
        }

        return PushUtils.buildQueryString(params, false);
    }

    /**
     * Geofence entry keys use the RSYS_GEN_ prefix and carry the device speed and bearing, which
     * the exit variant does not send.
     */
    private String buildGeofenceEntryParams(PushLocation geofenceObj,
                                            Map<String, String> customParams) {
        Map<String, String> params = new HashMap<String, String>();

        params.put("RSYS_GEN_TIME", PushUtils.formatCurrentDate("yyyy-MM-dd'T'HH:mm:ssZZZZZ"));
        params.put("RSYS_GEN_SOURCE", geofenceObj.getSource());
        params.put("RSYS_GEN_ZONE_ID", geofenceObj.getZoneId());
        params.put("RSYS_GEN_ZONE_NAME", geofenceObj.getZoneName());
        params.put("RSYS_GEN_FENCE_ID", geofenceObj.getFenceId());
        params.put("RSYS_GEN_FENCE_NAME", geofenceObj.getFenceName());
        params.put("RSYS_GEN_DEVICE_SPEED", geofenceObj.getDeviceSpeed());
        params.put("RSYS_GEN_DEVICE_BEARING", geofenceObj.getDeviceBearing());

        if (customParams != null) {
            params.putAll(customParams);
        }

        return PushUtils.buildQueryString(params, false);
    }

    /**
     * Geofence exit keys use the RSYS_GEX_ prefix and add dwell time. Any custom parameter can
     * still override them.
     */
    private String buildGeofenceExitParams(PushLocation geofenceObj,
                                           Map<String, String> customParams) {
        Map<String, String> params = new HashMap<String, String>();

        params.put("RSYS_GEX_TIME", PushUtils.formatCurrentDate("yyyy-MM-dd'T'HH:mm:ssZZZZZ"));
        params.put("RSYS_GEX_SOURCE", geofenceObj.getSource());
        params.put("RSYS_GEX_ZONE_ID", geofenceObj.getZoneId());
        params.put("RSYS_GEX_ZONE_NAME", geofenceObj.getZoneName());
        params.put("RSYS_GEX_FENCE_ID", geofenceObj.getFenceId());
        params.put("RSYS_GEX_FENCE_NAME", geofenceObj.getFenceName());
        params.put("RSYS_GEX_DWELL_TIME", geofenceObj.getDwellTime());

        if (customParams != null) {
            params.putAll(customParams);
        }

        return PushUtils.buildQueryString(params, false);
    }

    public static RegionManager getInstance(Context context) {
        if (instance == null) {
            instance = new RegionManager(context);
        }

        return instance;
    }

    /**
     * This method will verify that no checked field of the region and no
     * custom parameter value has a String length of 256 or more.
     *
     * @param region
     *            GeofenceObject or BeaconObject object depending on which
     *            eventType is invoked
     * @return true if no constraints fails, false if any of the constraint
     *         fails for invalid data based on eventType
     */
    private boolean hasValidData(ContextEntry region) {

        // Starts as true and becomes false at the first field or custom value that fails
        // isValidLength. Fields not listed, such as geofence speed, bearing or dwell time, are not
        // length-checked.
        boolean canProcess = true;

        if (region instanceof PushLocation) {
            PushLocation geofenceObj = (PushLocation) region;

            // Fence name, fence id, zone name, zone id and source are checked. If all pass, the
            // custom parameter values are checked next.
            if (!isValidLength(geofenceObj.getFenceName())
                    || !isValidLength(geofenceObj.getFenceId())
                    || !isValidLength(geofenceObj.getZoneName())
                    || !isValidLength(geofenceObj.getZoneId())
                    || !isValidLength(geofenceObj.getSource())) {
                canProcess = false;
            } else {

                // Only the values of custom parameters are measured; the keys are not. The loop
                // stops at the first value that is too long.
                Map<String, String> customParams = geofenceObj.getCustomParams();

                if (customParams != null) {
                    for (Map.Entry<String, String> entry : customParams
                            .entrySet()) {
                        if (!isValidLength(entry.getValue())) {
                            canProcess = false;
                            break;
                        }
                    }
                }
            }

        } else if (region instanceof MessageRequest) {
            // For beacons, the iBeacon major and minor values are not length-checked. The UUID,
            // both Eddystone ids, proximity and tag are.
            MessageRequest beacon = (MessageRequest) region;

            if (!isValidLength(beacon.getBeaconName())
                    || !isValidLength(beacon.getBeaconId())
                    || !isValidLength(beacon.getZoneName())
                    || !isValidLength(beacon.getZoneId())
                    || !isValidLength(beacon.getSource())
                    || !isValidLength(beacon.getProximity())
                    || !isValidLength(beacon.getBeaconTag())
                    || !isValidLength(beacon.getEddyId1())
                    || !isValidLength(beacon.getEddyId2())
                    || !isValidLength(beacon.getIBeaconUuid())) {
                canProcess = false;
            } else {
                Map<String, String> customParams = beacon.getCustomParams();

                if (customParams != null) {
                    for (Map.Entry<String, String> entry : customParams
                            .entrySet()) {
                        if (!isValidLength(entry.getValue())) {
                            canProcess = false;
                            break;
                        }
                    }
                }
            }
        }

        // Any region that is neither a PushLocation nor a MessageRequest passes without checks.
        return canProcess;
    }

    private boolean isValidLength(String value) {
        // A null value passes. A string of 255 characters passes, and one of 256 fails.
        return (value == null || value.length() < 256);
    }

    /**
     * Using remove means each stored callback fires at most once. A second response for the same
     * id finds no entry and does nothing.
     */
    private void notifyCallback(String regionId, common.RegionEventType regionEventType, RegionError error) {
        if (regionCallbacks != null) {
            common.RegionCallback callback = regionCallbacks.remove(regionId);
            if (callback != null) {
                callback.onRegionCompleted(regionId, regionEventType, error);
            }
        }
    }

    /**
     * Returns null when the region is acceptable, or an error message otherwise. Checks run in
     * order: a null region, then the mandatory id and name, then the number of custom parameters,
     * then string lengths. The first failing check decides the message.
     */
    private String validateRegion(ContextEntry region, common.RegionEventType regionEventType) {
        String status = null;

        if (region == null) {
            status = "Region object should not be empty";
            dl.Logger.debug("PIORM vD region is null");
            return status;
        }

        // The cast is chosen by event type, so geofence events need a PushLocation and beacon
        // events a MessageRequest. Each public entry method passes the matching type.
        switch (regionEventType) {
            case GEOFENCE_ENTRY:
            case GEOFENCE_EXIT: {
                PushLocation geofence = (PushLocation) region;

                // Both the fence id and the fence name must be non-empty. The id later becomes the
                // key for the callback.
                if (TextUtils.isEmpty(geofence.getFenceId())
                        || TextUtils.isEmpty(geofence.getFenceName())) {
                    status = "Mandatory parameters are missing";
                } else {

                    /* checking if customparams size is more than 5 */
                    if ((geofence.getCustomParams() != null) && (geofence.getCustomParams().size() > 5)) {
                        // Reached only with six or more custom parameters, so exactly five still
                        // pass.
                        status = "Custom Parameters should be less than 5";
                    } else {

                        /* checking if data length reaches 256 */
                        if (!hasValidData(geofence)) {
                            // Any checked field or custom value of 256 or more characters lands
                            // here.
                            status = "Maximum String length allowed is 256";
                        }
                    }
                }

                break;
            }

            case BEACON_ENTRY:
            case BEACON_EXIT: {
                MessageRequest beacon = (MessageRequest) region;

                if (TextUtils.isEmpty(beacon.getBeaconId())
                        || TextUtils.isEmpty(beacon.getBeaconName())) {
                    status = "Mandatory parameters are missing";
                } else {
                    /* checking if customparams size is more than 5 */
                    if ((beacon.getCustomParams() != null) && (beacon.getCustomParams().size() > 5)) {
                        status = "Custom Parameters should be less than 5";
                    } else {

                        /* checking if data length reaches 256 */
                        if (!hasValidData(beacon)) {
                            status = "Maximum String length allowed is 256";
                        }
                    }
                }

                break;
            }

            // Event types without a case produce no message, so validation passes for them.
            default: {
                break;
            }
        }

        // Callers test this value with TextUtils.isEmpty, so null means the event will be sent.
        return status;
    }

    @Override
    public void onRegionResponse(ServerResponse serverResponse, String regionId,
                                 common.RegionEventType regionEventType, RegionError error) {
        // The status code is only logged here. Whether the callback reports failure depends on the
        // error argument the queue supplies.
        dl.Logger.debug("PIORM oRRC " + serverResponse.getStatusCode()
                + " for regionId: " + regionId
                + " and regionEventType: " + regionEventType);

        // The callback for this id is removed from the map and called with the error the queue
        // gave.
        notifyCallback(regionId, regionEventType, error);
    }

    void startBeaconEntryMonitoring(MessageRequest beacon,
                                    common.RegionCallback callback) {
        common.RegionEventType regionEventType = common.RegionEventType.BEACON_ENTRY;
        String message = validateRegion(beacon, regionEventType);

        if (!TextUtils.isEmpty(message)) {
            // Validation failures are reported synchronously, and no request is queued.
            RegionError error = RegionError.ERROR_INVALID_DATA;
            dl.Logger.debug("PIORM oBRE Invalid data: " + message);
            error.setMessage("Error Response: " + message);

            if (callback != null) {
                // The region id is passed as null because the region failed validation before its
                // id was used.
                callback.onRegionCompleted(null, regionEventType, error);
            }

            return;
        }

        // The beacon id is the callback key. A second event for the same beacon before a response
        // replaces the earlier callback, so only the latest one is called.
        String regionId = beacon.getBeaconId();

        if (callback != null) {
            // With a null callback nothing is stored, but the event is still sent.
            this.regionCallbacks.put(regionId, callback);
        }

        String parameters = buildBeaconEntryParams(beacon,
                beacon.getCustomParams());
        sendRegionEvent(regionId, regionEventType, parameters);
    }

    /**
     * Follows the same steps as beacon entry but builds the exit parameters, including dwell time.
     */
    void startBeaconExitMonitoring(MessageRequest beacon,
                                   common.RegionCallback callback) {
        common.RegionEventType regionEventType = common.RegionEventType.BEACON_EXIT;
        String message = validateRegion(beacon, regionEventType);

        if (!TextUtils.isEmpty(message)) {
            RegionError error = RegionError.ERROR_INVALID_DATA;
            dl.Logger.debug("PIORM oBRE Invalid data: " + message);
            error.setMessage("Error Response: " + message);

            if (callback != null) {
                callback.onRegionCompleted(null, regionEventType, error);
            }

            return;
        }

        String regionId = beacon.getBeaconId();

        if (callback != null) {
            this.regionCallbacks.put(regionId, callback);
        }

        // The custom parameters are passed separately even though the builder could read them from
        // the beacon itself.
        String parameters = buildBeaconExitParams(beacon,
                beacon.getCustomParams());

        sendRegionEvent(regionId, regionEventType, parameters);
    }

    /**
     * Follows the same steps as beacon entry, but the fence id is the key for the callback.
     */
    void startGeofenceEntryMonitoring(PushLocation geofence,
                                      common.RegionCallback callback) {
        common.RegionEventType regionEventType = common.RegionEventType.GEOFENCE_ENTRY;
        String message = validateRegion(geofence, regionEventType);

        if (!TextUtils.isEmpty(message)) {
            RegionError error = RegionError.ERROR_INVALID_DATA;
            dl.Logger.debug("PIORM oGRE Invalid data: " + message);
            error.setMessage("Error Response: " + message);

            if (callback != null) {
                callback.onRegionCompleted(null, regionEventType, error);
            }
            return;
        }

        // The fence id was already checked to be non-empty by validateRegion, so it is a usable
        // map key.
        String regionId = geofence.getFenceId();

        if (callback != null) {

            this.regionCallbacks.put(regionId, callback);
        }

        String parameters = buildGeofenceEntryParams(geofence,
                geofence.getCustomParams());
        sendRegionEvent(regionId, regionEventType, parameters);
    }

    /**
     * Geofence exit follows the same steps as entry, with RSYS_GEX_ parameters.
     */
    void startGeofenceExitMonitoring(PushLocation geofence,
                                     common.RegionCallback callback) {
        common.RegionEventType regionEventType = common.RegionEventType.GEOFENCE_EXIT;
        String message = validateRegion(geofence, regionEventType);

        if (!TextUtils.isEmpty(message)) {
            RegionError error = RegionError.ERROR_INVALID_DATA;
            dl.Logger.debug("PIORM oGRE Invalid data: " + message);
            error.setMessage("Error Response: " + message);

            if (callback != null) {
                callback.onRegionCompleted(null, regionEventType, error);
            }
            return;
        }

        // An entry and an exit for the same fence share this key, so an exit sent before the
        // entry's response replaces the entry's callback.
        String regionId = geofence.getFenceId();

        if (callback != null) {

            this.regionCallbacks.put(regionId, callback);
        }

        String parameters = buildGeofenceExitParams(geofence,
                geofence.getCustomParams());
        sendRegionEvent(regionId, regionEventType, parameters);
    }
}
