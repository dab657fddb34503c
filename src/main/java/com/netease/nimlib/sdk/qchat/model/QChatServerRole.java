/*
 * Immutable value for one role of a server, decoded from a reply record; ids are 0 and the name is
 * null when their tags were absent.
 */
package com.netease.nimlib.sdk.qchat.model;

public class QChatServerRole {
    private final long serverId;
    private final long roleId;
    private final String name;

    public QChatServerRole(long serverId, long roleId, String name) {
        this.serverId = serverId;
        this.roleId = roleId;
        this.name = name;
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
}
