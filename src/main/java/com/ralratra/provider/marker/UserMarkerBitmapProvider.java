/*
 * Supplies user markers, keyed by user id, whose frame color shows whether the user is the
 * currently authorized one. The core is the user's preview image from UsersImagesProvider, or a
 * default drawable when none is available, and the single instance registers with
 * MemoryTrimManager and CloseManager.
 */
package com.ralratra.provider.marker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ralratra.R;
import com.ralratra.constant.ImageSize;
import com.ralratra.helper.group.CloseManager;
import com.ralratra.helper.group.MemoryTrimManager;
import com.ralratra.provider.AuthorizationInformationProvider;
import com.ralratra.provider.user.image.UsersImagesProvider;

public class UserMarkerBitmapProvider extends MarkerBitmapsProvider {

    private static UserMarkerBitmapProvider instance;

    private Context applicationContext;
    private UsersImagesProvider usersImagesProvider;

    public static synchronized UserMarkerBitmapProvider getInstance(Context context) {
        if (instance == null) {
            instance = new UserMarkerBitmapProvider(context);
        }

        return instance;
    }

    public Bitmap get(int userId) {
        Resources resources = applicationContext.getResources();
        // Read on each call, so a change of authorized user selects the other frame color and thus
        // a separate cache entry.
        int authorizedUserId = AuthorizationInformationProvider.getInstance(applicationContext).getAuthorizedUserId();

        int markerFrameColor;
        if (userId == authorizedUserId) {
            markerFrameColor = resources.getColor(R.color.user_marker_authorized_user);
        } else {
            markerFrameColor = resources.getColor(R.color.user_marker_non_authorized_user);
        }

        // Once cached, a marker is returned as is, so a newer preview image is only picked up
        // after close clears the cache or a trimmer trims the entry.
        return super.get(userId, markerFrameColor);
    }

    @Override
    public void close() {
        super.close();
        instance = null;
    }

    @Override
    protected Bitmap getMarkerBitmapCore(int cacheIdentifier) {
        Bitmap markerBitmapCore = usersImagesProvider.get(cacheIdentifier, ImageSize.PREVIEW);

        if (markerBitmapCore == null) {
            // Fallback when no preview is returned; the default drawable is decoded afresh each
            // time a marker is built.
            markerBitmapCore = BitmapFactory.decodeResource(applicationContext.getResources(), R.drawable.user_male);
        }

        return markerBitmapCore;
    }

    private UserMarkerBitmapProvider(Context context) {
        super(context.getApplicationContext());
        applicationContext = context.getApplicationContext();
        usersImagesProvider = UsersImagesProvider.getInstance(applicationContext);

        MemoryTrimManager.getInstance().add(this);
        CloseManager.getInstance().add(this);
    }

}
