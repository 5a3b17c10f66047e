/*
 * Gathers the device location and location permission state for event and registration requests,
 * and can ask for permission and listen for a single fix. init must run first to store the context
 * and LocationManager. requestLocationPermission picks the location permission declared in the
 * manifest and either starts updates or opens the permissions activity. The first fix delivered to
 * onLocationChanged is cached and ends all updates, and buildLocationData reports that fix, or a
 * provider's last known fix, plus a permission code.
 */
package com.evdenor.manager;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import dl.Logger;
import dl.Permission;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

enum LocationTracker implements RequestParamsProvider, LocationListener {
    INSTANCE;

    private Context context;
    private LocationManager locationManager;

    /**
     * Cached fix shared by the listener callback and buildLocationData; once set it is only
     * replaced by a later onLocationChanged call and never cleared.
     */
    private Location location;

    /**
     * Scans the manifest's requested permissions and returns whichever of the coarse or fine
     * location names appears last, in its canonical spelling; returns null when neither is
     * declared, the package lookup fails, or init has not run.
     */
    private String getLocationPermission() {
        if (context == null) {
            Logger.verbose("PIOLocM gLPDIM " + "context is null");
            return null;
        }
        String permission = null;
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (packageInfo != null) {
                String[] requestedPermissions = packageInfo.requestedPermissions;

                PushUtils.logArray(requestedPermissions);

                if (requestedPermissions != null && requestedPermissions.length > 0) {
                    // With fine declared before coarse the result is coarse, because a later match
                    // overwrites an earlier one; continue only skips the fine test for the coarse
                    // entry.
                    for (String permissionString : requestedPermissions) {
                        if (permissionString.equalsIgnoreCase("android.permission.ACCESS_COARSE_LOCATION")) {
                            permission = "android.permission.ACCESS_COARSE_LOCATION";
                            continue;
                        }
                        if (permissionString.equalsIgnoreCase("android.permission.ACCESS_FINE_LOCATION")) {
                            permission = "android.permission.ACCESS_FINE_LOCATION";
                        }
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("PIOLocM gLPDIM " + "Error listing permissions for package: " + context.getPackageName());
            Logger.error("PIOLocM gLPDIM " + e.getMessage());
        }
        return permission;
    }

    @SuppressLint("MissingPermission")
    private Map<String, String> buildLocationData() {
        if (context == null) {
            Logger.warn("PIOLocM gRC " + "context is null, call init first.");
            return null;
        }

        Map<String, String> locationData = new HashMap<>();

        if (ConfigManager.INSTANCE.isLocationEnabled()) {

            // Falls back to the last known location of the providers; the last provider with a fix
            // wins
            if (location == null) {
                try {
                    // Passing false lists disabled providers too, so a last known fix from any of
                    // them can be used.
                    List<String> providers = locationManager.getProviders(false);
                    if (providers != null) {
                        for (String p : providers) {
                            Location lastKnown = locationManager.getLastKnownLocation(p);
                            if (lastKnown != null) {
                                location = lastKnown;
                            }
                        }
                    }

                } catch (SecurityException e) {
                    Logger.warn("PIOLocM gRC " + "Requested Last Known Location without permission: " + " " + e.getMessage());
                }
            }

            // Values become strings by concatenation, so a latitude of 52.5 is sent as "52.5", and
            // the time is the fix's epoch milliseconds.
            if (location != null) {
                // Attach location data
                locationData.put("lat", "" + location.getLatitude());
                locationData.put("lon", "" + location.getLongitude());
                locationData.put("acc", "" + location.getAccuracy());
                locationData.put("alt", "" + location.getAltitude());
                locationData.put("lt", "" + location.getTime());
            }

        }

        // Location permission state: N = none, W = while in use, A = always
        if (PushUtils.hasPermissionFor(context, Permission.LOCATION_FINE)
                || PushUtils.hasPermissionFor(context, Permission.LOCATION_COARSE)) {
            // Above Android 9 the background permission separates while-in-use from always; on
            // Android 9 and below fine or coarse access alone is reported as A.
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.P) {
                if (PushUtils.hasPermissionFor(context, Permission.LOCATION_BACKGROUND)) {
                    locationData.put("loc", "A");
                } else {
                    locationData.put("loc", "W");
                }
            } else {
                locationData.put("loc", "A");
            }
        } else {
            locationData.put("loc", "N");
        }

        return locationData;
    }

    /**
     * Runtime permission requests exist only from Android 6, so on older versions this does
     * nothing; on newer ones it starts updates at once when the permission is already granted.
     */
    void requestLocationPermission() {
        Logger.info("PIOLocM " + "sLFLU " +
                "Android Version: " + android.os.Build.VERSION.SDK_INT
        );

        // check for android permission
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

            String locationPermission = getLocationPermission();
            if (!TextUtils.isEmpty(locationPermission)) {
                if (PushUtils.hasPermission(context, locationPermission)) {
                    startLocationUpdates();
                } else {
                    Logger.info("PIOLocM " + "rLU " + "Requesting coarse/fine permission now...");
                    startPermissionsActivity(new String[]{locationPermission});
                }
            } else {
                Logger.info("PIOLocM " + "rLU " + "Location permission(s) not defined in Manifest");
            }
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the stored context may not be an activity; the
     * permission names travel in the extra named permission.
     */
    void startPermissionsActivity(String[] permissions) {
        Intent intent = new Intent(context, PIOPermissionsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("permission", permissions);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.info("PIOLocM " + "rLU " + "Permissions Activity not found:  " + e.getMessage());
        }
    }

    /**
     * Only EVENT and REGISTER requests carry location data; other types get null.
     */
    @Override
    public Map<String, String> getContextData(RequestType requestType) {
        switch (requestType) {
            case EVENT:
            case REGISTER:
                return buildLocationData();
            default:
                return null;
        }
    }

    /**
     * Must run before startLocationUpdates or buildLocationData can do any work, since context and
     * locationManager are only set here.
     */
    void init(Context c) {
        this.context = c;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Keeps the first fix and stops listening at once, making each startLocationUpdates call a
     * one-shot request.
     */
    @Override
    public void onLocationChanged(Location loc) {
        Logger.debug("PIOLocM " + "oLC " + "Location: " + loc.toString());
        this.location = loc;
        stopLocationUpdates();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @SuppressLint("MissingPermission")
    void startLocationUpdates() {
        try {
            List<String> providers = locationManager.getProviders(false);
            if (providers != null) {
                for (String p : providers) {
                    // Zero minimum time and distance ask for the earliest possible fix, and
                    // callbacks run on the main thread's looper.
                    locationManager.requestLocationUpdates(p, 0, 0, this, Looper.getMainLooper());
                }
            }
        } catch (SecurityException e) {
            Logger.debug("PIOLocM " + "sLFLU " + "Requested location without permission:  " + e.getMessage());
        }
    }

    @SuppressLint("MissingPermission")
    void stopLocationUpdates() {
        if (locationManager != null) {
            try {
                // Unregisters this listener from every provider it was registered with.
                locationManager.removeUpdates(this);
            } catch (IllegalArgumentException e) {
                // null listener instance
                Logger.info("PIOLocM " + "stLFLU " + "listener is null");
            }
        }
    }
}
