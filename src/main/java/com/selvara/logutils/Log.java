/*
 * Forwards tagged messages to android.util.Log and holds a global LOGGING switch that other code
 * checks before writing statistics lines.
 */
package com.selvara.logutils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Logging front for android.util.Log. Statistics lines are only written while LOGGING is on, which
 * initialize turns on for a debuggable application.
 */
public final class Log {
    /**
     * Stays false until initialize runs, and is public and writable, so any caller can switch it.
     */
    public static boolean LOGGING = false;

    private Log() {
    }

    public static void initialize(final Context context) {
        // Only the FLAG_DEBUGGABLE bit counts: a debuggable build gives true and a release build
        // gives false.
        LOGGING = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void v(final String tag, final String message) {
        // String.valueOf makes a null message print as the text null. These methods write whatever
        // the value of LOGGING.
        android.util.Log.v(tag, String.valueOf(message));
    }

    public static void d(final String tag, final String message) {
        android.util.Log.d(tag, String.valueOf(message));
    }

    public static void i(final String tag, final String message) {
        android.util.Log.i(tag, String.valueOf(message));
    }

    public static void w(final String tag, final String message) {
        android.util.Log.w(tag, String.valueOf(message));
    }

    public static void e(final String tag, final String message) {
        android.util.Log.e(tag, String.valueOf(message));
    }
}
