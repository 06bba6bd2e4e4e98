/*
 * Signs a user in through one of four social networks, turns the returned profile into a login
 * string plus a User, and posts both to the server through a loader. If the server replies with
 * code 5, the network buttons slide aside and a form expands to collect the missing name, gender
 * or birth date, and the options menu item resends the request. The source field blocks new Google
 * Plus, Odnoklassniki and VKontakte sign-ins while one is pending, and every result path clears
 * it. The adapted user and the source are saved across recreation, and onGlobalLayout rebuilds the
 * form's layout afterwards. onActivityCreated must run first, because it creates every SDK object
 * that the click handlers, lifecycle methods and callbacks use.
 */
package com.ralratra.preliminary.socialNetworksIntegration;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ralratra.R;
import com.ralratra.concurrent.BaseLoader;
import com.ralratra.dialog.ProgressDialogFragment;
import com.ralratra.dialog.date.BirthDatePickerFragmentDialog;
import com.ralratra.dialog.date.DatePickerFragmentDialog;
import com.ralratra.helper.AppSession;
import com.ralratra.helper.view.DataFieldErrorNotifier;
import com.ralratra.helper.web.HttpRequestHelper;
import com.ralratra.main.MainActivity;
import com.ralratra.preliminary.AuthorizingLoaderResult;
import com.ralratra.primaryObject.User;
import com.ralratra.toast.NetworkErrorToast;
import com.ralratra.util.TimeUtils;
import com.ralratra.view.animation.ViewExpander;
import com.facebook.AppEventsLogger;
import com.facebook.Session;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.LoginButton;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.dialogs.VKCaptchaDialog;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.android.sdk.Odnoklassniki;
import ru.ok.android.sdk.OkListener;
import ru.ok.android.sdk.util.OkAuthType;

/**
 * Acts as the listener for its own date picker, dialog dismissal, clicks, first layout, view
 * expansion, Google API client and Odnoklassniki callbacks, so all of them read and write the same
 * fields below.
 */
public class SocialNetworkSelectionFragment extends Fragment implements DatePickerDialog.OnDateSetListener, DialogInterface.OnDismissListener, View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener, ViewExpander.OnViewExpandedListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, OkListener {

    /**
     * Marks which network a button-started sign-in came from; apart from GOOGLE_PLUS, which
     * onConnectionFailed compares against, the value mainly serves as a non-null "sign-in pending"
     * marker.
     */
    private static enum ThirdPartySNS {
        FACEBOOK,
        GOOGLE_PLUS,
        ODNOKLASSNIKI,
        VKONTAKTE
    }

    /**
     * Passes fragment lifecycle events and activity results to the Facebook SDK; it is created in
     * onActivityCreated with no session status callback.
     */
    private UiLifecycleHelper uiLifecycleHelper;

    /**
     * Non-null while a button-started sign-in is pending, and each guarded button does nothing
     * while it is set. It is cleared in onConnected, the Odnoklassniki onError, the Odnoklassniki
     * loader finish, the VKontakte completion and access-denied callbacks, and when a Google
     * resolution returns a result other than OK. It is saved under "t_p_s".
     */
    private ThirdPartySNS toBeAdaptedThirdPartySNSUserSource;
    /**
     * first is the login sent to the server as "u_l". second holds the name, the gender (0 male, 1
     * female, -1 unknown) and the birth date as a dash-separated year-month-day string, which is
     * empty when unknown.
     */
    private Pair<String, User> adaptedThirdPartySNSUser;

    // Google Plus specific data.
    private GoogleApiClient googleApiClient;
    /**
     * The last failed connection result that has a resolution; it stays null until the first such
     * failure, and signInWithGooglePlus uses it to decide between connecting and resolving.
     */
    private ConnectionResult connectionResult;
    /**
     * True while the resolution activity started with request code 0 is open, so
     * onConnectionFailed does not launch a second one; onActivityResult resets it.
     */
    private boolean intentInProgress;

    // Odnoklassniki specific data.
    private Odnoklassniki odnoklassniki;
    /**
     * Distinct loader ids: onActivityCreated reattaches whichever loader survived recreation, and
     * each listener destroys its loader when it finishes, so the next initLoader with the same id
     * starts fresh.
     */
    private final int ODNOKLASSNIKI_USER_GETTING_LOADER_ID = 0;
    private OdnoklassnikiUserGettingLoaderListener odnoklassnikiUserGettingLoaderListener;

    private final int LOGIN_THROUGH_THIRD_PARTY_SNS_LOADER_ID = 1;
    private LoginThroughThirdPartySNSLoaderListener loginThroughThirdPartySNSLoaderListener;
    private LoaderManager loaderManager;
    /**
     * Converts a Facebook GraphUser, a Google Person, an Odnoklassniki JSON string or a VKontakte
     * response into the login and User pair.
     */
    private ThirdPartyProfileAdapter thirdPartyProfileAdapter;

