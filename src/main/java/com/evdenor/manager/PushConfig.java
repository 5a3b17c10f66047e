/*
 * Holds the settings for reaching the push service: API key, host, account and token, conversion
 * and routing URLs, riAppId and the Google project id. A config is built either from a JSON string
 * or from a Parcel, and it leaves again through toJson or writeToParcel. The Parcel constructor
 * and writeToParcel must agree on field order. toJson writes the same keys, in the same two
 * sections, that the JSON constructor reads, so its output parses back when apiKey and projectId
 * are set.
 */
package com.evdenor.manager;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import dl.Logger;

/**
 * Configuration read from JSON with a "evdenor" section and a "google" section. It can be passed in
 * a Parcel and written back as JSON.
 */
final class PushConfig implements Parcelable
{
    /**
     * Android looks this field up by name to rebuild a config from a Parcel; createFromParcel
     * delegates to the private constructor.
     */
    public static final Parcelable.Creator<PushConfig> CREATOR
        = new Parcelable.Creator<PushConfig>()
    {
        public PushConfig createFromParcel(Parcel in)
        {
            return new PushConfig(in);
        }

        public PushConfig[] newArray(int size)
        {
            return new PushConfig[size];
        }
    };
    private String apiKey;

    private String apiHost;

    private String accountToken;

    private String account;

    private String conversionUrl;

    private String riAppId;

    private String projectId;

    private String globalRoutingUrl;

    /**
     * The order must match writeToParcel: apiKey, apiHost, accountToken, account, conversionUrl,
     * riAppId, projectId, globalRoutingUrl. Since every entry is a string, swapping two reads
     * would silently put values into the wrong fields.
     */
    private PushConfig(Parcel in)
    {
        apiKey = in.readString();
        apiHost = in.readString();
        accountToken = in.readString();
        account = in.readString();
        conversionUrl = in.readString();

        riAppId = in.readString();
        projectId = in.readString();
        globalRoutingUrl = in.readString();
    }

    PushConfig(String jsonStr)
    {
        try
        {
            JSONObject object = new JSONObject(jsonStr);
            // The "evdenor" and "google" objects are required, along with evdenor.apiKey and
            // google.projectId. If any is missing, the JSONException is rethrown unchecked. Every
            // other key is optional and stays null when absent or JSON null.
            JSONObject installConfig = object.getJSONObject("evdenor");
            JSONObject googleConfig = object.getJSONObject("google");

            String key = "apiKey";
            // getString turns non-string JSON values into text, so a numeric apiKey such as 123 is
            // stored as "123".
            this.setApiKey(installConfig.getString(key));

            key = "accountToken";
            this.setAccountToken(PushUtils.getOptString(installConfig, key));

            key = "projectId";
            this.setProjectId(googleConfig.getString(key));

            key = "conversionUrl";
            this.setConversionUrl(PushUtils.getOptString(installConfig, key));

            key = "riAppId";
            this.setRiAppId(PushUtils.getOptString(installConfig, key));

            key = "account";
            this.setAccount(PushUtils.getOptString(installConfig, key));

            key = "apiHost";
            String apiHost = PushUtils.getOptString(installConfig, key);
            this.setApiHost(apiHost);

            key = "globalRoutingUrl";
            String globalRoutingUrl = PushUtils.getOptString(installConfig, key);
            this.setGlobalRoutingUrl(globalRoutingUrl);
        }
        catch(JSONException e)
        {
            // sneakyThrow throws the original JSONException without a throws clause. The leading
            // throw only tells the compiler that the constructor stops here.
            throw sneakyThrow(e);
        }
    }

    /**
     * - returns the configuration settings as a json string
     *
     * @return json string, or null if it could not be built
     */
    String toJson()
    {
        try
        {
            JSONObject jsonObject = new JSONObject();
            JSONObject plio = new JSONObject();
            JSONObject pgcm = new JSONObject();

            // putOpt skips null values, so unset fields are left out instead of written as JSON
            // null. A config holding only apiKey "k" and projectId "p" yields
            // {"evdenor":{"apiKey":"k"},"google":{"projectId":"p"}}.
            plio.putOpt("apiKey", getApiKey());
            plio.putOpt("accountToken", getAccountToken());
            plio.putOpt("conversionUrl", getConversionUrl());
            plio.putOpt("riAppId", getRiAppId());
            plio.putOpt("account", getAccount());
            plio.putOpt("apiHost", getApiHost());
            plio.putOpt("globalRoutingUrl", getGlobalRoutingUrl());

            pgcm.putOpt("projectId", getProjectId());

            // Both sections are written even when empty, so the JSON constructor finds them. It
            // still fails on this output if apiKey or projectId was null.
            jsonObject.put("evdenor", plio);
            jsonObject.put("google", pgcm);

            return jsonObject.toString();
        }
        catch(Exception e)
        {
            // Any exception, checked or not, is only logged, and the method then returns null.
            Logger.log("PIOConf aJS " + e.getMessage());
        }

        return null;
    }

    String getAccount()
    {
        return account;
    }

    String getAccountToken()
    {
        return accountToken;
    }

    String getApiHost()
    {
        return apiHost;
    }

    String getApiKey()
    {
        return apiKey;
    }

    String getConversionUrl()
    {
        return conversionUrl;
    }

    String getGlobalRoutingUrl()
    {
        return globalRoutingUrl;
    }

    String getProjectId()
    {
        return projectId;
    }

    String getRiAppId()
    {
        return riAppId;
    }

    void setAccount(String account)
    {
        this.account = account;
    }

    void setAccountToken(String accountToken)
    {
        this.accountToken = accountToken;
    }

    void setApiHost(String apiHost)
    {
        this.apiHost = apiHost;
    }

    void setApiKey(String apiKey)
    {
        this.apiKey = apiKey;
    }

    void setConversionUrl(String conversionUrl)
    {
        this.conversionUrl = conversionUrl;
    }

    void setGlobalRoutingUrl(String globalRoutingUrl)
    {
        this.globalRoutingUrl = globalRoutingUrl;
    }

    void setProjectId(String projectId)
    {
        this.projectId = projectId;
    }

    void setRiAppId(String riAppId)
    {
        this.riAppId = riAppId;
    }

    @Override
    public String toString()
    {
        // Shows only the account token and the API key, joined by " | "; a null one prints as
        // "null".
        return getAccountToken() + " | " + getApiKey();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int parcelableFlags)
    {
        // Same order as the Parcel constructor reads.
        dest.writeString(apiKey);
        dest.writeString(apiHost);
        dest.writeString(accountToken);
        dest.writeString(account);
        dest.writeString(conversionUrl);

        dest.writeString(riAppId);
        dest.writeString(projectId);
        dest.writeString(globalRoutingUrl);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The call site infers T as RuntimeException, so no throws clause is needed. The cast is
        // erased at run time, and the original exception is thrown unchanged.
        throw (T) thrown;
    }
}
