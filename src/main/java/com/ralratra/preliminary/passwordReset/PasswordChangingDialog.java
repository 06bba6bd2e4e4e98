/*
 * Collects a new password twice, checks it locally, then runs a background loader that posts "u_i"
 * and "p_r_c" from the fragment arguments, the new password and the current UTC seconds to
 * update_credentials.php, and reads an integer "s_r_c" from the JSON reply. The "Yes" listener is
 * attached once the dialog is shown, so failed checks keep the dialog open. While the request
 * runs, the dialog content is disabled and a progress bar is shown. A result of 0 opens
 * PasswordChangedDialog and dismisses this dialog; any other result shows an error label. The
 * loader is destroyed after each result, so every new click starts a fresh request.
 */
package com.ralratra.preliminary.passwordReset;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralratra.R;
import com.ralratra.concurrent.BaseLoader;
import com.ralratra.helper.input.InvalidInputMessagesHolder;
import com.ralratra.helper.input.PasswordValidator;
import com.ralratra.helper.view.DataFieldErrorNotifier;
import com.ralratra.helper.web.HttpRequestHelper;
import com.ralratra.util.TimeUtils;
import com.ralratra.util.ViewUtils;
import com.ralratra.view.animation.ViewExpander;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordChangingDialog
	extends AppCompatDialogFragment
	implements
	View.OnClickListener {

	// Views.
	/**
	 * New password.
	 */
	private EditText newPasswordInput;
	/**
	 * New password confirmation.
	 */
	private EditText newPasswordConfirmationInput;
	/**
	 * Action progress indicator.
	 */
	private ProgressBar actionProgress;
	/**
	 * Error message of the action.
	 */
	private TextView actionErrorLabel;

	// Dynamic data.
	/**
	 * Parent activity.
	 */
	private Activity activity;
	/**
	 * Loader manager.
	 */
	private LoaderManager loaderManager;

	// Dialogs.
	/**
	 * Password-changed dialog.
	 */
	private PasswordChangedDialog passwordChangedDialog;

	// Loader listeners.
	/**
	 * Password-changing loader listener.
	 */
	private PasswordChangingLoaderListener passwordChangingLoaderListener;

	// ID values of loaders.
	/**
	 * ID of the password-changing loader listener.
	 */
	private final int PASSWORD_CHANGING_LOADER_LISTENER_ID = 0;

	@Override
	public Dialog onCreateDialog (
		final Bundle savedInstanceState) {

		// The activity is cached for the error notifier in onClick and as the loader's context.
		activity = getActivity ();
		// Inflate the custom AlertDialog layout.
		final View dialogView = LayoutInflater.from (activity).inflate (R.layout.passwordreset_layout_password_changing, null);
		// These view references are reused by onClick, onPasswordChanging and onLoadFinished.
		newPasswordInput = (EditText) dialogView.findViewById (R.id.passwordChangingNewPasswordInput);
		newPasswordConfirmationInput = (EditText) dialogView.findViewById (R.id.passwordChangingNewPasswordConfirmationInput);
		actionProgress = (ProgressBar) dialogView.findViewById (R.id.passwordChangingActionProgress);
		actionErrorLabel = (TextView) dialogView.findViewById (R.id.passwordChangingActionErrorLabel);
		// Create the AlertDialog object.
		final AlertDialog dialog = new AlertDialog.Builder (activity, R.style.PDFDialogTheme)
			.setTitle (R.string.passwordChangingDialogTitle)
			.setView (dialogView)
			.setPositiveButton (android.R.string.yes, null)
			.setNegativeButton (android.R.string.no, null)
			.setIcon (android.R.drawable.ic_dialog_info)
			.create ();
		// Set listener of "Yes" button once the dialog is shown.
		dialog.setOnShowListener (new DialogInterface.OnShowListener () {

			@Override
			public void onShow (
				final DialogInterface dialog) {

				// AlertDialog buttons exist only after the dialog is shown. Replacing the positive
				// button's click listener here stops the dialog from closing automatically, while
				// "No" keeps its default dismiss.
				final AlertDialog alertDialog = (AlertDialog) dialog;
				final Button OKButton = alertDialog.getButton (Dialog.BUTTON_POSITIVE);
				OKButton.setOnClickListener (PasswordChangingDialog.this);
			}
		});
		return dialog;
	}

	@Override
	public void onActivityCreated (
		final Bundle savedInstanceState) {

		super.onActivityCreated (savedInstanceState);
		// The loader manager and listener are set up here, after the dialog views exist, because
		// onPasswordChanging needs them.
		loaderManager = getLoaderManager ();
		// Create listeners.
		passwordChangingLoaderListener = new PasswordChangingLoaderListener ();
		// Check loaders.
		// Password-changing loader.
		if (loaderManager.getLoader (PASSWORD_CHANGING_LOADER_LISTENER_ID) != null) {
			// A loader with this id still exists after recreation, for example a rotation during a
			// request. The busy state is restored, and initLoader reconnects to that loader
			// without calling onCreateLoader, so the null arguments are not read.
			onPasswordChanging ();
			loaderManager.initLoader (PASSWORD_CHANGING_LOADER_LISTENER_ID, null, passwordChangingLoaderListener);
		}
	}

	@Override
	public void onLowMemory () {

		// Dropping the cached dialog is harmless, because onLoadFinished creates a new one when
		// this field is null.
		super.onLowMemory ();
		// Release dialogs.
		passwordChangedDialog = null;
	}

	@Override
	public void onClick (
		final View view) {

		// button1 is the id of the AlertDialog positive button, the only view this listener is
		// registered on.
		switch (view.getId ()) {
			case android.R.id.button1: {
				// Click on "Yes".
				final DataFieldErrorNotifier dataFieldErrorNotifier = new DataFieldErrorNotifier (activity);
				// Input data.
				final String newPassword = newPasswordInput.getText ().toString ();
				// Checks run in order and only the first failure is reported: empty password,
				// empty confirmation, mismatch, then validator rules. For example, "abc1" with
				// "abc2" reaches the non-confirmed message.
				final String newPasswordConfirmation = newPasswordConfirmationInput.getText ().toString ();
				// Check.
				if (newPassword.isEmpty ()) {
					// Empty data.
					dataFieldErrorNotifier.notifyEmptyData (newPasswordInput);
				}
				else if (newPasswordConfirmation.isEmpty ()) {
					// Empty data.
					dataFieldErrorNotifier.notifyEmptyData (newPasswordConfirmationInput);
				}
				else if (newPassword.equals (newPasswordConfirmation)) {
					// Check password.
					final PasswordValidator passwordValidator = new PasswordValidator ();
					// The validator instance is passed to the messages holder below, which picks
					// the text for the rule that failed.
					if (passwordValidator.isValid (newPassword)) {
						// Execute loader.
						onPasswordChanging ();
						// The dialog arguments must carry "u_i" and "p_r_c" from whoever shows
						// this dialog; they are copied into the loader bundle with the new
						// password as "u_p".
						final Bundle dialogArguments = getArguments ();
						final Bundle loaderArguments = new Bundle ();
						loaderArguments.putInt ("u_i", dialogArguments.getInt ("u_i"));
						loaderArguments.putString ("p_r_c", dialogArguments.getString ("p_r_c"));
						loaderArguments.putString ("u_p", newPassword);
						// No loader exists at this point, because each finished loader is
						// destroyed, so initLoader creates one from these arguments.
						loaderManager.initLoader (PASSWORD_CHANGING_LOADER_LISTENER_ID, loaderArguments, passwordChangingLoaderListener);
					}
					else {
						// Invalid password.
						final InvalidInputMessagesHolder invalidInputMessagesHolder = new InvalidInputMessagesHolder ();
						dataFieldErrorNotifier.notifyWrongData (newPasswordInput, invalidInputMessagesHolder.get (passwordValidator));
					}
					break;
				}
				else {
					// New password non-confirmed.
					dataFieldErrorNotifier.notifyWrongData (newPasswordConfirmationInput, R.string.passwordChangingDialogNewPasswordNonConfirmed);
				}
			}
			break;
		}
	}

	private void onPasswordChanging () {

		// The dialog window's content view includes the buttons, so disabling it also blocks
		// repeated clicks while the request runs.
		final ViewGroup contentView = (ViewGroup) getDialog ().findViewById (android.R.id.content);
		ViewUtils.enableViewGroup (contentView, false);
		actionProgress.setVisibility (View.VISIBLE);
		final String actionErrorText = actionErrorLabel.getText ().toString ();
		// The progress bar is animated open to wrap-content height only when no error text is
		// shown. In every case the error label is then hidden and cleared.
		if (actionErrorText.isEmpty ()) {
			final Resources resources = getResources ();
			new ViewExpander (actionProgress, null).expandVertically (resources.getInteger (android.R.integer.config_mediumAnimTime), ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		actionErrorLabel.setVisibility (View.GONE);
		actionErrorLabel.setText ("");
	}

	private class PasswordChangingLoaderListener
		implements
		LoaderManager.LoaderCallbacks<Integer> {

		@Override
		public Loader<Integer> onCreateLoader (
			final int id,
			final Bundle args) {

			// Input data.
			final int userId = args.getInt ("u_i");
			final String passwordResetCode = args.getString ("p_r_c");
			final String newPassword = args.getString ("u_p");
			// The arguments are read into final locals so the background method can capture them.
			final Loader<Integer> loader = new BaseLoader<Integer> (activity) {

				@Override
				public Integer loadInBackground () {

					// Pack data.
					final List<Pair<String, String>> urlParameters = new ArrayList<> ();
					urlParameters.add (new Pair<> ("u_i", "" + userId));
					urlParameters.add (new Pair<> ("p_r_c", passwordResetCode));
					urlParameters.add (new Pair<> ("u_n_p", newPassword));
					// The current time is sent as whole UTC seconds under "c_u_t".
					urlParameters.add (new Pair<> ("c_u_t", "" + TimeUtils.currentSecondsUTC ()));
					// URL-request.
					final JSONObject jsonObject = new HttpRequestHelper ().makeHttpRequest ("update_credentials.php", "POST", urlParameters);
					// -1 stays as the result when there is no JSON object or "s_r_c" cannot be
					// read as an int; onLoadFinished treats any value other than 0 as failure.
					int serverResponseCode = -1;
					if (jsonObject != null) {
						try {
							serverResponseCode = jsonObject.getInt ("s_r_c");
						}
						catch (final JSONException e) {
							e.printStackTrace ();
						}
					}
					return serverResponseCode;
				}
			};
			return loader;
		}

		@Override
		public void onLoadFinished (
			final Loader<Integer> loader,
			final Integer serverResponseCode) {

			// Re-enables the content that onPasswordChanging disabled, whether the request
			// succeeded or failed.
			ViewUtils.enableViewGroup ((ViewGroup) getDialog ().findViewById (android.R.id.content), true);
			actionProgress.setVisibility (View.GONE);
			if (serverResponseCode == 0) {
				// The support fragment manager rejects transactions made inside onLoadFinished, so
				// the show and the dismiss are posted to run afterwards, in that order.
				final Handler handler = new Handler ();
				if (passwordChangedDialog == null) {
					passwordChangedDialog = new PasswordChangedDialog ();
					// The target is passed on so that PasswordChangedDialog's "Yes" pops the back
					// stack holding that fragment.
					passwordChangedDialog.setTargetFragment (getTargetFragment (), 0);
				}
				handler.post (new Runnable () {

					@Override
					public void run () {

						passwordChangedDialog.show (getFragmentManager (), null);
					}
				});
				handler.post (new Runnable () {

					@Override
					public void run () {

						PasswordChangingDialog.this.dismiss ();
					}
				});
			}
			else {
				// The dialog stays open with content enabled, so the user can try again.
				actionErrorLabel.setVisibility (View.VISIBLE);
				actionErrorLabel.setText (R.string.passwordChangingDialogActionFailed);
			}
			// Without this, the next initLoader call would reuse the finished loader and deliver
			// its old result instead of sending a new request.
			loaderManager.destroyLoader (PASSWORD_CHANGING_LOADER_LISTENER_ID);
		}

		/**
		 * No loader data is kept in this fragment, so there is nothing to clear on reset.
		 */
		@Override
		public void onLoaderReset (
			final Loader<Integer> loader) {

		}
	}
}