    /**
     * Created on the main thread in onActivityCreated; dialog show and dismiss calls and the work
     * of finishing the login loader are posted through it, so fragment transactions run after the
     * current callback has returned.
     */
    private Handler handler;

    private MainActivity activity;
    /**
     * Both dialog fragments are cached and set to null in onLowMemory; the date picker is then
     * rebuilt on the next click, and the progress dialog is rebuilt on show or looked up by its
     * "progress" tag on dismiss.
     */
    private DatePickerFragmentDialog datePickerDialog;
    private ProgressDialogFragment progressDialog;

    private EditText nameInput;
    private EditText birthDateInput;
    private RadioGroup genderInput;
    /**
     * The container for the name, gender and birth date inputs; it stays hidden until the server
     * asks for missing data or a restored, incomplete profile needs it.
     */
    private ViewGroup basicUserInformationInput;

    private ViewGroup socialNetworkSelectionButtons;
    /**
     * Assigned in onPrepareOptionsMenu; onViewExpanded shows it once the form has been filled.
     */
    private MenuItem loginTroughThirdPartySNSMenuItem;

    private DataFieldErrorNotifier dataFieldErrorNotifier;

    /**
     * Passed to the Facebook helper in onActivityResult; it only prints errors from a pending
     * Facebook dialog call.
     */
    private FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback() {
        @Override
        public void onError(final FacebookDialog.PendingCall pendingCall, Exception e, Bundle data) {
            e.printStackTrace();
        }

        @Override
        public void onComplete(final FacebookDialog.PendingCall pendingCall, Bundle data) {

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, the menu callbacks below would never run.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_social_network_selection, container, false);
        // Lets onGlobalLayout run once after the first layout, when view sizes are known, so a
        // restored form can be positioned.
        view.getViewTreeObserver().addOnGlobalLayoutListener(this);

        // GOOGLE PLUS
        Button signInWithGooglePlusButton = (Button)view.findViewById(R.id.google_plus_sign_in_button);
        signInWithGooglePlusButton.setOnClickListener(this);

        // VKontakte
        Button signInWithVKButton = (Button)view.findViewById(R.id.vkontakte_sign_in_button);
        signInWithVKButton.setOnClickListener(this);

        // Facebook
        LoginButton facebookSignInButton = (LoginButton)view.findViewById(R.id.facebook_sign_in_button);
        facebookSignInButton.setBackgroundResource(R.drawable.facebook_login_selector);

        facebookSignInButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        facebookSignInButton.setPadding(0, 0, 0, 0);
        // Asks Facebook for the birthday permission, so the fetched GraphUser can carry a birth
        // date for the adapter.
        facebookSignInButton.setReadPermissions("user_birthday");
        // Runs whenever the login button has fetched user info; a null user means nothing was
        // fetched and is ignored. The Facebook path never sets the pending source, so this button
        // is not blocked by other sign-ins.
        facebookSignInButton.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() {
            @Override
            public void onUserInfoFetched(GraphUser user) {
                if (user != null) {
                    adaptedThirdPartySNSUser = thirdPartyProfileAdapter.from(user);
                    onAdaptedThirdPartySNSUserAvailable();

                    // Close the facebook session and remove its cached token.
                    Session.getActiveSession().closeAndClearTokenInformation();
                }
            }
        });

        // ODNOKLASSNIKI
        Button signInWithOdnoklassnikiButton = (Button)view.findViewById(R.id.odnoklassniki_sign_in_button);
        signInWithOdnoklassnikiButton.setOnClickListener(this);

        nameInput = (EditText)view.findViewById(R.id.name_input);
        genderInput = (RadioGroup)view.findViewById(R.id.gender_input);

        birthDateInput = (EditText)view.findViewById(R.id.birth_date_input);
        birthDateInput.setOnClickListener(this);

        socialNetworkSelectionButtons = (ViewGroup)view.findViewById(R.id.social_network_selection_buttons);
        // Goes three levels up from the name input, so changing how the layout nests its views
        // changes which container this refers to.
        basicUserInformationInput = (ViewGroup)nameInput.getParent().getParent().getParent();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The hosting activity must be a MainActivity, or this cast throws a ClassCastException.
        activity = (MainActivity)getActivity();
        handler = new Handler();

        loaderManager = getLoaderManager();

        dataFieldErrorNotifier = new DataFieldErrorNotifier(activity);

        // Reads back the keys written in onSaveInstanceState; the pair is rebuilt only when a
        // login was saved, because the User is stored only alongside it.
        if (savedInstanceState != null) {
            toBeAdaptedThirdPartySNSUserSource = (ThirdPartySNS)savedInstanceState.getSerializable("t_p_s");

            String userLogin = savedInstanceState.getString("u_l");

            if (userLogin != null) {
                adaptedThirdPartySNSUser = new Pair<String, User>(userLogin, (User)savedInstanceState.getParcelable("u"));
            }
        }

