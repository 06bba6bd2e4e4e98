/*
 * Fetches each user's rating deltas from the server on demand and caches them by user id, in a map
 * shared with a MapTrimmer that is driven by memory-trim callbacks. A lookup by participation
 * intent first resolves the intent to its user through ParticipationIntentsProvider, then searches
 * that user's cached or freshly fetched list. The authorized user id and token are read once, when
 * the singleton is built; close drops the instance, so the next getInstance reads them again.
 */
package com.ralratra.provider.rating;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.util.Pair;

import com.ralratra.helper.group.CloseManager;
import com.ralratra.helper.group.MemoryTrimManager;
import com.ralratra.helper.memory.MapTrimmer;
import com.ralratra.helper.web.HttpRequestHelper;
import com.ralratra.mixin.Closeable;
import com.ralratra.primaryObject.ParticipationIntent;
import com.ralratra.primaryObject.RatingDelta;
import com.ralratra.provider.AuthorizationInformationProvider;
import com.ralratra.provider.meeting.meta.participationIntent.ParticipationIntentsProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RatingDeltasProvider implements ComponentCallbacks2, Closeable {

    private static RatingDeltasProvider instance;

    /**
     * Maps a user id to that user's deltas. A failed fetch leaves no entry, and the stored list is
     * the same object getAll returns, so appends made through add show up in later reads.
     */
    private Map<Integer, List<RatingDelta>> cache;
    private MapTrimmer<Integer, List<RatingDelta>> mapTrimmer;

    private ParticipationIntentsProvider participationIntentsProvider;

    private int authorizedUserId;
    private String authorizationToken;

    public static synchronized RatingDeltasProvider getInstance(Context context) {
        if (instance == null) {
            instance = new RatingDeltasProvider(context);
        }
        return instance;
    }

    public void add(RatingDelta ratingDelta) {
        ParticipationIntent participationIntent = participationIntentsProvider.getParticipationIntent(ratingDelta.getParticipationIntentId());
        // getAll may fetch from the server; the delta is appended to the cached list itself, and
        // it is dropped when getAll returns null.
        List<RatingDelta> ratingDeltas = getAll(participationIntent.getUserId());
        if (ratingDeltas != null)
            ratingDeltas.add(ratingDelta);
    }

    public RatingDelta get(int participationIntentId) {
        ParticipationIntent participationIntent =
                participationIntentsProvider.getParticipationIntent(participationIntentId);
        int userId = participationIntent.getUserId();
        List<RatingDelta> ratingDeltas;
        // Both branches give the cached list when one is present, because getAll checks the cache
        // first.
        if (cache.containsKey(userId))
            ratingDeltas = cache.get(userId);
        else
            ratingDeltas = getAll(userId);

        if (ratingDeltas != null) {
            // Linear scan that returns the first delta for this intent, or null when none matches
            // or the list could not be loaded.
            for (RatingDelta ratingDelta : ratingDeltas) {
                if (ratingDelta.getParticipationIntentId() == participationIntentId) {
                    return ratingDelta;
                }
            }
        }
        return null;
    }

    public List<RatingDelta> getAll(int userId) {
        List<RatingDelta> ratingDeltas = cache.get(userId);
        if (ratingDeltas == null) {
            // Query parameters are the authorized user id, the token, and the user whose deltas
            // are wanted.
            List<Pair<String, String>> urlParameters = new ArrayList<>();
            urlParameters.add(new Pair<>("a_u_i", authorizedUserId + ""));
            urlParameters.add(new Pair<>("a_t", authorizationToken));
            urlParameters.add(new Pair<>("u_i", userId + ""));
            JSONObject jsonObject = new HttpRequestHelper()
                    .makeHttpRequest("get_rating_deltas.php", "GET", urlParameters);
            // A null response leaves ratingDeltas null and caches nothing, so the next call sends
            // the request again.
            if (jsonObject != null) {

                try {
                    int serverResponseCode = jsonObject.getInt("s_r_c");
                    // Only response code 0 counts as success; any other code returns null without
                    // caching.
                    if (serverResponseCode == 0) {
                        ratingDeltas = new ArrayList<>();
                        JSONArray ratingDeltasInJSON = jsonObject.getJSONArray("r_D");
                        for (int i = 0; i < ratingDeltasInJSON.length(); ++i) {
                            JSONObject ratingDeltaInJSON = ratingDeltasInJSON.getJSONObject(i);
                            RatingDelta ratingDelta = new RatingDelta(ratingDeltaInJSON);
                            ratingDeltas.add(ratingDelta);
                        }

                        // The list is cached only after every entry has parsed; an empty array
                        // caches an empty list, which later calls return without a request.
                        cache.put(userId, ratingDeltas);
                    }

                } catch (JSONException e) {
                    // After a JSON error nothing is cached, so a later call requests again.
                    e.printStackTrace();
                }

            }
        }
        return ratingDeltas;
    }

    @Override
    public void close() {
        instance = null;
    }

    @Override
    public void onTrimMemory(int level) {
        // The trim level is passed as a fraction, for example TRIM_MEMORY_BACKGROUND (40) becomes
        // 0.4 and TRIM_MEMORY_COMPLETE (80) becomes 0.8.
        mapTrimmer.trim(level / 100f);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onLowMemory() {

    }

    private RatingDeltasProvider(Context context) {
        AuthorizationInformationProvider authorizationInformationProvider =
                AuthorizationInformationProvider.getInstance(context);
        // These values are captured once, so this instance does not see a later change in
        // authorization.
        authorizedUserId = authorizationInformationProvider.getAuthorizedUserId();
        authorizationToken = authorizationInformationProvider.getAuthorizationToken();
        participationIntentsProvider = ParticipationIntentsProvider.getInstance(context);
        cache = new HashMap<>();
        // The trimmer wraps the same map object as cache. Its predicate returns false only for the
        // authorized user's id, which unboxes so that values are compared, not references.
        mapTrimmer = new MapTrimmer<Integer, List<RatingDelta>>(cache) {
            @Override
            public boolean isItemTrimmingNeeded(Integer itemId) {
                return itemId != authorizedUserId;
            }
        };

        MemoryTrimManager.getInstance().add(this);
        CloseManager.getInstance().add(this);
    }
}
