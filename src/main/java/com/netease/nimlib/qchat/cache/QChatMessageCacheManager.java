/*
 * Keeps a per-channel cache of the newest QChat message packets in memory and in the database, and
 * fills in reply and thread references between cached messages. Public enqueue methods post work
 * to one handler. There, incoming batches lose removed and duplicate packets and are grouped by
 * session key. Channels are then ranked by their latest times to choose which stay, and each kept
 * channel is trimmed to its newest messages, saved, and used to fill references that were missing
 * earlier. Updates, quick comments and clears take the same handler path, while the query reads
 * the same maps under the same lock.
 */
package com.netease.nimlib.qchat.cache;

import android.os.Handler;
import android.util.Pair;

import com.netease.nimlib.SdkContext;
import com.netease.nimlib.core.base.HandlerManager;
import com.netease.nimlib.log.core.base.LogHelper;
import com.netease.nimlib.push.packet.base.PacketProperty;
import com.netease.nimlib.sdk.qchat.model.QChatMessageCache;
import com.netease.nimlib.util.CollectionUtil;
import com.netease.nimlib.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Singleton cache of the newest QChat messages, at most MAX_CHANNEL channels with about
 * MAX_MESSAGE_PER_CHANNEL messages each, mirrored in the database by QChatMessageDBHelper. Every
 * change runs on the handler thread in the order it was posted; only queryCachedMessages reads
 * from the caller's thread. Both hold this instance's lock, so a query never sees a channel in the
 * middle of a change.
 */
public class QChatMessageCacheManager {
    /**
     * Once channelLastTimes holds more entries than this, partitionChannels evicts known channels
     * whose latest time ranks at this position or later.
     */
    private static final int MAX_CHANNEL = 100;
    /**
     * Limit passed to the merge in splitByLastTime; saveCacheItems merges with no limit, so the
     * channel size is held down by deleting the expired uuids afterwards.
     */
    private static final int MAX_MESSAGE_PER_CHANNEL = 20;
    /**
     * Read once at construction; when false, each public instance method returns at once, and
     * nothing is posted or loaded from the database.
     */
    private final boolean enabled;
    /**
     * Session key to items sorted newest first; a key missing here means the channel is not loaded
     * yet, and getChannelItems then reads it from the database.
     */
    private final Map<String, List<CacheItem>> channelMessages;
    /**
     * One handler, so posted changes run one after another in the order they were posted.
     */
    private final Handler handler;
    /**
     * Session key to the newest packet time seen for that channel; its size is what
     * partitionChannels compares with MAX_CHANNEL.
     */
    private final Map<String, Long> channelLastTimes;
    /**
     * Uuids that some cached item names as reply or thread without the referenced packet being
     * found; saving a message with such a uuid fills its referrers.
     */
    private final Set<String> missedUuids;

    private QChatMessageCacheManager() {
        this.enabled = SdkContext.getOptions().enabledQChatMessageCache;
        LogHelper.d("QChatMessageCacheManager", String.format("init QChatMessageCacheManager, enable: %s, MAX_CHANNEL=%s MAX_MESSAGE_PER_CHANNEL=%s", this.enabled, MAX_CHANNEL, MAX_MESSAGE_PER_CHANNEL));
        this.channelMessages = new ConcurrentHashMap<>();
        if (this.enabled) {
            this.handler = HandlerManager.getInstance().newHandler("QChatMessageCache");
            // Seeds the channel ranking from the database, so the MAX_CHANNEL limit also counts
            // channels cached in earlier sessions.
            this.channelLastTimes = QChatMessageDBHelper.queryChannelsLastTime();
            Set<String> missedReplyUuids = QChatMessageDBHelper.queryMissedReplyUuid();
            Set<String> missedThreadUuids = QChatMessageDBHelper.queryMissedThreadUuid();
            // capacity large enough to hold both sets without rehashing
            int capacity = ((missedThreadUuids.size() + missedReplyUuids.size()) << 2) / 3 + 1;
            this.missedUuids = new HashSet<>(capacity);
            this.missedUuids.addAll(missedReplyUuids);
            this.missedUuids.addAll(missedThreadUuids);
        } else {
            // Only keeps the final field assigned; a disabled instance returns before any post.
            this.handler = HandlerManager.getInstance().getDefaultHandler();
            this.channelLastTimes = new HashMap<>(0);
            this.missedUuids = new HashSet<>(0);
        }
    }

    /**
     * Newest first by key 7: negating Long.compare reverses the order, so for times 5 and 9 the
     * result is 1 and the packet with 9 sorts first.
     */
    private static int compareByTimeDesc(PacketProperty property, PacketProperty property2) {
        return -Long.compare(property.getLong(7), property2.getLong(7));
    }

