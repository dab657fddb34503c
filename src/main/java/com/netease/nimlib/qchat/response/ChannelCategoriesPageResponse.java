/*
 * Parses a paged reply listing channel categories into QChatChannelCategory objects. PagedResponse
 * consumes its fields first. The body then supplies an int count and that many packed values,
 * converted one by one while the raw values are kept for the log.
 */
package com.netease.nimlib.qchat.response;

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

@Command(service = 24, method = "119")
public class ChannelCategoriesPageResponse extends PagedResponse {

    private List<QChatChannelCategory> categories;

    @Override
    public PacketReader parse(PacketReader packetReader) throws Exception {
        // Must come before readInt so the count is read from after the paging data.
        super.parse(packetReader);

        int size = packetReader.readInt();

        categories = new ArrayList<>();
        List<PackedValue> list = new ArrayList<>();
        // Each iteration consumes one packed value, so a count of 4 moves the reader over four
        // entries.
        for (int i = 0; i < size; i++) {
            PackedValue packedValue = PacketValues.read(packetReader);
            list.add(packedValue);
            categories.add(QChatChannelCategoryConverter.fromPackedValue(packedValue));
        }


        // The log is optional: a null packet suppresses it without changing the result list.
        Packet packet = getPacket();
        if (packet != null) {
            NimLog.info("************ QChatGetChannelCategoriesByPageResponse begin ****************");
            NimLog.log(packet.getServiceId(), packet.getCommandId(), "code = " + getCode());
            ResponseLog.logValues(packet, packet.getServiceId(), "categoryList", list, "************ QChatGetChannelCategoriesByPageResponse end ****************");
        }


        return null;
    }

    public List<QChatChannelCategory> getCategories() {
        return categories;
    }
}
