/*
 * Immutable value for one channel category as decoded from a reply; ids are 0 and the name is null
 * when the record lacked those tags.
 */
package com.netease.nimlib.sdk.qchat.model;

public class QChatChannelCategory {
    private final long serverId;
    private final long categoryId;
    private final String name;

    public QChatChannelCategory(long serverId, long categoryId, String name) {
        this.serverId = serverId;
        this.categoryId = categoryId;
        this.name = name;
    }

    public long getServerId() {
        return this.serverId;
    }

    public long getCategoryId() {
        return this.categoryId;
    }

    public String getName() {
        return this.name;
    }
}
