/*
 * Writes info lines to the Android log under one tag; log(1, 2, "x") writes "SID 1, CID 2, x".
 */
package com.netease.nimlib.log;

import android.util.Log;

public class NimLog {
    private static final String TAG = "NimLog";

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    /**
     * Logs a line of the packet with the given service and command ids.
     */
    public static void log(int serviceId, int commandId, String msg) {
        Log.i(TAG, "SID " + serviceId + ", CID " + commandId + ", " + msg);
    }
}
