/*
 * Immutable value for one channel, as the channel converter builds it from a reply record; ids are
 * 0 when the record lacked them, and the name may be null.
 */
package com.netease.nimlib.sdk.qchat.model;

public class QChatChannel {
    private final long serverId;
    private final long channelId;
    private final String name;
    private final long categoryId;

    public QChatChannel(long serverId, long channelId, String name, long categoryId) {
        this.serverId = serverId;
        this.channelId = channelId;
        this.name = name;
        this.categoryId = categoryId;
    }

    public long getServerId() {
        return this.serverId;
    }

    public long getChannelId() {
        return this.channelId;
    }

    public String getName() {
        return this.name;
    }

    public long getCategoryId() {
        return this.categoryId;
    }
}
