/*
 * Persists cached messages in one SQLite table. The link fields are copied out of each message
 * into plain columns (server id, channel id, time, reply and thread uuids) so queries can filter
 * and sort on them without parsing JSON. Reads rebuild CacheItems from the JSON columns alone. The
 * database is opened lazily from SdkContext's context, so SdkContext.init must have run before the
 * first call.
 */
package com.netease.nimlib.qchat.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.netease.nimlib.SdkContext;
import com.netease.nimlib.log.core.base.LogHelper;
import com.netease.nimlib.push.packet.base.PacketProperty;
import com.netease.nimlib.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The cached messages in SQLite, one row per uuid. Message, reply, thread and quick comment are
 * stored as JSON of their tag maps.
 */
public class QChatMessageDBHelper {
    private static final String TAG = "QChatMessageDBHelper";
    private static final String TABLE = "qchat_message";
    private static SQLiteOpenHelper openHelper;

    private static synchronized SQLiteDatabase getDatabase() {
        if (openHelper == null) {
            openHelper = new SQLiteOpenHelper(SdkContext.getContext(), "qchat_message_cache.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    // uuid is the primary key, so each row is identified by the message's tag 13.
                    db.execSQL("CREATE TABLE " + TABLE + " (uuid TEXT PRIMARY KEY, server_id INTEGER, channel_id INTEGER, time INTEGER, reply_uuid TEXT, thread_uuid TEXT, message TEXT, reply TEXT, thread TEXT, quick_comment TEXT)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        return openHelper.getWritableDatabase();
    }

    public static void saveMessages(List<CacheItem> items) {
        SQLiteDatabase db = getDatabase();
        // All inserts commit together; if one throws, endTransaction rolls back because
        // setTransactionSuccessful was never reached.
        db.beginTransaction();
        try {
            for (CacheItem item : items) {
                // With CONFLICT_REPLACE, saving an item whose uuid is already stored replaces the
                // whole row with the new item's values, including any filled reply or thread.
                db.insertWithOnConflict(TABLE, null, toValues(item), SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public static void updateMessage(CacheItem item) {
        // Only rewrites an existing row; an item whose uuid is not stored changes nothing.
        getDatabase().update(TABLE, toValues(item), "uuid = ?", new String[]{item.getUuid()});
    }

    public static void deleteMessages(List<String> uuids) {
        SQLiteDatabase db = getDatabase();
        // All-or-nothing, as in saveMessages; uuids that are not stored delete nothing.
        db.beginTransaction();
        try {
            for (String uuid : uuids) {
                db.delete(TABLE, "uuid = ?", new String[]{uuid});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public static void deleteChannel(long serverId, long channelId) {
        getDatabase().delete(TABLE, "server_id = ? AND channel_id = ?", new String[]{String.valueOf(serverId), String.valueOf(channelId)});
    }

    public static void clearMessages() {
        // A null where clause deletes every row.
        getDatabase().delete(TABLE, null, null);
    }

    /**
     * The channel's messages, newest first, in a list the caller may change.
     */
    public static List<CacheItem> queryMessages(long serverId, long channelId) {
        ArrayList<CacheItem> items = new ArrayList<>();
        // The projection order fixes the cursor indexes 0 to 3 read below, and time DESC puts the
        // newest message first.
        try (Cursor cursor = getDatabase().query(TABLE, new String[]{"message", "reply", "thread", "quick_comment"}, "server_id = ? AND channel_id = ?", new String[]{String.valueOf(serverId), String.valueOf(channelId)}, null, null, "time DESC")) {
            while (cursor.moveToNext()) {
                // A null column gives a null part, so a reply or thread that was never filled
                // stays null in the item.
                items.add(new CacheItem(fromJson(cursor.getString(0)), fromJson(cursor.getString(1)), fromJson(cursor.getString(2)), fromJson(cursor.getString(3))));
            }
        }
        return items;
    }

    public static int queryUuidAmount(String uuid) {
        if (StringUtil.isEmpty(uuid)) {
            return 0;
        }
        // The result is at most 1, since uuid is the primary key; an empty uuid returns 0 without
        // a query.
        return (int) DatabaseUtils.queryNumEntries(getDatabase(), TABLE, "uuid = ?", new String[]{uuid});
    }

    /**
     * Session key of each stored channel -> the time of its newest message, in a map the caller may
     * change.
     */
    public static Map<String, Long> queryChannelsLastTime() {
        HashMap<String, Long> lastTimes = new HashMap<>();
        // One row per server and channel pair, carrying the largest time among that pair's
        // messages.
        try (Cursor cursor = getDatabase().rawQuery("SELECT server_id, channel_id, MAX(time) FROM " + TABLE + " GROUP BY server_id, channel_id", null)) {
            while (cursor.moveToNext()) {
                // Keys are built by QChatMessageCacheManager.buildSessionKey, so lookups must
                // build their keys the same way.
                lastTimes.put(QChatMessageCacheManager.buildSessionKey(cursor.getLong(0), cursor.getLong(1)), cursor.getLong(2));
            }
        }
        return lastTimes;
    }

    /**
     * Reply uuids that are given but whose message is not stored with them.
     */
    public static Set<String> queryMissedReplyUuid() {
        return queryMissedUuid("reply_uuid", "reply");
    }

    /**
     * Thread uuids that are given but whose message is not stored with them.
     */
    public static Set<String> queryMissedThreadUuid() {
        return queryMissedUuid("thread_uuid", "thread");
    }

    private static Set<String> queryMissedUuid(String uuidColumn, String propertyColumn) {
        HashSet<String> uuids = new HashSet<>();
        // In SQL a NULL link column also fails the != '' test, so only rows with a non-empty link
        // and no stored linked message are returned; DISTINCT merges rows that share one missing
        // uuid.
        try (Cursor cursor = getDatabase().rawQuery("SELECT DISTINCT " + uuidColumn + " FROM " + TABLE + " WHERE " + uuidColumn + " != '' AND " + propertyColumn + " IS NULL", null)) {
            while (cursor.moveToNext()) {
                uuids.add(cursor.getString(0));
            }
        }
        return uuids;
    }

    /**
     * Tags 1, 2 and 7 of the main message fill server_id, channel_id and time, and an absent tag
     * is stored as 0.
     */
    private static ContentValues toValues(CacheItem item) {
        PacketProperty property = item.getProperty();
        ContentValues values = new ContentValues();
        values.put("uuid", item.getUuid());
        values.put("server_id", property.getLong(1));
        values.put("channel_id", property.getLong(2));
        values.put("time", property.getLong(7));
        values.put("reply_uuid", item.getReplyUuid());
        values.put("thread_uuid", item.getThreadUuid());
        values.put("message", toJson(property));
        values.put("reply", toJson(item.getReply()));
        values.put("thread", toJson(item.getThread()));
        values.put("quick_comment", toJson(item.getQuickComment()));
        return values;
    }

    private static String toJson(PacketProperty property) {
        if (property == null) {
            return null;
        }
        Map<String, String> tags = new HashMap<>();
        // JSON object keys are strings, so tag 13 with value "a" becomes {"13":"a"}; fromJson
        // parses the keys back to ints.
        for (Map.Entry<Integer, String> entry : property.getTags().entrySet()) {
            tags.put(String.valueOf(entry.getKey()), entry.getValue());
        }
        return new JSONObject(tags).toString();
    }

    private static PacketProperty fromJson(String json) {
        // Null in gives null out, matching toJson, so a reply column that was never filled reads
        // back as null.
        if (json == null) {
            return null;
        }
        PacketProperty property = new PacketProperty();
        try {
            JSONObject object = new JSONObject(json);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                property.put(Integer.parseInt(key), object.getString(key));
            }
        } catch (JSONException e) {
            LogHelper.e(TAG, "invalid stored message " + json);
        }
        return property;
    }
}
