/*
 * Decodes an unpaged reply whose entries become QChatChannelCategoryMemberRole objects. The reader
 * starts with an int count, and that many packed values follow. Each value is converted by
 * QChatChannelCategoryMemberRoleConverter and also kept raw, so the log written with the result
 * code shows the incoming data.
 */
package com.netease.nimlib.qchat.response;

import com.netease.nimlib.biz.response.BaseResponse;
import com.netease.nimlib.biz.response.Command;
import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.push.packet.Packet;
import com.netease.nimlib.log.NimLog;
import com.netease.nimlib.log.ResponseLog;
import com.netease.nimlib.qchat.model.QChatChannelCategoryMemberRoleConverter;
import com.netease.nimlib.push.packet.value.PackedValue;
import com.netease.nimlib.push.packet.codec.PacketValues;
import com.netease.nimlib.sdk.qchat.model.QChatChannelCategoryMemberRole;

import java.util.ArrayList;
import java.util.List;

@Command(service = 24, method = "90")
public class ChannelCategoryMemberRolesResponse extends BaseResponse {

    private List<QChatChannelCategoryMemberRole> memberRoles;

    @Override
    public PacketReader parse(PacketReader in) throws Exception {
        // Read first because nothing else is read before it here, and a count of 0 gives an empty
        // list.
        int size = in.readInt();
        // A fresh list is made on each parse call, so parsing again does not append to old
        // results.
        this.memberRoles = new ArrayList<>();
        List<PackedValue> list = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            PackedValue packedValue = PacketValues.read(in);
            list.add(packedValue);
            memberRoles.add(QChatChannelCategoryMemberRoleConverter.fromPackedValue(packedValue));
        }


        Packet packet = getPacket();
        if (packet != null) {
            NimLog.info("************ QChatGetChannelCategoryMemberRolesResponse begin ****************");
            NimLog.log(packet.getServiceId(), packet.getCommandId(), "code = " + getCode());
            ResponseLog.logValues(packet, packet.getServiceId(), "roleList", list, "************ QChatGetChannelCategoryMemberRolesResponse end ****************");
        }

        return null;
    }

    /**
     * Null before parse has run.
     */
    public List<QChatChannelCategoryMemberRole> getMemberRoles() {
        return memberRoles;
    }
}
