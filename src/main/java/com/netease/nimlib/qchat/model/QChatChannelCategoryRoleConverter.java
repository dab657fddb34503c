/*
 * Turns one decoded record into a category role; tags 1, 2 and 4 are parsed as longs, so a
 * non-numeric value throws.
 */
package com.netease.nimlib.qchat.model;

import com.netease.nimlib.push.packet.value.PackedValue;
import com.netease.nimlib.sdk.qchat.model.QChatChannelCategoryRole;

public class QChatChannelCategoryRoleConverter {

    /**
     * Tags: 1 serverId, 2 roleId, 3 name, 4 categoryId.
     */
    public static QChatChannelCategoryRole fromPackedValue(PackedValue value) {
        return new QChatChannelCategoryRole(value.getLong(1), value.getLong(2), value.getString(3), value.getLong(4));
    }
}
