/*
 * Turns one decoded record into a category member role; an absent id tag becomes 0 and an absent
 * accid tag becomes null.
 */
package com.netease.nimlib.qchat.model;

import com.netease.nimlib.push.packet.value.PackedValue;
import com.netease.nimlib.sdk.qchat.model.QChatChannelCategoryMemberRole;

public class QChatChannelCategoryMemberRoleConverter {

    /**
     * Tags: 1 serverId, 2 categoryId, 3 accid.
     */
    public static QChatChannelCategoryMemberRole fromPackedValue(PackedValue value) {
        return new QChatChannelCategoryMemberRole(value.getLong(1), value.getLong(2), value.getString(3));
    }
}
