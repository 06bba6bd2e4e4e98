/*
 * Drives the whole app under Robolectric against the local back-end server. Users, meetings,
 * approvals and cancellations are made first by direct script calls through as, then one user
 * signs in and each test checks what the app does: chat, the AppService poller and its
 * notifications, in-app alerts, reminder alarms and location sharing. State shared across a test
 * is the service controller, which startService fills and stopService empties, and the default
 * time zone, which setLocalHour changes and the @After restores. Loaders, requests and the service
 * worker run on background threads, so every check waits through waitUntil while the main looper
 * is idled.
 */
package com.ralratra;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.ralratra.dialog.ReminderAboutMeetingDialog;
import com.ralratra.helper.AppSession;
import com.ralratra.helper.DatabaseHelper;
import com.ralratra.helper.ReminderHelper;
import com.ralratra.helper.meeting.NearestMeetingDeterminer;
import com.ralratra.helper.participationIntent.ApprovedParticipationIntentsCounter;
import com.ralratra.helper.web.PollingOptimizer;
import com.ralratra.main.MainActivity;
import com.ralratra.main.MyActivityFragment;
import com.ralratra.provider.appSessionResumption.AppSessionResumptionInformationProvider;
import com.ralratra.provider.meeting.MeetingsProvider;
import com.ralratra.provider.meeting.meta.participationIntent.ParticipationIntentsProvider;
import com.ralratra.provider.user.location.RecordedLocationsProvider;
import com.ralratra.provider.web.UploadStateProvider;
import com.ralratra.service.AppService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 22-25: chat, the background service and its notifications, reminders, background location. */
public class BackgroundJobsTest extends AppTestBase {
    /**
     * Taken when the test instance is built, before any test moves the zone, so stopService can
     * put it back.
     */
    private final TimeZone timeZone = TimeZone.getDefault();
    private ServiceController<AppService> service;

    @After
    public void stopService() throws Exception {
        // Clears the location a test fed in, so the next test starts without one.
        LocationServices.setLocation(null);
        TimeZone.setDefault(timeZone);
        // After destroy, waits up to 10 s for the worker thread, read by reflection, to end its
        // current poll; join returns quietly on timeout.
        if (service != null) {
            service.destroy();
            java.lang.reflect.Field worker = AppService.class.getDeclaredField("workerThread");
            worker.setAccessible(true);
            ((Thread) worker.get(service.get())).join(10000);
            service = null;
        }
    }

    /**
     * Seconds since the epoch, the unit that the scripts' c_t and m_s_t values take.
     */
    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * optInt gives 0 when a_u_i is absent, so a failed registration becomes user id "0" instead of
     * an exception.
     */
    private static String id(JSONObject user) {
        return "" + user.optInt("a_u_i");
    }

    /** Calls a script as the given user. */
    private static JSONObject as(JSONObject user, String script, String... keysAndValues) {
        // Four slots for the a_u_i and a_t pairs come first, then the caller's pairs; e.g. as(u,
        // "x.php", "m_i", "7") sends six strings, three pairs, and always by GET.
        String[] all = new String[keysAndValues.length + 4];
        all[0] = "a_u_i";
        all[1] = id(user);
        all[2] = "a_t";
        all[3] = user.optString("a_t");
        System.arraycopy(keysAndValues, 0, all, 4, keysAndValues.length);
        return request(script, "GET", all);
    }

    private static int meeting(JSONObject submitter, int startTime) {
        // Meetings made without a latitude or activity sit at latitude 55.75 with activity 1.
        return meeting(submitter, startTime, "55.75", "1");
    }

    /** The submitter's meeting (of the activity, tennis being 1; one companion) starting at startTime; returns its id. */
    private static int meeting(JSONObject submitter, int startTime, String latitude, String activityId) {
        // Every meeting wants one companion (m_n_c_c 1) aged 18 to 60; optInt yields 0 if the
        // reply has no m_i.
        return as(submitter, "submit_meeting.php", "m_a_i", activityId, "m_d", "Doubles", "m_p_lat", latitude,
                "m_p_long", "37.61", "m_n_c_c", "1", "c_t", "" + now(), "m_s_t", "" + startTime, "p_c_g", "-1",
                "p_c_min_a", "18", "p_c_max_a", "60").optInt("m_i");
    }

