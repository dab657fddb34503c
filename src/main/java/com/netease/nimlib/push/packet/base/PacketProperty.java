/*
 * Record of tag numbers to string values. Every value is stored as text and the typed getters
 * parse it when read, so an absent tag reads as null or 0.
 */
package com.netease.nimlib.push.packet.base;

import java.util.HashMap;
import java.util.Map;

/**
 * A message or record as tag -> text.
 */
public class PacketProperty {
    private final Map<Integer, String> tags = new HashMap<>();

    /**
     * Null when the tag is absent.
     */
    public String getString(int tag) {
        return this.tags.get(tag);
    }

    /**
     * 0 when the tag is absent.
     */
    public int getInteger(int tag) {
        String value = this.tags.get(tag);
        // A present but non-numeric value such as "a" throws NumberFormatException; "42" gives 42.
        return value == null ? 0 : Integer.parseInt(value);
    }

    /**
     * 0 when the tag is absent.
     */
    public long getLong(int tag) {
        String value = this.tags.get(tag);
        return value == null ? 0L : Long.parseLong(value);
    }

    public void put(int tag, String value) {
        this.tags.put(tag, value);
    }

    public Map<Integer, String> getTags() {
        return this.tags;
    }
}
