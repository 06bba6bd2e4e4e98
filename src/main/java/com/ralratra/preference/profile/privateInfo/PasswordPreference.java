/*
 * Shows a dialog for changing the signed-in user's password and submits the change to the server
 * in the background. The button handler checks the three inputs and the client-side rules, then
 * passes both passwords to a loader in a Bundle. The loader POSTs them with the user id and a
 * timestamp and returns the server's numeric code. The callback then dismisses the dialog or shows
 * an error. onUpdateCredential and onLoadFinished lock and unlock the form around each request.
 */
package com.ralratra.preference.profile.privateInfo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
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
import com.ralratra.helper.input.PasswordValidator;
import com.ralratra.helper.view.DataFieldErrorNotifier;
import com.ralratra.helper.web.HttpRequestHelper;
import com.ralratra.provider.AuthorizationInformationProvider;
import com.ralratra.util.TimeUtils;
import com.ralratra.util.ViewUtils;
import com.ralratra.view.animation.ViewExpander;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordPreference extends DialogPreference implements
		View.OnClickListener {
	/**
	 * Differs from the birth-date preference's id (-3), so both loaders can share the activity's
	 * LoaderManager without one replacing the other.
	 */
	private final int LOADER_ID = -6;
	private FragmentActivity activity;
	private LoaderManager loaderManager;
	private LoaderListener loaderListener;
	private AlertDialog alertDialog;
	private EditText currentPasswordInput;
	private EditText newPasswordInput;
	private EditText newPasswordConfirmationInput;
	private ProgressBar profileEditingProgress;
	private TextView profileEditingErrorLabel;

	public PasswordPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public PasswordPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * The cached views are read later by onClick, onUpdateCredential and onLoadFinished, so those
	 * only work once the dialog view has been bound here.
	 */
	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		// Get dialog content view reference.
		currentPasswordInput = (EditText) view
				.findViewById(R.id.current_password_input);
		newPasswordInput = (EditText) view
				.findViewById(R.id.new_password_input);
		newPasswordConfirmationInput = (EditText) view
				.findViewById(R.id.new_password_confirmation_input);
		profileEditingProgress = (ProgressBar) view
				.findViewById(R.id.profile_editing_progress);
		profileEditingErrorLabel = (TextView) view
				.findViewById(R.id.profile_editing_error_label);
	}

	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);

		// Replacing the positive button's listener after the dialog is shown stops the default
		// auto-dismiss. The dialog now stays open until onLoadFinished dismisses it on success.
		alertDialog = (AlertDialog) getDialog();
		Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		positiveButton.setOnClickListener(this);

		// Initialize loader
		// If loader was initialized in previous call then initialize it again
		Loader<Integer> loader = loaderManager.getLoader(LOADER_ID);
		if (loader != null) {
			onUpdateCredential();
			loaderManager.initLoader(LOADER_ID, null, loaderListener);
		}
	}

	@Override
	public void onClick(View view) {
        // Trimmed values are both checked and sent, so whitespace-only input counts as empty and
        // surrounding spaces never reach the server.
        String currentPassword = currentPasswordInput.getText().toString().trim();
        String newPassword = newPasswordInput.getText().toString().trim();
        String newPasswordConfirmation = newPasswordConfirmationInput.getText().toString().trim();

        // To notify about fields errors
        DataFieldErrorNotifier dataFieldErrorNotifier = new DataFieldErrorNotifier(activity);

        // Only the first failing check is reported: empty current, empty new, empty confirmation,
        // then mismatch, and the rules check only when all of these pass.
        if (currentPassword.isEmpty()) {
            dataFieldErrorNotifier.notifyEmptyData(currentPasswordInput);
        } else if (newPassword.isEmpty()) {
            dataFieldErrorNotifier.notifyEmptyData(newPasswordInput);
        } else if (newPasswordConfirmation.isEmpty()) {
            dataFieldErrorNotifier.notifyEmptyData(newPasswordConfirmationInput);
        } else if (!newPassword.equals(newPasswordConfirmation)) {
            dataFieldErrorNotifier.notifyWrongData(newPasswordConfirmationInput, R.string.wrong_new_password_confirmation);
        } else {
            // Validate on client side
            // If valid send to server for verification
            PasswordValidator passwordValidator = new PasswordValidator();
            if (!passwordValidator.isValid(newPassword)) {
                InvalidInputMessagesHolder invalidInputMessagesHolder = new InvalidInputMessagesHolder();
                dataFieldErrorNotifier.notifyWrongData(newPasswordInput, invalidInputMessagesHolder.get(passwordValidator));
            } else {
                // The form is locked before the request starts so that the inputs cannot change
                // while the loader runs.
                onUpdateCredential();

                // Pass current and new password to Loader
                Bundle arguments = new Bundle();
                // These keys must match the ones read in onCreateLoader.
                arguments.putString("u_p", currentPassword);
                arguments.putString("u_n_p", newPassword);
                loaderManager.initLoader(LOADER_ID, arguments, loaderListener);
            }
        }
	}

	private void init() {
		// The hosting context must be a FragmentActivity, or this cast fails when the preference
		// is built.
		activity = (FragmentActivity) getContext();
		loaderManager = activity.getSupportLoaderManager();
		loaderListener = new LoaderListener();

		setPersistent(false);
		setDialogLayoutResource(R.layout.dialog_password_editing);
	}

	/**
	 * Disables every view in the dialog and shows the progress bar. The expand animation only runs
	 * when no error text is showing. After an earlier failure the bar just becomes visible while
	 * the old error is hidden and cleared.
	 */
	private void onUpdateCredential() {
		ViewGroup contentView = (ViewGroup) alertDialog
				.findViewById(android.R.id.content);
		ViewUtils.enableViewGroup(contentView, false);

		profileEditingProgress.setVisibility(View.VISIBLE);

		String actionErrorText = profileEditingErrorLabel.getText().toString();
		if (actionErrorText.isEmpty()) {
			Resources resources = activity.getResources();
			ViewExpander viewExpander = new ViewExpander(
					profileEditingProgress, null);
			viewExpander.expandVertically(
					resources.getInteger(android.R.integer.config_mediumAnimTime),
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		profileEditingErrorLabel.setVisibility(View.GONE);
		profileEditingErrorLabel.setText("");
	}

	private class LoaderListener implements LoaderManager.LoaderCallbacks<Integer> {

		@Override
		public Loader<Integer> onCreateLoader(int loaderId, Bundle arguments) {
			String currentPassword = arguments.getString("u_p");
			String newPassword = arguments.getString("u_n_p");

			Loader<Integer> loader = new BaseLoader<Integer>(activity) {
				@Override
				public Integer loadInBackground() {
					// The request carries the user id, both passwords and the current UTC time in
					// seconds.
					List<Pair<String, String>> urlParameters = new ArrayList<>();

					AuthorizationInformationProvider authorizationInformationProvider = AuthorizationInformationProvider.getInstance(activity);
					int authorizedUserId = authorizationInformationProvider.getAuthorizedUserId();
					urlParameters.add(new Pair<>("u_i", "" + authorizedUserId));
					urlParameters.add(new Pair<>("u_p", currentPassword));
					urlParameters.add(new Pair<>("u_n_p", newPassword));

					int updateTime = TimeUtils.currentSecondsUTC();
					urlParameters.add(new Pair<>("c_u_t", "" + updateTime));

					HttpRequestHelper httpRequestHelper = new HttpRequestHelper();
					JSONObject json = httpRequestHelper.makeHttpRequest("update_credentials.php", "POST", urlParameters);

					// The result stays -1 when there is no JSON or no "s_r_c" field, and
					// onLoadFinished treats that as a general server error.
					int serverResponseCode = -1;
					if (json != null) {
						try {
							serverResponseCode = json.getInt("s_r_c");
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
			// Destroying the loader makes the next initLoader build a fresh one with the new
			// arguments, instead of reusing the finished loader and delivering its old result
			// again.
			loaderManager.destroyLoader(LOADER_ID);

			ViewGroup contentView = (ViewGroup) alertDialog
					.findViewById(android.R.id.content);
			ViewUtils.enableViewGroup(contentView, true);
			profileEditingProgress.setVisibility(View.GONE);
			// 0 closes the dialog. 2 shows the "current and new password are equal" message. Any
			// other code, including -1, shows the generic server error.
			if (serverResponseCode == 0) {
				alertDialog.dismiss();
			} else {
				profileEditingErrorLabel.setVisibility(View.VISIBLE);
				if (serverResponseCode == 2) {
					profileEditingErrorLabel
							.setText(R.string.current_password_and_new_password_are_equal);
				} else {
					profileEditingErrorLabel
							.setText(R.string.server_error_message);
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<Integer> loader) {

		}

	}

}
