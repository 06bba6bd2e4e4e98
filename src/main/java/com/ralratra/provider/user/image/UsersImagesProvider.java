/*
 * Serves square user images at three sizes: avatar, preview and notification icon. Each size has
 * its own small LruCache keyed by user id, on top of the URL-keyed cache, pending-save map and
 * storage directory inherited from ImagesProvider. A request looks in its own size cache and then
 * in the other size caches in a fixed order, falls back to the inherited lookup by image URL, and
 * scales what it finds to the requested pixel width. One instance is shared until close, which
 * recycles every bitmap in the three size caches.
 */
package com.ralratra.provider.user.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.ralratra.R;
import com.ralratra.constant.ImageSize;
import com.ralratra.helper.group.CloseManager;
import com.ralratra.helper.group.MemoryTrimManager;
import com.ralratra.helper.group.PersistenceManager;
import com.ralratra.helper.memory.MapTrimmer;
import com.ralratra.helper.web.HttpRequestHelper;
import com.ralratra.provider.ImagesProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UsersImagesProvider extends ImagesProvider {
    private static UsersImagesProvider instance;

    private Context applicationContext;
    /**
     * Entry limits for the three LruCaches. No sizeOf is overridden, so each bitmap counts as one
     * entry and the caches hold at most 4, 8 and 16 images.
     */
    private final int MAX_COUNT_OF_AVATAR_IMAGES_IN_CACHE;
    private final int MAX_COUNT_OF_PREVIEW_IMAGES_IN_CACHE;
    private final int MAX_COUNT_OF_NOTIFICATION_IMAGES_IN_CACHE;
    /**
     * Maps each ImageSize to its pixel width and is filled by resolveActualImageSizes before any
     * cache exists.
     */
    private Map<ImageSize, Integer> densityIndependentToActualUnitsMap;
    private LruCache<Integer, Bitmap> avatarImagesCache;
    private LruCache<Integer, Bitmap> previewImagesCache;
    private LruCache<Integer, Bitmap> notificationImagesCache;

    public static synchronized UsersImagesProvider getInstance(Context context) {
        if (instance == null) {
            instance = new UsersImagesProvider(context);
        }

        return instance;
    }

    /**
     * Drops the user's older image from every cache, then caches only an avatar-sized copy. The
     * original bitmap is queued for saving under its URL.
     */
    public void add(Bitmap image, int userId) {
        // Clearing every size first stops a preview or notification copy of the old image from
        // being served after the new one is added.
        removeFromCache(userId);
        avatarImagesCache.put(userId, resize(image, toActualSize(ImageSize.AVATAR)));
        toBePersistedImages.put(getUserImageUrl(userId), image);
    }

    /**
     * Deletes the stored file, then drops any save queued by add, then clears every cache for the
     * user.
     */
    public void remove(int userId) {
        removeFromLocalStorage(userId);
        removeFromToBePersistedImages(userId);
        removeFromCache(userId);
    }

    public Bitmap get(int userId, ImageSize imageSize) {
        LruCache<Integer, Bitmap> usedCache = null;
        List<LruCache<Integer, Bitmap>> lookUpCaches = new ArrayList<>();
        // Lookups go from the requested size toward the avatar cache. For example, a
        // NOTIFICATION_ICON request with only an avatar cached scales that avatar to the
        // notification width and stores the result in the notification cache.
        switch (imageSize) {
            case AVATAR:
                usedCache = avatarImagesCache;
                lookUpCaches.add(avatarImagesCache);
                break;

            case PREVIEW:
                usedCache = previewImagesCache;
                lookUpCaches.add(previewImagesCache);
                lookUpCaches.add(avatarImagesCache);
                break;

            case NOTIFICATION_ICON:
                usedCache = notificationImagesCache;
                lookUpCaches.add(notificationImagesCache);
                lookUpCaches.add(previewImagesCache);
                lookUpCaches.add(avatarImagesCache);
                break;
        }

        Bitmap result = null;
        for (LruCache<Integer, Bitmap> lookUpCache : lookUpCaches) {
            result = lookUpCache.get(userId);
            if (result != null) {
                break;
            }
        }

        if (result == null) {
            result = get(getUserImageUrl(userId));
        }

        if (result != null) {
            // Every result is scaled and stored under the requested size, even one taken from that
            // size's own cache; in that case resize returns the same bitmap because the width
            // already matches.
            result = resize(result, toActualSize(imageSize));
            usedCache.put(userId, result);
        }

        return result;
    }

    @Override
    public void close() {
        super.close();

        // These bitmaps are recycled, so a caller still holding one returned by get must not draw
        // it after close.
        evictAllCache(avatarImagesCache);
        evictAllCache(previewImagesCache);
        evictAllCache(notificationImagesCache);

        instance = null;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // snapshot returns a copy, so the trimmer works on that copy and onItemTrimmed removes
        // each chosen key from the real cache.
        MapTrimmer<Integer, Bitmap> mapTrimmer = new MapTrimmer<Integer, Bitmap>(avatarImagesCache.snapshot()) {
            @Override
            public void onItemTrimmed(Integer itemKey, Bitmap itemValue) {
                avatarImagesCache.remove(itemKey);
            }
        };
        mapTrimmer.trim(level / 100F);

        MapTrimmer<Integer, Bitmap> previewMapTrimmer = new MapTrimmer<Integer, Bitmap>(previewImagesCache.snapshot()) {
            @Override
            public void onItemTrimmed(Integer itemKey, Bitmap itemValue) {
                previewImagesCache.remove(itemKey);
            }
        };
        previewMapTrimmer.trim(level / 100F);

        MapTrimmer<Integer, Bitmap> notificationMapTrimmer = new MapTrimmer<Integer, Bitmap>(notificationImagesCache.snapshot()) {
            @Override
            public void onItemTrimmed(Integer itemKey, Bitmap itemValue) {
                notificationImagesCache.remove(itemKey);
            }
        };
        notificationMapTrimmer.trim(level / 100F);
    }

    private UsersImagesProvider(Context context) {
        super(context.getCacheDir() + File.separator + "/uploads/", 4);

        applicationContext = context.getApplicationContext();

        MAX_COUNT_OF_AVATAR_IMAGES_IN_CACHE = 4;
        MAX_COUNT_OF_PREVIEW_IMAGES_IN_CACHE = 8;
        MAX_COUNT_OF_NOTIFICATION_IMAGES_IN_CACHE = 16;

        densityIndependentToActualUnitsMap = new HashMap<>();
        resolveActualImageSizes();

        avatarImagesCache = new LruCache<>(MAX_COUNT_OF_AVATAR_IMAGES_IN_CACHE);
        previewImagesCache = new LruCache<>(MAX_COUNT_OF_PREVIEW_IMAGES_IN_CACHE);
        notificationImagesCache = new LruCache<>(MAX_COUNT_OF_NOTIFICATION_IMAGES_IN_CACHE);

        MemoryTrimManager memoryTrimManager = MemoryTrimManager.getInstance();
        memoryTrimManager.add(this);

        PersistenceManager persistenceManager = PersistenceManager.getInstance();
        persistenceManager.add(this);

        CloseManager closeManager = CloseManager.getInstance();
        closeManager.add(this);
    }

    private void evictAllCache(LruCache<Integer, Bitmap> cache) {
        // Iterates a snapshot copy so recycling does not walk the live cache, then empties the
        // cache.
        Map<Integer, Bitmap> cacheSnapshot = cache.snapshot();
        for (Bitmap image : cacheSnapshot.values()) {
            image.recycle();
        }

        cache.evictAll();
    }

    private Bitmap resize(Bitmap image, int width) {
        // Scales to a width-by-width square without filtering. A bitmap already at that width is
        // returned as is, even if its height differs.
        if (width != image.getWidth()) {
            return Bitmap.createScaledBitmap(image, width, width, false);
        }

        return image;
    }

    private void resolveActualImageSizes() {
        Resources resources = applicationContext.getResources();

        // getDimension returns pixels for the current screen density as a float, and the cast
        // drops any fraction, so 47.9 becomes 47.
        densityIndependentToActualUnitsMap.put(
                ImageSize.NOTIFICATION_ICON,
                (int) resources.getDimension(R.dimen.notification_icon)
        );

        densityIndependentToActualUnitsMap.put(
                ImageSize.PREVIEW,
                (int) resources.getDimension(R.dimen.user_preview_image)
        );

        densityIndependentToActualUnitsMap.put(
                ImageSize.AVATAR,
                (int) resources.getDimension(R.dimen.user_avatar)
        );
    }

    private void removeFromLocalStorage(int userId) {
        // The file name follows the same <id>.png pattern as the image URL. The result of delete
        // is not checked, so a missing file causes no error.
        File userImage = new File(localStorageDirPath, String.format("%d.png", userId));
        userImage.delete();
    }

    private void removeFromCache(int userId) {
        avatarImagesCache.remove(userId);
        previewImagesCache.remove(userId);
        notificationImagesCache.remove(userId);
        cache.remove(getUserImageUrl(userId));
    }

    private void removeFromToBePersistedImages(int userId) {
        toBePersistedImages.remove(getUserImageUrl(userId));
    }

    private int toActualSize(ImageSize imageSize) {
        return densityIndependentToActualUnitsMap.get(imageSize);
    }

    private String getUserImageUrl(int userId) {
        String userImage = String.format("%d.png", userId);

        return HttpRequestHelper.serverUrl("http://images.example//uploads//" + userImage);
    }
}
