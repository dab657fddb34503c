package com.netease.nimlib.qchat.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.netease.nimlib.SdkContext;
import com.netease.nimlib.push.packet.base.PacketProperty;
import com.netease.nimlib.sdk.SDKOptions;
import com.netease.nimlib.sdk.qchat.model.QChatMessageCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QChatMessageCacheManagerTest {
    private QChatMessageCacheManager manager;

    @Before
    public void setUp() {
        SDKOptions options = new SDKOptions();
        options.enabledQChatMessageCache = true;
        SdkContext.init(RuntimeEnvironment.getApplication(), options);
        this.manager = QChatMessageCacheManager.getInstance();
    }

    @After
    public void tearDown() {
        this.manager.clearCacheAsync();
        idle();
    }

    static PacketProperty message(long serverId, long channelId, String uuid, long time) {
        PacketProperty property = new PacketProperty();
        property.put(1, String.valueOf(serverId));
        property.put(2, String.valueOf(channelId));
        property.put(13, uuid);
        property.put(7, String.valueOf(time));
        property.put(14, String.valueOf(time));
        return property;
    }

    static void idle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            Shadows.shadowOf(looper).idle();
        }
    }

    private List<String> uuids(long serverId, long channelId) {
        List<String> uuids = new ArrayList<>();
        for (QChatMessageCache cache : this.manager.queryCachedMessages(serverId, channelId)) {
            uuids.add(cache.getProperty().getString(13));
        }
        return uuids;
    }

    @Test
    public void a() {
        this.manager.enqueueMessages(new ArrayList<>(Arrays.asList(message(1, 2, "a", 10), message(1, 2, "b", 20))));
        idle();
        assertEquals(Arrays.asList("b", "a"), uuids(1, 2));
        assertEquals(2, QChatMessageDBHelper.queryMessages(1, 2).size());
    }

    @Test
    public void b() {
        this.manager.enqueueMessages(new ArrayList<>(Arrays.asList(message(1, 3, "a", 10), message(1, 3, "b", 20))));
        idle();
        assertEquals(Arrays.asList("b", "a"), uuids(1, 3));
        assertEquals(2, QChatMessageDBHelper.queryMessages(1, 3).size());
    }
}
