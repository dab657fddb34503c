/*
 * Checks that rows saved to the database before the manager exists are loaded into it, that later
 * messages fill references those rows were missing, and that loaded channels count toward eviction
 * by oldest message.
 */
package com.netease.nimlib.qchat.cache;

import static com.netease.nimlib.qchat.cache.QChatMessageCacheManagerTest.idle;
import static com.netease.nimlib.qchat.cache.QChatMessageCacheManagerTest.message;
import static com.netease.nimlib.qchat.cache.QChatMessageCacheManagerTest.uuids;
import static org.junit.Assert.assertEquals;

import com.netease.nimlib.SdkContext;
import com.netease.nimlib.push.packet.base.PacketProperty;
import com.netease.nimlib.sdk.SDKOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The database holds what an earlier run cached before the manager is made.
 */
@RunWith(RobolectricTestRunner.class)
public class QChatMessageCacheRestartTest {

    @Test
    public void readsBackChannelsLastTimesAndMissedReferences() {
        // The context comes up with plain SDKOptions, so saveMessages can write rows before
        // start(true) creates the manager.
        SdkContext.init(RuntimeEnvironment.getApplication(), new SDKOptions());
        QChatMessageDBHelper.saveMessages(Arrays.asList(
                new CacheItem(message(1, "early", 5, 30, "late"), null, null, null),
                new CacheItem(message(2, "oldest", 1), null, null, null)));
        QChatMessageCacheManager manager = QChatMessageCacheManagerTest.start(true);
        // There is no idle here, so the stored rows must be readable as soon as the manager is
        // returned.
        assertEquals(Arrays.asList("early"), uuids(manager.queryCachedMessages(1, 1)));

        manager.enqueueMessage(message(1, "late", 6));
        idle();
        // "late" (time 6) is newer, so "early" sits at index 1 with its tag 30 reference now
        // filled.
        assertEquals("late", manager.queryCachedMessages(1, 1).get(1).getReply().getString(13));

        // 99 newer channels beside the two stored ones: the stored channel with the oldest message
        // leaves.
        ArrayList<PacketProperty> messages = new ArrayList<>();
        for (int channel = 3; channel <= 101; channel++) {
            messages.add(message(channel, "c" + channel, 100 + channel));
        }
        manager.enqueueMessages(messages);
        idle();
        assertEquals(Arrays.asList(), uuids(manager.queryCachedMessages(1, 2)));
        assertEquals(Arrays.asList(), uuids(QChatMessageDBHelper.queryMessages(1, 2)));
        // Channels 3 to 101 make 101 channels with the two stored ones; channel 2's only message
        // has time 1 and goes, while channel 1 keeps both of its messages.
        assertEquals(Arrays.asList("late", "early"), uuids(manager.queryCachedMessages(1, 1)));
    }
}
