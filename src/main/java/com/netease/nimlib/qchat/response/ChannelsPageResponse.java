/*
 * Turns a paged reply of channels into QChatChannel objects. After PagedResponse consumes its
 * fields, an int count is read. The loop then takes that many packed values, converting each and
 * storing the raw value for the result log.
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

@Command(service = 24, method = "52")
public class ChannelsPageResponse extends PagedResponse {

    private List<QChatChannel> channels;

    @Override
    public PacketReader parse(PacketReader packetReader) throws Exception {
        // Kept ahead of readInt so the count follows the paging fields in the stream.
        super.parse(packetReader);

        int size = packetReader.readInt();

        channels = new ArrayList<>();
        List<PackedValue> list = new ArrayList<>();
        // With a count of 2 the reader moves over two packed values, and counts of 0 or less read
        // nothing more.
        for (int i = 0; i < size; i++) {
            PackedValue packedValue = PacketValues.read(packetReader);
            list.add(packedValue);
            channels.add(QChatChannelConverter.fromPackedValue(packedValue));
        }


        Packet packet = getPacket();
        if (packet != null) {
            NimLog.info("************ QChatGetChannelsByPageResponse begin ****************");
            NimLog.log(packet.getServiceId(), packet.getCommandId(), "code = " + getCode());
            ResponseLog.logValues(packet, packet.getServiceId(), "channelList", list, "************ QChatGetChannelsByPageResponse end ****************");
        }


        return null;
    }

    /**
     * Null before parse.
     */
    public List<QChatChannel> getChannels() {
        return channels;
    }
}
