/*
 * Holds a reply's service id, command id, result code and raw body in final fields. The body array
 * is stored and returned as is, so changes made to it show through.
 */
package com.netease.nimlib.push.packet;

/**
 * A reply as received.
 */
public class Packet {
    private final int serviceId;
    private final int commandId;
    private final int code;
    private final byte[] body;

    public Packet(int serviceId, int commandId, int code, byte[] body) {
        this.serviceId = serviceId;
        this.commandId = commandId;
        this.code = code;
        this.body = body;
    }

    public int getServiceId() {
        return this.serviceId;
    }

    public int getCommandId() {
        return this.commandId;
    }

    public int getCode() {
        return this.code;
    }

    public byte[] getBody() {
        return this.body;
    }
}
