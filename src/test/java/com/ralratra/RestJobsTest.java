/*
 * Robolectric tests that drive MainActivity against the in-process BackendServer held in `server`,
 * one end-to-end job per test. Server state is built first through request(...) calls and, where
 * needed, by setting fields of the server's stored meetings through reflection. Each test then
 * signs in, copies that state into the app's providers as the background service would, moves
 * through screens with the drawer, menu, clicks and dialogs, and checks the top fragment's tag,
 * views, shadows and the server. The order matters: pastMeeting must run before signIn, addLocally
 * after it, and realized before the rating screen is opened.
 */
package com.ralratra;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.ralratra.helper.AppSession;
import com.ralratra.main.MainActivity;
import com.ralratra.helper.group.ClearingManager;
import com.ralratra.helper.notification.MeetingEventsNotifier;
import com.ralratra.provider.MapCameraPositionProvider;
import com.ralratra.provider.meeting.meta.meetingActivity.MeetingActivitiesIconsProvider;
import com.ralratra.provider.meeting.meta.meetingActivity.MeetingActivitiesProvider;
import com.ralratra.helper.ReminderHelper;
import com.ralratra.preference.app.AppSettingsFragment;
import com.ralratra.preference.app.LocationSharingPreference;
import com.ralratra.preference.app.MeetingRangePreference;
import com.ralratra.primaryObject.Meeting;
import com.ralratra.primaryObject.ParticipationIntent;
import com.ralratra.provider.meeting.MeetingsProvider;
import com.ralratra.provider.meeting.meta.participationIntent.ApprovedParticipationIntentsIdsProvider;
import com.ralratra.provider.meeting.meta.participationIntent.ParticipationIntentsProvider;
import com.ralratra.provider.meeting.meta.participationIntent.RealizedParticipationIntentsIdsProvider;
import com.ralratra.provider.rating.ToBeAddedRatingDeltasProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 26-31: rating, settings, mail to the developers, html pages, the offline screen, persistence. */
public class RestJobsTest extends AppTestBase {

    /** Picks a row of the main screen's drawer. */
    private void drawer(int position) {
        later(1100);
        ListView drawerList = view(R.id.drawer_menu);
        // The view passed is null and the id equals the position, so only listeners that read
        // position or id see the tap. In these tests, 1 leads to the companions' locations, 2 to
        // rating, 3 to settings, 4 to mail, 5 to the terms of use and 6 to the meeting tips.
        drawerList.performItemClick(null, position, position);
        idle();
    }

    private void menu(int id) {
        later(1100);
        // Dispatches the item id the way the options panel would for a tapped action-bar item,
        // without building a real menu.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(id));
        idle();
    }

    private String page() {
        // Reads the data of the web view's last loadDataWithBaseURL call; returning "" when
        // nothing has loaded lets waitUntil poll with contains().
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf((WebView) view(R.id.webView)).getLastLoadDataWithBaseURL();
        return loaded == null ? "" : String.valueOf(loaded.data);
    }

    private static int now() {
        // Unix time in whole seconds, the unit of every time sent to the server here; for example
        // 1,700,000,123,456 ms gives 1,700,000,123.
        return (int) (System.currentTimeMillis() / 1000);
    }

    /** submit_meeting.php for that user: activity 1, two companions, starting at startTime. */
    private static JSONObject submitMeeting(JSONObject user, int startTime) throws Exception {
        // c_t is sent two hours before the start: for startTime 100000 it is 92800. The reply's
        // m_i and p_i_i (the submitter's own intent) are what the tests read back.
        return request("submit_meeting.php", "GET", "a_u_i", user.getString("a_u_i"), "a_t", user.getString("a_t"),
                "m_a_i", "1", "m_d", "Tennis", "m_p_lat", "55.75", "m_p_long", "37.61", "m_n_c_c", "2",
                "c_t", "" + (startTime - 7200), "m_s_t", "" + startTime, "p_c_g", "-1", "p_c_min_a", "18", "p_c_max_a", "99");
    }

