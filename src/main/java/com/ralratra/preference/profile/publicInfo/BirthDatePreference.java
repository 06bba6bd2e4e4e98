/*
 * Lets the signed-in user pick a new birth date in a dialog and saves it on the server, then in
 * the local user record. The authorized user and token are read once when the preference is built;
 * that user seeds the picker and the summary. A click formats the picked date into
 * userNewBirthDate, which a background loader sends by GET. The callback either stores the date
 * locally and refreshes the summary or shows an error. The pending date is kept in the
 * preference's saved state.
 */
package com.ralratra.preference.profile.publicInfo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.util.Pair;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralratra.R;
import com.ralratra.concurrent.BaseLoader;
import com.ralratra.helper.web.HttpRequestHelper;
import com.ralratra.primaryObject.User;
import com.ralratra.provider.AuthorizationInformationProvider;
import com.ralratra.provider.user.UsersProvider;
import com.ralratra.util.TimeUtils;
import com.ralratra.util.ViewUtils;
import com.ralratra.view.animation.ViewExpander;
import com.ralratra.view.style.DatePickerStylist;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BirthDatePreference extends DialogPreference implements
		View.OnClickListener {
	/**
	 * Distinct from the password preference's id (-6) within the same LoaderManager.
	 */
	private final int LOADER_ID = -3;
	private FragmentActivity activity;
	private LoaderManager loaderManager;
	private LoaderListener loaderListener;
	private AlertDialog alertDialog;
	private DatePicker datePicker;
	private ProgressBar profileEditingProgress;
	private TextView profileEditingErrorLabel;
	// Authorization data
	private String authorizationToken;
	/**
	 * Read once in init, so later changes to the stored user are only seen through this same
	 * object.
	 */
	private User authorizedUser;

	/**
	 * Set on each click, then read by the background request and by the success callback. It is
	 * also kept across instance-state saves.
	 */
	private String userNewBirthDate;

	public BirthDatePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public BirthDatePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		datePicker = (DatePicker) view.findViewById(R.id.birth_date_picker);

		DatePickerStylist datePickerStylist = new DatePickerStylist(activity, datePicker);
		datePickerStylist.style();

		// The age limits are applied first, then the picker is moved to the user's stored birth
		// date.
		setDateLimits();
		setDefaultDate();

		// Get dialog content view reference.
		profileEditingProgress = (ProgressBar) view
				.findViewById(R.id.profile_editing_progress);
		profileEditingErrorLabel = (TextView) view
				.findViewById(R.id.profile_editing_error_label);
	}

	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);

		alertDialog = (AlertDialog) getDialog();
		Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		positiveButton.setOnClickListener(this);

		// Initialize loader
		// If loader was initialized in previous call then initialize it again
		Loader<Integer> loader = loaderManager.getLoader(LOADER_ID);
		if (loader != null) {
			onUpdateUserBasicInformation();
			loaderManager.initLoader(LOADER_ID, null, loaderListener);
		}
	}

	/**
	 * Adds the picked date after the base state so that it can be rebuilt after a configuration
	 * change.
	 */
	@Override
	protected Parcelable onSaveInstanceState() {
		// Save the instance state so that it will survive screen orientation
		// changes and other events that may temporarily destroy it
		final Parcelable superState = super.onSaveInstanceState();

		// Create instance of custom BaseSavedState
		final SavedState savedPreferenceState = new SavedState(superState);
		// Save preference selected date
		savedPreferenceState.userNewBirthDate = userNewBirthDate;

		return savedPreferenceState;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// The cast assumes the state came from onSaveInstanceState above.
		final SavedState savedState = (SavedState) state;

		userNewBirthDate = savedState.userNewBirthDate;

		super.onRestoreInstanceState(savedState.getSuperState());
	}

	@Override
	public void onClick(View view) {
		int birthYear = datePicker.getYear();
		// For example, the picker reports March as 2, so it becomes 3 here.
		int birthMonth = datePicker.getMonth() + 1; // += 1 because android DatePicker are numerating months from zero
		int birthDay = datePicker.getDayOfMonth();
		userNewBirthDate = TimeUtils.toYYYYMMDD(birthYear, birthMonth,
				birthDay, "-");

		// Check if birth date has changed
		if (!authorizedUser.getBirthDate().equals(userNewBirthDate)) {
			onUpdateUserBasicInformation();
			loaderManager.initLoader(LOADER_ID, null, loaderListener);
		}
	}

	/**
	 * The oldest allowed age gives the earliest selectable day, and the youngest allowed age gives
	 * the latest. With a minimum age of 18, the last selectable day is exactly 18 years before
	 * today.
	 */
	private void setDateLimits() {
		Resources resources = activity.getResources();
		int userMinAge = resources.getInteger(R.integer.user_min_age);
		int userMaxAge = resources.getInteger(R.integer.user_max_age);

		Calendar minAgeCalendar = Calendar.getInstance();
		minAgeCalendar.add(Calendar.YEAR, -userMinAge);

		Calendar maxAgeCalendar = Calendar.getInstance();
		maxAgeCalendar.add(Calendar.YEAR, -userMaxAge);

		datePicker.setMinDate(maxAgeCalendar.getTimeInMillis());
		datePicker.setMaxDate(minAgeCalendar.getTimeInMillis());
	}

	/**
	 * Parses the stored "-"-separated date and converts its 1-based month back to the picker's
	 * 0-based month.
	 */
	private void setDefaultDate() {
		String birthDate = authorizedUser.getBirthDate();
		int year = TimeUtils.getYear(birthDate, "-");
		int month = TimeUtils.getMonth(birthDate, "-");
		int day = TimeUtils.getDay(birthDate, "-");
		datePicker.updateDate(year, month - 1, day); // Android DatePicker class are numerating months starting with zero
	}

	private void init() {
		setPersistent(false);
		setDialogLayoutResource(R.layout.dialog_preference_date_picker);

		activity = (FragmentActivity) getContext();
		loaderManager = activity.getSupportLoaderManager();
		loaderListener = new LoaderListener();

		// Get authorization data
		AuthorizationInformationProvider authorizationInformationProvider = AuthorizationInformationProvider.getInstance(activity);
		authorizedUser = authorizationInformationProvider.getAuthorizedUser();
		authorizationToken = authorizationInformationProvider.getAuthorizationToken();

		setSummary();
	}

	private void setSummary() {
		String birthDate = authorizedUser.getBirthDate();
		setSummary(birthDate);
	}

	private void onUpdateUserBasicInformation() {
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
			Loader<Integer> loader = new BaseLoader<Integer>(activity) {
				@Override
				public Integer loadInBackground() {
					List<Pair<String, String>> urlParameters = new ArrayList<>();
					// The request identifies the user by id and token and carries the new date
					// formatted in onClick.
					urlParameters.add(new Pair<>("a_u_i", ""
							+ authorizedUser.getId()));
					urlParameters.add(new Pair<>("a_t",
							authorizationToken));
					urlParameters.add(new Pair<>("u_b_d",
							userNewBirthDate));

					HttpRequestHelper httpRequestHelper = new HttpRequestHelper();
					JSONObject json = httpRequestHelper.makeHttpRequest("update_user_basic_information.php", "GET", urlParameters);

					// Stays -1 when the response is missing or has no "s_r_c" field.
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
			// Destroyed so that a later click creates a new loader that reads the then-current
			// userNewBirthDate.
			loaderManager.destroyLoader(LOADER_ID);

			ViewGroup contentView = (ViewGroup) alertDialog
					.findViewById(android.R.id.content);
			ViewUtils.enableViewGroup(contentView, true);
			profileEditingProgress.setVisibility(View.GONE);
			// Only code 0 updates the in-memory user, persists it through UsersProvider and
			// refreshes the summary before closing. Any other code leaves the stored date
			// untouched.
			if (serverResponseCode == 0) {
				authorizedUser.setBirthDate(userNewBirthDate);
				UsersProvider usersProvider = UsersProvider.getInstance(activity);
				usersProvider.update(authorizedUser);

				setSummary();
				alertDialog.dismiss();
			} else {
				profileEditingErrorLabel.setVisibility(View.VISIBLE);
				profileEditingErrorLabel
						.setText(R.string.server_error_message);
			}
		}

		@Override
		public void onLoaderReset(Loader<Integer> loader) {

		}

	}

	/**
	 * Parcelable holder for the pending birth date. It lets the value survive while the
	 * preference's host is destroyed and recreated.
	 */
	private static class SavedState extends Preference.BaseSavedState {
		// Standard creator object using an instance of this class
		public static final Parcelable.Creator<SavedState> CREATOR =
				new Parcelable.Creator<SavedState>() {

					public SavedState createFromParcel(Parcel in) {
						return new SavedState(in);
					}

					public SavedState[] newArray(int size) {
						return new SavedState[size];
					}
				};

		// Member that holds the setting's value
		private String userNewBirthDate;

		/**
		 * Must read fields in the same order writeToParcel writes them: base state first, then the
		 * date string.
		 */
		public SavedState(Parcel source) {
			super(source);

			// Get the current preference's value
			userNewBirthDate = source.readString();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);

			// Write the preference's value
			dest.writeString(userNewBirthDate);
		}

		public SavedState(Parcelable superState) {
			super(superState);
		}
	}

}