    /**
     * Same newest-first order as compareByTimeDesc, applied to the packets held by cache items.
     */
    private static int compareCacheItems(CacheItem cacheItem, CacheItem cacheItem2) {
        PacketProperty property = cacheItem.getProperty();
        PacketProperty property2 = cacheItem2.getProperty();
        return -Long.compare(property.getLong(7), property2.getLong(7));
    }

    /**
     * Orders channel entries by latest time, newest first, so the leading MAX_CHANNEL entries are
     * the channels that may stay.
     */
    private static int compareEntriesByTime(Map.Entry<String, Long> entry, Map.Entry<String, Long> entry2) {
        return -Long.compare(entry.getValue(), entry2.getValue());
    }

    /**
     * Keeps the newest messages of a channel: returns the incoming messages that fit into the cache
     * and the uuids of cached messages that fall out of it.
     */
    private Pair<List<PacketProperty>, List<String>> splitByLastTime(long serverId, long channelId, List<PacketProperty> list) {
        if (CollectionUtil.isEmpty(list)) {
            return new Pair<>(new ArrayList<>(0), new ArrayList<>(0));
        }
        // Cached packets in stored newest-first order, merged against the incoming list, which
        // groupByChannel has already sorted the same way.
        ArrayList<PacketProperty> cachedProperties = CollectionUtil.transform(getChannelItems(serverId, channelId), true, QChatMessageCacheManager::getItemMessage);
        List<PacketProperty> merged = CollectionUtil.mergeSorted(list, cachedProperties, MAX_MESSAGE_PER_CHANNEL, (left, right) -> compareByTimeDesc(left, right));
        // The time of the last merged element is the cutoff; for example, with 15 cached and 10
        // incoming packets and a limit of 20, the time of the 20th becomes lastTime.
        long lastTime = CollectionUtil.isEmpty(merged) ? 0L : merged.get(merged.size() - 1).getLong(7);
        // Uses >=, so incoming packets at exactly the cutoff time are kept, which can leave a
        // channel slightly above MAX_MESSAGE_PER_CHANNEL items.
        List<PacketProperty> newerMessages = CollectionUtil.filter(list, property -> isNotOlderThan(lastTime, property));
        // Only cached packets strictly older than the cutoff yield a uuid, and the others yield
        // null; handleMessageBatch deletes these uuids after saving the newer items.
        ArrayList<String> expiredUuids = CollectionUtil.transform(cachedProperties, true, property -> getUuidBefore(lastTime, property));
        return new Pair<>(newerMessages, expiredUuids);
    }

    /**
     * Resolves the reply target (uuid at key 30) and the thread root (uuid at key 26) of a packet.
     * Each is searched first among the channel's cached items through findProperty, then in the
     * incoming batch. A side is null when its uuid is empty or nothing matches.
     */
    private Pair<PacketProperty, PacketProperty> findReferMessages(PacketProperty property, List<PacketProperty> list) {
        PacketProperty threadRefer = null;
        if (property == null) {
            return new Pair<>(null, null);
        }
        long serverId = property.getLong(1);
        long channelId = property.getLong(2);
        // Non-positive ids get no lookup, only an error log and two null references.
        if (serverId > 0L && channelId > 0L) {
            List<CacheItem> channelItems = getChannelItems(serverId, channelId);
            String replyUuid = property.getString(30);
            PacketProperty replyRefer;
            if (StringUtil.isNotEmpty(replyUuid)) {
                // Matches through CacheItem.findProperty, then takes the packet that findProperty
                // returns rather than the item's own packet.
                CacheItem replyItem = CollectionUtil.find(channelItems, item -> hasItemUuid(replyUuid, item));
                if (replyItem == null) {
                    replyRefer = null;
                } else {
                    replyRefer = replyItem.findProperty(replyUuid);
                }
                // Falls back to the incoming batch, so a reply and its target that arrive together
                // still link even though neither is cached yet.
                if (replyRefer == null) {
                    replyRefer = CollectionUtil.find(list, message -> hasSameUuid(replyUuid, message));
                }
            } else {
                replyRefer = null;
            }
            String threadUuid = property.getString(26);
            if (StringUtil.isNotEmpty(threadUuid)) {
                CacheItem threadItem = CollectionUtil.find(channelItems, item -> containsUuid(threadUuid, item));
                if (threadItem != null) {
                    threadRefer = threadItem.findProperty(threadUuid);
                }
                if (threadRefer == null) {
                    threadRefer = CollectionUtil.find(list, message -> matchesUuid(threadUuid, message));
                }
            }
            return new Pair<>(replyRefer, threadRefer);
        }
        LogHelper.e("QChatMessageCacheManager", String.format("find refer messages with invalid qchat server ID %s and qchat channel ID %s", serverId, channelId));
        return new Pair<>(null, null);
    }

