/*
 * Checks that with enabledQChatMessageCache off, none of the three enqueue paths stores anything
 * in memory or in the database.
 */
package com.netease.nimlib.qchat.cache;

import static com.netease.nimlib.qchat.cache.QChatMessageCacheManagerTest.idle;
import static com.netease.nimlib.qchat.cache.QChatMessageCacheManagerTest.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class QChatMessageCacheDisabledTest {

    @Test
    public void doesNothingWhileTheOptionIsOff() {
        QChatMessageCacheManager manager = QChatMessageCacheManagerTest.start(false);
        manager.enqueueMessage(message(2, "a", 10));
        manager.enqueueMessages(new ArrayList<>(Arrays.asList(message(2, "b", 20))));
        manager.enqueueMessageUpdate(message(2, "c", 30));
        idle();
        // A disabled cache answers queries with null, not an empty list; the database is checked
        // after idle, so any posted work would already have run.
        assertNull(manager.queryCachedMessages(1, 2));
        assertEquals(0, QChatMessageDBHelper.queryMessages(1, 2).size());
    }
}
