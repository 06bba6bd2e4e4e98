/*
 * A dialog preference that removes the authorized user's profile. The positive button gets its own
 * click handler, so the dialog stays open while the request runs. A click disables the dialog
 * content, shows progress and starts a loader. The loader POSTs the user id and token and returns
 * the server's response code. When it finishes, the loader is destroyed and the content
 * re-enabled; code 0 dismisses the dialog and ends the session, while any other code shows an
 * error. The loader lives in the activity's loader manager, so a recreated dialog reattaches to a
 * request still in flight.
 */
package com.ralratra.preference.profile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.preference.DialogPreference;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.util.Pair;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralratra.R;
import com.ralratra.concurrent.BaseLoader;
import com.ralratra.helper.AppSession;
import com.ralratra.helper.web.HttpRequestHelper;
import com.ralratra.main.MainActivity;
import com.ralratra.provider.AuthorizationInformationProvider;
import com.ralratra.util.ViewUtils;
import com.ralratra.view.animation.ViewExpander;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoveProfilePreference extends DialogPreference implements View.OnClickListener {

    /**
     * Id in the activity's loader manager, which showDialog, onClick and onLoadFinished all share.
     */
    private final int LOADER_ID = 0;
    
    private ProgressBar actionProgress;
    private TextView actionErrorLabel;
    private AlertDialog alertDialog;
    private LoaderListener loaderListener;
    private LoaderManager loaderManager;
    private MainActivity activity;

    public RemoveProfilePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    public RemoveProfilePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        actionProgress = (ProgressBar) view.findViewById(R.id.action_progress);
        actionErrorLabel = (TextView) view.findViewById(R.id.action_error_label);
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);

        // The dialog and its buttons exist only after super.showDialog has run.
        alertDialog = (AlertDialog) getDialog();

        Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Replacing the button's own listener stops the AlertDialog from dismissing itself on
        // click, so the progress and any error stay visible.
        positiveButton.setOnClickListener(this);

        Loader loader = loaderManager.getLoader(LOADER_ID);

        // A removal request is still running, so show its progress again
        if (loader != null) {
            onProfileRemoval();

            // With an existing id, initLoader reconnects to the running loader instead of starting
            // a second request.
            loaderManager.initLoader(LOADER_ID, null, loaderListener);
        }
    }

    @Override
    public void onClick(View v) {
        onProfileRemoval();

        // If a request with this id is already running, initLoader reuses it; once finished it is
        // destroyed, so the next click sends a new request.
        loaderManager.initLoader(LOADER_ID, null, loaderListener);
    }

    private void init() {
        setPersistent(false);

        setDialogLayoutResource(R.layout.preference_dialog_remove_profile);
        setLayoutResource(R.layout.preference_remove_profile);

        // The context must be a MainActivity; any other context makes this cast throw.
        activity = (MainActivity) getContext();

        loaderManager = activity.getSupportLoaderManager();
        loaderListener = new LoaderListener();
    }

    private void onProfileRemoval() {
        ViewGroup contentView = (ViewGroup) alertDialog.findViewById(android.R.id.content);
        // Turned back on in onLoadFinished, whatever the outcome.
        ViewUtils.enableViewGroup(contentView, false);

        actionProgress.setVisibility(View.VISIBLE);

        String actionErrorText = actionErrorLabel.getText().toString();

        // The expand animation plays only when no error from an earlier attempt is on screen;
        // after a failure the progress just becomes visible.
        if (actionErrorText.isEmpty()) {
            Resources resources = activity.getResources();
            new ViewExpander(actionProgress, null).expandVertically(resources.getInteger(android.R.integer.config_mediumAnimTime), ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        actionErrorLabel.setVisibility(View.GONE);
        // Cleared so the next attempt sees empty text and animates again.
        actionErrorLabel.setText("");
    }

    private class LoaderListener implements LoaderManager.LoaderCallbacks<Integer> {

        @Override
        public Loader<Integer> onCreateLoader(int id, Bundle args) {
            BaseLoader<Integer> loader = new BaseLoader<Integer>(activity) {

                @Override
                public Integer loadInBackground() {
                    AuthorizationInformationProvider authorizationInformationProvider = AuthorizationInformationProvider.getInstance(activity);

                    List<Pair<String, String>> urlParameters = new ArrayList<>();
                    urlParameters.add(new Pair<>("a_u_i", "" + authorizationInformationProvider.getAuthorizedUserId()));
                    urlParameters.add(new Pair<>("a_t", authorizationInformationProvider.getAuthorizationToken()));

                    HttpRequestHelper httpRequestHelper = new HttpRequestHelper();
                    JSONObject jsonObject = httpRequestHelper.makeHttpRequest("request_profile_removal.php", "POST", urlParameters);

                    // Stays -1 when the request returns no JSON or "s_r_c" is missing or not an
                    // int, which onLoadFinished treats as a failure.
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
            // Destroyed first so a later click or dialog recreation starts a fresh request instead
            // of receiving this result again.
            loaderManager.destroyLoader(LOADER_ID);

            ViewGroup contentView = (ViewGroup) alertDialog.findViewById(android.R.id.content);
            ViewUtils.enableViewGroup(contentView, true);

            actionProgress.setVisibility(View.GONE);

            // Only 0 counts as success; every other code, including -1, shows the error label.
            if (serverResponseCode == 0) {
                alertDialog.dismiss();

                // The Handler uses the current thread's looper, so the session ends in a later
                // message, after this callback and the dismiss have returned.
                Handler handler = new Handler();
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        AppSession appSession = AppSession.getInstance(activity);
                        appSession.end(activity);
                    }

                });
            }
            else {
                // The progress was already hidden above, so the error label is the only feedback
                // left and the button can be pressed again.
                actionErrorLabel.setVisibility(View.VISIBLE);
                actionErrorLabel.setText(R.string.failed_to_remove_profile);
            }
        }

        @Override
        public void onLoaderReset(Loader<Integer> loader) { }

    }

}