    /**
     * Reverses buildSessionKey. "12_34" gives (12, 34), and "1_2_3" gives (1, 2) because later
     * parts are ignored. An empty key, a key without an underscore, or a non-numeric part such as
     * "a_34" gives null.
     */
    public static Pair<Long, Long> parseSessionKey(String sessionKey) {
        if (StringUtil.isEmpty(sessionKey)) {
            return null;
        }
        String[] parts = sessionKey.split("_");
        if (parts.length < 2) {
            return null;
        }
        long serverId;
        long channelId;
        try {
            serverId = Long.parseLong(parts[0]);
            channelId = Long.parseLong(parts[1]);
        } catch (Throwable e) {
            LogHelper.d("QChatMessageCacheManager", "invalid session key", e);
            return null;
        }
        return new Pair<>(serverId, channelId);
    }

    /**
     * Updates the last message times of the channels and returns the channels to cache
     * together with the channels evicted once more than MAX_CHANNEL are known.
     */
    private Pair<Set<String>, Set<String>> partitionChannels(Map<String, ArrayList<PacketProperty>> map) {
        HashSet<String> newChannels = new HashSet<>();
        HashSet<String> knownChannels = new HashSet<>();
        // Split first, because the loops below add new channels to channelLastTimes and could no
        // longer tell them apart from known ones.
        for (String sessionKey : map.keySet()) {
            if (this.channelLastTimes.containsKey(sessionKey)) {
                knownChannels.add(sessionKey);
                continue;
            }
            newChannels.add(sessionKey);
        }
        for (String sessionKey : knownChannels) {
            ArrayList<PacketProperty> list = map.get(sessionKey);
            Long lastTime = this.channelLastTimes.get(sessionKey);
            if (!CollectionUtil.isEmpty(list) && lastTime != null) {
                // Index 0 is the newest packet because groupByChannel sorted each list newest
                // first; the stored time only moves forward.
                long time = list.get(0).getLong(7);
                if (time > lastTime) {
                    this.channelLastTimes.put(sessionKey, time);
                }
                continue;
            }
            LogHelper.e("QChatMessageCacheManager", String.format("can not find channel %s from cache or new properties", sessionKey));
        }
        for (String sessionKey : newChannels) {
            ArrayList<PacketProperty> list = map.get(sessionKey);
            if (CollectionUtil.isEmpty(list)) {
                LogHelper.e("QChatMessageCacheManager", String.format("can not find channel %s new properties", sessionKey));
                continue;
            }
            long time = list.get(0).getLong(7);
            this.channelLastTimes.put(sessionKey, time);
        }
        // At or below the limit, every channel of the batch is kept and nothing is evicted.
        if (this.channelLastTimes.size() <= MAX_CHANNEL) {
            return new Pair<>(map.keySet(), new HashSet<>(0));
        }
        // Example with MAX_CHANNEL 100: 100 known channels plus one new channel give 101 entries.
        // Entries at indexes 0 to 99 are kept if they are in this batch. The entry at index 100 is
        // evicted unless it is new in this batch.
        ArrayList<Map.Entry<String, Long>> entries = new ArrayList<>(this.channelLastTimes.entrySet());
        CollectionUtil.sort(entries, QChatMessageCacheManager::compareEntriesByTime);
        HashSet<String> evictedChannels = new HashSet<>();
        HashSet<String> keptChannels = new HashSet<>();
        for (int i = 0; i < entries.size(); i++) {
            String key = entries.get(i).getKey();
            if (StringUtil.isEmpty(key)) {
                LogHelper.e("QChatMessageCacheManager", "null entry or empty session key in sorted last time entry list");
            } else if (i < MAX_CHANNEL && map.containsKey(key)) {
                keptChannels.add(key);
            } else if (i >= MAX_CHANNEL && !newChannels.contains(key)) {
                evictedChannels.add(key);
            }
        }
        // Only the ranking is updated here; handleMessages later calls deleteChannels to drop the
        // evicted channels' items and database rows.
        for (String sessionKey : evictedChannels) {
            this.channelLastTimes.remove(sessionKey);
        }
        return new Pair<>(keptChannels, evictedChannels);
    }

    /**
     * Builds the item for one incoming packet, with reply and thread resolved against the cache
     * and against the whole batch.
     */
    private CacheItem createCacheItem(List<PacketProperty> list, PacketProperty property) {
        Pair<PacketProperty, PacketProperty> referMessages = findReferMessages(property, list);
        return new CacheItem(property, referMessages.first, referMessages.second, null);
    }

