package com.netease.nimlib.push.packet.value;

import com.netease.nimlib.push.packet.base.PacketProperty;

/**
 * One record read off a reply.
 */
public class PackedValue extends PacketProperty {
}
