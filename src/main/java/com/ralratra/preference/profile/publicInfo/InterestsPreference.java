/*
 * Lets the authorized user edit their list of interest ids in a dialog and sends the changes to a
 * remote service. Taps in the dialog only stage changes in toBeAddedInterests and
 * toBeRemovedInterests. The positive button starts the LOADER_ID loader, which sends additions and
 * then removals. onLoadFinished applies each part that succeeded to the local user and saves it.
 * The search field lists the keywords of every meeting activity, and each row loads its icon
 * through a loader whose id is that activity's id. The staged lists survive state saving through
 * SavedState, and the summary is filled in only after the first layout.
 */
package com.ralratra.preference.profile.publicInfo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralratra.R;
import com.ralratra.concurrent.BaseLoader;
import com.ralratra.helper.web.HttpRequestHelper;
import com.ralratra.primaryObject.MeetingActivity;
import com.ralratra.primaryObject.User;
import com.ralratra.provider.AuthorizationInformationProvider;
import com.ralratra.provider.meeting.meta.meetingActivity.MeetingActivitiesIconsProvider;
import com.ralratra.provider.meeting.meta.meetingActivity.MeetingActivitiesProvider;
import com.ralratra.provider.user.UsersProvider;
import com.ralratra.util.StringUtils;
import com.ralratra.util.ViewUtils;
import com.ralratra.view.FlowLayout;
import com.ralratra.view.animation.ViewExpander;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog preference to change the interests of the authorized user.
 */
