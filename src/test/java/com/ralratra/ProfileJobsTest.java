/*
 * Robolectric tests that drive the signed-in user's profile screens and check each outcome in both
 * the UI and the test server. Each test starts signed in, reaches a screen through the helpers at
 * the bottom, fills dialog widgets, confirms, and then polls with waitUntil, because the requests
 * finish asynchronously. Results are then re-read straight from the server with request, or from
 * the local image and authorization providers. summary and openPreference cast top() to
 * ProfileSettingsFragment, so they only work after openProfileSettings has made the settings
 * screen the top fragment.
 */
package com.ralratra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.preference.Preference;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralratra.constant.ImageSize;
import com.ralratra.helper.AppSession;
import com.ralratra.helper.view.AppSessionResumptionTimeFormatter;
import com.ralratra.helper.web.FileUploader;
import com.ralratra.helper.web.HttpRequestHelper;
import com.ralratra.preference.profile.ProfileSettingsFragment;
import com.ralratra.preference.profile.privateInfo.EmailPreference;
import com.ralratra.preference.profile.privateInfo.PasswordPreference;
import com.ralratra.preference.profile.publicInfo.BirthDatePreference;
import com.ralratra.preference.profile.publicInfo.GenderPreference;
import com.ralratra.preference.profile.publicInfo.InterestsPreference;
import com.ralratra.preference.profile.publicInfo.NamePreference;
import com.ralratra.provider.AuthorizationInformationProvider;
import com.ralratra.provider.user.image.UsersImagesProvider;
import com.ralratra.util.BitmapUtils;
import com.ralratra.util.TimeUtils;
import com.ralratra.view.FlowLayout;
import com.ralratra.view.recyclerView.BaseAdapter;
import com.makeramen.roundedimageview.RoundedDrawable;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.stream.IntStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Profile jobs: own profile and its settings, e-mail and password, avatar, others' profiles, companions. */
public class ProfileJobsTest extends AppTestBase {

    @Test
    public void profileSettingsChangeNameGenderBirthDateAndInterests() throws Exception {
        // The returned id is passed as both a_u_i and u_i below, so the user reads back their own
        // record.
        int id = startSignedIn("p8@example.com");
        openProfileSettings();
        AlertDialog dialog = openPreference(NamePreference.class);
        ((TextView) dialog.findViewById(R.id.name_input)).setText(" Bob Lee ");
        confirm(dialog);
        dialog = openPreference(GenderPreference.class);
        ((RadioGroup) dialog.findViewById(R.id.gender)).check(R.id.male);
        confirm(dialog);
        dialog = openPreference(BirthDatePreference.class);
        ((DatePicker) dialog.findViewById(R.id.birth_date_picker)).updateDate(1985, 2, 9);
        confirm(dialog);
        dialog = openPreference(InterestsPreference.class);
        ((TextView) dialog.findViewById(R.id.interest_searching_input)).setText("Cycling");
        dialog.findViewById(R.id.add_interest_button).performClick();
        confirm(dialog);

        // Re-reading the record from the server shows that the surrounding spaces typed into the
        // name were trimmed, that choosing male is stored as u_g 0, and that the single added
        // interest is stored as the list "3".
        JSONObject user = request("get_user.php", "GET", "a_u_i", "" + id, "a_t", token(), "u_i", "" + id);
        assertEquals("Bob Lee", user.getString("u_n"));
        assertEquals(0, user.getInt("u_g"));
        assertEquals("1985-3-9", user.getString("u_b_d"));
        assertEquals("3", user.getString("u_int"));
        assertEquals("Bob Lee", summary(NamePreference.class));
        assertEquals("1985-3-9", summary(BirthDatePreference.class));

        // Going back to the profile tab checks that the header labels pick up the edits; the
        // expected age is computed from the zero-padded form of the same date.
        activity.onBackPressed();
        idle();
        assertEquals("Bob Lee", text(R.id.user_name_label));
        assertEquals(activity.getString(R.string.male), text(R.id.user_gender_label));
        assertEquals("" + TimeUtils.getAge("1985-03-09"), text(R.id.user_age_label));
        FlowLayout interests = view(R.id.interests_holder);
        assertEquals("Cycling", ((TextView) interests.getChildAt(0).findViewById(R.id.label)).getText().toString());
    }

