/*
 * Decodes an unpaged reply holding QChatServerRole entries: an int count, then that many packed
 * values, each converted by QChatServerRoleConverter. The raw values are gathered alongside and
 * logged with the result code when a packet is present.
 */
package com.netease.nimlib.qchat.response;

import com.netease.nimlib.biz.response.BaseResponse;
import com.netease.nimlib.biz.response.Command;
import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.push.packet.Packet;
import com.netease.nimlib.log.NimLog;
import com.netease.nimlib.log.ResponseLog;
import com.netease.nimlib.qchat.model.QChatServerRoleConverter;
import com.netease.nimlib.push.packet.value.PackedValue;
import com.netease.nimlib.push.packet.codec.PacketValues;
import com.netease.nimlib.sdk.qchat.model.QChatServerRole;

import java.util.ArrayList;
import java.util.List;

@Command(service = 24, method = "58")
public class ChannelBlackWhiteRolesResponse extends BaseResponse {

    private List<QChatServerRole> roles;

    @Override
    public PacketReader parse(PacketReader in) throws Exception {

        // No super.parse call comes before this, so the count is the first value taken from the
        // reader, and a count of 2 makes the loop read exactly two values.
        int size = in.readInt();
        this.roles = new ArrayList<>();
        List<PackedValue> list = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            PackedValue packedValue = PacketValues.read(in);
            list.add(packedValue);
            roles.add(QChatServerRoleConverter.fromPackedValue(packedValue));
        }

        Packet packet = getPacket();
        if (packet != null) {
            NimLog.info("************ QChatGetChannelBlackWhiteRolesResponse begin ****************");
            NimLog.log(packet.getServiceId(), packet.getCommandId(), "code = " + getCode());
            ResponseLog.logValues(packet, packet.getServiceId(), "roleList", list, "************ QChatGetChannelBlackWhiteRolesResponse end ****************");
        }

        return null;
    }

    /**
     * Null before parse, and afterwards empty rather than null when the count was 0.
     */
    public List<QChatServerRole> getRoles() {
        return roles;
    }
}
