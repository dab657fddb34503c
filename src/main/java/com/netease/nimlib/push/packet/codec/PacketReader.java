/*
 * Wraps the body array without copying and reads it front to back. Each read advances the buffer's
 * position, so calls must follow the body's layout in order.
 */
package com.netease.nimlib.push.packet.codec;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Reads big-endian values off a reply body; reading past its end throws.
 */
public class PacketReader {
    private final ByteBuffer buffer;

    public PacketReader(byte[] bytes) {
        this.buffer = ByteBuffer.wrap(bytes);
    }

    public int readInt() {
        return this.buffer.getInt();
    }

    /**
     * A byte count, then that many bytes of UTF-8.
     */
    public String readString() {
        // A negative count throws when the array is created.
        byte[] bytes = new byte[readInt()];
        this.buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
