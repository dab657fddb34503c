/*
 * Static holder of the application context and options that other classes read; both getters
 * return null until init has run.
 */
package com.netease.nimlib;

import android.content.Context;

import com.netease.nimlib.sdk.SDKOptions;

/**
 * The library's start: the app calls init once, before anything else of the library runs.
 */
public class SdkContext {
    private static Context context;
    private static SDKOptions options;

    public static void init(Context context, SDKOptions options) {
        // Only the application context is kept, so a passed-in activity is not held on to.
        SdkContext.context = context.getApplicationContext();
        SdkContext.options = options;
    }

    public static Context getContext() {
        return context;
    }

    public static SDKOptions getOptions() {
        return options;
    }
}
