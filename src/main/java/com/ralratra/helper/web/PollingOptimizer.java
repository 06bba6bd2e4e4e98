/*
 * Decides whether the app should poll the server now. Polling runs when it is not sleep time, the
 * battery is at least 10 percent and the app session was resumed within the last seven UTC days;
 * otherwise it still runs when the nearest meeting starts within an hour either side of now. Every
 * check reads fresh state on each call and nothing is kept between calls except the context.
 */
package com.ralratra.helper.web;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.ralratra.helper.meeting.NearestMeetingDeterminer;
import com.ralratra.helper.time.SleepTimeDeterminer;
import com.ralratra.primaryObject.Meeting;
import com.ralratra.provider.appSessionResumption.AppSessionResumptionInformationProvider;
import com.ralratra.util.TimeUtils;

import java.util.Calendar;
import java.util.TimeZone;

public class PollingOptimizer {
    private Context context;

    public PollingOptimizer(Context context) {
        this.context = context;
    }

    public boolean isPollingNeeded() {
        // Because && binds tighter than ||, the meeting check overrides the other three, and it is
        // evaluated only when one of them fails.
        return !isSleepTime()
                && isBatteryLevelSufficient()
                && isAppSessionResumedRecently()
                || isForcePollingNeeded();
    }

    private boolean isBatteryLevelSufficient() {
        return getBatteryLevel() >= 10.f;
    }

    private float getBatteryLevel() {
        // Registering a null receiver returns the sticky battery broadcast without subscribing to
        // later updates.
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // For example, level 45 of scale 200 gives 22.5 percent. A missing extra yields 50, which
        // passes the 10 percent threshold.
        return (level != -1 && scale != -1) ?
                (float)level / (float)scale * 100.0f :
                50.f;
    }

    private boolean isSleepTime() {
        SleepTimeDeterminer sleepTimeDeterminer = new SleepTimeDeterminer();

        return sleepTimeDeterminer.isSleepTime(TimeUtils.currentSecondsUTC());
    }

    private boolean isAppSessionResumedRecently() {
        final TimeZone TIME_ZONE_UTC = TimeZone.getTimeZone("UTC");

        AppSessionResumptionInformationProvider sessionResumptionInformationProvider =
                AppSessionResumptionInformationProvider.getInstance(context);

        Calendar dateOfResumption = Calendar.getInstance(TIME_ZONE_UTC);
        // The stored resumption time is in seconds, so it is scaled to milliseconds for Calendar.
        dateOfResumption.setTimeInMillis(sessionResumptionInformationProvider.getResumptionTime() * 1000L);

        Calendar currentDate = Calendar.getInstance(TIME_ZONE_UTC);

        // Compares UTC days since the epoch; a resumption 6 days ago passes, 7 days ago does not.
        return currentDate.getTimeInMillis() / 86400000L - dateOfResumption.getTimeInMillis() / 86400000L < 7;
    }

    private boolean isForcePollingNeeded() {
        NearestMeetingDeterminer determiner = new NearestMeetingDeterminer(context);
        Meeting nextMeeting = determiner.determine();

        // True within an hour before or after the nearest meeting's start.
        return  nextMeeting != null && Math.abs(TimeUtils.currentSecondsUTC() - nextMeeting.getStartTime()) < 3600;
    }
}
