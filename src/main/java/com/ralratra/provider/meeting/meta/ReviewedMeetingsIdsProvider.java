package com.ralratra.provider.meeting.meta;

import android.content.Context;

import com.ralratra.helper.group.ClearingManager;
import com.ralratra.helper.group.CloseManager;
import com.ralratra.mixin.Clearable;
import com.ralratra.mixin.Closeable;
import com.ralratra.primaryObject.Meeting;
import com.ralratra.provider.FileBackedProvider;
import com.ralratra.provider.meeting.MeetingsProvider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ReviewedMeetingsIdsProvider extends FileBackedProvider implements Clearable<Integer>, Closeable {
    private static ReviewedMeetingsIdsProvider instance;
    private Set<Integer> cache;
    private Context applicationContext;

    public static synchronized ReviewedMeetingsIdsProvider getInstance(Context context) {
        if (ReviewedMeetingsIdsProvider.instance == null) {
            ReviewedMeetingsIdsProvider.instance = new ReviewedMeetingsIdsProvider(context);
        }

        return ReviewedMeetingsIdsProvider.instance;
    }

    public void add(int meetingId) {
        cache.add(meetingId);
    }

    public boolean contains(int meetingId) {
        return cache.contains(meetingId);
    }

    @Override
    protected String getName() {
        return "reviewedMeetings";
    }

    @Override
    protected void onInputStreamOpened(ObjectInputStream objectInputStream) throws IOException, ClassNotFoundException {
        cache = (TreeSet<Integer>) objectInputStream.readObject();
    }

    @Override
    protected void onOutputStreamOpened(ObjectOutputStream objectOutputStream) throws IOException {
        objectOutputStream.writeObject(cache);
    }

    @Override
    public void close() {
        ReviewedMeetingsIdsProvider.instance = null;
    }

    @Override
    public List<Integer> clear() {
        List<Integer> clearedMeetingsIds = new ArrayList<>();
        MeetingsProvider meetingsProvider = MeetingsProvider.getInstance(applicationContext);

        for (int meetingId : cache) {
            Meeting meeting = meetingsProvider.get(meetingId);

            if (meeting == null) {
                clearedMeetingsIds.add(meetingId);
            }
        }

        for (int clearedMeetingsId : clearedMeetingsIds) {
            cache.remove(clearedMeetingsId);
        }

        return clearedMeetingsIds;
    }

    private ReviewedMeetingsIdsProvider(Context context) {
        super(context);
        applicationContext = context.getApplicationContext();

        // Keep a cache that was already read while the superclass was constructed
        if (cache == null) {
            cache = new TreeSet<>();
        }

        CloseManager.getInstance().add(this);
        ClearingManager.getInstance().add(this);
    }
}
