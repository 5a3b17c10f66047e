package com.evdenor.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.text.TextUtils;

import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import dl.Logger;
import dl.Permission;
import ui.MessageDisplayType;

/**
 * Static helpers for push-link matching, query strings, JSON, dates, backoff and debug logging.
 * Methods that wrap checked exceptions rethrow them unchecked through sneakyThrow.
 */
public final class PushUtils
{
    /**
     * True only when the permission is currently granted to this app.
     */
    static boolean hasPermission(Context context, String permission) {
        return (androidx.core.content.ContextCompat.checkSelfPermission(context, permission)
            == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Compares appId with the part of the configured API key before "_". When no key is set yet,
     * the config file is loaded first, so a link that arrives before setup can still be matched.
     */
    @SuppressWarnings("all")
    private static boolean matchesAppId(Context context, String appId)
    {
        EvdeNorManager pioManager = EvdeNorManager.getInstance(context);
        String configApiKey = pioManager.getApiKey();
        Logger.log("CU apiKey: " + configApiKey);
        ConfigManager configManager = null;

        if(TextUtils.isEmpty(configApiKey)) {
            configManager = ConfigManager.INSTANCE;
            String svcPrefix = configManager.getNotificationService();

            // The file name gets the notification service name and "_" in front when one is set.
            // Otherwise the plain config file name is used.
            String fileName = ((svcPrefix != null && svcPrefix.length() > 0) ? (
                svcPrefix + "_" + ConfigKeys.CONFIG_FILE_NAME) : ConfigKeys.CONFIG_FILE_NAME);

            configManager.init(context);
            configManager.loadConfigFile(fileName, null);
            // Read again because loading the config file is what gives the manager its key.
            configApiKey = pioManager.getApiKey();
        }

        if(TextUtils.isEmpty(configApiKey)) {
            return false;
        }

        // "ABC_xyz" reduces to "ABC". A key with more than one "_", or one ending in "_", yields
        // null, and the check below then returns false.
        if(configApiKey.contains("_")) {
            configApiKey = getAppIdPart(configApiKey);
        }

        Logger.log("CU appId: " + configApiKey);

        if(!TextUtils.isEmpty(appId) && (!TextUtils.isEmpty(configApiKey))) {
            return (configApiKey.equals(appId));
        }

        return false;
    }

    private static boolean isDefaultLocaleRtl()
    {
        return isRtlLocale(Locale.getDefault());
    }

    /**
     * Judges direction from the first character of the locale's display name. The display name
     * must be non-empty, or charAt(0) throws.
     */
    private static boolean isRtlLocale(Locale locale)
    {
        boolean isRtl = false;
        String displayName = locale.getDisplayName();
        byte direction = Character.getDirectionality(displayName.charAt(0));

        if(direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT ||
            direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) {
            isRtl = true;
        }
        return isRtl;
    }

    /**
     * check whether the notification link originated according to this application
     * lookup against the app id part of the apiKey to verify.
     */
    public static boolean isSchemeForThisApp(Context context, String scheme)
    {
        // Any exception while extracting or matching is logged and treated as a mismatch, so
        // callers only ever see true or false.
        boolean result = false;
        try {
            // "pio-ABC" yields "ABC", which matches an API key of "ABC_xyz".
            String appId = extractSchemeAppId(scheme);

            if(!TextUtils.isEmpty(appId) && (matchesAppId(context, appId))) {
                result = true;
            }
        } catch(Exception e) {
            Logger.log("PIOCU Invalid scheme: " + scheme);
            Logger.log("PIOCU " + e.getMessage());
        }

        return result;
    }

    private static boolean isBooleanString(String value)
    {
        // Case-insensitive: "TRUE" and "False" pass; "yes" and "1" do not.
        return (!TextUtils.isEmpty(value)) && ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value));
    }

