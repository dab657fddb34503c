/*
 * Immutable value for a role within a channel category, decoded from a reply record; the role id
 * and category id are separate longs, each 0 when its tag was absent.
 */
package com.netease.nimlib.sdk.qchat.model;

public class QChatChannelCategoryRole {
    private final long serverId;
    private final long roleId;
    private final String name;
    private final long categoryId;

    public QChatChannelCategoryRole(long serverId, long roleId, String name, long categoryId) {
        this.serverId = serverId;
        this.roleId = roleId;
        this.name = name;
        this.categoryId = categoryId;
    }

    public long getServerId() {
        return this.serverId;
    }

    public long getRoleId() {
        return this.roleId;
    }

    public String getName() {
        return this.name;
    }

    public long getCategoryId() {
        return this.categoryId;
    }
}
