/*
 * Looks up a per-user resumption time, first in an in-memory map and otherwise by an authorized
 * GET request to the server, caching each nonzero answer. Zero serves as the "not known" value
 * throughout, so a user whose time is zero is requested from the server again on every call. The
 * map is shrunk through a MapTrimmer on memory-trim callbacks, and the single instance registers
 * itself with MemoryTrimManager and CloseManager when first built.
 */
package com.ralratra.provider.appSessionResumption;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.util.Pair;

import com.ralratra.helper.group.CloseManager;
import com.ralratra.helper.group.MemoryTrimManager;
import com.ralratra.helper.memory.MapTrimmer;
import com.ralratra.helper.web.HttpRequestHelper;
import com.ralratra.mixin.Closeable;
import com.ralratra.provider.AuthorizationInformationProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AppSessionResumptionTimesProvider implements ComponentCallbacks2, Closeable {

    private static AppSessionResumptionTimesProvider instance;

    private AuthorizationInformationProvider authorizationInformationProvider;
    private Map<Integer, Integer> cache;
    private MapTrimmer<Integer, Integer> mapTrimmer;

    public static synchronized AppSessionResumptionTimesProvider getInstance(Context context) {
        if (instance == null) {
            instance = new AppSessionResumptionTimesProvider(context);
        }

        return instance;
    }

    public int get(int userId) {
        int appSessionResumptionTime = getFromCache(userId);

        // Zero from the cache means no entry, and a zero from the web is not stored, so only real
        // times ever reach the map.
        if (appSessionResumptionTime == 0) {
            appSessionResumptionTime = getFromWeb(userId);

            if (appSessionResumptionTime != 0) {
                cache.put(userId, appSessionResumptionTime);
            }
        }

        return appSessionResumptionTime;
    }

    @Override
    public void close() {
        instance = null;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {

    }

    @Override
    public void onLowMemory() {

    }

    @Override
    public void onTrimMemory(int level) {
        // Maps the trim level onto a fraction for the trimmer, e.g. TRIM_MEMORY_UI_HIDDEN (20)
        // becomes 0.2f and TRIM_MEMORY_COMPLETE (80) becomes 0.8f.
        mapTrimmer.trim(level / 100.0f);
    }

    private AppSessionResumptionTimesProvider(Context context) {
        authorizationInformationProvider = AuthorizationInformationProvider.getInstance(context);
        cache = new HashMap<>();
        mapTrimmer = new MapTrimmer<Integer, Integer>(cache);

        MemoryTrimManager.getInstance().add(this);
        CloseManager.getInstance().add(this);
    }

    private int getFromCache(int userId) {
        int appSessionResumptionTime = 0;

        if (cache.containsKey(userId)) {
            appSessionResumptionTime = cache.get(userId);
        }

        return appSessionResumptionTime;
    }

    private int getFromWeb(int userId) {
        int appSessionResumptionTime = 0;

        List<Pair<String, String>> urlParameters = new ArrayList<>();
        // The request carries the authorized user's id and token alongside the id of the user
        // being asked about.
        urlParameters.add(new Pair<>("a_u_i", authorizationInformationProvider.getAuthorizedUserId() + ""));
        urlParameters.add(new Pair<>("a_t", authorizationInformationProvider.getAuthorizationToken()));
        urlParameters.add(new Pair<>("u_i", userId + ""));

        HttpRequestHelper httpRequestHelper = new HttpRequestHelper();
        JSONObject jsonObject = httpRequestHelper.makeHttpRequest("get_app_session_resumption_time.php", "GET", urlParameters);

        try {
            if (jsonObject != null) {
                int serverResponseCode = jsonObject.getInt("s_r_c");

                // Only a server response code of 0 yields a time; any other code, a null response
                // or a JSONException leaves the result at 0.
                if (serverResponseCode == 0) {
                    appSessionResumptionTime = jsonObject.getInt("c_u_t");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return appSessionResumptionTime;
    }

}