    /**
     * Accepts an optional leading minus, digits and at most one decimal separator of the default
     * locale. For example, "-12.5" passes in a dot locale, but "1,000" and "1.2.3" do not. A lone
     * "-" or "5." also passes, since only the characters after the first are checked.
     */
    private static boolean isNumericString(String value)
    {
        final DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance();
        char minus = dfs.getMinusSign();

        if((isDefaultLocaleRtl()) &&
            (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)) {
            // On RTL locales up to API 22, use a plain '-' as the minus sign.
            minus = '-';
        }

        if(TextUtils.isEmpty(value))
        {
            return false;
        }

        // A leading decimal separator, as in ".5", is rejected.
        if(Character.isDigit(value.charAt(0)) || value.charAt(0) == minus)
        {
            char decimalSeparator = dfs.getDecimalSeparator();
            String restOfString = value.substring(1);

            char[] chars = restOfString.toCharArray();

            boolean decimalExists = false;

            for(char c : chars)
            {
                if(!Character.isDigit(c))
                {
                    if(c == decimalSeparator && (!decimalExists))
                    {
                        decimalExists = true;
                        continue;
                    }
                    return false;
                }
            }
            return true;
        }
        else
        {
            return false;
        }
    }

    static boolean isShowIamUri(final Context context, final Uri uri)
    {
        Logger.log("CU iVAU: " + uri);

        if(uri == null) {
            return false;
        }

        String scheme = uri.getScheme();
        Logger.log("CU scheme: " + scheme);

        if(isSchemeForThisApp(context, scheme))
        {
            Logger.log("CU iSV");

            String strUri = uri.toString();
            String uriAuthority = uri.getAuthority();
            Logger.log("CU uri_auth: " + uriAuthority);

            if(!TextUtils.isEmpty(uriAuthority) && (uriAuthority.equals("show_iam")))
            {
                return !TextUtils.isEmpty(strUri);
            }
        }
        return false;
    }

    /**
     * - builds a map from JSONObject
     */
    static HashMap<String, String> jsonToMap(String jsonStr) throws JSONException
    {
        // Invalid JSON surfaces as a JSONException, not as a null return.
        return jsonObjectToMap(new JSONObject(jsonStr));
    }

    /**
     * - builds a map from JSONObject
     */
    static HashMap<String, String> jsonObjectToMap(JSONObject jsonObj)
    {
        // JSON null values map to null. Non-string values come back in their string form.
        HashMap<String, String> map = new HashMap<String, String>();

        Iterator<String> iterator = jsonObj.keys();
        while(iterator.hasNext())
        {
            String key = iterator.next();

            String value = PushUtils.getOptString(jsonObj, key);

            map.put(key, value);
        }

        return map;
    }

    /**
     * builds a query string (url format) from the key-value pairs (map)
     *
     * @param params   key-value pairs to encode
     * @param addBlank Whether to add blank value for keys without any values
     * @return query string
     */
    static String buildQueryString(Map<String, ? extends Object> params, boolean addBlank)
    {
        // Entries with a null or empty value are skipped unless addBlank is set; with addBlank
        // they appear as "key=". Example: {a="x y", b=null} gives "a=x+y", or "a=x+y&b=" with
        // addBlank. Pair order follows the map's iteration order.
        if(null == params) {
            return null;
        }

        StringBuilder paramString = new StringBuilder();

        for(Map.Entry<String, ? extends Object> pairs : params.entrySet())
        {
            Object value = pairs.getValue();

            if(addBlank || (null != value && !TextUtils.isEmpty(value.toString())))
            {
                // The separator goes before every pair except the first, so there is never a
                // leading or trailing "&".
                if(paramString.length() > 0) {
                    paramString.append(
                        "&");
                }

                try
                {
                    String valueString = "";

                    if(null != value && !TextUtils.isEmpty(value.toString()))
                    {
                        valueString = URLEncoder.encode(value.toString(), "UTF-8");
                    }

                    paramString.append(
                        String.format("%s=%s", URLEncoder.encode(pairs.getKey(), "UTF-8"),
                            valueString));
                }
                catch(UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }
            }
        }

        Logger.log("PIOCU mTUQS  extra: " + paramString.toString());

        return paramString.toString();
    }