        odnoklassnikiUserGettingLoaderListener = new OdnoklassnikiUserGettingLoaderListener();
        loginThroughThirdPartySNSLoaderListener = new LoginThroughThirdPartySNSLoaderListener();

        // After recreation, initLoader with an existing id reuses that loader and delivers its
        // result to the new listener. Only one loader is reattached, and the Odnoklassniki one is
        // checked first.
        if (loaderManager.getLoader(ODNOKLASSNIKI_USER_GETTING_LOADER_ID) != null) {
            loaderManager.initLoader(ODNOKLASSNIKI_USER_GETTING_LOADER_ID, null, odnoklassnikiUserGettingLoaderListener);
        } else {
            if (loaderManager.getLoader(LOGIN_THROUGH_THIRD_PARTY_SNS_LOADER_ID) != null)
                loaderManager.initLoader(LOGIN_THROUGH_THIRD_PARTY_SNS_LOADER_ID, null, loginThroughThirdPartySNSLoaderListener);
        }

        // FACEBOOK
        uiLifecycleHelper = new UiLifecycleHelper(activity, null);
        uiLifecycleHelper.onCreate(savedInstanceState);

        // VKONTAKTE
        VKUIHelper.onCreate(activity);
        // Registers vkSdkListener, so VKontakte authorization results arrive in that listener
        // rather than in onActivityResult handling in this class.
        VKSdk.initialize(vkSdkListener, getString(R.string.vkontakte_application_id));

        // ODNOKLASSNIKI
        odnoklassniki = Odnoklassniki.createInstance(activity, getString(R.string.odnoklassniki_application_id), getString(R.string.odnoklassniki_application_public_key));

