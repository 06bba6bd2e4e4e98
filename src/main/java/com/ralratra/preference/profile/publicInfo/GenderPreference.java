/*
 * Lets the signed-in user change their gender from a preference dialog and sends the change to the
 * server. The dialog's radio group is filled from the authorized user, and a positive-button click
 * reads the choice into userNewGender. If the choice differs from the stored value, the dialog is
 * locked and a background loader sends a GET request. The loader's response code decides whether
 * to update the local user and close the dialog or to show an error. The views from
 * onBindDialogView must exist before a click or a reattach touches them.
 */
package com.ralratra.preference.profile.publicInfo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.util.Pair;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralratra.R;
import com.ralratra.concurrent.BaseLoader;
import com.ralratra.helper.view.GenderFormatter;
import com.ralratra.helper.web.HttpRequestHelper;
import com.ralratra.primaryObject.User;
import com.ralratra.provider.AuthorizationInformationProvider;
import com.ralratra.provider.user.UsersProvider;
import com.ralratra.util.ViewUtils;
import com.ralratra.view.animation.ViewExpander;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GenderPreference extends DialogPreference implements View.OnClickListener {
    /**
     * The same id is used by getLoader, initLoader and destroyLoader, so a request still running
     * in the activity's loader manager can be found again after the dialog is recreated.
     */
    private final int LOADER_ID = -2;
    private FragmentActivity activity;
    private LoaderManager loaderManager;
    private AlertDialog alertDialog;
    private LoaderListener loaderListener;
    private ProgressBar profileEditingProgress;
    private TextView profileEditingErrorLabel;
    private RadioGroup genderInput;

    private String authorizationToken;
    private User authorizedUser;

    /**
     * 0 means male and 1 means female, as set in onClick. It is kept in SavedState so a reattached
     * loader sends the value the user picked.
     */
    private int userNewGender;

    public GenderPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    public GenderPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        genderInput = (RadioGroup) view.findViewById(R.id.gender);
        int gender = authorizedUser.getGender();
        // A stored gender of 0 checks male, and any other value checks female.
        genderInput.check(gender == 0 ? R.id.male : R.id.female);

        profileEditingProgress = (ProgressBar) view.findViewById(R.id.profileEditingProgress);
        profileEditingErrorLabel = (TextView) view.findViewById(R.id.profileEditingErrorLabel);
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);

        alertDialog = (AlertDialog) getDialog();
        Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Replacing the button's click listener stops the dialog's default dismiss, so the dialog
        // stays open while the request runs.
        positiveButton.setOnClickListener(this);
        // Reattach to an update that is still running, e.g. after the dialog was recreated
        Loader loader = loaderManager.getLoader(LOADER_ID);
        if (loader != null) {
            // super.showDialog has already created the dialog and bound its view, so the progress
            // and error views used here are set.
            onUpdateUserBasicInformation();
            loaderManager.initLoader(LOADER_ID, null, loaderListener);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        savedState.userNewGender = userNewGender;

        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The state is read in the same form onSaveInstanceState produced: the gender is restored,
        // then the wrapped super state is passed on.
        SavedState savedState = (SavedState) state;
        userNewGender = savedState.userNewGender;
        super.onRestoreInstanceState(savedState.getSuperState());
    }

    @Override
    public void onClick(View view) {
        int genderInputId = genderInput.getCheckedRadioButtonId();
        // Any checked id other than male, including -1 when nothing is checked, maps to 1.
        userNewGender = genderInputId == R.id.male ? 0 : 1;

        // When the choice equals the stored gender, no request is made.
        if (authorizedUser.getGender() != userNewGender) {
            onUpdateUserBasicInformation();
            loaderManager.initLoader(LOADER_ID, null, loaderListener);
        }
    }

    private void init() {
        // Nothing is stored in SharedPreferences, and the summary is built from the authorized
        // user instead.
        setPersistent(false);
        setDialogLayoutResource(R.layout.preference_user_gender);

        // The preference only works when hosted by a FragmentActivity; any other context makes
        // this cast throw.
        activity = (FragmentActivity) getContext();
        loaderManager = activity.getSupportLoaderManager();

        loaderListener = new LoaderListener();

        AuthorizationInformationProvider authorizationInformationProvider =
                AuthorizationInformationProvider.getInstance(activity);
        // The user and token are read once here. The same user object is changed in place after a
        // successful update.
        authorizedUser = authorizationInformationProvider.getAuthorizedUser();
        authorizationToken = authorizationInformationProvider.getAuthorizationToken();

        setSummary();
    }

    private void setSummary() {
        int gender = authorizedUser.getGender();
        GenderFormatter genderFormatter = new GenderFormatter(activity);
        String readableGender = genderFormatter.format(gender);
        setSummary(readableGender);
    }

    private void onUpdateUserBasicInformation() {
        ViewGroup contentView = (ViewGroup) alertDialog.findViewById(android.R.id.content);
        // Every input in the dialog is disabled until onLoadFinished enables them again.
        ViewUtils.enableViewGroup(contentView, false);

        profileEditingProgress.setVisibility(View.VISIBLE);
        String actionErrorText = profileEditingErrorLabel.getText().toString();
        // The expand animation runs only when no error text is shown. After a failed attempt the
        // label still holds text, so the progress bar is just made visible.
        if (actionErrorText.isEmpty()) {
            Resources resources = activity.getResources();
            ViewExpander viewExpander = new ViewExpander(profileEditingProgress, null);
            viewExpander.expandVertically(
                    resources.getInteger(android.R.integer.config_mediumAnimTime),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        profileEditingErrorLabel.setVisibility(View.GONE);
        // The text is cleared so the next call sees an empty label.
        profileEditingErrorLabel.setText("");
    }

    private class LoaderListener implements LoaderManager.LoaderCallbacks<Integer> {

        @Override
        public Loader<Integer> onCreateLoader(int id, Bundle args) {
            Loader<Integer> loader = new BaseLoader<Integer>(activity) {

                @Override
                public Integer loadInBackground() {
                    List<Pair<String, String>> urlParameters = new ArrayList<Pair<String, String>>();
                    // All values are sent as strings; for example, choosing female sends u_g as
                    // "1".
                    urlParameters.add(new Pair<String, String>("a_u_i", authorizedUser.getId() + ""));
                    urlParameters.add(new Pair<String, String>("a_t", authorizationToken));
                    urlParameters.add(new Pair<String, String>("u_g", userNewGender + ""));

                    HttpRequestHelper httpRequestHelper = new HttpRequestHelper();
                    JSONObject jsonObject = httpRequestHelper.makeHttpRequest(
                            "update_user_basic_information.php",
                            "GET",
                            urlParameters);

                    // -1 remains when the request returned no JSON or s_r_c could not be read as
                    // an int. onLoadFinished then treats it like any other non-zero code.
                    int serverResponseCode = -1;
                    if (jsonObject != null)
                        try {
                            serverResponseCode = jsonObject.getInt("s_r_c");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    return serverResponseCode;
                }
            };

            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Integer> loader, Integer serverResponseCode) {
            // The loader is destroyed first, so the next getLoader in showDialog returns null. The
            // next click then builds a new request instead of getting this cached result.
            loaderManager.destroyLoader(LOADER_ID);

            ViewGroup contentView = (ViewGroup) alertDialog.findViewById(android.R.id.content);
            ViewUtils.enableViewGroup(contentView, true);

            profileEditingProgress.setVisibility(View.GONE);
            // Only code 0 counts as success. The local user is changed only after the server
            // accepted the new gender.
            if (serverResponseCode == 0) {
                authorizedUser.setGender(userNewGender);

                UsersProvider usersProvider = UsersProvider.getInstance(activity);
                // The changed user is saved through UsersProvider before the summary is refreshed
                // from it.
                usersProvider.update(authorizedUser);

                setSummary();

                alertDialog.dismiss();
            } else {
                profileEditingErrorLabel.setVisibility(View.VISIBLE);
                // The label now holds text, so a retry skips the expand animation in
                // onUpdateUserBasicInformation.
                profileEditingErrorLabel.setText(R.string.edit_information_from_activity_error_label_default);
            }
        }

        @Override
        public void onLoaderReset(Loader<Integer> loader) {
        }
    }

    /**
     * The pending gender choice is carried across recreation. writeToParcel writes the super state
     * and then the int, and the Parcel constructor reads them in that same order.
     */
    private static class SavedState extends BaseSavedState {
        private int userNewGender;

        public SavedState(Parcel source) {
            super(source);

            userNewGender = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);

            dest.writeInt(userNewGender);
        }

        /**
         * Used when saving; the gender is set by onSaveInstanceState after construction.
         */
        public SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Android's Parcelable contract uses this static CREATOR to rebuild the state from a
         * Parcel.
         */
        public static final Creator<SavedState> CREATOR =
                new Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }
}