    @Test
    public void preferenceOpenedWhileAnotherOnesRequestRunsKeepsToItsOwn() throws Exception {
        startSignedIn("p8b@example.com");
        openProfileSettings();
        AlertDialog dialog = openPreference(NamePreference.class);
        ((TextView) dialog.findViewById(R.id.name_input)).setText("Bob Lee");
        // Confirming and then backing out at once leaves the name request running while the gender
        // dialog is opened on top of it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        dialog.onBackPressed();
        AlertDialog genderDialog = openPreference(GenderPreference.class);
        // When the name request finishes, the gender dialog must still be open and its summary
        // must still hold its previous value.
        waitUntil("name changed", () -> "Bob Lee".equals(summary(NamePreference.class)));
        assertTrue(genderDialog.isShowing());
        assertEquals(activity.getString(R.string.female), summary(GenderPreference.class));
    }

    @Test
    public void profileSettingsRefuseInvalidInputAndAWrongCurrentPassword() throws Exception {
        int id = startSignedIn("p8e@example.com");
        openProfileSettings();
        AlertDialog dialog = openPreference(NamePreference.class);
        ((TextView) dialog.findViewById(R.id.name_input)).setText("Bob 2");
        // The refusal toast appears straight after the click with no wait, so a name containing a
        // digit is rejected before any request is sent.
        assertRefused(dialog, R.string.invalid_user_name);
        dialog = openPreference(EmailPreference.class);
        ((TextView) dialog.findViewById(R.id.input_email)).setText("bob@");
        assertRefused(dialog, R.string.invalid_email);
        dialog = openPreference(PasswordPreference.class);
        ((TextView) dialog.findViewById(R.id.current_password_input)).setText("wrong1");
        ((TextView) dialog.findViewById(R.id.new_password_input)).setText("secret22");
        ((TextView) dialog.findViewById(R.id.new_password_confirmation_input)).setText("secret23");
        // The checks run in a fixed order: first a mismatched confirmation, then a matching but
        // five-letter password, and only after both pass does the wrong current password reach the
        // server.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.wrong_new_password_confirmation), ShadowToast.getTextOfLatestToast());
        ((TextView) dialog.findViewById(R.id.new_password_input)).setText("short");
        ((TextView) dialog.findViewById(R.id.new_password_confirmation_input)).setText("short");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.invalid_password), ShadowToast.getTextOfLatestToast());
        ((TextView) dialog.findViewById(R.id.new_password_input)).setText("secret22");
        ((TextView) dialog.findViewById(R.id.new_password_confirmation_input)).setText("secret22");
        // This time both local checks pass, so the request goes out and the server's refusal shows
        // in the dialog's error label rather than as a toast.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TextView error = dialog.findViewById(R.id.profile_editing_error_label);
        waitUntil("wrong password refused", () -> error.getText().toString().equals(activity.getString(R.string.server_error_message)));
        // The name still holds its registered value and the old password still gives s_r_c 0,
        // which shows that none of the refused edits were stored.
        JSONObject user = request("get_user.php", "GET", "a_u_i", "" + id, "a_t", token(), "u_i", "" + id);
        assertEquals("Ann", user.getString("u_n"));
        assertEquals(0, request("sign_in.php", "POST", "u_l", "p8e@example.com", "u_p", "secret1").getInt("s_r_c"));
    }

    @Test
    public void changeAndConfirmEmailThenChangePasswordAndSignInWithIt() throws Exception {
        // A second account holding this address lets the first change attempt meet the server's
        // e-mail-already-exists refusal.
        register("taken@example.com", "secret1", "Tom");
        int id = startSignedIn("p9@example.com");
        openProfileSettings();
        AlertDialog dialog = openPreference(EmailPreference.class);
        ((TextView) dialog.findViewById(R.id.input_email)).setText("taken@example.com");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TextView error = dialog.findViewById(R.id.label_action_error);
        waitUntil("refusal", () -> error.getText().toString().equals(activity.getString(R.string.email_already_exists)));
        ((TextView) dialog.findViewById(R.id.input_email)).setText("p9new@example.com");
        confirm(dialog);
        assertEquals("p9new@example.com", summary(EmailPreference.class));

        ((ProfileSettingsFragment) top()).getListView().setSelection(4);
        later(100);
        View confirmButton = view(R.id.button_confirm_email);
        waitUntil("confirm button", () -> confirmButton.getVisibility() == View.VISIBLE);
        click(R.id.button_confirm_email);
        AlertDialog instructions = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) instructions.findViewById(R.id.e_c_i_m_w_n)).setChecked(true);
        int mails = server.mails.size();
        instructions.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("code mailed", () -> server.mails.size() > mails);
        ((RadioButton) instructions.findViewById(R.id.e_c_i_a_m_o)).setChecked(true);
        TextView code = instructions.findViewById(R.id.input_e_c_c);
        code.setText("x");
        instructions.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TextView instructionsError = instructions.findViewById(R.id.label_action_error);
        waitUntil("wrong code refused", () -> instructionsError.getText().toString().equals(activity.getString(R.string.i_e_c_c)));
        code.setText(server.mails.get(server.mails.size() - 1).text());
        confirm(instructions);
        // After a successful confirmation the button is hidden, and the server reports e_c true.
        assertEquals(View.GONE, confirmButton.getVisibility());
        assertTrue(request("is_email_confirmed.php", "GET", "a_u_i", "" + id, "a_t", token()).getBoolean("e_c"));

        dialog = openPreference(PasswordPreference.class);
        ((TextView) dialog.findViewById(R.id.current_password_input)).setText("secret1");
        ((TextView) dialog.findViewById(R.id.new_password_input)).setText("secret1");
        ((TextView) dialog.findViewById(R.id.new_password_confirmation_input)).setText("secret1");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TextView passwordError = dialog.findViewById(R.id.profile_editing_error_label);
        waitUntil("same password refused",
                () -> passwordError.getText().toString().equals(activity.getString(R.string.current_password_and_new_password_are_equal)));
        ((TextView) dialog.findViewById(R.id.new_password_input)).setText("secret22");
        ((TextView) dialog.findViewById(R.id.new_password_confirmation_input)).setText("secret22");
        confirm(dialog);

        // Ending the session and signing in with the new address and the new password proves that
        // both changes were stored.
        AppSession.getInstance(activity).end(activity);
        idle();
        click(R.id.sign_in_button);
        type(R.id.email_input, "p9new@example.com");
        type(R.id.password_input, "secret22");
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.sign_in_action));
        waitUntil("signed in", () -> "main".equals(topTag()));
    }

    @Test
    public void avatarChangedFromGalleryAndCameraThenRemoved() throws Exception {
        int id = startSignedIn("p10@example.com");
        openProfileSettings();
        activity.onBackPressed();
        idle();
        ImageView avatar = view(R.id.avatar_holder);
        // The avatar becoming clickable is the signal that loading has settled; the drawable
        // object kept here is compared by identity to detect when it is replaced.
        waitUntil("no avatar yet", () -> avatar.isClickable());
        Drawable none = avatar.getDrawable();

        // Option 0 of the avatar dialog opens the gallery picker; the picked content uri is then
        // handed on to a crop screen, which crop answers.
        Intent pick = chooseAvatarOption(0);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/7")));
        crop(Color.RED);
        waitUntil("avatar shown", () -> avatar.getDrawable() != none);
        // The red crop must reach both the uploaded file on the server and the local preview
        // cache.
        assertEquals(Color.RED, serverImage(id).getPixel(5, 5));
        assertEquals(Color.RED, UsersImagesProvider.getInstance(activity).get(id, ImageSize.PREVIEW).getPixel(5, 5));

        // The camera flow asks the media store about its output file, so a content provider is
        // registered under the media store authority to answer that call.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        Intent capture = chooseAvatarOption(1);
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A 40 by 30 photo tagged with a 90-degree EXIF rotation is written to the camera's output
        // path. Once the result arrives, the file must be 30 wide, which proves the photo was
        // rotated upright before cropping.
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(output.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
        exif.saveAttributes();
        Drawable red = avatar.getDrawable();
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals("photo turned upright before cropping", 30, BitmapFactory.decodeFile(output.getPath()).getWidth());
        crop(Color.BLUE);
        waitUntil("new avatar shown", () -> avatar.getDrawable() != red);
        assertEquals(Color.BLUE, serverImage(id).getPixel(5, 5));
        assertEquals(Color.BLUE, UsersImagesProvider.getInstance(activity).get(id, ImageSize.PREVIEW).getPixel(5, 5));
        // After the crop the camera's temporary file must have been deleted.
        assertFalse(new File(output.getPath()).exists());

        // After a restart the avatar is read back from the device.
        controller.pause().stop().destroy();
        closeApp();
        start();
        showProfileTab();
        ImageView restored = view(R.id.avatar_holder);
        waitUntil("avatar shown after a restart", () -> restored.isClickable()
                && ((RoundedDrawable) restored.getDrawable()).getSourceBitmap().getPixel(5, 5) == Color.BLUE);

        // Option 2 removes the avatar and starts no activity, so its returned intent is ignored.
        // The server then answers with a non-200 status, so serverImage returns null, and the
        // preview cache is emptied too.
        chooseAvatarOption(2);
        waitUntil("avatar removed", () -> restored.isClickable());
        assertNull(serverImage(id));
        assertNull(UsersImagesProvider.getInstance(activity).get(id, ImageSize.PREVIEW));
    }

    @Test
    public void profileChangesFailWhenTheServerNoLongerKnowsTheSession() throws Exception {
        startSignedIn("p8f@example.com");
        showProfileTab();
        waitUntil("user shown", () -> view(R.id.edit_profile_button).isEnabled());
        // Replacing the stored token makes every later request fail its authorization on the
        // server.
        AuthorizationInformationProvider.getInstance(activity).setAuthorizationToken("ended");
        click(R.id.edit_profile_button);
        ListView list = ((ProfileSettingsFragment) top()).getListView();
        // Row 4 is bound here, as in the e-mail test, so that its e-mail status lookup runs and
        // fails with the replaced token.
        list.setSelection(4);
        later(100);
        AlertDialog dialog = openPreference(NamePreference.class);
        ((TextView) dialog.findViewById(R.id.name_input)).setText("Bob");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TextView error = dialog.findViewById(R.id.profile_editing_error_label);
        waitUntil("failure shown", () -> error.getText().toString().equals(activity.getString(R.string.failed_to_connect_server)));
        dialog.cancel();
        // The rows are bound again, as on any summary change, after the e-mail status lookup failed.
        ((android.widget.BaseAdapter) list.getAdapter()).notifyDataSetChanged();
        later(100);
        activity.onBackPressed();
        idle();
        // Removing the avatar with the replaced token must fail and show a network-error toast
        // rather than clear the image.
        chooseAvatarOption(2);
        waitUntil("removal refused", () -> activity.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void anotherUsersProfileShowsAvatarAgeGenderRatingInterestsAndLastSeen() throws Exception {
        int id = startSignedIn("p11@example.com");
        // The own user gets interest 3, which the companion below shares, so the companion counts
        // as a potential companion.
        request("add_user_interests.php", "GET", "a_u_i", "" + id, "a_t", token(), "u_int", "3");
        Calendar lastSeen = Calendar.getInstance();
        // Setting the last session one month back selects the day-and-month wording of the
        // last-seen label, which the test rebuilds at the end.
        lastSeen.add(Calendar.MONTH, -1);
        JSONObject bea = companion("b11@example.com", "Bea", "3,5", lastSeen.getTimeInMillis() / 1000);
        String beaId = "" + bea.getInt("a_u_i");
        Bitmap picture = Bitmap.createBitmap(312, 312, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GREEN);
        File file = new File(activity.getCacheDir(), beaId + ".png");
        // The 312 by 312 green image is saved under the companion's id and uploaded with
        // FileUploader, so the profile can fetch it as that user's avatar.
        BitmapUtils.persist(picture, file);
        new FileUploader().upload(HttpRequestHelper.serverUrl("http://app.example/scripts/version-18/upload_image.php"), file);
        // The companion submits a meeting, and its returned p_i_i lets the own user send a rating
        // delta of 1.5, which the profile must then show as the rating.
        String intent = "" + request("submit_meeting.php", "GET", "a_u_i", beaId, "a_t", bea.getString("a_t"), "m_a_i", "3",
                "m_d", "ride", "m_p_lat", "1", "m_p_long", "1", "m_n_c_c", "1", "c_t", "1", "m_s_t", "2", "p_c_g", "-1",
                "p_c_min_a", "18", "p_c_max_a", "99").getInt("p_i_i");
        request("add_rating_delta.php", "POST", "a_u_i", "" + id, "a_t", token(), "r_d_v", "1.5", "p_i_i", intent);

        openCompanion(bea.getInt("a_u_i"), "Bea");
        waitUntil("profile shown", () -> "1.5".equals(text(R.id.userRatingLabel)) && "Bea".equals(text(R.id.userNameLabel)));
        assertEquals("" + TimeUtils.getAge("1990-05-17"), text(R.id.userAgeLabel));
        assertEquals(activity.getString(R.string.female), text(R.id.userGenderLabel));
        FlowLayout interests = view(R.id.interestsHolder);
        // The companion has two interests, and the test expects Cinema as the second chip.
        assertEquals("Cinema", ((TextView) interests.getChildAt(1).findViewById(R.id.interestLabel)).getText().toString());
        // The expected label is rebuilt the way the app formats it: the female verb, then the day
        // of the month, the full month name and the hour from the last-seen time.
        assertEquals(activity.getString(R.string.female_verb) + " " + String.format(activity.getString(R.string.some_day_last_seen),
                lastSeen.get(Calendar.DAY_OF_MONTH), new SimpleDateFormat("MMMM").format(lastSeen.getTime()),
                lastSeen.get(Calendar.HOUR_OF_DAY)), text(R.id.appSessionResumptionTimeLabel));
        ImageView avatar = view(R.id.avatarHolder);
        waitUntil("avatar shown", () -> avatar.getDrawable() instanceof RoundedDrawable
                && ((RoundedDrawable) avatar.getDrawable()).getSourceBitmap().getPixel(5, 5) == Color.GREEN);
    }

    @Test
    public void potentialCompanionsBrowsedFromTheDrawerAndOneOpened() throws Exception {
        startSignedIn("p12@example.com");
        long now = System.currentTimeMillis() / 1000;
        // Two of the companions share interest 3; the one with only interest 7 must not be listed,
        // and the one with last-seen 0 has no session time.
        int bea = companion("b12@example.com", "Bea", "3,5", now).getInt("a_u_i");
        int cid = companion("c12@example.com", "Cid", "7", now).getInt("a_u_i");
        int dee = companion("d12@example.com", "Dee", "3,5", 0).getInt("a_u_i");
        openDrawerRow(0);
        assertEquals("potentialCompanions", topTag());
        // With no interests of their own, the user sees a reason message instead of a list, so
        // interests are added through settings before listing again.
        waitUntil("no interests", () -> text(R.id.common_content_display_impossible_reason)
                .equals(activity.getString(R.string.user_has_no_interests)));
        activity.onBackPressed();
        idle();
        openProfileSettings();
        AlertDialog dialog = openPreference(InterestsPreference.class);
        ((TextView) dialog.findViewById(R.id.interest_searching_input)).setText("Cycling");
        dialog.findViewById(R.id.add_interest_button).performClick();
        confirm(dialog);
        activity.onBackPressed();
        idle();

        RecyclerView list = openCompanion(bea, "Bea");
        View row = list.findViewById(bea);
        BaseAdapter<?, ?> listed = (BaseAdapter<?, ?>) list.getAdapter();
        // The companion with no shared interest must be missing from the adapter's items, which
        // are compared with user ids.
        assertFalse(IntStream.range(0, listed.getItemCount()).anyMatch(i -> listed.getItem(i).equals(cid)));
        // A row is found by a view id equal to the user id; it shows one common interest and a
        // session time formatted by AppSessionResumptionTimeFormatter.
        assertEquals(activity.getString(R.string.one_common_interest), ((TextView) row.findViewById(R.id.common_interests_count)).getText().toString());
        assertEquals(new AppSessionResumptionTimeFormatter(activity).format((int) now),
                ((TextView) row.findViewById(R.id.last_stored_data_getting_time)).getText().toString());
        waitUntil("profile shown", () -> "userProfile".equals(topTag()) && "Bea".equals(text(R.id.userNameLabel)));

        // Bea's row taken for Dee, who has no last session time, as scrolling does, keeps nothing of Bea's.
        activity.onBackPressed();
        idle();
        RecyclerView shown = view(R.id.potential_companions_view);
        waitUntil("Bea listed", () -> shown.findViewById(bea) != null
                && "Bea".equals(((TextView) shown.findViewById(bea).findViewById(R.id.user_name)).getText().toString()));
        View beasRow = shown.findViewById(bea);
        BaseAdapter<?, ?> rows = (BaseAdapter<?, ?>) shown.getAdapter();
        // Binding the first companion's holder to the position of the companion with last-seen 0
        // copies what a recycled row goes through while scrolling.
        shown.getAdapter().bindViewHolder(shown.getChildViewHolder(beasRow), IntStream.range(0, rows.getItemCount())
                .filter(i -> rows.getItem(i).equals(dee)).findFirst().getAsInt());
        // Waiting for the fragment's loaders to finish ensures the new companion's data has been
        // bound before the row is checked for leftovers.
        waitUntil("Dee loaded", () -> !top().getLoaderManager().hasRunningLoaders());
        assertNotEquals("Bea", ((TextView) beasRow.findViewById(R.id.user_name)).getText().toString());
        // Last-seen 0 must leave the time label empty rather than keep the first companion's time.
        assertEquals("", ((TextView) beasRow.findViewById(R.id.last_stored_data_getting_time)).getText().toString());
    }

    /** A registered user with the given interests (CSV) and last session time; the reply holds a_u_i and a_t. */
    private static JSONObject companion(String email, String name, String interests, long lastSeen) throws Exception {
        // Every companion is registered with password secret1, and the reply's token is used for
        // the two follow-up requests.
        JSONObject reply = register(email, "secret1", name);
        String id = "" + reply.getInt("a_u_i");
        request("add_user_interests.php", "GET", "a_u_i", id, "a_t", reply.getString("a_t"), "u_int", interests);
        request("set_app_session_resumption_time.php", "GET", "a_u_i", id, "a_t", reply.getString("a_t"), "c_u_t", "" + lastSeen);
        return reply;
    }

    /** Opens potential companions from the drawer, waits for the user's row to show the name, and taps it; returns the list. */
    private RecyclerView openCompanion(int userId, String name) {
        openDrawerRow(0);
        RecyclerView list = view(R.id.potential_companions_view);
        // The row is matched by view id and by its displayed name, so the tap happens only after
        // that user's data has been bound into the row.
        waitUntil(name + " listed", () -> list.findViewById(userId) != null
                && name.equals(((TextView) list.findViewById(userId).findViewById(R.id.user_name)).getText().toString()));
        // 1.1 seconds of time are let pass before the tap, as chooseAvatarOption also does before
        // tapping the avatar.
        later(1100);
        list.findViewById(userId).performClick();
        idle();
        return list;
    }

    private void openDrawerRow(int position) {
        ListView drawer = view(R.id.drawer_menu);
        // The row is clicked with a null view, so the drawer's handler only gets the position and
        // id, both set to the row index.
        drawer.performItemClick(null, position, position);
        idle();
    }

    /** Taps the avatar and the given option of the avatar change dialog; returns the activity it starts. */
    private Intent chooseAvatarOption(int option) {
        // 1.1 seconds of time are let pass before the avatar is tapped, matching the wait in
        // openCompanion.
        later(1100);
        view(R.id.avatar_holder).performClick();
        idle();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, option, option);
        idle();
        // Peeking first avoids consuming an intent when the chosen option starts nothing, as with
        // removal; in that case null is returned.
        ShadowActivity.IntentForResult started = shadowOf(activity).peekNextStartedActivityForResult();
        return started == null ? null : shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** Answers the crop screen the profile starts with a cropped image of one colour. */
    private void crop(int colour) {
        // The crop screen's intent is taken from the queue after the pick or capture intent that
        // chooseAvatarOption already removed.
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        Bitmap cropped = Bitmap.createBitmap(312, 312, Bitmap.Config.ARGB_8888);
        cropped.eraseColor(colour);
        // The cropped bitmap is passed in the "data" extra of the result, and the app reads its
        // avatar from there.
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        idle();
    }

    /**
     * Fetches the user's uploaded avatar, named by user id, straight from the image host; any
     * status other than 200 means no image and returns null.
     */
    private static Bitmap serverImage(int id) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                HttpRequestHelper.serverUrl("http://images.example/uploads/" + id + ".png")).openConnection();
        return connection.getResponseCode() == 200 ? BitmapFactory.decodeStream(connection.getInputStream()) : null;
    }

    /** The device's media store as far as the camera's file output needs it: a scanned file keeps its file uri. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * A scan call is answered with a bundle whose EXTRA_STREAM is the file uri of the given
         * path, so the camera output keeps a plain file path that the test can write to and check.
         */
        @Override public Bundle call(String method, String path, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return scanned;
        }
        /**
         * The remaining provider methods store nothing and return null or 0, since the avatar flow
         * only uses call.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
    }

    /** Confirms the dialog and checks that the input is refused with the given message, then leaves. */
    private void assertRefused(AlertDialog dialog, int message) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
        // Cancelling the refused dialog lets the next openPreference return a new dialog as the
        // latest one.
        dialog.cancel();
        idle();
    }

    private void confirm(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog closing is the sign that the request succeeded, because failed requests leave
        // it open with an error label.
        waitUntil("dialog closed", () -> !dialog.isShowing());
    }

    private String summary(Class<? extends Preference> type) {
        // Finds the first adapter item of the given preference type and returns its summary text;
        // returns null when no such row is listed.
        ListAdapter adapter = ((ProfileSettingsFragment) top()).getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (type.isInstance(adapter.getItem(i))) {
                return ((Preference) adapter.getItem(i)).getSummary().toString();
            }
        }
        return null;
    }

    private String token() {
        return AuthorizationInformationProvider.getInstance(activity).getAuthorizationToken();
    }

    private void openProfileSettings() {
        showProfileTab();
        // The edit button is enabled only once the user is shown, so clicking earlier would not
        // open settings.
        waitUntil("user shown", () -> view(R.id.edit_profile_button).isEnabled());
        click(R.id.edit_profile_button);
        assertEquals("profileSettings", topTag());
    }

    private void showProfileTab() {
        ViewPager pager = view(R.id.main_pager);
        // Page 3 of the main pager is the profile tab.
        pager.setCurrentItem(3);
        idle();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Taps the row of the given preference on the profile settings screen; returns its dialog. */
    private AlertDialog openPreference(Class<? extends Preference> type) {
        ListView list = ((ProfileSettingsFragment) top()).getListView();
        ListAdapter adapter = list.getAdapter();
        // Every matching row is clicked, with a view built by the adapter, and the latest dialog
        // is returned, so exactly one matching preference is expected.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (type.isInstance(adapter.getItem(i))) {
                list.performItemClick(adapter.getView(i, null, list), i, i);
            }
        }
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
