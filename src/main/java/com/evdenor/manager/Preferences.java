/*
 * Wraps the evdenor_prefs SharedPreferences file with typed getters that fall back to null, false
 * or 0. The writers commit synchronously, so a write is on disk when the call returns and the
 * caller learns whether it succeeded. The file helpers take a weak context reference. They return
 * null or false when the context has been collected or I/O fails, and log only at verbose level.
 */
package com.evdenor.manager;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;

import dl.Logger;

/**
 * The SDK's one SharedPreferences file, plus the files it keeps in the app's files directory.
 * Every write is committed at once and returns whether the commit succeeded.
 */
class Preferences {

    private final SharedPreferences prefs;

    Preferences(Context context) {
        prefs = context.getSharedPreferences("evdenor_prefs", Context.MODE_PRIVATE);
    }

    String getString(String key) {
        return prefs.getString(key, null);
    }

    /**
     * commit blocks the calling thread until the write finishes, unlike apply.
     */
    boolean putString(String key, String value) {
        return prefs.edit().putString(key, value).commit();
    }

    boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    boolean putBoolean(String key, boolean value) {
        return prefs.edit().putBoolean(key, value).commit();
    }

    int getInt(String key) {
        return prefs.getInt(key, 0);
    }

    int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    boolean putInt(String key, int value) {
        return prefs.edit().putInt(key, value).commit();
    }

    long getLong(String key) {
        return prefs.getLong(key, 0);
    }

    long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    boolean putLong(String key, long value) {
        return prefs.edit().putLong(key, value).commit();
    }

    /**
     * Doubles are kept as the bits of a long, so no precision is lost.
     */
    double getDouble(String key) {
        return Double.longBitsToDouble(prefs.getLong(key, 0));
    }

    /**
     * Raw bits keep every value exactly, including NaN payloads. An absent key reads as long 0,
     * whose bits decode to 0.0.
     */
    boolean putDouble(String key, double value) {
        return prefs.edit().putLong(key, Double.doubleToRawLongBits(value)).commit();
    }

    Set<String> getStringSet(String key) {
        // Null when the key is absent. The returned set must not be modified, per the
        // SharedPreferences contract.
        return prefs.getStringSet(key, null);
    }

    boolean putStringSet(String key, Set<String> values) {
        return prefs.edit().putStringSet(key, values).commit();
    }

    boolean contains(String key) {
        return prefs.contains(key);
    }

    boolean remove(String key) {
        return prefs.edit().remove(key).commit();
    }

    /**
     * All removals go into one commit, whose result is discarded. An empty prefix matches every
     * key and clears the whole file.
     */
    void removeByPrefix(String prefix) {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith(prefix)) {
                editor.remove(key);
            }
        }
        editor.commit();
    }

    Map<String, ?> getAll() {
        return prefs.getAll();
    }

    String[] listFiles(WeakReference<Context> contextRef, FilenameFilter filter) {
        Context context = contextRef == null ? null : contextRef.get();
        // Null when the context is gone or the directory cannot be listed.
        return context == null ? null : context.getFilesDir().list(filter);
    }

    String readFile(WeakReference<Context> contextRef, String fileName) {
        Context context = contextRef == null ? null : contextRef.get();
        if (context == null) {
            return null;
        }
        // try-with-resources closes the stream on every path. A missing file surfaces as an
        // IOException and yields null.
        try (FileInputStream in = context.openFileInput(fileName)) {
            return PushUtils.readStream(in);
        } catch (IOException e) {
            Logger.verbose("PIOPrefs rF " + e.getMessage());
            return null;
        }
    }

    boolean writeFile(WeakReference<Context> contextRef, String fileName, String content) {
        Context context = contextRef == null ? null : contextRef.get();
        if (context == null) {
            return false;
        }
        // MODE_PRIVATE without append replaces any earlier content of the file.
        try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            Logger.verbose("PIOPrefs wF " + e.getMessage());
            return false;
        }
    }

    boolean deleteFile(WeakReference<Context> contextRef, String fileName) {
        Context context = contextRef == null ? null : contextRef.get();
        // False when the context is gone, or when the file does not exist or cannot be deleted.
        return context != null && new File(context.getFilesDir(), fileName).delete();
    }
}
