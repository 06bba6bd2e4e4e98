/*
 * Keeps the highest downloaded meeting id and, per meeting id, the highest downloaded message id
 * and participation intent id, persisted through FileBackedProvider. Setters and getters work on
 * memory. onOutputStreamOpened writes the meeting id as an int and the two maps as serialized
 * objects, and onInputStreamOpened reads them back in the same order. Getters return 0 for a
 * meeting with no stored value, the same as a stored 0.
 */
package com.ralratra.provider.web;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * This singleton class is a persistent store of information about most recent downloads of meetings, messages and participation intents
 * @see com.ralratra.helper.group.CloseManager
 */
public
class DownloadStateProvider
    extends ClientServerPeriodicInteractionStateProvider
{
    // in-class variables
    private static DownloadStateProvider instance;

    /**
     * 0 until it is set or read from storage.
     */
    private int maximumDownloadedMeetingId;

    private Map<Integer, Integer> maximumDownloadedMessageIds;

    private Map<Integer, Integer> maximumDownloadedParticipationIntentsIds;

    // in-class methods
    public
    static synchronized
    DownloadStateProvider getInstance(Context callerApplicationContext)
    {
        if(instance == null)
        {
            instance = new DownloadStateProvider(callerApplicationContext);
        }

        return instance;
    }

    public
    void setMaximumDownloadedMeetingId(int callerMaximumDownloadedMeetingId)
    {
        maximumDownloadedMeetingId = callerMaximumDownloadedMeetingId;
    }

    public
    int getMaximumDownloadedMeetingId()
    {
        return maximumDownloadedMeetingId;
    }

    public
    void setMaximumDownloadedMessageId(int callerMaximumDownloadedMessageId, int meetingId)
    {
        // Overwrites unconditionally, so a smaller id replaces a larger one already stored.
        maximumDownloadedMessageIds.put(meetingId, callerMaximumDownloadedMessageId);
    }

    public
    int getMaximumDownloadedMessageId(int meetingId)
    {
        // Example: with {5 -> 42} stored, meeting 5 gives 42 and meeting 6 gives 0.
        int result = 0;

        if(maximumDownloadedMessageIds.containsKey(meetingId))
        {
            result = maximumDownloadedMessageIds.get(meetingId);
        }

        return result;
    }

    public
    void setMaximumDownloadedParticipationIntentId(int callerMaximumDownloadedParticipationIntentId, int meetingId)
    {
        maximumDownloadedParticipationIntentsIds.put(meetingId, callerMaximumDownloadedParticipationIntentId);
    }

    public
    int getMaximumDownloadedParticipationIntentId(int meetingId)
    {
        int result = 0;

        if(maximumDownloadedParticipationIntentsIds.containsKey(meetingId))
        {
            result = maximumDownloadedParticipationIntentsIds.get(meetingId);
        }

        return result;
    }

    @Override
    protected
    String getName()
    {
        return "downloadState";
    }

    @Override
    protected
    void onInputStreamOpened(ObjectInputStream inputStream)
        throws IOException
        ,      ClassNotFoundException
    {
        maximumDownloadedMeetingId = inputStream.readInt();

        // Unchecked casts; the maps are read in the order they were written, messages first, so
        // swapping them would silently exchange their contents.
        maximumDownloadedMessageIds = (Map<Integer, Integer>) inputStream.readObject();

        maximumDownloadedParticipationIntentsIds = (Map<Integer, Integer>) inputStream.readObject();
    }

    @Override
    protected
    void onOutputStreamOpened(ObjectOutputStream outputStream)
        throws IOException
    {
        outputStream.writeInt(maximumDownloadedMeetingId);

        outputStream.writeObject(maximumDownloadedMessageIds);

        outputStream.writeObject(maximumDownloadedParticipationIntentsIds);
    }

    @Override
    public
    void close()
    {
        instance = null;
    }

    // in-class constructors
    private
    DownloadStateProvider(Context callerApplicationContext)
    {
        super(callerApplicationContext);

        // Both maps are created together when the messages map is still null, so maps already set
        // by onInputStreamOpened during super(...) are kept.
        if(maximumDownloadedMessageIds == null)
        {
            maximumDownloadedMessageIds = new HashMap<Integer, Integer> ();

            maximumDownloadedParticipationIntentsIds = new HashMap<Integer, Integer> ();
        }
    }
}
