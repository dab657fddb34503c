/*
 * Maps a received packet to a response object by scanning a fixed list of response classes and
 * reading each one's @Command. The first class whose service and command ids match is built by
 * reflection, given the packet and then asked to parse the body. The packet is attached before
 * parsing, so parse may already read the packet's ids or code. Only classes in the list can ever
 * be returned, so a new response type must be added there as well as annotated.
 */
package com.netease.nimlib.biz.response;

import com.netease.nimlib.push.packet.Packet;
import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.qchat.response.ChannelBlackWhiteMembersPageResponse;
import com.netease.nimlib.qchat.response.ChannelBlackWhiteMembersResponse;
import com.netease.nimlib.qchat.response.ChannelBlackWhiteRolesPageResponse;
import com.netease.nimlib.qchat.response.ChannelBlackWhiteRolesResponse;
import com.netease.nimlib.qchat.response.ChannelCategoriesPageResponse;
import com.netease.nimlib.qchat.response.ChannelCategoriesResponse;
import com.netease.nimlib.qchat.response.ChannelCategoryBlackWhiteMembersPageResponse;
import com.netease.nimlib.qchat.response.ChannelCategoryBlackWhiteRolesPageResponse;
import com.netease.nimlib.qchat.response.ChannelCategoryMemberRolesResponse;
import com.netease.nimlib.qchat.response.ChannelCategoryRolesResponse;
import com.netease.nimlib.qchat.response.ChannelMembersPageResponse;
import com.netease.nimlib.qchat.response.ChannelRolesResponse;
import com.netease.nimlib.qchat.response.ChannelsInCategoryPageResponse;
import com.netease.nimlib.qchat.response.ChannelsPageResponse;
import com.netease.nimlib.qchat.response.ChannelsResponse;

import java.util.Arrays;
import java.util.List;

/**
 * Turns a received packet into the response whose @Command names its service and command ids.
 */
public class ResponseFactory {
    private static final List<Class<? extends BaseResponse>> RESPONSES = Arrays.asList(
            ChannelsResponse.class,
            ChannelsPageResponse.class,
            ChannelsInCategoryPageResponse.class,
            ChannelCategoriesResponse.class,
            ChannelCategoriesPageResponse.class,
            ChannelRolesResponse.class,
            ChannelCategoryRolesResponse.class,
            ChannelCategoryMemberRolesResponse.class,
            ChannelBlackWhiteRolesResponse.class,
            ChannelBlackWhiteRolesPageResponse.class,
            ChannelCategoryBlackWhiteRolesPageResponse.class,
            ChannelBlackWhiteMembersResponse.class,
            ChannelBlackWhiteMembersPageResponse.class,
            ChannelCategoryBlackWhiteMembersPageResponse.class,
            ChannelMembersPageResponse.class);

    /**
     * Creates the matching response, attaches the packet and parses its body. Null for an unknown
     * command; a body that ends too soon throws.
     */
    public static BaseResponse create(Packet packet) throws Exception {
        // Command ids are compared as decimal text because @Command keeps the method as a String;
        // command id 5 becomes "5".
        String method = String.valueOf(packet.getCommandId());
        for (Class<? extends BaseResponse> clazz : RESPONSES) {
            Command command = clazz.getAnnotation(Command.class);
            if (command.service() == packet.getServiceId() && command.method().equals(method)) {
                // Construction errors, such as a missing no-argument constructor, reach the caller
                // as exceptions.
                BaseResponse response = clazz.getDeclaredConstructor().newInstance();
                response.setPacket(packet);
                response.parse(new PacketReader(packet.getBody()));
                return response;
            }
        }
        return null;
    }
}