    /**
     * - returns null if the attribute name (key) is not present in the json or does not have a value.
     */
    public static String getOptString(JSONObject o, String key)
    {
        return getOptStringOrDefault(o, key, null);
    }

    /**
     * - returns the default value if the attribute name (key) is not present in the json or does not have a value.
     */
    static String getOptStringOrDefault(JSONObject o, String key, String defaultValue)
    {
        // isNull is true both for a missing key and for an explicit JSON null, so both give
        // defaultValue.
        String value = defaultValue;

        if(null != o && !o.isNull(key)) {
            value = o.optString(key, null);
        }

        return value;
    }

    /**
     * - display a long string in logs by breaking it into chunks
     */
    static void logLongString(String longString)
    {
        // Prints in slices of at most 1000 characters: 2500 characters print as 1000, 1000 and
        // 500. An empty string prints nothing.
        for(int i = 0; i < longString.length(); i += 1000) {
            Logger.print(new Object[]{longString.substring(i, Math.min(longString.length(), i + 1000))});
        }
    }

    static String joinWithComma(List<String> list)
    {
        return joinWithSeparator(list, ',');
    }

    static String joinArray(String[] array)
    {
        return joinWithComma(Arrays.asList(array));
    }

    /**
     * A null list gives "". Null elements print as "null", and the separator never trails:
     * ["a","b"] gives "a,b".
     */
    static String joinWithSeparator(List<String> list, char sep)
    {
        StringBuilder sb = new StringBuilder();
        if(list != null)
        {
            for(int i = 0; i < list.size(); i++)
            {
                sb.append(list.get(i));
                if(i != list.size() - 1) {
                    sb.append(sep);
                }
            }
        }

        return sb.toString();
    }

