/*
 * Logs a reply's records one line each, with the given service id, the packet's command id and the
 * record's tag map, then one closing line; an empty list logs only the closing line.
 */
package com.netease.nimlib.log;

import com.netease.nimlib.push.packet.Packet;
import com.netease.nimlib.push.packet.base.PacketProperty;

import java.util.List;

public class ResponseLog {

    /**
     * Logs each value under the key with the packet's ids, then the end line.
     */
    public static void logValues(Packet packet, int serviceId, String key, List<? extends PacketProperty> values, String end) {
        for (PacketProperty value : values) {
            NimLog.log(serviceId, packet.getCommandId(), key + " = " + value.getTags());
        }
        NimLog.info(end);
    }
}
