/*
 * Stores the SDK's account configuration in a Preferences store and turns it into request URLs.
 * init reads a bundled asset config only when no complete config is stored, then registers this
 * instance with ConfigRequestManager and EventStore so fetch responses and app-open events come
 * back here. applyConfig validates a PushConfig and either keeps the matching active account or
 * unregisters it before overwriteConfig replaces the stored values. Callbacks wait in a map keyed
 * by account token plus API key until completeListener runs them. Fetch timestamps use that same
 * concatenated key, giving a refresh at most once per 24 hours.
 */
package com.evdenor.manager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import dl.ConfigError;
import dl.ConfigKey;
import dl.ErrorCallback;
import dl.Logger;
import dl.ResultCallback;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Maintains the Push Config data related to SDK configuration, and behaviour.
 */
enum ConfigManager implements RequestParamsProvider, EventListener, EventStore.ConfigObserver
{
    /**
     * Single process-wide instance. Fields stay null until init runs, and most getters
     * dereference configStore, so they must not be called before it.
     */
    INSTANCE;

    // Constants
    private static final int GRC_TIMEOUT_SECONDS = 10;
    /**
     * Exposed through getMaxRetries; like the timeout and batch limit, it does not depend on the
     * stored config.
     */
    private static final int GRC_MAX_RETRIES = 2;
    private static final int MAX_BATCH_COUNT = 100;
    /**
     * Written by overwriteConfig whenever an incoming config has an empty API host, so buildApiUrl
     * always has a host once a config with a project id has been applied.
     */
    private static final String DEFAULT_API_HOST = "api.evdenor.com";

    // Config optionals
    private Context context;

    // Member Vars
    private Preferences configStore;
    /**
     * Filled once in init from the package manager's application label; stays null before init and
     * is sent as app_name in conversion parameters.
     */
    private String appName;
    /**
     * Callbacks waiting for a config to finish, keyed by account token concatenated with API key;
     * completeListener removes each entry before calling it.
     */
    private HashMap<String, ErrorCallback> listeners;

    /**
     * Initialize
     * @param context
     */
    void init(Context context)
    {
        // Only the first call with a non-null context does any work, so later calls keep the first
        // context and store even if given a different one.
        if (this.context == null)
        {
            this.context = context;
            // The store must exist before isConfigured below, since every getter it uses reads
            // configStore.
            configStore = new Preferences(context);
            listeners = new HashMap<String, ErrorCallback>();

            // The asset file is read only when the store lacks a complete config, so a config
            // stored on an earlier launch wins over the bundled file.
            if (!isConfigured())
            {
                // A null callback means failures here are only logged; on success applyConfig
                // writes the values, and isConfigured is checked again to decide on registration.
                loadConfigFile(ConfigKeys.CONFIG_FILE_NAME, null);

                // Kick off registration once the bundled config file has configured the SDK
                if (isConfigured())
                {
                    RegistrationManager.INSTANCE.onAppOpened(false);
                }
            }

            ApplicationInfo app = context.getApplicationInfo();
            // The label is resolved once here and cached, so getAppName does not touch the package
            // manager later.
            appName = context.getPackageManager().getApplicationLabel(app).toString();

            // Init the request manager
            ConfigRequestManager requestManager = ConfigRequestManager.getInstance();
            // Setting the listener lets config and fetch responses reach onSuccess and
            // onFailure.
            requestManager.init(context);
            requestManager.setListener(this);

            // Register as an EventTrack listener
            EventStore.INSTANCE.addObserver(this);
        }
    }

    /**
     * @param callback config change listener
     */
    void addListener(String apiKey, ErrorCallback callback)
    {
        Logger.verbose("PIOConfM Adding config listener for " + apiKey);
        // Calls with an empty key, a null callback, or made before init are dropped. A second
        // callback for the same key replaces the first, which is then never called.
        if (listeners != null && callback != null && !TextUtils.isEmpty(apiKey))
        {
            listeners.put(apiKey, callback);
        }
    }

    /**
     * Looks up the callback for the key, removes it, then calls it, so each registered callback
     * fires at most once. A success gives onComplete a null argument; a failure gives a new
     * Exception with a fixed message. An unknown key does nothing. The method is synchronized, so
     * two completions for the same key cannot both find the entry.
     */
    private synchronized void completeListener(String apiKey, boolean success)
    {
        Exception e = null;

        if (!success)
        {
            e = new Exception("SDK configuration failed");
        }

        if (listeners != null && listeners.containsKey(apiKey))
        {
            ErrorCallback callback = listeners.remove(apiKey);
            if (callback != null)
            {
                callback.onComplete(e);
            }
        }
    }

