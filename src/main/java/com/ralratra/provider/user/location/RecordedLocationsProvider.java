/*
 * Stores, per meeting start time, the coordinates recorded for the authorized user, and persists
 * them through FileBackedProvider in a hand-written binary layout. add and getAll work on an
 * in-memory map keyed by start time, which onOutputStreamOpened writes and onInputStreamOpened
 * rebuilds field by field. clear removes the lists of meetings the user took part in through an
 * approved participation intent that has a rating delta, and returns their points. The constructor
 * registers the instance with ClearingManager and CloseManager, and close only drops the singleton
 * reference.
 */
package com.ralratra.provider.user.location;

import android.content.Context;

import com.ralratra.helper.group.ClearingManager;
import com.ralratra.helper.group.CloseManager;
import com.ralratra.mixin.Clearable;
import com.ralratra.mixin.Closeable;
import com.ralratra.primaryObject.Meeting;
import com.ralratra.primaryObject.ParticipationIntent;
import com.ralratra.primaryObject.RatingDelta;
import com.ralratra.provider.AuthorizationInformationProvider;
import com.ralratra.provider.FileBackedProvider;
import com.ralratra.provider.meeting.MeetingsProvider;
import com.ralratra.provider.meeting.meta.participationIntent.ApprovedParticipationIntentsIdsProvider;
import com.ralratra.provider.meeting.meta.participationIntent.ParticipationIntentsProvider;
import com.ralratra.provider.rating.RatingDeltasProvider;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is a persistent map of meetings recorded locations of its corresponding authorized user
 * @see com.google.android.gms.maps.model.LatLng
 * @see com.ralratra.helper.group.ClearingManager
 * @see com.ralratra.helper.group.CloseManager
 * @see com.ralratra.mixin.Clearable
 * @see com.ralratra.mixin.Closeable
 * @see com.ralratra.primaryObject.Meeting
 * @see com.ralratra.primaryObject.ParticipationIntent
 * @see com.ralratra.primaryObject.RatingDelta
 * @see com.ralratra.provider.AuthorizationInformationProvider
 * @see com.ralratra.provider.FileBackedProvider
 * @see com.ralratra.provider.meeting.MeetingsProvider
 * @see com.ralratra.provider.meeting.meta.participationIntent.ApprovedParticipationIntentsIdsProvider
 * @see com.ralratra.provider.meeting.meta.participationIntent.ParticipationIntentsProvider
 * @see com.ralratra.provider.rating.RatingDeltasProvider
 */
