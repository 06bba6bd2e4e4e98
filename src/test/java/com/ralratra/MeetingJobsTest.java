/*
 * Exercises the meeting screens under Robolectric. Each test builds its users and meetings through
 * server scripts sent by as(), signs one user in, drives the UI through the helpers below, then
 * checks both what the screens show and what the scripts report back. One background-service pass,
 * poll(), is what brings server data into the app, so tests poll after creating data and before
 * looking for it; openMainTab also plants a device location and waits for its upload first.
 * Helpers share the signed-in user in me, the static place counter, and the default time zone and
 * location, which reset() restores after each test. signIn must run before any helper that reads
 * the activity or the main screen.
 */
package com.ralratra;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.ralratra.helper.AppSession;
import com.ralratra.main.ActualMeetingsCatalogFragment;
import com.ralratra.main.MyActivityFragment;
import com.ralratra.primaryObject.Meeting;
import com.ralratra.provider.web.UploadStateProvider;
import com.ralratra.service.AppService;
import com.ralratra.view.RangeSeekBar;
import com.ralratra.view.recyclerView.BaseAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 13-21: meetings, from creating one to the map tab. */
public class MeetingJobsTest extends AppTestBase {
    /**
     * Default zone captured when the instance is built, since poll() replaces the process default
     * and reset() must put this one back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Static so it keeps counting across the fresh instance JUnit makes for each test, giving each
     * meeting() call a latitude no earlier call in the run used.
     */
    private static int places;
    /**
     * The user passed to the last signIn; tests query the server as this user after driving the
     * UI.
     */
    private JSONObject me;

    /**
     * Current time in whole seconds, the unit the scripts' time fields take here, as createMeeting
     * divides the stored m_s_t by 60 to compare minutes.
     */
    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /** Calls a script as the given user. */
    private static JSONObject as(JSONObject user, String script, String... keysAndValues) {
        // Puts the user's a_u_i and a_t pairs ahead of the caller's pairs: for two caller strings
        // the array is six long, with the caller's copied in from index 4. A missing a_u_i reads
        // as 0 and a missing a_t as an empty string through optInt and optString.
        String[] all = new String[keysAndValues.length + 4];
        all[0] = "a_u_i";
        all[1] = "" + user.optInt("a_u_i");
        all[2] = "a_t";
        all[3] = user.optString("a_t");
        System.arraycopy(keysAndValues, 0, all, 4, keysAndValues.length);
        return request(script, "GET", all);
    }

    /** A new user whose interests are tennis (1) and running (2). */
    private static JSONObject user(String email, String name) {
        return user(email, name, "1,2");
    }

    private static JSONObject user(String email, String name, String interests) {
        // Registers with a fixed password, then sends the interests as given; an empty string is
        // passed through unchanged, which choosingTheActivityNeedsInterests relies on.
        JSONObject user = register(email, "secret1", name);
        as(user, "add_user_interests.php", "u_int", interests);
        return user;
    }

    /**
     * The submitter's meeting for one companion, any gender, ages 18-60, at a place of its own
     * (out of the range of other tests' users); returns its id.
     */
    private static int meeting(JSONObject submitter, int activityId, String details, int startTime) {
        // The pre-increment runs before the division, so the first call in a run submits latitude
        // 48.801, the second 48.802, and so on; marker() later tells meetings apart by latitude
        // alone. The result is the reply's m_i, or 0 if the reply lacks it.
        return as(submitter, "submit_meeting.php", "m_a_i", "" + activityId, "m_d", details, "m_p_lat", "" + (48.8 + ++places / 1000.0),
                "m_p_long", "2.35", "m_n_c_c", "1", "c_t", "" + now(), "m_s_t", "" + startTime, "p_c_g", "-1",
                "p_c_min_a", "18", "p_c_max_a", "60").optInt("m_i");
    }

    /**
     * Registers a fresh user under that email, named Ann, and signs in as them.
     */
    private void signIn(String email) {
        signIn(email, user(email, "Ann"));
    }

    private void signIn(String email, JSONObject user) {
        // Set before start so the session begun below and later as(me, ...) calls refer to the
        // same user.
        me = user;
        start();
        // Begins the session directly with the registered id and a_t rather than through a sign-in
        // screen, then waits for the main fragment's tag.
        AppSession.getInstance(activity).begin(email, user.optInt("a_u_i"), user.optString("a_t"), activity);
        waitUntil("main screen", () -> "main".equals(topTag()));
    }

    /**
     * Undoes the two process-wide changes tests make, the planted location from openMainTab and
     * the zone set by poll(), so a later test starts with no location and the original default
     * zone.
     */
    @After
    public void reset() {
        LocationServices.setLocation(null);
        TimeZone.setDefault(zone);
    }

