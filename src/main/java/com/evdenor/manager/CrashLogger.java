/*
 * Writes caught exceptions as JSON trace files in app storage and later uploads them in one batch.
 * handleException captures the stack trace with device context from the registered providers and
 * saves it under a random UUID with the .piotrace suffix, up to ten files. When a tracked app-open
 * event arrives after configuration, sendCrashLogs gathers every trace file into one JSON payload
 * and passes it to the crash report manager. The success callback deletes the files, and a failure
 * leaves them for the next app-open. A stored flag, on by default, gates both writing and sending,
 * and turning it off deletes the stored traces.
 */
package com.evdenor.manager;

import android.content.Context;
import android.text.TextUtils;

import util.CrashReportListener;
import dl.Logger;

import java.io.File;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CrashLogger implements CrashReportListener, EventStore.ConfigObserver {

    /**
     * Created by the first getInstance call and reused afterwards, so contexts passed to later
     * calls are ignored.
     */
    private static CrashLogger instance;
    /**
     * Counting, reading and deleting all use this filter, so only files with the suffix
     * handleException writes are touched.
     */
    private static final FilenameFilter traceFileFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
            return filename.endsWith(".piotrace");
        }
    };

    private List<RequestParamsProvider> contextProviders;
    private CrashReportManager reporter;
    /**
     * Reused across calls; populateContext empties and refills it before each trace is written or
     * sent.
     */
    private Map<String, String> contextMap;
    private Preferences storage;
    /**
     * Static and weak, so the Context can still be collected; every storage call passes this
     * reference.
     */
    private static WeakReference<Context> contextRef;

    private CrashLogger(Context inContext) {
        storage = new Preferences(inContext);
        // Must be set before registerContextProviders, which returns early when contextRef is
        // null.
        contextRef = new WeakReference<>(inContext);
        contextProviders = new CopyOnWriteArrayList<>();
        registerContextProviders();
        reporter = CrashReportManager.getInstance();
        reporter.init(inContext);
        // Registers for upload results, so onSuccess can delete the files that were just sent.
        reporter.addListener(this);

        // Registers for tracked events; onEventTracked is what starts an upload.
        EventStore.INSTANCE.addObserver(this);
    }

    private void deleteStackTraces() {
        String[] result = storage.listFiles(contextRef, traceFileFilter);
        if (result != null && result.length > 0) {
            Logger.debug("PIOCLM dCL Found " + result.length + " stacktrace(s)");
            // A failure on one file is logged and the loop moves on, so the other files are still
            // deleted.
            for (String fname : result) {
                try {
                    if (contextRef != null) {
                        Logger.debug("PIOCLM dCL Delete file: " + fname);
                        if (storage.deleteFile(contextRef, fname)) {
                            Logger.verbose("PIOCLM dCL " + fname + " deleted successfully");
                        } else {
                            Logger.verbose("PIOCLM dCL Failed to delete file: " + fname);
                        }
                    }
                } catch (Exception e) {
                    Logger.verbose("PIOCLM dCL Failed to delete file: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Used for the ten-file limit in handleException; a null listing counts as zero.
     */
    private int countStackTraces() {
        String[] result = storage.listFiles(contextRef, traceFileFilter);
        return (result != null) ? result.length : 0;
    }

    /**
     * The public method to obtain the instance.
     *
     * @return the particular instance of the CrashLogger
     */
    static CrashLogger getInstance(Context inContext) {
        if (instance == null) {
            instance = new CrashLogger(inContext);
        }
        return instance;
    }

    private List<String> readStackTraces() {
        List<String> traces = new ArrayList<>();
        String[] result = storage.listFiles(contextRef, traceFileFilter);
        if (result != null) {
            for (String fname : result) {
                String trace = storage.readFile(contextRef, fname);
                // Empty or unreadable files are skipped and stay on disk until a successful upload
                // deletes all trace files.
                if (!TextUtils.isEmpty(trace)) {
                    traces.add(trace);
                } else {
                    Logger.verbose("PIOCLM gST file: " + fname + " is empty");
                }
            }
        }
        return traces;
    }

    private void populateContext() {
        Logger.verbose("PIOCLM pCLD");

        if (contextMap != null) {
            contextMap.clear();
        } else {
            contextMap = new HashMap<>(); // Create it if this is the first time
        }

        Logger.verbose("PIOCLM pCD dumping contexts..");
        for (RequestParamsProvider manager : contextProviders) {
            // Get all the payload items that each manager provides and put it into one master hashmap
            Map<String, String> innerMap = manager.getContextData(RequestType.CRASH_REPORT);
            if (innerMap != null) {
                PushUtils.logMap(innerMap);
                contextMap.putAll(innerMap);
            }
        }
    }

    /**
     * Register of all the classes that know how to provide the context parameters for sending requests.
     */
    private void registerContextProviders() {
        if (contextRef == null) {
            Logger.warn("PIOCLM rCP Context missing.. call init");
            return;
        }

        // Register the device data provider
        contextProviders.add(DeviceDataProvider.INSTANCE);

    }

    /**
     * Sends the stored crash logs together with device context as JSON.
     */
    private void sendCrashLogs() {
        // With the flag off, nothing is read or sent and stored files stay untouched.
        if (!isCrashLoggingEnabled()) {
            Logger.debug("PIOCLM sCL Crash logging feature disabled");
            return;
        }

        JSONObject root = new JSONObject();
        populateContext();
        if (contextMap == null) {
            Logger.verbose("PIOCLM sCL no context provided");
            return;
        }
        try {
            // A missing or non-"true" value parses to false, while putOpt leaves out deviceId or
            // model when their values are null.
            root.putOpt("jailbroken-rooted", Boolean.parseBoolean(contextMap.get("jailbroken-rooted")));
            root.putOpt("deviceId", contextMap.get("deviceId"));
            root.putOpt("model", contextMap.get("model"));

            JSONArray crashLogs = new JSONArray();
            List<String> traces = readStackTraces();
            // With no readable traces the method returns before any request is made.
            if (traces == null || traces.isEmpty()) {
                Logger.verbose("PIOCLM sCL No stacktraces found.");
                return;
            }
            for (String trace : traces) {
                // Each file must hold a JSON object; a file that does not parse throws here, the
                // catch logs it, and the payload is still sent without a crashLogs array.
                crashLogs.put(new JSONObject(trace));
            }
            root.put("crashLogs", crashLogs);
        } catch (JSONException e) {
            Logger.verbose("PIOCLM sCL Error building JSON: " + e.getMessage());
        }
        // The outcome arrives later through onSuccess or onFailure.
        reporter.sendCrashLog(root.toString());
    }

    @Override
    public void onSuccess(String msg) {
        Logger.debug("PIOCLM oS " + msg);
        // After a successful upload, every .piotrace file is removed, not only those read for this
        // upload.
        deleteStackTraces();
    }

    @Override
    public void onFailure(String msg) {
        Logger.debug("PIOCLM oF " + msg);
    }

    @Override
    public void onEventTracked(AnalyticsEvent event) {
        Logger.verbose("PIOCLM oET " + event);

        // Stored crashes are sent only after ConfigManager is configured, and only on the
        // three app-open events.
        if (ConfigManager.INSTANCE.isConfigured() && event != null) {
            // Only these three event names trigger an upload, so other events never send stored
            // crashes.
            switch (event.getName()) {
                case "$ExplicitAppOpen":
                case "$PushAppOpen":
                case "$DeepLinkAppOpen":
                    sendCrashLogs();
                    break;
                default:
                    // Do nothing
                    break;
            }
        }
    }

    /**
     * Writes the exception with context data to a trace file, keeping at most 10 files.
     */
    void handleException(Exception exception, Thread inThread) {
        // Returns early when crash logging is off or no context is set; otherwise it writes one
        // file per exception.
        if (!isCrashLoggingEnabled()) {
            Logger.debug("PIOCLM hE Crash logging feature disabled.");
            Logger.debug("PIOCLM hE Exception: " + exception.getMessage());
            return;
        }
        if (contextRef == null) {
            Logger.debug("PIOCLM hE Call init first.");
            return;
        }
        // Caps storage at ten files: with ten already stored, an eleventh exception is only
        // printed to standard error and not kept.
        if (countStackTraces() >= 10) {
            Logger.verbose("PIOCLM hE Max file limit reached. Ignoring the exception.");
            exception.printStackTrace();
            return;
        }

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        exception.printStackTrace(pw);

        // One UUID serves as both the crashId in the JSON and the file name, so each exception
        // gets its own file.
        String traceId = UUID.randomUUID().toString();
        String stackTrace = sw.toString();

        JSONObject jsonObj = new JSONObject();
        populateContext();
        try {
            jsonObj.put("crashId", traceId);
            jsonObj.put("stackTrace", stackTrace);
            jsonObj.put("sdkVer", ConfigManager.getLibVersion());

            // Context keys are copied only when present, so a provider that lacks one leaves that
            // field out.
            if (contextMap != null) {
                if (contextMap.containsKey("appVer")) {
                    jsonObj.put("appVer", contextMap.get("appVer"));
                }
                if (contextMap.containsKey("osVer")) {
                    jsonObj.put("osVer", contextMap.get("osVer"));
                }
                if (contextMap.containsKey("freeDiskSpace")) {
                    jsonObj.put("freeDiskSpace", Integer.parseInt(contextMap.get("freeDiskSpace")));
                }
                if (contextMap.containsKey("availableDiskSpace")) {
                    jsonObj.put("availableDiskSpace", Integer.parseInt(contextMap.get("availableDiskSpace")));
                }
            }
        } catch (JSONException e) {
            Logger.verbose("PIOCLM hE " + e.getMessage());
        }

        // The file is written even if building the JSON failed partway, holding whatever fields
        // were added before the failure.
        boolean result = storage.writeFile(contextRef, traceId + ".piotrace", jsonObj.toString());
        Logger.verbose("PIOCLM hE result: " + result);
    }

    boolean isCrashLoggingEnabled() {
        // Defaults to true when the key has never been stored.
        return storage.getBoolean("crashLoggingEnabled", true);
    }

    void setCrashLoggingEnabled(boolean isEnabled) {
        storage.putBoolean("crashLoggingEnabled", isEnabled);
        // Turning logging off also deletes traces that are already stored, so re-enabling does not
        // upload old crashes.
        if (!isEnabled) {
            deleteStackTraces();
        }
    }
}
