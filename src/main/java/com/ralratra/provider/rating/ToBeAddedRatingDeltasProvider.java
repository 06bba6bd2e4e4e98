/*
 * Holds at most one pending rating delta per participation intent id, in a HashMap that
 * FileBackedProvider saves and restores through the two stream callbacks. add replaces any delta
 * already stored for the same intent, get returns null for an unknown id, and remove drops the
 * entry once it is no longer pending.
 */
package com.ralratra.provider.rating;

import android.content.Context;

import com.ralratra.helper.group.CloseManager;
import com.ralratra.mixin.Closeable;
import com.ralratra.primaryObject.RatingDelta;
import com.ralratra.provider.FileBackedProvider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

public class ToBeAddedRatingDeltasProvider extends FileBackedProvider implements Closeable {

    private static ToBeAddedRatingDeltasProvider instance;

    private Map<Integer, RatingDelta> cache;

    public static synchronized ToBeAddedRatingDeltasProvider getInstance(Context context) {
        if (instance == null) {
            instance = new ToBeAddedRatingDeltasProvider(context);
        }
        return instance;
    }

    public RatingDelta get(int participationIntentId) {
        return cache.get(participationIntentId);
    }

    public void add(RatingDelta ratingDelta) {
        cache.put(ratingDelta.getParticipationIntentId(), ratingDelta);
    }

    public void remove(int participationIntentId) {
        // Removing an id with no stored delta leaves the map unchanged.
        cache.remove(participationIntentId);
    }

    @Override
    protected String getName() {
        return "toBeAddedRatingDeltas";
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onInputStreamOpened(ObjectInputStream objectInputStream) throws IOException, ClassNotFoundException {
        // The cast expects a HashMap, which is what onOutputStreamOpened writes, since cache is
        // only created as a HashMap or read back as one.
        cache = (HashMap<Integer, RatingDelta>) objectInputStream.readObject();
    }

    @Override
    protected void onOutputStreamOpened(ObjectOutputStream objectOutputStream) throws IOException {
        objectOutputStream.writeObject(cache);
    }

    @Override
    public void close() {
        instance = null;
    }

    private ToBeAddedRatingDeltasProvider(Context context) {
        super(context);

        // cache has no field initializer, because Java runs initializers after super(context); a
        // map assigned during that call is kept, and an empty one is made only when none was
        // assigned.
        if (cache == null)
            cache = new HashMap<>();

        CloseManager.getInstance().add(this);
    }
}
