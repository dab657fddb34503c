/*
 * Options the app passes to SdkContext.init; the message cache defaults to off.
 */
package com.netease.nimlib.sdk;

public class SDKOptions {

    /**
     * Keeps the newest QChat messages of each channel in memory and in the database.
     */
    public boolean enabledQChatMessageCache = false;
}
