/*
 * Builds the key-value parameter maps that each outgoing request type carries, and keeps the
 * device's stored identity. getContextData picks a builder by RequestType. Every builder returns
 * null until init has supplied a Context, and each one reads the device id. That id is a random
 * UUID, created on first use and stored in Preferences together with an install time. The
 * registration map adds the stored registration key as the device token, along with app, carrier,
 * locale, hardware, screen and time zone values. The crash map adds root checks and disk sizes,
 * and init must run before any method that reads prefs.
 */
package com.evdenor.manager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import dl.Logger;

enum DeviceDataProvider implements RequestParamsProvider {
    INSTANCE;

    private Preferences prefs;
    /**
     * Divisor for byte counts. Integer division truncates, so 5368709120 bytes gives 5120 and
     * 1048575 bytes gives 0.
     */
    private final int bytesPerMegabyte = 1048576; // 1024*1024
    private Context context;

    /**
     * Returns null when init has not run, and RegistrationManager.populateRegistrationData then
     * merges nothing from this provider.
     */
    private Map<String, String> getRegisterParams() {
        if(null == context) {
            Logger.warn("PIODP gRC Context missing.. call init");
            return null;
        }

        TimeZone tz = TimeZone.getDefault();
        Map<String, String> map = new HashMap<>();

        // The token is whatever setRegistrationKey stored and may be null before a key has been
        // set. RegistrationManager refuses to send a registration without it.
        map.put("dt", getDeviceToken());
        map.put("di", getDeviceId());
        // Going through getInstalledAt records the install time on the spot if none is stored yet.
        map.put("ins", String.valueOf(getInstalledAt()));
        try {
            // If the package lookup fails, the stack trace is printed and the map simply has no
            // appv key, while the remaining keys are still filled.
            map.put("appv", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // getNetworkOperator gives the numeric operator code of the registered network as a
        // string, which can be empty when there is none.
        map.put("cr", ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator());
        map.put("l", Locale.getDefault().toString());
        map.put("mf", Build.MANUFACTURER);
        map.put("mod", Build.MODEL);
        map.put("osv", String.valueOf(Build.VERSION.SDK_INT));
        map.put("w", String.valueOf(context.getResources().getDisplayMetrics().widthPixels));
        map.put("h", String.valueOf(context.getResources().getDisplayMetrics().heightPixels));
        map.put("d", String.valueOf(context.getResources().getDisplayMetrics().density));

        if (null != tz) {
            map.put("tz", tz.getID());
            // getOffset for the current instant includes any daylight saving shift. Milliseconds
            // become seconds, so an offset of 10800000 ms is sent as 10800.
            map.put("utc", String.valueOf(tz.getOffset(new Date().getTime())/1000));
        }

        return map;
    }

    private Map<String, String> getUnregisterParams() {
        if(null == context) {
            Logger.warn("PIODP gUC Context missing.. call init");
            return null;
        }

        Map<String, String> map = new HashMap<>();

        map.put("dt", getDeviceToken());
        map.put("di", getDeviceId());

        return map;
    }

    /**
     * The checks run in order, and the first one that succeeds ends the method. First come build
     * tags containing test-keys, then the presence of the Superuser APK. Last is a which su
     * command, tried by two absolute paths and then by bare name.
     */
    private boolean isDeviceRooted() {
        String buildTags = Build.TAGS;
        if (buildTags != null && buildTags.contains("test-keys")) {
            return true;
        }
        try {
            File file = new File("/system/app/Superuser.apk");
            if (file.exists()) {
                return true;
            }
        } catch (Exception e) {
            Logger.verbose("PIODP iR " + e.getMessage());
        }
        return canExecute("/system/xbin/which su")
                || canExecute("/system/bin/which su") || canExecute("which su");
    }

    /**
     * Returns true when the command runs and exits with status 0, as "which su" does only where su
     * is found. The process is waited for, then destroyed, which closes its streams.
     */
    private boolean canExecute(String command) {
        boolean retval = false;
        try {
            Process process = java.lang.Runtime.getRuntime().exec(command);
            retval = process.waitFor() == 0;
            process.destroy();
        } catch (Exception e) {
            // Ignore
        }
        return retval;
    }

    private long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000L;
    }

    private String generateUuid() {
        return UUID.randomUUID().toString();
    }

    private Map<String, String> getConversionParams() {
        if (null == context) {
            Logger.warn("PIODP gEC Context missing.. call init");
            return null;
        }

        Map<String, String> map = new HashMap<>();

        // The same id is sent under both device_id and di.
        map.put("device_id", getDeviceId());
        map.put("di", getDeviceId());

        return map;
    }

    private Map<String, String> getCrashReportParams() {
        if(null == context) {
            Logger.warn("PIODP gUC Context missing.. call init");
            return null;
        }

        Map<String, String> crashMap = new HashMap<>();
        //Map crash params
        crashMap.put("deviceId", getDeviceId());
        crashMap.put("osVer", String.valueOf(Build.VERSION.SDK_INT));
        // isDeviceRooted runs on every crash report, so building this map may start up to three
        // processes.
        crashMap.put("jailbroken-rooted", Boolean.toString(isDeviceRooted()));
        crashMap.put("model", Build.MODEL);
        crashMap.put("freeDiskSpace", String.valueOf(getFreeDiskSpaceMb(context)));
        crashMap.put("availableDiskSpace", String.valueOf(getTotalDiskSpaceMb(context)));
        try {
            crashMap.put("appVer",
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return crashMap;
    }

    private Map<String, String> getEngagementParams() {
        if (null == context) {
            Logger.warn("PIODP gEC Context missing.. call init");
            return null;
        }

        Map<String, String> map = new HashMap<>();

        map.put("di", getDeviceId());

        return map;
    }

    private Map<String, String> getPushConversionParams() {
        if (null == context) {
            Logger.warn("PIODP gPCC Context missing.. call init");
            return null;
        }

        Map<String, String> map = new HashMap<>();

        map.put("di", getDeviceId());

        return map;
    }

    /**
     * StatFs reads the file system that holds the app's private files directory, so the figure is
     * for that volume, truncated to whole megabytes.
     */
    long getTotalDiskSpaceMb(Context ctx) {
        StatFs stat;
        String path = ctx.getFilesDir().getAbsolutePath();
        stat = new StatFs(path);
        long totalBytes = stat.getTotalBytes();

        return totalBytes / this.bytesPerMegabyte;
    }

    /**
     * Requires init, since prefs is only set there. synchronized keeps two threads from each
     * generating and storing a different UUID on first use. The install time is written in the
     * same step, so a new id always comes with a fresh installed_at.
     */
    public synchronized String getDeviceId() {
        // A random id is generated once and stored instead of using hardware identifiers
        String uuid = prefs.getString("uuid");
        if(TextUtils.isEmpty(uuid)){
            uuid = generateUuid();
            long installedAt = currentTimeSeconds();

            prefs.putString("uuid", uuid);
            prefs.putLong("installed_at", installedAt);

        }
        Logger.debug("PIODP gU Device Id: " + uuid);

        return uuid;
    }

    protected void setRetryBackoffTime(long backoffTimeInMilis) {
        prefs.putLong("retry_backoff_time", backoffTimeInMilis);
    }

    /**
     * A null or empty key is ignored, so an earlier stored key is kept.
     */
    protected void setRegistrationKey(String regKey) {
        if (!TextUtils.isEmpty(regKey))
            prefs.putString("registration_key", regKey);
    }

    protected void setLastVersion(int appVer) {
        prefs.putInt("last_version", appVer);
    }

    long getFreeDiskSpaceMb(Context ctx) {
        StatFs stat;
        String path = ctx.getFilesDir().getAbsolutePath();
        stat = new StatFs(path);
        long availableBytes = stat.getAvailableBytes();

        return availableBytes / this.bytesPerMegabyte;
    }

    /**
     * Each request type maps to one builder, and any other type gives null, which
     * RegistrationManager treats as no parameters.
     */
    @Override
    public Map<String, String> getContextData(RequestType requestType) {

        switch (requestType) {
            case REGISTER:
                return getRegisterParams();
            case UNREGISTER:
                return getUnregisterParams();
            case ENGAGEMENT:
                return getEngagementParams();
            case CONVERSION:
                return getConversionParams();
            case CRASH_REPORT:
                return getCrashReportParams();
            case PUSH_CONVERSION:
                return getPushConversionParams();
            default:
                return null;
        }
    }

    /**
     * The batch sync's client id is this device's id.
     */
    String getClientId() {
        return getDeviceId();
    }

    public String getDeviceToken() {
        String token = prefs.getString("registration_key");
        Logger.debug("PIODP gDT Device token: " + token);
        return token;
    }

    /**
     * Replaces the context and creates a new Preferences on every call. It must run before
     * getDeviceId, getDeviceToken, getInstalledAt or any builder.
     */
    public void init(Context ctx) {
        context = ctx;
        prefs = new Preferences(context);
    }

    /**
     * A stored value of 0 is taken to mean the install time was never recorded, so it is set to
     * the current time in seconds. A UUID is created alongside when none is stored, matching
     * getDeviceId, which writes both together.
     */
    public long getInstalledAt() {
        long installedAt = prefs.getLong("installed_at");

        if(installedAt == 0){
            if (TextUtils.isEmpty(prefs.getString("uuid"))) {
                String uuid = generateUuid();
                prefs.putString("uuid", uuid);
            }

            installedAt = currentTimeSeconds();
            prefs.putLong("installed_at", installedAt);
        }

        return installedAt;
    }
}
