/*
 * Runs a dialog in which the user either requests an email confirmation code from
 * "request_email_confirmation_code.php" or submits a code to "submit_email_confirmation_code.php",
 * chosen by a radio group. onShow replaces the positive button's click handling, so onClick can
 * start one of two loaders without closing the dialog. Each loader does a GET in the background
 * and returns the integer under "s_r_c". Its callback destroys the loader, then updates the
 * progress bar and error label. A successful submission notifies the OnEmailConfirmedListener and
 * dismisses the dialog, and onActivityCreated reconnects to any loader that outlived a recreation.
 */
package com.ralratra.preference.profile.privateInfo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralratra.R;
import com.ralratra.concurrent.BaseLoader;
import com.ralratra.helper.view.DataFieldErrorNotifier;
import com.ralratra.helper.web.HttpRequestHelper;
import com.ralratra.provider.AuthorizationInformationProvider;
import com.ralratra.view.animation.ViewCollapser;
import com.ralratra.view.animation.ViewExpander;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailConfirmationInstructionsDialog extends DialogFragment implements DialogInterface.OnShowListener, View.OnClickListener
{
	/**
	 * The two ids must differ inside this fragment's LoaderManager, since getLoader and initLoader
	 * pick the request and the submission apart by them.
	 */
	private final int CONFIRMATION_CODE_REQUESTING_LOADER_ID = 0;
	private final int CONFIRMATION_CODE_SUBMITTING_LOADER_ID = 1;
	private HttpRequestHelper httpRequestHelper;
	private FragmentActivity activity;
	private ProgressBar actionProgress;
	private TextView actionErrorLabel;
	private EditText confirmationCodeInput;
	private RadioGroup emailConfirmationSteps;
	/**
	 * Read in onActivityCreated and sent by both loaders as "u_i", so no loader may start before
	 * that callback.
	 */
	private int authorizedUserId;
	private LoaderManager loaderManager;
	private ConfirmationCodeRequestingLoaderListener confirmationCodeRequestingLoaderListener;
	private ConfirmationCodeSubmittingLoaderListener confirmationCodeSubmittingLoaderListener;
	/**
	 * Called on a successful submission without a null check, so the host must set it before a
	 * code is submitted.
	 */
	private OnEmailConfirmedListener onEmailConfirmedListener;
	/**
	 * onDismiss forwards to this without a null check, so it must be set before the dialog is
	 * closed.
	 */
	private DialogInterface.OnDismissListener onDismissListener;

	public interface OnEmailConfirmedListener
	{
		public void onEmailConfirmed();
	}

	public void setOnEmailConfirmedListener(OnEmailConfirmedListener onEmailConfirmedListener)
	{
		this.onEmailConfirmedListener = onEmailConfirmedListener;
	}

	public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener)
	{
		this.onDismissListener = onDismissListener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		activity = getActivity();
		// get the layout inflater
		LayoutInflater layoutInflater = LayoutInflater.from(activity);
		View dialogView = layoutInflater.inflate(R.layout.email_confirmation_instructions_dialog, null);
		actionProgress = (ProgressBar)dialogView.findViewById(R.id.progress_action);
		actionErrorLabel = (TextView)dialogView.findViewById(R.id.label_action_error);
		confirmationCodeInput = (EditText)dialogView.findViewById(R.id.input_e_c_c);
		emailConfirmationSteps = (RadioGroup)dialogView.findViewById(R.id.e_c_steps);
		// Only the e_c_i_a_m_o choice shows the code input; every other selection hides it.
		emailConfirmationSteps.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				if (checkedId == R.id.e_c_i_a_m_o)
				{
					confirmationCodeInput.setVisibility(View.VISIBLE);
				}
				else
				{
					confirmationCodeInput.setVisibility(View.GONE);
				}
			}
		});

		// The positive button gets a null listener here because onShow replaces its click
		// handling; the negative button keeps the default behaviour of closing the dialog.
		AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.s_i_c).setView(dialogView).setPositiveButton(android.R.string.yes, null).setNegativeButton(android.R.string.no, null).setIcon(android.R.drawable.ic_dialog_info).create();
		// The buttons exist only once the dialog is shown, so the positive button can only be
		// reached from onShow.
		dialog.setOnShowListener(this);

		return dialog;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		loaderManager = getLoaderManager();
		confirmationCodeRequestingLoaderListener = new ConfirmationCodeRequestingLoaderListener();
		confirmationCodeSubmittingLoaderListener = new ConfirmationCodeSubmittingLoaderListener();
		AuthorizationInformationProvider authorizationInformationProvider = AuthorizationInformationProvider.getInstance(activity);
		authorizedUserId = authorizationInformationProvider.getAuthorizedUserId();
		httpRequestHelper = new HttpRequestHelper();
		// Loaders outlive a configuration change; if one is still registered, the progress is
		// shown again and initLoader attaches the new listener, which also delivers a result that
		// already arrived.
		if (loaderManager.getLoader(CONFIRMATION_CODE_REQUESTING_LOADER_ID) != null)
		{
			onEmailConfirmationInstructionExecutionStart();
			loaderManager.initLoader(CONFIRMATION_CODE_REQUESTING_LOADER_ID, null, confirmationCodeRequestingLoaderListener);
		}
		if (loaderManager.getLoader(CONFIRMATION_CODE_SUBMITTING_LOADER_ID) != null)
		{
			onEmailConfirmationInstructionExecutionStart();
			loaderManager.initLoader(CONFIRMATION_CODE_SUBMITTING_LOADER_ID, null, confirmationCodeSubmittingLoaderListener);
		}
	}

	@Override
	public void onShow(DialogInterface dialog)
	{
		Button positiveButton = ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE);
		positiveButton.setOnClickListener(this);
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		onDismissListener.onDismiss(dialog);
	}

	@Override
	public void onClick(View v)
	{
		// Only e_c_i_m_w_n requests a code; any other state, including no selection (-1), takes
		// the submission path.
		if (emailConfirmationSteps.getCheckedRadioButtonId() == R.id.e_c_i_m_w_n)
		{
			onEmailConfirmationInstructionExecutionStart();
			// initLoader reuses an existing loader with the same id, so a repeat click only works
			// after onLoadFinished has destroyed the previous one.
			loaderManager.initLoader(CONFIRMATION_CODE_REQUESTING_LOADER_ID, null, confirmationCodeRequestingLoaderListener);
		}
		else
		{
			// Trimming makes a code of only spaces count as empty, which shows the empty-field
			// error instead of a request.
			String confirmationCode = confirmationCodeInput.getText().toString().trim();
			if (confirmationCode.isEmpty())
			{
				DataFieldErrorNotifier dataFieldErrorNotifier = new DataFieldErrorNotifier(activity);
				dataFieldErrorNotifier.notifyEmptyData(confirmationCodeInput);
			}
			else
			{
				// The code reaches loadInBackground through onCreateLoader's args under the key
				// "e_c_c".
				Bundle emailConfirmationCode = new Bundle();
				emailConfirmationCode.putString("e_c_c", confirmationCode);
				onEmailConfirmationInstructionExecutionStart();
				loaderManager.initLoader(CONFIRMATION_CODE_SUBMITTING_LOADER_ID, emailConfirmationCode, confirmationCodeSubmittingLoaderListener);
			}
		}
	}

	/**
	 * Shows the progress bar, and animates it open only when the error label is empty; after an
	 * earlier failure it is just made visible. The label is then hidden and cleared, so the next
	 * start sees empty text.
	 */
	private void onEmailConfirmationInstructionExecutionStart()
	{
		actionProgress.setVisibility(View.VISIBLE);
		String actionErrorText = actionErrorLabel.getText().toString();
		if (actionErrorText.isEmpty())
		{
			Resources resources = activity.getResources();
			ViewExpander viewExpander = new ViewExpander(actionProgress, null);
			viewExpander.expandVertically(resources.getInteger(android.R.integer.config_mediumAnimTime), ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		actionErrorLabel.setVisibility(View.GONE);		
		actionErrorLabel.setText("");
	}

	private class ConfirmationCodeRequestingLoaderListener implements LoaderManager.LoaderCallbacks<Integer>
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
					urlParameters.add(new Pair<String, String>("u_i", "" + authorizedUserId));
					Locale locale = Locale.getDefault();
					// Sends the device's default language code, for example "en", as "l_c".
					urlParameters.add(new Pair<String, String>("l_c", locale.getLanguage()));
					JSONObject json = httpRequestHelper.makeHttpRequest("request_email_confirmation_code.php", "GET", urlParameters);
					// Stays -1 when there is no JSON or "s_r_c" cannot be read, and the callback
					// treats -1 as a failure.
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
			// Destroying the loader lets the next click's initLoader build a new loader instead of
			// returning this finished one.
			loaderManager.destroyLoader(loader.getId());
			// Code 0 animates the progress bar closed; any other value, -1 included, shows the
			// f_t_s_c error text.
			if (serverResponseCode == 0)
			{
				Resources resources = activity.getResources();
				ViewCollapser viewCollapser = new ViewCollapser(actionProgress, null);
				viewCollapser.collapseVertically(resources.getInteger(android.R.integer.config_mediumAnimTime));
			}
			else
			{
				actionProgress.setVisibility(View.GONE);
				actionErrorLabel.setVisibility(View.VISIBLE);
				actionErrorLabel.setText(R.string.f_t_s_c);
			}
		}

		@Override
		public void onLoaderReset(Loader<Integer> loader)
		{

		}
	}
	
	private class ConfirmationCodeSubmittingLoaderListener implements LoaderManager.LoaderCallbacks<Integer>
	{
		@Override
		public Loader<Integer> onCreateLoader(int id, final Bundle args)
		{
			Loader<Integer> loader = new BaseLoader<Integer>(activity)
			{
				@Override
				public Integer loadInBackground()
				{
					// args is the Bundle built in onClick; only that path passes a non-null Bundle
					// for this id.
					String confirmationCode = args.getString("e_c_c");
					List<Pair<String, String>> urlParameters = new ArrayList<Pair<String, String>>();
					urlParameters.add(new Pair<String, String>("u_i", "" + authorizedUserId));
					urlParameters.add(new Pair<String, String>("e_c_c", confirmationCode));
					JSONObject json = httpRequestHelper.makeHttpRequest("submit_email_confirmation_code.php", "GET", urlParameters);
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
			loaderManager.destroyLoader(loader.getId());
			actionProgress.setVisibility(View.GONE);
			// On 0 the listener is told first, then dismiss is posted to run after onLoadFinished
			// returns, because fragment transactions are not allowed inside a loader callback.
			if (serverResponseCode == 0)
			{
				onEmailConfirmedListener.onEmailConfirmed();
				Handler handler = new Handler();
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						dismiss();						
					}
				});
			}
			else
			{
				actionErrorLabel.setVisibility(View.VISIBLE);
				// Code 4 shows i_e_c_c; every other failure, -1 included, shows f_t_s_c.
				if(serverResponseCode == 4)
				{
					actionErrorLabel.setText(R.string.i_e_c_c);
				}
				else
				{
					actionErrorLabel.setText(R.string.f_t_s_c);
				}				
			}
		}

		@Override
		public void onLoaderReset(Loader<Integer> loader)
		{

		}
	}
}
