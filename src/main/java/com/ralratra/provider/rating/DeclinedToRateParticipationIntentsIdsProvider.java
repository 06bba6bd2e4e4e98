/*
 * Remembers the ids of participation intents the user declined to rate, and keeps them across
 * restarts through FileBackedProvider's stream callbacks. The ids are held in a TreeSet, so adding
 * an existing id has no effect, and this class offers no way to remove one.
 */
package com.ralratra.provider.rating;

import android.content.Context;

import com.ralratra.helper.group.CloseManager;
import com.ralratra.mixin.Closeable;
import com.ralratra.provider.FileBackedProvider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Set;
import java.util.TreeSet;

public class DeclinedToRateParticipationIntentsIdsProvider extends FileBackedProvider implements Closeable {

    private static DeclinedToRateParticipationIntentsIdsProvider instance;
    private Set<Integer> cache;

    public static synchronized DeclinedToRateParticipationIntentsIdsProvider getInstance(Context context) {
        if (instance == null) {
            instance = new DeclinedToRateParticipationIntentsIdsProvider(context);
        }
        return instance;
    }

    public void add(int participationIntentId) {
        cache.add(participationIntentId);
    }

    public boolean contains(int participationIntentId) {
        return cache.contains(participationIntentId);
    }

    @Override
    protected String getName() {
        return "declinedToRateParticipationIntents";
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onInputStreamOpened(ObjectInputStream objectInputStream) throws IOException, ClassNotFoundException {
        // The cast expects a TreeSet, which is what onOutputStreamOpened writes, because cache is
        // only created as a TreeSet or read back as one.
        cache = (TreeSet<Integer>) objectInputStream.readObject();
    }

    @Override
    protected void onOutputStreamOpened(ObjectOutputStream objectOutputStream) throws IOException {
        objectOutputStream.writeObject(cache);
    }

    @Override
    public void close() {
        instance = null;
    }

    private DeclinedToRateParticipationIntentsIdsProvider(Context context) {
        super(context);
        // With no field initializer, a value set during super(context) is kept, since Java runs
        // initializers after the super call; otherwise an empty set is used.
        if (cache == null)
            cache = new TreeSet<>();

        CloseManager.getInstance().add(this);
    }
}
