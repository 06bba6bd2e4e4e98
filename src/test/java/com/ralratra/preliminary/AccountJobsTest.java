/*
 * Walks account flows end to end against the loopback back-end through AppTestBase helpers:
 * sign-up field checks, sign-in and its refusals, sign-in through each social network's SDK user,
 * password reset by mailed code, log-out and profile removal. Screens are identified by the top
 * fragment's tag. Requests finish in the background, so most steps wait with waitUntil or
 * waitForToast rather than asserting at once. Social users are set through static setters on the
 * SDK classes and cleared after each test. restart tears the activity down and starts a new one to
 * check what state survives.
 */
package com.ralratra.preliminary;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.ralratra.AppTestBase;
import com.ralratra.R;
import com.ralratra.helper.AppSession;
import com.ralratra.helper.DatabaseHelper;
import com.ralratra.preference.profile.ProfileSettingsFragment;
import com.ralratra.preference.profile.RemoveProfilePreference;
import com.ralratra.provider.AuthorizationInformationProvider;
import com.ralratra.provider.appSessionResumption.AppSessionResumptionInformationProvider;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.model.VKApiUserFull;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import ru.ok.android.sdk.Odnoklassniki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2-7: sign up, sign in, social sign-in, password reset, log out, profile removal. */
public class AccountJobsTest extends AppTestBase {

    /**
     * The SDK users are static and would otherwise carry over into the next test's sign-in.
     */
    @After
    public void forgetSocialUsers() {
        Session.setUser(null);
        Plus.setPerson(null);
        VKSdk.setUser(null);
        Odnoklassniki.setCurrentUser(null);
    }

    @Test
    public void signUpChecksEachFieldThenOpensMainScreenWithTheNewUsersStorage() {
        // Registers an account first so that the sign-up below can run into an address that is
        // already taken.
        register("taken@example.com", "secret1", "Ann");
        start();
        click(R.id.sign_up_button);
        assertEquals("signUp", topTag());

        // Fields are checked in order: email, password, then confirmation. Each refusal shows a
        // toast before the next field is reached.
        type(R.id.email, "new.user@example");
        assertWrong(R.id.action_done, R.string.invalid_email);
        type(R.id.email, "taken@example.com");
        type(R.id.provider_info, "abc");
        assertWrong(R.id.action_done, R.string.invalid_password);
        type(R.id.provider_info, "secret1");
        type(R.id.my_password_confirming, "secret2");
        assertWrong(R.id.action_done, R.string.dont_match_password_message);
        type(R.id.my_password_confirming, "secret1");
        menu(R.id.action_done);
        // With the first step passed and no name typed, done shakes the name field instead of
        // showing a toast.
        assertNotNull(view(R.id.my_name).getAnimation());
        type(R.id.my_name, "Nina");
        view(R.id.woman).performClick();
        pickDate(R.id.my_birth_date, 1990, 2, 7);
        menu(R.id.action_done);
        // Every field is valid but the address is registered, so the back-end's refusal arrives
        // later as a toast.
        waitForToast(R.string.login_is_busy);

        type(R.id.email, "new.user@example.com");
        menu(R.id.action_done);
        waitUntil("main screen", () -> "main".equals(topTag()));
        AuthorizationInformationProvider authorization = AuthorizationInformationProvider.getInstance(activity);
        int id = authorization.getAuthorizedUserId();
        // Each user gets a database named after their id, so the storage has switched to the new
        // user.
        assertEquals("ralratraDatabaseFor" + id, DatabaseHelper.getInstance(activity).getDatabaseName());
        JSONObject user = request("get_user.php", "GET", "a_u_i", "" + id, "a_t", authorization.getAuthorizationToken(),
                "u_i", "" + id);
        // The date picker counts months from zero, so month 2 is stored as 3. The woman choice is
        // expected to come back as 1.
        assertEquals("Nina 1 1990-3-7", user.optString("u_n") + " " + user.optInt("u_g") + " " + user.optString("u_b_d"));
    }

