/*
 * Hands out handlers, either on a new background thread per call or on the main thread; the
 * singleton itself keeps no state.
 */
package com.netease.nimlib.core.base;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class HandlerManager {
    private static final HandlerManager INSTANCE = new HandlerManager();

    public static HandlerManager getInstance() {
        return INSTANCE;
    }

    /**
     * Starts a thread of that name and returns a handler on it.
     */
    public Handler newHandler(String name) {
        // Each call starts another thread, which keeps running as long as its looper runs.
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        // getLooper waits until the started thread has prepared its looper.
        return new Handler(thread.getLooper());
    }

    /**
     * A handler on the main looper.
     */
    public Handler getDefaultHandler() {
        return new Handler(Looper.getMainLooper());
    }
}
