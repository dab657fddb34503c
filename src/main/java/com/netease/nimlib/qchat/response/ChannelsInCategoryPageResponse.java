/*
 * Parses a paged reply of channels into QChatChannel objects. PagedResponse reads its part first.
 * An int count then says how many packed values follow, and each is converted by
 * QChatChannelConverter and also kept raw for the log.
 */
package com.netease.nimlib.qchat.response;

import com.netease.nimlib.biz.response.Command;
import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.push.packet.Packet;
import com.netease.nimlib.log.NimLog;
import com.netease.nimlib.log.ResponseLog;
import com.netease.nimlib.qchat.model.QChatChannelConverter;
import com.netease.nimlib.push.packet.value.PackedValue;
import com.netease.nimlib.push.packet.codec.PacketValues;
import com.netease.nimlib.sdk.qchat.model.QChatChannel;

import java.util.ArrayList;
import java.util.List;

@Command(service = 24, method = "120")
public class ChannelsInCategoryPageResponse extends PagedResponse {

    private List<QChatChannel> channels;

    @Override
    public PacketReader parse(PacketReader packetReader) throws Exception {
        // Runs before the count so the reader sits after any paging fields.
        super.parse(packetReader);

        int size = packetReader.readInt();

        // Rebuilt on each parse, giving an empty list rather than null when the count is zero or
        // negative.
        channels = new ArrayList<>();
        List<PackedValue> list = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            PackedValue packedValue = PacketValues.read(packetReader);
            list.add(packedValue);
            channels.add(QChatChannelConverter.fromPackedValue(packedValue));
        }


        // Logging needs the packet, so when it is null only the parsing takes effect.
        Packet packet = getPacket();
        if (packet != null) {
            NimLog.info("************ QChatGetChannelsInCategoryByPageResponse begin ****************");
            NimLog.log(packet.getServiceId(), packet.getCommandId(), "code = " + getCode());
            ResponseLog.logValues(packet, packet.getServiceId(), "channelList", list, "************ QChatGetChannelsInCategoryByPageResponse end ****************");
        }


        return null;
    }

    /**
     * Null until parse has been called.
     */
    public List<QChatChannel> getChannels() {
        return channels;
    }
}