    /** The companion asks to join the meeting and its submitter approves. */
    private static void join(JSONObject companion, JSONObject submitter, int meetingId) {
        // The p_i_i from the companion's reply is the value the submitter's approval call takes.
        int intentId = as(companion, "add_participation_intent.php", "m_i", "" + meetingId).optInt("p_i_i");
        as(submitter, "add_approved_participation_intents.php", "p_i_I", "" + intentId);
    }

    private void signIn(String email, JSONObject user) {
        // Reuses an activity a test launched already, so only one MainActivity exists per test.
        if (activity == null) {
            start();
        }
        AppSession.getInstance(activity).begin(email, user.optInt("a_u_i"), user.optString("a_t"), activity);
        waitUntil("main screen", () -> "main".equals(topTag()));
    }

    /**
     * Starts the service as the session does, at noon on a device whose battery is 80 % full (the
     * service sleeps from 23:00 to 07:00 and on a low battery); its worker polls at once.
     */
    private void startService() {
        // Noon lies outside the 23:00 to 07:00 window in which the service sleeps.
        setLocalHour(12);
        // Sent sticky, so a later registration for ACTION_BATTERY_CHANGED still gets this level of
        // 80 out of 100.
        activity.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Creates the service and delivers one start command with flags 0 and start id 1.
        service = Robolectric.buildService(AppService.class).create().startCommand(0, 1);
    }

    /** Sends the app to the background and waits for the session's work there (storing its data). */
    private void leaveApp() throws Exception {
        // An empty task submitted after the pause and awaited for up to 15 s holds the test until
        // the session's executor reaches it; past that, get throws TimeoutException.
        controller.pause();
        ((ExecutorService) ReflectionHelpers.getField(AppSession.getInstance(activity), "executorService"))
                .submit(() -> { }).get(15, TimeUnit.SECONDS);
    }

    /** Moves the device to a time zone where it is now about the given hour. */
    private static void setLocalHour(int hour) {
        // Hours since the epoch modulo 24 give the current UTC hour. The +36 keeps the left side
        // of % positive, so the offset lies in -12..+11. E.g. hour 12 at 20 UTC gives
        // (12-20+36)%24-12 = -8, i.e. GMT-8, where it is 12; hour 3 at 1 UTC gives GMT+2. Minutes
        // are not shifted, hence "about".
        int utcHour = (int) (System.currentTimeMillis() / 3600000 % 24);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", (hour - utcHour + 36) % 24 - 12)));
    }

