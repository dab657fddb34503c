/*
 * Turns an unpaged reply into a list of QChatServerMember objects. The reader starts directly at
 * an int count, followed by that many packed values. Each value is converted for the caller and
 * also kept raw, so the log written with the result code shows what arrived.
 */
package com.netease.nimlib.qchat.response;

import com.netease.nimlib.biz.response.BaseResponse;
import com.netease.nimlib.biz.response.Command;
import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.push.packet.Packet;
import com.netease.nimlib.log.NimLog;
import com.netease.nimlib.log.ResponseLog;
import com.netease.nimlib.qchat.model.QChatServerMemberConverter;
import com.netease.nimlib.push.packet.value.PackedValue;
import com.netease.nimlib.push.packet.codec.PacketValues;
import com.netease.nimlib.sdk.qchat.model.QChatServerMember;

import java.util.ArrayList;
import java.util.List;

@Command(service = 24, method = "59")
public class ChannelBlackWhiteMembersResponse extends BaseResponse {

    private List<QChatServerMember> members;

    @Override
    public PacketReader parse(PacketReader in) throws Exception {

        // No paging header is read here, unlike in the paged variant, so the count is the first
        // field parsed.
        int size = in.readInt();
        this.members = new ArrayList<>();
        // Raw values are collected only to pass to ResponseLog.
        List<PackedValue> list = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            PackedValue packedValue = PacketValues.read(in);
            list.add(packedValue);
            members.add(QChatServerMemberConverter.fromPackedValue(packedValue));
        }

        // Without a packet no log is written, yet the members stay populated.
        Packet packet = getPacket();
        if (packet != null) {
            NimLog.info("************ QChatGetChannelBlackWhiteMembersResponse begin ****************");
            NimLog.log(packet.getServiceId(), packet.getCommandId(), "code = " + getCode());
            ResponseLog.logValues(packet, packet.getServiceId(), "memberList", list, "************ QChatGetChannelBlackWhiteMembersResponse end ****************");
        }

        return null;
    }

    public List<QChatServerMember> getMembers() {
        return members;
    }
}
