/*
 * Holds participation intents grouped by meeting id and serves lookups by intent id, by meeting
 * and user, by user, or by meeting. The map is persisted through FileBackedProvider's stream
 * hooks. If nothing usable was loaded, the constructor fetches the authorized user's intents from
 * the server on a worker thread. It then blocks until that request finishes and fills the map from
 * the JSON reply. The instance is created lazily under the class lock and registers with the close
 * group.
 */
package com.ralratra.provider.meeting.meta.participationIntent;

import android.content.Context;
import android.support.v4.util.Pair;

import com.ralratra.helper.group.CloseManager;
import com.ralratra.helper.web.HttpRequestHelper;
import com.ralratra.mixin.Closeable;
import com.ralratra.primaryObject.ParticipationIntent;
import com.ralratra.provider.AuthorizationInformationProvider;
import com.ralratra.provider.FileBackedProvider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParticipationIntentsProvider extends FileBackedProvider implements Closeable {
    private static ParticipationIntentsProvider instance;

    public static synchronized ParticipationIntentsProvider getInstance(Context context) {
        if (instance == null)
            instance = new ParticipationIntentsProvider(context);

        return instance;
    }

    /**
     * Maps a meeting id to the list of intents recorded for that meeting.
     */
    private Map<Integer, List<ParticipationIntent>> cache;

    /**
     * Creates the meeting's list on its first intent and then appends. No check is made for an
     * intent already in the list.
     */
    public void addParticipationIntent(ParticipationIntent participationIntent) {
        int meetingId = participationIntent.getMeetingId();

        if (!cache.containsKey(meetingId))
            cache.put(meetingId, new ArrayList<ParticipationIntent>());

        List<ParticipationIntent> participationIntents = cache.get(meetingId);

        participationIntents.add(participationIntent);
    }

    /**
     * Scans every meeting's list and returns the first intent with this id, or null if none
     * matches.
     */
    public ParticipationIntent getParticipationIntent(int participationIntentId) {
        for (List<ParticipationIntent> participationIntents : cache.values())
            for (ParticipationIntent participationIntent : participationIntents)
                if (participationIntent.getId() == participationIntentId)
                    return participationIntent;

        return null;
    }

    /**
     * Searches only the given meeting's list. It returns null both when the meeting has no list
     * and when no intent there belongs to the user.
     */
    public ParticipationIntent getParticipationIntent(int meetingId, int userId) {
        List<ParticipationIntent> participationIntents = cache.get(meetingId);

        if (participationIntents != null)
            for (ParticipationIntent participationIntent : participationIntents)
                if (participationIntent.getUserId() == userId)
                    return participationIntent;

        return null;
    }

    public List<ParticipationIntent> getParticipationIntentsOf(int userId) {
        List<ParticipationIntent> userParticipationIntents = new ArrayList<>();

        for (List<ParticipationIntent> participationIntents : cache.values())
            for (ParticipationIntent participationIntent : participationIntents)
                if (participationIntent.getUserId() == userId) {
                    userParticipationIntents.add(participationIntent);
                    // The break leaves only the current meeting's list, so the result holds at
                    // most one intent per meeting. When nothing matches, it is an empty list, not
                    // null.
                    break;
                }

        return userParticipationIntents;
    }

    public List<ParticipationIntent> getParticipationIntentsIn(int meetingId) {
        // Returns the stored list itself, or null for a meeting with no entries.
        return cache.get(meetingId);
    }

    @Override
    protected String getName() {
        return "participationIntents";
    }

    @SuppressWarnings({ "unchecked" })
    @Override
    protected void onInputStreamOpened(ObjectInputStream objectInputStream) throws IOException, ClassNotFoundException {
        // The cast requires the serialized object to be a ConcurrentHashMap, which is what a new
        // instance creates and onOutputStreamOpened writes.
        cache = (ConcurrentHashMap<Integer, List<ParticipationIntent>>)objectInputStream.readObject();
    }

    @Override
    protected void onOutputStreamOpened(ObjectOutputStream objectOutputStream) throws IOException {
        objectOutputStream.writeObject(cache);
    }

    @Override
    public void close() {
        instance = null;
    }

    private ParticipationIntentsProvider(Context context) {
        super(context);

        // Keeps a map loaded while super(context) ran. The field has no initializer, since one
        // would overwrite it after super() returns.
        if (cache == null)
            cache = new ConcurrentHashMap<>();

        // The server is queried only when nothing was loaded from storage or the loaded map was
        // empty.
        if (cache.isEmpty())
            initFromWeb(context);

        CloseManager.getInstance().add(this);
    }

    /**
     * Written by the worker thread and read after join, which guarantees the constructing thread
     * sees the value assigned in run().
     */
    private JSONObject jsonObject;

    private void initFromWeb(Context context) {
        AuthorizationInformationProvider authorizationInformationProvider = AuthorizationInformationProvider.getInstance(context);

        final int authorizedUserId = authorizationInformationProvider.getAuthorizedUserId();

        final List<Pair<String, String>> urlParameters = new ArrayList<>();

        // The user id is sent as a decimal string, alongside the stored authorization token.
        urlParameters.add(new Pair<>("a_u_i", "" + authorizedUserId));
        urlParameters.add(new Pair<>("a_t", authorizationInformationProvider.getAuthorizationToken()));

        // The request runs on a worker thread, but the caller waits for its result
        Thread thread = new Thread() {
            @Override
            public void run() {
                HttpRequestHelper httpRequestHelper = new HttpRequestHelper();
                jsonObject = httpRequestHelper.makeHttpRequest("get_participation_intents_of.php", "GET", urlParameters);
            }
        };

        thread.start();

        try {
            // If the wait is interrupted, execution continues with jsonObject as it stands, and a
            // null value leaves the cache empty.
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        try {
            if (jsonObject != null) {
                int serverResponseCode = jsonObject.getInt("s_r_c");

                // Only a response code of 0 is parsed. Any other code leaves the cache as it was.
                if (serverResponseCode == 0) {
                    JSONArray participationIntentsInJSON = jsonObject.getJSONArray("p_I");

                    for (int i = 0; i < participationIntentsInJSON.length(); i++) {
                        JSONObject participationIntentInJSON = participationIntentsInJSON.getJSONObject(i);
                        // The authorized user's id is written into each JSON object before it is
                        // handed to ParticipationIntent.
                        participationIntentInJSON.put("u_i", authorizedUserId);

                        ParticipationIntent participationIntent = new ParticipationIntent(participationIntentInJSON);

                        List<ParticipationIntent> participationIntents = new ArrayList<>();
                        participationIntents.add(participationIntent);

                        // put stores a fresh one-element list, replacing any list already held for
                        // that meeting id.
                        cache.put(participationIntent.getMeetingId(), participationIntents);
                    }
                }
            }
        } catch (JSONException e) {
            // JSON errors are only logged, and intents added before the failing element remain in
            // the cache.
            e.printStackTrace();
        }
    }
}
