/*
 * Shows a sign-up form that collects email, password twice, name, gender and birth date, and
 * registers the user with a server when the Done menu action is picked. The fields are checked in
 * a fixed order, and only the first failing field is reported. The birth date comes only from a
 * date-picker dialog and is written to the shared User object; name and gender are written to it
 * just before the loader starts. The user is saved across recreation under key "u". A loader posts
 * the data in the background and stores the returned id, token and user on success; its finish
 * callback then closes the progress dialog and either begins a session or shows a toast for the
 * response code.
 */
package com.ralratra.preliminary;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.ralratra.R;
import com.ralratra.concurrent.BaseLoader;
import com.ralratra.dialog.ProgressDialogFragment;
import com.ralratra.dialog.date.BirthDatePickerFragmentDialog;
import com.ralratra.dialog.date.DatePickerFragmentDialog;
import com.ralratra.helper.AppSession;
import com.ralratra.helper.input.EmailValidator;
import com.ralratra.helper.input.InvalidInputMessagesHolder;
import com.ralratra.helper.input.PasswordValidator;
import com.ralratra.helper.input.UserNameValidator;
import com.ralratra.helper.view.DataFieldErrorNotifier;
import com.ralratra.helper.web.HttpRequestHelper;
import com.ralratra.main.MainActivity;
import com.ralratra.primaryObject.User;
import com.ralratra.provider.AuthorizationInformationProvider;
import com.ralratra.provider.user.UsersProvider;
import com.ralratra.provider.web.ConnectionAvailabilityProvider;
import com.ralratra.toast.NetworkErrorToast;
import com.ralratra.toast.NoNetworkConnectionToast;
import com.ralratra.util.TimeUtils;
import com.ralratra.view.EditPassword;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves three listener roles: it receives clicks on the birth date field, the date chosen in the
 * picker, and the picker's dismissal, which re-enables the field.
 */
public class SignUpFragment extends Fragment implements DatePickerDialog.OnDateSetListener, DialogInterface.OnDismissListener, View.OnClickListener {
    private MainActivity activity;
    private EditText emailInput;
    private EditPassword passwordInput;
    private EditPassword passwordConfirmingInput;
    private EditText nameInput;
    private RadioGroup genderInput;
    private EditText birthDateInput;
    /**
     * Holds the pending registration data. It is replaced from saved state, read by the loader's
     * background thread, and given its server id there.
     */
    private User user;
    private LoaderListener loaderListener;
    private LoaderManager loaderManager;
    /**
     * One id is used both to reattach a running request after recreation and to start a new one,
     * so only one registration request can exist at a time.
     */
    private final int LOADER_ID = 0;
    private DataFieldErrorNotifier dataFieldErrorNotifier;
    /**
     * Both dialogs are created lazily and cached. onLowMemory clears them, so they are either
     * rebuilt or, for the progress dialog, looked up again by its tag.
     */
    private DatePickerFragmentDialog datePickerDialog;
    private ProgressDialogFragment progressDialog;

