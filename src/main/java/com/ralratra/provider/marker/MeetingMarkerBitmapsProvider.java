/*
 * Supplies meeting markers by handing MarkerBitmapsProvider a meeting activity id as cache
 * identifier and one of two frame colors chosen by whether the authorized user took part. The
 * activity icon from MeetingActivitiesIconsProvider forms the marker core, and the single instance
 * registers with MemoryTrimManager and CloseManager.
 */
package com.ralratra.provider.marker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

import com.ralratra.R;
import com.ralratra.helper.group.CloseManager;
import com.ralratra.helper.group.MemoryTrimManager;
import com.ralratra.provider.meeting.meta.meetingActivity.MeetingActivitiesIconsProvider;

public class MeetingMarkerBitmapsProvider extends MarkerBitmapsProvider {

    private static MeetingMarkerBitmapsProvider instance;

    private Context applicationContext;
    private MeetingActivitiesIconsProvider meetingActivitiesIconsProvider;

    public static synchronized MeetingMarkerBitmapsProvider getInstance(Context context) {
        if (instance == null) {
            instance = new MeetingMarkerBitmapsProvider(context);
        }

        return instance;
    }

    public Bitmap get(int meetingActivityId, boolean authorizedUserParticipated) {
        Resources resources = applicationContext.getResources();

        int markerFrameColor;
        // Because the color is the outer cache key, each activity can have two cached markers, one
        // per participation state.
        if (authorizedUserParticipated) {
            markerFrameColor = resources.getColor(R.color.user_marker_participated);
        } else {
            markerFrameColor = resources.getColor(R.color.user_marker_not_participated);
        }

        return get(meetingActivityId, markerFrameColor);
    }

    @Override
    protected Bitmap getMarkerBitmapCore(int cacheIdentifier) {
        return meetingActivitiesIconsProvider.get(cacheIdentifier);
    }

    @Override
    public void close() {
        super.close();
        // Cleared after the base class recycles its bitmaps, so the next getInstance builds a
        // fresh provider.
        instance = null;
    }

    private MeetingMarkerBitmapsProvider(Context context) {
        // Only the application context is kept by this static instance.
        super(context.getApplicationContext());
        applicationContext = context.getApplicationContext();
        meetingActivitiesIconsProvider = MeetingActivitiesIconsProvider.getInstance(context);

        MemoryTrimManager.getInstance().add(this);
        CloseManager.getInstance().add(this);
    }

}
