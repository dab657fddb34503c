/*
 * Decodes an unpaged reply into QChatChannel objects. The reader begins at an int count, followed
 * by that many packed values. Each value is converted by QChatChannelConverter and also kept in a
 * raw list that is logged with the result code.
 */
package com.netease.nimlib.qchat.response;

import com.netease.nimlib.biz.response.BaseResponse;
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

@Command(service = 24, method = "51")
public class ChannelsResponse extends BaseResponse {

    private List<QChatChannel> channels;

    @Override
    public PacketReader parse(PacketReader in) throws Exception {

        // First field read, since no parent parse comes before it here.
        int size = in.readInt();
        // Assigned fresh on each parse, so the list is non-null and empty for a zero count.
        this.channels = new ArrayList<>();
        List<PackedValue> list = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            PackedValue packedValue = PacketValues.read(in);
            list.add(packedValue);
            channels.add(QChatChannelConverter.fromPackedValue(packedValue));
        }

        // A null packet skips logging, and the channels remain available either way.
        Packet packet = getPacket();
        if (packet != null) {
            NimLog.info("************ QChatGetChannelsResponse begin ****************");
            NimLog.log(packet.getServiceId(), packet.getCommandId(), "code = " + getCode());
            ResponseLog.logValues(packet, packet.getServiceId(), "channelList", list, "************ QChatGetChannelsResponse end ****************");
        }

        return null;
    }

    public List<QChatChannel> getChannels() {
        return channels;
    }
}
