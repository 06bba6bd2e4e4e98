/*
 * Asks whether to cancel a meeting and, on the positive button, posts the cancellation to the
 * server in a loader. The meeting id comes from the "m_i" argument. The positive button's listener
 * is replaced in onShow so that pressing it does not close the dialog; onClick checks
 * connectivity, shows the progress bar and starts the loader. onLoadFinished either records the
 * cancellation, notifies the target fragment and dismisses, or shows an error label and leaves the
 * dialog open for another try. The loader is destroyed after each result, so a later press starts
 * a fresh request.
 */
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
import com.ralratra.helper.meeting.MeetingCancellationHandler;
import com.ralratra.helper.web.HttpRequestHelper;
import com.ralratra.primaryObject.Meeting;
import com.ralratra.provider.AuthorizationInformationProvider;
import com.ralratra.provider.meeting.MeetingsProvider;
import com.ralratra.provider.meeting.meta.CancelledMeetingsIdsProvider;
import com.ralratra.provider.web.ConnectionAvailabilityProvider;
import com.ralratra.toast.NoNetworkConnectionToast;
import com.ralratra.view.animation.ViewExpander;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MeetingCancellationDialog extends AppCompatDialogFragment
    implements DialogInterface.OnShowListener,
               LoaderManager.LoaderCallbacks<Integer>,
               View.OnClickListener {

  /**
   * Implemented by the target fragment to learn the id of a meeting the server accepted as
   * cancelled.
   */
  public interface OnMeetingCancelledListener {

    void onMeetingCancelled(int meetingId);

  }

  /**
   * Single loader id shared by onActivityCreated, onClick and onLoadFinished.
   */
  private final int LOADER_ID = 0;
  private Activity activity;
  private int toBeCancelledMeetingId;
  private ProgressBar actionProgress;
  private TextView actionErrorLabel;
  private LoaderManager loaderManager;
  /**
   * Created in onActivityCreated; used to post the dismiss out of onLoadFinished, where the
   * support loader manager does not allow fragment transactions.
   */
  private Handler handler;

  @Override
  public void onCreate(final Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    final Bundle arguments = getArguments();
    toBeCancelledMeetingId = arguments.getInt("m_i");

  }

  @Override
  public void onActivityCreated(final Bundle savedInstanceState) {

    super.onActivityCreated(savedInstanceState);
    loaderManager = getLoaderManager();
    // An existing loader means a request was in flight when the fragment was recreated; initLoader
    // reconnects to it so its result reaches this instance. With no loader, nothing starts until
    // the button is pressed.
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
    // Null here because the real handler is attached in onShow; the default handling would close
    // the dialog before the request finished.
    dialogBuilder.setPositiveButton(R.string.dialog_yes, null);
    dialogBuilder.setNegativeButton(R.string.dialog_no, null);
    dialogBuilder.setTitle(R.string.meetingCancellation);
    final View view = LayoutInflater.from(activity)
        .inflate(R.layout.dialog_meeting_cancellation,null);
    actionProgress = (ProgressBar) view.findViewById(R.id.meetingCancellationProgress);
    actionErrorLabel = (TextView) view.findViewById(R.id.meetingCancellationActionErrorLabel);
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
      // An empty error label means no earlier attempt failed, so the progress bar is expanded with
      // an animation; after a failure it is only made visible again.
      String labelText = actionErrorLabel.getText().toString();
      if (labelText.isEmpty()) {
        final Resources resources = getResources();
        final ViewExpander viewExpander = new ViewExpander(actionProgress, null);
        viewExpander
            .expandVertically(resources.getInteger(android.R.integer.config_mediumAnimTime),
                              ViewGroup.LayoutParams.WRAP_CONTENT);
      }
      actionErrorLabel.setVisibility(View.GONE);
      actionErrorLabel.setText("");
      // initLoader starts a new loader here because onLoadFinished destroyed the previous one; the
      // error text is cleared first so a stale message does not stay up during the new request.
      loaderManager.initLoader(LOADER_ID, null, this);
    } else {
      NoNetworkConnectionToast.make(activity).show();
    }

  }

  @Override
  public void onShow(final DialogInterface dialog) {

    // The button exists only once the dialog is shown, which is why its listener is attached here
    // and not in onCreateDialog.
    Button okButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
    okButton.setOnClickListener(this);

  }

  @Override
  @SuppressWarnings("MagicNumber")
  public Loader<Integer> onCreateLoader(final int id, final Bundle args) {

    Loader<Integer> loader = new BaseLoader<Integer>(activity) {

      @Override
      public Integer loadInBackground() {

        AuthorizationInformationProvider authorizationInformationProvider =
            AuthorizationInformationProvider.getInstance(activity);
        // Parameters are sent as string pairs; the ids are turned into strings by concatenating an
        // empty string.
        List<Pair<String, String>> urlParameters = new ArrayList<>();
        urlParameters.add(new Pair<>("a_u_i",
                                     authorizationInformationProvider.getAuthorizedUserId() + ""));
        urlParameters.add(new Pair<>("a_t",
                                     authorizationInformationProvider.getAuthorizationToken()));
        urlParameters.add(new Pair<>("m_i",
                                     toBeCancelledMeetingId + ""));

        JSONObject serverResponse =
            new HttpRequestHelper().makeHttpRequest("add_cancelled_meeting.php", "POST",
                                                    urlParameters);

        // -1 remains the result when the request returns null or the response has no int under
        // "s_r_c", so any failure is reported as a non-zero code.
        int serverResponseCode = -1;

        if (serverResponse != null) {
          try {
            serverResponseCode = serverResponse.getInt("s_r_c");
          } catch (final JSONException exception) {
            exception.printStackTrace();
          }
        }

        return serverResponseCode;

      }

    };

    return loader;

  }

  @Override
  public void onLoadFinished(final Loader<Integer> loader, final Integer data) {

    actionProgress.setVisibility(View.GONE);
    // A response code of 0 means the server accepted the cancellation
    if (data.intValue() == 0) {

      // On success the steps run in order: record the id as cancelled, tell the target fragment,
      // then hand the stored meeting to MeetingCancellationHandler.
      CancelledMeetingsIdsProvider.getInstance(activity).add(toBeCancelledMeetingId);
      final Fragment targetFragment = getTargetFragment();
      if (targetFragment != null) {
        try {
          final OnMeetingCancelledListener onMeetingCancelledListener =
              (OnMeetingCancelledListener) targetFragment;
          onMeetingCancelledListener.onMeetingCancelled(toBeCancelledMeetingId);
        } catch (final ClassCastException exception) {
          // A target that does not implement the listener only logs the stack trace; the local
          // updates below still run.
          exception.printStackTrace();
        }
      }

      final Meeting meeting = MeetingsProvider.getInstance(activity).get(toBeCancelledMeetingId);
      final MeetingCancellationHandler meetingCancellationHandler =
          new MeetingCancellationHandler(activity);
      meetingCancellationHandler.handle(meeting);

      handler.post(new Runnable() {

        @Override
        public void run() {
          MeetingCancellationDialog.this.dismiss();
        }

      });

    } else {
      // Any code other than 0, including -1, shows the generic unknown-error text and keeps the
      // dialog open.
      actionErrorLabel.setVisibility(View.VISIBLE);
      actionErrorLabel.setText(R.string.unknown_error);
    }
    // Destroying the loader in both branches lets the next press create a new request instead of
    // redelivering this result.
    loaderManager.destroyLoader(LOADER_ID);

  }

  @Override
  public void onLoaderReset(final Loader<Integer> loader) {}

}