    /**
     * The instance is built on the first call, when InstanceHolder loads; when enabled, the
     * constructor queries the database on that calling thread.
     */
    public static QChatMessageCacheManager getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * Matches on key 14, which handleQuickComments compares with a comment's key 3; a null item or
     * packet is logged and never matches.
     */
    private static boolean isSameMessageId(long messageId, CacheItem cacheItem) {
        if (cacheItem != null) {
            PacketProperty property = cacheItem.getProperty();
            if (property != null) {
                return messageId == property.getLong(14);
            }
        }
        LogHelper.e("QChatMessageCacheManager", "null property in cache");
        return false;
    }

    /**
     * Compares the uuid at key 13; Objects.equals makes two nulls count as equal.
     */
    private static boolean hasSameUuid(String uuid, PacketProperty property) {
        if (property == null) {
            return false;
        }
        return Objects.equals(property.getString(13), uuid);
    }

    private static boolean hasSameUuidItem(String uuid, CacheItem cacheItem) {
        if (cacheItem == null) {
            LogHelper.e("QChatMessageCacheManager", "null property in cache");
            return false;
        }
        PacketProperty property = cacheItem.getProperty();
        if (property == null) {
            LogHelper.e("QChatMessageCacheManager", "null property in cache");
            return false;
        }
        return Objects.equals(uuid, property.getString(13));
    }

    /**
     * Format is "serverId_channelId", for example 12 and 34 give "12_34"; parseSessionKey reverses
     * it.
     */
    public static String buildSessionKey(long serverId, long channelId) {
        return serverId + "_" + channelId;
    }

    /**
     * Returns the uuid only for packets strictly older than time, so a packet exactly at the
     * cutoff is never expired.
     */
    private static String getUuidBefore(long time, PacketProperty property) {
        if (property == null) {
            return null;
        }
        if (property.getLong(7) >= time) {
            return null;
        }
        return property.getString(13);
    }

    private static String getUuidOfItem(CacheItem cacheItem) {
        if (cacheItem == null) {
            return null;
        }
        PacketProperty property = cacheItem.getProperty();
        if (property == null) {
            return null;
        }
        return property.getString(13);
    }

    /**
     * Applies a quick comment to the cached item whose key 14 equals messageId, then writes that
     * item to the database. Ids of zero or less are ignored, and an id not in the channel is only
     * logged.
     */
    private void updateMessageById(long serverId, long channelId, long messageId, PacketProperty property) {
        String sessionKey = buildSessionKey(serverId, channelId);
        List<CacheItem> channelItems = getChannelItems(serverId, channelId);
        if (messageId <= 0L) {
            return;
        }
        int index = CollectionUtil.indexOf(channelItems, item -> isSameMessageId(messageId, item));
        if (index >= 0 && index < CollectionUtil.size(channelItems)) {
            CacheItem cacheItem = channelItems.get(index);
            cacheItem.updateQuickComment(property);
            channelItems.set(index, cacheItem);
            this.channelMessages.put(sessionKey, channelItems);
            QChatMessageDBHelper.updateMessage(cacheItem);
            return;
        }
        LogHelper.d("QChatMessageCacheManager", String.format("can not find element when updating comment. index is %s with %s cache in %s_%s)", index, CollectionUtil.size(channelItems), serverId, channelId));
    }

    /**
     * Finds the cached item by its own uuid and applies whichever of packet, reply and thread are
     * non-null, then saves the whole item. An empty uuid, or one not in the channel, changes
     * nothing.
     */
    private void updateMessageAndRefer(long serverId, long channelId, String uuid, PacketProperty property, PacketProperty reply, PacketProperty thread) {
        String sessionKey = buildSessionKey(serverId, channelId);
        List<CacheItem> channelItems = getChannelItems(serverId, channelId);
        if (StringUtil.isEmpty(uuid)) {
            return;
        }
        int index = CollectionUtil.indexOf(channelItems, item -> hasSameUuidItem(uuid, item));
        if (index >= 0 && index < CollectionUtil.size(channelItems)) {
            CacheItem cacheItem = channelItems.get(index);
            if (property != null) {
                cacheItem.updateProperty(property);
            }
            if (reply != null) {
                cacheItem.fillReply(reply);
            }
            if (thread != null) {
                cacheItem.fillThread(thread);
            }
            channelItems.set(index, cacheItem);
            this.channelMessages.put(sessionKey, channelItems);
            QChatMessageDBHelper.updateMessage(cacheItem);
            return;
        }
        LogHelper.e("QChatMessageCacheManager", String.format("can not find element when updating message and refer. index is %s with %s cache in %s_%s)", index, CollectionUtil.size(channelItems), serverId, channelId));
    }