    /** Starts the app with that registered user signed in. */
    private void signIn(String email, JSONObject user) throws Exception {
        start();
        // Begins the session directly with the registered id and token, skipping the sign-in
        // screen.
        AppSession.getInstance(activity).begin(email, user.getInt("a_u_i"), user.getString("a_t"), activity);
        waitUntil("main screen", () -> "main".equals(topTag()));
    }

    /**
     * A meeting of the user's with these companions, all approved and all there, that started 5 hours ago: the
     * companions' intents follow the user's own p_i_i. The server refuses intents for started meetings, so the
     * meeting's start is moved back afterwards, as time passing would.
     */
    private static JSONObject pastMeeting(JSONObject user, JSONObject... companions) throws Exception {
        // Starting one minute ahead keeps the meeting unstarted while the intents below are added.
        JSONObject meeting = submitMeeting(user, now() + 60);
        StringBuilder intents = new StringBuilder();
        // The user's own intent is the p_i_i returned on submission.
        request("add_realized_participation_intent.php", "GET", "a_u_i", user.getString("a_u_i"), "a_t", user.getString("a_t"),
                "p_i_i", meeting.getString("p_i_i"));
        for (JSONObject companion : companions) {
            // Each companion joins with its own account, and the server returns that companion's
            // new intent id.
            String intent = request("add_participation_intent.php", "GET", "a_u_i", companion.getString("a_u_i"),
                    "a_t", companion.getString("a_t"), "m_i", meeting.getString("m_i")).getString("p_i_i");
            request("add_realized_participation_intent.php", "GET", "a_u_i", companion.getString("a_u_i"),
                    "a_t", companion.getString("a_t"), "p_i_i", intent);
            // Builds a comma-separated list with no leading comma: ids 12 and 13 give "12,13".
            intents.append(intents.length() == 0 ? "" : ",").append(intent);
        }
        // All companions' intents are approved in one call by the meeting's owner.
        request("add_approved_participation_intents.php", "GET", "a_u_i", user.getString("a_u_i"), "a_t", user.getString("a_t"),
                "p_i_I", intents.toString());
        Field meetings = BackendServer.class.getDeclaredField("meetings");
        meetings.setAccessible(true);
        // Assumes meeting ids start at 1 and match their list positions, so m_i 3 is element 2 of
        // the server's list.
        Object stored = ((List<?>) meetings.get(server)).get(meeting.getInt("m_i") - 1);
        Field startTime = stored.getClass().getDeclaredField("startTime");
        startTime.setAccessible(true);
        // 5 * 3600 puts the start 18000 seconds, or five hours, in the past.
        startTime.setInt(stored, now() - 5 * 3600);
        return meeting;
    }

    /**
     * Puts a meeting and the approved intents in it into the app, as the background service would.
     */
    private void addLocally(JSONObject user, JSONObject submitted, JSONObject... companions) throws Exception {
        Meeting meeting = new Meeting(request("get_meeting.php", "GET", "a_u_i", user.getString("a_u_i"),
                "a_t", user.getString("a_t"), "m_i", submitted.getString("m_i")));
        // The meeting is fetched back from the server so the app holds the same fields the server
        // reports.
        MeetingsProvider.getInstance(activity).add(meeting);
        int intent = submitted.getInt("p_i_i");
        // Runs companions.length + 1 times. At i = 0 only the user's own intent id is marked
        // approved, with no ParticipationIntent stored; at i >= 1 the companion's intent gets id
        // p_i_i + i. This assumes the server numbered them consecutively: p_i_i 7 with two
        // companions gives 7, 8 and 9.
        for (int i = 0; i <= companions.length; i++) {
            if (i > 0) {
                ParticipationIntentsProvider.getInstance(activity).addParticipationIntent(
                        new ParticipationIntent(intent + i, meeting.getId(), companions[i - 1].getInt("a_u_i")));
            }
            ApprovedParticipationIntentsIdsProvider.getInstance(activity).add(intent + i);
        }
    }

    /** Marks intents of the meeting realized in the app (0: the user's own, 1...: the companions'), as the service would. */
    private void realized(JSONObject meeting, int... intents) throws Exception {
        // Offsets follow addLocally's numbering: realized(meeting, 0, 2) marks p_i_i and p_i_i +
        // 2.
        for (int i : intents) {
            RealizedParticipationIntentsIdsProvider.getInstance(activity).add(meeting.getInt("p_i_i") + i);
        }
    }