    /**
     * @return key/val dictionary of lib attributes
     */
    private Map<String, String> getRegisterParams()
    {
        Map<String, String> result = new HashMap<String, String>();
        // Registration context is only the library version from getLibVersion.
        result.put("libv", getLibVersion());

        return result;
    }

    /**
     * @return key/val dictionary of optional params submitted along with conversion requests
     */
    private Map<String, String> getConversionParams()
    {
        Map<String, String> result = new HashMap<String, String>();
        // These values are null until init and a config have set them.
        result.put("app_name", getAppName());
        // All three values come straight from the store or the cached label, so any of them may be
        // null if init or a config has not set it.
        result.put("evdenor_api_key", getApiKey());
        result.put("ri_app_id", getRiAppId());

        return result;
    }

    /**
     * A null callback is allowed; the message is then dropped, and callers have already logged it.
     */
    private void notifyFailure(String msg, ErrorCallback cb)
    {
        if (cb != null)
        {
            cb.onComplete(new Exception(msg));
        }
    }

    private void notifyConfigError(ConfigError error, ErrorCallback cb)
    {
        // Passes the ConfigError's message text, so the callback sees a plain Exception and not
        // the error constant.
        notifyFailure(error.getMessage(), cb);
    }

    void setAccount(String account)
    {
        configStore.putString("account", account);
    }

    void setApiKey(String apiKey)
    {
        configStore.putString("apiKey", apiKey);
    }

    void setAccountToken(String accountToken)
    {
        configStore.putString("accountToken", accountToken);
    }

    void setUseLocation(boolean val)
    {
        configStore.putBoolean("useLocation", val);
    }

    void setProjectId(String projectId)
    {
        configStore.putString("project_id", projectId);
    }

    void setNotificationService(String notificationService)
    {
        configStore.putString("notification_service", notificationService);
    }

    void setConfigActive(PushConfig config)
    {
        // Stores the whole config as JSON; hasActiveConfig tests for this key and getActiveConfig
        // parses it back.
        configStore.putString("config_active", config.toJson());
    }

    void setRawValue(String key, String value)
    {
        // Writes under any key; the fetch timestamps use the account token plus API key as their
        // key, and onFailure passes null here to clear one.
        configStore.putString(key, value);
    }

    void setApiHost(String apiHost)
    {
        configStore.putString("apiHost", apiHost);
    }

    void setGlobalRoutingUrl(String globalRoutingUrl)
    {
        configStore.putString("globalRoutingUrl", globalRoutingUrl);
    }


    public void setConversionUrl(String conversionUrl)
    {
        configStore.putString("conversionUrl", conversionUrl);
    }

    public void setRiAppId(String riAppId)
    {
        configStore.putString("riAppId", riAppId);
    }

    /**
     * Load the Responsys configuration details, present as JSON, in a file within
     * the asset directory.
     */
    void loadConfigFile(String fileName, ErrorCallback cb)
    {
        // Without init there is no asset manager, so the callback gets CONTEXT_NULL and nothing is
        // read.
        if (context == null)
        {
            Logger.verbose("PIOConfM c Context is null.. call init() first");
            notifyConfigError(ConfigError.CONTEXT_NULL, cb);
            return;
        }

        if (TextUtils.isEmpty(fileName))
        {
            Logger.verbose("PIOConfM c configuration failed... configFileName is required");
            notifyConfigError(ConfigError.MISSING_CONFIG_FILENAME, cb);
            return;
        }

        // readAssetFile gives back an empty string for a missing or unreadable file, so those
        // cases and an empty file all end in FILE_UNREADABLE.
        String configJson = readAssetFile(fileName);
        if (!TextUtils.isEmpty(configJson))
        {
            try
            {
                // Malformed JSON makes this constructor throw; the exception's message, not a
                // ConfigError, goes to the callback.
                PushConfig config = new PushConfig(configJson);
                applyConfig(config, cb);
            }
            catch (Exception e)
            {
                Logger.verbose("PIOConfM c " + e.getMessage());
                notifyFailure(e.getMessage(), cb);
            }
        }
        else
        {
            Logger.verbose("PIOConfM c unable to read config file");
            notifyConfigError(ConfigError.FILE_UNREADABLE, cb);
        }
    }

    /**
     * Read a local asset file found under the assets directory
     * @param fileName
     * @return file contents as String, or an empty String if missing/unreadable
     */
    private String readAssetFile(String fileName)
    {
        BufferedReader reader = null;
        StringBuilder builder = new StringBuilder();

        try
        {
            // Decodes the asset as UTF-8 whatever the platform default charset is.
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open(fileName), "UTF-8"));