public class InterestsPreference extends DialogPreference implements View.OnClickListener,
		ViewTreeObserver.OnGlobalLayoutListener {
	/**
	 * Set in showDialog and used later by the update callbacks and onUpdateUserBasicInformation,
	 * so those must not run before a dialog has been shown.
	 */
	private AlertDialog alertDialog;
	
	private LoaderManager loaderManager;
	/**
	 * Receives the result of the LOADER_ID update loader. It is passed again when showDialog
	 * reattaches to an update that is still running.
	 */
	private LoaderListener loaderListener;
	/**
	 * This is the id of the update loader in the activity's shared LoaderManager. Each profile
	 * preference has its own negative id there, apart from the icon loaders' activity ids.
	 */
	private final int LOADER_ID = -4;
	
	/**
	 * One instance serves every icon loader; each loader's id is the meeting activity id it loads.
	 */
	private MeetingActivityIconGettingLoaderListener meetingActivityIconGettingLoaderListener;
	
	/**
	 * Ids added in the dialog but not yet sent. onClick keeps out duplicates and ids the user
	 * already has.
	 */
	private List<Integer> toBeAddedInterests;
	/**
	 * Ids of existing interests removed in the dialog but not yet sent. While an id is listed
	 * here, onBindDialogView leaves out its label.
	 */
	private List<Integer> toBeRemovedInterests;
	/**
	 * Maps a meeting activity id to the suggestion row currently showing it, so an icon that
	 * arrives late can find its row. The map is created anew on each onBindDialogView.
	 */
	private Map<Integer, View> interestItems;
	
	private TextView summaryView;
	
	private AutoCompleteTextView interestSearchingInput;
	private ProgressBar profileEditingProgress;
	private TextView profileEditingErrorLabel;
	private FlowLayout interestsHolder;
	
	/**
	 * init casts the context to this type, so the preference only works when inflated with a
	 * FragmentActivity context.
	 */
	private FragmentActivity activity;
	
	/**
	 * Read once in init. Later changes to the authorization are not seen by this instance.
	 */
	private User authorizedUser;
	private String authorizationToken;
	
	private MeetingActivitiesProvider meetingActivitiesProvider;
	private MeetingActivitiesIconsProvider meetingActivitiesIconsProvider;
	
	/**
	 * The loader callbacks for getting the meeting activity icons.
	 */
	private class MeetingActivityIconGettingLoaderListener
	implements LoaderManager.LoaderCallbacks<Pair<Integer, Bitmap>> {
		@Override
		public Loader<Pair<Integer, Bitmap>> onCreateLoader(final int id, Bundle args) {
			// The id given to initLoader is the meeting activity id. For example, initLoader(7,
			// ...) yields a Pair of 7 and the icon for 7.
			Loader<Pair<Integer, Bitmap>> loader = new BaseLoader<Pair<Integer, Bitmap>>(activity) {
				@Override
				public Pair<Integer, Bitmap> loadInBackground() {
					int meetingActivityId = id;
					
					Bitmap meetingActivityIcon = meetingActivitiesIconsProvider.get(meetingActivityId);
					
					return new Pair<Integer, Bitmap>(meetingActivityId, meetingActivityIcon);
				}
			};
			
			return loader;
		}
		
		@Override
		public void onLoadFinished(Loader<Pair<Integer, Bitmap>> loader, Pair<Integer, Bitmap> data) {
			// Destroying the finished loader means the next getView for this id starts a new load
			// instead of reusing this one.
			loaderManager.destroyLoader(loader.getId());
			
			// Rows are only touched while the suggestion popup shows. interestItems holds the row
			// last bound to each id by getView, if that row was not recycled for another id since.
			if (interestSearchingInput.isPopupShowing() && interestItems.get(data.first) != null) {
				View interestItem = interestItems.get(data.first);
				
				ProgressBar meetingActivityIconLoader =
						(ProgressBar) interestItem.findViewById(R.id.meeting_activity_icon_loader_holder);
				meetingActivityIconLoader.setVisibility(View.GONE);
				
				ImageView meetingActivityIconView =
						(ImageView) interestItem.findViewById(R.id.meeting_activity_icon);
				meetingActivityIconView.setImageBitmap(data.second);
			}
		}
		
		@Override
		public void onLoaderReset(Loader<Pair<Integer, Bitmap>> loader) {
			
		}
	}
	
	/**
	 * The loader callbacks.
	 */
	private class LoaderListener implements LoaderManager.LoaderCallbacks<Void> {
		/**
		 * Written by the update loader's background work and read in onLoadFinished, because the
		 * loader itself returns nothing.
		 */
		private boolean interestsAddedRemotely;
		private boolean interestsRemovedRemotely;
		
		@Override
		public Loader<Void> onCreateLoader(int id, Bundle args) {
			Loader<Void> loader = new BaseLoader<Void>(activity) {
				@Override
				public Void loadInBackground() {
					HttpRequestHelper httpRequestHelper = new HttpRequestHelper();
					// Reset at the start of every run so that a retry never reuses the results of
					// an earlier attempt.
					interestsAddedRemotely = false;
					interestsRemovedRemotely = false;
					
					// With nothing to add, no request is made and the flag stays false.
					// onLoadFinished does not check the flag for an empty list.
					if (!toBeAddedInterests.isEmpty()) {
						List<Pair<String, String>> urlParameters = new ArrayList<Pair<String, String>>();
						urlParameters.add(new Pair<String, String>("a_u_i", "" + authorizedUser.getId()));
						urlParameters.add(new Pair<String, String>("a_t", authorizationToken));
						urlParameters.add(new Pair<String, String>("u_int", StringUtils.toCSV(toBeAddedInterests)));
						
						// A null result is handled below and counts as failure.
						JSONObject jsonObject =
								httpRequestHelper.makeHttpRequest("add_user_interests.php", "GET", urlParameters);
						
						if (jsonObject != null) {
							try {
								// Only a result code of 0 counts as success. A null response or a
								// JSON error leaves the flag false.
								interestsAddedRemotely = jsonObject.getInt("s_r_c") == 0 ? true : false;
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					// Removals are sent whether or not the additions succeeded, and each has its
					// own result flag.
					if (!toBeRemovedInterests.isEmpty()) {
						List<Pair<String, String>> urlParameters = new ArrayList<Pair<String, String>>();
						urlParameters.add(new Pair<String, String>("a_u_i", "" + authorizedUser.getId()));
						urlParameters.add(new Pair<String, String>("a_t", authorizationToken));
						urlParameters.add(new Pair<String, String>("u_int", StringUtils.toCSV(toBeRemovedInterests)));
						
						JSONObject jsonObject =
								httpRequestHelper.makeHttpRequest("remove_user_interests.php", "GET", urlParameters);
						
						if (jsonObject != null) {
							try {
								// Same rule as for additions: only a result code of 0 sets the
								// flag.
								interestsRemovedRemotely = jsonObject.getInt("s_r_c") == 0 ? true : false;
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					
					// The outcome is passed through the two flags, not through the return value.
					return null;
				}
			};
			
			return loader;
		}
		
		@Override
		public void onLoadFinished(Loader<Void> loader, Void data) {
			// Destroying the loader lets a later positive click start a fresh request. It also
			// makes showDialog's getLoader return null, so a reopened dialog does not act as if an
			// update were running.
			loaderManager.destroyLoader(LOADER_ID);
			
			boolean errorOccurred = false;
			
			// Local user data changes only after the matching remote call succeeded. Additions and
			// removals are judged separately, so one may be applied while the other reports an
			// error. An applied list is emptied, so a retry sends only what failed.
			if (!toBeAddedInterests.isEmpty()) {
				if (interestsAddedRemotely) {
					// Add them locally too if they had been added to remote database
					List<Integer> interests = authorizedUser.getInterests();
					for (int toBeAddedInterest: toBeAddedInterests) {
						interests.add(toBeAddedInterest);
					}
					toBeAddedInterests.clear();
					UsersProvider usersProvider = UsersProvider.getInstance(activity);
					usersProvider.update(authorizedUser);
				} else {
					errorOccurred = true;
				}
			}
			if (!toBeRemovedInterests.isEmpty()) {
				if (interestsRemovedRemotely) {
					// Remove them locally too if they had been removed from remote database
					List<Integer> interests = authorizedUser.getInterests();
					for (int toBeRemovedInterest: toBeRemovedInterests) {
						// The cast makes this List.remove(Object), which removes the value.
						// Without it, removing id 5 from [5, 9] would try to remove index 5
						// instead of leaving [9].
						interests.remove((Integer) toBeRemovedInterest);
					}
					toBeRemovedInterests.clear();
					UsersProvider usersProvider = UsersProvider.getInstance(activity);
					usersProvider.update(authorizedUser);
				} else {
					errorOccurred = true;
				}
			}
			
			// Re-enable the content
			ViewGroup contentView = (ViewGroup) alertDialog.findViewById(android.R.id.content);
			ViewUtils.enableViewGroup(contentView, true);
			profileEditingProgress.setVisibility(View.GONE);
			
			// On failure the dialog stays open with the message, and the staged lists still hold
			// only the parts that failed.
			if (errorOccurred) {
				profileEditingErrorLabel.setVisibility(View.VISIBLE);
				profileEditingErrorLabel.setText(R.string.error_occurred);
			} else {
				// The summary is refreshed before dismissing. Dismissal then runs onDismiss, which
				// clears the staged lists.
				setSummary();
				alertDialog.dismiss();
			}
		}
		
		@Override
		public void onLoaderReset(Loader<Void> loader) {
			
		}
	}
	
	/**
	 * Both constructors call init, so every instance has its providers, listeners and empty staged
	 * lists before it is bound.
	 */
	public InterestsPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init();
	}
	
	public InterestsPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init();
	}
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		
		summaryView = (TextView) view.findViewById(android.R.id.summary);
		if (getSummary() == null) {
			// Add a global layout listener to the summary view
			ViewTreeObserver viewTreeObserver = summaryView.getViewTreeObserver();
			viewTreeObserver.addOnGlobalLayoutListener(this);
		}
	}
	
	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		
		// The search suggestions are the keywords of all meeting activities, not only the user's
		// interests.
		List<String> meetingActivityKeywords = new ArrayList<String>();
		for (MeetingActivity meetingActivity: meetingActivitiesProvider.getAll()) {
			meetingActivityKeywords.add(meetingActivity.getKeyword());
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>
		(activity, R.layout.meeting_activity_item, meetingActivityKeywords) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View interestItem;
				// A row is reused when convertView is given. Otherwise a new one is inflated.
				if (convertView == null) {
					LayoutInflater layoutInflater = LayoutInflater.from(activity);
					interestItem = layoutInflater.inflate(R.layout.meeting_activity_item, parent, false);
				} else {
					interestItem = convertView;
				}
				
				final String meetingActivityKeyword = getItem(position);
				
				// The row's keyword is looked up again to get the id used as the icon loader id.
				MeetingActivity meetingActivity = meetingActivitiesProvider.get(meetingActivityKeyword);
				final int meetingActivityId = meetingActivity.getId();
				// A recycled row no longer belongs to the activity it was last bound to.
				interestItems.values().remove(interestItem);
				// From now on, icon results for this id go to this row.
				interestItems.put(meetingActivityId, interestItem);
				
				TextView meetingActivityKeywordLabel =
						(TextView) interestItem.findViewById(R.id.meeting_activity_name_label);
				meetingActivityKeywordLabel.setText(meetingActivityKeyword);
				
				// initLoader reuses a loader with this id that is still loading. Rebinding the
				// same row therefore does not start a second load, and a finished loader has
				// already been destroyed.
				loaderManager.initLoader(meetingActivityId, null, meetingActivityIconGettingLoaderListener);
				
				return interestItem;
			}
		};
		
		interestSearchingInput =
				(AutoCompleteTextView) view.findViewById(R.id.interest_searching_input);
		// A threshold of 1 shows suggestions after the first typed character.
		interestSearchingInput.setThreshold(1);
		interestSearchingInput.setAdapter(adapter);
		
		// getView only runs once the popup shows, after this method returns, so creating the map
		// here is early enough.
		interestItems = new HashMap<Integer, View>();
		
		profileEditingProgress = (ProgressBar) view.findViewById(R.id.public_info_editing_progress);
		profileEditingErrorLabel = (TextView) view.findViewById(R.id.public_info_editing_error_label);
		
		interestsHolder = (FlowLayout) view.findViewById(R.id.interests_holder);
		
		ImageButton addInterestButton = (ImageButton) view.findViewById(R.id.add_interest_button);
		addInterestButton.setOnClickListener(this);
		
		// Labels show the pending state: current interests without staged removals, followed by
		// staged additions. A dialog rebuilt after a state restore therefore shows the unsent
		// edits.
		List<Integer> userInterests = authorizedUser.getInterests();
		for (int interest: userInterests) {
			if (!toBeRemovedInterests.contains(interest)) {
				addInterestLabel(interest);
			}
		}
		for (int interest: toBeAddedInterests) {
			addInterestLabel(interest);
		}
	}
	
	@Override
	protected void showDialog(Bundle state) {
		// Buttons are available only after super.showDialog has shown the dialog.
		super.showDialog(state);
		
		alertDialog = (AlertDialog) getDialog();
		// The positive button's own listener is set so that a click can start an update without
		// closing the dialog.
		Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		// Replaces the default listener, which would dismiss the dialog
		positiveButton.setOnClickListener(this);
		
		// Retrieve and attach to the loader
		Loader<Void> loader = loaderManager.getLoader(LOADER_ID);
		// An existing loader means an update was running when the dialog was rebuilt. The content
		// is disabled again and the callbacks are reattached, and initLoader delivers the result
		// if the update has already finished.
		if (loader != null) {
			onUpdateUserBasicInformation();
			loaderManager.initLoader(LOADER_ID, null, loaderListener);
		}
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Clearing here throws away unsent edits whenever the dialog closes, whether by cancel or
		// after a successful update.
		super.onDismiss(dialog);
		
		toBeAddedInterests.clear();
		toBeRemovedInterests.clear();
	}
	
	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		InterestsPreference.SavedState savedState = new InterestsPreference.SavedState(superState);
		
		// The staged lists are copied into int arrays so that SavedState can write them to a
		// Parcel.
		int toBeAddedInterestsCount = toBeAddedInterests.size();
		savedState.toBeAddedInterests = new int[toBeAddedInterestsCount];
		int i;
		for (i = 0; i < toBeAddedInterestsCount; i++) {
			savedState.toBeAddedInterests[i] = toBeAddedInterests.get(i);
		}
		
		int toBeRemovedInterestsCount = toBeRemovedInterests.size();
		savedState.toBeRemovedInterests = new int[toBeRemovedInterestsCount];
		for (i = 0; i < toBeRemovedInterestsCount; i++) {
			savedState.toBeRemovedInterests[i] = toBeRemovedInterests.get(i);
		}
		
		return savedState;
	}
	
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		InterestsPreference.SavedState savedState = (InterestsPreference.SavedState) state;
		
		// The staged lists are filled before super runs. If super shows the dialog again,
		// onBindDialogView can then draw the pending labels.
		for (int toBeAddedInterest: savedState.toBeAddedInterests) {
			toBeAddedInterests.add(toBeAddedInterest);
		}
		for (int toBeRemovedInterest: savedState.toBeRemovedInterests) {
			toBeRemovedInterests.add(toBeRemovedInterest);
		}
		
		super.onRestoreInstanceState(savedState.getSuperState());
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.add_interest_button:
				// The typed text must match a known keyword. If the provider finds no activity,
				// the click changes nothing.
				String humanReadableInterest = interestSearchingInput.getText().toString();
				MeetingActivity meetingActivity = meetingActivitiesProvider.get(humanReadableInterest);
				if (meetingActivity != null) {
					int meetingActivityId = meetingActivity.getId();
					List<Integer> interests = authorizedUser.getInterests();
					
					// Add if necessary; an interest removed before confirming is just restored
					if (toBeRemovedInterests.remove((Integer) meetingActivityId)) {
						addInterestLabel(meetingActivityId);
						interestSearchingInput.setText("");
					} else if (!interests.contains(meetingActivityId) &&
							!toBeAddedInterests.contains(meetingActivityId)) {
						addInterestLabel(meetingActivityId);
						// Add the interest for later adding in remote database
						toBeAddedInterests.add(meetingActivityId);
						
						interestSearchingInput.setText("");
					}
				}
				
				break;
			// button1 is the positive button. With nothing staged, the click does nothing and the
			// dialog stays open, because the dismissing listener was replaced.
			case android.R.id.button1:
				if (!toBeAddedInterests.isEmpty() || !toBeRemovedInterests.isEmpty()) {
					// The content is disabled before the request starts so that the lists cannot
					// change while it is sent.
					onUpdateUserBasicInformation();
					loaderManager.initLoader(LOADER_ID, null, loaderListener);
				}
				
				break;
		}
	}
	
	@Override
	public void onGlobalLayout() {
		ViewTreeObserver viewTreeObserver = summaryView.getViewTreeObserver();
		// The listener is removed first so that the summary is computed only once per bind.
		viewTreeObserver.removeGlobalOnLayoutListener(this);
		
		setSummary();
	}
	
	/**
	 * Adds the corresponding interest label to the interests holder with the given id.
	 * 
	 * @param interestId: The interest id. 
	 */
	private void addInterestLabel(final int interestId) {
		LayoutInflater layoutInflater = LayoutInflater.from(activity);
		// The view is inflated without attaching, with the holder as parent for layout params, and
		// is added at the end of this method.
		View interestItem = layoutInflater.inflate(R.layout.interest_item, interestsHolder, false);
		
		MeetingActivity meetingActivity = meetingActivitiesProvider.get(interestId);
		
		TextView interestLabel = (TextView) interestItem.findViewById(R.id.interest_label);
		interestLabel.setText(meetingActivity.getKeyword());
		
		// The label's view id is the interest id.
		interestItem.setId(interestId);
		
		View interestRemover = interestItem.findViewById(R.id.interest_remover);
		interestRemover.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Remove if necessary
				if (toBeAddedInterests.contains(interestId)) {
					toBeAddedInterests.remove((Integer) interestId);
				} else {
					toBeRemovedInterests.add(interestId);
				}
				
				// The remover's parent is taken as the label's root view, and that view is removed
				// from the holder.
				RelativeLayout interestView = (RelativeLayout) view.getParent();
				interestsHolder.removeView(interestView);
			}
		});
		
		interestsHolder.addView(interestItem);
	}
	
	/**
	 * Initializes the view and the fields.
	 */
	private void init() {
		// The interests are not saved in SharedPreferences; they are updated directly in the user information.
		setPersistent(false);
		
		setDialogLayoutResource(R.layout.interests);
		
		// The same activity provides the loader manager, the inflater and the providers.
		activity = (FragmentActivity) getContext();
		
		// This LoaderManager belongs to the activity, so icon ids and LOADER_ID must not clash
		// with other loaders there.
		loaderManager = activity.getSupportLoaderManager();
		
		loaderListener = new LoaderListener();
		
		meetingActivityIconGettingLoaderListener = new MeetingActivityIconGettingLoaderListener();
		
		AuthorizationInformationProvider authorizationInformationProvider =
				AuthorizationInformationProvider.getInstance(activity);
		// The user and token are used for both the request parameters and the local update.
		authorizedUser = authorizationInformationProvider.getAuthorizedUser();
		authorizationToken = authorizationInformationProvider.getAuthorizationToken();
		
		toBeAddedInterests = new ArrayList<Integer>();
		toBeRemovedInterests = new ArrayList<Integer>();
		
		meetingActivitiesProvider = MeetingActivitiesProvider.getInstance(activity);
		meetingActivitiesIconsProvider = MeetingActivitiesIconsProvider.getInstance(activity);
	}
	
	/**
	 * Sets the interests of the authorized user as the preference summary.
	 */
	private void setSummary() {
		List<Integer> interests = authorizedUser.getInterests();
		
		// An empty interest list shows the none string without measuring anything.
		if (interests.isEmpty()) {
			setSummary(R.string.none);
		} else {
			// Before layout this width would be 0, which is why onBindView puts off the first call
			// until after layout.
			float textWidth = ((View) summaryView.getParent()).getMeasuredWidth();
			List<String> readableInterestsList = new ArrayList<String>();
			for (int interest: interests) {
				MeetingActivity meetingActivity = meetingActivitiesProvider.get(interest);
				readableInterestsList.add(meetingActivity.getKeyword());
			}
			String oneMore = activity.getString(R.string.one_more);
			String more = activity.getString(R.string.more);
			// commaEllipsize keeps as many comma-separated keywords as fit in the width and
			// replaces the rest with the one-more or more text.
			CharSequence readableInterests =
					TextUtils.commaEllipsize(StringUtils.toCSV(readableInterestsList),
							summaryView.getPaint(), textWidth, oneMore, more);
			
			setSummary(readableInterests);
		}
	}
	
	/**
	 * Called whenever user information is to be updated remotely.
	 * Essentially, it just disables the dialog content.
	 */
	private void onUpdateUserBasicInformation() {
		// Called before starting an update and again when reattaching to one. onLoadFinished
		// undoes the disabling.
		ViewGroup contentView = (ViewGroup) alertDialog.findViewById(android.R.id.content);
		ViewUtils.enableViewGroup(contentView, false);
		profileEditingProgress.setVisibility(View.VISIBLE);
		
		String actionErrorText = profileEditingErrorLabel.getText().toString();
		// Expand the progress if there were no error
		if (actionErrorText.isEmpty()) {
			Resources resources = activity.getResources();
			
			ViewExpander viewExpander = new ViewExpander(profileEditingProgress, null);
			viewExpander.expandVertically(resources.getInteger(android.R.integer.config_mediumAnimTime), ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		
		profileEditingErrorLabel.setVisibility(View.GONE);
		profileEditingErrorLabel.setText("");
	}
	
	/**
	 * Holds the staged lists as int arrays. The Parcel constructor reads them in the same order
	 * writeToParcel writes them, additions first.
	 */
	private static class SavedState extends Preference.BaseSavedState {
		private int[] toBeAddedInterests;
		private int[] toBeRemovedInterests;
		
		public SavedState(Parcelable superState) {
			super(superState);
		}
		
		public SavedState(Parcel source) {
			super(source);
			toBeAddedInterests = source.createIntArray();
			toBeRemovedInterests = source.createIntArray();
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			
			dest.writeIntArray(toBeAddedInterests);
			dest.writeIntArray(toBeRemovedInterests);
		}
		
		/**
		 * Parcelable needs this creator to rebuild a SavedState from a Parcel through the Parcel
		 * constructor.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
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