    /**
     * A session key that fails to parse is skipped with a log, and the remaining channels are
     * still deleted.
     */
    private void deleteChannels(Collection<String> collection) {
        if (CollectionUtil.isEmpty(collection)) {
            return;
        }
        for (String sessionKey : collection) {
            Pair<Long, Long> sessionIds = parseSessionKey(sessionKey);
            if (sessionIds == null) {
                LogHelper.e("QChatMessageCacheManager", String.format("invalid sessionKey %s in deleting channel", sessionKey));
                continue;
            }
            deleteChannel(sessionIds.first, sessionIds.second);
        }
    }

    /**
     * Status values 1 and 2 are the ones the cache treats as removed; such packets are filtered
     * out of new batches and instead delete items or refresh references.
     */
    private boolean isRemovedStatus(int status) {
        return status == 1 || status == 2;
    }

    private static int compareMessageTimesDesc(PacketProperty property, PacketProperty property2) {
        return -Long.compare(property.getLong(7), property2.getLong(7));
    }

    private static PacketProperty getItemMessage(CacheItem cacheItem) {
        return cacheItem == null ? null : cacheItem.getProperty();
    }

    /**
     * Counterpart of getUuidBefore at the same cutoff, so every cached packet is either kept or
     * expired, never both.
     */
    private static boolean isNotOlderThan(long time, PacketProperty property) {
        return property != null && property.getLong(7) >= time;
    }

    private static boolean matchesUuid(String uuid, PacketProperty property) {
        if (property == null) {
            return false;
        }
        return Objects.equals(property.getString(13), uuid);
    }

    private static boolean hasUuidInCache(String uuid, CacheItem cacheItem) {
        if (cacheItem == null) {
            LogHelper.e("QChatMessageCacheManager", "null cache in caches");
            return false;
        }
        PacketProperty property = cacheItem.getProperty();
        if (property == null) {
            LogHelper.e("QChatMessageCacheManager", "null property in caches");
            return false;
        }
        return Objects.equals(uuid, property.getString(13));
    }

    /**
     * Predicate for removeIf: returns true to drop null packets and packets whose key 16 status
     * counts as removed, and collects only the latter into list.
     */
    private boolean collectIfRemoved(List<PacketProperty> list, PacketProperty property) {
        if (property == null) {
            return true;
        }
        boolean removed = isRemovedStatus(property.getInteger(16));
        if (removed) {
            list.add(property);
        }
        return removed;
    }

    /**
     * Merges the new items into the channel list newest first, and saves only the new items to the
     * database. It then records missing reply or thread uuids, and fills the referrers of any new
     * item whose own uuid was waiting in missedUuids.
     */
    private void saveCacheItems(long serverId, long channelId, List<CacheItem> list) {
        if (CollectionUtil.isEmpty(list)) {
            return;
        }
        String sessionKey = buildSessionKey(serverId, channelId);
        List<CacheItem> merged = CollectionUtil.mergeSorted(list, getChannelItems(serverId, channelId), Integer.MAX_VALUE, QChatMessageCacheManager::compareCacheItems);
        this.channelMessages.put(sessionKey, merged);
        QChatMessageDBHelper.saveMessages(list);
        for (CacheItem cacheItem : list) {
            if (cacheItem.isReplyMissed()) {
                this.missedUuids.add(cacheItem.getReplyUuid());
            }
            if (cacheItem.isThreadMissed()) {
                this.missedUuids.add(cacheItem.getThreadUuid());
            }
            String uuid = cacheItem.getUuid();
            // updateReferencedItems returns false for an empty uuid or non-positive ids, and then
            // the uuid stays in missedUuids for a later arrival.
            if (this.missedUuids.contains(uuid) && updateReferencedItems(cacheItem.getProperty())) {
                this.missedUuids.remove(uuid);
            }
        }
    }

    private static boolean hasItemUuid(String uuid, CacheItem cacheItem) {
        if (cacheItem == null) {
            return false;
        }
        return cacheItem.findProperty(uuid) != null;
    }

    /**
     * Empties both channel maps and the stored messages; missedUuids is left as it is.
     */
    private void clearAll() {
        this.channelLastTimes.clear();
        this.channelMessages.clear();
        QChatMessageDBHelper.clearMessages();
    }

