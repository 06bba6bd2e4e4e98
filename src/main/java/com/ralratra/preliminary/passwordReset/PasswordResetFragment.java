/*
 * Runs a two-screen password reset flow: the user enters an email, a background loader asks the
 * server for the matching user id, and on success the flipper moves to a second screen where a
 * radio group chooses between requesting a reset code by mail and submitting a received code. The
 * options-menu reset item starts whichever of the two other loaders matches the checked step. Each
 * loader listener turns the integer server response into a screen change, dialog or toast, then
 * destroys its loader. userId, passwordResetCode and currentScreen are shared between UI callbacks
 * and the loaders' background work, and they survive recreation through the instance state bundle.
 * Views are bound in onCreateView, but activity, handler, loaderManager, httpRequestHelper and the
 * listeners are only set in onActivityCreated, so clicks and menu actions depend on that having
 * run.
 */
package com.ralratra.preliminary.passwordReset;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.util.Pair;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.ralratra.R;
import com.ralratra.concurrent.BaseLoader;
import com.ralratra.dialog.ProgressDialogFragment;
import com.ralratra.helper.input.EmailValidator;
import com.ralratra.helper.input.InvalidInputMessagesHolder;
import com.ralratra.helper.view.DataFieldErrorNotifier;
import com.ralratra.helper.web.HttpRequestHelper;
import com.ralratra.toast.NetworkErrorToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordResetFragment extends Fragment implements View.OnClickListener {

    /**
     * Child 0 is the email search screen; showNext moves to the reset-step screen once the user id
     * is found.
     */
    private ViewFlipper passwordResetScreens;
    private ProgressBar userIdGettingProgress;
    private TextView accountSearchErrorLabel;
    private EditText emailInput;
    private RadioGroup passwordResetSteps;
    private EditText passwordResetCodeInput;
    /**
     * Taken from the menu in onPrepareOptionsMenu and later made visible by the screen-change
     * animation listener.
     */
    private MenuItem resetPasswordMenuItem;
    private DataFieldErrorNotifier dataFieldErrorNotifier;
    private ProgressDialogFragment progressDialog;
    private ResetCodeSentToMailDialog resetCodeSentToMailDialog;
    private PasswordChangingDialog passwordChangingDialog;

    private Activity activity;
    private Handler handler;
    private LoaderManager loaderManager;
    private HttpRequestHelper httpRequestHelper;

    private UserIdGettingLoaderListener userIdGettingLoaderListener;
    /**
     * Loader ids; each listener is registered under its own id, and onActivityCreated looks
     * loaders up again by these ids after recreation.
     */
    private final int USER_ID_GETTING_LOADER_LISTENER_ID = 0;
    private PasswordResetCodeRequestingLoaderListener passwordResetCodeRequestingLoaderListener;
    private final int PASSWORD_RESET_CODE_REQUESTING_LOADER_LISTENER_ID = 1;
    private PasswordResetCodeSubmittingLoaderListener passwordResetCodeSubmittingLoaderListener;
    private final int PASSWORD_RESET_CODE_SUBMITTING_LOADER_LISTENER_ID = 2;

    /**
     * Index of the displayed flipper child, 0 until the account is found; saved as c_s and used to
     * decide the menu item's visibility.
     */
    private int currentScreen;
    /**
     * Written by the user id loader's background work when the server answers 0, then read by the
     * other two loaders' background work.
     */
    private int userId;
    /**
     * Trimmed text of the last submitted code; null until a submission and saved only when set.
     */
    private String passwordResetCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_password_reset, container, false);
        passwordResetScreens = (ViewFlipper) view.findViewById(R.id.password_reset_screens);
        userIdGettingProgress = (ProgressBar) view.findViewById(R.id.user_id_getting_progress);
        accountSearchErrorLabel = (TextView) view.findViewById(R.id.account_search_error_label);
        accountSearchErrorLabel.setVisibility(View.VISIBLE);
        emailInput = (EditText) view.findViewById(R.id.email_input);
        ImageButton findAccountButton = (ImageButton) view.findViewById(R.id.find_button);
        findAccountButton.setOnClickListener(this);
        passwordResetSteps = (RadioGroup) view.findViewById(R.id.password_reset_steps);
        // The listener uses passwordResetCodeInput, which is assigned below; that works because
        // the callback runs only on a later check change, not while this method is still running.
        passwordResetSteps.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.request_password_reset_code_step:
                        passwordResetCodeInput.setVisibility(View.INVISIBLE);
                        break;
                    case R.id.submit_password_reset_code_step:
                        passwordResetCodeInput.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });
        passwordResetCodeInput = (EditText) view.findViewById(R.id.password_reset_code_input);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_password_reset, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        resetPasswordMenuItem = menu.findItem(R.id.reset_password_option);
        // The reset option is only available once the account has been found
        resetPasswordMenuItem.setVisible(currentScreen != 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean optionItemSelected = true;
        switch (item.getItemId()) {
            case R.id.reset_password_option:
                // Both branches put the user id in the arguments, but the loaders' background work
                // reads userId and passwordResetCode from the fields.
                Bundle arguments = new Bundle();
                arguments.putInt("u_i", userId);
                // With the request step checked, the server is asked to mail a code; otherwise the
                // typed code is submitted.
                if (passwordResetSteps.getCheckedRadioButtonId() == R.id.request_password_reset_code_step) {
                    showProgressDialog();
                    // If a loader with this id still existed, initLoader would reuse it instead of
                    // making a new request; each listener destroys its loader when finished so the
                    // next tap starts fresh.
                    loaderManager.initLoader(PASSWORD_RESET_CODE_REQUESTING_LOADER_LISTENER_ID, arguments,
                            passwordResetCodeRequestingLoaderListener);
                } else {
                    passwordResetCode = passwordResetCodeInput.getText().toString().trim();
                    // An empty code only flags the field and returns before the progress dialog or
                    // loader starts; returning true still marks the item as handled.
                    if (passwordResetCode.isEmpty()) {
                        dataFieldErrorNotifier.notifyEmptyData(passwordResetCodeInput);
                        return true;
                    }
                    showProgressDialog();
                    arguments.putString("p_r_c", passwordResetCode);
                    loaderManager.initLoader(PASSWORD_RESET_CODE_SUBMITTING_LOADER_LISTENER_ID, arguments,
                            passwordResetCodeSubmittingLoaderListener);
                }
                break;
            default:
                optionItemSelected = super.onOptionsItemSelected(item);
        }
        return optionItemSelected;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without a saved bundle the fields keep their defaults, so screen 0, the email search, is
        // shown.
        if (savedInstanceState != null) {
            userId = savedInstanceState.getInt("u_i");
            passwordResetCode = savedInstanceState.getString("p_r_c");
            currentScreen = savedInstanceState.getInt("c_s");
        }
        passwordResetScreens.setDisplayedChild(currentScreen);
        activity = getActivity();
        handler = new Handler();
        httpRequestHelper = new HttpRequestHelper();
        loaderManager = getLoaderManager();
        // Reattach listeners to loaders still running from before a configuration change
        userIdGettingLoaderListener = new UserIdGettingLoaderListener();
        // The null arguments are never read: initLoader calls onCreateLoader only when no loader
        // with that id exists, and this branch runs only when one does. The progress bar is shown
        // again because the search is still running.
        Loader loader = loaderManager.getLoader(USER_ID_GETTING_LOADER_LISTENER_ID);
        if (loader != null) {
            userIdGettingProgress.setVisibility(View.VISIBLE);
            loaderManager.initLoader(USER_ID_GETTING_LOADER_LISTENER_ID, null, userIdGettingLoaderListener);
        }
        passwordResetCodeRequestingLoaderListener = new PasswordResetCodeRequestingLoaderListener();
        loader = loaderManager.getLoader(PASSWORD_RESET_CODE_REQUESTING_LOADER_LISTENER_ID);
        if (loader != null) {
            loaderManager.initLoader(PASSWORD_RESET_CODE_REQUESTING_LOADER_LISTENER_ID, null,
                    passwordResetCodeRequestingLoaderListener);
        }
        passwordResetCodeSubmittingLoaderListener = new PasswordResetCodeSubmittingLoaderListener();
        loader = loaderManager.getLoader(PASSWORD_RESET_CODE_SUBMITTING_LOADER_LISTENER_ID);
        if (loader != null) {
            loaderManager.initLoader(PASSWORD_RESET_CODE_SUBMITTING_LOADER_LISTENER_ID, null,
                    passwordResetCodeSubmittingLoaderListener);
        }
        // Created last; onClick and onOptionsItemSelected use it to flag fields.
        dataFieldErrorNotifier = new DataFieldErrorNotifier(activity);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Registered after the view hierarchy's saved state has been restored, so only typing by
        // the user clears a shown search error.
        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                clearAccountSearchErrorLabelIfNeeded();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("u_i", userId);
        // getString returns null for an absent key, so skipping a null code restores it as null.
        if (passwordResetCode != null) {
            outState.putString("p_r_c", passwordResetCode);
        }
        // Read from the flipper, which shows the current screen.
        currentScreen = passwordResetScreens.getDisplayedChild();
        outState.putInt("c_s", currentScreen);
    }

    @Override
    public void onLowMemory() {
        // Drops cached dialog references; showProgressDialog makes a new one,
        // dismissProgressDialog finds the shown one by its progress tag, and the other two dialogs
        // are rebuilt when next needed.
        super.onLowMemory();
        progressDialog = null;
        passwordChangingDialog = null;
        resetCodeSentToMailDialog = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.find_button:
                // Any earlier search error is cleared before validation so it is not shown next to
                // a new field error.
                clearAccountSearchErrorLabelIfNeeded();
                String email = emailInput.getText().toString().trim();
                if (email.isEmpty()) {
                    dataFieldErrorNotifier.notifyEmptyData(emailInput);
                    return;
                }
                // Only a nonempty, valid address starts the lookup; an invalid one gets the
                // validator's message from InvalidInputMessagesHolder.
                EmailValidator emailValidator = new EmailValidator();
                if (emailValidator.isValid(email)) {
                    userIdGettingProgress.setVisibility(View.VISIBLE);
                    Bundle arguments = new Bundle();
                    // The email travels under u_l and is read back in the listener's
                    // onCreateLoader.
                    arguments.putString("u_l", email);
                    loaderManager.initLoader(USER_ID_GETTING_LOADER_LISTENER_ID, arguments,
                            userIdGettingLoaderListener);
                } else {
                    InvalidInputMessagesHolder invalidInputMessagesHolder = new InvalidInputMessagesHolder();
                    dataFieldErrorNotifier.notifyWrongData(emailInput, invalidInputMessagesHolder.get(emailValidator));
                }
                break;
        }
    }

    private void showProgressDialog() {
        // The reference is kept so the same dialog can be dismissed later; the progress tag lets
        // it be found again if the reference is lost.
        if (progressDialog == null) {
            progressDialog = new ProgressDialogFragment();
        }
        progressDialog.show(getFragmentManager(), "progress");
    }

    private void dismissProgressDialog() {
        // After recreation or onLowMemory the field is null, so the dialog is found by the tag
        // used in showProgressDialog.
        if (progressDialog == null) {
            progressDialog = (ProgressDialogFragment) getFragmentManager().findFragmentByTag("progress");
        }
        // Posted so the dismissal's fragment transaction runs after the loader's onLoadFinished
        // has returned, not inside it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
            }
        });
    }

    private void clearAccountSearchErrorLabelIfNeeded() {
        // Clears only when there is text, so each keystroke on an already empty label does
        // nothing.
        String accountSearchErrorLabelText = accountSearchErrorLabel.getText().toString();
        if (!accountSearchErrorLabelText.isEmpty()) {
            accountSearchErrorLabel.setText("");
        }
    }

    /**
     * Looks up the user id for the entered email and resolves to the server's response code, or -1
     * when there is no JSON reply or it lacks an integer s_r_c.
     */
    private class UserIdGettingLoaderListener implements LoaderManager.LoaderCallbacks<Integer> {
        @Override
        public Loader<Integer> onCreateLoader(int id, Bundle args) {
            final String email = args.getString("u_l");
            Loader<Integer> loader = new BaseLoader<Integer>(activity) {
                @Override
                public Integer loadInBackground() {
                    // -1 stays the result when the request returns null or parsing fails, and
                    // onLoadFinished treats it as a network error.
                    int serverResponseCode = -1;
                    List<Pair<String, String>> urlParameters = new ArrayList<>();
                    urlParameters.add(new Pair<>("u_l", email));
                    JSONObject jsonObject = httpRequestHelper.makeHttpRequest("get_user_id.php", "GET",
                            urlParameters);
                    if (jsonObject != null) {
                        try {
                            serverResponseCode = jsonObject.getInt("s_r_c");
                            if (serverResponseCode == 0) {
                                // Stored in the fragment field rather than returned, so the other
                                // two loaders can send it.
                                userId = jsonObject.getInt("u_i");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    return serverResponseCode;
                }
            };
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Integer> loader, Integer result) {
            userIdGettingProgress.setVisibility(View.GONE);
            // 0 moves to the reset-step screen, 3 means no account matched the email, and any
            // other value, including -1, is shown as a network error.
            if (result == 0) {
                passwordResetScreens.setInAnimation(activity, R.anim.snap_in);
                Animation outAnimation = AnimationUtils.loadAnimation(activity, R.anim.snap_out);
                // The reset menu item appears only when the outgoing screen finishes its
                // animation.
                outAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {}

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                resetPasswordMenuItem.setVisible(true);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {}
                        });
                passwordResetScreens.setOutAnimation(outAnimation);
                passwordResetScreens.showNext();
                // Kept in step with the flipper so onPrepareOptionsMenu and onSaveInstanceState
                // see the new screen.
                currentScreen = passwordResetScreens.getDisplayedChild();
            } else if (result == 3) {
                accountSearchErrorLabel.setText(R.string.account_was_not_found);
            } else {
                accountSearchErrorLabel.setText(R.string.network_error);
            }
            // Destroyed so the next search makes a new loader with the new email instead of
            // redelivering this result.
            loaderManager.destroyLoader(USER_ID_GETTING_LOADER_LISTENER_ID);
        }

        @Override
        public void onLoaderReset(Loader<Integer> loader) {}
    }

    /**
     * Asks the server to mail a reset code for userId and resolves to its response code, or -1
     * when no usable reply arrives.
     */
    private class PasswordResetCodeRequestingLoaderListener implements LoaderManager.LoaderCallbacks<Integer> {
        @Override
        public Loader<Integer> onCreateLoader(int id, Bundle args) {
            Loader<Integer> loader = new BaseLoader<Integer>(activity) {
                @Override
                public Integer loadInBackground() {
                    int serverResponseCode = -1;
                    List<Pair<String, String>> urlParameters = new ArrayList<>();
                    urlParameters.add(new Pair<>("u_i", "" + userId));
                    Locale locale = Locale.getDefault();
                    // Sends the device language code, such as en for an English locale, as l_c.
                    urlParameters.add(new Pair<>("l_c", locale.getLanguage()));
                    JSONObject jsonObject = httpRequestHelper.makeHttpRequest("request_password_reset_code.php",
                            "GET", urlParameters);
                    if (jsonObject != null) {
                        try {
                            serverResponseCode = jsonObject.getInt("s_r_c");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    return serverResponseCode;
                }
            };
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Integer> loader, Integer result) {
            // Closes the progress dialog opened in onOptionsItemSelected before this loader
            // started.
            dismissProgressDialog();
            if (result == 0) {
                if (resetCodeSentToMailDialog == null) {
                    resetCodeSentToMailDialog = new ResetCodeSentToMailDialog();
                }
                // Posted, like the dismissal, so the dialog's fragment transaction happens outside
                // onLoadFinished.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        resetCodeSentToMailDialog.show(getFragmentManager(), null);
                    }
                });
            } else {
                // Any nonzero result, including -1, gets the generic network error toast.
                NetworkErrorToast.make(activity).show();
            }
            // Destroyed so a later request for a code starts a new loader rather than reusing this
            // one.
            loaderManager.destroyLoader(PASSWORD_RESET_CODE_REQUESTING_LOADER_LISTENER_ID);
        }

        @Override
        public void onLoaderReset(Loader<Integer> loader) {}
    }

    /**
     * Sends userId and the trimmed code to the server and resolves to its response code, or -1
     * when no usable reply arrives.
     */
    private class PasswordResetCodeSubmittingLoaderListener implements LoaderManager.LoaderCallbacks<Integer> {
        @Override
        public Loader<Integer> onCreateLoader(int id, Bundle args) {
            Loader<Integer> loader = new BaseLoader<Integer>(activity) {
                @Override
                public Integer loadInBackground() {
                    List<Pair<String, String>> urlParameters = new ArrayList<>();
                    urlParameters.add(new Pair<>("u_i", "" + userId));
                    urlParameters.add(new Pair<>("p_r_c", passwordResetCode));
                    JSONObject jsonObject = httpRequestHelper.makeHttpRequest("submit_password_reset_code.php",
                            "GET", urlParameters);
                    int serverResponseCode = -1;
                    if (jsonObject != null) {
                        try {
                            serverResponseCode = jsonObject.getInt("s_r_c");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    return serverResponseCode;
                }
            };
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Integer> loader, Integer result) {
            dismissProgressDialog();
            // 0 opens the password change dialog, 4 reports the code as invalid, and anything
            // else, including -1, is a network error.
            if (result == 0) {
                // The dialog is built only once, but is given the id and the code just submitted
                // each time. This fragment is set as its target so the dialog can reach it.
                if (passwordChangingDialog == null) {
                    passwordChangingDialog = new PasswordChangingDialog();
                    passwordChangingDialog.setTargetFragment(PasswordResetFragment.this, 0);
                }
                Bundle arguments = new Bundle();
                arguments.putInt("u_i", userId);
                arguments.putString("p_r_c", passwordResetCode);
                passwordChangingDialog.setArguments(arguments);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        passwordChangingDialog.show(getFragmentManager(), null);
                    }
                });
            } else if (result == 4) {
                Toast.makeText(activity, R.string.invalid_password_reset_code, Toast.LENGTH_LONG).show();
            } else {
                NetworkErrorToast.make(activity).show();
            }
            // Destroyed so the next submission, possibly with a different code, creates a new
            // loader.
            loaderManager.destroyLoader(PASSWORD_RESET_CODE_SUBMITTING_LOADER_LISTENER_ID);
        }

        @Override
        public void onLoaderReset(Loader<Integer> loader) {}
    }
}
