/*
 * Loads meeting activities from a bundled text asset chosen by the current language into a map
 * keyed by id. Lookups by id, by keyword or for the whole set read only that map and never touch
 * the asset again. When the configuration reports a different locale, the map is emptied and
 * rebuilt from the matching file. The instance is created lazily under the class lock and
 * registers for configuration changes and closing.
 */
package com.ralratra.provider.meeting.meta.meetingActivity;

import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;

import com.ralratra.helper.group.CloseManager;
import com.ralratra.helper.group.ConfigurationChangeManager;
import com.ralratra.mixin.Closeable;
import com.ralratra.primaryObject.MeetingActivity;
import com.ralratra.util.IOUtils;
import com.ralratra.util.StringUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MeetingActivitiesProvider implements ComponentCallbacks, Closeable {
    private static MeetingActivitiesProvider instance;

    public static synchronized MeetingActivitiesProvider getInstance(Context context) {
        if (instance == null)
            instance = new MeetingActivitiesProvider(context);

        return instance;
    }

    private Context applicationContext;
    private Locale locale;

    /**
     * Keyed by the first field of each asset line, so a later line with the same id replaces an
     * earlier one.
     */
    private Map<Integer, MeetingActivity> cache;

    public MeetingActivity get(int id) {
        return cache.get(id);
    }

    /**
     * Linear scan over all entries that returns the first keyword match, or null when nothing
     * matches, including a null keyword.
     */
    public MeetingActivity get(String keyword) {
        for (MeetingActivity meetingActivity : cache.values())
            if (meetingActivity.getKeyword().equals(keyword))
                return meetingActivity;

        return null;
    }

    public Collection<MeetingActivity> getAll() {
        // Returns the map's live values view, not a copy, so a later locale reload changes what a
        // caller holding it sees.
        return cache.values();
    }

    @Override
    public void close() {
        instance = null;
    }

    @Override
    public void onLowMemory() { }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Locale.equals compares the whole locale, so a switch from en_US to en_GB also triggers a
        // reload, even though both read the same en file.
        if (!locale.equals(newConfig.locale)) {
            locale = newConfig.locale;
            // Clearing first ensures ids that exist only in the old language's file do not survive
            // the reload.
            cache.clear();
            initCache();
        }
    }

    private MeetingActivitiesProvider(Context context) {
        // The application context is kept because this singleton outlives any single activity.
        applicationContext = context.getApplicationContext();

        // This snapshot is what onConfigurationChanged compares against to decide whether to
        // reload.
        locale = Locale.getDefault ();
        cache = new HashMap<Integer, MeetingActivity>();

        initCache();

        ConfigurationChangeManager.getInstance().add(this);
        CloseManager.getInstance().add(this);
    }

    private void initCache() {
        try {
            String fileNameTemplate = "meeting_activities_%s.txt";

            AssetManager assetManager = applicationContext.getAssets();

            InputStream inputStream;
            try {
                // Only the language code is used, so a French locale opens
                // meeting_activities_fr.txt.
                inputStream = assetManager.open(
                        String.format(fileNameTemplate, locale.getLanguage()));
            } catch (FileNotFoundException e) {
                // Fall back to English when no file exists for the current language
                inputStream = assetManager.open(String.format(fileNameTemplate, "en"));
            }

            // String.split drops trailing empty strings, so a final newline adds no entry. A blank
            // line in the middle, however, fails to parse below.
            String[] encodedMeetingActivities = new String(IOUtils.toByteArray(inputStream)).split("\n");
            inputStream.close();

            for (String encodedMeetingActivity : encodedMeetingActivities) {
                // Each line is read as CSV. Field 0 is the integer id, and fields 1 and 2 go
                // unchanged to the MeetingActivity constructor, so a line such as 3,a,b yields id
                // 3.
                List<String> encodedMeetingActivityParts = StringUtils.fromCSV(encodedMeetingActivity);

                int meetingActivityId = Integer.valueOf(encodedMeetingActivityParts.get(0));

                MeetingActivity meetingActivity = new MeetingActivity(
                        meetingActivityId,
                        encodedMeetingActivityParts.get(1),
                        encodedMeetingActivityParts.get(2));

                cache.put(meetingActivityId, meetingActivity);
            }
        } catch (IOException e) {
            // Failures are only logged. Any exception while parsing a line stops the loop, so
            // entries before it stay in the cache and those after it are not loaded.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
