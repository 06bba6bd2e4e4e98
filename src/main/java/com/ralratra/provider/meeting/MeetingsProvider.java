package com.ralratra.provider.meeting;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralratra.helper.DatabaseHelper;
import com.ralratra.helper.group.ClearingManager;
import com.ralratra.helper.group.CloseManager;
import com.ralratra.helper.group.PersistenceManager;
import com.ralratra.mixin.Clearable;
import com.ralratra.mixin.Closeable;
import com.ralratra.mixin.Persistable;
import com.ralratra.primaryObject.Meeting;
import com.ralratra.primaryObject.ParticipationIntent;
import com.ralratra.provider.AuthorizationInformationProvider;
import com.ralratra.provider.meeting.meta.participationIntent.ParticipationIntentsProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MeetingsProvider implements Clearable<Meeting>, Closeable, Persistable {
    private static MeetingsProvider instance;
    private Map<Integer, Meeting> cache;
    private Context applicationContext;
    private int authorizedUserId;
    private List<Integer> toBeAddedInPersistentStoreMeetingsIds;
    private List<Integer> toBeRemovedFromPersistentStoreMeetingsIds;
    private DatabaseHelper databaseHelper;

    public static synchronized MeetingsProvider getInstance(Context context) {
        if (MeetingsProvider.instance == null) {
            MeetingsProvider.instance = new MeetingsProvider(context);
        }

        return MeetingsProvider.instance;
    }

    public void add(Meeting meeting) {
        int meetingId = meeting.getId();
        cache.put(meetingId, meeting);
        if (!toBeAddedInPersistentStoreMeetingsIds.contains(meetingId)) {
            toBeAddedInPersistentStoreMeetingsIds.add(meetingId);
        }
    }

    public void remove(Meeting meeting) {
        int meetingId = meeting.getId();
        cache.remove(meetingId);
        toBeAddedInPersistentStoreMeetingsIds.remove((Integer) meetingId);
        toBeRemovedFromPersistentStoreMeetingsIds.add(meetingId);
    }

    public Meeting get(int meetingId) {
        return cache.get(meetingId);
    }

    public Collection<Meeting> getAll() {
        return cache.values();
    }

    @Override
    public void persist() {
        SQLiteDatabase database = databaseHelper.getWritableDatabase();

        for (int meetingId : toBeAddedInPersistentStoreMeetingsIds) {
            Meeting meeting = cache.get(meetingId);
            addToPersistentMemory(meeting, database);
        }
        toBeAddedInPersistentStoreMeetingsIds.clear();

        for (int meetingId : toBeRemovedFromPersistentStoreMeetingsIds) {
            removeFromPersistentMemory(meetingId, database);
        }
        toBeRemovedFromPersistentStoreMeetingsIds.clear();
    }

    @Override
    public List<Meeting> clear() {
        List<Meeting> clearedMeetings = new ArrayList<>();
        ParticipationIntentsProvider participationIntentsProvider = ParticipationIntentsProvider
                .getInstance(applicationContext);

        for (Meeting meeting : cache.values()) {
            ParticipationIntent participationIntent = participationIntentsProvider.getParticipationIntent(meeting.getId(), authorizedUserId);

            if (meeting.isExpired() && participationIntent == null) {
                clearedMeetings.add(meeting);
            }
        }

        for (Meeting meeting : clearedMeetings) {
            remove(meeting);
        }

        return clearedMeetings;
    }

    @Override
    public void close() {
        MeetingsProvider.instance = null;
    }

    private MeetingsProvider(Context context) {
        applicationContext = context.getApplicationContext();
        authorizedUserId = AuthorizationInformationProvider.getInstance(applicationContext).getAuthorizedUserId();

        databaseHelper = DatabaseHelper.getInstance(applicationContext);

        cache = new ConcurrentHashMap<>();
        initCache();

        toBeAddedInPersistentStoreMeetingsIds = new ArrayList<>();
        toBeRemovedFromPersistentStoreMeetingsIds = new ArrayList<>();

        PersistenceManager.getInstance().add(this);
        ClearingManager.getInstance().add(this);
        CloseManager.getInstance().add(this);
    }

    private void initCache() {
        SQLiteDatabase database = databaseHelper.getReadableDatabase();

        Cursor cursor = database.query("meetings", null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            final int idIndex = cursor.getColumnIndex("id");
            final int submitterIdIndex = cursor.getColumnIndex("submitter");
            final int detailsIndex = cursor.getColumnIndex("details");
            final int activityIdIndex = cursor.getColumnIndex("activityId");
            final int latitudeIndex = cursor.getColumnIndex("placeLatitude");
            final int longitudeIndex = cursor.getColumnIndex("placeLongitude");
            final int requiredCompanionsCountIndex = cursor.getColumnIndex("neededCompanionsCount");
            final int startTimeIndex = cursor.getColumnIndex("startTime");
            final int creationTimeIndex = cursor.getColumnIndex("creationTime");

            do {
                final int id = cursor.getInt(idIndex);
                final int submitterId = cursor.getInt(submitterIdIndex);
                final String details = cursor.getString(detailsIndex);
                final int activityId = cursor.getInt(activityIdIndex);
                final double latitude = cursor.getDouble(latitudeIndex);
                final double longitude = cursor.getDouble(longitudeIndex);
                final int requiredCompanionsCount = cursor.getInt(requiredCompanionsCountIndex);
                final int startTime = cursor.getInt(startTimeIndex);
                final int creationTime = cursor.getInt(creationTimeIndex);

                Meeting meeting = new Meeting(id, submitterId, details, activityId,
                        latitude, longitude, requiredCompanionsCount, creationTime, startTime);

                cache.put(id, meeting);
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    private void addToPersistentMemory(Meeting meeting, SQLiteDatabase database) {
        ContentValues values = new ContentValues();

        final int id = meeting.getId();
        final int submitterId = meeting.getSubmitterId();
        final int activityId = meeting.getActivityId();
        final String details = meeting.getDetails();
        final double latitude = meeting.getPlaceLatitude();
        final double longitude = meeting.getPlaceLongitude();
        final int requiredCompanionsCount = meeting.getNeededCompanionsCount();
        final int startTime = meeting.getStartTime();
        final int creationTime = meeting.getCreationTime();

        values.put("id", id);
        values.put("submitter", submitterId);
        values.put("activityId", activityId);
        values.put("details", details);
        values.put("placeLatitude", latitude);
        values.put("placeLongitude", longitude);
        values.put("neededCompanionsCount", requiredCompanionsCount);
        values.put("startTime", startTime);
        values.put("creationTime", creationTime);

        database.insert("meetings", null, values);
    }

    private void removeFromPersistentMemory(int meetingId, SQLiteDatabase database) {
        database.delete("meetings", "id = " + meetingId,
                null);
    }
}
