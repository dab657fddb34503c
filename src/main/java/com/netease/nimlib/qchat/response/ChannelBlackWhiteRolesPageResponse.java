/*
 * Decodes a paged reply of QChatServerRole entries. PagedResponse reads its part first, and then
 * an int count and that many packed values follow. Each value becomes a role through
 * QChatServerRoleConverter and is also kept raw for the log.
 */
package com.netease.nimlib.qchat.response;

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

/**
 * 获取频道黑白名单身份组列表response（分页）
 */
@Command(service = 24, method = "55")
public class ChannelBlackWhiteRolesPageResponse extends PagedResponse {

    private List<QChatServerRole> roles;

    @Override
    public PacketReader parse(PacketReader in) throws Exception {
        // Called before the count so the reader is past any paging fields.
        super.parse(in);

        // Zero or negative counts give an empty, non-null list.
        int size = in.readInt();
        this.roles = new ArrayList<>();
        List<PackedValue> list = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            PackedValue packedValue = PacketValues.read(in);
            list.add(packedValue);
            roles.add(QChatServerRoleConverter.fromPackedValue(packedValue));
        }

        Packet packet = getPacket();
        // Logging is skipped when no packet is attached, and the parsed roles are kept either way.
        if (packet != null) {
            NimLog.info("************ QChatGetChannelBlackWhiteRolesByPageResponse begin ****************");
            NimLog.log(packet.getServiceId(), packet.getCommandId(), "code = " + getCode());
            ResponseLog.logValues(packet, packet.getServiceId(), "roleList", list, "************ QChatGetChannelBlackWhiteRolesByPageResponse end ****************");
        }

        return null;
    }

    /**
     * Holds the roles in wire order, or null if parse was never called.
     */
    public List<QChatServerRole> getRoles() {
        return roles;
    }
}
