/*
 * Reads the page record at the start of a paged reply's body and keeps its two values; the reader
 * is left just past that record.
 */
package com.netease.nimlib.qchat.response;

import com.netease.nimlib.biz.response.BaseResponse;
import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.push.packet.codec.PacketValues;
import com.netease.nimlib.push.packet.value.PackedValue;

/**
 * A reply that starts with its page: tag 1 has more (1 yes), tag 2 the next time tag.
 */
public abstract class PagedResponse extends BaseResponse {
    private boolean hasMore;
    private long nextTimeTag;

    @Override
    public PacketReader parse(PacketReader reader) throws Exception {
        PackedValue page = PacketValues.read(reader);
        // Any value other than 1, including an absent tag read as 0, means there are no more
        // pages.
        this.hasMore = page.getInteger(1) == 1;
        // An absent tag gives a next time tag of 0.
        this.nextTimeTag = page.getLong(2);
        return null;
    }

    public boolean hasMore() {
        return this.hasMore;
    }

    public long getNextTimeTag() {
        return this.nextTimeTag;
    }
}
