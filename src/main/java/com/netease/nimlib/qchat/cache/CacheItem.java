/*
 * In-memory form of one cached message together with its linked messages. The uuid links come from
 * the message's own tags, while the reply and thread records are filled in separately by fillReply
 * and fillThread once found. The missed checks report which links are still unresolved. The
 * database helper stores each item as one row keyed by getUuid.
 */
package com.netease.nimlib.qchat.cache;

import com.netease.nimlib.push.packet.base.PacketProperty;
import com.netease.nimlib.sdk.qchat.model.QChatMessageCache;
import com.netease.nimlib.util.StringUtil;

import java.util.Objects;

/**
 * A cached message; tag 13 is its uuid, tag 30 the uuid of the message it replies to and tag 26
 * the uuid of its thread root.
 */
public class CacheItem implements QChatMessageCache {
    /**
     * Reply, thread and quick comment may be null; the uuid getters assume the main property is
     * not.
     */
    private PacketProperty property;
    private PacketProperty reply;
    private PacketProperty thread;
    private PacketProperty quickComment;

    public CacheItem(PacketProperty property, PacketProperty reply, PacketProperty thread, PacketProperty quickComment) {
        this.property = property;
        this.reply = reply;
        this.thread = thread;
        this.quickComment = quickComment;
    }

    @Override
    public PacketProperty getProperty() {
        return this.property;
    }

    @Override
    public PacketProperty getReply() {
        return this.reply;
    }

    @Override
    public PacketProperty getThread() {
        return this.thread;
    }

    @Override
    public PacketProperty getQuickComment() {
        return this.quickComment;
    }

    public String getUuid() {
        return this.property.getString(13);
    }

    public String getReplyUuid() {
        return this.property.getString(30);
    }

    public String getThreadUuid() {
        return this.property.getString(26);
    }

    /**
     * The one of message, reply and thread with that uuid, or null.
     */
    public PacketProperty findProperty(String uuid) {
        // The quick comment is not searched. A null uuid matches a candidate without tag 13, since
        // Objects.equals treats two nulls as equal.
        for (PacketProperty candidate : new PacketProperty[]{this.property, this.reply, this.thread}) {
            if (candidate != null && Objects.equals(uuid, candidate.getString(13))) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Takes the message as reply when its uuid is the reply uuid, and says whether it did.
     */
    public boolean fillReply(PacketProperty reply) {
        // An empty or absent reply uuid never matches, so a message with no reply link rejects
        // every candidate.
        if (!isUuid(reply, getReplyUuid())) {
            return false;
        }
        this.reply = reply;
        return true;
    }

    /**
     * Takes the message as thread root when its uuid is the thread uuid, and says whether it did.
     */
    public boolean fillThread(PacketProperty thread) {
        // Same rule as fillReply, checked against the thread uuid.
        if (!isUuid(thread, getThreadUuid())) {
            return false;
        }
        this.thread = thread;
        return true;
    }

    public boolean isReplyMissed() {
        // True only when a reply uuid is given and no reply has been filled; an empty uuid means
        // there is no link.
        return StringUtil.isNotEmpty(getReplyUuid()) && this.reply == null;
    }

    public boolean isThreadMissed() {
        return StringUtil.isNotEmpty(getThreadUuid()) && this.thread == null;
    }

    public void updateProperty(PacketProperty property) {
        this.property = property;
    }

    public void updateQuickComment(PacketProperty quickComment) {
        this.quickComment = quickComment;
    }

    private static boolean isUuid(PacketProperty property, String uuid) {
        return property != null && StringUtil.isNotEmpty(uuid) && uuid.equals(property.getString(13));
    }
}
