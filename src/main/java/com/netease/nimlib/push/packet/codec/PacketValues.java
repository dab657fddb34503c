/*
 * Decodes one tagged record from a reader: a count of 2 reads tag, string, tag, string, and a
 * repeated tag keeps its last value.
 */
package com.netease.nimlib.push.packet.codec;

import com.netease.nimlib.push.packet.value.PackedValue;

public class PacketValues {

    /**
     * A count, then that many (int tag, string value) pairs.
     */
    public static PackedValue read(PacketReader reader) {
        PackedValue value = new PackedValue();
        int count = reader.readInt();
        for (int i = 0; i < count; i++) {
            int tag = reader.readInt();
            value.put(tag, reader.readString());
        }
        return value;
    }
}
