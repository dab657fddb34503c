/*
 * Turns one decoded record into a server role; absent tags give 0 for ids and null for the name.
 */
package com.netease.nimlib.qchat.model;

import com.netease.nimlib.push.packet.value.PackedValue;
import com.netease.nimlib.sdk.qchat.model.QChatServerRole;

public class QChatServerRoleConverter {

    /**
     * Tags: 1 serverId, 2 roleId, 3 name.
     */
    public static QChatServerRole fromPackedValue(PackedValue value) {
        return new QChatServerRole(value.getLong(1), value.getLong(2), value.getString(3));
    }
}
