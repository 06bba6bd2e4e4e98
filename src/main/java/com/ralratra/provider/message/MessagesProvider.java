/*
 * Caches chat messages in memory by id and backs them with a SQLite messages table. New messages
 * enter the cache through add and wait in a queue until persist inserts them. getAll merges a
 * meeting's cached messages with that meeting's stored rows, and reads the table only once per
 * meeting. The constructor registers the instance with PersistenceManager and CloseManager. close
 * drops the instance, so the next getInstance builds a new one with an empty cache, queue and
 * loaded-meetings set.
 */
package com.ralratra.provider.message;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralratra.helper.DatabaseHelper;
import com.ralratra.helper.group.CloseManager;
import com.ralratra.helper.group.PersistenceManager;
import com.ralratra.mixin.Closeable;
import com.ralratra.mixin.Persistable;
import com.ralratra.primaryObject.Message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MessagesProvider implements Closeable, Persistable {

    private static MessagesProvider instance;

    /**
     * Every message this instance knows, whether it came through add or was read from the database
     * by getAll.
     */
    private Map<Integer, Message> cache;
    /**
     * Ids added since the last persist, in add order; an id added twice is queued twice.
     */
    private List<Integer> toBeAddedInPersistentStoreMessagesIds;
    /**
     * Meetings whose stored rows are already merged into cache, so getAll skips the query for
     * them.
     */
    private Set<Integer> storedMessagesLoadedMeetingsIds;

    private DatabaseHelper databaseHelper;


    public static synchronized MessagesProvider getInstance(Context context) {
        if (instance == null) {
            instance = new MessagesProvider(context);
        }
        return instance;
    }

    public void add(Message message) {
        int messageId = message.getId();
        cache.put(messageId, message);
        // Only the id is queued, so persist writes whatever message the cache holds for that id
        // when persist runs.
        toBeAddedInPersistentStoreMessagesIds.add(messageId);
    }

    public Message get(int messageId) {
        return cache.get(messageId);
    }

    /**
     * Returns cached messages of the meeting. The database is read on the first call for a meeting,
     * and its rows that are not cached yet are cached and returned too.
     */
    public Collection<Message> getAll(int meetingId) {
        List<Message> messages = new ArrayList<>();

        for (Message message : cache.values()) {
            if (message.getMeetingId() == meetingId)
                messages.add(message);
        }

        // Only the first call for a meeting queries the table; later calls rely on the cache
        // alone.
        if (!storedMessagesLoadedMeetingsIds.contains(meetingId)) {
            SQLiteDatabase database = databaseHelper.getReadableDatabase();
            String selection = String.format(" %s = ?", MESSAGE_MEETING_ID);
            String[] selectionArgs = {String.valueOf(meetingId)};
            Cursor cursor = database.query(MESSAGES_TABLE, null, selection, selectionArgs, null, null, null);
            // moveToFirst is false when no rows match; the meeting is still marked loaded below,
            // so an empty result is not queried again.
            if (cursor.moveToFirst()) {
                // Column positions are looked up once and reused for every row.
                int idIndex = cursor.getColumnIndex(MESSAGE_ID);
                int senderIdIndex = cursor.getColumnIndex(MESSAGE_SENDER_ID);
                int messageTextIndex = cursor.getColumnIndex(MESSAGE_TEXT);
                int creationTimeIndex = cursor.getColumnIndex(MESSAGE_CREATION_TIME);

                do {
                    int id = cursor.getInt(idIndex);
                    // A row whose id is already cached is skipped; if the cached message belongs
                    // to this meeting, the loop above already collected it, and it must not appear
                    // twice.
                    if (cache.containsKey(id))
                        continue;
                    int senderId = cursor.getInt(senderIdIndex);
                    String messageText = cursor.getString(messageTextIndex);
                    int creationTime = cursor.getInt(creationTimeIndex);

                    // The meeting id comes from the argument rather than the row, since the
                    // selection only returns rows with that meeting id.
                    Message message = new Message(id, meetingId, senderId, messageText, creationTime);
                    messages.add(message);
                    cache.put(message.getId(), message);
                } while (cursor.moveToNext());
            }
            cursor.close();
            storedMessagesLoadedMeetingsIds.add(meetingId);
        }

        return messages;
    }

    @Override
    public void persist() {
        SQLiteDatabase database = databaseHelper.getWritableDatabase();
        for (int messageId : toBeAddedInPersistentStoreMessagesIds) {
            // Each queued id still has its message in cache, because add puts the message there in
            // the same call that queues the id.
            addToPersistentMemory(cache.get(messageId), database);
        }
        // The queue is cleared only after the loop, so the next persist does not insert these rows
        // again.
        toBeAddedInPersistentStoreMessagesIds.clear();
    }

    @Override
    public void close() {
        instance = null;
    }

    protected MessagesProvider(Context context) {
        cache = new ConcurrentHashMap<>();
        toBeAddedInPersistentStoreMessagesIds = new ArrayList<>();
        storedMessagesLoadedMeetingsIds = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());

        // The application context is passed so the long-lived helper does not hold on to a
        // shorter-lived context.
        databaseHelper = DatabaseHelper.getInstance(context.getApplicationContext());

        PersistenceManager.getInstance().add(this);
        CloseManager.getInstance().add(this);
    }


    /**
     * These table and column names are shared by the query in getAll and the insert below.
     */
    private static final String MESSAGES_TABLE = "messages";

    private static final String MESSAGE_ID = "id";
    private static final String MESSAGE_SENDER_ID = "senderId";
    private static final String MESSAGE_MEETING_ID = "meetingId";
    private static final String MESSAGE_TEXT = "messageText";
    private static final String MESSAGE_CREATION_TIME = "creationTime";

    /**
     * Each message becomes one row, with all five columns taken from the message.
     */
    private void addToPersistentMemory(Message message, SQLiteDatabase database) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(MESSAGE_ID, message.getId());
        contentValues.put(MESSAGE_SENDER_ID, message.getSenderId());
        contentValues.put(MESSAGE_MEETING_ID, message.getMeetingId());
        contentValues.put(MESSAGE_TEXT, message.getText());
        contentValues.put(MESSAGE_CREATION_TIME, message.getCreationTime());
        database.insert(MESSAGES_TABLE, null, contentValues);
    }
}
