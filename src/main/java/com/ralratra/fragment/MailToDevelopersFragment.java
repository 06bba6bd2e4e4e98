/*
 * Lets the user send a message to the developers: a spinner picks a subject, whose position also
 * picks a hint shown under the text field, and the send menu item starts a loader. The loader
 * sends the subject position and the trimmed text as GET parameters to "mail_to_developers.php"
 * and reads back a status code. While it runs a progress dialog is shown. On success the text is
 * cleared, a toast is shown and the fragment pops itself off the back stack four seconds later;
 * any other result shows a network error toast. The loader is destroyed after each result so the
 * next send starts a fresh request.
 */
package com.ralratra.fragment;

import android.app.Activity;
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
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ralratra.R;
import com.ralratra.concurrent.BaseLoader;
import com.ralratra.dialog.ProgressDialogFragment;
import com.ralratra.helper.view.DataFieldErrorNotifier;
import com.ralratra.helper.web.HttpRequestHelper;
import com.ralratra.toast.NetworkErrorToast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MailToDevelopersFragment extends Fragment implements LoaderManager.LoaderCallbacks<Integer>, AdapterView.OnItemSelectedListener
{
	/**
	 * One loader id is used for every send; it is reused because onLoadFinished destroys the
	 * loader each time.
	 */
	private int LOADER_ID;
	
	private Activity activity;
	/**
	 * Reused across sends; it can be null after onLowMemory, in which case dismissProgressDialog
	 * looks it up again by its "progress" tag.
	 */
	private ProgressDialogFragment progressDialog;
	private LoaderManager loaderManager;
	/**
	 * Runs work later on the main thread: the delayed back-stack pop and the dialog dismissal.
	 */
	private Handler handler;
	
	private EditText mailedTextInput;
	private TextView mailedTextTip;
	private Spinner mailSubjectInput;
	
	public MailToDevelopersFragment()
	{
		LOADER_ID = 0;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		handler = new Handler();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.fragment_mail_to_developers, container, false);
		
		mailSubjectInput = (Spinner) view.findViewById(R.id.mail_subject);
		mailSubjectInput.setOnItemSelectedListener(this);
		mailedTextTip = (TextView) view.findViewById(R.id.mailed_text_tip);
		mailedTextInput = (EditText) view.findViewById(R.id.mailed_text_input);
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
		activity = getActivity();
		loaderManager = getLoaderManager();
		
		// A loader still exists only if a send was running when the fragment was recreated.
		// Reconnecting to it sends its result to this fragment. The null arguments are never read,
		// because initLoader reuses an existing loader rather than calling onCreateLoader.
		Loader<Integer> loader = loaderManager.getLoader(LOADER_ID);

		if (loader != null)
		{
			loaderManager.initLoader(LOADER_ID, null, this);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		inflater.inflate(R.menu.fragment_mail_to_developers, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean eventConsumed;

		switch (item.getItemId())
		{
		case R.id.send:
			String mailedText = mailedTextInput.getText().toString().trim();
			
			// The spinner position, not its text, is what goes to the server as the subject.
			int mailSubject = mailSubjectInput.getSelectedItemPosition();
			
			// A message that is blank after trimming is not sent; the field is flagged instead.
			if (mailedText.isEmpty())
			{
				DataFieldErrorNotifier notifier = new DataFieldErrorNotifier(activity);
				notifier.notifyEmptyData(mailedTextInput);
			}
			else 
			{
				showProgressDialog();

				Bundle arguments = new Bundle();
				// The "m_s" and "m_t" keys must match the ones onCreateLoader reads.
				arguments.putInt("m_s", mailSubject);
				arguments.putString("m_t", mailedText);

				loaderManager.initLoader(LOADER_ID, arguments, this);
			}

			eventConsumed = true;
			break;
		default:
			eventConsumed = super.onOptionsItemSelected(item);
		}

		return eventConsumed;
	}

	@Override
	public void onLowMemory() 
	{
		super.onLowMemory();
		progressDialog = null;
	}

	@Override
	public Loader<Integer> onCreateLoader(int id, Bundle args) 
	{
		// This is only reached from a send, so args carries the keys put in onOptionsItemSelected.
		final int mailSubject = args.getInt("m_s");
		
		final String mailedText = args.getString("m_t");
		
		Loader<Integer> loader = new BaseLoader<Integer>(activity)
		{
			@Override
			public Integer loadInBackground() 
			{
				List<Pair<String, String>> urlParameters = new ArrayList<Pair<String, String>>();
				urlParameters.add(new Pair<String, String>("m_s", "" + mailSubject));
				urlParameters.add(new Pair<String, String>("m_t", mailedText));
				
				HttpRequestHelper httpRequestHelper = new HttpRequestHelper();

				JSONObject jsonResponse = httpRequestHelper.makeHttpRequest("mail_to_developers.php", "GET", urlParameters);

				// Stays -1 when there is no JSON response or it has no integer "s_r_c".
				// onLoadFinished then treats it like any nonzero code, as a failure.
				int serverResponseCode = -1;

				if (jsonResponse != null)
				{
					try
					{
						serverResponseCode = jsonResponse.getInt("s_r_c");
					}
					catch (JSONException exception)
					{
						exception.printStackTrace();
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
		dismissProgressDialog();
		
		// Only a server code of 0 counts as success; for example, -1 from a failed request shows
		// the network error toast.
		if (serverResponseCode == 0)
		{
			mailedTextInput.setText("");
			
			Toast.makeText(activity, R.string.mailed_text_sending_success, Toast.LENGTH_LONG).show();

			// The pop waits 4 * 1000 = 4000 ms, which gives the long success toast time to be seen
			// first.
			handler.postDelayed(new Runnable() 
			{
				@Override
				public void run() 
				{
					// The user may have left the screen while the toast was shown
					if (isAdded())
					{
						getFragmentManager().popBackStack();
					}
				}
			}, 4 * 1000);
		}
		else 
		{
			NetworkErrorToast.make(activity).show();
		}

		// Without this, the next initLoader with the same id would reuse this finished loader and
		// hand back its old result instead of sending again.
		loaderManager.destroyLoader(LOADER_ID);
	}

	@Override
	public void onLoaderReset(Loader<Integer> loader) 
	{
		
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
	{
		int tipId = 0;
		
		switch (position)
		{
		case 0:
			tipId = R.string.message_must_contain_important_message;
			break;
		case 1:
			tipId = R.string.message_must_contain_problem_description;
			break;
		case 2:
			tipId = R.string.message_must_contain_proposal_description;
			break;
		case 3:
			tipId = R.string.message_must_contain_thanks_message;
			break;
		}
		
		// Each of the four spinner positions has its own hint text.
		mailedTextTip.setText(tipId);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {}
	
	private void showProgressDialog()
	{
		if (progressDialog == null)
		{
			progressDialog = new ProgressDialogFragment();
		}

		progressDialog.show(getFragmentManager(), "progress");
	}

	private void dismissProgressDialog()
	{
		if (progressDialog == null)
		{
			// Falls back to the dialog already in the fragment manager when the field was cleared,
			// for example by onLowMemory.
			progressDialog = (ProgressDialogFragment) getFragmentManager().findFragmentByTag("progress");
		}

		// The dismissal is posted rather than run at once, so it happens after the current loader
		// callback has returned.
		handler.post(new Runnable() 
		{
			@Override
			public void run() 
			{
				progressDialog.dismiss();	
			}
		});
	}
}
