/*
 * Parses an unpaged reply of channel categories. The reader begins at an int count followed by
 * that many packed values. Each value is turned into a QChatChannelCategory and also stored raw so
 * it can be logged with the result code.
 */
package com.netease.nimlib.qchat.response;

import com.netease.nimlib.biz.response.BaseResponse;
import com.netease.nimlib.biz.response.Command;
import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.push.packet.Packet;
import com.netease.nimlib.log.NimLog;
import com.netease.nimlib.log.ResponseLog;
import com.netease.nimlib.qchat.model.QChatChannelCategoryConverter;
import com.netease.nimlib.push.packet.value.PackedValue;
import com.netease.nimlib.push.packet.codec.PacketValues;
import com.netease.nimlib.sdk.qchat.model.QChatChannelCategory;

import java.util.ArrayList;
import java.util.List;

@Command(service = 24, method = "112")
public class ChannelCategoriesResponse extends BaseResponse {

    private List<QChatChannelCategory> categories;

    @Override
    public PacketReader parse(PacketReader packetReader) throws Exception {

        // No base-class parse is invoked, so this count is the first field consumed.
        int size = packetReader.readInt();

        // Created before the loop so getCategories returns an empty list, not null, when the count
        // is zero or negative.
        categories = new ArrayList<>();
        List<PackedValue> list = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            PackedValue packedValue = PacketValues.read(packetReader);
            list.add(packedValue);
            categories.add(QChatChannelCategoryConverter.fromPackedValue(packedValue));
        }


        Packet packet = getPacket();
        if (packet != null) {
            NimLog.info("************ QChatGetChannelCategoriesResponse begin ****************");
            NimLog.log(packet.getServiceId(), packet.getCommandId(), "code = " + getCode());
            // Logged only when a packet exists, with the raw list passed under the label given
            // here.
            ResponseLog.logValues(packet, packet.getServiceId(), "channelList", list, "************ QChatGetChannelCategoriesResponse end ****************");
        }


        return null;
    }

    public List<QChatChannelCategory> getCategories() {
        return categories;
    }
}