    /**
     * A loaded channel keeps an empty list instead of losing its key, so getChannelItems does not
     * query the database for it again.
     */
    private void deleteChannel(long serverId, long channelId) {
        String sessionKey = buildSessionKey(serverId, channelId);
        this.channelLastTimes.remove(sessionKey);
        if (this.channelMessages.containsKey(sessionKey)) {
            this.channelMessages.put(sessionKey, new ArrayList<>(0));
        }
        QChatMessageDBHelper.deleteChannel(serverId, channelId);
    }

    /** Drops messages that are already cached or repeated within the list. */
    private void removeDuplicates(long serverId, long channelId, List<PacketProperty> list) {
        // Runs before splitByLastTime, so resent packets neither take slots in the merge nor get
        // saved twice.
        List<CacheItem> channelItems = getChannelItems(serverId, channelId);
        HashSet<String> cachedUuids = new HashSet<>(CollectionUtil.transform(channelItems, true, QChatMessageCacheManager::getUuidOfItem));
        // Sized like the set in the constructor: a list of 6 gives (6 << 2) / 3 + 1 = 9, and 9 ×
        // 0.75 = 6.75 still holds 6 entries without growing.
        HashSet<String> seenUuids = new HashSet<>((CollectionUtil.size(list) << 2) / 3 + 1);
        Iterator<PacketProperty> iterator = list.iterator();
        while (iterator.hasNext()) {
            String uuid = iterator.next().getString(13);
            // Keeps the first occurrence of each uuid in list order, which is the copy that sorts
            // newest.
            if (!cachedUuids.contains(uuid) && !seenUuids.contains(uuid)) {
                seenUuids.add(uuid);
                continue;
            }
            iterator.remove();
        }
    }

    /**
     * Chooses by how many database rows share the packet's uuid. With none and a status that is
     * not removed, the packet is new and goes through handleMessages. With rows and a removed
     * status, the item is deleted; with rows and any other status, its packet is replaced. In
     * every case except a new packet, referrers in the channel are refreshed afterwards.
     */
    private void handleMessage(PacketProperty property) {
        if (property == null) {
            return;
        }
        String uuid = property.getString(13);
        long serverId = property.getLong(1);
        long channelId = property.getLong(2);
        int status = property.getInteger(16);
        int uuidAmount = QChatMessageDBHelper.queryUuidAmount(uuid);
        boolean removed = isRemovedStatus(status);
        if (uuidAmount <= 0) {
            if (!removed) {
                handleMessages(CollectionUtil.listOf(property));
                return;
            }
        } else if (removed) {
            deleteMessagesByUuid(serverId, channelId, CollectionUtil.listOf(uuid));
        } else {
            updateMessageAndRefer(serverId, channelId, uuid, property, null, null);
        }
        updateReferencedItems(property);
    }

    private void handleMessages(List<PacketProperty> list) {
        ArrayList<PacketProperty> removedMessages = new ArrayList<>();
        // Drops null entries and removes messages with status 1 or 2 into removedMessages. This
        // changes the caller's list in place on the handler thread, so a list given to
        // enqueueMessages must not be reused.
        CollectionUtil.removeIf(list, property -> collectIfRemoved(removedMessages, property));
        // Each group is sorted newest first, which partitionChannels and splitByLastTime rely on.
        Map<String, ArrayList<PacketProperty>> byChannel = groupByChannel(list);
        Pair<Set<String>, Set<String>> keptAndEvicted = partitionChannels(byChannel);
        // Kept and evicted sets never overlap, so a channel evicted in this call is not stored
        // first.
        for (String sessionKey : keptAndEvicted.first) {
            handleMessageBatch(byChannel.get(sessionKey));
        }
        // Runs after the batches are saved, so items from this same batch also receive the removed
        // packets as references.
        for (PacketProperty removedMessage : removedMessages) {
            updateReferencedItems(removedMessage);
        }
        // Evicted channels are deleted last, which clears their lists, their ranking and their
        // database rows.
        deleteChannels(keptAndEvicted.second);
    }

    /**
     * Returns the same object typed as QChatMessageCache, so callers get the cached items
     * themselves.
     */
    private static QChatMessageCache toCache(CacheItem cacheItem) {
        return cacheItem;
    }

    private static boolean containsUuid(String uuid, CacheItem cacheItem) {
        if (cacheItem == null) {
            return false;
        }
        return cacheItem.findProperty(uuid) != null;
    }

    /**
     * Loads a channel from the database on first access and keeps the returned list, so later
     * changes edit that list in place; every reader and writer goes through here.
     */
    private List<CacheItem> getChannelItems(long serverId, long channelId) {
        String sessionKey = buildSessionKey(serverId, channelId);
        List<CacheItem> list = this.channelMessages.get(sessionKey);
        if (list == null) {
            list = QChatMessageDBHelper.queryMessages(serverId, channelId);
            this.channelMessages.put(sessionKey, list);
        }
        return list;
    }

