/*
 * Supplies meeting activity icons as bitmaps through one process-wide instance, created lazily
 * under the class lock. A numeric activity id is turned into an icon file name and then a server
 * URL, and the inherited image loading fetches it. Images are cached in a subdirectory of the app
 * cache directory. On creation the instance joins the memory-trim, persistence and close groups.
 */
package com.ralratra.provider.meeting.meta.meetingActivity;

import android.content.Context;
import android.graphics.Bitmap;

import com.ralratra.helper.group.CloseManager;
import com.ralratra.helper.group.MemoryTrimManager;
import com.ralratra.helper.group.PersistenceManager;
import com.ralratra.helper.web.HttpRequestHelper;
import com.ralratra.provider.ImagesProvider;

import java.io.File;
import java.util.Locale;

public class MeetingActivitiesIconsProvider extends ImagesProvider {
    private static MeetingActivitiesIconsProvider instance;

    public static synchronized MeetingActivitiesIconsProvider getInstance(Context context) {
        if (instance == null)
            instance = new MeetingActivitiesIconsProvider(context);

        return instance;
    }

    @Override
    public void close() {
        super.close();
        // Clearing the static reference after the inherited close lets the next getInstance call
        // build a fresh provider.
        instance = null;
    }

    public Bitmap get(int meetingActivityId) {
        // Locale.US keeps the digits ASCII whatever the device locale, so id 42 always becomes
        // 42.png.
        String meetingActivityIconFileName = String.format(Locale.US, "%d.png", meetingActivityId);

        // The file name is appended to a fixed path and passed through HttpRequestHelper.serverUrl
        // before the inherited get(String) looks it up.
        return get(HttpRequestHelper.serverUrl("http://meetings.example/meeting_activities_icons/" + meetingActivityIconFileName));
    }

    private MeetingActivitiesIconsProvider(Context context) {
        super(context.getCacheDir() + File.separator + "meeting_activities_icons",
                8);

        MemoryTrimManager.getInstance().add(this);
        PersistenceManager.getInstance().add(this);
        CloseManager.getInstance().add(this);
    }
}