        // GOOGLE PLUS
        googleApiClient = new GoogleApiClient.Builder(activity)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).addApi(Plus.API)
                .addScope(Plus.SCOPE_PLUS_LOGIN).build();

        thirdPartyProfileAdapter = new ThirdPartyProfileAdapter();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_social_network_selection_fragment, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        loginTroughThirdPartySNSMenuItem = menu.findItem(R.id.login_through_third_party_SNS);
        // Shown only while the form is relevant: a profile exists but lacks at least one field.
        // The null check must come first, because isBasicUserInformationPresent reads the pair.
        loginTroughThirdPartySNSMenuItem.setVisible(adaptedThirdPartySNSUser != null && !isBasicUserInformationPresent());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.login_through_third_party_SNS:
                // Name and gender come from the widgets, while the birth date comes from the User,
                // because onDateSet writes the chosen date there. The first missing value is
                // flagged, and the item is then passed on unconsumed.
                String name = nameInput.getText().toString().trim();

                int gender;
                int checkedRadioButtonId = genderInput.getCheckedRadioButtonId();
                if (checkedRadioButtonId == R.id.male) {
                    gender = 0;
                } else if (checkedRadioButtonId == R.id.female) {
                    gender = 1;
                } else {
                    gender = -1;
                }

                if (name.isEmpty()) {
                    dataFieldErrorNotifier.notifyEmptyData(nameInput);
                } else if (gender == -1) {
                    dataFieldErrorNotifier.notifyEmptyData(genderInput);
                } else if (adaptedThirdPartySNSUser.second.getBirthDate().isEmpty()) {
                    dataFieldErrorNotifier.notifyEmptyData(birthDateInput);
                } else {
                    // The typed name and the chosen gender replace whatever the profile held
                    // before the request is sent again.
                    adaptedThirdPartySNSUser.second.setName(name);
                    adaptedThirdPartySNSUser.second.setGender(gender);

                    showProgressDialog();
                    // The previous login loader was destroyed in onLoadFinished, so this same id
                    // creates a new request using the updated User.
                    loaderManager.initLoader(LOGIN_THROUGH_THIRD_PARTY_SNS_LOADER_ID, null, loginThroughThirdPartySNSLoaderListener);

                    return true;
                }

                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // VKONTAKTE
        VKUIHelper.onActivityResult(activity, requestCode, resultCode, data);

        // FACEBOOK
        uiLifecycleHelper.onActivityResult(requestCode, resultCode, data, dialogCallback);

        // GOOGLE PLUS
        if (requestCode == 0) {
            // A cancelled or failed resolution ends the pending Google Plus sign-in, so the
            // buttons work again.
            if (resultCode != activity.RESULT_OK) {
                toBeAdaptedThirdPartySNSUserSource = null;
            }

            intentInProgress = false;

            // Reconnecting picks up the state after the resolution, and the isConnecting check
            // avoids a second connect while one is in progress.
            if (!googleApiClient.isConnecting()) {
                googleApiClient.connect();
            }
        }

        // ODNOKLASSNIKI
        if (odnoklassniki.isActivityRequestOAuth(requestCode)) {
            odnoklassniki.onAuthActivityResult(requestCode, resultCode, data, this);
        } else if (odnoklassniki.isActivityRequestViral(requestCode)) {
            odnoklassniki.onActivityResultResult(requestCode, resultCode, data, this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // VKONTAKTE
        VKUIHelper.onResume(activity);

        // Facebook
        uiLifecycleHelper.onResume();
        AppEventsLogger.activateApp(activity); // The code to log an activation of your application. 
    }

    @Override
    public void onStart() {
        super.onStart();
        // Connects on every start. If that succeeds without a button press, onConnected still
        // adapts the current person and submits it.
        googleApiClient.connect();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // Only the cached references are dropped; the show and dismiss helpers and the date click
        // rebuild or look them up when needed.
        datePickerDialog = null;
        progressDialog = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        uiLifecycleHelper.onPause();
        AppEventsLogger.deactivateApp(activity); // The code to log a deactivation of your application.
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiLifecycleHelper.onSaveInstanceState(outState);

        // The keys written here are the ones onActivityCreated reads back.
        if (toBeAdaptedThirdPartySNSUserSource != null)
            outState.putSerializable("t_p_s", toBeAdaptedThirdPartySNSUserSource);

        if (adaptedThirdPartySNSUser != null) {
            outState.putString("u_l", adaptedThirdPartySNSUser.first);
            outState.putParcelable("u", adaptedThirdPartySNSUser.second);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // GOOGLE PLUS
        if (googleApiClient.isConnected()) {
            // Revoking clears the default account and the granted access, so the next sign-in asks
            // for an account again; the revoke callback reconnects the client.
            revokeGooglePlusAccess();
            googleApiClient.disconnect();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // ODNOKLASSNIKI
        odnoklassniki.clearTokens();

        // VKONTAKTE
        VKUIHelper.onDestroy(activity);
        VKSdk.logout();

        // FACEBOOK
        uiLifecycleHelper.onDestroy();
    }

    @Override
    public void onClick(View clickedView) {
        switch(clickedView.getId()) {
            case R.id.google_plus_sign_in_button:
                // Ignored while any guarded sign-in is pending; the flag is set before the sign-in
                // starts, so a second tap cannot start another one.
                if (toBeAdaptedThirdPartySNSUserSource == null) {
                    toBeAdaptedThirdPartySNSUserSource = ThirdPartySNS.GOOGLE_PLUS;
                    signInWithGooglePlus();
                }
                break;

            case R.id.birth_date_input:
                // Disabled until onDismiss re-enables it, so repeated taps cannot open more than
                // one picker at once.
                birthDateInput.setEnabled(false);

                if (datePickerDialog == null) {
                    datePickerDialog = new BirthDatePickerFragmentDialog();
                    // The target fragment lets the birth date dialog reach this fragment; the
                    // cached dialog is reused with fresh arguments on each click.
                    datePickerDialog.setTargetFragment(this, 0);
                }

                Bundle datePickerFragmentArgs = new Bundle();
                // With no birth date, the picker opens at today's day and month, user_min_age
                // years back; for a minimum age of 14, that is today's date 14 years ago.
                String userBirthDate = adaptedThirdPartySNSUser.second.getBirthDate();
                if (userBirthDate.isEmpty()) {
                    int userMinAge = getResources().getInteger(R.integer.user_min_age);
                    Calendar minAgeCalendar = Calendar.getInstance();
                    minAgeCalendar.add(Calendar.YEAR, -userMinAge);
                    datePickerFragmentArgs.putInt("d", minAgeCalendar.get(Calendar.DAY_OF_MONTH));
                    datePickerFragmentArgs.putInt("m", minAgeCalendar.get(Calendar.MONTH));
                    datePickerFragmentArgs.putInt("y", minAgeCalendar.get(Calendar.YEAR));
                } else {
                    datePickerFragmentArgs.putInt("d", TimeUtils.getDay(userBirthDate, "-"));
                    // Stored months are one-based, while Calendar and DatePicker months are
                    // zero-based, so a stored month of 5 is passed as 4.
                    datePickerFragmentArgs.putInt("m", TimeUtils.getMonth(userBirthDate, "-") - 1);
                    datePickerFragmentArgs.putInt("y", TimeUtils.getYear(userBirthDate, "-"));
                }

                datePickerDialog.setArguments(datePickerFragmentArgs);
                datePickerDialog.show(getFragmentManager(), null);

                break;

            case R.id.odnoklassniki_sign_in_button:
                if (toBeAdaptedThirdPartySNSUserSource == null) {
                    toBeAdaptedThirdPartySNSUserSource = ThirdPartySNS.ODNOKLASSNIKI;
                    odnoklassniki.requestAuthorization(activity, "okauth://ok" + getString(R.string.odnoklassniki_application_id), OkAuthType.ANY, "VALUABLE_ACCESS");
                }
                break;

            case R.id.vkontakte_sign_in_button:
                if (toBeAdaptedThirdPartySNSUserSource == null) {
                    toBeAdaptedThirdPartySNSUserSource = ThirdPartySNS.VKONTAKTE;
                    // The result arrives in vkSdkListener: a new token triggers the profile
                    // request, and a denial clears the pending source.
                    VKSdk.authorize(null, true, false);
                }
                break;
        }
    }

    // GOOGLE PLUS
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Can't connect to Google Play services
        if (!result.hasResolution()) {
            // An error that cannot be resolved shows the Play services error dialog and leaves the
            // pending source set.
            GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), activity, 0).show();
            return;
        }
        // The user has already clicked 'sign-in' so we attempt to resolve all
        // errors until the user is signed in, or they cancel.
        if (!intentInProgress) {
            // The result is kept either way, so a later button click can resolve it. The
            // resolution UI opens here only when a Google Plus sign-in is pending, so the
            // automatic connect in onStart shows nothing on its own.
            connectionResult = result;

            if (toBeAdaptedThirdPartySNSUserSource == ThirdPartySNS.GOOGLE_PLUS) {
                resolveGooglePlusSignInError();
            }
        }
    }

    // GOOGLE PLUS
    @Override
    public void onConnected(Bundle connectionHint) {
        // Also called directly, with a null hint, from signInWithGooglePlus when the client is
        // already connected. If no person is available, nothing is submitted, but the pending
        // source is still cleared.
        Person person = Plus.PeopleApi.getCurrentPerson(googleApiClient);
        if (person != null) {
            adaptedThirdPartySNSUser = thirdPartyProfileAdapter.from(person);
            onAdaptedThirdPartySNSUserAvailable();
        }
        toBeAdaptedThirdPartySNSUserSource = null;
    }

    // GOOGLE PLUS
    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnecting after a suspension lets onConnected fire again once the connection returns.
        googleApiClient.connect();
    }

    // ODNOKLASSNIKI
    @Override
    public void onSuccess(JSONObject token) {
        // The token itself is not read here; the loader's background request relies on the
        // Odnoklassniki instance's own authorization state.
        loaderManager.initLoader(ODNOKLASSNIKI_USER_GETTING_LOADER_ID, null, odnoklassnikiUserGettingLoaderListener);
    }

    // ODNOKLASSNIKI
    @Override
    public void onError(String error) {
        // Any Odnoklassniki authorization error ends the pending sign-in, so the buttons work
        // again.
        toBeAdaptedThirdPartySNSUserSource = null;
    }

    // DatePickerDialog.OnDateSetListener
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // The picker month is zero-based, hence the +1 for the stored string. The text field
        // instead shows the localized month name, so month 0 shows as the first entry of
        // getMonths, for example "January" in an English locale.
        adaptedThirdPartySNSUser.second.setBirthDate(TimeUtils.toYYYYMMDD(year, month + 1, day, "-"));

        // Localized month name.
        DateFormatSymbols dateFormatSymbols = new DateFormatSymbols();
        String monthName = dateFormatSymbols.getMonths()[month];
        birthDateInput.setText(String.format("%d-%s-%d", year, monthName, day));
    }

    // DialogInterface.OnDismissListener
    public void onDismiss(DialogInterface dialog) {
        // Re-enables the field that the birth date click disabled.
        birthDateInput.setEnabled(true);
    }

    /**
     * Runs when the expansion animation started in showBasicUserInformationInput finishes. Each
     * field is filled from the profile, or flagged as missing. Fields with known values are then
     * locked, and the menu item is shown so the user can resend.
     */
    public void onViewExpanded(View expandedView) {
        String userName = adaptedThirdPartySNSUser.second.getName();
        if (userName.isEmpty()) {
            dataFieldErrorNotifier.notifyEmptyData(nameInput);
        } else {
            nameInput.setText(userName);
        }

        if (adaptedThirdPartySNSUser.second.getGender() != -1) {
            genderInput.check(adaptedThirdPartySNSUser.second.getGender() == 0 ? R.id.male : R.id.female);
        } else {
            dataFieldErrorNotifier.notifyEmptyData(genderInput);
        }

        String userBirthDate = adaptedThirdPartySNSUser.second.getBirthDate();
        if (userBirthDate.isEmpty()) {
            dataFieldErrorNotifier.notifyEmptyData(birthDateInput);
        } else {
            birthDateInput.setText(userBirthDate);
        }

        resolveBasicUserInformationInputEditableParts();
        loginTroughThirdPartySNSMenuItem.setVisible(true);
    }

    public void onGlobalLayout() {
        View view = getView();
        // Removing the listener first makes this a one-shot, so later layouts do not re-run it.
        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);

        // Restores the form after recreation by setting the final layout directly instead of
        // animating; a complete profile needs no form, so nothing changes then.
        if (adaptedThirdPartySNSUser != null && !isBasicUserInformationPresent()) {
            final View mainLayout = getView();

            resolveSocialNetworkSelectionButtonsPosition(mainLayout);

            basicUserInformationInput.setVisibility(View.VISIBLE);
            resolveBasicUserInformationInputPosition(mainLayout);
            resolveBasicUserInformationInputEditableParts();
        }
    }

    // GOOGLE PLUS
    private void signInWithGooglePlus() {
        // Already connected: take the profile now. Never failed: connect and wait for a callback.
        // Failed earlier and not connecting: resolve the stored failure.
        if (googleApiClient.isConnected()) {
            onConnected(null);
        } else if (connectionResult == null) {
            googleApiClient.connect();
        } else if (!googleApiClient.isConnecting()) {
            resolveGooglePlusSignInError();
        }
    }

    // GOOGLE PLUS
    private void resolveGooglePlusSignInError() {
        // Has no effect when the stored result has no resolution; request code 0 is the code
        // matched in onActivityResult.
        if (connectionResult.hasResolution()) {
            try {
                intentInProgress = true;
                connectionResult.startResolutionForResult(activity, 0);
            } catch (IntentSender.SendIntentException e) {
                // The intent was canceled before it was sent. Return to the default
                // state and attempt to connect to get an updated ConnectionResult.
                intentInProgress = false;
                // A fresh connect attempt produces a new result through onConnected or
                // onConnectionFailed.
                googleApiClient.connect();
            }
        }
    }

    // GOOGLE PLUS
    private void revokeGooglePlusAccess() {
        // After the revoke completes, the callback connects again, so the client is ready for the
        // next sign-in.
        if (googleApiClient.isConnected()) {
            Plus.AccountApi.clearDefaultAccount(googleApiClient);
            Plus.AccountApi.revokeAccessAndDisconnect(googleApiClient)
                    .setResultCallback(new ResultCallback<Status>() {
                        public void onResult(Status status) {
                            googleApiClient.connect();
                        }
                    });
        }
    }

    private void showProgressDialog() {
        if (progressDialog == null)
            progressDialog = new ProgressDialogFragment();

        // The show is posted so it runs on the main thread after the current callback, which lets
        // it be called from onLoadFinished paths.
        handler.post(new Runnable() {
            public void run() {
                progressDialog.show(getFragmentManager(), "progress");
            }
        });
    }

    private void dismissProgressDialog() {
        // After onLowMemory or recreation the field is null, so the dialog that is showing is
        // found by the "progress" tag it was shown with.
        if (progressDialog == null)
            progressDialog = (ProgressDialogFragment)getFragmentManager().findFragmentByTag("progress");

        handler.post(new Runnable() {
            public void run() {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Every network's path ends here: show progress and request login. If the login loader is
     * still running, initLoader reuses it instead of starting a new request.
     */
    private void onAdaptedThirdPartySNSUserAvailable() {
        showProgressDialog();
        loaderManager.initLoader(LOGIN_THROUGH_THIRD_PARTY_SNS_LOADER_ID, null, loginThroughThirdPartySNSLoaderListener);
    }

    private boolean isBasicUserInformationPresent() {
        // Expects a non-null pair; any empty name, a gender of -1 or an empty birth date counts as
        // missing.
        User user = adaptedThirdPartySNSUser.second;

        return !user.getName().isEmpty() && user.getGender() != -1 && !user.getBirthDate().isEmpty();
    }

    private void showBasicUserInformationInput() {
        final View mainLayout = getView();

        final Resources res = getResources();

        // The duration is shared by the button slide and the expansion, so both animations run
        // together.
        final int duration = res.getInteger(android.R.integer.config_longAnimTime);

        final int screenOrientation = res.getConfiguration().orientation;

        final int socialNetworkSelectionButtonsMargin = (int)res.getDimension(R.dimen.basic_user_information_input_margin);

        moveSocialNetworkSelectionButtons(mainLayout, duration, screenOrientation);

        basicUserInformationInput.setVisibility(View.VISIBLE);

        ViewExpander viewExpander = new ViewExpander(basicUserInformationInput, this);
        if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
            // The expansion fills the space left after the buttons and their margin. For example,
            // a layout height of 1000 with paddings of 20 and 20, buttons 300 high and a margin of
            // 40 gives 1000-20-300-40-20 = 620.
            viewExpander.expandVertically(duration, mainLayout.getHeight() - mainLayout.getPaddingTop() - socialNetworkSelectionButtons.getHeight() - socialNetworkSelectionButtonsMargin - mainLayout.getPaddingBottom());
        } else {
            viewExpander.expandHorizontally(duration, mainLayout.getWidth() - mainLayout.getPaddingLeft() - socialNetworkSelectionButtons.getWidth() - socialNetworkSelectionButtonsMargin);
        }
    }

    /**
     * Values that came from the network are locked, and only the missing ones stay editable. Both
     * gender choices are disabled together, so a known gender cannot be changed.
     */
    private void resolveBasicUserInformationInputEditableParts() {
        if (!adaptedThirdPartySNSUser.second.getName().isEmpty()) {
            nameInput.setText(adaptedThirdPartySNSUser.second.getName());
            nameInput.setFocusable(false);
            nameInput.setCursorVisible(false);
        }

        if (adaptedThirdPartySNSUser.second.getGender() != -1) {
            RadioButton maleChoice = (RadioButton)genderInput.findViewById(R.id.male);
            maleChoice.setEnabled(false);

            RadioButton femaleChoice = (RadioButton)genderInput.findViewById(R.id.female);
            femaleChoice.setEnabled(false);
        }

        if (!adaptedThirdPartySNSUser.second.getBirthDate().isEmpty()) {
            birthDateInput.setFocusable(false);
            birthDateInput.setCursorVisible(false);
        }
    }

    /**
     * Orientation is judged by comparing height and width rather than by the configuration. The
     * form is placed below or to the right of the buttons with the same margin, matching where the
     * animation leaves them.
     */
    private void resolveBasicUserInformationInputPosition(View mainLayout) {
        RelativeLayout.LayoutParams basicUserInformationInputLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        Resources res = getResources();

        // Portrait orientation.
        if (mainLayout.getHeight() > mainLayout.getWidth()) {
            basicUserInformationInputLayoutParams.addRule(RelativeLayout.BELOW, R.id.social_network_selection_buttons);
            basicUserInformationInputLayoutParams.topMargin = (int)res.getDimension(R.dimen.basic_user_information_input_margin);
        } else {
            basicUserInformationInputLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.social_network_selection_buttons);
            basicUserInformationInputLayoutParams.leftMargin = (int)res.getDimension(R.dimen.basic_user_information_input_margin);
        }

        basicUserInformationInput.setLayoutParams(basicUserInformationInputLayoutParams);
    }

    private void moveSocialNetworkSelectionButtons(final View mainLayout, int duration, int screenOrientation) {
        Animation moveAnimation;

        if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
            // Moves the buttons from their current top up to the padding edge; a top of 400 with a
            // padding of 20 gives a shift of -380.
            moveAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -socialNetworkSelectionButtons.getTop() + mainLayout.getPaddingTop());
        } else {
            moveAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -socialNetworkSelectionButtons.getLeft() + mainLayout.getPaddingLeft(), Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
        }

        moveAnimation.setDuration(duration);

        // Let the moved view stay in it state.
        moveAnimation.setFillAfter(true);

        // The animation moves only where the buttons are drawn, not their layout position;
        // resolveSocialNetworkSelectionButtonsPosition sets the real position after recreation.
        socialNetworkSelectionButtons.startAnimation(moveAnimation);
    }

    private void resolveSocialNetworkSelectionButtonsPosition(View mainLayout) {
        // Pins the buttons to the top or the left of the parent, so the restored layout matches
        // the final state of the slide animation.
        RelativeLayout.LayoutParams socialNetworkSelectionButtonsLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Portrait orientation.
        if (mainLayout.getHeight() > mainLayout.getWidth()) {
            socialNetworkSelectionButtonsLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            socialNetworkSelectionButtonsLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        } else {
            socialNetworkSelectionButtonsLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            socialNetworkSelectionButtonsLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        }

        socialNetworkSelectionButtons.setLayoutParams(socialNetworkSelectionButtonsLayoutParams);
    }

    /**
     * Fetches the signed-in Odnoklassniki user as a JSON string on a background thread; any
     * exception yields null.
     */
    private class OdnoklassnikiUserGettingLoaderListener implements LoaderManager.LoaderCallbacks<String> {

        @Override
        public Loader<String> onCreateLoader(int id, Bundle args) {
            return new BaseLoader<String>(activity) {

                @Override
                public String loadInBackground() {
                    String odnoklassnikiUser = null;
                    try {
                        odnoklassnikiUser = odnoklassniki.request("users.getCurrentUser", null, "get");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return odnoklassnikiUser;
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<String> loader, String odnoklassnikiUser) {
            // Destroying the loader lets a later Odnoklassniki sign-in create a new loader with
            // the same id.
            loaderManager.destroyLoader(ODNOKLASSNIKI_USER_GETTING_LOADER_ID);

            if (odnoklassnikiUser != null) {
                adaptedThirdPartySNSUser = thirdPartyProfileAdapter.from(odnoklassnikiUser);
                onAdaptedThirdPartySNSUserAvailable();
            }

            // The pending source is cleared whether or not a user came back, so the buttons work
            // again after a failed fetch.
            toBeAdaptedThirdPartySNSUserSource = null;
        }

        @Override
        public void onLoaderReset(Loader<String> loader) {

        }
    }

    private class CustomVKRequestListener extends VKRequest.VKRequestListener {

        @Override
        public void onComplete(VKResponse response) {
            // Adapts the VKontakte profile, submits it for login, then ends the pending sign-in.
            adaptedThirdPartySNSUser = thirdPartyProfileAdapter.from(response);
            onAdaptedThirdPartySNSUserAvailable();

            toBeAdaptedThirdPartySNSUserSource = null;
        }
    }

    private class LoginThroughThirdPartySNSLoaderListener implements LoaderManager.LoaderCallbacks<AuthorizingLoaderResult> {

        @Override
        public Loader<AuthorizingLoaderResult> onCreateLoader(int id, Bundle args) {
            final AuthorizingLoaderResult loaderResult = new AuthorizingLoaderResult();
            // The login is captured when the loader is created. The other fields are read from the
            // pair inside loadInBackground, on the background thread.
            loaderResult.login = adaptedThirdPartySNSUser.first;

            return new BaseLoader<AuthorizingLoaderResult>(activity) {
                @Override
                public AuthorizingLoaderResult loadInBackground() {
                    List<Pair<String, String>> httpParams = new ArrayList<Pair<String, String>>();
                    httpParams.add(new Pair<String, String>("u_n", adaptedThirdPartySNSUser.second.getName()));
                    httpParams.add(new Pair<String, String>("u_g", adaptedThirdPartySNSUser.second.getGender() + ""));
                    httpParams.add(new Pair<String, String>("u_b_d", adaptedThirdPartySNSUser.second.getBirthDate()));
                    httpParams.add(new Pair<String, String>("u_l", adaptedThirdPartySNSUser.first));

                    HttpRequestHelper httpRequestHelper = new HttpRequestHelper();
                    // The server returns "s_r_c" as the response code, and "a_u_i" and "a_t" only
                    // with code 0. A null response or a parse error leaves the code at the
                    // AuthorizingLoaderResult default.
                    JSONObject jsonObject = httpRequestHelper.makeHttpRequest("login_through_third_party_SNS.php", "POST", httpParams);

                    if (jsonObject != null) {
                        try {
                            loaderResult.serverResponseCode = jsonObject.getInt("s_r_c");

                            if (loaderResult.serverResponseCode == 0) {
                                loaderResult.authorizedUserId = jsonObject.getInt("a_u_i");
                                loaderResult.authorizationToken = jsonObject.getString("a_t");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    return loaderResult;
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<AuthorizingLoaderResult> loader, final AuthorizingLoaderResult loaderResult) {
            // Destroying by id lets the menu action's resend, or the next network, create a new
            // login loader with the same id.
            loaderManager.destroyLoader(loader.getId());

            Runnable runnable;

            // 0 begins the app session, 5 asks for the missing profile data, 3 shows that the user
            // does not exist, and any other code shows a network error toast. The work is posted
            // because it changes fragments and views.
            if (loaderResult.serverResponseCode == 0) {
                runnable = new Runnable() {

                    public void run() {
                        dismissProgressDialog();

                        AppSession appSession = AppSession.getInstance(activity);
                        appSession.begin(loaderResult.login, loaderResult.authorizedUserId, loaderResult.authorizationToken, activity);
                    }
                };
            } else {
                runnable = new Runnable() {
                    public void run() {
                        dismissProgressDialog();

                        if (loaderResult.serverResponseCode == 5) {
                            showBasicUserInformationInput();
                        } else if (loaderResult.serverResponseCode == 3) {
                            Toast.makeText(activity, R.string.user_does_not_exist, Toast.LENGTH_LONG).show();
                        } else { 
                            NetworkErrorToast.make(activity).show();
                        }
                    }
                };
            }
            handler.post(runnable);
        }

        @Override
        public void onLoaderReset(Loader<AuthorizingLoaderResult> loader) {
            
        }
    }

    /**
     * Receives VKontakte authorization events after VKSdk.initialize has registered it in
     * onActivityCreated.
     */
    private final VKSdkListener vkSdkListener = new VKSdkListener() {

        @Override
        public void onCaptchaError(VKError error) {
            // Shows the SDK's captcha dialog for the error it reports.
            new VKCaptchaDialog(error).show();
        }

        @Override
        public void onTokenExpired(VKAccessToken expiredToken) {
            // Starts authorization again with no scopes when the stored token has expired.
            VKSdk.authorize(null);
        }

        @Override
        public void onAccessDenied(VKError authorizationError) {
            // Shows the denial in an alert on the SDK's current top activity and ends the pending
            // sign-in.
            new AlertDialog.Builder(VKUIHelper.getTopActivity()).setMessage(authorizationError.toString()).show();

            toBeAdaptedThirdPartySNSUserSource = null;
        }

        // VKontakte
        @Override
        public void onReceiveNewToken(VKAccessToken newToken) {
            // A new token starts the profile request, and CustomVKRequestListener handles the
            // reply.
            VKRequest request = createRequest();
            request.executeWithListener(new CustomVKRequestListener());
        }

        // VKontakte; returns VKRequest for getting user profile information.
        private VKRequest createRequest() {
            // Requests the current user with the sex and bdate fields, which the adapter needs for
            // gender and birth date.
            VKRequest request = VKApi.users().get(VKParameters.from("fields", "sex,bdate"));
            request.secure = false;
            request.useSystemLanguage = false;

            return request;
        }
    };
}
