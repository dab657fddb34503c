/*
 * Immutable value naming one account among a channel category's member roles, as its converter
 * decodes it; missing tags leave the ids 0 and accid null.
 */
package com.netease.nimlib.sdk.qchat.model;

public class QChatChannelCategoryMemberRole {
    private final long serverId;
    private final long categoryId;
    private final String accid;

    public QChatChannelCategoryMemberRole(long serverId, long categoryId, String accid) {
        this.serverId = serverId;
        this.categoryId = categoryId;
        this.accid = accid;
    }

    public long getServerId() {
        return this.serverId;
    }

    public long getCategoryId() {
        return this.categoryId;
    }

    public String getAccid() {
        return this.accid;
    }
}