    /**
     * Runs on the handler and holds the lock, so a concurrent query never sees the maps half
     * cleared.
     */
    private synchronized void postClearMessages() {
        LogHelper.d("QChatMessageCacheManager", "post clear messages");
        clearAll();
    }

    /**
     * Removes each cached item whose uuid is listed, and drops the channel from channelLastTimes
     * once it is empty so it stops counting toward MAX_CHANNEL. All given uuids are deleted from
     * the database, including ones not in memory.
     */
    private void deleteMessagesByUuid(long serverId, long channelId, List<String> list) {
        if (CollectionUtil.isEmpty(list)) {
            return;
        }
        String sessionKey = buildSessionKey(serverId, channelId);
        List<CacheItem> channelItems = getChannelItems(serverId, channelId);
        for (String uuid : list) {
            // Searches again for each uuid, because each removal shifts the later indexes.
            int index = CollectionUtil.indexOf(channelItems, item -> hasUuidInCache(uuid, item));
            if (index < 0) {
                continue;
            }
            channelItems.remove(index);
        }
        if (CollectionUtil.isEmpty(channelItems)) {
            this.channelLastTimes.remove(sessionKey);
        }
        this.channelMessages.put(sessionKey, channelItems);
        QChatMessageDBHelper.deleteMessages(list);
    }

    /**
     * Groups comments by session key and applies each one to the cached message whose key 14
     * equals the comment's key 3. Groups with an unparsable key or no entries are logged and
     * skipped.
     */
    private void handleQuickComments(List<PacketProperty> list) {
        if (CollectionUtil.isEmpty(list)) {
            return;
        }
        for (Map.Entry<String, ArrayList<PacketProperty>> entry : CollectionUtil.groupBy(list, true, QChatMessageCacheManager::getSessionKeyOfMessage).entrySet()) {
            String key = entry.getKey();
            Pair<Long, Long> sessionIds = parseSessionKey(key);
            if (sessionIds == null) {
                LogHelper.e("QChatMessageCacheManager", String.format("invalid sessionKey %s in handling quick comments", key));
            } else {
                long serverId = sessionIds.first;
                long channelId = sessionIds.second;
                if (CollectionUtil.isEmpty(entry.getValue())) {
                    LogHelper.e("QChatMessageCacheManager", String.format("invalid sessionKey %s in handling quick comments", key));
                    continue;
                }
                for (PacketProperty comment : entry.getValue()) {
                    updateMessageById(serverId, channelId, comment.getLong(3), comment);
                }
            }
        }
    }

    /**
     * Offers property to every cached item of its channel, as thread and as reply, and saves each
     * item that accepts it. Returns false for an empty uuid, non-positive ids or an empty channel,
     * and otherwise true even when no item took it.
     */
    private boolean updateReferencedItems(PacketProperty property) {
        if (property == null) {
            return false;
        }
        String uuid = property.getString(13);
        long serverId = property.getLong(1);
        long channelId = property.getLong(2);
        List<CacheItem> channelItems = getChannelItems(serverId, channelId);
        if (StringUtil.isEmpty(uuid) || serverId <= 0L || channelId <= 0L || CollectionUtil.isEmpty(channelItems)) {
            return false;
        }
        for (CacheItem cacheItem : channelItems) {
            if (cacheItem != null) {
                boolean threadFilled = cacheItem.fillThread(property);
                boolean replyFilled = cacheItem.fillReply(property);
                if (threadFilled || replyFilled) {
                    // Passes only the side that was just filled; updateMessageAndRefer looks the
                    // item up by uuid and saves it.
                    updateMessageAndRefer(serverId, channelId, cacheItem.getUuid(), null, replyFilled ? cacheItem.getReply() : null, threadFilled ? cacheItem.getThread() : null);
                }
            }
        }
        return true;
    }

    /**
     * Logs non-positive ids but still returns a key such as "0_5", so those packets form their own
     * group.
     */
    private static String getSessionKeyOfMessage(PacketProperty property) {
        if (property == null) {
            return null;
        }
        long serverId = property.getLong(1);
        long channelId = property.getLong(2);
        if (serverId <= 0L || channelId <= 0L) {
            LogHelper.e("QChatMessageCacheManager", String.format("received qchat message property with invalid server id: %s or channel id: %s", serverId, channelId));
        }
        return buildSessionKey(serverId, channelId);
    }

