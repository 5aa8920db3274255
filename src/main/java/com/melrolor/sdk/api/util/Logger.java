/*
 * Writes SDK messages under one tag: debug and info only while enabled is set (it starts false),
 * warnings always.
 */
package com.melrolor.sdk.api.util;

import android.util.Log;

public class Logger {

    private static final String TAG = "GZYXSDK";

    public static boolean enabled = false;

    public static void log(String msg) {
        if (enabled) {
            Log.d(TAG, msg);
        }
    }

    public static void info(String msg) {
        if (enabled) {
            Log.i(TAG, msg);
        }
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }
}
