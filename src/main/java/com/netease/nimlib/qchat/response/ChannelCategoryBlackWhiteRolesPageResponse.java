/*
 * Reads a paged reply of roles into QChatServerRole objects. After PagedResponse takes its fields,
 * an int count is read. The loop then pulls that many packed values, converting each with
 * QChatServerRoleConverter and saving the raw values for the result log.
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
 * 获取分组黑白名单身份组列表response（分页）
 */
@Command(service = 24, method = "114")
public class ChannelCategoryBlackWhiteRolesPageResponse extends PagedResponse {

    private List<QChatServerRole> roles;

    @Override
    public PacketReader parse(PacketReader in) throws Exception {
        // Comes before the count so the list is read from the right offset.
        super.parse(in);

        int size = in.readInt();
        this.roles = new ArrayList<>();
        List<PackedValue> list = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            // Values are read strictly one after another, so for a count of 5 the reader ends just
            // past the fifth.
            PackedValue packedValue = PacketValues.read(in);
            list.add(packedValue);
            roles.add(QChatServerRoleConverter.fromPackedValue(packedValue));
        }

        // A null packet skips the three log calls but not the parse.
        Packet packet = getPacket();
        if (packet != null) {
            NimLog.info("************ QChatGetChannelCategoryBlackWhiteRolesByPageResponse begin ****************");
            NimLog.log(packet.getServiceId(), packet.getCommandId(), "code = " + getCode());
            ResponseLog.logValues(packet, packet.getServiceId(), "roleList", list, "************ QChatGetChannelCategoryBlackWhiteRolesByPageResponse end ****************");
        }

        return null;
    }

    public List<QChatServerRole> getRoles() {
        return roles;
    }
}
