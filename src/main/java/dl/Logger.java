/*
 * Static wrappers over android.util.Log at fixed levels, all under one tag; log and print go
 * through debug, and String.valueOf writes a null message as "null".
 */
package dl;

import android.util.Log;

import java.util.Arrays;

/**
 * The SDK's log: every level writes to the Android log under one tag.
 */
public final class Logger {

    private static final String TAG = "EvdeNor";

    private Logger() {
    }

    public static void verbose(String msg) {
        Log.v(TAG, String.valueOf(msg));
    }

    public static void debug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void info(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    /**
     * The tag argument is only prefixed to the text with a space, and the Android tag stays
     * EvdeNor; info("A", "b") binds here, not to the varargs overload, and logs "A b".
     */
    public static void info(String tag, String msg) {
        Log.i(TAG, tag + " " + msg);
    }

    /**
     * The pattern and arguments go straight to String.format, which throws on a malformed pattern.
     */
    public static void info(String format, Object... args) {
        Log.i(TAG, String.format(format, args));
    }

    public static void warn(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void log(String msg) {
        debug(msg);
    }

    public static void print(Object[] items) {
        debug(Arrays.toString(items));
    }
}
