/*
 * Turns a paged reply into a list of QChatServerMember objects. PagedResponse parses its share
 * first. An int count and then that many packed values follow, and each value is converted and
 * also kept raw for the log written with the result code.
 */
package com.netease.nimlib.qchat.response;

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

/**
 * 获取频道黑白名单成员列表response（分页）
 */
@Command(service = 24, method = "57")
public class ChannelBlackWhiteMembersPageResponse extends PagedResponse {

    private List<QChatServerMember> members;

    @Override
    public PacketReader parse(PacketReader in) throws Exception {
        // Runs first because the list count follows whatever PagedResponse reads from the same
        // reader.
        super.parse(in);

        // A count of 0 or less leaves an empty list, while a count of 3 reads three values in
        // stream order.
        int size = in.readInt();
        this.members = new ArrayList<>();
        List<PackedValue> list = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            PackedValue packedValue = PacketValues.read(in);
            list.add(packedValue);
            members.add(QChatServerMemberConverter.fromPackedValue(packedValue));
        }

        Packet packet = getPacket();
        if (packet != null) {
            NimLog.info("************ QChatGetChannelBlackWhiteMembersByPageResponse begin ****************");
            NimLog.log(packet.getServiceId(), packet.getCommandId(), "code = " + getCode());
            ResponseLog.logValues(packet, packet.getServiceId(), "memberList", list, "************ QChatGetChannelBlackWhiteMembersByPageResponse end ****************");
        }

        return null;
    }

    /**
     * Null until parse has run.
     */
    public List<QChatServerMember> getMembers() {
        return members;
    }
}