    public SignUpFragment() {
        user = new User();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Without this call, onCreateOptionsMenu is never invoked and the Done action never
        // appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.fragment_sign_up, container, false);
        emailInput = (EditText)view.findViewById(R.id.email);
        passwordInput = (EditPassword)view.findViewById(R.id.provider_info);
        passwordConfirmingInput = (EditPassword)view.findViewById(R.id.my_password_confirming);
        nameInput = (EditText)view.findViewById(R.id.my_name);
        genderInput = (RadioGroup)view.findViewById(R.id.my_gender);
        birthDateInput = (EditText)view.findViewById(R.id.my_birth_date);
        // The birth date is not typed; a click opens the picker through onClick.
        birthDateInput.setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        activity = (MainActivity)getActivity();
        if (bundle != null) {
            // Restores the user so that a birth date picked before recreation still passes the
            // check on Done.
            user = bundle.getParcelable("u");
        }
        loaderListener = new LoaderListener();
        loaderManager = getLoaderManager();
        // Reattaches only when a loader already exists, for example a request still running across
        // rotation. Calling initLoader here without arguments would create a new loader through
        // onCreateLoader with a null bundle, and its getString calls would throw.
        Loader loader = loaderManager.getLoader(LOADER_ID);
        if (loader != null) {
            loaderManager.initLoader(LOADER_ID, null, loaderListener);
        }
        dataFieldErrorNotifier = new DataFieldErrorNotifier(activity);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_sign_up, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_done:
                String email = emailInput.getText().toString().trim();
                String password = passwordInput.getText().toString().trim();
                String passwordConfirming = passwordConfirmingInput.getText().toString().trim();
                String name = nameInput.getText().toString().trim();
                // getCheckedRadioButtonId returns -1 when nothing is checked, so the gender stays
                // -1 unless the man button (0) or the woman button (1) is selected.
                int checkedGenderId = genderInput.getCheckedRadioButtonId();
                // -1 means no gender selected
                int gender = -1;
                if (checkedGenderId == R.id.man) {
                    gender = 0;
                } else if (checkedGenderId == R.id.woman) {
                    gender = 1;
                }

                InvalidInputMessagesHolder invalidInputMessagesHolder = new InvalidInputMessagesHolder();
                EmailValidator emailValidator = new EmailValidator();

                // Each check runs only when all earlier ones passed, in this order: email,
                // password, confirmation, name, gender, birth date. One mistake is flagged at a
                // time.
                if (email.isEmpty()) {
                    dataFieldErrorNotifier.notifyEmptyData(emailInput);
                } else if (!emailValidator.isValid(email)) {
                    dataFieldErrorNotifier.notifyWrongData(emailInput, invalidInputMessagesHolder.get(emailValidator));
                } else {
                    PasswordValidator passwordValidator = new PasswordValidator();
                    if (password.isEmpty()) {
                        dataFieldErrorNotifier.notifyEmptyData(passwordInput);
                    } else if (!passwordValidator.isValid(password)) {
                        dataFieldErrorNotifier.notifyWrongData(passwordInput, invalidInputMessagesHolder.get(passwordValidator));
                    } else {
                        if (passwordConfirming.isEmpty()) {
                            dataFieldErrorNotifier.notifyEmptyData(passwordConfirmingInput);
                        } else if (!passwordConfirming.equals(password)) {
                            dataFieldErrorNotifier.notifyWrongData(passwordConfirmingInput, R.string.dont_match_password_message);
                        } else {
                            UserNameValidator userNameValidator = new UserNameValidator();
                            if (name.isEmpty()) {
                                dataFieldErrorNotifier.notifyEmptyData(nameInput);
                            } else if (!userNameValidator.isValid(name)) {
                                dataFieldErrorNotifier.notifyWrongData(nameInput, invalidInputMessagesHolder.get(userNameValidator));
                            } else if (gender == -1) {
                                dataFieldErrorNotifier.notifyEmptyData(genderInput);
                            } else if (user.getBirthDate() == null) {
                                dataFieldErrorNotifier.notifyEmptyData(birthDateInput);
                            } else {
                                ConnectionAvailabilityProvider connectionAvailabilityProvider = ConnectionAvailabilityProvider.getInstance(activity);
                                boolean isConnectionAvailable = connectionAvailabilityProvider.isConnectionAvailable();
                                // When there is no connection, a toast is shown and the event
                                // still counts as handled.
                                if (isConnectionAvailable) {
                                    showProgressDialog();
                                    // Name and gender must be on the user before the loader
                                    // starts, because loadInBackground reads them from there.
                                    // Email and password travel in the argument bundle instead and
                                    // are never stored on the user.
                                    user.setName(name);
                                    user.setGender(gender);
                                    Bundle argumentsBundle = new Bundle();
                                    argumentsBundle.putString("u_l", email);
                                    argumentsBundle.putString("u_p", password);
                                    // If a loader with this id already exists, initLoader reuses
                                    // it and ignores these arguments. onLoadFinished destroys each
                                    // finished loader so that the next Done creates a new one.
                                    loaderManager.initLoader(LOADER_ID, argumentsBundle, loaderListener);
                                } else {
                                    NoNetworkConnectionToast.make(activity).show();
                                }
                                // Consumes the event only on the path that reached the
                                // connectivity check; validation failures fall through to the
                                // superclass.
                                return true;
                            }
                        }
                    }
                }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Only the user object is saved here.
        bundle.putParcelable("u", user);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Dropping the references is allowed because showProgressDialog creates a new dialog and
        // dismissProgressDialog finds the shown one by its "progress" tag.
        datePickerDialog = null;
        progressDialog = null;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.my_birth_date:
                // Disabled while the picker is open so a second tap cannot open another one.
                // onDismiss enables it again.
                birthDateInput.setEnabled(false);
                if (datePickerDialog == null) {
                    datePickerDialog = new BirthDatePickerFragmentDialog();
                    datePickerDialog.setTargetFragment(this, 0);
                }
                Bundle dateInfo = new Bundle();
                String currentUserBirthDate = user.getBirthDate();
                if (currentUserBirthDate == null) {
                    // With no stored date, the picker opens on today's day and month, min_age
                    // years back. For example, with min_age 18 and today on day 15 of month index
                    // 4, it opens on day 15, month 4, eighteen years earlier. Calendar months
                    // start at zero, as the picker expects.
                    int userMinAge = getResources().getInteger(R.integer.min_age);
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.YEAR, -userMinAge);
                    dateInfo.putInt("d", calendar.get(Calendar.DAY_OF_MONTH));
                    dateInfo.putInt("m", calendar.get(Calendar.MONTH));
                    dateInfo.putInt("y", calendar.get(Calendar.YEAR));
                } else {
                    dateInfo.putInt("d", TimeUtils.getDay(currentUserBirthDate, "-"));
                    // The stored date carries a 1-based month because onDateSet adds one.
                    // Subtracting one here restores the picker's zero-based value: a picked month
                    // 2 is stored as 3 and read back as 2.
                    dateInfo.putInt("m", TimeUtils.getMonth(currentUserBirthDate, "-") - 1);
                    dateInfo.putInt("y", TimeUtils.getYear(currentUserBirthDate, "-"));
                }
                datePickerDialog.setArguments(dateInfo);
                datePickerDialog.show(getFragmentManager(), null);
                break;
        }
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        // Stores a year-month-day string with "-" as separator and the month shifted to 1-based.
        // The loader sends this value as "u_b_d".
        user.setBirthDate(TimeUtils.toYYYYMMDD(year, month + 1, day, "-"));
        DateFormatSymbols dateFormatSymbols = new DateFormatSymbols();
        // getMonths uses the default locale and zero-based indexes, so picking (Y, 0, 5) shows
        // "Y-January-5" in an English locale. The displayed text is never parsed back; only the
        // stored string is used.
        String humanMonth = dateFormatSymbols.getMonths()[month];
        birthDateInput.setText(String.format("%d-%s-%d", year, humanMonth, day));
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Runs however the picker closes, so the field is never left disabled.
        birthDateInput.setEnabled(true);
    }

    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialogFragment();
        }
        // The tag lets dismissProgressDialog find this dialog again after the cached reference is
        // gone, for example in a new fragment instance.
        progressDialog.show(getFragmentManager(), "progress");
    }

    private void dismissProgressDialog() {
        if (progressDialog == null) {
            progressDialog = (ProgressDialogFragment)getFragmentManager().findFragmentByTag("progress");
        }
        progressDialog.dismiss();
    }

    /**
     * Runs the registration request. The background task mutates and stores the shared user, and
     * the finish callback turns the result into UI actions.
     */
    private class LoaderListener implements LoaderManager.LoaderCallbacks<AuthorizingLoaderResult> {
        @Override
        public Loader<AuthorizingLoaderResult> onCreateLoader(int id, Bundle bundle) {
            // The credentials come only from the Done arguments. The login is also kept on the
            // result so the session can begin with it.
            final String login = bundle.getString("u_l");
            final String password = bundle.getString("u_p");
            final AuthorizingLoaderResult authorizingLoaderResult = new AuthorizingLoaderResult();
            authorizingLoaderResult.login = login;
            Loader<AuthorizingLoaderResult> loader = new BaseLoader<AuthorizingLoaderResult>(activity) {
                @Override
                public AuthorizingLoaderResult loadInBackground() {
                    List<Pair<String, String>> parameters = new ArrayList<>();
                    parameters.add(new Pair<>("u_n", user.getName()));
                    // Gender and the current UTC time in seconds are sent as decimal strings, next
                    // to the user's fields and the credentials.
                    parameters.add(new Pair<>("u_g", "" + user.getGender()));
                    parameters.add(new Pair<>("u_b_d", user.getBirthDate()));
                    parameters.add(new Pair<>("u_l", login));
                    parameters.add(new Pair<>("u_p", password));
                    int updateTimestamp = TimeUtils.currentSecondsUTC();
                    parameters.add(new Pair<>("c_u_t", "" + updateTimestamp));
                    HttpRequestHelper requestHelper = new HttpRequestHelper();
                    JSONObject serverResponse = requestHelper.makeHttpRequest("register_user.php", "POST", parameters);
                    // When the request returns null, the result carries only the login.
                    if (serverResponse != null) {
                        try {
                            authorizingLoaderResult.serverResponseCode = serverResponse.getInt("s_r_c");
                            // Code 0 is the only success case. Only then are the id and token read
                            // and anything stored locally.
                            if (authorizingLoaderResult.serverResponseCode == 0) {
                                authorizingLoaderResult.authorizedUserId = serverResponse.getInt("a_u_i");
                                authorizingLoaderResult.authorizationToken = serverResponse.getString("a_t");
                                // The id is set before the user is stored, so both stored copies
                                // carry the server id.
                                user.setId(authorizingLoaderResult.authorizedUserId);
                                AuthorizationInformationProvider authorizationInformationProvider = AuthorizationInformationProvider.getInstance(activity);
                                // The user's storage is named after the id and reads the token, so both are stored first.
                                authorizationInformationProvider.setAuthorizedUserId(authorizingLoaderResult.authorizedUserId);
                                authorizationInformationProvider.setAuthorizationToken(authorizingLoaderResult.authorizationToken);
                                authorizationInformationProvider.setAuthorizedUser(user);
                                UsersProvider usersProvider = UsersProvider.getInstance(activity);
                                usersProvider.add(user);
                            }
                        } catch (JSONException e) {
                            // The exception is only printed, and whatever fields were already
                            // filled are returned.
                            e.printStackTrace();
                        }
                    }
                    return authorizingLoaderResult;
                }
            };
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<AuthorizingLoaderResult> loader, final AuthorizingLoaderResult result) {
            // Destroying the finished loader makes the next Done build a new one with fresh
            // arguments, instead of having initLoader return this one again.
            loaderManager.destroyLoader(loader.getId());
            Runnable routine;
            if (result.serverResponseCode == 0) {
                routine = new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        AppSession appSession = AppSession.getInstance(activity);
                        appSession.begin(result.login, result.authorizedUserId, result.authorizationToken, activity);
                    }
                };
            } else {
                routine = new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        // Code 1 means the login is taken, and code 3 shows the no-connection
                        // message. Every other nonzero code gets the generic network error toast.
                        if (result.serverResponseCode == 1) {
                            Toast.makeText(activity, R.string.login_is_busy, Toast.LENGTH_SHORT).show();
                        } else if (result.serverResponseCode == 3) {
                            Toast.makeText(activity, R.string.no_internet_connection, Toast.LENGTH_LONG).show();
                        } else {
                            NetworkErrorToast.make(activity).show();
                        }
                    }
                };
            }
            // Dismissing the dialog is a fragment transaction, which Android does not allow inside
            // onLoadFinished. Posting defers it to a later pass of this thread's looper.
            Handler handler = new Handler();
            handler.post(routine);
        }

        @Override
        public void onLoaderReset(Loader<AuthorizingLoaderResult> loader) {
            //    Do nothing
        }
    }
}