public
class RecordedLocationsProvider
    extends FileBackedProvider
    implements Clearable<LatLng>
    ,          Closeable
{
    // in-class variables
    private static RecordedLocationsProvider instance;

    private Context applicationContext;

    /**
     * Keyed by meeting start time, not meeting id, so two meetings with the same start time share
     * one list; it has no field initializer on purpose, see the constructor.
     */
    private Map<Integer, List<LatLng> > cache;

    // in-class methods
    public
    static synchronized
    RecordedLocationsProvider getInstance(Context callerApplicationContext)
    {
        if(instance == null)
        {
            instance = new RecordedLocationsProvider(callerApplicationContext);
        }

        return instance;
    }

    public
    void add(int meetingStartTime, LatLng recordedLocation)
    {
        // Creates the list on the first use of a start time. For example, add(100, a) then
        // add(100, b) leaves one entry, 100 -> [a, b].
        List<LatLng> recordedLocationsList = cache.get(meetingStartTime);

        if(recordedLocationsList == null)
        {
            recordedLocationsList = new ArrayList<LatLng> ();

            cache.put(meetingStartTime, recordedLocationsList);
        }

        recordedLocationsList.add(recordedLocation);
    }

    public
    List<LatLng> getAll(int meetingStartTime)
    {
        // Returns the stored list itself, so changes made by the caller alter the cache; returns
        // null when nothing was recorded for that start time.
        return cache.get(meetingStartTime);
    }

    @Override
    protected
    String getName()
    {
        return "recordedLocations";
    }

    @Override
    protected
    void onInputStreamOpened(ObjectInputStream inputStream)
        throws IOException
        ,      ClassNotFoundException
    {
        // A new map replaces the previous content, so reading overwrites the cache rather than
        // merging into it.
        cache = new HashMap<Integer, List<LatLng> > ();

        // Layout: the entry count, then for each entry the start time, the point count and that
        // many latitude and longitude double pairs. For example, one meeting at 100 with two
        // points reads as 1, 100, 2, lat1, lng1, lat2, lng2, and this must match
        // onOutputStreamOpened exactly.
        int n = inputStream.readInt();

        for(int i = 0; i < n; ++i)
        {
            int meetingStartTime = inputStream.readInt();

            int m = inputStream.readInt();

            List<LatLng> recordedLocations = new ArrayList<LatLng> ();

            for(int j = 0; j < m; ++j)
            {
                double latitude = inputStream.readDouble();

                double longitude = inputStream.readDouble();

                recordedLocations.add(new LatLng(latitude, longitude));
            }

            cache.put(meetingStartTime, recordedLocations);
        }
    }

    @Override
    protected
    void onOutputStreamOpened(ObjectOutputStream outputStream)
        throws IOException
    {
        // Writes the layout onInputStreamOpened reads; entries come out in HashMap iteration
        // order, which reading does not rely on.
        outputStream.writeInt(cache.size());

        for(Map.Entry<Integer, List<LatLng> > entry : cache.entrySet())
        {
            outputStream.writeInt(entry.getKey());

            List<LatLng> recordedLocations = entry.getValue();

            outputStream.writeInt(recordedLocations.size());

            for(LatLng recordedLocation : recordedLocations)
            {
                outputStream.writeDouble(recordedLocation.latitude);

                outputStream.writeDouble(recordedLocation.longitude);
            }
        }
    }

    @Override
    public
    List<LatLng> clear()
    {
        // Matches are collected first and removed afterwards, because removing from cache while
        // iterating its keySet would throw ConcurrentModificationException.
        Map<Integer, List<LatLng> > clearedRecordedLocations = new HashMap<Integer, List<LatLng> > ();

        AuthorizationInformationProvider authorizationInformationProvider = AuthorizationInformationProvider.getInstance(applicationContext);

        MeetingsProvider meetingsProvider = MeetingsProvider.getInstance(applicationContext);

        ParticipationIntentsProvider participationIntentsProvider = ParticipationIntentsProvider.getInstance(applicationContext);

        ApprovedParticipationIntentsIdsProvider approvedParticipationIntentsIdsProvider = ApprovedParticipationIntentsIdsProvider.getInstance(applicationContext);

        RatingDeltasProvider ratingDeltasProvider = RatingDeltasProvider.getInstance(applicationContext);

        // Only the authorized user's intents count. An intent qualifies when its id is approved,
        // its meeting is known to MeetingsProvider, the meeting's start time is a cache key and a
        // rating delta exists for the intent id.
        for(ParticipationIntent participationIntent : participationIntentsProvider.getParticipationIntentsOf(authorizationInformationProvider.getAuthorizedUserId()))
        {
            int participationIntentId = participationIntent.getId();

            if(approvedParticipationIntentsIdsProvider.contains(participationIntentId))
            {
                int meetingId = participationIntent.getMeetingId();

                Meeting meeting = meetingsProvider.get(meetingId);

                if(meeting != null)
                {
                    // Linear scan for the meeting's start time among the keys; break ends it at
                    // the first match, since keys are unique, whether or not a rating delta was
                    // found.
                    for(int meetingStartTime : cache.keySet())
                    {
                        if(meeting.getStartTime() == meetingStartTime)
                        {
                            RatingDelta ratingDelta = ratingDeltasProvider.get(participationIntentId);

                            if(ratingDelta != null)
                            {
                                // Example: an approved intent whose meeting starts at 100 and has
                                // a rating delta moves 100 -> [a, b] here, while a meeting at 200
                                // without a delta stays cached.
                                clearedRecordedLocations.put(meetingStartTime, cache.get(meetingStartTime));
                            }

                            break;
                        }
                    }
                }
            }
        }

        for(int meetingStartTime : clearedRecordedLocations.keySet())
        {
            cache.remove(meetingStartTime);
        }

        // Flattens the removed lists into one list of points; which start time each point belonged
        // to is lost, and the order across meetings follows HashMap iteration.
        List<LatLng> clearedRecordedLocationsList = new ArrayList<LatLng> ();

        for(List<LatLng> clearedRecordedLocation : clearedRecordedLocations.values())
        {
            clearedRecordedLocationsList.addAll(clearedRecordedLocation);
        }

        return clearedRecordedLocationsList;
    }

    @Override
    public
    void close()
    {
        // Only the static reference is cleared, so the next getInstance runs the constructor again
        // and registers a new instance.
        instance = null;
    }

    // in-class constructors
    private
    RecordedLocationsProvider(Context callerApplicationContext)
    {
        super(callerApplicationContext);

        applicationContext = callerApplicationContext.getApplicationContext();

        // If onInputStreamOpened already filled cache during super(...), that map is kept; a field
        // initializer would run after super(...) and wipe it. Otherwise an empty map is created.
        if(cache == null)
        {
            cache = new HashMap<Integer, List<LatLng> > ();
        }

        ClearingManager.getInstance().add(this);

        CloseManager.getInstance().add(this);
    }
}
