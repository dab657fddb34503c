/*
 * Base of parsed replies: the factory first attaches the received packet, then calls parse with a
 * reader over its body, where subclasses read their own fields.
 */
package com.netease.nimlib.biz.response;

import com.netease.nimlib.push.packet.Packet;
import com.netease.nimlib.push.packet.codec.PacketReader;

public abstract class BaseResponse {
    private Packet packet;

    public abstract PacketReader parse(PacketReader reader) throws Exception;

    public Packet getPacket() {
        return this.packet;
    }

    public void setPacket(Packet packet) {
        this.packet = packet;
    }

    /**
     * The result code of the attached packet.
     */
    public int getCode() {
        // Needs setPacket to have run first, otherwise the packet is null here.
        return this.packet.getCode();
    }
}