            // do reading, usually loop until end of file reading
            String mLine;
            while ((mLine = reader.readLine()) != null)
            {
                // Each line is followed by a newline, so the result ends with one even if the file
                // does not.
                builder.append(mLine).append("\n");
            }
        }
        catch (Exception e)
        {
            Logger.verbose("PIOConfM rCF " + e.getMessage());
            // Only a missing file gets the extra hint; other read errors are only logged. Lines
            // read before an error stay in the builder and are returned.
            if (e instanceof FileNotFoundException)
            {
                Logger.verbose(String.format("Local %s not found. Ensure that you have downloaded "
                        + "the %s from Responsys -> Mobile App Console, and included it in the "
                        + "assets directory.", fileName, fileName));
                Logger.verbose("You can also use `EvdeNorManager.configure( )` to configure the SDK");
            }
        }
        finally
        {
            // The reader is closed in finally on every path, and a failing close is only logged so
            // it cannot hide the content already read.
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                    Logger.verbose("PIOConfM rCF " + e.getMessage());
                }
            }
        }

        return builder.toString();
    }

    /**
     * @return {@code true} if the SDK was configured
     */
    boolean isConfigured()
    {
        // False before init. API key, account token and project ID must all be non-empty; account
        // and host are not required.
        if (configStore == null)
        {
            return false;
        }

        String apiKey = getApiKey();

        if (TextUtils.isEmpty(apiKey) || TextUtils.isEmpty(getAccountToken()) ||
                TextUtils.isEmpty(getProjectId()))
        {
            return false;
        }

        return true;
    }

    boolean isLocationEnabled()
    {
        // Reads false when the flag was never written.
        return configStore.getBoolean("useLocation", false);
    }

    boolean hasActiveConfig()
    {
        // Tests only that the key is present; the stored JSON may still fail to parse, and
        // getActiveConfig then returns null.
        return configStore.contains("config_active");
    }

    public String getNotificationService()
    {
        return configStore.getString("notification_service");
    }

    String getProjectId()
    {
        return configStore.getString("project_id");
    }

    static String getLibVersion()
    {
        return "6.52";
    }

    String getAccount()
    {
        return configStore.getString("account");
    }

    String getAccountToken()
    {
        return configStore.getString("accountToken");
    }

    String getApiHost()
    {
        return configStore.getString("apiHost");
    }

    int getTimeoutSeconds()
    {
        // Fixed constants, the same for every account.
        return GRC_TIMEOUT_SECONDS;
    }

    int getMaxRetries()
    {
        return GRC_MAX_RETRIES;
    }

    /**
     * The most events one batch may carry.
     */
    int getMaxBatchCount()
    {
        return MAX_BATCH_COUNT;
    }

    String getApiKey()
    {
        return configStore.getString("apiKey");
    }

    String getGlobalRoutingUrl()
    {
        return configStore.getString("globalRoutingUrl");
    }

    public String getConversionUrl()
    {
        return configStore.getString("conversionUrl");
    }

    public String getRiAppId()
    {
        return configStore.getString("riAppId");
    }

    String getAppName()
    {
        // Null until init has run.
        return appName;
    }

    /*
     * Validates the account details and applies the configuration. When the account
     * details differ from the active configuration, the current app is unregistered
     * first before the new configuration overwrites the old one.
     *
     * @param config
     */
    void applyConfig(PushConfig config, ErrorCallback cb)
    {
        // The token is checked before the API key, so a config missing both reports
        // INVALID_ACCOUNT_TOKEN. The callback is registered only after both checks pass, so a
        // rejected config never leaves an entry in listeners.
        String apiKey = config.getApiKey();
        String accountToken = config.getAccountToken();

        if (TextUtils.isEmpty(accountToken))
        {
            Logger.verbose("PIOConfM c Unable to configure the SDK, kindly provide the correct " +
                    "Account Token value.");
            notifyConfigError(ConfigError.INVALID_ACCOUNT_TOKEN, cb);
            return;
        }
        else if (TextUtils.isEmpty(apiKey))
        {
            Logger.verbose("PIOConfM c Unable to configure the SDK, kindly provide the correct " +
                    "API Key value.");
            notifyConfigError(ConfigError.INVALID_APIKEY, cb);
            return;
        }

        // Add as a listener for config completion
        addListener((accountToken + apiKey), cb);

        // If different set of account details is received, unregister the current app first
        if (hasActiveConfig())
        {
            // A stored config that fails to parse gives null here, and then nothing further is
            // done in this branch.
            final PushConfig activeConfig = getActiveConfig();
            if (activeConfig != null)
            {
                String activeApiKey = activeConfig.getApiKey();
                String activeAccountToken = activeConfig.getAccountToken();
                // Case is ignored, so values that differ only in letter case count as the same
                // account and cause no unregister.
                if (apiKey.equalsIgnoreCase(activeApiKey) && accountToken.equalsIgnoreCase(activeAccountToken))
                {
                    // Notify listener if config completed successfully for same account details
                    completeListener((accountToken + apiKey), isConfigured());

                    // Check if fetch due, and fetch config if required
                    if (isFetchDue(activeAccountToken + activeApiKey))
                    {
                        // The fetch is keyed by the active account's values, which equal the new
                        // ones up to case.
                        ConfigRequestManager requestManager = ConfigRequestManager.getInstance();
                        requestManager.fetchConfig(activeAccountToken, activeApiKey);
                    }
                }
                else
                {
                    // Switching accounts is asynchronous: the new config is written only after
                    // unregistering the old app succeeds. The callback for the new key stays in
                    // listeners until one of these two methods completes it.
                    RegistrationManager.INSTANCE.unregister(true, new ResultCallback()
                    {
                        @Override
                        public void onSuccess()
                        {
                            Logger.verbose("PIOConfM c Unregistered " + activeApiKey + " successfully");

                            // Clear the past/old account engagement data
                            EngagementManager.getInstance(context).clearEngagementState();

                            // Engagement state is cleared before the overwrite, so data from the
                            // old account is not kept under the new one.
                            overwriteConfig(config);

                            // Notify listener that config completed successfully for new account details
                            completeListener((accountToken + apiKey), isConfigured());

                            // Need to fetch for new/different account details
                            if (isFetchDue(accountToken + apiKey))
                            {
                                ConfigRequestManager requestManager = ConfigRequestManager.getInstance();
                                requestManager.fetchConfig(accountToken, apiKey);
                            }
                        }

                        @Override
                        public void onFailure(String error)
                        {
                            Logger.verbose("PIOConfM c Unregister failed for " + activeApiKey + ": " + error);
                            Logger.verbose("PIOConfM c Account switch aborted");
                            // On failure the old config stays stored, and the caller learns of it
                            // through a failed completion.
                            completeListener((accountToken + apiKey), false);
                        }
                    });
                }
            }
        }
        // If no account details found in Preferences, need to overwrite with new
        else
        {
            // With no config_active key there is no previous app to unregister, so the config is
            // written at once.
            overwriteConfig(config);

            // Notify listener that config completed successfully
            completeListener((accountToken + apiKey), isConfigured());

            // Need to fetch for first-time config
            if (isFetchDue(accountToken + apiKey))
            {
                ConfigRequestManager requestManager = ConfigRequestManager.getInstance();
                // A first-time account has no stored timestamp, so isFetchDue is true unless one
                // was left from earlier use of the same token and key.
                requestManager.fetchConfig(accountToken, apiKey);
            }
        }
    }

    PushConfig getActiveConfig()
    {
        // Gives null when the key is missing or empty or the JSON does not parse; the parse
        // exception is only logged.
        PushConfig result = null;
        String configJson = configStore.getString("config_active");
        if (!TextUtils.isEmpty(configJson))
        {
            try
            {
                result = new PushConfig(configJson);
            }
            catch (Exception e)
            {
                Logger.verbose("PIOConfM gSC " + e.getMessage());
            }
        }

        return result;
    }

    /**
     * Unconditionally overwrite the account details
     * @param pushConfig
     */
    void overwriteConfig(PushConfig pushConfig)
    {
        // Callers rely on this for the account switch and for fetched configs; applyConfig checks
        // the token and key first, but onSuccess does not.
        Logger.verbose("PIOConfM oC overwriting with " + pushConfig.getApiKey());

        String projectId = pushConfig.getProjectId();
        // A missing project id stops the method before any write, so the store keeps its previous
        // values. In applyConfig's first-time path, isConfigured then reports false and the
        // callback gets a failure.
        if (TextUtils.isEmpty(projectId))
        {
            Logger.warn("Unable to configure the SDK, kindly provide the correct " +
                    "Sender Id / Google Project Number.");
            return;
        }

        // The optional values below are written only when non-empty, so an empty value keeps
        // whatever an earlier config stored.
        if (!TextUtils.isEmpty(pushConfig.getConversionUrl()))
        {
            setConversionUrl(pushConfig.getConversionUrl());
        }

        if (!TextUtils.isEmpty(pushConfig.getRiAppId()))
        {
            setRiAppId(pushConfig.getRiAppId());
        }

        if (!TextUtils.isEmpty(pushConfig.getAccount()))
        {
            setAccount(pushConfig.getAccount());
        }

        // For example, a config without an API host stores DEFAULT_API_HOST, and buildApiUrl then
        // starts with that host.
        if (TextUtils.isEmpty(pushConfig.getApiHost()))
        {
            setApiHost(DEFAULT_API_HOST);
        }
        else
        {
            setApiHost(pushConfig.getApiHost());
        }

        // Written even when empty, so a config without a routing URL clears an earlier one and
        // buildUrl goes back to API-host URLs.
        setGlobalRoutingUrl(pushConfig.getGlobalRoutingUrl());
        setApiKey(pushConfig.getApiKey());
        setAccountToken(pushConfig.getAccountToken());

        setProjectId(pushConfig.getProjectId());

        // The active JSON is written last, after all single fields, so hasActiveConfig turns true
        // only once the fields are set.
        setConfigActive(pushConfig);
    }

    /**
     * Fetch the current date and check if fetch is due. Default
     * frequency is 24 hours.
     *
     * @param key
     * @return {@code true} if fetch is due
     */
    private boolean isFetchDue(String key)
    {
        // The key is account token plus API key, matching what onSuccess stores and
        // onFailure clears.
        Date lastFetchDate = getLastFetchDate(key);
        // Compared with the current time on each call.
        Date fetchDate = new Date();

        Logger.verbose("PIOConfM iTFF lastFetchDT: " + lastFetchDate + " | currentDT: " + fetchDate);
        if (lastFetchDate != null)
        {
            // For example, if getDuration reports 23 hours since the last fetch the request is
            // skipped; at 24 or more a fetch is due.
            if (PushUtils.getDuration(lastFetchDate, fetchDate, TimeUnit.HOURS) < 24)
            {
                Logger.verbose("PIOConfM iTFF Skipping config fetch");
                return false;
            }
            else
            {
                return true;
            }
        }
        else
        {
            // No usable timestamp means a fetch is due: never fetched, cleared by onFailure, or
            // not parseable.
            return true;
        }
    }

    /**
     * Fetch the last known config fetch timestamp stored under the given key.
     *
     * @return The date of the last config fetch, or {@code null}
     */
    Date getLastFetchDate(String key)
    {
        // The timestamp is read from the raw key that onSuccess writes with setRawValue.
        String lastFetchTs = configStore.getString(key);

        Logger.verbose("PIOConfM gLFTS lastFetchTS: " + lastFetchTs);

        if (!TextUtils.isEmpty(lastFetchTs))
        {
            try
            {
                // A value that does not match this pattern is logged and treated as missing, so
                // isFetchDue then asks for a fetch.
                return PushUtils.parseDate(lastFetchTs, "yyyy-MM-dd'T'HH:mm:ssZZZZZ");
            }
            catch (ParseException e)
            {
                Logger.verbose("PIOConfM gLFTS " + e.getMessage());
            }
        }

        return null;
    }

    @Override
    public Map<String, String> getContextData(RequestType type)
    {
        // Only REGISTER and CONVERSION get context data; every other type gets null.
        Map<String, String> data = null;

        switch (type)
        {
            case REGISTER:
                data = getRegisterParams();
                break;
            case CONVERSION:
                data = getConversionParams();
                break;
            default:
                break;
        }

        return data;
    }

    /**
     * Validate the response, and overwrite the current account details
     * @param response
     */
    @Override
    public void onSuccess(ServerResponse response)
    {
        Logger.verbose("PIOConfM oS response: " + response);
        String responseJson = response.getResponse();

        if (!TextUtils.isEmpty(responseJson))
        {
            try
            {
                // Once this parse succeeds, the fetch timestamp is written whether or not the
                // config changed, so each successful fetch restarts the 24-hour window for that
                // token and key.
                PushConfig config = new PushConfig(responseJson);

                // apply config only if config-map changed
                if (!config.equals(getActiveConfig()))
                {
                    // With no active config the comparison is with null, which equals() must
                    // return false for, so the first fetched config is always written.
                    overwriteConfig(config);
                }

                // log config fetch timestamp for apiKey account
                setRawValue((config.getAccountToken() + config.getApiKey()), PushUtils.getCurrentTimestamp());
            }
            catch (Exception e)
            {
                // A parse failure writes no timestamp, so the next app open can try the fetch
                // again.
                Logger.verbose("PIOConfM oS " + e.getMessage());
            }
        }
        else
        {
            Logger.verbose("PIOConfM oS Empty config-json received");
        }
    }

    /**
     * Check if fetch due, and fetch if required
     * @param event
     */
    @Override
    public void onEventTracked(AnalyticsEvent event)
    {
        Logger.verbose("PIOConfM oET " + event);
        if (event != null)
        {
            String evtName = event.getName();
            // Only these three app-open events trigger a check; every other event is ignored.
            switch (evtName)
            {
                case "$ExplicitAppOpen":
                case "$PushAppOpen":
                case "$DeepLinkAppOpen":
                    fetchConfigIfStale();
                    break;
            }
        }
    }

    /**
     * If a config fetch is required as per the defined fetch frequency,
     * generate a config fetch request. The response will be handled in
     * {@link #onSuccess(ServerResponse)}.
     */
    private void fetchConfigIfStale()
    {
        // Without a parseable active config there is no token or key to fetch for, so nothing
        // happens.
        PushConfig config = getActiveConfig();
        Logger.verbose("PIOConfM fC " + config);
        if (config != null)
        {
            String apiKey = config.getApiKey();
            String accountToken = config.getAccountToken();

            if (isFetchDue(accountToken + apiKey))
            {
                ConfigRequestManager requestManager = ConfigRequestManager.getInstance();
                requestManager.fetchConfig(accountToken, apiKey);
            }
        }
    }

    @Override
    public void onFailure(ServerResponse response)
    {
        Logger.verbose("PIOConfM oF response: " + response);
        // The label is used as the timestamp key, and clearing it makes isFetchDue true on the
        // next check.
        String label = response.getLabel();

        if (!TextUtils.isEmpty(label))
        {
            // Cleanse the fetch timestamp for the accountToken
            setRawValue(label, null);
        }
    }

    /**
     * When a global routing URL is stored, config fetches still use the API host and every other
     * request type goes through the routing URL. Without one, every type uses the API host.
     */
    String buildUrl(ConfigKey requestType)
    {
        String url = null;
        if (!TextUtils.isEmpty(getGlobalRoutingUrl()))
        {
            if (requestType == ConfigKey.TYPE_CONFIG)
            {
                url = buildApiUrl(ConfigKey.TYPE_CONFIG);
            }
            else
            {
                url = buildGlobalRoutingUrl(requestType);
            }
        }
        else
        {
            url = buildApiUrl(requestType);
        }

        return url;
    }

    /**
     * Builds routing URL, account token, API key and a type segment, joined by slashes. For
     * example, routing R, token T, key K and an engagement request give R/T/K/open. Types with no
     * segment, such as TYPE_CONFIG, end in the trailing slash. Null is returned for a null type or
     * an empty routing URL.
     */
    String buildGlobalRoutingUrl(ConfigKey requestType)
    {
        if (requestType == null)
        {
            return null;
        }
        Logger.verbose("PIOConfM gGRUFRT requestType: " + requestType);

        StringBuilder url = new StringBuilder();

        String globalRoutingUrl = getGlobalRoutingUrl();

        if (TextUtils.isEmpty(globalRoutingUrl))
        {
            Logger.verbose("PIOConfM gGRUFRT globalRoutingUrl not set");
            return null;
        }

        url.append(globalRoutingUrl);
        url.append("/");
        // The token and key are appended here without checking for empty values, unlike in
        // buildApiUrl.
        url.append(getAccountToken());
        url.append("/");
        url.append(getApiKey());
        url.append("/");

        switch (requestType)
        {
            case TYPE_ENGAGEMENT:
                url.append("open");
                break;
            case TYPE_MESSAGE_CENTER:
                url.append("ibox");
                break;
            case TYPE_BATCH:
                url.append("rei");
                break;
            case TYPE_REGISTER:
                url.append("reg");
                break;
            case TYPE_UNREGISTER:
                url.append("del");
                break;
            case TYPE_INAPP_MSG:
                url.append("inapp");
                break;
            case TYPE_CONVERSION:
            case TYPE_PUSH_CONVERSION:
                url.append("conv");
                break;
            case TYPE_EMAIL_CONVERSION:
                String conversionUrl = getConversionUrl();
                Logger.verbose("PIOConfM gUFRT conversion url: " + conversionUrl);

                if (!TextUtils.isEmpty(conversionUrl))
                {
                    // A stored conversion URL is returned as is, without routing URL, token or
                    // key; otherwise the usual conversion segment is used.
                    return conversionUrl;
                }
                else
                {
                    url.append("conv");
                }
                break;
            case TYPE_CRASH_REPORT:
                url.append("clog");
                break;
            case TYPE_GEOFENCE_BEACON:
                url.append("geo");
                break;
            case TYPE_MSG_CENTER_BADGE:
                url.append("bcnt");
                break;
            case TYPE_MC_RICH_CONTENT:
                url.append("rcont");
                break;
            case TYPE_MC_OPEN_EVENT:
                url.append("iboxopened");
                break;
            case TYPE_MC_DISPLAY_EVENT:
                url.append("iboxdisplayed");
                break;
            default:
                break;
        }

        Logger.verbose("PIOConfM gGRUFRT url: " + url.toString());
        return url.toString();
    }

    String buildApiUrl(ConfigKey requestType)
    {
        if (requestType == null)
        {
            return null;
        }
        Logger.verbose("PIOConfM gUFRT requestType: " + requestType);

        StringBuilder url = new StringBuilder();
        url.append("https://");

        String apiHost = getApiHost();

        if (TextUtils.isEmpty(apiHost))
        {
            Logger.verbose("PIOConfM gUFRT apiHost not set");
            return null;
        }

        url.append(apiHost);
        url.append("/");

        String accountToken = getAccountToken();
        if (!TextUtils.isEmpty(accountToken))
        {
            url.append("v2/");
            url.append(accountToken);
            url.append("/");
        }
        else if (requestType == ConfigKey.TYPE_MESSAGE_CENTER || requestType == ConfigKey
                .TYPE_BATCH)
        {
            return null;
        }

        switch (requestType)
        {
            case TYPE_ENGAGEMENT:
            case TYPE_CONVERSION:
            case TYPE_PUSH_CONVERSION:
                url.append("e/");
                break;
            case TYPE_MESSAGE_CENTER:
                url.append("i/");
                break;
            case TYPE_BATCH:
                url.append("events/");
                break;
            case TYPE_REGISTER:
                url.append("r/");
                break;
            case TYPE_UNREGISTER:
                url.append("d/");
                break;
            case TYPE_INAPP_MSG:
                url.append("iam/");
                break;
            case TYPE_EMAIL_CONVERSION:
                String conversionUrl = getConversionUrl();
                Logger.verbose("PIOConfM gUFRT conversion url: " + conversionUrl);

                if (!TextUtils.isEmpty(conversionUrl))
                {
                    // A stored email conversion URL is returned early, so this type needs neither
                    // the token nor the API key.
                    return conversionUrl;
                }
                else
                {
                    url.append("e/");
                }
                break;
            case TYPE_CRASH_REPORT:
                url.append("ce/");
                break;
            case TYPE_GEOFENCE_BEACON:
                url.append("events/");
                break;
            case TYPE_MSG_CENTER_BADGE:
                url.append("ub/");
                break;
            case TYPE_CONFIG:
                url.append("fc/");
                break;
            case TYPE_MC_OPEN_EVENT:
                url.append("io/");
                break;
            case TYPE_MC_DISPLAY_EVENT:
                url.append("id/");
                break;
            default:
                break;
        }

        // The API key is always the last path part; without one no URL is built for any type that
        // reaches this point.
        if (!TextUtils.isEmpty(getApiKey()))
        {
            url.append(getApiKey());
            Logger.verbose("PIOConfM gUFRT url: " + url.toString());
            return url.toString();
        }
        else
        {
            return null;
        }
    }

    /**
     * URL for InApp Message, with the device id and modifiedSince query parameters.
     *
     * @param requestType
     * @return String URL
     */
    public String getInAppMessageUrl(Context context, ConfigKey requestType)
    {
        // Without a usable base URL the error is logged and null is returned, so no query is
        // built.
        String url = buildUrl(requestType);
        if (TextUtils.isEmpty(url))
        {
            Logger.error("[PIOInApp] Unable to create URL for InApp message");
            return null;
        }

        StringBuilder requestUrl = new StringBuilder();
        requestUrl.append(url);

        // Query parameters are added only for TYPE_INAPP_MSG; any other type gets the bare URL
        // from buildUrl.
        if (requestType.equals(ConfigKey.TYPE_INAPP_MSG))
        {
            DeviceDataProvider ddp = DeviceDataProvider.INSTANCE;
            // Calling init here lets the device id be read even if nothing else has set up the
            // provider yet.
            ddp.init(context);

            requestUrl.append("?");

            // Device id
            requestUrl.append("deviceId=" + ddp.getDeviceId());

            // Modified Since
            InAppManager inAppManager = InAppManager.getInstance(context);
            Date inAppModifiedSince = inAppManager.getModifiedSince();
            // modifiedSince is sent only when InAppManager has a date; without one the server sees
            // only the device id.
            if (inAppModifiedSince != null)
            {
                // The date is formatted in UTC and then URL-encoded, since the timestamp holds
                // characters that are not safe in a raw query value.
                String modifiedDate = PushUtils.formatDateUtc(inAppModifiedSince, "yyyy-MM-dd'T'HH:mm:ssZZZZZ");
                try
                {
                    requestUrl.append("&modifiedSince=" + URLEncoder.encode(modifiedDate, "UTF-8"));
                }
                catch (UnsupportedEncodingException e)
                {
                    Logger.error("PIOConfM cIAMCU " + e.getMessage());
                }
            }
        }

        Logger.verbose("PIOConfM cIAMCU url: " + requestUrl.toString());
        return requestUrl.toString();
    }

    /**
     * URL for the message center, with version, device id, user ids,
     * modifiedSince and inbox query parameters.
     *
     * @param requestType message center request
     * @return message center url
     */
    public String getMessageCenterUrl(Context context, ConfigKey requestType)
    {
        // For a message center request the query is ver=2, deviceId, userID, an optional
        // verifiedUserId, an optional modifiedSince, then an empty inbox parameter, in that order.
        // Other types get the bare URL.
        String url = buildUrl(requestType);
        if (TextUtils.isEmpty(url))
        {
            return null;
        }

        StringBuilder requestUrl = new StringBuilder();
        requestUrl.append(url);
        if (requestType.equals(ConfigKey.TYPE_MESSAGE_CENTER))
        {
            UserIdentity primaryUser = UserIdentity.INSTANCE;
            // The identity and device providers are initialised here so the ids can be read
            // whatever order other components started in.
            primaryUser.init(context);

            DeviceDataProvider ddp = DeviceDataProvider.INSTANCE;
            ddp.init(context);

            requestUrl.append("?");

            // version
            requestUrl.append("ver=2");
            requestUrl.append("&");

            // Device id
            requestUrl.append("deviceId=" + ddp.getDeviceId());

            String userId = primaryUser.getUserId();
            if (TextUtils.isEmpty(userId))
            {
                // An empty user id still sends userID with no value, so the parameter is always
                // present.
                userId = "";
            }
            else
            {
                try
                {
                    userId = URLEncoder.encode(userId, "UTF-8");
                }
                catch (UnsupportedEncodingException e)
                {
                    Logger.error("PIOConfM cMCU encoding error for " + userId);
                    Logger.error("PIOConfM cMCU error:  " + e.getMessage());
                }

            }

            // User Id
            requestUrl.append("&userID=" + userId);

            // Verified User Id
            String verifiedUserId = UserIdentity.INSTANCE.getVerifiedUserId();
            if (!TextUtils.isEmpty(verifiedUserId))
            {
                try
                {
                    verifiedUserId = URLEncoder.encode(verifiedUserId, "UTF-8");
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }

                // verifiedUserId is added only when set, unlike userID.
                requestUrl.append("&verifiedUserId=" + verifiedUserId);
            }

            // Modified Since
            MessageCenterManager mcManager = MessageCenterManager.getInstance(context);
            Date mcModifiedSince = mcManager.getModifiedSince();
            if (mcModifiedSince != null)
            {
                String mcDate = PushUtils.formatDateUtc(mcModifiedSince, "yyyy-MM-dd'T'HH:mm:ssZZZZZ");
                try
                {
                    requestUrl.append("&modifiedSince=" + URLEncoder.encode(mcDate, "UTF-8"));
                }
                catch (UnsupportedEncodingException e)
                {
                    Logger.error("PIOConfM cMCU " + e.getMessage());
                }
            }

            // Open Inbox
            requestUrl.append("&inbox=");
        }

        Logger.verbose("PIOConfM cMCU url: " + requestUrl.toString());
        return requestUrl.toString();
    }

    public String getBadgeUrl(Context context, ConfigKey requestType)
    {
        // Any type other than TYPE_MSG_CENTER_BADGE gets null at once, before any URL is built.
        if (!requestType.equals(ConfigKey.TYPE_MSG_CENTER_BADGE))
        {
            Logger.verbose("PIOConfM cMCBU Invalid requestType: " + requestType);
            return null;
        }

        String url = buildUrl(requestType);
        if (TextUtils.isEmpty(url))
        {
            return null;
        }

        DeviceDataProvider deviceDataProvider = DeviceDataProvider.INSTANCE;
        deviceDataProvider.init(context);

        StringBuilder requestUrl = new StringBuilder();
        requestUrl.append(url);

        // The device id is the only query parameter here, under the short name di rather than
        // deviceId.
        requestUrl.append("?");

        // Device id
        requestUrl.append("di=" + deviceDataProvider.getDeviceId());

        Logger.verbose("PIOConfM cIAMCU url: " + requestUrl.toString());
        return requestUrl.toString();
    }
}
