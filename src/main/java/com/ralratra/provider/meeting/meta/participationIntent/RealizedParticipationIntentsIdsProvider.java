/*
 * Keeps the set of participation intent ids marked as realized, persisted by FileBackedProvider
 * under its own name. The base class reads and writes the whole set through the two stream hooks.
 * Callers add ids, test membership, or take the whole set. The instance is created lazily under
 * the class lock and registers with the close group.
 */
package com.ralratra.provider.meeting.meta.participationIntent;

import android.content.Context;

import com.ralratra.helper.group.CloseManager;
import com.ralratra.mixin.Closeable;
import com.ralratra.provider.FileBackedProvider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

public class RealizedParticipationIntentsIdsProvider extends FileBackedProvider implements Closeable {
    private static RealizedParticipationIntentsIdsProvider instance;

    public static synchronized RealizedParticipationIntentsIdsProvider getInstance(Context context) {
        if (instance == null)
            instance = new RealizedParticipationIntentsIdsProvider(context);

        return instance;
    }

    /**
     * A TreeSet, so duplicate ids are ignored and iteration runs in ascending order.
     */
    private Set<Integer> cache;

    public void add(int participationIntentId) {
        cache.add(participationIntentId);
    }

    public boolean contains(int participationIntentId) {
        return cache.contains(participationIntentId);
    }

    public Collection<Integer> getAll() {
        // Returns the set itself rather than a copy, so callers see later additions and can also
        // change it.
        return cache;
    }

    @Override
    protected String getName() {
        // The base class uses this name to keep this provider's stored data separate from the
        // other file-backed providers.
        return "realizedParticipationIntents";
    }

    @SuppressWarnings({ "unchecked" })
    @Override
    protected void onInputStreamOpened(ObjectInputStream objectInputStream) throws IOException, ClassNotFoundException {
        // The cast requires the serialized object to be a TreeSet, which is the type the
        // constructor creates and onOutputStreamOpened writes.
        cache = (TreeSet<Integer>)objectInputStream.readObject();
    }

    @Override
    protected void onOutputStreamOpened(ObjectOutputStream objectOutputStream) throws IOException {
        objectOutputStream.writeObject(cache);
    }

    @Override
    public void close() {
        instance = null;
    }

    private RealizedParticipationIntentsIdsProvider(Context context) {
        super(context);

        // A set loaded while super(context) ran is kept. The field has no initializer, since one
        // would run after super() and discard the loaded set.
        if (cache == null)
            cache = new TreeSet<Integer>();

        CloseManager.getInstance().add(this);
    }
}
