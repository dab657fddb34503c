/*
 * Thin static wrappers over android.util.Log for debug and error lines under a tag the caller
 * gives.
 */
package com.netease.nimlib.log.core.base;

import android.util.Log;

public class LogHelper {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable throwable) {
        Log.d(tag, msg, throwable);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
