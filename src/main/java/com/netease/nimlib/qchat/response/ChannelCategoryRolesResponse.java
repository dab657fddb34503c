/*
 * Decodes an unpaged reply into QChatChannelCategoryRole objects. An int count comes first, then
 * that many packed values. Each value is converted by QChatChannelCategoryRoleConverter and also
 * collected raw for the log written with the result code.
 */
package com.netease.nimlib.qchat.response;

import com.netease.nimlib.biz.response.BaseResponse;
import com.netease.nimlib.biz.response.Command;
import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.push.packet.Packet;
import com.netease.nimlib.log.NimLog;
import com.netease.nimlib.log.ResponseLog;
import com.netease.nimlib.qchat.model.QChatChannelCategoryRoleConverter;
import com.netease.nimlib.push.packet.value.PackedValue;
import com.netease.nimlib.push.packet.codec.PacketValues;
import com.netease.nimlib.sdk.qchat.model.QChatChannelCategoryRole;

import java.util.ArrayList;
import java.util.List;

@Command(service = 24, method = "86")
public class ChannelCategoryRolesResponse extends BaseResponse {

    private List<QChatChannelCategoryRole> roles;

    @Override
    public PacketReader parse(PacketReader in) throws Exception {
        // First read from the stream, so for a count of 2 the loop consumes exactly two packed
        // values and stops.
        int size = in.readInt();
        this.roles = new ArrayList<>();
        // Raw values are kept only to hand to ResponseLog.
        List<PackedValue> list = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            PackedValue packedValue = PacketValues.read(in);
            list.add(packedValue);
            roles.add(QChatChannelCategoryRoleConverter.fromPackedValue(packedValue));
        }

        // Logging happens only when a packet is available and does not change the parsed roles.
        Packet packet = getPacket();
        if (packet != null) {
            NimLog.info("************ QChatGetChannelCategoryRolesResponse begin ****************");
            NimLog.log(packet.getServiceId(), packet.getCommandId(), "code = " + getCode());
            ResponseLog.logValues(packet, packet.getServiceId(), "roleList", list, "************ QChatGetChannelCategoryRolesResponse end ****************");
        }

        return null;
    }

    /**
     * Null if parse was never called.
     */
    public List<QChatChannelCategoryRole> getRoles() {
        return roles;
    }
}
