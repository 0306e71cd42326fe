/*
 * Sends error, debug and info messages to the Android log under one fixed tag, all switched by the
 * mutable DEBUG flag.
 */
package cn.jalritro.util;

import android.util.Log;

public class LogUtil {
    public static final String TAG = "Base";

    public static boolean DEBUG = true;

    public static void error(String s) {
        if (DEBUG) Log.e(TAG, s);
    }

    public static void debug(String s) {
        if (DEBUG) Log.d(TAG, s);
    }

    public static void info(String s) {
        if (DEBUG) Log.i(TAG, s);
    }
}