    @Test
    public void signInOpensMainScreenAndRefusesWrongPasswordAndPasswordlessAccount() {
        register("ann@example.com", "secret1", "Ann");
        // Creates an account through the social sign-in call, then gives it an email login with
        // update_credentials. It never gets a password, which the second refusal below relies on.
        JSONObject social = request("login_through_third_party_SNS.php", "POST", "u_n", "Bob", "u_g", "0",
                "u_b_d", "1980-01-02", "u_l", "vk_user_77");
        request("update_credentials.php", "POST", "a_u_i", "" + social.optInt("a_u_i"), "a_t", social.optString("a_t"),
                "u_l", "bob@example.com", "c_u_t", "0");
        start();
        click(R.id.sign_in_button);

        // A wrong password and a passwordless account each end in their own toast, and the screen
        // stays on sign-in for the next try.
        signIn("ann@example.com", "secret2");
        waitForToast(R.string.wrong_email_or_password);
        signIn("bob@example.com", "whatever");
        waitForToast(R.string.password_is_not_associated_with_an_account);
        // The first sign-in on the device survives a rotation while the session's uploads are still under way.
        CountDownLatch upload = new CountDownLatch(1);
        // A task parked on the latch holds the session's single thread, so anything the sign-in
        // queues there waits until countDown.
        sessionExecutor().execute(() -> {
            try {
                upload.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        signIn("ann@example.com", "secret1");
        waitUntil("main screen", () -> "main".equals(topTag()));
        // Recreate builds a new activity, so the field must be re-read before the fragments are
        // looked at.
        controller.recreate();
        activity = controller.get();
        idle();
        // Released before the assertions so the session thread is not left blocked.
        upload.countDown();
        assertEquals("main", topTag());
        // The stored login is the email used, read through the restored activity.
        assertEquals("ann@example.com", AuthorizationInformationProvider.getInstance(activity).getLogin());
    }

    @Test
    public void facebookSignInWithAWholeProfileOpensMainScreen() {
        // A whole profile means no extra form is shown. The login is expected as a network prefix
        // plus the user's id.
        Session.setUser(new GraphUser("1001", "Fay", "female", "03/07/1990"));
        start();
        click(R.id.login_through_button);
        click(R.id.facebook_sign_in_button);
        waitUntil("main screen", () -> "main".equals(topTag()));
        assertEquals("f_user_1001", AuthorizationInformationProvider.getInstance(activity).getLogin());
    }

    @Test
    public void googlePlusSignInWithAWholeProfileOpensMainScreen() {
        Plus.setPerson(new Person("2002", "Gil", 0, "1985-11-30"));
        start();
        click(R.id.login_through_button);
        click(R.id.google_plus_sign_in_button);
        waitUntil("main screen", () -> "main".equals(topTag()));
        assertEquals("gp_user_2002", AuthorizationInformationProvider.getInstance(activity).getLogin());
    }

    @Test
    public void googlePlusTappedOnceConnectedKeepsTheProfile() {
        // The fourth value is null here, and the test later picks a birth date in the form.
        Plus.setPerson(new Person("2005", "Gus", 0, null));
        // The device's account consented before, so the client connects with no failure to resolve.
        ReflectionHelpers.setStaticField(Plus.class, "signedIn", true);
        start();
        click(R.id.login_through_button);
        // The client is already connected, so the form opens as soon as the social screen does,
        // before any button is tapped.
        waitUntil("basic information form", () -> view(R.id.name_input).isShown());
        // Tapping the button again must keep what the form already holds, so only the date needs
        // picking.
        click(R.id.google_plus_sign_in_button);
        // Month 10 is November, because the picker counts months from zero.
        pickDate(R.id.birth_date_input, 1985, 10, 30);
        menu(R.id.login_through_third_party_SNS);
        waitUntil("main screen", () -> "main".equals(topTag()));
        assertEquals("gp_user_2005", AuthorizationInformationProvider.getInstance(activity).getLogin());
    }

    @Test
    public void vkSignInWithoutBirthYearAsksForTheBirthDate() {
        VKSdk.setUser(new VKApiUserFull(3003, "Vera", 1, "5.3"));
        start();
        click(R.id.login_through_button);
        click(R.id.vkontakte_sign_in_button);
        waitUntil("basic information form", () -> view(R.id.name_input).isShown());
        // Lets a second pass before reading the name the form filled in from the profile.
        later(1000);
        assertEquals("Vera", ((TextView) view(R.id.name_input)).getText().toString());

        menu(R.id.login_through_third_party_SNS);
        // Submitting without a birth date shakes that field and stays on the form.
        assertNotNull(view(R.id.birth_date_input).getAnimation());
        pickDate(R.id.birth_date_input, 1992, 4, 1);
        menu(R.id.login_through_third_party_SNS);
        waitUntil("main screen", () -> "main".equals(topTag()));
        assertEquals("vk_user_3003", AuthorizationInformationProvider.getInstance(activity).getLogin());
    }

    @Test
    public void odnoklassnikiSignInWithoutGenderAndBirthDateAsksForThem() {
        // Only an id and a first name are given, so gender and birth date must both be asked for.
        Map<String, String> user = new HashMap<>();
        user.put("uid", "4004");
        user.put("first_name", "Oleg");
        Odnoklassniki.setCurrentUser(user);
        start();
        click(R.id.login_through_button);
        click(R.id.odnoklassniki_sign_in_button);
        waitUntil("basic information form", () -> view(R.id.name_input).isShown());
        later(1000);

        menu(R.id.login_through_third_party_SNS);
        // Gender is checked before the date, so its field is the one that shakes.
        assertNotNull(view(R.id.gender_input).getAnimation());
        view(R.id.male).performClick();
        // Month 0 is January.
        pickDate(R.id.birth_date_input, 1970, 0, 15);
        menu(R.id.login_through_third_party_SNS);
        waitUntil("main screen", () -> "main".equals(topTag()));
        assertEquals("o_user_4004", AuthorizationInformationProvider.getInstance(activity).getLogin());
    }

    @Test
    public void passwordResetSetsTheNewPasswordWithTheLatestCode() {
        register("rita@example.com", "secret1", "Rita");
        start();
        click(R.id.sign_in_button);
        click(R.id.forgot_password_label);
        assertEquals("passwordReset", topTag());

        // An unknown address leaves the flipper on the search screen and puts the not-found text
        // in the label.
        type(R.id.email_input, "nobody@example.com");
        click(R.id.find_button);
        TextView label = view(R.id.account_search_error_label);
        waitUntil("not found", () -> activity.getString(R.string.account_was_not_found).equals(label.getText().toString()));
        type(R.id.email_input, "rita@example.com");
        ViewFlipper screens = view(R.id.password_reset_screens);
        click(R.id.find_button);
        // Child 1 of the flipper is the code-entry screen.
        waitUntil("code screen", () -> screens.getDisplayedChild() == 1);
        // Robolectric's ViewAnimator flips at once, so the flip's out animation is run here as on a device.
        screens.getChildAt(0).startAnimation(screens.getOutAnimation());
        later(1000);
        // Rebuilds the options menu so that menu() finds the reset option for the step now shown.
        activity.invalidateOptionsMenu();
        idle();

        String firstCode = requestCode();
        view(R.id.submit_password_reset_code_step).performClick();
        // Whichever of the two codes differs from the mailed one is sure to be wrong.
        submitCode("000000".equals(firstCode) ? "111111" : "000000");
        waitForToast(R.string.invalid_password_reset_code);
        submitCode(firstCode);
        // Waits for the new-password dialog, then closes it with the negative button, so the reset
        // is left to be finished with a second code.
        waitUntil("password dialog", () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        idle();

        view(R.id.request_password_reset_code_step).performClick();
        String secondCode = requestCode();
        view(R.id.submit_password_reset_code_step).performClick();
        // The newest mailed code is expected to open the password dialog again.
        submitCode(secondCode);
        waitUntil("password dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Keeps this dialog so the wait below can tell when another one replaces it.
        Dialog passwordDialog = ShadowDialog.getLatestDialog();
        ((TextView) passwordDialog.findViewById(R.id.passwordChangingNewPasswordInput)).setText("newpass1");
        ((TextView) passwordDialog.findViewById(R.id.passwordChangingNewPasswordConfirmationInput)).setText("newpass1");
        ((android.support.v7.app.AlertDialog) passwordDialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The dialog that replaces it is confirmed with its positive button, which leads back to
        // sign-in.
        waitUntil("password changed", () -> ShadowDialog.getLatestDialog() != passwordDialog);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("signIn", topTag());

        signIn("rita@example.com", "newpass1");
        waitUntil("main screen", () -> "main".equals(topTag()));
    }

    @Test
    public void logOutFromTheDrawerShowsLogInScreenAndTheNextStartIsSignedOut() throws Exception {
        startSignedIn("leo@example.com");
        logOut();
        assertEquals("logIn", topTag());
        click(R.id.sign_in_button);
        signIn("leo@example.com", "secret1");
        waitUntil("main screen", () -> "main".equals(topTag()));
        // Pausing on the main screen must clear the resumption flag.
        controller.pause();
        assertFalse(AppSessionResumptionInformationProvider.getInstance(activity).isResumed());
        controller.resume();
        // While signed in, a restart reopens the main screen. After log-out, a restart opens the
        // log-in screen.
        restart();
        assertEquals("main", topTag());

        logOut();
        restart();
        assertEquals("logIn", topTag());
    }

    @Test
    public void removingTheProfileSignsOutAndTheAccountCanNoLongerSignIn() throws Exception {
        // Starts signed in and turns the main pager to page 3, which holds the edit-profile
        // button.
        startSignedIn("max@example.com");
        ((ViewPager) view(R.id.main_pager)).setCurrentItem(3);
        idle();
        click(R.id.edit_profile_button);
        assertEquals("profileSettings", topTag());
        // The top fragment is the profile settings fragment, and its preference rows back the list
        // clicked below.
        ProfileSettingsFragment settings = (ProfileSettingsFragment) top();
        PreferenceScreen screen = settings.getPreferenceScreen();
        // Finds the removal entry by type and clicks its list row at the same index.
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference preference = screen.getPreference(i);
            if (preference instanceof RemoveProfilePreference) {
                settings.getListView().performItemClick(null, i, i);
                break;
            }
        }
        idle();
        // The removal asks for confirmation in a platform AlertDialog, unlike the support dialogs
        // used elsewhere here.
        AlertDialog confirmation = (AlertDialog) ShadowDialog.getLatestDialog();
        confirmation.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Removal finishes in the background and ends on the log-in screen.
        waitUntil("log-in screen", () -> "logIn".equals(topTag()));

        restart();
        assertEquals("logIn", topTag());
        click(R.id.sign_in_button);
        signIn("max@example.com", "secret1");
        // The removed account is refused in the same way as a wrong password.
        waitForToast(R.string.wrong_email_or_password);
    }

    private void logOut() {
        ListView drawer = view(R.id.drawer_menu);
        // The log-out entry is expected at position 7 of the drawer list, and its confirmation
        // dialog is then accepted.
        drawer.performItemClick(null, 7, 7);
        idle();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Stops the app, ends the process once the session's work is done and starts the app again. */
    private void restart() throws Exception {
        // The activity is fully torn down before closeApp ends the process and start launches the
        // app again.
        controller.pause().stop().destroy();
        closeApp();
        start();
    }

    /** The session's single background thread, where uploads and persisting queue up. */
    private ExecutorService sessionExecutor() {
        // Reads the private field by reflection, looking the session up through the current
        // activity.
        return ReflectionHelpers.getField(AppSession.getInstance(activity), "executorService");
    }

    private void signIn(String email, String password) {
        type(R.id.email_input, email);
        type(R.id.password_input, password);
        menu(R.id.sign_in_action);
    }

    private String requestCode() {
        // Counts mails before asking so that the wait can tell when a new one has arrived. The
        // text of the newest mail is the code.
        int mails = server.mails.size();
        menu(R.id.reset_password_option);
        waitUntil("code mailed", () -> server.mails.size() > mails);
        waitUntil("code sent dialog", () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        return server.mails.get(server.mails.size() - 1).text();
    }

    private void submitCode(String code) {
        type(R.id.password_reset_code_input, code);
        menu(R.id.reset_password_option);
    }

    private void pickDate(int field, int year, int month, int day) {
        click(field);
        // Clicking the field is expected to open a date picker as the latest dialog.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Selects a shown action-bar item; a field's shake is still running when this returns. */
    private void menu(int id) {
        // The item must be visible, so a step whose action is hidden fails here instead of being
        // selected anyway.
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(id);
        assertTrue(item.isVisible());
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
    }

    private void waitForToast(int message) {
        waitUntil(activity.getString(message), () -> activity.getString(message).equals(ShadowToast.getTextOfLatestToast()));
    }

    private void assertWrong(int menuId, int message) {
        menu(menuId);
        idle();
        // The toast is checked right after idling, so this helper only suits refusals that need no
        // background work.
        assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
    }
}
