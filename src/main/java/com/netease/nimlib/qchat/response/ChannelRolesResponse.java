/*
 * Decodes an unpaged reply into QChatChannelRole objects. The stream holds an int count and then
 * that many packed values. Each value is converted by QChatChannelRoleConverter, and the raw
 * values are kept so they can be logged with the result code.
 */
package com.netease.nimlib.qchat.response;

import com.netease.nimlib.biz.response.BaseResponse;
import com.netease.nimlib.biz.response.Command;
import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.push.packet.Packet;
import com.netease.nimlib.log.NimLog;
import com.netease.nimlib.log.ResponseLog;
import com.netease.nimlib.qchat.model.QChatChannelRoleConverter;
import com.netease.nimlib.push.packet.value.PackedValue;
import com.netease.nimlib.push.packet.codec.PacketValues;
import com.netease.nimlib.sdk.qchat.model.QChatChannelRole;

import java.util.ArrayList;
import java.util.List;

@Command(service = 24, method = "68")
public class ChannelRolesResponse extends BaseResponse {

    private List<QChatChannelRole> roles;

    @Override
    public PacketReader parse(PacketReader in) throws Exception {

        // No parent parse runs first, so this is the opening field, and a count of 3 reads three
        // values.
        int size = in.readInt();
        this.roles = new ArrayList<>();
        // Holds raw values only for ResponseLog.
        List<PackedValue> list = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            PackedValue packedValue = PacketValues.read(in);
            list.add(packedValue);
            roles.add(QChatChannelRoleConverter.fromPackedValue(packedValue));
        }

        // Without a packet nothing is logged, though the roles are already built.
        Packet packet = getPacket();
        if (packet != null) {
            NimLog.info("************ QChatGetChannelRolesResponse begin ****************");
            NimLog.log(packet.getServiceId(), packet.getCommandId(), "code = " + getCode());
            ResponseLog.logValues(packet, packet.getServiceId(), "roleList", list, "************ QChatGetChannelRolesResponse end ****************");
        }

        return null;
    }

    /**
     * Null before parse.
     */
    public List<QChatChannelRole> getRoles() {
        return roles;
    }
}