    private Map<String, ArrayList<PacketProperty>> groupByChannel(List<PacketProperty> list) {
        Map<String, ArrayList<PacketProperty>> grouped = CollectionUtil.groupBy(list, true, QChatMessageCacheManager::getPropertySessionKey);
        for (Map.Entry<String, ArrayList<PacketProperty>> entry : grouped.entrySet()) {
            CollectionUtil.sort(entry.getValue(), QChatMessageCacheManager::compareMessageTimesDesc);
        }
        return grouped;
    }

    /**
     * Same rule as getSessionKeyOfMessage, used to group incoming message batches.
     */
    private static String getPropertySessionKey(PacketProperty property) {
        if (property == null) {
            return null;
        }
        long serverId = property.getLong(1);
        long channelId = property.getLong(2);
        if (serverId <= 0L || channelId <= 0L) {
            LogHelper.e("QChatMessageCacheManager", String.format("received qchat message property with invalid server id: %s or channel id: %s", serverId, channelId));
        }
        return buildSessionKey(serverId, channelId);
    }

    /**
     * Ids come from the first packet, since groupByChannel put only packets with one session key
     * in this list. The batch is deduplicated and split at the channel's cutoff. The newer packets
     * are saved as items, and cached ones past the cutoff are deleted.
     */
    private void handleMessageBatch(List<PacketProperty> list) {
        if (CollectionUtil.isEmpty(list)) {
            return;
        }
        long serverId = list.get(0).getLong(1);
        long channelId = list.get(0).getLong(2);
        removeDuplicates(serverId, channelId, list);
        Pair<List<PacketProperty>, List<String>> newerAndExpired = splitByLastTime(serverId, channelId, list);
        List<PacketProperty> newerMessages = newerAndExpired.first;
        if (CollectionUtil.isNotEmpty(newerMessages)) {
            // Passes the whole deduplicated batch, so references can point to packets of the same
            // batch, even ones that fell past the cutoff.
            saveCacheItems(serverId, channelId, CollectionUtil.map(newerMessages, property -> createCacheItem(list, property)));
        }
        deleteMessagesByUuid(serverId, channelId, newerAndExpired.second);
    }

    /**
     * Each post method runs on the handler and holds the instance lock for the whole change, the
     * same lock queryCachedMessages takes.
     */
    private synchronized void postOnMessageCome(PacketProperty property) {
        LogHelper.d("QChatMessageCacheManager", "post on message come");
        handleMessages(CollectionUtil.listOf(property));
    }

    private synchronized void postOnQuickComments(List<PacketProperty> list) {
        LogHelper.d("QChatMessageCacheManager", "post on quick comments come");
        handleQuickComments(list);
    }

    private synchronized void postOnMessageUpdate(PacketProperty property) {
        LogHelper.d("QChatMessageCacheManager", "post on message update");
        handleMessage(property);
    }

    private synchronized void postOnMessagesCome(List<PacketProperty> list) {
        LogHelper.d("QChatMessageCacheManager", "post on messages come");
        handleMessages(list);
    }

    /**
     * Returns at once; the packet is handled later on the handler thread.
     */
    public void enqueueMessage(PacketProperty property) {
        if (!this.enabled) {
            return;
        }
        this.handler.post(() -> postOnMessageCome(property));
    }

    public void enqueueMessages(List<PacketProperty> list) {
        if (!this.enabled) {
            return;
        }
        this.handler.post(() -> postOnMessagesCome(list));
    }

    /**
     * Returns null while disabled, otherwise the channel's items. This may load the channel from
     * the database on the caller's thread, and waits while a posted change runs.
     */
    public synchronized List<QChatMessageCache> queryCachedMessages(long serverId, long channelId) {
        if (!this.enabled) {
            return null;
        }
        return CollectionUtil.transform(getChannelItems(serverId, channelId), true, QChatMessageCacheManager::toCache);
    }

    /**
     * Queued behind changes posted earlier, so those are applied before the clear.
     */
    public void clearCacheAsync() {
        if (!this.enabled) {
            return;
        }
        this.handler.post(() -> postClearMessages());
    }

    /**
     * Goes through handleMessage, which checks the database to decide whether the packet is new,
     * removed or changed.
     */
    public void enqueueMessageUpdate(PacketProperty property) {
        if (!this.enabled) {
            return;
        }
        this.handler.post(() -> postOnMessageUpdate(property));
    }

    public void enqueueQuickComments(List<PacketProperty> list) {
        if (!this.enabled) {
            return;
        }
        this.handler.post(() -> postOnQuickComments(list));
    }

    /**
     * The JVM creates INSTANCE once, when this class is first used, under its class initialization
     * lock.
     */
    public static class InstanceHolder {
        private static final QChatMessageCacheManager INSTANCE = new QChatMessageCacheManager();

        public static QChatMessageCacheManager getInstance() {
            return INSTANCE;
        }
    }
}
