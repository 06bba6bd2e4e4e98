package com.ralratra.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralratra.R;
import com.ralratra.concurrent.BaseLoader;
import com.ralratra.helper.web.HttpRequestHelper;
import com.ralratra.primaryObject.ParticipationIntent;
import com.ralratra.provider.AuthorizationInformationProvider;
import com.ralratra.provider.meeting.meta.participationIntent.ParticipationIntentsProvider;
import com.ralratra.provider.web.ConnectionAvailabilityProvider;
import com.ralratra.toast.NoNetworkConnectionToast;
import com.ralratra.view.animation.ViewExpander;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Confirms the wish to take part in a foreign meeting and sends the participation intent to the
 * server in a loader. It dismisses itself only when the server accepts; otherwise it stays open
 * and shows an error.
 */
public class AcceptMeetingDialog extends AppCompatDialogFragment
    implements DialogInterface.OnShowListener,
               LoaderManager.LoaderCallbacks<AcceptMeetingDialog.LoaderResult>,
               View.OnClickListener {

  public interface OnMeetingAcceptedListener {

    void onMeetingAccepted(int meetingId);

  }

  static class LoaderResult {
    // -1 covers both no response and a response without a readable "s_r_c".
    private int serverResponseCode = -1;
    private int participationIntentId;
  }

  /**
   * One ID covers the only request. The loader is destroyed after every result, so the next tap
   * starts a fresh request.
   */
  private final int LOADER_ID = 0;
  private Activity activity;
  private int toBeAcceptedMeetingId;
  private ProgressBar actionProgress;
  private TextView actionErrorLabel;
  private LoaderManager loaderManager;
  private Handler handler;

  @Override
  public void onCreate(final Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    // Read here on every show, since the caller reuses the instance with new arguments.
    toBeAcceptedMeetingId = getArguments().getInt("m_i");

  }

  @Override
  public void onActivityCreated(final Bundle savedInstanceState) {

    super.onActivityCreated(savedInstanceState);
    loaderManager = getLoaderManager();
    // A request still running across recreation is reattached with its progress shown.
    Loader loader = loaderManager.getLoader(LOADER_ID);
    if (loader != null) {
      actionProgress.setVisibility(View.VISIBLE);
      loaderManager.initLoader(LOADER_ID, null, this);
    }
    handler = new Handler();

  }

  @Override
  public Dialog onCreateDialog(final Bundle savedInstanceState) {

    activity = getActivity();
    final AlertDialog.Builder dialogBuilder =
        new AlertDialog.Builder(activity, R.style.AlertDialogStyle);
    // The real handler is attached in onShow, so Yes does not close the dialog.
    dialogBuilder.setPositiveButton(R.string.dialog_yes, null);
    dialogBuilder.setNegativeButton(R.string.dialog_no, null);
    dialogBuilder.setTitle(R.string.meetingAcceptance);
    final View view = LayoutInflater.from(activity)
        .inflate(R.layout.dialog_accept_meeting, null);
    actionProgress = (ProgressBar) view.findViewById(R.id.meetingAcceptanceProgress);
    actionErrorLabel = (TextView) view.findViewById(R.id.meetingAcceptanceActionErrorLabel);
    dialogBuilder.setView(view);
    final AlertDialog alertDialog = dialogBuilder.create();
    alertDialog.setOnShowListener(this);
    return alertDialog;

  }

  @Override
  public void onClick(final View v) {

    boolean isConnectionAvailable =
        ConnectionAvailabilityProvider.getInstance(activity).isConnectionAvailable();
    if (isConnectionAvailable) {
      actionProgress.setVisibility(View.VISIBLE);
      // The progress area is expanded only when no error from a failed try is shown.
      if (actionErrorLabel.getText().toString().isEmpty()) {
        final Resources resources = getResources();
        final ViewExpander viewExpander = new ViewExpander(actionProgress, null);
        viewExpander
            .expandVertically(resources.getInteger(android.R.integer.config_mediumAnimTime),
                              ViewGroup.LayoutParams.WRAP_CONTENT);
      }
      actionErrorLabel.setVisibility(View.GONE);
      actionErrorLabel.setText("");
      loaderManager.initLoader(LOADER_ID, null, this);
    } else {
      NoNetworkConnectionToast.make(activity).show();
    }

  }

  @Override
  public void onShow(final DialogInterface dialog) {

    Button okButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
    okButton.setOnClickListener(this);

  }

  @Override
  public Loader<LoaderResult> onCreateLoader(final int id, final Bundle args) {

    Loader<LoaderResult> loader = new BaseLoader<LoaderResult>(activity) {

      @Override
      public LoaderResult loadInBackground() {

        AuthorizationInformationProvider authorizationInformationProvider =
            AuthorizationInformationProvider.getInstance(activity);
        List<Pair<String, String>> urlParameters = new ArrayList<>();
        urlParameters.add(new Pair<>("a_u_i",
                                     authorizationInformationProvider.getAuthorizedUserId() + ""));
        urlParameters.add(new Pair<>("a_t",
                                     authorizationInformationProvider.getAuthorizationToken()));
        urlParameters.add(new Pair<>("m_i",
                                     toBeAcceptedMeetingId + ""));

        JSONObject serverResponse =
            new HttpRequestHelper().makeHttpRequest("add_participation_intent.php", "POST",
                                                    urlParameters);

        LoaderResult loaderResult = new LoaderResult();

        if (serverResponse != null) {
          try {
            loaderResult.serverResponseCode = serverResponse.getInt("s_r_c");
            if (loaderResult.serverResponseCode == 0) {
              loaderResult.participationIntentId = serverResponse.getInt("p_i_i");
            }
          } catch (final JSONException exception) {
            loaderResult.serverResponseCode = -1;
            exception.printStackTrace();
          }
        }

        return loaderResult;

      }

    };

    return loader;

  }

  @Override
  public void onLoadFinished(final Loader<LoaderResult> loader, final LoaderResult data) {

    actionProgress.setVisibility(View.GONE);
    if (data.serverResponseCode == 0) {

      // Recorded locally before the target is told, so the service polls its approval.
      final int authorizedUserId =
          AuthorizationInformationProvider.getInstance(activity).getAuthorizedUserId();
      ParticipationIntentsProvider.getInstance(activity).addParticipationIntent(
          new ParticipationIntent(data.participationIntentId, toBeAcceptedMeetingId,
                                  authorizedUserId));
      final Fragment targetFragment = getTargetFragment();
      if (targetFragment != null) {
        try {
          final OnMeetingAcceptedListener onMeetingAcceptedListener =
              (OnMeetingAcceptedListener) targetFragment;
          onMeetingAcceptedListener.onMeetingAccepted(toBeAcceptedMeetingId);
        } catch (final ClassCastException exception) {
          exception.printStackTrace();
        }
      }

      // Dismissing is posted because fragment transactions must not run inside onLoadFinished.
      handler.post(new Runnable() {

        @Override
        public void run() {
          AcceptMeetingDialog.this.dismiss();
        }

      });

    } else {
      actionErrorLabel.setVisibility(View.VISIBLE);
      actionErrorLabel.setText(R.string.unknown_error);
    }
    // Runs after success and failure alike, so a retry sends a new request.
    loaderManager.destroyLoader(LOADER_ID);

  }

  @Override
  public void onLoaderReset(final Loader<LoaderResult> loader) {}

}
