package com.valriza;

import android.util.Log;

/**
 * The framework's log: every call takes a format and its args; a call with no args logs the
 * text as it is.
 */
public class LogTag {
    public static final String TAG = "ValriZa";

    private static String format(String format, Object... args) {
        // Without args the text isn't taken as a format, so a % in it logs as written; with args
        // it must be a valid format. A null text logs as "null".
        return args == null || args.length == 0 ? String.valueOf(format) : String.format(format, args);
    }

    public static void debug(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    public static void info(String format, Object... args) {
        Log.i(TAG, format(format, args));
    }

    public static void warn(String format, Object... args) {
        Log.w(TAG, format(format, args));
    }

    public static void error(String format, Object... args) {
        Log.e(TAG, format(format, args));
    }

    public static void verbose(String format, Object... args) {
        Log.v(TAG, format(format, args));
    }
}
