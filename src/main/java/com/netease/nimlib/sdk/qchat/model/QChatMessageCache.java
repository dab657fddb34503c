/*
 * Read view of a cached message and its linked messages; the linked getters may return null when a
 * link is unknown.
 */
package com.netease.nimlib.sdk.qchat.model;

import com.netease.nimlib.push.packet.base.PacketProperty;

/**
 * A cached message with the messages it replies to, its thread root and its quick comment, where
 * they are known.
 */
public interface QChatMessageCache {
    PacketProperty getProperty();

    PacketProperty getReply();

    PacketProperty getThread();

    PacketProperty getQuickComment();
}