    /**
     * - convert query string into a map of key-value pairs
     */
    static Map<String, Object> parseQueryString(String queryString)
    {
        // Values are typed: "n=5&b=true&s=x" yields n as a Number, b as Boolean.TRUE and s as "x".
        // A pair ending in "=" maps to null, a part without "=" is skipped, and a repeated key keeps
        // its last value.
        Map<String, Object> queryParams = new HashMap<String, Object>();

        final String[] allParams = queryString.split("&");

        for(String item : allParams)
        {
            String key;
            String value = null;

            int idx = item.indexOf("=");
            if(idx < 0) {
                continue;
            }

            try
            {
                key = URLDecoder.decode(
                    item.substring(0, idx), "UTF-8");

                if(!item.endsWith("=")) {
                    value = URLDecoder.decode(
                        item.substring(idx + 1), "UTF-8");
                }

                // Numbers go through the default locale's NumberFormat, which gives a Long for
                // whole values and a Double otherwise. If parsing fails, as for a lone "-", the
                // decoded string is stored instead.
                if(isNumericString(value))
                {
                    Number number = parseNumber(value);
                    if(number != null) {
                        queryParams.put(key, number);
                    } else {
                        queryParams.put(key, value);
                    }
                }
                else if(isBooleanString(value))
                {
                    queryParams.put(key, Boolean.parseBoolean(value));
                }
                else
                {
                    queryParams.put(key, value);
                }
            }
            catch(UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
        }

        return queryParams;
    }

    /**
     * This method returns an Integer value of 0 if the dates are same, return -1 if date 1 is earlier than date 2 and 1 if the date 1 is most recent than date 2.
     * Both dates are parsed with the format "yyyy-MM-dd'T'HH:mm:ssZZZZZ"; null is returned if either cannot be parsed.
     *
     * @param date1 is the first date to be compared. *Required
     * @param date2 is the second date to be compared. *Required
     * @return Integer value (-1, 0, 1) as mentioned above.
     */
    static Integer compareDateStrings(String date1, String date2)
    {
        Integer result = null;

        try
        {
            // Date.compareTo yields exactly -1, 0 or 1. An unparsable string ends in the second
            // catch and leaves the result null.
            result = parseDate(date1, "yyyy-MM-dd'T'HH:mm:ssZZZZZ").compareTo(parseDate(date2,
                "yyyy-MM-dd'T'HH:mm:ssZZZZZ"));
        }
        catch(RuntimeException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * This method returns an Integer value of 0 if the dates are same, return -1 if date 1 is earlier than date 2 and 1 if the date 1 is most recent than date 2.
     * Example: If you want to compare start and end date, you'd need to pass start date as date1 (param) and end date as date2 (param).
     *
     * @param date1 Date object to compare date 1.
     * @param date2 Date object to compare date 2.
     * @return Integer value (-1, 0, 1) as mentioned above.
     */
    static Integer compareDates(Date date1, Date date2)
    {
        // Both dates must be non-null; Date.compareTo throws on null.
        return date1.compareTo(date2);
    }

    /**
     * - returns string representing the content inside a stream
     */
    static String readStream(InputStream inputStream)
    {
        // Every line, including the last, is followed by "\n", so "a\r\nb" reads as "a\nb\n". The
        // stream is closed here, after a failed read too, and an IOException is rethrown unchecked.
        try(BufferedReader r = new BufferedReader(new InputStreamReader(
                inputStream)))
        {
            StringBuilder total = new StringBuilder();
            String line;
            while((line = r.readLine()) != null)
            {
                total.append(line + "\n");
            }

            inputStream.close();

            return total.toString();
        }
        catch(IOException e)
        {
            throw sneakyThrow(e);
        }
    }

    /**
     * Resolve a messaging service (GCM or ADM) that is available on the device for the given intent.
     * Returns null if no resolved service belongs to one of those packages.
     */
    static Intent resolveMessagingServiceIntent(Context context, Intent intent)
    {
        PackageManager pm = context.getPackageManager();
        // Only services in the Google Play services or Amazon device messaging packages are used,
        // and the first one in query order wins.
        List<ResolveInfo> infos = pm.queryIntentServices(intent, 0);

        if(infos == null || infos.size() < 1) {
            return null;
        }

        // For the intent, find the google service package or amazon
        // device messaging that exists and resolves the intent.
        for(ResolveInfo info : infos)
        {
            String packageName = info.serviceInfo.packageName;

            if(packageName != null
                && (packageName.equals("com.google.android.gms")
                || packageName.equals("com.amazon.device.messaging")))
            {
                String className = info.serviceInfo.name;
                ComponentName cn = new ComponentName(packageName, className);
                // The intent is copied and then made explicit by component, so the caller's intent
                // is left unchanged.
                Intent serviceIntent = new Intent(intent);
                serviceIntent.setComponent(cn);

                return serviceIntent;
            }
        }

        return null;
    }

    /**
     * Splits the given csv value.
     *
     * @param csvValue value containing commas.
     * @return split values
     */
    static String[] splitCsv(String csvValue)
    {
        // Null or empty input gives null rather than an empty array. Items are not trimmed, and
        // trailing empty items are dropped: "a, b,," gives ["a", " b"].
        String[] items = null;

        if(!TextUtils.isEmpty(csvValue)) {
            items = csvValue.split(",");
        }

        return items;
    }

    /**
     * Converts density-independent pixels to pixels.
     */
    public static int dpToPx(Context context, int dp)
    {
        // Adding 0.5 before the int cast rounds positive results to the nearest pixel: 3 dp at
        // density 1.5 gives 4.5 + 0.5 = 5 px.
        return (int) ((dp * context.getResources().getDisplayMetrics().density) + 0.5);
    }

    static boolean isEnabled()
    {
        return true;
    }

    @SuppressWarnings("all")
    static void logArray(Object[] array)
    {
        if(null == array) {
            return;
        }

        Logger.log("PIOCU dA dumping array...");

        for(int i = 0; i < array.length; i++)
        {
            Logger.log("PIOCU dA " + array[i]);
        }
    }

    @SuppressWarnings({"unchecked", "all"})
    static void logIntent(Intent intent)
    {
        if(null == intent) {
            return;
        }

        Logger.log("PIOCU dI dumping intent...");
        Logger.log("PIOCU dI Action: " + intent.getAction());
        Logger.log("PIOCU dI Data: " + intent.getDataString());
        Logger.log("PIOCU dI Type: " + intent.getType());
        Logger.log("PIOCU dI Package: " + intent.getPackage());
        Logger.log("PIOCU dI Scheme: " + intent.getScheme());

        Logger.log("PIOCU dI --- ---");

        Set<String> categories = intent.getCategories();

        if(categories != null)
        {
            Iterator<String> it = categories.iterator();
            Logger.log("PIOCU dI dumping categories...");

            while(it.hasNext())
            {
                Logger.log("PIOCU dI [ " + it.next() + " ]");
            }

            Logger.log("PIOCU dI --- ---");
        }

        BaseBundle bundle = intent.getExtras();
        if(bundle != null)
        {
            Iterator<String> it = bundle.keySet().iterator();
            Logger.log("PIOCU dI dumping extras...");

            String key;
            Object obj;
            while(it.hasNext())
            {
                key = it.next();
                // Each extra is logged through its string form.
                obj = bundle.get(key);
                Logger.log("PIOCU dI [" + key + " = " + obj + "]");
            }
        }
    }

    @SuppressWarnings("all")
    static <K, V> void logMap(Map<K, V> map)
    {
        if(null == map) {
            return;
        }

        Logger.log("PIOCU dM dumping map...");

        for(Map.Entry<K, V> entry : map.entrySet())
        {
            Logger.log("PIOCU dM " + entry.getKey() + " : " + entry.getValue());
        }
    }

    static void logRemoteMessage(RemoteMessage message)
    {
        Logger.log("PIOCU dMsg -- New Message --");
        Logger.log("PIOCU dMsg ID: " + message.getMessageId());
        Logger.log("PIOCU dMsg Type: " + message.getMessageType());
        Logger.log("PIOCU dMsg From: " + message.getFrom());
        Logger.log("PIOCU dMsg To: " + message.getTo());
        Logger.log("PIOCU dMsg Collapse Key: " + message.getCollapseKey());
        Logger.log("PIOCU dMsg Sent time: " + message.getSentTime());
        Logger.log("PIOCU dMsg Priority: " + message.getPriority());

        // Log the map
        Map<String, String> dataMap = message.getData();
        logMap(dataMap);

        Logger.log("PIOCU dMsg --- ---");
    }

    /**
     * Only show_iam links are searched. Names match the key case-insensitively while still
     * encoded, and values are decoded with Uri.decode. If the key repeats, the last value wins, and
     * a part without "=" is skipped. Returns null when the link has no query or the link or the key
     * does not match.
     */
    static String getQueryParam(final Uri uri, final String key, Context context)
    {
        String value = null;

        if(uri != null && isShowIamUri(context, uri) && uri.getEncodedQuery() != null)
        {
            String queryString = uri.getEncodedQuery();
            String[] splitQueryString = queryString.split("&");

            try
            {
                for(String strQStr : splitQueryString)
                {
                    int equalPosition = strQStr.indexOf("=");
                    if(equalPosition < 0) {
                        continue;
                    }
                    String name = strQStr.substring(0, equalPosition);
                    String secondaryValue = Uri.decode(strQStr.substring(equalPosition + 1));

                    if(!TextUtils.isEmpty(name))
                    {
                        if(key.equalsIgnoreCase(name))
                        {
                            value = secondaryValue;
                        }
                    }
                }
            }
            catch(IllegalArgumentException e)
            {
                e.printStackTrace();
            }
        }

        return value;
    }

    /**
     * Splits the given value at "_" and returns the part before it.
     *
     * @param input value containing "_"
     * @return String part before the "_", or null unless there are exactly two parts
     */
    static String getAppIdPart(String input)
    {
        // "ABC_xyz" gives "ABC". "a_b_c" gives null, and so does "ABC_", because split drops
        // trailing empty parts. "_xyz" gives "".
        String output = null;

        String[] results = input.split("_");

        if(results.length == 2) {
            output = results[0];
        }
        return output;
    }

    /**
     * - calls method that formats current time using "yyyy-MM-dd'T'HH:mm:ssZZZZZ"
     *
     * @return timestamp
     */
    static String getCurrentTimestamp()
    {
        // Formatted in the device's default time zone and locale.
        return formatCurrentDate("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
    }

    /**
     * - formats current time using the specified format
     */
    static String formatCurrentDate(String format)
    {
        Date currentDate = new Date();

        String formattedDate = formatDate(currentDate, format);
        Logger.log("PIOCU gCDS dt: " + formattedDate);

        return formattedDate;
    }

    /**
     * Throws ParseException when the string does not fit the format. The default
     * locale is used, so any month or day names in the pattern must be in that language.
     */
    static Date parseDate(String dateString, String format) throws ParseException
    {
        Locale locale = Locale.getDefault();
        SimpleDateFormat sdf = new SimpleDateFormat(format, locale);
        Date parsedDate = sdf.parse(dateString);

        Logger.log("PIOCU gD dt: " + parsedDate.getTime());

        return parsedDate;
    }

    static String formatDate(Date date, String format)
    {
        return formatDateInZone(date, format, TimeZone.getDefault());
    }

    private static String formatDateInZone(Date date, String format, TimeZone zone)
    {
        Locale locale = Locale.getDefault();
        DateFormat sdf = new SimpleDateFormat(format, locale);
        sdf.setTimeZone(zone);

        String formattedDate = sdf.format(date);
        Logger.log("PIOCU gDAS dt: " + formattedDate);

        return formattedDate;
    }

    static String formatDateUtc(Date date, String format)
    {
        // Same formatting as formatDate, but always rendered in UTC.
        return formatDateInZone(date, format, TimeZone.getTimeZone("UTC"));
    }

    /**
     * Gets duration in a given time unit between two given dates.
     * Returns -1 if either date is null.
     */
    static long getDuration(Date lower, Date higher, TimeUnit tu)
    {
        // The result is negative when higher is before lower. The conversion truncates toward
        // zero: 1999 ms in SECONDS is 1.
        if(lower == null || higher == null)
        {
            return -1;
        }

        long lowerTime = lower.getTime(); // in milliseconds
        long upperTime = higher.getTime(); // in milliseconds
        long duration = upperTime - lowerTime;

        return tu.convert(duration, TimeUnit.MILLISECONDS);
    }

    /**
     * - converts string display type to enum
     */
    static MessageDisplayType parseDisplayType(String displayTypeStr)
    {
        // Matching ignores case. Three types compare with the enum's toString, and the banner
        // types with fixed names. Unknown text gives null; a null input throws.
        MessageDisplayType displayType = null;

        if(displayTypeStr.equalsIgnoreCase(MessageDisplayType.ALERT.toString())) {
            displayType = MessageDisplayType.ALERT;
        } else if(displayTypeStr.equalsIgnoreCase(MessageDisplayType.FULLSCREEN.toString())) {
            displayType = MessageDisplayType.FULLSCREEN;
        } else if(displayTypeStr.equalsIgnoreCase("bannerHeader")) {
            displayType = MessageDisplayType.BANNER_HEADER;
        } else if(displayTypeStr.equalsIgnoreCase("bannerFooter")) {
            displayType = MessageDisplayType.BANNER_FOOTER;
        } else if(displayTypeStr.equalsIgnoreCase(MessageDisplayType.INTERSTITIAL.toString())) {
            displayType = MessageDisplayType.INTERSTITIAL;
        }

        return displayType;
    }

    private static Number parseNumber(String numberString)
    {
        Number number = null;
        try
        {
            // Uses the same default locale as isNumericString, so the decimal separator accepted
            // there is the one parsed here.
            number = NumberFormat.getInstance(Locale.getDefault()).parse(numberString);
        }
        catch(ParseException e)
        {
            e.printStackTrace();
        }

        return number;
    }

    /**
     * Extracts the app id or the access token from the scheme of the push link.
     * It is expected for the scheme to be of the format '&lt;prefix>-&lt;accessToken> .
     * Where the prefix is pio.
     *
     * @param scheme part of the incoming push link.
     * @return id part of the scheme
     */
    static String extractSchemeAppId(String scheme)
    {
        // Null check
        if(TextUtils.isEmpty(scheme)) {
            return null;
        }

        // Prefix check
        String prefix = "pio-";
        if(!scheme.startsWith(prefix)) {
            return null;
        }

        // Check name + value also have length
        int index = scheme.indexOf(prefix) + prefix.length();

        if(scheme.length() <= prefix.length()) {
            return null;
        }

        String value = scheme.substring(index);

        Logger.log("PIOCU schemeAppId: " + value);

        return value;
    }

    /**
     * Returns a backoff (wait time) for the given attempt. The time grows exponentially from
     * 100 ms and is shifted by a random jitter; it is never below 100 ms.
     *
     * @param iteration for which to compute the backoff
     * @return backOff time in milliseconds
     */
    static long computeBackoff(int iteration)
    {
        // The cast applies before "* 100", so the multiply is done in long arithmetic. Example:
        // iteration 3 gives a seed of 800. A random value of 0.37 gives a jitter of 296 and an odd
        // tenths digit (3), so the wait is 800 + 296 = 1096. A value of 0.25 gives a jitter of 200
        // and an even digit, so the wait is 600.
        long seed = (long) Math.pow(2.0, iteration) * 100;
        double random = Math.random();
        int jitter = (int) Math.floor(seed * random);
        long backoff;

        // The tenths digit of the same random value picks the sign, so roughly half the draws
        // shorten the wait and half lengthen it. At iteration 0 a shortened wait can drop to 1 ms
        // before the lower cap raises it to 100.
        if(((int) Math.floor(random * 10.0) & 1) == 0)
        {
            backoff = seed - jitter;
        }
        else
        {
            backoff = seed + jitter;
        }

        // A seed large enough to overflow makes the sum negative; that case is pinned to the
        // maximum wait.
        if(backoff < 0)
        {
            backoff = Long.MAX_VALUE;
        }

        //lower cap
        backoff = Math.max(backoff, 100L);

        // upper cap
        backoff = Math.min(backoff, Long.MAX_VALUE);

        return backoff;
    }

    /**
     * checks whether the GCM library is available on the classpath
     */
    static boolean isGcmAvailable()
    {
        try
        {
            // Throwable is caught because a missing or broken class can surface as a LinkageError
            // as well as a ClassNotFoundException.
            Class.forName("com.google.android.gms.gcm.GoogleCloudMessaging");
            return true;
        }
        catch(Throwable t)
        {
            Logger.log("PIOCU hG GCM library not found: " + t.getMessage());
            return false;
        }
    }

    /**
     * True for an action URI this SDK shows (show_iam) or that an activity of the device opens.
     */
    static boolean canHandleUri(Context context, Uri uri)
    {
        return isShowIamUri(context, uri)
            || !context.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_VIEW, uri), 0).isEmpty();
    }

    static boolean hasPermissionFor(Context context, Permission permission)
    {
        return hasPermission(context, permission.getName());
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // T is inferred as an unchecked type at each call, so the checked exception escapes
        // without a throws clause. The method never returns; callers write "throw sneakyThrow(e)"
        // so the compiler sees that path end.
        throw (T) thrown;
    }
}
