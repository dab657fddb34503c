/*
 * Turns one decoded reply record into a channel category; absent tags come through as 0 for ids
 * and null for the name.
 */
package com.netease.nimlib.qchat.model;

import com.netease.nimlib.push.packet.value.PackedValue;
import com.netease.nimlib.sdk.qchat.model.QChatChannelCategory;

public class QChatChannelCategoryConverter {

    /**
     * Tags: 1 serverId, 2 categoryId, 3 name.
     */
    public static QChatChannelCategory fromPackedValue(PackedValue value) {
        return new QChatChannelCategory(value.getLong(1), value.getLong(2), value.getString(3));
    }
}