    private RecyclerView ratingRows() {
        return view(R.id.ratingDeltaAddingViews);
    }

    /** The user's past meeting with the companions, realized by all in the app, with its rating screen open. */
    private JSONObject ratingScreen(String email, JSONObject user, JSONObject... companions) throws Exception {
        // Server state comes first and the sign-in after; every intent from 0 to companions.length
        // is then marked realized before the drawer opens the rating screen.
        JSONObject meeting = pastMeeting(user, companions);
        signIn(email, user);
        addLocally(user, meeting, companions);
        for (int i = 0; i <= companions.length; i++) {
            realized(meeting, i);
        }
        drawer(2);
        return meeting;
    }

    /** The rating row for that intent, once listed. */
    private View row(int intent) {
        // Rows carry their participation intent id as their view id, so a row can be looked up by
        // that id.
        waitUntil("row " + intent, () -> ratingRows().findViewById(intent) != null);
        return ratingRows().findViewById(intent);
    }

    /** Taps the settings row of that type (and key, unless 0). */
    private void tapSetting(Class<? extends Preference> type, int key) {
        // Walks every row of the settings list and clicks each match, building a fresh row view
        // for the click. A key of 0 matches every preference of the type.
        ListView list = ((AppSettingsFragment) top()).getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object preference = adapter.getItem(i);
            if (type.isInstance(preference) && (key == 0 || activity.getString(key).equals(((Preference) preference).getKey()))) {
                list.performItemClick(adapter.getView(i, null, list), i, i);
            }
        }
        // Runs only once after the loop, so each click's posted work is handled together.
        idle();
    }

    private void connection(boolean on) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the State argument follows `on`; the rest of the mobile network info stays the
        // same.
        NetworkInfo mobile = org.robolectric.shadows.ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(connectivityManager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
    }

    @Test
    public void companionsAreRatedOrDeclinedAfterAMeeting() throws Exception {
        JSONObject me = register("rate@example.com", "secret1", "Ann");
        JSONObject bob = register("rate-bob@example.com", "secret1", "Bob");
        JSONObject eve = register("rate-eve@example.com", "secret1", "Eve");
        JSONObject meeting = ratingScreen("rate@example.com", me, bob, eve);
        assertEquals("ratingDeltaAdding", topTag());
        View bobsRow = row(meeting.getInt("p_i_i") + 1);
        ((RatingBar) bobsRow.findViewById(R.id.ratingDeltaValueSelector)).setRating(5);
        bobsRow.findViewById(R.id.addRatingDeltaButton).performClick();
        waitUntil("rating sent", () -> request("get_rating_deltas.php", "GET", "a_u_i", me.optString("a_u_i"), "a_t", me.optString("a_t"),
                "u_i", bob.optString("a_u_i")).toString().contains("\"r_d_v\":1"));
        // Eve is declined rather than rated, which should also remove her row.
        row(meeting.getInt("p_i_i") + 2).findViewById(R.id.declineToAddRatingDeltaButton).performClick();
        idle();
        waitUntil("rows gone", () -> ratingRows().getAdapter().getItemCount() == 0);
        // With no rows left, the hint is hidden and the empty-content indicator is shown.
        assertEquals(View.GONE, view(R.id.reviewsAboutCompanionsHintLabel).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.contentDisplayImpossibleIndicator).getVisibility());

        // Leaving and reopening the screen checks that the rated and declined intents are not
        // offered again.
        activity.onBackPressed();
        idle();
        drawer(2);
        waitUntil("nothing left to rate", () -> view(R.id.contentDisplayImpossibleIndicator).getVisibility() == View.VISIBLE);
        assertEquals(0, ratingRows().getAdapter().getItemCount());
    }

    /** Waits, with the main thread still, until the rating of the participation intent is sent in the background. */
    private void sentInTheBackground(int participationIntentId) throws InterruptedException {
        // Polls every 20 ms for up to 30 s until the pending rating leaves
        // ToBeAddedRatingDeltasProvider. The main looper is not run meanwhile, so the send's
        // result is not yet delivered. On timeout it returns without failing.
        long end = System.currentTimeMillis() + 30000;
        while (ToBeAddedRatingDeltasProvider.getInstance(activity).get(participationIntentId) != null
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    @Test
    public void aRatingSentWhileTheScreenTurnsLeavesTheList() throws Exception {
        JSONObject me = register("turn@example.com", "secret1", "Ann");
        JSONObject bob = register("turn-bob@example.com", "secret1", "Bob");
        JSONObject eve = register("turn-eve@example.com", "secret1", "Eve");
        JSONObject meeting = ratingScreen("turn@example.com", me, bob, eve);
        int bobs = meeting.getInt("p_i_i") + 1;
        row(bobs).findViewById(R.id.addRatingDeltaButton).performClick();
        // The screen turns once the send is done in the background, before its result is back on the main thread.
        sentInTheBackground(bobs);
        // Recreated while the result is still pending delivery.
        activity = controller.recreate().get();
        waitUntil("sending over", () -> !top().getLoaderManager().hasRunningLoaders());
        // After the loaders finish, Bob's row must not come back in the new instance.
        assertNull(ratingRows().findViewById(bobs));

        // Eve's intent follows Bob's, at p_i_i + 2.
        row(bobs + 1).findViewById(R.id.addRatingDeltaButton).performClick();
        waitUntil("last row rated", () -> ratingRows().getAdapter().getItemCount() == 0);
        assertEquals(View.GONE, view(R.id.reviewsAboutCompanionsHintLabel).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.contentDisplayImpossibleIndicator).getVisibility());
    }

    @Test
    public void aSendCutOffByTheAppsEndIsNotTakenUpAfterARestart() throws Exception {
        JSONObject me = register("killed@example.com", "secret1", "Ann");
        JSONObject bob = register("killed-bob@example.com", "secret1", "Bob");
        JSONObject meeting = ratingScreen("killed@example.com", me, bob);
        int bobs = meeting.getInt("p_i_i") + 1;
        row(bobs).findViewById(R.id.addRatingDeltaButton).performClick();
        // The send ends in the background; the app is put away, its state saved before the send's result
        // comes, and its process ends; a new one restores the screen.
        sentInTheBackground(bobs);
        Bundle state = new Bundle();
        // Saves the state before the send's result is delivered, then tears the activity down.
        controller.pause().saveInstanceState(state).stop().destroy();
        closeApp();
        // A new activity built from the saved Bundle, as after a process restart.
        controller = Robolectric.buildActivity(MainActivity.class).setup(state);
        activity = controller.get();
        // Expects the rating screen restored without rerunning the send, and empty because Bob was
        // the only companion.
        waitUntil("nothing left to rate", () -> "ratingDeltaAdding".equals(topTag()) && !top().getLoaderManager().hasRunningLoaders()
                && view(R.id.contentDisplayImpossibleIndicator).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aLiveRealizationIsOfferedOnlyForAMeetingIAttended() throws Exception {
        JSONObject me = register("live@example.com", "secret1", "Ann");
        JSONObject bob = register("live-bob@example.com", "secret1", "Bob");
        // Both meetings have Bob approved; they differ only in which of the user's own intents is
        // marked realized.
        JSONObject attended = pastMeeting(me, bob);
        JSONObject missed = pastMeeting(me, bob);
        signIn("live@example.com", me);
        addLocally(me, attended, bob);
        addLocally(me, missed, bob);
        // Only the attended meeting's own intent is marked realized, and Bob's intent in neither,
        // so nothing is rateable yet.
        realized(attended, 0);
        drawer(2);
        waitUntil("nothing to rate yet", () -> view(R.id.contentDisplayImpossibleIndicator).getVisibility() == View.VISIBLE);

        // The missed meeting comes first, so a row for it would show up before the attended one.
        for (JSONObject meeting : new JSONObject[] {missed, attended}) {
            realized(meeting, 1);
            // Each broadcast carries Bob's intent id for that meeting under the r_p_i_i_a action,
            // as the service would send on a live realization.
            LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("r_p_i_i_a").putExtra("p_i_i", meeting.getInt("p_i_i") + 1));
        }
        // Exactly one row is expected: Bob in the attended meeting.
        waitUntil("bob offered", () -> ratingRows().getAdapter() != null && ratingRows().getAdapter().getItemCount() == 1);
        row(attended.getInt("p_i_i") + 1);
    }

    @Test
    public void settingsTakeEffectWhereTheyAreRead() throws Exception {
        JSONObject me = register("settings@example.com", "secret1", "Ann");
        // Starts a day (86400 s) ahead, so the meeting is still upcoming when reminders are
        // scheduled.
        JSONObject meeting = submitMeeting(me, now() + 86400);
        // Two interests, which later give the two interest tabs.
        request("add_user_interests.php", "GET", "a_u_i", me.getString("a_u_i"), "a_t", me.getString("a_t"), "u_int", "1,2");
        signIn("settings@example.com", me);
        // No companions: only the user's own intent is stored as approved.
        addLocally(me, meeting);
        drawer(3);
        assertEquals("appSettings", topTag());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));

        tapSetting(CheckBoxPreference.class, R.string.reminders_key);
        // After the second tap exactly one alarm is expected; after the third none, with
        // isRemindersEnabled false.
        tapSetting(CheckBoxPreference.class, R.string.reminders_key);
        assertEquals(1, alarms.getScheduledAlarms().size());
        tapSetting(CheckBoxPreference.class, R.string.reminders_key);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(ReminderHelper.getInstance(activity).isRemindersEnabled());

        tapSetting(MultiSelectListPreference.class, R.string.events_alert_about_key);
        // Recreated while the alert choice dialog is open; the latest dialog is expected to be
        // that choice list again, with three entries.
        activity = controller.recreate().get();
        idle();
        AlertDialog alerts = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(3, alerts.getListView().getCount());
        // Toggles the third entry; the saved set checked near the end holds "0" and "1".
        alerts.getListView().performItemClick(null, 2, 2);
        alerts.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        tapSetting(MeetingRangePreference.class, 0);
        AlertDialog range = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) range.findViewById(R.id.miles)).setChecked(true);
        // Switching to miles is expected to show 6, and the value must survive the recreation
        // below.
        assertEquals("6", ((TextView) range.findViewById(R.id.current_range)).getText().toString());
        activity = controller.recreate().get();
        idle();
        range = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("6", ((TextView) range.findViewById(R.id.current_range)).getText().toString());
        range.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // Toggled here; the drawer tap at the end expects the sharing-disabled hint toast.
        tapSetting(LocationSharingPreference.class, R.string.location_sharing_status_key);
        tapSetting(MultiSelectListPreference.class, R.string.enabled_notifications_preference);
        AlertDialog notifications = (AlertDialog) ShadowDialog.getLatestDialog();
        // Toggles the fourth entry; the check after the settings screen closes expects no
        // notification for a cancellation.
        notifications.getListView().performItemClick(null, 3, 3);
        notifications.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Toggled so that the approval notification checked below carries no vibration pattern.
        tapSetting(CheckBoxPreference.class, R.string.notifications_vibration_preference);
        for (int key : new int[] {R.string.map_type_key, R.string.interests_sorter_key}) {
            tapSetting(ListPreference.class, key);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        }
        activity.onBackPressed();
        idle();
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        MeetingEventsNotifier notifier = MeetingEventsNotifier.getInstance(activity);
        // The cancellation must post nothing because its notifications were turned off above.
        notifier.notify(meeting.getInt("m_i"), me.getInt("a_u_i"), MeetingEventsNotifier.MeetingEvent.CANCELLATION);
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
        notifier.notify(meeting.getInt("m_i"), me.getInt("a_u_i"), MeetingEventsNotifier.MeetingEvent.APPROVAL);
        // The approval notification is looked up by the meeting id.
        assertNull(shadowOf(notificationManager).getNotification(meeting.getInt("m_i")).vibrate);
        // Reads the map's private mapType field, since the test map offers no getter.
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, (int) ReflectionHelpers.getField(((MapView) view(R.id.map)).getMap(), "mapType"));
        ((ViewPager) view(R.id.main_pager)).setCurrentItem(2);
        TabWidget tabs = view(R.id.tabsHorizontalScrollView).findViewById(android.R.id.tabs);
        waitUntil("interests' tabs", () -> tabs.getTabCount() == 2);
        assertEquals("Tennis", ((TextView) tabs.getChildTabViewAt(0).findViewById(R.id.tabTitle)).getText().toString());
        // The settings file name is formatted with the signed-in user's id.
        SharedPreferences settings = activity.getSharedPreferences(String.format(activity.getString(R.string.preferences_name),
                me.getInt("a_u_i")), Context.MODE_PRIVATE);
        // r_r and d_u hold the range value and the choice of miles from the range dialog.
        assertEquals(6, settings.getInt("r_r", 0));
        assertEquals(1, settings.getInt("d_u", 0));
        assertEquals(new HashSet<>(Arrays.asList("0", "1")), settings.getStringSet(activity.getString(R.string.saved_alerts_key), null));
        drawer(1);
        assertEquals(activity.getString(R.string.location_sharing_disabled_hint), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mailToDevelopersIsSentAndTheScreenCloses() throws Exception {
        startSignedIn("mail@example.com");
        drawer(4);
        assertEquals("reportBug", topTag());
        // Surrounding spaces are typed on purpose; the server is expected to receive the trimmed
        // text.
        type(R.id.mailed_text_input, "  The map is great  ");
        menu(R.id.send);
        waitUntil("mail sent", () -> server.mails.stream().anyMatch(m -> m.text().equals("The map is great")));
        waitUntil("success toast", () -> activity.getString(R.string.mailed_text_sending_success)
                .equals(ShadowToast.getTextOfLatestToast()));
        // After the success toast, the screen is expected to close by itself within about four
        // seconds.
        later(4100);
        assertEquals("main", topTag());
    }

    @Test
    public void emptyMailIsRefused() throws Exception {
        startSignedIn("mail-empty@example.com");
        drawer(4);
        int mails = server.mails.size();
        // Whitespace only, which trims to nothing.
        type(R.id.mailed_text_input, "   ");
        menu(R.id.send);
        // A real 300 ms sleep followed by idle gives any background send time to happen, so an
        // unchanged mail count means none was sent.
        Thread.sleep(300);
        idle();
        assertEquals(mails, server.mails.size());
        assertEquals("reportBug", topTag());
    }

    @Test
    public void termsOfUseAndMeetingTipsShow() throws Exception {
        startSignedIn("pages@example.com");
        drawer(5);
        assertEquals("termsOfUse", topTag());
        waitUntil("terms of use", () -> page().contains("<h2>Terms of use</h2>"));
        activity.onBackPressed();
        idle();
        // A locale with no translations, so the tips are expected in English; the finally block
        // restores US for the tests that follow.
        Locale.setDefault(new Locale("xx"));
        try {
            drawer(6);
            assertEquals("meetingTips", topTag());
            waitUntil("meeting tips in English", () -> page().contains("<h2>Meeting tips</h2>"));
        } finally {
            Locale.setDefault(Locale.US);
        }
    }

    @Test
    public void offlineScreenRetriesTheAskedScreenWithItsArgumentsOnceConnected() throws Exception {
        JSONObject me = register("offline@example.com", "secret1", "Ann");
        // Starts in 30 minutes (1800 s), so the meeting is current for the companions' locations
        // screen.
        JSONObject meeting = submitMeeting(me, now() + 1800);
        int meetingId = meeting.getInt("m_i");
        signIn("offline@example.com", me);
        addLocally(me, meeting);
        connection(false);
        drawer(1);
        assertEquals("noConnection", topTag());
        click(R.id.retry);
        // Retrying while still offline keeps the offline screen.
        assertEquals("noConnection", topTag());

        connection(true);
        click(R.id.retry);
        assertEquals("companionsLocations", topTag());
        // The retried screen must get the same meeting argument under "m" that the first attempt
        // had.
        assertEquals(meetingId, ((Meeting) top().getArguments().getParcelable("m")).getId());
        assertEquals(R.id.containerView, top().getId());
        // The retried screen replaces the main fragment in containerView rather than sitting on
        // top of it.
        assertFalse(activity.getSupportFragmentManager().findFragmentByTag("main").isAdded());

        // From the Profile tab, whose neighbour is the meetings catalogue.
        activity.onBackPressed();
        idle();
        ((ViewPager) view(R.id.main_pager)).setCurrentItem(3);
        idle();
        // Offline again, so the edit-profile button leads to the offline screen first.
        connection(false);
        click(R.id.edit_profile_button);
        connection(true);
        click(R.id.retry);
        later(1100);
        // The retry must reopen profile settings, not the catalogue on the neighbouring pager
        // page.
        assertEquals("profileSettings", topTag());
    }

    @Test
    public void signedInUsersDataIsThereAfterRestart() throws Exception {
        JSONObject me = register("restart@example.com", "secret1", "Ann");
        JSONObject own = submitMeeting(me, now() + 86400);
        // A meeting submitted by another user, fetched with this user's credentials.
        Meeting foreign = new Meeting(request("get_meeting.php", "GET", "a_u_i", me.getString("a_u_i"), "a_t", me.getString("a_t"),
                "m_i", submitMeeting(register("restart-other@example.com", "secret1", "Bob"), now() + 60).getString("m_i")));
        signIn("restart@example.com", me);
        addLocally(me, own);
        // Asks for activity 1's icon under the "fa" locale; after the restart its cached file must
        // exist.
        Locale.setDefault(new Locale("fa"));
        try {
            assertNotNull(MeetingActivitiesIconsProvider.getInstance(activity).get(1));
        } finally {
            Locale.setDefault(Locale.US);
        }
        // Started a minute ago and not the user's own; after the restart it and its camera
        // position are expected to be gone.
        foreign.setStartTime(now() - 60);
        MeetingsProvider.getInstance(activity).add(foreign);
        // The duplicate add checks that a repeated hand-over does not break the stored data.
        MeetingsProvider.getInstance(activity).add(foreign); // handed over again by a poll
        MapCameraPositionProvider.getInstance(activity).set(foreign.getId(), new CameraPosition(new LatLng(55.7, 37.6), 12, 0, 0));
        ClearingManager.getInstance().manage();

        controller.pause().stop();
        Field executor = AppSession.class.getDeclaredField("executorService");
        executor.setAccessible(true);
        ((ExecutorService) executor.get(AppSession.getInstance(activity))).submit(() -> { }).get();
        controller.destroy();
        closeApp();
        start();
        assertEquals("main", topTag());
        // The user's own meeting and its approved intent must survive the restart.
        assertNotNull(MeetingsProvider.getInstance(activity).get(own.getInt("m_i")));
        assertTrue(ApprovedParticipationIntentsIdsProvider.getInstance(activity).contains(own.getInt("p_i_i")));
        assertNull(MeetingsProvider.getInstance(activity).get(foreign.getId()));
        assertNull(MapCameraPositionProvider.getInstance(activity).get(foreign.getId()));
        assertTrue(new File(activity.getCacheDir(), "meeting_activities_icons/1.png").exists());
    }

    @Test
    public void memoryTrimAndConfigurationChangeKeepTheAppWorking() throws Exception {
        startSignedIn("trim@example.com");
        MeetingActivitiesProvider activities = MeetingActivitiesProvider.getInstance(activity);
        // Read before the memory trim and the locale change; the same keyword must be returned
        // afterwards.
        String keyword = activities.get(1).getKeyword();
        drawer(4);
        type(R.id.mailed_text_input, "Kept");
        // The strongest trim level, to check that cached data is reloaded rather than lost.
        activity.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        Configuration configuration = new Configuration(activity.getResources().getConfiguration());
        configuration.orientation = Configuration.ORIENTATION_LANDSCAPE;
        configuration.setLocale(new Locale("xx"));
        activity.getApplication().onConfigurationChanged(configuration);
        // Both the application and the activity controller see the landscape, "xx"-locale
        // configuration, as a device change would deliver.
        controller.configurationChange(configuration);
        activity = controller.get();
        idle();
        assertEquals(keyword, activities.get(1).getKeyword());
        assertEquals("reportBug", topTag());
        // Typed text and the open mail screen must survive the change, and sending must still work
        // afterwards.
        assertEquals("Kept", ((TextView) view(R.id.mailed_text_input)).getText().toString());
        menu(R.id.send);
        waitUntil("mail sent", () -> server.mails.stream().anyMatch(m -> m.text().equals("Kept")));
    }
}
