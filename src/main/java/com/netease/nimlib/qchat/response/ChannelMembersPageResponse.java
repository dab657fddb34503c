/*
 * Builds a list of QChatServerMember objects from a paged channel-member reply. PagedResponse
 * parses its fields first. An int count then gives how many packed values follow, and each one is
 * converted while its raw form is kept for the result log.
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
 * 获取频道成员列表response（分页）
 */
@Command(service = 24, method = "53")
public class ChannelMembersPageResponse extends PagedResponse {

    private List<QChatServerMember> members;

    @Override
    public PacketReader parse(PacketReader in) throws Exception {
        // Comes before readInt so the count is read after any paging fields.
        super.parse(in);

        // Counts of 0 or less leave the members list empty but non-null.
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
            NimLog.info("************ QChatGetChannelMembersByPageResponse begin ****************");
            NimLog.log(packet.getServiceId(), packet.getCommandId(), "code = " + getCode());
            ResponseLog.logValues(packet, packet.getServiceId(), "memberList", list, "************ QChatGetChannelMembersByPageResponse end ****************");
        }

        return null;
    }

    /**
     * Returns the list that parse filled, in the order the values arrived, or null before parsing.
     */
    public List<QChatServerMember> getMembers() {
        return members;
    }
}
