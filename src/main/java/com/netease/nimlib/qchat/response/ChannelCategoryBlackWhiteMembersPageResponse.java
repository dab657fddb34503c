/*
 * Reads a paged reply of members and builds QChatServerMember objects from it. PagedResponse
 * parses first, and then an int count and that many packed values are read. Each value is
 * converted and kept in raw form, so the log written with the result code lists what came in.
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
 * 获取分组黑白名单成员列表response（分页）
 */
@Command(service = 24, method = "116")
public class ChannelCategoryBlackWhiteMembersPageResponse extends PagedResponse {

    private List<QChatServerMember> members;

    @Override
    public PacketReader parse(PacketReader in) throws Exception {
        // Placed first so the count is taken from after whatever PagedResponse reads.
        super.parse(in);

        int size = in.readInt();
        // Replaced on every parse call, so a second parse discards the earlier members.
        this.members = new ArrayList<>();
        List<PackedValue> list = new ArrayList<>();
        // A count of 1 reads and converts a single value.
        for (int i = 0; i < size; i++) {
            PackedValue packedValue = PacketValues.read(in);
            list.add(packedValue);
            members.add(QChatServerMemberConverter.fromPackedValue(packedValue));
        }

        Packet packet = getPacket();
        if (packet != null) {
            NimLog.info("************ QChatGetChannelCategoryBlackWhiteMembersByPageResponse begin ****************");
            NimLog.log(packet.getServiceId(), packet.getCommandId(), "code = " + getCode());
            ResponseLog.logValues(packet, packet.getServiceId(), "memberList", list, "************ QChatGetChannelCategoryBlackWhiteMembersByPageResponse end ****************");
        }

        return null;
    }

    /**
     * Null until parse runs.
     */
    public List<QChatServerMember> getMembers() {
        return members;
    }
}
