/*
 * Turns one decoded record into a channel role; the channel id comes from tag 4, after the name.
 */
package com.netease.nimlib.qchat.model;

import com.netease.nimlib.push.packet.value.PackedValue;
import com.netease.nimlib.sdk.qchat.model.QChatChannelRole;

public class QChatChannelRoleConverter {

    /**
     * Tags: 1 serverId, 2 roleId, 3 name, 4 channelId.
     */
    public static QChatChannelRole fromPackedValue(PackedValue value) {
        return new QChatChannelRole(value.getLong(1), value.getLong(2), value.getString(3), value.getLong(4));
    }
}
