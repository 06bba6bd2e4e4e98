/*
 * Keeps the set of participation intent ids marked as approved, persisted by FileBackedProvider
 * under its own name. The base class reads and writes the whole set through the two stream hooks,
 * and this class supplies only the set and its name. The instance is created lazily under the
 * class lock and registers with the close group.
 */
package com.ralratra.provider.meeting.meta.participationIntent;

import android.content.Context;

import com.ralratra.helper.group.CloseManager;
import com.ralratra.mixin.Closeable;
import com.ralratra.provider.FileBackedProvider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Set;
import java.util.TreeSet;

public class ApprovedParticipationIntentsIdsProvider extends FileBackedProvider implements Closeable {
    private static ApprovedParticipationIntentsIdsProvider instance;

    public static synchronized ApprovedParticipationIntentsIdsProvider getInstance(Context context) {
        if (instance == null)
            instance = new ApprovedParticipationIntentsIdsProvider(context);

        return instance;
    }

    /**
     * A TreeSet, so adding an id that is already present changes nothing.
     */
    private Set<Integer> cache;

    public void add(int participationIntentId) {
        cache.add(participationIntentId);
    }

    public boolean contains(int participationIntentId) {
        return cache.contains(participationIntentId);
    }

    @Override
    public void close() {
        instance = null;
    }

    @Override
    protected String getName() {
        // The base class uses this name to tell this provider's stored data apart from the other
        // file-backed providers.
        return "approvedParticipationIntents";
    }

    @SuppressWarnings({ "unchecked" })
    @Override
    protected void onInputStreamOpened(ObjectInputStream objectInputStream) throws IOException, ClassNotFoundException {
        // Replaces the cache with whatever set was serialized last.
        cache = (Set<Integer>)objectInputStream.readObject();
    }

    @Override
    protected void onOutputStreamOpened(ObjectOutputStream objectOutputStream) throws IOException {
        objectOutputStream.writeObject(cache);
    }

    private ApprovedParticipationIntentsIdsProvider(Context context) {
        super(context);

        // A set loaded while super(context) ran is kept. The field has no initializer, since one
        // would run after super() and overwrite the loaded set.
        if (cache == null)
            cache = new TreeSet<Integer>();

        CloseManager.getInstance().add(this);
    }
}
