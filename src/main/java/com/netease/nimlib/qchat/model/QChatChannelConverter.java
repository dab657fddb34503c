/*
 * Turns one decoded record into a channel; absent numeric tags read as 0 and an absent name reads
 * as null.
 */
package com.netease.nimlib.qchat.model;

import com.netease.nimlib.push.packet.value.PackedValue;
import com.netease.nimlib.sdk.qchat.model.QChatChannel;

public class QChatChannelConverter {

    /**
     * Tags: 1 serverId, 2 channelId, 3 name, 4 categoryId.
     */
    public static QChatChannel fromPackedValue(PackedValue value) {
        return new QChatChannel(value.getLong(1), value.getLong(2), value.getString(3), value.getLong(4));
    }
}