    private static Location location(double latitude, double longitude) {
        // Stamped with the current time, so the fix is not stale when it arrives.
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * Notifications are looked up by meeting id as the notification id; with no such notification,
     * getNotification gives null and this throws, which also ends a waitUntil at once.
     */
    private static String title(NotificationManager notificationManager, int meetingId) {
        return shadowOf(notificationManager).getNotification(meetingId).extras.getString(Notification.EXTRA_TITLE);
    }

    private static String text(NotificationManager notificationManager, int meetingId) {
        return shadowOf(notificationManager).getNotification(meetingId).extras.getString(Notification.EXTRA_TEXT);
    }

    /**
     * The main screen's pager holds its tabs as child fragments of the top fragment; the My
     * activity tab is the one searched for.
     */
    private MyActivityFragment myActivity() {
        for (Fragment fragment : top().getChildFragmentManager().getFragments()) {
            if (fragment instanceof MyActivityFragment) {
                return (MyActivityFragment) fragment;
            }
        }
        throw new AssertionError("no My activity tab");
    }

    private View meetingView(int meetingId) {
        // Meeting items carry their meeting id as view id, so this stays null until that meeting's
        // item is shown.
        return myActivity().getView().findViewById(meetingId);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * One "sender: text" line per row, newline-ended, with " (not sent)" when that row's marker
     * shows; only rows attached to the list are read.
     */
    private String chatText() {
        StringBuilder text = new StringBuilder();
        android.view.ViewGroup list = view(R.id.chatMessagesList);
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            text.append(text(item, R.id.messageSenderLabel)).append(": ").append(text(item, R.id.messageTextLabel));
            if (item.findViewById(R.id.messageNotSentLabel).getVisibility() == View.VISIBLE) {
                text.append(" (not sent)");
            }
            text.append('\n');
        }
        return text.toString();
    }

    /** The session's executor and the main thread build the providers at once: each gets the one instance. */
    @Test
    public void providersAreBuiltOnceWhicheverThreadAsksFirst() throws Exception {
        startSignedIn("split@example.com");
        // Twenty rounds give the threads many chances to collide on the first getInstance.
        for (int round = 0; round < 20; round++) {
            // Dropping both singletons makes each round build them afresh.
            ReflectionHelpers.setStaticField(MeetingsProvider.class, "instance", null);
            ReflectionHelpers.setStaticField(ParticipationIntentsProvider.class, "instance", null);
            // All four threads wait at the barrier and then call getInstance together.
            java.util.concurrent.CyclicBarrier barrier = new java.util.concurrent.CyclicBarrier(4);
            // A concurrent set gathers each instance returned; one of each provider gives 2, and
            // any second instance raises the count past it.
            java.util.Set<Object> built = java.util.concurrent.ConcurrentHashMap.newKeySet();
            java.util.List<Thread> threads = new java.util.ArrayList<>();
            for (int i = 0; i < 4; i++) {
                threads.add(new Thread(() -> {
                    try {
                        barrier.await();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    built.add(MeetingsProvider.getInstance(activity));
                    built.add(ParticipationIntentsProvider.getInstance(activity));
                }));
            }
            for (Thread thread : threads) {
                thread.start();
            }
            for (Thread thread : threads) {
                thread.join(10000);
            }
            assertEquals("providers built in round " + round, 2, built.size());
        }
    }

    @Test
    public void chatShowsStoredMessagesSendsAndResendsWhatFailed() throws Exception {
        JSONObject ann = register("chat-ann@example.com", "secret1", "Ann");
        JSONObject bob = register("chat-bob@example.com", "secret1", "Bob");
        // The meeting starts three hours ahead, so it is still upcoming during the test.
        int meetingId = meeting(ann, now() + 3 * 3600);
        join(bob, ann, meetingId);
        // A message already on the server before sign-in, which the chat must show as stored.
        as(bob, "add_message.php", "m_i", "" + meetingId, "msg_t", "Hello", "c_t", "" + now());
        signIn("chat-ann@example.com", ann);
        startService();
        // The count leaves "0" only after the service has polled the message in.
        waitUntil("message counted", () -> meetingView(meetingId) != null
                && !"0".equals(text(meetingView(meetingId), R.id.messagesCountLabel_imt_mtvi)));

        // Screens ignore a second tap within about a second, hence the wait before a direct
        // performClick.
        later(1100);
        meetingView(meetingId).findViewById(R.id.messagesCountLabel_imt_mtvi).performClick();
        idle();
        assertEquals("chat", topTag());
        // The send button turns enabled once the stored messages are loaded.
        waitUntil("stored messages", () -> view(R.id.chatMessageSendingButton).isEnabled());
        assertEquals("Bob: Hello\n", chatText());

        // Whitespace-only input sends nothing, so the list stays as it was.
        type(R.id.chatMessageInput, "  ");
        click(R.id.chatMessageSendingButton);
        assertEquals("Bob: Hello\n", chatText());
        type(R.id.chatMessageInput, "Hi Bob");
        click(R.id.chatMessageSendingButton);
        waitUntil("sent", () -> chatText().equals("Bob: Hello\nAnn: Hi Bob\n"));

        String server = System.getProperty("ralratra.server");
        // Nothing listens on port 1 of loopback, so the next send fails; finally restores the
        // setting so later requests and teardown reach the server again.
        System.setProperty("ralratra.server", "http://127.0.0.1:1");
        try {
            type(R.id.chatMessageInput, "See you");
            click(R.id.chatMessageSendingButton);
            // The failed message stays as the third row with its not-sent marker, and a network
            // error toast is shown.
            waitUntil("failure", () -> chatText().endsWith("Ann: See you (not sent)\n"));
            assertEquals(activity.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        } finally {
            System.setProperty("ralratra.server", server);
        }
        later(1100);
        android.view.ViewGroup list = view(R.id.chatMessagesList);
        // Tapping the third row's not-sent marker asks for confirmation; the positive button
        // resends.
        list.getChildAt(2).findViewById(R.id.messageNotSentLabel).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        waitUntil("resent", () -> chatText().equals("Bob: Hello\nAnn: Hi Bob\nAnn: See you\n"));
        // Reads the third message from the server, from s_i 0, and expects its msg_i to be 3.
        assertEquals("3", as(bob, "get_messages.php", "m_i", "" + meetingId, "s_i", "0")
                .getJSONArray("MSG").getJSONObject(2).optString("msg_i"));
    }

    @Test
    public void serviceNotifiesWhileAwayAndTappingOpensTheApp() throws Exception {
        JSONObject ann = register("service-ann@example.com", "secret1", "Ann");
        JSONObject bob = register("service-bob@example.com", "secret1", "Bob");
        JSONObject cat = register("service-cat@example.com", "secret1", "Cat");
        // The user's own meeting that another user only asks to join, which must give a
        // request-to-join notice.
        int own = meeting(ann, now() + 3 * 3600);
        as(bob, "add_participation_intent.php", "m_i", "" + own);
        // A meeting by another user that she joins approved, for the approval notice.
        int approved = meeting(bob, now() + 8 * 3600);
        join(ann, bob, approved);
        // She joins this meeting and it is then cancelled, for the cancellation notice.
        int cancelled = meeting(cat, now() + 13 * 3600);
        join(ann, cat, cancelled);
        as(cat, "add_cancelled_meeting.php", "m_i", "" + cancelled);
        // Tennis at latitude 59.93, close to the position fed in below, and tennis is listed as
        // her interest next, for the new-meeting notice.
        int nearby = meeting(cat, now() + 18 * 3600, "59.93", "1");
        as(ann, "add_user_interests.php", "u_int", "1");
        signIn("service-ann@example.com", ann);
        ((ViewPager) view(R.id.main_pager)).setCurrentItem(2);
        idle();
        LocationServices.setLocation(location(59.94, 37.62));
        // The latitude becomes nonzero once the app has uploaded the fed position.
        waitUntil("position uploaded", () -> UploadStateProvider.getInstance(activity).getLastUploadedLocationLatitude() != 0);

        // The app is left first, so the service reports through notifications rather than in-app
        // alerts.
        leaveApp();
        startService();
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        waitUntil("notifications", () -> shadowOf(notificationManager).getAllNotifications().size() == 4);
        // All four meetings are stored in the local database by the first poll.
        waitUntil("polled meetings stored at once", () -> DatabaseUtils.queryNumEntries(
                DatabaseHelper.getInstance(activity).getReadableDatabase(), "meetings") == 4);
        // After one poll her own meeting must not carry an approval notice; a second service run
        // follows.
        stopService();
        Notification ownNotification = shadowOf(notificationManager).getNotification(own);
        assertTrue("no approval of her own meeting", ownNotification == null
                || !"Participation approved".equals(ownNotification.extras.getString(Notification.EXTRA_TITLE)));
        startService();
        // The second run turns her own meeting's notice into a request to join.
        waitUntil("request to join", () -> title(notificationManager, own).equals("Request to join"));
        assertEquals("Bob wants to play tennis with you", text(notificationManager, own));
        assertEquals("Participation approved", title(notificationManager, approved));
        assertEquals("Bob approved you for tennis", text(notificationManager, approved));
        assertEquals("Meeting cancelled", title(notificationManager, cancelled));
        assertEquals("Cat cancelled the meeting", text(notificationManager, cancelled));
        assertEquals("New meeting", title(notificationManager, nearby));
        assertEquals("Cat invites you to play tennis", text(notificationManager, nearby));

        // Sending the notification's content intent stands in for a tap, and it starts
        // MainActivity.
        shadowOf(notificationManager).getNotification(nearby).contentIntent.send();
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void whileShownEachCancellationIsAlertedInApp() throws Exception {
        JSONObject ann = register("alert-ann@example.com", "secret1", "Ann");
        JSONObject bob = register("alert-bob@example.com", "secret1", "Bob");
        JSONObject cat = register("alert-cat@example.com", "secret1", "Cat");
        int bobs = meeting(bob, now() + 3 * 3600);
        join(ann, bob, bobs);
        int cats = meeting(cat, now() + 8 * 3600);
        join(ann, cat, cats);
        as(bob, "add_cancelled_meeting.php", "m_i", "" + bobs);
        as(cat, "add_cancelled_meeting.php", "m_i", "" + cats);
        signIn("alert-ann@example.com", ann);
        // The app stays in front here, so each cancellation is shown as a dialog.
        startService();

        waitUntil("two alerts", () -> ShadowDialog.getShownDialogs().size() == 2);
        // Dialog order is not fixed, so the messages are compared as sets.
        java.util.Set<String> messages = new java.util.HashSet<>();
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            messages.add(((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        }
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("Bob cancelled the meeting",
                "Cat cancelled the meeting")), messages);
    }

    @Test
    public void approvedMeetingIsRemindedAndRemindersComeBackAfterBoot() throws Exception {
        JSONObject ann = register("remind-ann@example.com", "secret1", "Ann");
        JSONObject bob = register("remind-bob@example.com", "secret1", "Bob");
        // One creation time serves both meetings and the expected alarm time.
        int created = now();
        int meetingId = meeting(bob, created + 3 * 3600);
        join(ann, bob, meetingId);
        // Activity 6, a coffee according to the reminder text checked below, eight hours ahead.
        int laterId = meeting(bob, created + 8 * 3600, "55.75", "6");
        join(ann, bob, laterId);
        signIn("remind-ann@example.com", ann);
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        startService();
        waitUntil("reminders set", () -> shadowOf(alarmManager).getScheduledAlarms().size() == 2);
        // Reminders fall at 60 % of the time from creation to start: 3 h is 10800 s, 60 % is 6480
        // s, so the alarm is at created + 6480 s in milliseconds, within 2 s.
        long remindAt = (created + (long) (3 * 3600 * 0.6)) * 1000;
        assertEquals(remindAt, shadowOf(alarmManager).peekNextScheduledAlarm().triggerAtTime, 2000);
        stopService();
        // A second service run learns the other users' approvals, giving each meeting a count of
        // 2.
        startService();
        waitUntil("Bob's approvals", () -> new ApprovedParticipationIntentsCounter(activity).count(meetingId) == 2
                && new ApprovedParticipationIntentsCounter(activity).count(laterId) == 2);

        // Of two alarms, the first listed is the next, so the second is the later meeting's.
        shadowOf(alarmManager).getScheduledAlarms().get(1).operation.send();
        // The alarm's intent starts the reminder activity, which is built here from that started
        // intent.
        ReminderAboutMeetingDialog reminder = Robolectric.buildActivity(ReminderAboutMeetingDialog.class,
                shadowOf(activity.getApplication()).getNextStartedActivity()).setup().get();
        assertEquals("Soon: have a coffee with 1 companion",
                ((TextView) reminder.findViewById(R.id.reminderLabel)).getText().toString());
        reminder.findViewById(R.id.okButton).performClick();
        shadowOf(alarmManager).peekNextScheduledAlarm().operation.send();
        reminder = Robolectric.buildActivity(ReminderAboutMeetingDialog.class,
                shadowOf(activity.getApplication()).getNextStartedActivity()).setup().get();
        assertEquals("Soon: play tennis with 1 companion",
                ((TextView) reminder.findViewById(R.id.reminderLabel)).getText().toString());
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // The reminder vibrates while shown; OK stops the vibration and finishes the activity.
        assertTrue(shadowOf(vibrator).isVibrating());
        reminder.findViewById(R.id.okButton).performClick();
        assertTrue(reminder.isFinishing());
        assertFalse(shadowOf(vibrator).isVibrating());

        stopService();
        leaveApp();
        // Closing the session removes every reminder alarm.
        closeApp();
        assertEquals(0, shadowOf(alarmManager).getScheduledAlarms().size());
        // After boot both reminders are made again and AppService is started.
        activity.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitUntil("reminders remade", () -> shadowOf(alarmManager).getScheduledAlarms().size() == 2);
        assertEquals(AppService.class.getName(),
                shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());

        // Later processes know no reminders made before them: a cancellation still removes its
        // alarm, and once the app is launched again a log-out removes the rest.
        forgetReminders();
        // The later meeting is cancelled after the reminder helper has forgotten its alarms, yet
        // its alarm must go.
        as(bob, "add_cancelled_meeting.php", "m_i", "" + laterId);
        startService();
        waitUntil("cancelled meeting's reminder removed", () -> shadowOf(alarmManager).getScheduledAlarms().size() == 1);
        stopService();
        forgetReminders();
        start();
        assertEquals("launching the app starts the service too", AppService.class.getName(),
                shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
        later(1100);
        ((ListView) view(R.id.drawer_menu)).performItemClick(null, 7, 7);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("reminders removed", () -> shadowOf(alarmManager).getScheduledAlarms().isEmpty());
    }

    /** The reminder helper of a new process, which holds none of the reminders made before. */
    private void forgetReminders() throws Exception {
        // Clearing the singleton's map by reflection leaves its alarms scheduled but unknown to
        // it.
        java.lang.reflect.Field reminders = ReminderHelper.class.getDeclaredField("meetingIdToPendingIntentMap");
        reminders.setAccessible(true);
        ((java.util.Map<?, ?>) reminders.get(ReminderHelper.getInstance(activity))).clear();
    }

    /** Learns the meeting's approvals as the service does: the user's own in a first pass, the others' in the next. */
    private void learnApprovals(int meetingId, int approvedCount) throws Exception {
        // The first run gives the user her own approval, seen once a nearest meeting exists; the
        // second gives the others'.
        startService();
        waitUntil("own approval", () -> new NearestMeetingDeterminer(activity).determine() != null);
        stopService();
        startService();
        waitUntil("approvals", () -> new ApprovedParticipationIntentsCounter(activity).count(meetingId) == approvedCount);
    }

    private void openCompanionsLocations() {
        // Waits out the double-tap guard, then opens drawer position 1, companions' locations.
        later(1100);
        ((ListView) view(R.id.drawer_menu)).performItemClick(null, 1, 1);
        idle();
    }

    private String uploadedLatitude(JSONObject asker, JSONObject user) {
        // optString gives "" while the server has no location, so waits on it just retry.
        return as(asker, "get_user_location.php", "u_i", id(user)).optString("u_l_lat");
    }

    @Test
    public void aroundMeetingPositionsAreRecordedSharedAndCompanionsShown() throws Exception {
        JSONObject ann = register("where-ann@example.com", "secret1", "Ann");
        JSONObject bob = register("where-bob@example.com", "secret1", "Bob");
        // Launching before the start time is taken keeps app start-up from using up the 20 s lead.
        start();
        // Twenty seconds ahead, so the test sees positions both before and after the meeting
        // starts.
        int start = now() + 20;
        int meetingId = meeting(ann, start);
        join(bob, ann, meetingId);
        // The companion's position is on the server before the map opens.
        as(bob, "set_user_location.php", "u_l_lat", "55.752", "u_l_long", "37.612", "c_u_t", "" + now());
        signIn("where-ann@example.com", ann);
        learnApprovals(meetingId, 2);

        openCompanionsLocations();
        assertEquals("companionsLocations", topTag());
        LocationServices.setLocation(location(55.7501, 37.6101));
        waitUntil("first position uploaded", () -> "55.7501".equals(uploadedLatitude(bob, ann)));
        GoogleMap map = ((MapView) view(R.id.fragment_companions_locations_map_view)).getMap();
        // One marker for her own position and one for the companion's.
        waitUntil("both on the map", () -> map.getMarkers().size() == 2);
        java.util.Set<String> positions = new java.util.HashSet<>();
        for (Marker marker : map.getMarkers()) {
            positions.add(marker.getPosition().latitude + "," + marker.getPosition().longitude);
        }
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("55.7501,37.6101", "55.752,37.612")), positions);
        LocationServices.setLocation(location(55.7502, 37.6102));
        waitUntil("shared before the start", () -> "55.7502".equals(uploadedLatitude(bob, ann)));
        // Before the start nothing is recorded, and getAll gives null.
        assertNull(RecordedLocationsProvider.getInstance(activity).getAll(start));

        // Sleeps until one second past the start; e.g. five seconds before it sleeps six, and max
        // keeps a late clock from giving a negative sleep.
        Thread.sleep(Math.max(0, start + 1 - now()) * 1000L);
        LocationServices.setLocation(location(55.7503, 37.6103));
        waitUntil("shared after the start", () -> "55.7503".equals(uploadedLatitude(bob, ann)));
        assertEquals(1, RecordedLocationsProvider.getInstance(activity).getAll(start).size());
        // Sharing is a per-user setting in "settings_" plus the user id; commit writes it at once.
        activity.getSharedPreferences("settings_" + id(ann), Context.MODE_PRIVATE).edit()
                .putBoolean("share_location", false).commit();
        LocationServices.setLocation(location(55.7504, 37.6104));
        // With sharing off, positions are still recorded, but after half a second the uploaded one
        // is unchanged.
        waitUntil("recorded", () -> RecordedLocationsProvider.getInstance(activity).getAll(start).size() == 2);
        Thread.sleep(500);
        assertEquals("55.7503", uploadedLatitude(bob, ann));
    }

    @Test
    public void companionsLocationsNeedAnApprovedMeetingAtHandAndSharingOn() throws Exception {
        JSONObject ann = register("when-ann@example.com", "secret1", "Ann");
        int meetingId = meeting(ann, now() + 2 * 3600);
        signIn("when-ann@example.com", ann);
        openCompanionsLocations();
        // Her own meeting has no approval yet, so there is no upcoming meeting to show.
        assertEquals("You have no upcoming meeting", ShadowToast.getTextOfLatestToast());

        learnApprovals(meetingId, 1);
        // At 03:00, inside the sleep window, polling is not needed.
        setLocalHour(3);
        assertFalse(new PollingOptimizer(activity).isPollingNeeded());
        openCompanionsLocations();
        // The meeting is two hours away, outside the window the toast names.
        assertEquals("Companions' locations can be seen from 40 minutes before a meeting starts until 20 minutes after",
                ShadowToast.getTextOfLatestToast());

        activity.getSharedPreferences("settings_" + id(ann), Context.MODE_PRIVATE).edit()
                .putBoolean("share_location", false).commit();
        openCompanionsLocations();
        assertEquals("Location sharing is off. Turn it on in Settings.", ShadowToast.getTextOfLatestToast());
        // Each refusal leaves the main screen on top.
        assertEquals("main", topTag());

        setLocalHour(12); // at noon on a charged battery, the app last resumed a year ago: no polling
        activity.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // A resumption a year back takes polling away even at noon on a charged battery.
        AppSessionResumptionInformationProvider.getInstance(activity).setResumptionTime(now() - 365 * 86400);
        assertFalse(new PollingOptimizer(activity).isPollingNeeded());
    }
}
