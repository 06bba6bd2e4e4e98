/*
 * Lets the signed-in user change their display name from a settings dialog. init reads the
 * authorized user and token once and shows the current name as the summary, and onBindDialogView
 * fills the input with that name. showDialog takes over the positive button so that a click runs
 * onClick instead of closing the dialog. A trimmed, valid and changed name is kept in userNewName,
 * the dialog is locked behind a progress bar, and a loader sends the name to the server.
 * onLoadFinished unlocks the dialog and then either saves the name, refreshes the summary and
 * closes, or shows an error label; userNewName is carried through instance state so that a loader
 * resumed after recreation still sends the same name.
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
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralratra.R;
import com.ralratra.concurrent.BaseLoader;
import com.ralratra.helper.input.InvalidInputMessagesHolder;
import com.ralratra.helper.input.UserNameValidator;
import com.ralratra.helper.view.DataFieldErrorNotifier;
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

public class NamePreference extends DialogPreference implements View.OnClickListener {

    /**
     * Keys the single update request in the activity's support loader manager, which other loaders
     * of that activity share, so the id must not be used by them.
     */
    private final int LOADER_ID = -1;

    private FragmentActivity activity;

    private User authorizedUser;
    private String authorizationToken;

    /**
     * Set in showDialog and used by onUpdateUserBasicInformation and onLoadFinished, so those can
     * only run after the dialog has been shown.
     */
    private AlertDialog alertDialog;

    private LoaderManager loaderManager;
    private LoaderListener loaderListener;

    private EditText nameInput;
    private TextView profileEditingErrorLabel;
    private ProgressBar profileEditingProgress;

    //saved values
    private String userNewName;

    public NamePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public NamePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        nameInput = (EditText) view.findViewById(R.id.name_input);
        // The dialog view is bound again on each show, so the field always starts from the stored
        // name rather than from text left over from an earlier attempt.
        nameInput.setText(authorizedUser.getName());

        profileEditingProgress = (ProgressBar) view.findViewById(R.id.profile_editing_progress);

        profileEditingErrorLabel = (TextView) view.findViewById(R.id.profile_editing_error_label);
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);

        alertDialog = (AlertDialog) getDialog();
        // Setting a listener directly on the button after super.showDialog replaces the default
        // dismiss-on-click, so the dialog stays open during validation and the request; it closes
        // only on success in onLoadFinished.
        Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(this);

        // A non-null loader means a request was started and has not yet been destroyed by
        // onLoadFinished.
        Loader<Integer> loader = loaderManager.getLoader(LOADER_ID);
        //occurs when name updating was in progress at the moment when dialog is
        //destroyed and then recreated after screen rotation for instance
        if (loader != null) {
            // The new dialog is locked again, and initLoader with an existing id reattaches to the
            // running loader instead of creating one, so its result reaches this dialog.
            onUpdateUserBasicInformation();
            loaderManager.initLoader(LOADER_ID, null, loaderListener);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        final SavedState myState = new SavedState(superState);
        // Saving the pending name lets the loader's background request still read it after the
        // preference has been recreated.
        myState.userNewName = userNewName;
        return myState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast assumes the state was produced by onSaveInstanceState above.
        SavedState myState = (SavedState) state;
        userNewName = myState.userNewName;

        super.onRestoreInstanceState(myState.getSuperState());
    }

    @Override
    public void onClick(View v) {
        // The name is trimmed before any check, so "  Ann " is validated and sent as "Ann".
        userNewName = nameInput.getText().toString().trim();

        DataFieldErrorNotifier dataFieldErrorNotifier = new DataFieldErrorNotifier(activity);

        UserNameValidator userNameValidator = new UserNameValidator();
        if (userNewName.isEmpty()) {
            dataFieldErrorNotifier.notifyEmptyData(nameInput);
        } else if (!userNameValidator.isValid(userNewName)) {
            InvalidInputMessagesHolder invalidInputMessagesHolder = new InvalidInputMessagesHolder();
            dataFieldErrorNotifier.notifyWrongData(nameInput, invalidInputMessagesHolder.get(userNameValidator));
        } else if (!authorizedUser.getName().equals(userNewName)){
            onUpdateUserBasicInformation();
            // Because onLoadFinished destroys the loader, this call always creates a fresh loader
            // through onCreateLoader, which reads the current userNewName.
            loaderManager.initLoader(LOADER_ID, null, loaderListener);
        }
    }

    private void init() {
        // The name is not stored in shared preferences; it lives in authorizedUser and is saved
        // through UsersProvider.
        setPersistent(false);

        setDialogLayoutResource(R.layout.profile_name_preference_dialog);
        // The preference must be inflated in a FragmentActivity, or this cast fails during
        // construction.
        activity = (FragmentActivity)getContext();
        loaderManager = activity.getSupportLoaderManager();

        loaderListener = new LoaderListener();

        AuthorizationInformationProvider authorizationInformationProvider =
                AuthorizationInformationProvider.getInstance(activity);
        // The user object and token are read once here and kept for the whole life of the
        // preference.
        authorizedUser = authorizationInformationProvider.getAuthorizedUser();
        authorizationToken = authorizationInformationProvider.getAuthorizationToken();

        setSummary();
    }

    private void setSummary() {
        // The summary mirrors authorizedUser's name and is refreshed after a successful update.
        setSummary(authorizedUser.getName());
    }

    private void onUpdateUserBasicInformation() {
        //disable everything except progress
        ViewGroup contentView = (ViewGroup) alertDialog.findViewById(android.R.id.content);
        // Disabling the dialog's content prevents edits and repeated submits while the request
        // runs.
        ViewUtils.enableViewGroup(contentView, false);

        //show progress
        profileEditingProgress.setVisibility(View.VISIBLE);
        // The progress bar is animated open only when no error text is shown; after a failed
        // attempt it is just made visible.
        String actionErrorText = profileEditingErrorLabel.getText().toString();
        if (actionErrorText.isEmpty()) {
            final Resources resources = activity.getResources();
            ViewExpander viewExpander =
                    new ViewExpander(profileEditingProgress, null);
            // Expands to WRAP_CONTENT height over the platform's medium animation time.
            viewExpander.expandVertically(
                    resources.getInteger(android.R.integer.config_mediumAnimTime),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // Clearing the text matters: the empty check above uses it to decide whether the next
        // attempt animates.
        profileEditingErrorLabel.setVisibility(View.GONE);
        profileEditingErrorLabel.setText("");
    }

    /**
     * Parcels userNewName after the base state; the read in the Parcel constructor must stay in
     * the same order as the write in writeToParcel.
     */
    private static class SavedState extends BaseSavedState {

        private String userNewName;

        public SavedState(Parcel source) {
            super(source);
            userNewName = source.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(userNewName);
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * The static CREATOR is required by Parcelable to rebuild SavedState from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }

    private class LoaderListener implements LoaderManager.LoaderCallbacks<Integer> {

        @Override
        public Loader<Integer> onCreateLoader(int id, Bundle args) {
            Loader<Integer> loader = new BaseLoader<Integer>(activity) {

                @Override
                public Integer loadInBackground() {
                    // Sends the user id, the token and the new name as GET parameters to the
                    // update script.
                    List<Pair<String, String>> urlParameters = new ArrayList<>();
                    urlParameters.add(new Pair<>("a_u_i", "" + authorizedUser.getId()));
                    urlParameters.add(new Pair<>("a_t", authorizationToken));
                    urlParameters.add(new Pair<>("u_n", userNewName));

                    HttpRequestHelper httpRequestHelper = new HttpRequestHelper();
                    JSONObject jsonObject = httpRequestHelper.makeHttpRequest(
                            "update_user_basic_information.php",
                            "GET",
                            urlParameters);

                    // -1 stays when there is no JSON or no readable "s_r_c", and onLoadFinished
                    // treats it like any other non-zero code.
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
        public void onLoadFinished(Loader<Integer> loader, Integer serverResponseCode) {
            // Destroying the loader makes getLoader return null on later shows, and it makes the
            // next click create a new loader instead of reusing this finished one and its cached
            // result.
            loaderManager.destroyLoader(LOADER_ID);

            //enable everything except progress
            ViewGroup viewGroup = (ViewGroup) alertDialog.findViewById(android.R.id.content);
            ViewUtils.enableViewGroup(viewGroup, true);

            profileEditingProgress.setVisibility(View.GONE);

            // Only code 0 counts as success; the in-memory user is updated first and then
            // persisted through UsersProvider.
            if (serverResponseCode.intValue() == 0) {
                authorizedUser.setName(userNewName);

                UsersProvider usersProvider = UsersProvider.getInstance(activity);
                usersProvider.update(authorizedUser);

                setSummary();

                alertDialog.dismiss();
            } else {
                profileEditingErrorLabel.setVisibility(View.VISIBLE);
                profileEditingErrorLabel.setText(R.string.failed_to_connect_server);
            }
        }

        @Override
        public void onLoaderReset(Loader<Integer> loader) {}
    }
}
