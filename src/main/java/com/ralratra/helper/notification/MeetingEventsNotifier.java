/*
 * Posts system notifications about meeting events, using the meeting id as the notification id, so
 * a newer event for the same meeting replaces the earlier one and cancel(meetingId) removes it. A
 * single lazily created instance holds the application context, the notification manager and a
 * cached fallback bitmap. It registers with CloseManager so that close() can cancel every
 * notification, recycle the bitmap and drop the instance. notify first checks the authorized
 * user's own preferences file to see whether the event type is enabled; doNotify then builds the
 * title, icons, tap intent, vibration and text from the user, meeting and image providers.
 */
package com.ralratra.helper.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.ralratra.R;
import com.ralratra.constant.ImageSize;
import com.ralratra.helper.group.CloseManager;
import com.ralratra.main.MainActivity;
import com.ralratra.mixin.Closeable;
import com.ralratra.primaryObject.Meeting;
import com.ralratra.primaryObject.User;
import com.ralratra.provider.AuthorizationInformationProvider;
import com.ralratra.provider.meeting.MeetingsProvider;
import com.ralratra.provider.user.UsersProvider;
import com.ralratra.provider.user.image.UsersImagesProvider;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class MeetingEventsNotifier implements Closeable {
    /**
     * Cleared by close(), so the next getInstance call builds a fresh notifier and registers it
     * with CloseManager again.
     */
    private static MeetingEventsNotifier instance;

    private Context applicationContext;
    private NotificationManager notificationManager;
    private UsersImagesProvider usersImagesProvider;
    /**
     * Decoded on first need and shared by every notification whose user has no image; close()
     * recycles it.
     */
    private Bitmap defaultLargeIcon;

    /**
     * Synchronized so that concurrent first calls cannot create two instances; only the first
     * caller's context is used, reduced to its application context.
     */
    public static synchronized MeetingEventsNotifier getInstance(Context context) {
        if (instance == null) {
            instance = new MeetingEventsNotifier(context);
        }

        return instance;
    }

    public void notify(int meetingId, int userId, MeetingEvent meetingEvent) {
        boolean notificationEnabled = isNotificationEnabled(meetingEvent);

        if (notificationEnabled) {
            doNotify(meetingId, userId, meetingEvent);
        }
    }

    /**
     * This works because doNotify posts each notification under its meeting id.
     */
    public void cancel(int meetingId) {
        notificationManager.cancel(meetingId);
    }

    @Override
    public void close() {
        notificationManager.cancelAll();
        if (defaultLargeIcon != null) {
            defaultLargeIcon.recycle();
        }
        instance = null;
    }

    private void doNotify(int meetingId, int userId, MeetingEvent meetingEvent) {
        // setAutoCancel removes the notification when the user taps it.
        Notification.Builder notificationBuilder = new Notification.Builder(applicationContext)
                .setContentTitle(getContentTitle(meetingEvent))
                .setSmallIcon(getSmallIcon())
                .setLargeIcon(getLargeIcon(userId))
                .setContentIntent(getContentIntent(meetingId))
                .setVibrate(getVibratePattern())
                .setAutoCancel(true);

        // Text goes through a helper that also adds an expanded big-text style on API 16 and
        // later, so the full message can be shown when the notification is expanded.
        setContentText(notificationBuilder, getContentText(meetingId, userId, meetingEvent));
        // Reusing the meeting id as the id replaces any earlier notification for that meeting.
        // getNotification is the build call that predates API 16.
        notificationManager.notify(meetingId, notificationBuilder.getNotification());
    }

    private MeetingEventsNotifier(Context context) {
        // Only the application context is kept, because this singleton outlives any activity that
        // calls getInstance.
        applicationContext = context.getApplicationContext();
        notificationManager = (NotificationManager) applicationContext
                .getSystemService(Context.NOTIFICATION_SERVICE);

        usersImagesProvider = UsersImagesProvider.getInstance(applicationContext);
        // Registration gives CloseManager a way to reach close().
        CloseManager.getInstance().add(this);
    }

    private boolean isNotificationEnabled(MeetingEvent type) {
        int authorizedUserId = AuthorizationInformationProvider.getInstance(applicationContext)
                .getAuthorizedUserId();
        // Settings live in a preferences file named by formatting the resource pattern with the
        // authorized user id, so each signed-in user keeps separate choices.
        String sharedPreferencesFileName = String.format(applicationContext.getString(
                R.string.authorized_user_settings_file_pattern), authorizedUserId);
        SharedPreferences sharedPreferences = applicationContext.getSharedPreferences(
                sharedPreferencesFileName, Context.MODE_PRIVATE);
        Resources resources = applicationContext.getResources();
        Set<String> enabledByDefaultNotifications = new HashSet<>();
        enabledByDefaultNotifications.addAll(
                Arrays.asList(resources.getStringArray(R.array.enabled_by_default_notifications)));
        // If the user never saved a choice, the resource array of defaults applies. Entries are
        // enum ordinals stored as strings, so APPROVAL (ordinal 3) is enabled only when the set
        // contains "3".
        Set<String> enabledNotifications = sharedPreferences.getStringSet(
                applicationContext.getString(R.string.enabled_notifications_preference),
                enabledByDefaultNotifications);

        return enabledNotifications.contains(String.valueOf(type.ordinal()));
    }

    private boolean isNotificationVibrationEnabled() {
        String preferenceKey = applicationContext
                .getString(R.string.notifications_vibration_preference);
        int authorizedUserId = AuthorizationInformationProvider.getInstance(applicationContext)
                .getAuthorizedUserId();
        String sharedPreferencesFileName = String.format(applicationContext.getString(
                R.string.authorized_user_settings_file_pattern), authorizedUserId);
        SharedPreferences sharedPreferences = applicationContext.getSharedPreferences(
                sharedPreferencesFileName, Context.MODE_PRIVATE);

        // Falls back to the resource default when the user has not set this preference.
        return sharedPreferences.getBoolean(preferenceKey,
                applicationContext.getResources().getBoolean(R.bool.notifications_vibration));
    }

    private String getContentTitle(MeetingEvent meetingEvent) {
        String contentTitle = null;
        switch (meetingEvent) {
            case SUBMITTING:
                contentTitle = applicationContext.getString(R.string.new_meeting_title);
                break;
            case ACCEPTANCE:
                contentTitle = applicationContext.getString(R.string.meeting_acceptance_title);
                break;
            case APPROVAL:
                contentTitle =
                        applicationContext.getString(R.string.participation_approval_title);
                break;
            case CANCELLATION:
                contentTitle = applicationContext.getString(R.string.meeting_cancellation_title);
        }

        return contentTitle;
    }

    private String getContentText(int meetingId, int userId, MeetingEvent meetingEvent) {
        // Stays empty when UsersProvider does not know the user, so the notification is still
        // posted, with only a title.
        String contentText = "";
        User user = UsersProvider.getInstance(applicationContext).get(userId);

        if (user != null) {
            // The meeting is fetched only after the user is found. Its activity id chooses the
            // phrase in each message except the cancellation one, which uses only the user's name
            // and gender.
            Meeting meeting = MeetingsProvider.getInstance(applicationContext).get(meetingId);
            NotificationMessagesComposer notificationMessagesComposer =
                    new NotificationMessagesComposer(applicationContext);

            switch (meetingEvent) {
                case SUBMITTING:
                    contentText = notificationMessagesComposer.getNewMeetingMessage(user.getName(),
                            user.getGender(), meeting.getActivityId());
                    break;
                case ACCEPTANCE:
                    contentText = notificationMessagesComposer.getMeetingAcceptanceMessage(
                            user.getName(), user.getGender(), meeting.getActivityId());
                    break;
                case APPROVAL:
                    contentText = notificationMessagesComposer.getParticipationApprovalMessage(
                            user.getName(), user.getGender(), meeting.getActivityId());
                    break;
                case CANCELLATION:
                    contentText = notificationMessagesComposer.getMeetingCancellationMessage(
                            user.getName(), user.getGender());
            }
        }

        return contentText;
    }

    private int getSmallIcon() {
        return R.drawable.ic_small_notification_icon;
    }

    private Bitmap getLargeIcon(int userId) {
        // Uses the user's notification-sized image when the provider has one; otherwise it uses
        // the shared stub bitmap.
        Bitmap largeIcon = usersImagesProvider.get(userId, ImageSize.NOTIFICATION_ICON);
        if (largeIcon == null) {
            if (defaultLargeIcon == null) {
                defaultLargeIcon = BitmapFactory.decodeResource(applicationContext.getResources(),
                        R.drawable.ic_profile_photo_stub);
            }

            largeIcon = defaultLargeIcon;
        }

        return largeIcon;
    }

    private PendingIntent getContentIntent(int meetingId) {
        Intent intent = new Intent(applicationContext, MainActivity.class);
        // The meeting id serves as the request code, so each meeting gets its own PendingIntent
        // instead of sharing one. Every one of them opens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(applicationContext, meetingId,
                intent, 0);
        return pendingIntent;
    }

    private long[] getVibratePattern() {
        // When vibration is disabled, null is passed to setVibrate, so no custom pattern is set.
        long[] vibratePattern = null;

        if (isNotificationVibrationEnabled()) {
            // Durations are in milliseconds and alternate off and on: wait 600, vibrate 320, pause
            // 180, vibrate 320.
            vibratePattern = new long[]{600, 320, 180, 320};
        }

        return vibratePattern;
    }

    @SuppressWarnings("deprecation")
    private void setContentText(Notification.Builder notificationBuilder, String contentText) {
        notificationBuilder.setContentText(contentText);

        // BigTextStyle exists from API 16 (Jelly Bean) onward; older devices show only the plain
        // content text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
            bigTextStyle.bigText(contentText);
            notificationBuilder.setStyle(bigTextStyle);
        }
    }

    /**
     * Saved notification preferences refer to these constants by ordinal, so changing their order
     * changes which saved choices match.
     */
    public enum MeetingEvent {
        SUBMITTING, CANCELLATION, ACCEPTANCE, APPROVAL
    }
}
