package androidx.appcompat.widget;

import com.netease.nimlib.log.NimLog;
import com.netease.nimlib.push.packet.Packet;
import com.netease.nimlib.push.packet.base.PacketProperty;

import java.util.List;

public class b1_2 {

    /**
     * Logs each value under the key with the packet's ids, then the end line.
     */
    public static void t(Packet packet, int serviceId, String key, List<? extends PacketProperty> values, String end) {
        for (PacketProperty value : values) {
            NimLog.log(serviceId, packet.getCommandId(), key + " = " + value.getTags());
        }
        NimLog.info(end);
    }
}
