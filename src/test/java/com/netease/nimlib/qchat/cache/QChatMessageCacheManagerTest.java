/*
 * Drives QChatMessageCacheManager, a singleton that takes messages as PacketProperty tag maps and
 * keeps the newest of each channel both in memory and in QChatMessageDBHelper's database. Each
 * enqueue posts work to a looper, so tests call idle before checking both stores. The static
 * helpers here are shared with the disabled and restart tests. Between them the tests pin
 * newest-first ordering, the twenty-per-channel and hundred-channel limits, reply and thread
 * linking, updates, quick comments, clearing and session keys.
 */
package com.netease.nimlib.qchat.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.util.Pair;

import com.netease.nimlib.SdkContext;
import com.netease.nimlib.push.packet.base.PacketProperty;
import com.netease.nimlib.sdk.SDKOptions;
import com.netease.nimlib.sdk.qchat.model.QChatMessageCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QChatMessageCacheManagerTest {
    private QChatMessageCacheManager manager;

    /**
     * Sets the cache option on fresh SDKOptions, initialises SdkContext with them, and only then
     * asks for the manager.
     */
    static QChatMessageCacheManager start(boolean enabled) {
        SDKOptions options = new SDKOptions();
        options.enabledQChatMessageCache = enabled;
        SdkContext.init(RuntimeEnvironment.getApplication(), options);
        return QChatMessageCacheManager.getInstance();
    }

    /**
     * A message of the channel; its time (tag 7) is also its message server id (tag 14).
     */
    static PacketProperty message(long channelId, String uuid, long time) {
        // Tag 1 is fixed at "1", the first id every query here passes, and tag 2 holds the
        // channel, the second; tag 13 is the uuid the helpers below read back.
        PacketProperty property = new PacketProperty();
        property.put(1, "1");
        property.put(2, String.valueOf(channelId));
        property.put(13, uuid);
        property.put(7, String.valueOf(time));
        property.put(14, String.valueOf(time));
        return property;
    }

    /**
     * Adds one extra tag; the tests use it for a reply target (30), a thread target (26), edited
     * text (40), a recall flag (16) or a quick comment's target server id (3).
     */
    static PacketProperty message(long channelId, String uuid, long time, int tag, String value) {
        PacketProperty property = message(channelId, uuid, time);
        property.put(tag, value);
        return property;
    }

    /**
     * Waits until the cache's thread has run all that was posted.
     */
    static void idle() {
        // Every looper is idled, not just the main one, because the cache work is not posted to
        // the main looper alone.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            Shadows.shadowOf(looper).idle();
        }
    }

    /**
     * Keeps list order, so an assertion on the result also checks the ordering.
     */
    static List<String> uuids(List<? extends QChatMessageCache> caches) {
        List<String> uuids = new ArrayList<>();
        for (QChatMessageCache cache : caches) {
            uuids.add(cache.getProperty().getString(13));
        }
        return uuids;
    }

    /**
     * Linear search of the channel's cached list by uuid; null when no entry matches.
     */
    private QChatMessageCache cached(long channelId, String uuid) {
        for (QChatMessageCache cache : this.manager.queryCachedMessages(1, channelId)) {
            if (uuid.equals(cache.getProperty().getString(13))) {
                return cache;
            }
        }
        return null;
    }

    private static String uuidOf(PacketProperty property) {
        return property == null ? null : property.getString(13);
    }

    @Before
    public void setUp() {
        this.manager = start(true);
    }

    @After
    public void tearDown() {
        // Clearing is posted like any other work, so idle lets it finish before the next test
        // reuses the singleton.
        this.manager.clearCacheAsync();
        idle();
    }

    @Test
    public void cachesMessagesNewestFirstOnceEachInMemoryAndDatabase() {
        this.manager.enqueueMessage(message(2, "a", 10));
        // "a" comes alone and again in the batch, and "c" twice within it; each must be kept once,
        // ordered by time 30, 20, 10.
        this.manager.enqueueMessages(new ArrayList<>(Arrays.asList(message(2, "b", 30), message(2, "a", 10), message(2, "c", 20), message(2, "c", 20))));
        idle();
        assertEquals(Arrays.asList("b", "c", "a"), uuids(this.manager.queryCachedMessages(1, 2)));
        assertEquals(Arrays.asList("b", "c", "a"), uuids(QChatMessageDBHelper.queryMessages(1, 2)));
    }

    @Test
    public void keepsTheTwentyNewestOfAChannel() {
        List<PacketProperty> messages = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            messages.add(message(2, "m" + (100 + i), 100 + i));
        }
        this.manager.enqueueMessages(messages);
        // Time 50 is older than all twenty stored messages, so it is dropped; time 200 then pushes
        // out m100, leaving "new" followed by m119 down to m101.
        this.manager.enqueueMessage(message(2, "old", 50));
        this.manager.enqueueMessage(message(2, "new", 200));
        idle();
        List<String> cached = uuids(this.manager.queryCachedMessages(1, 2));
        assertEquals(20, cached.size());
        assertEquals("new", cached.get(0));
        assertEquals("m101", cached.get(19));
        assertEquals(cached, uuids(QChatMessageDBHelper.queryMessages(1, 2)));
    }

    @Test
    public void fillsRepliesAndThreadsFromCacheBatchAndLaterMessages() {
        // root is cached before the batch, so "reply" finds it there; "inThread" points at
        // "sibling", which comes later in the same batch, so links resolve against the whole
        // batch; "early" points at "late", which is not known yet.
        this.manager.enqueueMessage(message(2, "root", 10));
        this.manager.enqueueMessages(new ArrayList<>(Arrays.asList(
                message(2, "reply", 20, 30, "root"),
                message(2, "inThread", 30, 26, "sibling"),
                message(2, "sibling", 25),
                message(2, "early", 40, 30, "late"))));
        idle();
        assertEquals("root", uuidOf(cached(2, "reply").getReply()));
        assertEquals("sibling", uuidOf(cached(2, "inThread").getThread()));
        assertNull(cached(2, "early").getReply());

        // When "late" arrives the earlier message's missing reply is filled in, in memory and in
        // the database, where "early" (time 40) comes first.
        this.manager.enqueueMessage(message(2, "late", 35));
        idle();
        assertEquals("late", uuidOf(cached(2, "early").getReply()));
        assertEquals("late", uuidOf(QChatMessageDBHelper.queryMessages(1, 2).get(0).getReply()));
    }

    @Test
    public void queriesWhileMessagesAreCachedSeeAWholeChannel() {
        List<PacketProperty> messages = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            messages.add(message(2, "m" + i, i));
        }
        this.manager.enqueueMessages(messages);
        // This idle makes sure the channel is never empty, so get(0) below always has an element.
        idle();
        // These 180 are not idled: the loop needs the cache to keep working while queries read,
        // and every read must show at most twenty until m199 is first.
        for (int i = 20; i < 200; i++) {
            this.manager.enqueueMessage(message(2, "m" + i, i));
        }
        List<String> cached;
        do {
            cached = uuids(this.manager.queryCachedMessages(1, 2));
            assertTrue(cached.toString(), cached.size() <= 20);
        } while (!"m199".equals(cached.get(0)));
    }

    @Test
    public void evictsTheChannelsWithTheOldestMessagesPastOneHundred() {
        List<PacketProperty> messages = new ArrayList<>();
        // Each of channels 1 to 100 gets one message timed by its number; channel 101 goes past
        // one hundred, so channel 1, whose newest message has time 1, leaves memory and database
        // while channel 2 stays.
        for (int channel = 1; channel <= 100; channel++) {
            messages.add(message(channel, "c" + channel, channel));
        }
        this.manager.enqueueMessages(messages);
        this.manager.enqueueMessage(message(101, "c101", 101));
        idle();
        assertEquals(Arrays.asList(), uuids(this.manager.queryCachedMessages(1, 1)));
        assertEquals(Arrays.asList(), uuids(QChatMessageDBHelper.queryMessages(1, 1)));
        assertEquals(Arrays.asList("c2"), uuids(this.manager.queryCachedMessages(1, 2)));
        assertEquals(Arrays.asList("c101"), uuids(this.manager.queryCachedMessages(1, 101)));
    }

    @Test
    public void updatesReplacesRemovesAndAddsMessages() {
        // "reply" points at "recalled" through tag 30. The updates are posted with no idle
        // between, so they run after the batch in the order posted.
        this.manager.enqueueMessages(new ArrayList<>(Arrays.asList(
                message(2, "edited", 10),
                message(2, "recalled", 20),
                message(2, "reply", 30, 30, "recalled"))));
        this.manager.enqueueMessageUpdate(message(2, "edited", 10, 40, "new text"));
        // Tag 16 set to "1" removes "recalled" from the list, yet the copy held as reply's
        // reference takes the new value; the update for an unknown uuid is added as a new message,
        // giving the order reply 30, edited 10, unknown 5.
        this.manager.enqueueMessageUpdate(message(2, "recalled", 20, 16, "1"));
        this.manager.enqueueMessageUpdate(message(2, "unknown", 5));
        idle();
        assertEquals(Arrays.asList("reply", "edited", "unknown"), uuids(this.manager.queryCachedMessages(1, 2)));
        assertEquals("new text", cached(2, "edited").getProperty().getString(40));
        assertEquals(1, cached(2, "reply").getReply().getInteger(16));
        assertEquals(Arrays.asList("reply", "edited", "unknown"), uuids(QChatMessageDBHelper.queryMessages(1, 2)));
    }

    @Test
    public void quickCommentGoesToTheMessageWithItsServerId() {
        this.manager.enqueueMessages(new ArrayList<>(Arrays.asList(message(2, "a", 10), message(2, "b", 20))));
        // The comment has no uuid; tag 3 holds "20", the server id (tag 14) of "b", so only "b"
        // receives it, and "b" is also first in the database at time 20.
        PacketProperty comment = message(2, null, 30, 3, "20");
        this.manager.enqueueQuickComments(new ArrayList<>(Arrays.asList(comment)));
        idle();
        assertEquals("20", cached(2, "b").getQuickComment().getString(3));
        assertNull(cached(2, "a").getQuickComment());
        assertEquals("20", QChatMessageDBHelper.queryMessages(1, 2).get(0).getQuickComment().getString(3));
    }

    @Test
    public void clearEmptiesMemoryAndDatabase() {
        this.manager.enqueueMessage(message(2, "a", 10));
        // The clear is posted after the enqueue, so on idle it runs last and empties both stores.
        this.manager.clearCacheAsync();
        idle();
        assertEquals(Arrays.asList(), uuids(this.manager.queryCachedMessages(1, 2)));
        assertEquals(Arrays.asList(), uuids(QChatMessageDBHelper.queryMessages(1, 2)));
    }

    @Test
    public void sessionKeysMapToIdsAndBack() {
        // The key joins both ids with an underscore; parsing gives them back as longs, and empty,
        // half or non-numeric keys give null.
        assertEquals("12_34", QChatMessageCacheManager.buildSessionKey(12, 34));
        assertEquals(new Pair<>(12L, 34L), QChatMessageCacheManager.parseSessionKey("12_34"));
        for (String invalid : new String[]{"", "12_", "a_1"}) {
            assertNull(invalid, QChatMessageCacheManager.parseSessionKey(invalid));
        }
    }
}
