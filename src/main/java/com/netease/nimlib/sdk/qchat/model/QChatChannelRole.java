/*
 * Immutable value for a role within one channel, decoded from a reply record; the role id and
 * channel id are separate longs, each 0 when its tag was absent.
 */
package com.netease.nimlib.sdk.qchat.model;

public class QChatChannelRole {
    private final long serverId;
    private final long roleId;
    private final String name;
    private final long channelId;

    public QChatChannelRole(long serverId, long roleId, String name, long channelId) {
        this.serverId = serverId;
        this.roleId = roleId;
        this.name = name;
        this.channelId = channelId;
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

    public long getChannelId() {
        return this.channelId;
    }
}
