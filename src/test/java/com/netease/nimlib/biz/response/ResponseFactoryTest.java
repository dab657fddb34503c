/*
 * Checks that ResponseFactory turns a packet's command id into the right response class and that
 * each class reads its models from the body. The body is built by hand as big-endian ints: a
 * record is its value count, then for each value a 1-based tag, a byte length and the UTF-8 text.
 * Paged classes read one page record first, then a record count and the records. COMMANDS drives
 * one table-wide test through reflection, so each command is checked by one row of it.
 */
package com.netease.nimlib.biz.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.netease.nimlib.push.packet.Packet;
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
import com.netease.nimlib.qchat.response.PagedResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ResponseFactoryTest {
    /**
     * Getter names, space-separated, for each model shape; the getter at index k must return the
     * value written at tag k + 1.
     */
    private static final String CHANNEL = "getServerId getChannelId getName getCategoryId";
    private static final String CATEGORY = "getServerId getCategoryId getName";
    private static final String MEMBER = "getServerId getAccid getNick";
    private static final String SERVER_ROLE = "getServerId getRoleId getName";

    /**
     * Command id, response class, the getter of its list, the getters of a model in tag order.
     */
    private static final Object[][] COMMANDS = {
            {51, ChannelsResponse.class, "getChannels", CHANNEL},
            {52, ChannelsPageResponse.class, "getChannels", CHANNEL},
            {120, ChannelsInCategoryPageResponse.class, "getChannels", CHANNEL},
            {112, ChannelCategoriesResponse.class, "getCategories", CATEGORY},
            {119, ChannelCategoriesPageResponse.class, "getCategories", CATEGORY},
            {68, ChannelRolesResponse.class, "getRoles", "getServerId getRoleId getName getChannelId"},
            {86, ChannelCategoryRolesResponse.class, "getRoles", "getServerId getRoleId getName getCategoryId"},
            {90, ChannelCategoryMemberRolesResponse.class, "getMemberRoles", "getServerId getCategoryId getAccid"},
            {58, ChannelBlackWhiteRolesResponse.class, "getRoles", SERVER_ROLE},
            {55, ChannelBlackWhiteRolesPageResponse.class, "getRoles", SERVER_ROLE},
            {114, ChannelCategoryBlackWhiteRolesPageResponse.class, "getRoles", SERVER_ROLE},
            {59, ChannelBlackWhiteMembersResponse.class, "getMembers", MEMBER},
            {57, ChannelBlackWhiteMembersPageResponse.class, "getMembers", MEMBER},
            {116, ChannelCategoryBlackWhiteMembersPageResponse.class, "getMembers", MEMBER},
            {53, ChannelMembersPageResponse.class, "getMembers", MEMBER},
    };

    /**
     * Writes one record in the layout the parser reads, so values[0] becomes tag 1. Lengths are
     * byte counts of the UTF-8 text, not character counts.
     */
    private static void writeRecord(DataOutputStream out, String... values) throws IOException {
        out.writeInt(values.length);
        for (int tag = 1; tag <= values.length; tag++) {
            byte[] text = values[tag - 1].getBytes(StandardCharsets.UTF_8);
            out.writeInt(tag);
            out.writeInt(text.length);
            out.write(text);
        }
    }

    /**
     * The page (when paged), then count records; tag k of record i holds 10 * i + k.
     */
    private static byte[] body(String hasMore, int count) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A null hasMore leaves out the page record, as unpaged responses expect; otherwise that
        // record carries hasMore at tag 1 and 99 at tag 2, which the paged test reads back as the
        // next time tag.
        if (hasMore != null) {
            writeRecord(out, hasMore, "99");
        }
        out.writeInt(count);
        for (int i = 1; i <= count; i++) {
            // For count 2 this writes 11, 12, 13, 14 and then 21, 22, 23, 24; a model with fewer
            // getters leaves its later tags unchecked.
            writeRecord(out, "" + (10 * i + 1), "" + (10 * i + 2), "" + (10 * i + 3), "" + (10 * i + 4));
        }
        return bytes.toByteArray();
    }

    /**
     * Only the command differs between calls; the other Packet arguments are the same for every
     * case.
     */
    private static BaseResponse create(int command, byte[] body) throws Exception {
        return ResponseFactory.create(new Packet(24, command, 200, body));
    }

    @Test
    public void everyCommandParsesItsRecords() throws Exception {
        for (Object[] row : COMMANDS) {
            Class<?> responseClass = (Class<?>) row[1];
            // Whether the page record is written depends on the class implementing PagedResponse,
            // not on anything in the table row.
            boolean paged = PagedResponse.class.isAssignableFrom(responseClass);
            BaseResponse response = create((Integer) row[0], body(paged ? "1" : null, 2));
            // assertSame on the class rejects a subclass or another command's response type.
            assertSame(responseClass, response.getClass());
            List<?> models = (List<?>) responseClass.getMethod((String) row[2]).invoke(response);
            assertEquals(2, models.size());
            String[] getters = ((String) row[3]).split(" ");
            for (int i = 0; i < models.size(); i++) {
                Object model = models.get(i);
                for (int k = 0; k < getters.length; k++) {
                    Object value = model.getClass().getMethod(getters[k]).invoke(model);
                    // Worked case: model i = 1 with getter k = 2 must give "23", the third value
                    // of the second record. String.valueOf lets numeric getters match the text
                    // that was written, and the message names the command and getter on failure.
                    assertEquals(row[0] + " " + getters[k], "" + (10 * (i + 1) + k + 1), String.valueOf(value));
                }
            }
            if (paged) {
                assertTrue(((PagedResponse) response).hasMore());
                // Paged bodies carry "1" and "99", so hasMore must be true and the next time tag
                // 99.
                assertEquals(99, ((PagedResponse) response).getNextTimeTag());
            }
        }
    }

    @Test
    public void lastPageWithNoRecordsGivesAnEmptyList() throws Exception {
        // An empty last page, hasMore "0" with a zero count, must give false and an empty list
        // rather than null.
        ChannelsPageResponse response = (ChannelsPageResponse) create(52, body("0", 0));
        assertFalse(response.hasMore());
        assertEquals(Arrays.asList(), response.getChannels());
    }

    @Test
    public void bodyCutShortThrowsAndUnknownCommandGivesNull() throws Exception {
        byte[] body = body(null, 2);
        // Cutting three bytes removes the text of the final value "24" and the last byte of its
        // length, so parsing must fail with an unchecked exception instead of returning a partial
        // list.
        assertThrows(RuntimeException.class, () -> create(51, Arrays.copyOf(body, body.length - 3)));
        // A command id with no mapping gives null rather than throwing.
        assertNull(create(999, body));
    }
}
