package com.evdenor.manager;

import android.content.Context;
import android.text.TextUtils;

import com.evdenor.manager.exception.ValidationException;

import dl.Logger;
import model.PreferenceDeclaration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declarations are kept only in memory. Stored values survive restarts under keys prefixed
 * "PREFS_", "PREFSLABEL_", "PREFSTYPE_" and, for numbers, "PREFSNUMTYPE_".
 */
enum PreferenceManager implements RequestParamsProvider {
    INSTANCE; // Enum Singleton

    /** The application context. */
    private Context context;

    /** The preference storage. */
    private Preferences prefStore;

    /** Declared preferences by key. */
    private Map<String, PreferenceDeclaration> preferenceDeclarations;

    /**
     * Utility method to strip off the prefix from the key.
     *
     * @param inputKey the input key
     * @return the string
     */
    private String stripPrefix(String inputKey) {
        // For example, "PREFSLABEL_color" becomes "color". Keys with any other prefix, including
        // "PREFSNUMTYPE_", come back unchanged.
        if (inputKey.startsWith("PREFSLABEL_")) {
            return inputKey.replaceFirst("PREFSLABEL_", "").trim();
        } else if (inputKey.startsWith("PREFS_")) {
            return inputKey.replaceFirst("PREFS_", "").trim();
        } else if (inputKey.startsWith("PREFSTYPE_")) {
            return inputKey.replaceFirst("PREFSTYPE_", "").trim();
        } else {
            return inputKey;
        }
    }

