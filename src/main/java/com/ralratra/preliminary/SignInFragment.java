/*
 * Email-and-password sign-in screen. The action bar's sign-in item validates the inputs, checks
 * connectivity, shows a progress dialog, and starts a loader whose argument bundle carries the
 * credentials. The loader POSTs them and parses the reply into an AuthorizingLoaderResult.
 * onLoadFinished destroys the loader and posts a runnable that dismisses the progress dialog and
 * then either begins an AppSession or shows a toast chosen by the response code. A loader still
 * running when the fragment is recreated is reattached in onActivityCreated, and the
 * forgot-password label opens the password reset fragment.
 */
package com.ralratra.preliminary;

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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralratra.R;
import com.ralratra.concurrent.BaseLoader;
import com.ralratra.dialog.ProgressDialogFragment;
import com.ralratra.helper.AppSession;
import com.ralratra.helper.input.EmailValidator;
import com.ralratra.helper.input.InvalidInputMessagesHolder;
import com.ralratra.helper.view.DataFieldErrorNotifier;
import com.ralratra.helper.web.HttpRequestHelper;
import com.ralratra.main.MainActivity;
import com.ralratra.preliminary.passwordReset.PasswordResetFragment;
import com.ralratra.provider.web.ConnectionAvailabilityProvider;
import com.ralratra.toast.NetworkErrorToast;
import com.ralratra.toast.NoNetworkConnectionToast;
import com.ralratra.view.EditPassword;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SignInFragment extends Fragment implements View.OnClickListener{

    /**
     * Id of the sign-in loader in this fragment's own loader manager.
     */
    private final int LOADER_ID = 0;

    private MainActivity activity;

    private PasswordResetFragment passwordResetFragment;
    /**
     * May be null after low memory or recreation; dismissProgressDialog then finds the dialog by
     * its "progress" tag.
     */
    private ProgressDialogFragment progressDialog;

    private LoaderManager loaderManager;
    private LoaderListener loaderListener;

    private EditText emailInput;
    private EditPassword passwordInput;

    private DataFieldErrorNotifier dataFieldErrorNotifier;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, so the sign-in action appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sign_in_fragment, container, false);

        emailInput = (EditText) view.findViewById(R.id.email_input);
        passwordInput = (EditPassword) view.findViewById(R.id.password_input);

        TextView forgotPasswordLabel = (TextView) view.findViewById(R.id.forgot_password_label);
        forgotPasswordLabel.setOnClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = (MainActivity)getActivity();

        loaderListener = new LoaderListener();

        loaderManager = getLoaderManager();
        // A loader exists only if a sign-in was started and has not finished, since onLoadFinished
        // destroys it.
        Loader<AuthorizingLoaderResult> loader = loaderManager.getLoader(LOADER_ID);
        //occurs when sign in was in progress at the moment when activity is destroyed and then
        //recreated after screen rotation for instance
        if (loader != null) {
            // Null args are acceptable only because the loader already exists and initLoader
            // reuses it; onCreateLoader itself reads the credentials from args.
            loaderManager.initLoader(LOADER_ID, null, loaderListener);
        }

        dataFieldErrorNotifier = new DataFieldErrorNotifier(activity);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.sign_in_fragment_action_bar_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.sign_in_action:
                // Neither value is trimmed, so surrounding spaces are validated and sent as typed.
                String email = emailInput.getText().toString();
                String password = passwordInput.getText().toString();

                EmailValidator emailValidator = new EmailValidator();

                // The checks run in order (empty email, malformed email, empty password), and only
                // the first failure is reported.
                if (email.isEmpty()) {
                    dataFieldErrorNotifier.notifyEmptyData(emailInput);
                } else if (!emailValidator.isValid(email)){
                    InvalidInputMessagesHolder invalidInputMessagesHolder = new InvalidInputMessagesHolder();
                    dataFieldErrorNotifier.notifyWrongData(emailInput, invalidInputMessagesHolder.get(emailValidator));
                } else if (password.isEmpty()){
                    dataFieldErrorNotifier.notifyEmptyData(passwordInput);
                } else {
                    ConnectionAvailabilityProvider connectionAvailabilityProvider =
                            ConnectionAvailabilityProvider.getInstance(activity);

                    boolean thereIsInternetConnection = connectionAvailabilityProvider.isConnectionAvailable();
                    // Without a connection only a toast is shown and no loader starts, but the
                    // item still counts as handled.
                    if (thereIsInternetConnection) {
                        showProgressDialog();

                        Bundle loaderParameters = new Bundle();
                        // These keys are read back in onCreateLoader to build the request.
                        loaderParameters.putString("u_l", email);
                        loaderParameters.putString("u_p", password);
                        loaderManager.initLoader(LOADER_ID, loaderParameters, loaderListener);
                    } else {
                        NoNetworkConnectionToast.make(activity).show();
                    }
                    // Validation failures instead fall through to break and are passed to super.
                    return true;
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        passwordResetFragment = null;
        progressDialog = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.forgot_password_label:
                if (passwordResetFragment == null) {
                    passwordResetFragment = new PasswordResetFragment();
                }
                activity.showGivenFragmentOrNoNetworkConnectionFragment(passwordResetFragment, "passwordReset");
                break;
        }
    }

    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialogFragment();
        }
        // The "progress" tag is what dismissProgressDialog searches for when its reference is
        // gone.
        progressDialog.show(getFragmentManager(), "progress");
    }

    private void dismissProgressDialog() {
        // After low memory or recreation the field is null, so the dialog is looked up by the tag
        // that showProgressDialog used.
        if (progressDialog == null) {
            progressDialog =
                    (ProgressDialogFragment) getFragmentManager()
                    .findFragmentByTag("progress");
        }
        progressDialog.dismiss();
    }

    private class LoaderListener implements LoaderManager.LoaderCallbacks<AuthorizingLoaderResult> {

        @Override
        public Loader<AuthorizingLoaderResult> onCreateLoader(int id, Bundle args) {
            final String login = args.getString("u_l");
            final String password = args.getString("u_p");

            // One result object per loader; its code starts at -1, and the login is copied in so
            // onLoadFinished can hand it to AppSession.
            final AuthorizingLoaderResult loaderResult = new AuthorizingLoaderResult();
            loaderResult.login = login;

            Loader<AuthorizingLoaderResult> loader = new BaseLoader<AuthorizingLoaderResult>(activity) {

                @Override
                public AuthorizingLoaderResult loadInBackground() {
                    List<Pair<String, String>> signInParameters = new ArrayList<>();
                    signInParameters.add(new Pair<>("u_l", login));
                    signInParameters.add(new Pair<>("u_p", password));

                    HttpRequestHelper httpRequestHelper = new HttpRequestHelper();
                    JSONObject jsonObject = httpRequestHelper.makeHttpRequest(
                            "sign_in.php",
                            "POST",
                            signInParameters);

                    // A null reply leaves the code at -1, and the user id and token are read only
                    // when the code is 0.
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

            return loader;
        }

        @Override
        public void onLoadFinished(Loader<AuthorizingLoaderResult> loader, final AuthorizingLoaderResult loaderResult) {
            // Destroying the loader makes the next sign-in attempt create a new loader with the
            // new credentials instead of reusing this finished one.
            loaderManager.destroyLoader(loader.getId());

            Runnable runnable;
            if (loaderResult.serverResponseCode == 0) {
                runnable = new Runnable() {
                    @Override
                    public void run () {
                        dismissProgressDialog();

                        AppSession appSession = AppSession.getInstance(activity);
                        appSession.begin(loaderResult.login, loaderResult.authorizedUserId,
                                loaderResult.authorizationToken, activity);
                    }
                };
            } else {
                //sign in failed
                runnable = new Runnable() {
                    @Override
                    public void run () {
                        dismissProgressDialog();
                        // Code 2 shows a short wrong-credentials toast, code 3 shows a long toast,
                        // and any other failure, including the -1 default, shows the network error
                        // toast.
                        if (loaderResult.serverResponseCode == 2) {
                            Toast.makeText(activity, R.string.wrong_email_or_password, Toast.LENGTH_SHORT)
                                    .show();
                        } else if (loaderResult.serverResponseCode == 3) {
                            Toast.makeText(activity, R.string.password_is_not_associated_with_an_account, Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            NetworkErrorToast.make(activity).show();
                        }
                    }
                };
            }

            // The Handler is created on the thread running onLoadFinished, and posting defers the
            // dialog dismissal, a fragment transaction, until after the callback, where the
            // support library does not allow such transactions.
            Handler handler = new Handler();
            handler.post(runnable);
        }

        @Override
        public void onLoaderReset(Loader<AuthorizingLoaderResult> loader) {}
    }
}
