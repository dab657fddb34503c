/*
 * Turns one decoded record into a server member; only tag 1 is numeric, while accid and nick are
 * read as text.
 */
package com.netease.nimlib.qchat.model;

import com.netease.nimlib.push.packet.value.PackedValue;
import com.netease.nimlib.sdk.qchat.model.QChatServerMember;

public class QChatServerMemberConverter {

    /**
     * Tags: 1 serverId, 2 accid, 3 nick.
     */
    public static QChatServerMember fromPackedValue(PackedValue value) {
        return new QChatServerMember(value.getLong(1), value.getString(2), value.getString(3));
    }
}
