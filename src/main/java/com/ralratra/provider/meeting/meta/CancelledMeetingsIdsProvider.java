package com.ralratra.provider.meeting.meta;

import android.content.Context;

import com.ralratra.helper.group.CloseManager;
import com.ralratra.mixin.Closeable;
import com.ralratra.provider.FileBackedProvider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Set;
import java.util.TreeSet;

public class CancelledMeetingsIdsProvider extends FileBackedProvider implements Closeable {
    private static CancelledMeetingsIdsProvider instance;
    private Set<Integer> cache;

    public static synchronized CancelledMeetingsIdsProvider getInstance(Context context) {
        if (CancelledMeetingsIdsProvider.instance == null) {
            CancelledMeetingsIdsProvider.instance = new CancelledMeetingsIdsProvider(context);
        }

        return CancelledMeetingsIdsProvider.instance;
    }

    public void add(int meetingId) {
        cache.add(meetingId);
    }

    public boolean contains(int meetingId) {
        return cache.contains(meetingId);
    }

    @Override
    protected String getName() {
        return "cancelledMeetings";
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
        CancelledMeetingsIdsProvider.instance = null;
    }

    private CancelledMeetingsIdsProvider(Context context) {
        super(context);

        // Keep a cache that was already read while the superclass was constructed
        if (cache == null) {
            cache = new TreeSet<>();
        }

        CloseManager.getInstance().add(this);
    }
}