    /**
     * One pass of the background service, as the session starts it and as it repeats every 15
     * minutes, on a device whose battery is 80 % full and whose clock shows midday (the service
     * sleeps at night).
     */
    private void poll() throws InterruptedException {
        // Shifts the default zone so local time reads midday: at UTC hour 15 the zone becomes
        // GMT-3, at hour 3 it becomes GMT+9; the offset runs from +12 at hour 0 to -11 at hour 23.
        // Minutes are untouched, so local time lands between 12:00 and 12:59.
        int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - hour)));
        // A sticky broadcast stays available to receivers registered afterwards, so the service
        // can read the 80 of 100 level whenever it registers.
        activity.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Starting a command (flags 0, start id 1) is what sets up the worker thread read by
        // reflection on the next line.
        ServiceController<AppService> service = Robolectric.buildService(AppService.class).create().startCommand(0, 1);
        Thread worker = ReflectionHelpers.getField(service.get(), "workerThread");
        // The worker reaching a timed wait is taken as the end of one pass; destroying the service
        // earlier could cut that pass short.
        waitUntil("service pass", () -> worker.getState() == Thread.State.TIMED_WAITING);
        service.destroy();
        // Waits up to ten seconds for the worker to finish after destroy, then idle lets the main
        // looper run whatever the pass posted.
        worker.join(10000);
        idle();
    }

    private void connection(boolean on) {
        // Only the mobile network's info is replaced; its detailed state stays CONNECTED in both
        // cases while the State argument switches between connected and disconnected.
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivityManager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
                on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** Runs the action against a server that is down. */
    private static void serverDown(Runnable action) {
        String server = System.getProperty("ralratra.server");
        // Port 1 on the loopback address is expected to refuse connections, so requests made
        // inside the action fail quickly; the finally block restores the previous address even
        // when the action throws, as when a waitUntil inside it times out.
        System.setProperty("ralratra.server", "http://127.0.0.1:1");
        try {
            action.run();
        } finally {
            System.setProperty("ralratra.server", server);
        }
    }

    private MyActivityFragment myActivity() {
        return tab(MyActivityFragment.class);
    }

    /** The main screen's tab of that type. */
    private <T extends Fragment> T tab(Class<T> type) {
        // Searches only the top fragment's own child fragments, the main screen's tabs, and
        // returns the first of the type; with none it fails the test instead of returning null.
        for (Fragment fragment : top().getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Opens a tab of the main screen (1 map, 2 catalogue) where the user is, with other users' meetings polled. */
    private void openMainTab(int position) throws InterruptedException {
        ((ViewPager) view(R.id.main_pager)).setCurrentItem(position);
        // Idling after the page switch lets the tab's fragment come up before the location is
        // planted.
        idle();
        // The planted fix lies just north of the latitudes meeting() hands out (48.801 upward), so
        // those meetings sit within a few kilometres, matching the one-digit distance labels tests
        // expect.
        Location location = new Location("fused");
        location.setLatitude(48.82);
        location.setLongitude(2.36);
        location.setTime(System.currentTimeMillis());
        LocationServices.setLocation(location);
        // Ends once a nonzero latitude is recorded as uploaded, so the server holds the position
        // before poll fetches the meetings near it.
        waitUntil("position uploaded", () -> UploadStateProvider.getInstance(activity).getLastUploadedLocationLatitude() != 0);
        poll();
    }

    /** The catalogue's row of that meeting in the tab shown, scrolled to (other tests' meetings may come first). */
    @SuppressWarnings("unchecked")
    private View row(int meetingId) {
        // Looks in the tab host's current tab only, so callers show the right tab first when the
        // meeting's interest is not the one displayed.
        TabHost tabs = tab(ActualMeetingsCatalogFragment.class).getView().findViewById(android.R.id.tabhost);
        RecyclerView list = (RecyclerView) tabs.getCurrentView();
        BaseAdapter<Meeting, ?> rows = (BaseAdapter<Meeting, ?>) list.getAdapter();
        for (int i = 0; i < rows.getItemCount(); i++) {
            if (rows.getItem(i).getId() == meetingId) {
                // A RecyclerView only creates views for rows it lays out, so the row is scrolled
                // in and laid out before the lookup; its view id is expected to be the meeting id.
                list.scrollToPosition(i);
                idle();
                return list.findViewById(meetingId);
            }
        }
        // null means the meeting is not in the adapter at all, which tests use to check that a
        // declined or accepted meeting is gone.
        return null;
    }

    /** The title and the new meetings counter of the catalogue's tab at that position. */
    private String catalogueTab(int position) {
        TabWidget tabs = tab(ActualMeetingsCatalogFragment.class).getView().findViewById(android.R.id.tabs);
        View indicator = tabs.getChildTabViewAt(position);
        // For a tab titled Cinema whose counter reads 0 the result is "Cinema 0".
        return ((TextView) indicator.findViewById(R.id.tabTitle)).getText() + " "
                + ((TextView) indicator.findViewById(R.id.newEntryIndicator)).getText();
    }

    private void catalogueTabShown(int position) {
        TabWidget tabs = tab(ActualMeetingsCatalogFragment.class).getView().findViewById(android.R.id.tabs);
        // Waits with later(1100) before the click, as the other tap helpers in this class do.
        later(1100);
        tabs.getChildTabViewAt(position).performClick();
        idle();
    }

    /** Drags a companion's preview onto the list of that id, as a long press and a drop in the window do. */
    private void drag(View preview, int list) {
        later(1100);
        // The long press must start the drag, which is checked before any drag event is sent.
        assertTrue(preview.performLongClick());
        View window = activity.getWindow().getDecorView();
        View target = view(list);
        // The drop point is the target's last pixel in window coordinates: with the target's
        // corner at (0, 400) and a size of 300 by 200, the events go to (299, 599), still inside
        // its bounds.
        int[] corner = new int[2];
        target.getLocationInWindow(corner);
        // Sent in the order a real drag produces, start, drop, end, each carrying the preview as
        // local state so the receiving list knows what was dropped.
        for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
            window.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setLocalState(preview)
                    .setX(corner[0] + target.getWidth() - 1).setY(corner[1] + target.getHeight() - 1).build());
        }
        idle();
    }

    private String names(int list) {
        StringBuilder names = new StringBuilder();
        ViewGroup previews = view(list);
        for (int i = 0; i < previews.getChildCount(); i++) {
            names.append(((TextView) previews.getChildAt(i).findViewById(R.id.userNameLabel)).getText()).append(' ');
        }
        // Names in child order joined by single spaces; trim drops the trailing one, so two
        // previews give "Bob Cat" and an empty list gives an empty string.
        return names.toString().trim();
    }

    /** The marker on the map at that meeting's place, or null. */
    private static Marker marker(GoogleMap map, JSONObject submitter, int meetingId) {
        // Reads the meeting's latitude back from the server and compares marker latitudes exactly,
        // which tells meetings apart because meeting() gives each its own latitude.
        double latitude = as(submitter, "get_meeting.php", "m_i", "" + meetingId).optDouble("m_p_lat");
        for (Marker marker : map.getMarkers()) {
            if (marker.getPosition().latitude == latitude) {
                return marker;
            }
        }
        return null;
    }

    private static String label(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void press(View row, int button) {
        later(1100);
        row.findViewById(button).performClick();
        idle();
    }

    private View item(int meetingId) {
        // null while My activity has no view carrying that meeting's id.
        return myActivity().getView().findViewById(meetingId);
    }

    /** Shows My activity's tab 0 (own meetings) or 1 (meetings I asked to join); returns its title. */
    private String myActivityTab(int position) {
        // Position 0 is the own-meetings tab and 1 the joined one; the tab indicator itself is
        // read as a TextView for the title.
        TabWidget tabs = myActivity().getView().findViewById(android.R.id.tabs);
        later(1100);
        tabs.getChildTabViewAt(position).performClick();
        idle();
        return ((TextView) tabs.getChildTabViewAt(position)).getText().toString();
    }

    /** Pulls My activity's list down, as a user does to see older meetings: what the finished gesture calls. */
    private void pull() {
        // Reads the layout's mListener field by reflection and calls onRefresh on it, the call a
        // finished swipe makes, so no touch gesture is simulated.
        View refresher = myActivity().getView().findViewById(R.id.tabsRefresher_maf);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresher, "mListener")).onRefresh();
        idle();
    }

    /** Long-presses a view and picks the one entry of its context menu, which must read as given. */
    private void contextMenu(View view, int entry) {
        // Waits with later(1100), long-presses, then idles so the context menu dialog is shown
        // before it is searched for.
        later(1100);
        view.performLongClick();
        idle();
        // The newest framework dialog: an in-app alert (a support one) may come up meanwhile.
        ListView entries = ShadowDialog.getShownDialogs().stream().filter(shown -> shown instanceof android.app.AlertDialog)
                .map(shown -> ((android.app.AlertDialog) shown).getListView()).reduce((older, newer) -> newer).get();
        // Only position 0 is checked and clicked, so the wanted entry is expected at the top of
        // the menu.
        assertEquals(activity.getString(entry), ((MenuItem) entries.getItemAtPosition(0)).getTitle().toString());
        entries.performItemClick(entries.getChildAt(0), 0, 0);
        idle();
    }

    /** The cancellation dialog that My activity shows, whatever in-app alert came up after it. */
    private AlertDialog cancellationDialog() {
        // Read through My activity's meetingCancellationDialog field, so it is the cancellation
        // dialog even when ShadowDialog's latest is some other alert.
        return (AlertDialog) ((DialogFragment) ReflectionHelpers.getField(myActivity(), "meetingCancellationDialog")).getDialog();
    }

    private void menu(int id) {
        later(1100);
        // Takes the same path the options menu does when an item is chosen, with a fake item
        // carrying only the id.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(id));
        idle();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void pressDialogButton(int which) {
        // The latest dialog may be a framework picker dialog or a support alert; the two
        // AlertDialog classes share no button getter, hence the branch, with which being one of
        // the DialogInterface button constants.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((AlertDialog) dialog).getButton(which).performClick();
        }
        idle();
    }

    /** Fills the whole form: Tennis, a place, tomorrow 18:30, 3 companions, women, an age range. */
    private Calendar fillMeetingForm(String details) {
        // Tennis and the place come first, then date, time, companions, gender, ages and details,
        // each picker confirmed through its positive button.
        chooseTennisAndPlace();

        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, 1);
        click(R.id.dateInput);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(start.get(Calendar.YEAR),
                start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        // A picker's value reaches the form only once its positive button is pressed, which is why
        // each picker is followed by pressDialogButton.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        click(R.id.timeInput);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(18, 30);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("18:30", text(R.id.timeInput));

        click(R.id.neededCompanionsCountInput);
        ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.input_needed_companions_count)).setValue(3);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("3", text(R.id.neededCompanionsCountInput));

        ((Spinner) view(R.id.preferableCompanionsGenderInput)).setSelection(2);
        RangeSeekBar<?> ages = view(R.id.preferableCompanionsAgeRangeInput);
        // The first drag moves from the bar's left edge to a tenth of its width, the second from
        // the right edge to the middle; see drag(View, float, float) for how fractions become x
        // positions.
        drag(ages, 0.0f, 0.1f);
        drag(ages, 1.0f, 0.5f);
        type(R.id.meetingDetailsInput, details);
        // Hour and minute are set to match the picked time while seconds and milliseconds keep
        // those of now, which is why createMeeting compares starts in whole minutes.
        start.set(Calendar.HOUR_OF_DAY, 18);
        start.set(Calendar.MINUTE, 30);
        return start;
    }

    /** Chooses Tennis and a place on the form. */
    private void chooseTennisAndPlace() {
        click(R.id.meetingActivityInput);
        assertEquals("chooseMeetingActivity", topTag());
        GridView grid = waitForGrid();
        // The grid holds the user's two interests (waitForGrid waits for exactly two); position 1
        // is clicked and then asserted to read Tennis.
        grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
        menu(R.id.done);
        later(500);
        assertEquals("submitMeeting", topTag());
        assertEquals("Tennis", text(R.id.meetingActivityInput));

        click(R.id.meetingPlaceInput);
        assertEquals("pickPlace", topTag());
        ((MapView) view(R.id.picking_map)).getMap().longClick(new LatLng(48.5, 2.25));
        menu(R.id.confirmation);
        later(500);
        // The place field is filled only some time after the pick confirms, so the wait is for any
        // text at all.
        waitUntil("address", () -> text(R.id.meetingPlaceInput).length() > 0);
    }

    /** Whether the user is offered the meeting (the stand-in offers it to companions of the wished gender and age). */
    private static boolean found(JSONObject user, int meetingId) throws JSONException {
        // Asks for foreign meetings starting one id below this meeting and counts it offered only
        // if the first entry returned is this meeting; an empty M array means not offered.
        JSONArray meetings = as(user, "get_actual_foreign_meetings.php", "s_i", "" + (meetingId - 1)).getJSONArray("M");
        return meetings.length() > 0 && meetings.getJSONObject(0).getInt("m_i") == meetingId;
    }

    /** Whether the field was shaken since the last look. */
    private boolean shaken(int id) {
        View field = view(id);
        // Reads the animations recorded on the field's shadow; clearing them makes the next call
        // report only animations started after this one.
        boolean shaken = !shadowOf(field).getAnimations().isEmpty();
        shadowOf(field).clearAnimations();
        return shaken;
    }

    private GridView waitForGrid() {
        GridView grid = view(R.id.meeting_activities_holder);
        // Exactly two items matches users made by user(email, name), who get two interests.
        waitUntil("interests", () -> grid.getChildCount() == 2);
        return grid;
    }

    private static void drag(android.view.View bar, float from, float to) {
        // Both events share one timestamp and y is 1, near the bar's top edge. x is the fraction
        // times the width: from 0.0 to 0.1 on a 500-pixel bar moves from 0 to 50. No ACTION_UP
        // follows the move.
        long time = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, from * bar.getWidth(), 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, to * bar.getWidth(), 1, 0));
    }

    @Test
    public void createMeeting() throws Exception {
        signIn("create@example.com");
        menu(R.id.action_submit_meeting);
        assertEquals("submitMeeting", topTag());
        Calendar start = fillMeetingForm("Evening run");
        menu(R.id.action_submitMeeting);
        waitUntil("success toast", () -> activity.getString(R.string.success_meeting_submittal_text)
                .equals(ShadowToast.getTextOfLatestToast()));
        // The submitter's first participation intent carries the new meeting's id, so a submitter
        // holds an intent on its own meeting.
        int meetingId = as(me, "get_participation_intents_of.php").getJSONArray("p_I").getJSONObject(0).getInt("m_i");
        JSONObject meeting = as(me, "get_meeting.php", "m_i", "" + meetingId);
        assertEquals("Evening run", meeting.optString("m_d"));
        assertEquals(1, meeting.optInt("m_a_i"));
        assertEquals(3, meeting.optInt("m_n_c_c"));
        assertEquals(48.5, meeting.optDouble("m_p_lat"), 1e-9);
        // Both sides in whole minutes: milliseconds over 60000 against stored seconds over 60.
        assertEquals(start.getTimeInMillis() / 60000, meeting.optLong("m_s_t") / 60);
        // Eve has the default interests, Tennis among them, and is expected to be offered the
        // meeting.
        assertTrue(found(user("create-eve@example.com", "Eve"), meetingId));
        // Bob is registered through a direct script call with his own u_g and u_b_d and given the
        // same interests; he is expected not to be offered the meeting, so the difference lies in
        // the gender or age fields the form set.
        JSONObject man = request("register_user.php", "POST", "u_n", "Bob", "u_g", "0", "u_b_d", "1990-05-17",
                "u_l", "create-bob@example.com", "u_p", "secret1", "c_u_t", "" + now());
        as(man, "add_user_interests.php", "u_int", "1,2");
        assertFalse(found(man, meetingId));
        // Two seconds after submitting, the main screen shows the new meeting's details and a
        // countdown in h:mm:ss form.
        later(2100);
        assertEquals("main", topTag());
        assertEquals("Evening run", text(R.id.meetingDetailsLabel_mtvi));
        assertTrue(text(R.id.leftTimeLabel_imt_mtvi).matches("\\d+:\\d\\d:\\d\\d"));

        // The form shown again submits the start and companions it shows.
        menu(R.id.action_submit_meeting);
        // No date, time or companion count is picked this time, so the values the form displays
        // are what gets submitted.
        chooseTennisAndPlace();
        type(R.id.meetingDetailsInput, "Morning run");
        // Captured in the shape the assert rebuilds, for example "5-March 18:30, 3".
        String shown = text(R.id.dateInput) + " " + text(R.id.timeInput) + ", " + text(R.id.neededCompanionsCountInput);
        menu(R.id.action_submitMeeting);
        waitUntil("second meeting", () -> as(me, "get_participation_intents_of.php").optJSONArray("p_I").length() == 2);
        // Index 1 expects the intents list in submission order, the second meeting after the
        // first.
        JSONObject second = as(me, "get_meeting.php", "m_i",
                "" + as(me, "get_participation_intents_of.php").getJSONArray("p_I").getJSONObject(1).getInt("m_i"));
        assertEquals("Morning run", second.optString("m_d"));
        // The stored start in seconds is formatted back with d-MMMM HH:mm in the current default
        // zone and joined with the stored count; it must equal the captured text.
        assertEquals(shown, new SimpleDateFormat("d-MMMM HH:mm").format(new Date(second.getLong("m_s_t") * 1000))
                + ", " + second.getInt("m_n_c_c"));
    }

    @Test
    public void meetingFormChecksItsFieldsTheStartTheNetworkAndTheServer() throws Exception {
        JSONObject ann = user("create-checks@example.com", "Ann");
        // Ann already holds a meeting three hours ahead, polled into the app before the form
        // opens.
        meeting(ann, 2, "Park run", now() + 3 * 3600);
        signIn("create-checks@example.com", ann);
        poll();
        menu(R.id.action_submit_meeting);
        // Submitting an empty form shakes the activity field; the later submits shake details and
        // then place, one missing field per attempt.
        menu(R.id.action_submitMeeting);
        assertTrue(shaken(R.id.meetingActivityInput));
        click(R.id.meetingActivityInput);
        GridView grid = waitForGrid();
        // Done with nothing chosen leaves the chooser open, as the tag check shows.
        menu(R.id.done);
        assertEquals("chooseMeetingActivity", topTag());
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        menu(R.id.done);
        later(500);
        menu(R.id.action_submitMeeting);
        assertTrue(shaken(R.id.meetingDetailsInput));
        type(R.id.meetingDetailsInput, "Long run");
        menu(R.id.action_submitMeeting);
        assertTrue(shaken(R.id.meetingPlaceInput));
        click(R.id.meetingPlaceInput);
        // Confirming before any point is picked stays on the place picker.
        menu(R.id.confirmation);
        assertEquals("pickPlace", topTag());
        ((MapView) view(R.id.picking_map)).getMap().longClick(new LatLng(48.5, 2.25));
        menu(R.id.confirmation);
        later(500);

        Calendar early = Calendar.getInstance();
        // One hour from now, a start the form refuses at pick time with a shake and a toast.
        early.add(Calendar.HOUR_OF_DAY, 1);
        click(R.id.timeInput);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(early.get(Calendar.HOUR_OF_DAY), early.get(Calendar.MINUTE));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shaken(R.id.timeInput));
        assertEquals(activity.getString(R.string.wrong_meeting_start_time_message), ShadowToast.getTextOfLatestToast());
        // Submitting with that start brings the intermeeting-interval message; Ann's only other
        // meeting starts three hours from now.
        menu(R.id.action_submitMeeting);
        assertEquals(activity.getString(R.string.intermeeting_interval_is_not_kept_message), ShadowToast.getTextOfLatestToast());

        Calendar later = Calendar.getInstance();
        // Two days ahead, for the network and server checks that follow.
        later.add(Calendar.DATE, 2);
        click(R.id.dateInput);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(later.get(Calendar.YEAR),
                later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        connection(false);
        menu(R.id.action_submitMeeting);
        assertEquals(activity.getString(R.string.no_network_connection), ShadowToast.getTextOfLatestToast());
        connection(true);
        // With the server unreachable the submit ends in the network-error toast and the form
        // stays open, so the same form can then submit successfully.
        serverDown(() -> {
            menu(R.id.action_submitMeeting);
            waitUntil("failure", () -> activity.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
        });
        assertEquals("submitMeeting", topTag());
        menu(R.id.action_submitMeeting);
        waitUntil("created", () -> activity.getString(R.string.success_meeting_submittal_text)
                .equals(ShadowToast.getTextOfLatestToast()));
        // Back, then later(2100), returns to the main screen.
        activity.onBackPressed();
        later(2100);
        assertEquals("main", topTag());
    }

    @Test
    public void choosingTheActivityNeedsInterests() {
        // Empty interests, so the activity chooser has nothing to list and shows its reason
        // instead.
        signIn("no-interests@example.com", user("no-interests@example.com", "Ann", ""));
        menu(R.id.action_submit_meeting);
        click(R.id.meetingActivityInput);
        waitUntil("reason", () -> view(R.id.content_display_impossible_indicator).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.interests_list_is_empty), text(R.id.content_display_impossible_reason_label));
    }

    @Test
    public void myActivityShowsOwnAndJoinedMeetingsUnderTheirTabsAndOlderOnesOnPull() {
        JSONObject ann = user("activity-ann@example.com", "Ann");
        JSONObject bob = user("activity-bob@example.com", "Bob");
        // Ann's own meeting one hour ahead is cancelled; Bob's meeting five hours ahead holds
        // Ann's intent, approved by Bob, and is then cancelled by Bob. Neither is listed until a
        // pull.
        int ownOld = meeting(ann, 1, "Old doubles", now() + 3600);
        as(ann, "add_cancelled_meeting.php", "m_i", "" + ownOld);
        int foreign = meeting(bob, 2, "Park run", now() + 5 * 3600);
        int intent = as(ann, "add_participation_intent.php", "m_i", "" + foreign).optInt("p_i_i");
        as(bob, "add_approved_participation_intents.php", "p_i_I", "" + intent);
        as(bob, "add_cancelled_meeting.php", "m_i", "" + foreign);
        signIn("activity-ann@example.com", ann);

        assertEquals(activity.getString(R.string.ownMeetingsTabHeaderTitle), myActivityTab(0));
        assertEquals(activity.getString(R.string.ownMeetingsTabHintLabelText), text(R.id.hintLabel_maf));
        pull();
        waitUntil("own old meeting", () -> item(ownOld) != null);
        assertEquals("Old doubles", ((TextView) item(ownOld).findViewById(R.id.meetingDetailsLabel_mtvi)).getText());
        // The hint clears once the tab lists an item.
        assertEquals("", text(R.id.hintLabel_maf));

        assertEquals(activity.getString(R.string.intendedToParticipateForeignMeetingsTabHeaderTitle), myActivityTab(1));
        assertEquals(activity.getString(R.string.intendedToParticipateForeignMeetingsTabHintLabelText),
                text(R.id.hintLabel_maf));
        pull();
        waitUntil("joined old meeting", () -> item(foreign) != null);
        assertEquals(activity.getString(R.string.approved),
                ((TextView) item(foreign).findViewById(R.id.approvedStatusLabel_imf_mtvi)).getText());
    }

    @Test
    public void onTheFirstSyncStartedMeetingsWaitForAPull() throws Exception {
        JSONObject ann = user("first-sync@example.com", "Ann");
        // Started ten minutes (600 seconds) ago; after the first poll only the not-yet-started
        // meeting is listed, the started one arriving on pull.
        int started = meeting(ann, 1, "Early doubles", now() - 600);
        int current = meeting(ann, 2, "Park run", now() + 5 * 3600);
        signIn("first-sync@example.com", ann);
        poll();
        waitUntil("current meeting", () -> item(current) != null);
        assertNull(item(started));
        pull();
        assertEquals("Early doubles", label(item(started), R.id.meetingDetailsLabel_mtvi));
    }

    @Test
    public void cancelOwnMeetingFromMyActivity() throws Exception {
        JSONObject ann = user("cancel-ann@example.com", "Ann");
        JSONObject bob = user("cancel-bob@example.com", "Bob");
        int meetingId = meeting(ann, 1, "Singles", now() + 5 * 3600);
        // Bob's request is approved, so the meeting has a companion when Ann cancels it.
        int intent = as(bob, "add_participation_intent.php", "m_i", "" + meetingId).optInt("p_i_i");
        as(ann, "add_approved_participation_intents.php", "p_i_I", "" + intent);
        signIn("cancel-ann@example.com", ann);
        poll();
        poll();
        waitUntil("Bob's request", () -> item(meetingId) != null && "1".equals(
                ((TextView) item(meetingId).findViewById(R.id.participationIntentsCountLabel_ialm_mtvi)).getText()));

        contextMenu(item(meetingId), R.string.cancel);
        AlertDialog dialog = cancellationDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("cancelled", () -> !dialog.isShowing());
        // A cancelled meeting's countdown reads 00:00:00.
        assertEquals("00:00:00", label(item(meetingId), R.id.leftTimeLabel_imt_mtvi));
        later(1100);
        item(meetingId).performClick();
        idle();
        // The details opened from the item show the cancelled status and, for Ann's own meeting,
        // "me" as creator.
        assertEquals("Cancelled me", label(view(meetingId), R.id.lblMeetingStatus) + " "
                + label(view(meetingId), R.id.lblMeetingCreator));
        // Checked as Bob too, through the server, not only in Ann's UI.
        assertTrue(as(bob, "is_meeting_cancelled.php", "m_i", "" + meetingId).getBoolean("c"));
        // A single rating delta of -0.5 for Ann, awaited before its value is read.
        waitUntil("penalty", () -> as(ann, "get_rating_deltas.php", "u_i", "" + ann.optInt("a_u_i"))
                .optJSONArray("r_D").length() == 1);
        assertEquals(-0.5, as(ann, "get_rating_deltas.php", "u_i", "" + ann.optInt("a_u_i"))
                .getJSONArray("r_D").getJSONObject(0).getDouble("r_d_v"), 1e-9);
    }

    @Test
    public void cancellingNeedsTheNetworkAndKeepsTheDialogOnFailure() throws Exception {
        JSONObject ann = user("cancel-fail@example.com", "Ann");
        int meetingId = meeting(ann, 1, "Singles", now() + 5 * 3600);
        signIn("cancel-fail@example.com", ann);
        poll();
        waitUntil("own meeting", () -> item(meetingId) != null);

        // Offline, choosing cancel only brings the no-network toast.
        connection(false);
        contextMenu(item(meetingId), R.string.cancel);
        assertEquals(activity.getString(R.string.no_network_connection), ShadowToast.getTextOfLatestToast());
        connection(true);
        contextMenu(item(meetingId), R.string.cancel);
        AlertDialog dialog = cancellationDialog();
        // With the server unreachable the positive button shows the unknown-error label inside the
        // dialog and leaves it open.
        serverDown(() -> {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitUntil("error", () -> dialog.findViewById(R.id.meetingCancellationActionErrorLabel).getVisibility() == View.VISIBLE);
        });
        assertEquals(activity.getString(R.string.unknown_error),
                ((TextView) dialog.findViewById(R.id.meetingCancellationActionErrorLabel)).getText());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void catalogueShowsOthersMeetingsPerInterestWithCountersAndDistanceAndHidesDeclinedOnes() throws Exception {
        JSONObject ann = user("catalogue-ann@example.com", "Ann");
        // Activities 6, 5, 5 and 3; Bob's interests are 5 and 6 only, so the Ride is not in his
        // catalogue.
        meeting(ann, 6, "Espresso", now() + 5 * 3600);
        int film = meeting(ann, 5, "Late film", now() + 6 * 3600);
        int premiere = meeting(ann, 5, "Premiere", now() + 7 * 3600);
        meeting(ann, 3, "Ride", now() + 8 * 3600);
        signIn("catalogue-bob@example.com", user("catalogue-bob@example.com", "Bob", "5,6"));
        openMainTab(2);
        waitUntil("meetings", () -> row(film) != null && row(premiere) != null);
        // The Cinema tab holds two of Ann's meetings with counter 0, the Coffee tab one with
        // counter 1.
        assertEquals("Cinema 0", catalogueTab(0));
        assertEquals("Coffee 1", catalogueTab(1));
        assertTrue(label(row(film), R.id.meetingLocationLabel).matches("\\d[.,]\\d\\d km"));
        assertEquals("Late film", label(row(film), R.id.meetingDetailsLabel));

        // Declining removes that row only; the other Cinema meeting stays.
        press(row(film), R.id.declineMeetingButton);
        assertNull(row(film));
        assertNotNull(row(premiere));

        // Stopping and restarting the activity, then adding and polling a new meeting, shows the
        // new one while the declined one stays hidden.
        controller.pause().stop();
        controller.start().resume();
        idle();
        int matinee = meeting(ann, 5, "Matinee", now() + 9 * 3600);
        poll();
        waitUntil("meeting added while away", () -> row(matinee) != null);
        assertNull(row(film));
    }

    @Test
    public void catalogueSortedByNewMeetingsKeepsEqualCountsAheadOfLowerOnes() throws Exception {
        JSONObject ann = user("sorted-ann@example.com", "Ann");
        for (int activityId : new int[] {4, 5}) {
            // Two meetings, activities 4 and 5, open to ages 18 to 99, five hours ahead.
            as(ann, "submit_meeting.php", "m_a_i", "" + activityId, "m_d", "Elders", "m_p_lat", "48.81", "m_p_long", "2.35",
                    "m_n_c_c", "1", "c_t", "" + now(), "m_s_t", "" + (now() + 5 * 3600), "p_c_g", "-1", "p_c_min_a", "18", "p_c_max_a", "99");
        }
        JSONObject bob = user("sorted-bob@example.com", "Bob", "3,4,5");
        as(bob, "update_user_basic_information.php", "u_b_d", "1950-01-01"); // past other tests' meetings' ages
        signIn("sorted-bob@example.com", bob);
        // Writes sorter value "1" into the per-user preferences file named by the filemask
        // formatted with Bob's id; commit writes synchronously, so the value is stored before the
        // catalogue is shown.
        activity.getSharedPreferences(String.format(activity.getString(R.string.shared_preferences_filemask), bob.getInt("a_u_i")),
                Context.MODE_PRIVATE).edit().putString(activity.getString(R.string.interests_sorter_key), "1").commit();
        openMainTab(2);
        ((ViewPager) view(R.id.main_pager)).setCurrentItem(0);
        idle();
        ((ViewPager) view(R.id.main_pager)).setCurrentItem(2);
        idle();
        // Only tab 0's title is checked; Cinema with one new meeting follows it and Cycling, with
        // none of Ann's meetings, comes last.
        assertTrue(catalogueTab(0).startsWith("Board games"));
        assertEquals("Cinema 1", catalogueTab(1));
        assertEquals("Cycling 0", catalogueTab(2));
    }

    @Test
    public void aReviewedMeetingExpiringInATabNotShownLowersNoCounter() throws Exception {
        JSONObject bob = user("expiry-bob@example.com", "Bob");
        as(bob, "update_user_basic_information.php", "u_b_d", "1935-01-01"); // past other tests' meetings' ages
        signIn("expiry-bob@example.com", bob);
        // Starts 20 seconds ahead so it expires while the test runs.
        int start = now() + 20;
        // Asks ages 85 to 99, far above meeting()'s 18 to 60.
        int tennis = as(user("expiry-ann@example.com", "Ann"), "submit_meeting.php", "m_a_i", "1", "m_d", "Soon", "m_p_lat", "48.81",
                "m_p_long", "2.35", "m_n_c_c", "1", "c_t", "" + now(), "m_s_t", "" + start, "p_c_g", "-1", "p_c_min_a", "85", "p_c_max_a", "99").optInt("m_i");
        openMainTab(2);
        waitUntil("counted", () -> "Tennis 1".equals(catalogueTab(1)));
        tab(ActualMeetingsCatalogFragment.class).onMeetingReviewed(tennis); // as its details do
        later(1000);
        // Reviewing drops the Tennis counter from 1 to 0.
        assertEquals("Tennis 0", catalogueTab(1));
        // After the start passes and a poll runs, the counter still reads 0, not lower.
        waitUntil("started", () -> now() > start);
        poll();
        assertEquals("Tennis 0", catalogueTab(1));
    }

    @Test
    public void acceptMeetingFromCatalogueMovesItToMyActivity() throws Exception {
        JSONObject ann = user("accept-ann@example.com", "Ann");
        int tennis = meeting(ann, 1, "Doubles", now() + 5 * 3600);
        signIn("accept-bob@example.com");
        openMainTab(2);
        // Tab 1 is the Tennis tab, where the meeting is listed.
        catalogueTabShown(1);
        waitUntil("meeting", () -> row(tennis) != null);

        press(row(tennis), R.id.acceptMeetingButton);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("accepted", () -> !dialog.isShowing());
        assertNull(row(tennis));
        // Two intents: the submitter's own, as createMeeting shows new meetings carry one, plus
        // Bob's.
        assertEquals(2, as(ann, "get_participation_intents_in.php", "m_i", "" + tennis, "s_i", "0")
                .getJSONArray("p_I").length());

        ((ViewPager) view(R.id.main_pager)).setCurrentItem(0);
        idle();
        // Back in My activity, the joined tab lists the meeting as not approved yet.
        myActivityTab(1);
        assertEquals(activity.getString(R.string.not_approved),
                ((TextView) item(tennis).findViewById(R.id.approvedStatusLabel_imf_mtvi)).getText());
    }

    @Test
    public void acceptingNeedsTheNetworkAFreeTimeAndTheServer() throws Exception {
        JSONObject ann = user("accept-fail-ann@example.com", "Ann");
        // Two runs two hours apart, so accepting the first makes the second too close.
        int run = meeting(ann, 2, "Park run", now() + 5 * 3600);
        int nextRun = meeting(ann, 2, "Long run", now() + 7 * 3600);
        signIn("accept-fail-bob@example.com");
        openMainTab(2);
        waitUntil("meetings", () -> row(run) != null && row(nextRun) != null);

        connection(false);
        // Offline, accepting only brings the no-network toast.
        press(row(run), R.id.acceptMeetingButton);
        assertEquals(activity.getString(R.string.no_network_connection), ShadowToast.getTextOfLatestToast());
        connection(true);
        press(row(run), R.id.acceptMeetingButton);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // With the server unreachable the dialog shows the unknown-error label; pressing its
        // positive button again with the server back accepts.
        serverDown(() -> {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitUntil("error", () -> dialog.findViewById(R.id.meetingAcceptanceActionErrorLabel).getVisibility() == View.VISIBLE);
        });
        assertEquals(activity.getString(R.string.unknown_error),
                ((TextView) dialog.findViewById(R.id.meetingAcceptanceActionErrorLabel)).getText());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("accepted", () -> !dialog.isShowing());

        // The second run starts two hours after the accepted one and is refused with the too-early
        // toast.
        press(row(nextRun), R.id.acceptMeetingButton);
        assertEquals(activity.getString(R.string.too_early_for_meeting_accept_toast_text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void creatorApprovesRequestsByPickingCompanions() throws Exception {
        JSONObject ann = user("approve-ann@example.com", "Ann");
        JSONObject bob = user("approve-bob@example.com", "Bob");
        JSONObject cat = user("approve-cat@example.com", "Cat");
        JSONObject dan = user("approve-dan@example.com", "Dan");
        // meeting() asks for one companion, so only one of Bob and Cat can be approved.
        int tennis = meeting(ann, 1, "Doubles", now() + 5 * 3600);
        int run = meeting(ann, 2, "Park run", now() + 10 * 3600);
        int bobsIntent = as(bob, "add_participation_intent.php", "m_i", "" + tennis).optInt("p_i_i");
        as(cat, "add_participation_intent.php", "m_i", "" + tennis);
        signIn("approve-ann@example.com", ann);
        poll();
        poll();
        waitUntil("two requests", () -> item(tennis) != null && "2".equals(
                ((TextView) item(tennis).findViewById(R.id.participationIntentsCountLabel_ialm_mtvi)).getText()));

        later(1100);
        // Tapping the request count opens the companion-picking screen.
        item(tennis).findViewById(R.id.participationIntentsCountLabel_ialm_mtvi).performClick();
        idle();
        assertEquals("companionPicking", topTag());
        waitUntil("names", () -> names(R.id.usersWithNotApprovedParticipationIntents).equals("Bob Cat"));
        // Dan asks to join Ann's other meeting; after a poll the picking screen still lists only
        // Bob and Cat.
        as(dan, "add_participation_intent.php", "m_i", "" + run);
        poll();
        assertEquals("Bob Cat", names(R.id.usersWithNotApprovedParticipationIntents));

        // A drop outside both lists leaves the preview shown where it was.
        View bobsPreview = view(bob.optInt("a_u_i"));
        later(1100);
        assertTrue(bobsPreview.performLongClick());
        // Start and end with no drop between, as a release outside both lists produces.
        for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_ENDED}) {
            activity.getWindow().getDecorView().dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setLocalState(bobsPreview).build());
        }
        assertEquals(View.VISIBLE, bobsPreview.getVisibility());
        drag(bobsPreview, R.id.usersWithApprovedParticipationIntents);
        // Cat's drop would exceed the one companion, so a toast comes up and Cat stays unapproved.
        drag(view(cat.optInt("a_u_i")), R.id.usersWithApprovedParticipationIntents);
        assertEquals(activity.getString(R.string.this_meeting_needs_no_more_companions_message),
                ShadowToast.getTextOfLatestToast());
        waitUntil("Bob approved", () -> names(R.id.usersWithApprovedParticipationIntents).equals("Bob"));
        assertEquals("Cat", names(R.id.usersWithNotApprovedParticipationIntents));

        // Saving the picks returns to main; the server then reports Bob's intent approved and the
        // item shows one approved companion.
        menu(R.id.add);
        waitUntil("approved", () -> "main".equals(topTag()));
        assertTrue(as(bob, "is_participation_intent_approved.php", "p_i_i", "" + bobsIntent).getBoolean("a"));
        assertEquals("1", ((TextView) item(tennis).findViewById(R.id.approvedParticipationIntentsCountLabel_ialm_mtvi)).getText());
    }

    @Test
    public void meetingDetailsAndItsPlaceOnAMap() throws Exception {
        JSONObject ann = user("details-ann@example.com", "Ann");
        int run = meeting(ann, 2, "Park run", now() + 5 * 3600);
        int longRun = meeting(ann, 2, "Long run", now() + 10 * 3600);
        signIn("details-bob@example.com");
        openMainTab(2);
        waitUntil("meetings", () -> row(run) != null && row(longRun) != null);

        later(1100);
        row(run).performClick();
        idle();
        assertEquals("detailedMeeting", topTag());
        // The page label starts at 1 while pager indices start at 0, so the label must stay below
        // the pages count for a next page to exist.
        int number = Integer.parseInt(text(R.id.lblCurrentMeetingPageNumber));
        assertTrue(number < Integer.parseInt(text(R.id.lblMeetingsPagesCount)));
        View page = view(run);
        assertEquals("Scheduled Running Park run", label(page, R.id.lblMeetingStatus) + " "
                + label(page, R.id.lblMeetingActivity) + " " + label(page, R.id.lblMeetingDetails));
        waitUntil("creator and place", () -> label(page, R.id.lblMeetingCreator).equals("Ann")
                && label(page, R.id.lblMeetingPlace).matches("\\d[.,]\\d\\d km"));
        ((ViewPager) view(R.id.pgrMeetingViewPager)).setCurrentItem(number);
        idle();
        // With the label reading 3 the shown page is index 2; moving to index 3 must make it read
        // 4, and index number - 1 returns to this meeting's page.
        assertEquals("" + (number + 1), text(R.id.lblCurrentMeetingPageNumber));
        ((ViewPager) view(R.id.pgrMeetingViewPager)).setCurrentItem(number - 1);
        idle();

        later(1100);
        page.findViewById(R.id.lblMeetingPlace).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        GoogleMap map = ((MapView) dialog.findViewById(R.id.meetingPlaceMap)).getMap();
        waitUntil("marker", () -> map.getMarkers().size() == 1);
        // The marker must sit at the stored latitude and meeting()'s longitude 2.35, with the
        // camera at zoom 12, tilt 0, bearing 0.
        LatLng place = new LatLng(as(ann, "get_meeting.php", "m_i", "" + run).getDouble("m_p_lat"), 2.35);
        assertEquals(place, map.getMarkers().get(0).getPosition());
        assertEquals(new CameraPosition(place, 12, 0, 0), map.getCameraPosition());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After the dialog closes the place label is enabled again, so it can be tapped once more.
        assertTrue(page.findViewById(R.id.lblMeetingPlace).isEnabled());

        later(1100);
        // Tapping the creator opens the user profile screen.
        page.findViewById(R.id.lblMeetingCreator).performClick();
        idle();
        assertEquals("userProfile", topTag());
    }

    @Test
    public void mapTabShowsCurrentMeetingsWhoseMarkersOpenTheirDetails() throws Exception {
        JSONObject ann = user("map-ann@example.com", "Ann");
        int tennis = meeting(ann, 1, "Doubles", now() + 5 * 3600);
        int run = meeting(ann, 2, "Park run", now() + 10 * 3600);
        signIn("map-bob@example.com");
        // Icons cached on the device are read back for the markers.
        File icons = new File(activity.getCacheDir(), "meeting_activities_icons");
        icons.mkdirs();
        for (int activityId = 1; activityId <= 2; activityId++) {
            // One 24 by 24 PNG per activity id, 1 and 2, named after the id, in the cache folder
            // read for marker icons.
            try (FileOutputStream out = new FileOutputStream(new File(icons, activityId + ".png"))) {
                Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        openMainTab(1);
        GoogleMap map = ((MapView) view(R.id.map)).getMap();
        // Markers are found by each meeting's stored latitude; clickMarker returning true means a
        // listener handled the click.
        waitUntil("markers", () -> marker(map, ann, tennis) != null && marker(map, ann, run) != null);

        assertTrue(map.clickMarker(marker(map, ann, run)));
        idle();
        assertEquals("detailedMeeting", topTag());
        assertEquals("Park run", label(view(run), R.id.lblMeetingDetails));
    }

    @Test
    public void recreateOldOwnMeetingFromMyActivity() throws Exception {
        JSONObject ann = user("recreate@example.com", "Ann");
        // Started five hours ago, so it is listed only after a pull.
        int old = meeting(ann, 2, "Morning run", now() - 5 * 3600);
        signIn("recreate@example.com", ann);
        pull();
        waitUntil("old meeting", () -> item(old) != null);

        // Recreating opens the form filled from the old meeting; the place text arrives some time
        // later.
        contextMenu(item(old), R.string.recreate);
        assertEquals("submitMeeting", topTag());
        assertEquals("Morning run", text(R.id.meetingDetailsInput));
        assertEquals("Running", text(R.id.meetingActivityInput));
        assertEquals("1", text(R.id.neededCompanionsCountInput));
        waitUntil("place", () -> text(R.id.meetingPlaceInput).length() > 0);
        menu(R.id.action_submitMeeting);
        waitUntil("created", () -> as(ann, "get_participation_intents_of.php").optJSONArray("p_I").length() == 2);
        // The new meeting is expected at id old + 1, so no other meeting may be created in
        // between.
        JSONObject again = as(ann, "get_meeting.php", "m_i", "" + (old + 1));
        assertEquals("Morning run", again.optString("m_d"));
        assertEquals(as(ann, "get_meeting.php", "m_i", "" + old).getDouble("m_p_lat"), again.optDouble("m_p_lat"), 1e-9);
        // 7000 seconds is just under two hours ahead of now.
        assertTrue(again.optInt("m_s_t") > now() + 7000);
    }
}