    /**
     * Builds the preferences payload
     *
     * @return the map
     */
    private Map<String, String> buildPreferencesPayload() {
        Map<String, String> payload;

        // Without init this returns null rather than an empty map, and the caller gets no payload.
        if (context == null) {
            Logger.warn("PIOPrefM gRC Context missing.. call init");
            return null;
        }

        payload = new HashMap<>();
        JSONObject pref = new JSONObject();

        List<PreferenceDeclaration> prefsDeclarationList = this.loadAllPreferences();

        if (prefsDeclarationList != null) {
            for (PreferenceDeclaration pref_obj : prefsDeclarationList) {
                String key = pref_obj.getKey();
                Object value = pref_obj.getValue();

                // A value JSONObject rejects, such as a null key or a non-finite number, is
                // skipped without dropping the other preferences.
                try {
                    pref.put(key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // "npref" is added only when at least one preference is stored, e.g.
        // {"npref":"{\"color\":\"red\"}"}. Otherwise the map is empty.
        if (pref.length() > 0) {
            payload.put("npref", pref.toString());
        }
        return payload;
    }

    /**
     * Checks if the given key is valid and matches the supported pattern.
     *
     * <ul>
     * <li>Support upper case A-Z
     * <li>Support lower case a-z
     * <li>Support special characters _
     * <li>Support decimals 0-9
     * <li>Maximum 25 character supported
     * </ul>
     *
     * @param key the key to be validated
     * @return true, if is valid key
     */
    private boolean isValidKey(String key) {
        // This also rejects null before the matcher runs. "user_id_1" passes, but a 26-character
        // key or one with "-" fails.
        if (!TextUtils.isEmpty(key)) {
            // Pattern to match [a-zA-Z0-9_] with max of 25 characters
            Pattern pattern = Pattern.compile("^([a-zA-Z0-9_]{1,25})$");
            Matcher matcher = pattern.matcher(key);

            if (matcher.matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if the given label is valid. This checks validity for null/empty and maximum length allowed.
     *
     * @param label the label to be validated
     * @return true, if is valid label
     */
    private boolean isValidLabel(String label) {
        // Labels must be 1 to 1024 characters long.
        if (TextUtils.isEmpty(label) || label.length() > 1024) {
            return false;
        }
        return true;
    }

    /**
     * Checks if the given value is valid and matches the supported type.
     *
     * @param expectedType the type of object as input
     * @param value the value of the input object
     * @return true, if this value matches the expected
     */
    private boolean isValueOfType(PreferenceDeclaration.Type expectedType, Object value) {
        // Null never matches any type.
        if (value == null)
            return false;

        if (expectedType == PreferenceDeclaration.Type.BOOLEAN) {
            return value instanceof Boolean;
        } else if (expectedType == PreferenceDeclaration.Type.NUMBER) {
            // Only Long, Double and Integer count as NUMBER. Float, Short and other Number types
            // are rejected.
            return (value instanceof Long || value instanceof Double || value instanceof Integer);
        } else if (expectedType == PreferenceDeclaration.Type.STRING) {
            return value instanceof String;
        }

        return false;
    }

    /**
     * Removes the value, number type, label and type entries stored for the given key.
     *
     * @param key the key
     */
    private void deleteKeys(String key) {
        // The number subtype entry is removed too, so a later save of another type leaves no stale
        // subtype behind.
        if (prefStore.contains("PREFS_" + key))
            prefStore.remove("PREFS_" + key);

        if (prefStore.contains("PREFSNUMTYPE_" + key))
            prefStore.remove("PREFSNUMTYPE_" + key);

        if (prefStore.contains("PREFSLABEL_" + key))
            prefStore.remove("PREFSLABEL_" + key);

        if (prefStore.contains("PREFSTYPE_" + key))
            prefStore.remove("PREFSTYPE_" + key);
    }

    /**
     * Deletes the stored entries of the preference and its declaration.
     *
     * @param key the key
     */
    protected void removePreference(String key) {
        deleteKeys(key);
        preferenceDeclarations.remove(key);
    }

    /**
     * Saves the new value against the given key. This method validates if the value matches the declared type and stores the value
     * together with its label and type.
     *
     * <ul>
     * <li>To avoid preference pollution, only new values can be set with the keys declared.
     * </ul>
     *
     * @param key the key
     * @param value the object value to be saved.
     * @return true, boolean value indicating whether the save was a success or not.
     */
    @SneakyThrows
    protected boolean savePreference(String key, Object value) {
        PreferenceDeclaration tempPref;
        boolean isValuePersisted;
        boolean isLabelPersisted;
        boolean isTypePersisted;

        Logger.verbose("PIOPrefM key: " + key + ", value: " + value);
        if (preferenceDeclarations.containsKey(key)) {
            Logger.verbose("PIOPrefM mPreferenceTempHolder.containsKey");
            if (!isValidKey(key)) {
                throw new ValidationException("Invalid Key");
            }
            Logger.verbose("PIOPrefM isValidKey");
            tempPref = preferenceDeclarations.get(key);

            PreferenceDeclaration.Type type = tempPref.getType();
            if (!isValueOfType(type, value)) {
                throw new ValidationException("value type different from the type declared.");
            }

            // Each write is independent, so a failure here does not undo the writes that already
            // succeeded.
            isTypePersisted = prefStore.putString("PREFSTYPE_" + key, type.toString());
            if (type == PreferenceDeclaration.Type.STRING) {
                isValuePersisted = prefStore.putString("PREFS_" + key, (String) value);
            } else if (type == PreferenceDeclaration.Type.NUMBER) {
                // The subtype name is stored next to the value so loading can read it back with
                // the matching getter.
                boolean numberPersisted;
                boolean numberTypePersisted;
                if (value instanceof Double) {
                    numberPersisted = prefStore.putDouble("PREFS_" + key, (Double) value);
                    numberTypePersisted =
                            prefStore.putString("PREFSNUMTYPE_" + key, Double.class.getSimpleName());
                } else if (value instanceof Integer) {
                    numberPersisted = prefStore.putInt("PREFS_" + key, (Integer) value);
                    numberTypePersisted =
                            prefStore.putString("PREFSNUMTYPE_" + key, Integer.class.getSimpleName());
                } else {
                    numberPersisted = prefStore.putLong("PREFS_" + key, (Long) value);
                    numberTypePersisted =
                            prefStore.putString("PREFSNUMTYPE_" + key, Long.class.getSimpleName());
                }

                isValuePersisted = numberPersisted && numberTypePersisted;
            } else if (type == PreferenceDeclaration.Type.BOOLEAN) {
                isValuePersisted = prefStore.putBoolean("PREFS_" + key, (Boolean) value);
            } else {
                isValuePersisted = false;
            }
            isLabelPersisted = prefStore.putString("PREFSLABEL_" + key, tempPref.getLabel());

            Logger.verbose("PIOPrefM isValuePersisted: " + isValuePersisted + "," + "isLabelPersisted: " + isLabelPersisted
                    + ",isTypePersisted: " + isTypePersisted);
            // True only when the value, label and type writes all succeeded.
            return isValuePersisted && isLabelPersisted && isTypePersisted;
        }
        return false;
    }

    @Override
    public Map<String, String> getContextData(RequestType type) {
        Map<String, String> result = null;
        // Only REGISTER gets preferences. Every other request type gets null, which callers skip.
        switch (type) {
            case REGISTER:
                result = buildPreferencesPayload();
                break;

            default:
                break;
        }

        return result;
    }

    /**
     * Initialize the Manager with the context
     *
     * @param context the application context reference
     */
    public void init(Context context) {
        this.context = context;
        this.preferenceDeclarations = new HashMap<>();
        prefStore = new Preferences(context);
    }

    /**
     * Removes all stored preferences and all declarations.
     */
    protected void clearPreferences() {
        // Only keys found through loadAllPreferences are deleted.
        List<PreferenceDeclaration> allPreferences = loadAllPreferences();
        for (PreferenceDeclaration declaration : allPreferences) {
            String key = declaration.getKey();
            deleteKeys(key);
        }
        preferenceDeclarations.clear();
    }

    /**
     * Declare the labels of the preferences and the type.
     * <ul>
     * <li>Only STRING, NUMBER and BOOLEAN types can be declared
     * </ul>
     *
     * @param key the key
     * @param label the label attached to the preference
     * @param type the type
     */
    @SneakyThrows
    protected void declarePreference(String key, String label, PreferenceDeclaration.Type type) {
        PreferenceDeclaration pref;
        if (!isValidKey(key)) {
            throw new ValidationException("Invalid Key");
        }
        if (!isValidLabel(label)) {
            throw new ValidationException("Invalid Label");
        }
        if (type == null) {
            throw new ValidationException("Invalid Type");
        }

        pref = new PreferenceDeclaration();
        pref.setKey(key);
        pref.setLabel(label);
        pref.setType(type);
        preferenceDeclarations.put(key, pref);
    }

    /**
     * Reads a stored preference; returns null unless its value, label and type are all stored.
     *
     * @param key the key
     * @return the preference or null
     */
    protected PreferenceDeclaration loadPreference(String key) {
        Logger.verbose("PIOPrefM gP key: " + key);
        if (prefStore.contains("PREFS_" + key) &&
                prefStore.contains("PREFSLABEL_" + key) &&
                prefStore.contains("PREFSTYPE_" + key)) {
            // valueOf throws IllegalArgumentException if the stored type name is not a known
            // constant.
            PreferenceDeclaration.Type type = PreferenceDeclaration.Type.valueOf(prefStore.getString("PREFSTYPE_" + key));
            PreferenceDeclaration declaration = new PreferenceDeclaration();
            declaration.setKey(key);
            declaration.setType(type);
            if (type == PreferenceDeclaration.Type.STRING) {
                declaration.setValue(prefStore.getString("PREFS_" + key));
            } else if (type == PreferenceDeclaration.Type.NUMBER) {
                // If the subtype entry is missing or unrecognised, the value stays unset.
                String num_type = prefStore.getString("PREFSNUMTYPE_" + key);
                if (Long.class.getSimpleName().equalsIgnoreCase(num_type)) {
                    declaration.setValue(prefStore.getLong("PREFS_" + key));
                } else if (Double.class.getSimpleName().equalsIgnoreCase(num_type)) {
                    declaration.setValue(prefStore.getDouble("PREFS_" + key));
                } else if (Integer.class.getSimpleName().equalsIgnoreCase(num_type)) {
                    declaration.setValue(prefStore.getInt("PREFS_" + key));
                }
            } else if (type == PreferenceDeclaration.Type.BOOLEAN) {
                declaration.setValue(prefStore.getBoolean("PREFS_" + key));
            }

            // Attach the label to the preference object
            declaration.setLabel(prefStore.getString("PREFSLABEL_" + key));
            return declaration;
        } else {
            return null;
        }
    }

    /**
     * Collects all stored preferences from their prefixed value, label and type entries.
     *
     * @return the list of stored preferences
     */
    protected List<PreferenceDeclaration> loadAllPreferences() {
        Logger.verbose("PIOPrefM gP Get All EvdeNor Preferences");

        // temporary holder of prefs
        Map<String, PreferenceDeclaration> prefHolder = new HashMap<>();
        Map<String, ?> evdenorPrefs = prefStore.getAll();

        Logger.verbose("PIOPrefM Size: " + evdenorPrefs.size());

        for (Map.Entry<String, ?> entry : evdenorPrefs.entrySet()) {
            String inputKey = entry.getKey();
            Logger.verbose("PIOPrefM gP key: " + inputKey);
            if (inputKey.startsWith("PREFS_") || inputKey.startsWith("PREFSLABEL_")
                    || inputKey.startsWith("PREFSTYPE_")) {

                Object value = entry.getValue();
                String key = stripPrefix(inputKey);

                PreferenceDeclaration declaration;
                // Reusing the holder entry lets the value, label and type of one key build up a
                // single declaration.
                if (prefHolder.containsKey(key)) {
                    declaration = prefHolder.get(key);
                } else {
                    declaration = new PreferenceDeclaration();
                    declaration.setKey(key);
                }

                if (inputKey.equals("PREFS_" + key))
                    declaration.setValue(value);
                else if (inputKey.equals("PREFSLABEL_" + key))
                    declaration.setLabel(String.valueOf(value));
                else if (inputKey.equals("PREFSTYPE_" + key))
                    declaration.setType(PreferenceDeclaration.Type.valueOf(String.valueOf(value)));

                // Once the type is known, a Long or Double value is read again with its own
                // getter. This repeats for every later entry of the same key.
                if (declaration.getType() == PreferenceDeclaration.Type.NUMBER) {
                    String num_type = prefStore.getString("PREFSNUMTYPE_" + declaration.getKey());
                    if (Long.class.getSimpleName().equalsIgnoreCase(num_type)) {
                        declaration.setValue(prefStore.getLong("PREFS_" + declaration.getKey()));
                    } else if (Double.class.getSimpleName().equalsIgnoreCase(num_type)) {
                        declaration.setValue(prefStore.getDouble("PREFS_" + declaration.getKey()));
                    }
                }

                Logger.verbose("PIOPrefM gP key: " + key + ", pref: " + declaration.getValue());
                prefHolder.put(key, declaration);
            }
        }
        return new ArrayList<>(prefHolder.values());
    }
}
