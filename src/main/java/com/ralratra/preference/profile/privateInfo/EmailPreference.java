/*
 * Implements a settings entry that shows the stored login as its summary and opens a dialog for
 * entering a new email. The dialog's positive button is rewired so a click validates the input
 * and, when it differs from the login, starts a loader that POSTs to "update_credentials.php". On
 * server code 0 the login is stored, the confirmation status is reset to false and the dialog
 * closes. A confirm button in the preference row is visible while the email is not confirmed; that
 * status is cached in emailConfirmed, looked up in the background while null and kept across state
 * restoration. The button opens EmailConfirmationInstructionsDialog, whose confirmation and
 * dismissal callbacks return here.
 */
package com.ralratra.preference.profile.privateInfo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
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
import com.ralratra.helper.input.EmailValidator;
import com.ralratra.helper.input.InvalidInputMessagesHolder;
import com.ralratra.helper.view.DataFieldErrorNotifier;
import com.ralratra.helper.web.HttpRequestHelper;
import com.ralratra.provider.AuthorizationInformationProvider;
import com.ralratra.provider.user.AuthorizedUserEmailConfirmationStatusProvider;
import com.ralratra.util.TimeUtils;
import com.ralratra.util.ViewUtils;
import com.ralratra.view.animation.ViewExpander;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailPreference extends DialogPreference implements DialogInterface.OnDismissListener, View.OnClickListener, EmailConfirmationInstructionsDialog.OnEmailConfirmedListener
{
	/**
	 * A fixed id in the activity's LoaderManager, so showDialog can find and reattach an update
	 * that survived a recreation.
	 */
	private final int LOADER_ID = -5;
	private FragmentActivity activity;
	private FragmentManager fragmentManager;
	private AlertDialog alertDialog;
	private EditText emailInput;
	private ProgressBar profileEditingProgress;
	private TextView profileEditingErrorLabel;
	private Button confirmEmailButton;
	private EmailConfirmationInstructionsDialog emailConfirmationInstructionsDialog;
	/**
	 * Set on each positive click and read later by the background loader as "u_l".
	 */
	private String userNewEmail;
	/**
	 * A three-way value: null means unknown and triggers a lookup, TRUE hides the confirm button
	 * and FALSE shows it.
	 */
	private Boolean emailConfirmed;
	private AsyncTask<Void, Void, Void> emailConfirmationStatusResolvingTask;
	private AuthorizationInformationProvider authorizationInformationProvider;
	private AuthorizedUserEmailConfirmationStatusProvider authorizedUserEmailConfirmationStatusProvider;
	private LoaderManager loaderManager;
	private LoaderListener loaderListener;

	public EmailPreference(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	public EmailPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	@Override
	protected void onBindDialogView(View view)
	{
		super.onBindDialogView(view);
		emailInput = (EditText)view.findViewById(R.id.input_email);
		// Prefilled with the current login, so a click without changes matches it and sends
		// nothing.
		emailInput.setText(authorizationInformationProvider.getLogin());
		profileEditingProgress = (ProgressBar)view.findViewById(R.id.progress_action);
		profileEditingErrorLabel = (TextView)view.findViewById(R.id.label_action_error);
	}

	@Override
	protected void showDialog(Bundle state)
	{
		super.showDialog(state);
		// alertDialog must be assigned before onUpdateCredential below, which looks up the
		// dialog's content view through it.
		alertDialog = (AlertDialog)getDialog();
		Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		// Replacing the button's listener stops the dialog from closing on its own; only a
		// successful update dismisses it.
		positiveButton.setOnClickListener(this);
		if (loaderManager.getLoader(LOADER_ID) != null)
		{
			onUpdateCredential();
			loaderManager.initLoader(LOADER_ID, null, loaderListener);
		}
	}

	@Override
	protected void onBindView(View view)
	{
		super.onBindView(view);
		view.findViewById(android.R.id.widget_frame).setVisibility(View.VISIBLE);
		confirmEmailButton = (Button)view.findViewById(R.id.button_confirm_email);
		confirmEmailButton.setOnClickListener(this);
		// Runs on each bind, so a fresh row view picks up the cached status or starts a lookup.
		resolveConfirmEmailButtonVisibility();
	}

	@Override
	protected Parcelable onSaveInstanceState()
	{
		Parcelable superState = super.onSaveInstanceState();
		SavedState savedState = new SavedState(superState);
		// May be null; Parcel.writeValue in SavedState handles a null Boolean.
		savedState.emailConfirmed = emailConfirmed;
		savedState.userNewEmail = userNewEmail;

		return savedState;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state)
	{
		SavedState savedState = (SavedState)state;
		emailConfirmed = savedState.emailConfirmed;
		userNewEmail = savedState.userNewEmail;
		super.onRestoreInstanceState(savedState.getSuperState());
	}

	@Override
	public void onClick(View view)
	{
		int id = view.getId();
		switch (id)
		{
			// button1 is the AlertDialog's positive button. An empty input shows an error, an
			// unchanged login does nothing and leaves the dialog open, and an invalid address
			// shows the validator's message.
			case android.R.id.button1:
				userNewEmail = emailInput.getText().toString().trim();
				DataFieldErrorNotifier dataFieldErrorNotifier = new DataFieldErrorNotifier(activity);
				if (userNewEmail.isEmpty())
				{
					dataFieldErrorNotifier.notifyEmptyData(emailInput);
				}
				else if (!authorizationInformationProvider.getLogin().equals(userNewEmail))
				{
					EmailValidator emailValidator = new EmailValidator();
					if (emailValidator.isValid(userNewEmail))
					{
						onUpdateCredential();
						loaderManager.initLoader(LOADER_ID, null, loaderListener);
					}
					else
					{
						InvalidInputMessagesHolder invalidInputMessagesHolder = new InvalidInputMessagesHolder();
						dataFieldErrorNotifier.notifyWrongData(emailInput, invalidInputMessagesHolder.get(emailValidator));
					}
				}
				break;
			case R.id.button_confirm_email:
				// Stays disabled until onDismiss re-enables it, so a second click cannot show the
				// dialog again while it is open.
				confirmEmailButton.setEnabled(false);
				// The instance is built once and its listeners are attached at that time; init
				// reattaches them when the FragmentManager restored the fragment.
				if (emailConfirmationInstructionsDialog == null)
				{
					emailConfirmationInstructionsDialog = new EmailConfirmationInstructionsDialog();
					emailConfirmationInstructionsDialog.setOnEmailConfirmedListener(this);
					emailConfirmationInstructionsDialog.setOnDismissListener(this);
				}
				// The tag must match the one init looks up with findFragmentByTag.
				emailConfirmationInstructionsDialog.show(fragmentManager, "emailConfirmationInstructions");
				break;
		}
	}

	@Override
	public void onEmailConfirmed()
	{
		// Updates both the local cache and the provider, so the button stays hidden after the row
		// is rebound.
		emailConfirmed = true;
		authorizedUserEmailConfirmationStatusProvider.setEmailConfirmed(true);
		resolveConfirmEmailButtonVisibility();
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		confirmEmailButton.setEnabled(true);
	}

	private static class SavedState extends Preference.BaseSavedState
	{
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<EmailPreference.SavedState>()
		{
			@Override
			public SavedState createFromParcel(Parcel in)
			{
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size)
			{
				return new SavedState[size];
			}
		};
		private Boolean emailConfirmed;
		private String userNewEmail;

		public SavedState(Parcelable superState)
		{
			super(superState);
		}

		public SavedState(Parcel source)
		{
			super(source);
			// Reads in the same order writeToParcel writes: the Boolean through readValue, then
			// the string.
			emailConfirmed = (Boolean)source.readValue(null);
			userNewEmail = source.readString();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			super.writeToParcel(dest, flags);
			dest.writeValue(emailConfirmed);
			dest.writeString(userNewEmail);
		}
	}

	private class LoaderListener implements LoaderManager.LoaderCallbacks<Integer>
	{
		@Override
		public Loader<Integer> onCreateLoader(int id, final Bundle args)
		{
			Loader<Integer> loader = new BaseLoader<Integer>(activity)
			{
				@Override
				public Integer loadInBackground()
				{
					List<Pair<String, String>> urlParameters = new ArrayList<Pair<String, String>>();
					// Sends the user id, token, new email and current UTC seconds as "a_u_i",
					// "a_t", "u_l" and "c_u_t".
					urlParameters.add(new Pair<String, String>("a_u_i", "" + authorizationInformationProvider.getAuthorizedUserId()));
					urlParameters.add(new Pair<String, String>("a_t", authorizationInformationProvider.getAuthorizationToken()));
					urlParameters.add(new Pair<String, String>("u_l", userNewEmail));
					int updateTime = TimeUtils.currentSecondsUTC();
					urlParameters.add(new Pair<String, String>("c_u_t", "" + updateTime));
					HttpRequestHelper httpRequestHelper = new HttpRequestHelper();
					JSONObject json = httpRequestHelper.makeHttpRequest("update_credentials.php", "POST", urlParameters);
					// Stays -1 when there is no JSON or "s_r_c" is missing, and the callback shows
					// a generic error for it.
					int serverResponseCode = -1;
					if (json != null)
					{
						try
						{
							serverResponseCode = json.getInt("s_r_c");
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}

					return serverResponseCode;
				}
			};
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<Integer> loader, Integer serverResponseCode)
		{
			// Destroyed so the next click's initLoader starts a new request; the dialog content is
			// re-enabled and the progress hidden for every result.
			loaderManager.destroyLoader(LOADER_ID);
			ViewGroup contentView = (ViewGroup)alertDialog.findViewById(android.R.id.content);
			ViewUtils.enableViewGroup(contentView, true);
			profileEditingProgress.setVisibility(View.GONE);
			// 0 is success and 1 shows email_already_exists; every other value, -1 included, shows
			// f_t_s_c.
			if (serverResponseCode == 0)
			{
				authorizationInformationProvider.setLogin(userNewEmail);
				// A new address starts unconfirmed, so resolveConfirmEmailButtonVisibility then
				// shows the confirm button again.
				authorizedUserEmailConfirmationStatusProvider.setEmailConfirmed(false);
				emailConfirmed = false;
				resolveConfirmEmailButtonVisibility();
				setSummary();
				alertDialog.dismiss();
			}
			else
			{
				profileEditingErrorLabel.setVisibility(View.VISIBLE);
				if (serverResponseCode == 1)
				{
					profileEditingErrorLabel.setText(R.string.email_already_exists);
				}
				else
				{
					profileEditingErrorLabel.setText(R.string.f_t_s_c);
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<Integer> loader)
		{

		}
	};

	private void init()
	{
		setPersistent(false);
		setDialogLayoutResource(R.layout.email_preference_dialog);
		setLayoutResource(R.layout.email_preference_layout);
		// The context must be a FragmentActivity, or this cast throws ClassCastException.
		activity = (FragmentActivity)getContext();
		fragmentManager = activity.getSupportFragmentManager();
		loaderManager = activity.getSupportLoaderManager();
		loaderListener = new LoaderListener();
		authorizationInformationProvider = AuthorizationInformationProvider.getInstance(activity);
		setSummary();
		authorizedUserEmailConfirmationStatusProvider = AuthorizedUserEmailConfirmationStatusProvider.getInstance(activity);
		// A restored dialog fragment is a new instance without listeners, so this reattaches them
		// to this preference.
		emailConfirmationInstructionsDialog = (EmailConfirmationInstructionsDialog)fragmentManager.findFragmentByTag("emailConfirmationInstructions");
		if (emailConfirmationInstructionsDialog != null)
		{
			emailConfirmationInstructionsDialog.setOnEmailConfirmedListener(this);
			emailConfirmationInstructionsDialog.setOnDismissListener(this);
		}
	}

	private void resolveConfirmEmailButtonVisibility()
	{
		if (emailConfirmed == null)
		{
			// A task runs once, so each lookup, including a retry after a failed one, takes a new one.
			if (emailConfirmationStatusResolvingTask == null || emailConfirmationStatusResolvingTask.getStatus() != AsyncTask.Status.RUNNING)
			{
				emailConfirmationStatusResolvingTask = new AsyncTask<Void, Void, Void>()
				{
					@Override
					protected Void doInBackground(Void... params)
					{
						// The query runs off the main thread; onPostExecute then re-enters this
						// method on the main thread to apply the result.
						emailConfirmed = authorizedUserEmailConfirmationStatusProvider.isEmailConfirmed();
						return null;
					}

					@Override
					protected void onPostExecute(Void result)
					{
						resolveConfirmEmailButtonVisibility();
					}
				};
				emailConfirmationStatusResolvingTask.execute();
			}
		}
		else
		{
			// TRUE hides the button and FALSE shows it.
			confirmEmailButton.setVisibility(emailConfirmed == Boolean.TRUE ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Disables the whole dialog content while the request runs, so neither the input nor the
	 * buttons can be used. The progress bar and error label are handled the same way as in the
	 * instructions dialog.
	 */
	private void onUpdateCredential()
	{
		ViewGroup contentView = (ViewGroup)alertDialog.findViewById(android.R.id.content);
		ViewUtils.enableViewGroup(contentView, false);
		profileEditingProgress.setVisibility(View.VISIBLE);
		String actionErrorText = profileEditingErrorLabel.getText().toString();
		if (actionErrorText.isEmpty())
		{
			Resources resources = activity.getResources();
			ViewExpander viewExpander = new ViewExpander(profileEditingProgress, null);
			viewExpander.expandVertically(resources.getInteger(android.R.integer.config_mediumAnimTime), ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		profileEditingErrorLabel.setVisibility(View.GONE);
		profileEditingErrorLabel.setText("");
	}

	private void setSummary()
	{
		// The summary always shows the login stored in the provider, which becomes the new email
		// after a successful update.
		setSummary(authorizationInformationProvider.getLogin());
	}
}
