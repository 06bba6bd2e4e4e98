/*
 * Keeps an in-memory record, per user id, of whether that user's image is available, with no
 * network or disk access. It holds only what callers set: get returns null for an id never set,
 * and entries may be dropped when the system asks the app to trim memory. One instance is shared
 * until close.
 */
package com.ralratra.provider.user.image;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;

import com.ralratra.helper.group.CloseManager;
import com.ralratra.helper.group.MemoryTrimManager;
import com.ralratra.helper.memory.MapTrimmer;
import com.ralratra.mixin.Closeable;
import com.ralratra.provider.AuthorizationInformationProvider;

import java.util.HashMap;
import java.util.Map;

public class UserImageAvailabilityProvider implements ComponentCallbacks2, Closeable {
    private static UserImageAvailabilityProvider instance;

    private int authorizedUserId;
    private Map<Integer, Boolean> cache;
    private MapTrimmer<Integer, Boolean> mapTrimmer;

    public static synchronized UserImageAvailabilityProvider getInstance(Context context) {
        if (instance == null) {
            instance = new UserImageAvailabilityProvider(context);
        }

        return instance;
    }

    public Boolean get(int userId) {
        return cache.get(userId);
    }

    public void set(int userId, Boolean available) {
        cache.put(userId, available);
    }

    @Override
    public void close() {
        instance = null;
    }

    @Override
    public void onTrimMemory(int level) {
        // The trim level is scaled to a fraction; for example, TRIM_MEMORY_RUNNING_LOW (10)
        // becomes 0.1.
        mapTrimmer.trim(level / 100F);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }

    private UserImageAvailabilityProvider(Context context) {
        AuthorizationInformationProvider authorizationInformationProvider =
                AuthorizationInformationProvider.getInstance(context);
        authorizedUserId = authorizationInformationProvider.getAuthorizedUserId();

        cache = new HashMap<>();
        mapTrimmer = new MapTrimmer<Integer, Boolean>(cache) {
            @Override
            public boolean isItemTrimmingNeeded(Integer itemId) {
                // Only the signed-in user's entry is reported as not needing trimming. Its id is
                // read once, when the instance is built.
                return itemId != authorizedUserId;
            }
        };

        MemoryTrimManager memoryTrimManager = MemoryTrimManager.getInstance();
        memoryTrimManager.add(this);

        CloseManager closeManager = CloseManager.getInstance();
        closeManager.add(this);
    }
}
