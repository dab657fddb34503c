/*
 * Immutable value for one member of a server, decoded from a reply record; accid and nick are null
 * when their tags were absent.
 */
package com.netease.nimlib.sdk.qchat.model;

public class QChatServerMember {
    private final long serverId;
    private final String accid;
    private final String nick;

    public QChatServerMember(long serverId, String accid, String nick) {
        this.serverId = serverId;
        this.accid = accid;
        this.nick = nick;
    }

    public long getServerId() {
        return this.serverId;
    }

    public String getAccid() {
        return this.accid;
    }

    public String getNick() {
        return this.nick;
    }
}
