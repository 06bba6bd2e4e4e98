/*
 * Shows the meetings passed in the arguments as swipeable pages, one per meeting, and reports each
 * page that comes into view to a listener taken from the target fragment. Each page is filled at
 * once from its Meeting object, while its place text and creator name come from background loaders
 * whose results are matched back to pages through view ids equal to meeting ids. The place loader
 * turns coordinates into an address or, failing that, into a distance from the user's location.
 * When that location is not yet known, a location listener re-runs the place loaders for the
 * visible pages once a fix arrives. Tapping a place opens a review dialog and tapping a creator
 * opens that user's profile.
 */
package com.ralratra.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralratra.R;
import com.ralratra.concurrent.BaseLoader;
import com.ralratra.dialog.MeetingPlaceReviewDialog;
import com.ralratra.main.MainActivity;
import com.ralratra.primaryObject.Meeting;
import com.ralratra.primaryObject.MeetingActivity;
import com.ralratra.primaryObject.User;
import com.ralratra.provider.AddressProvider;
import com.ralratra.provider.AuthorizationInformationProvider;
import com.ralratra.provider.meeting.meta.CancelledMeetingsIdsProvider;
import com.ralratra.provider.meeting.meta.meetingActivity.MeetingActivitiesProvider;
import com.ralratra.provider.user.UsersProvider;
import com.ralratra.provider.user.location.AuthorizedUserLocationProvider;
import com.ralratra.util.DistanceUtils;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/*
	UI component representing detailed meeting view
*/
public class DetailedMeetingFragment extends Fragment implements DialogInterface.OnDismissListener,
		ViewPager.OnPageChangeListener, View.OnClickListener, LocationListener {
	// The target lives in MainFragment's child fragment manager while this screen is shown in
	// the activity's, which the support library refuses as a target, so the target is kept here.
	private Fragment targetFragment;

	@Override
	public void setTargetFragment(Fragment fragment, int requestCode) {
		// Does not call super, so the request code is dropped and the stored fragment is read back
		// only in onCreate to obtain the review listener.
		targetFragment = fragment;
	}

	/**
	 * Implemented by the target fragment; receives the id of each meeting whose page is selected.
	 */
	public interface OnMeetingReviewedListener {
		public void onMeetingReviewed(int meetingId);
	}

	/**
	 * Loads the text for a page's place label; loader ids are the negated meeting id, which keeps
	 * them apart from the user loaders keyed by submitter id and lets each result be routed back
	 * to its page.
	 */
	private class AddressResolvingLoaderListener implements LoaderManager.LoaderCallbacks<String> {
		@Override
		public Loader<String> onCreateLoader(int id, Bundle args) {
			final LatLng meetingPlace = args.getParcelable("m_p");
			Loader<String> loader = new BaseLoader<String>(activity) {
				@Override
				public String loadInBackground() {
					AddressProvider addressProvider = AddressProvider.getInstance(activity);
					// The list is read as country at index 0, locality at 1 and address line at 2.
					List<String> address = addressProvider.get(meetingPlace.latitude, meetingPlace.longitude);
					String addressText;
					if (address != null) {
						String addressLine = address.get(2);
						String locality = address.get(1);
						String countryName = address.get(0);
						// Null parts are skipped together with their separator, so parts "C", "L",
						// "A" give "A, L, C", while nulls for line and locality give just "C".
						StringBuilder addressTextBuilder = new StringBuilder();
						if (addressLine != null) {
							addressTextBuilder.append(addressLine);
							addressTextBuilder.append(',');
							addressTextBuilder.append(' ');
						}
						if (locality != null) {
							addressTextBuilder.append(locality);
							addressTextBuilder.append(',');
							addressTextBuilder.append(' ');
						}
						addressTextBuilder.append(countryName);
						addressText = addressTextBuilder.toString();
					} else {
						// With no address, the distance from the last known user position is shown
						// instead; with neither, null leaves the label as inflated until
						// onLocationChanged retries.
						if (userLocation != null) {
							double distance = DistanceUtils.calculateDistance(userLocation.getLatitude(),
									userLocation.getLongitude(), meetingPlace.latitude, meetingPlace.longitude);
							addressText = formatDistance(distance);
						} else {
							addressText = null;
						}
					}
					return addressText;
				}
			};
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<String> loader, String addressText) {
			// Destroyed at once so that a later initLoader with the same id, from a
			// re-instantiated page or a location update, starts a fresh load instead of handing
			// back this result.
			loaderManager.destroyLoader(loader.getId());
			if (addressText != null) {
				// Reverses the negation used as the id, e.g. loader -42 finds the page view with
				// id 42; a page the pager has since removed yields null and is skipped.
				int meetingId = -loader.getId();
				View meetingView = viewPager.findViewById(meetingId);
				if (meetingView != null) {
					TextView meetingPlaceLabel = (TextView) meetingView.findViewById(R.id.lblMeetingPlace);
					meetingPlaceLabel.setText(addressText);
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<String> loader) {

		}
	}

	/**
	 * Loads a meeting creator; the loader id is the submitter id, so pages sharing a submitter
	 * share one load and the result fills each of their labels.
	 */
	private class UserGettingLoaderListener implements LoaderManager.LoaderCallbacks<User> {
		@Override
		public Loader<User> onCreateLoader(int id, Bundle args) {
			final int userId = args.getInt("u_i");
			Loader<User> loader = new BaseLoader<User>(activity) {
				@Override
				public User loadInBackground() {
					UsersProvider usersProvider = UsersProvider.getInstance(activity);
					return usersProvider.get(userId);
				}
			};
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<User> loader, User user) {
			if (user != null) {
				// Only the current page and its neighbours are searched, since those are the pages
				// the pager keeps instantiated; one it has not built yet, or has let go, is skipped.
				for (int meetingId : getDisplayedMeetingsIds()) {
					Meeting meeting = getMeeting(meetingId);
					if (meeting.getSubmitterId() == user.getId()) {
						View meetingView = viewPager.findViewById(meetingId);
						if (meetingView != null) {
							TextView meetingCreatorLabel = (TextView) meetingView.findViewById(R.id.lblMeetingCreator);
							meetingCreatorLabel.setText(user.getName());
						}
					}
				}
			}
			// Destroyed even for a null user, so the same submitter can be fetched again when a
			// page is next built.
			loaderManager.destroyLoader(loader.getId());
		}

		@Override
		public void onLoaderReset(Loader<User> loader) {

		}
	}

	/**
	 * Builds one page per meeting in list order; each page view's id is set to its meeting id,
	 * which the loaders, onClick and onDismiss rely on to find it.
	 */
	private class CustomPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return toBeReviewedMeetings.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			return view.equals(o);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Meeting meeting = toBeReviewedMeetings.get(position);
			final int meetingId = meeting.getId();
			LayoutInflater inflater = LayoutInflater.from(activity);
			View view = inflater.inflate(R.layout.meeting_item, container, false);
			view.setId(meetingId);

			String[] meetingStatuses = getResources().getStringArray(R.array.meetingStatuses);
			CancelledMeetingsIdsProvider cancelledMeetingsIdsProvider = CancelledMeetingsIdsProvider.
					getInstance(activity);
			String meetingStatus;
			// A cancelled meeting shows status index 1 even if it has also expired; otherwise an
			// expired one shows index 2 and any other meeting index 0 of the status array.
			if (cancelledMeetingsIdsProvider.contains(meetingId)) {
				meetingStatus = meetingStatuses[1];
			} else {
				if (meeting.isExpired()) {
					meetingStatus = meetingStatuses[2];
				} else {
					meetingStatus = meetingStatuses[0];
				}
			}
			TextView meetingStatusLabel = (TextView) view.findViewById(R.id.lblMeetingStatus);
			meetingStatusLabel.setText(meetingStatus);

			TextView meetingActivityLabel = (TextView) view.findViewById(R.id.lblMeetingActivity);
			MeetingActivity meetingActivity = meetingActivitiesProvider.get(meeting.getActivityId());
			meetingActivityLabel.setText(meetingActivity.getKeyword());

			TextView meetingPlaceLabel = (TextView) view.findViewById(R.id.lblMeetingPlace);
			// The place label is underlined and clickable; its text comes from the address loader
			// started just below.
			meetingPlaceLabel.setOnClickListener(DetailedMeetingFragment.this);
			meetingPlaceLabel.setPaintFlags(meetingPlaceLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			LatLng meetingPlace = new LatLng(meeting.getPlaceLatitude(), meeting.getPlaceLongitude());
			Bundle arguments = new Bundle();
			arguments.putParcelable("m_p", meetingPlace);
			loaderManager.initLoader(-meetingId, arguments, addressResolvingLoaderListener);

			TextView meetingStartTimeLabel = (TextView) view.findViewById(R.id.lblMeetingStartTime);
			meetingStartTimeLabel.setText(formatDateTime(meeting.getStartTime()));

			TextView meetingDetailsLabel = (TextView) view.findViewById(R.id.lblMeetingDetails);
			meetingDetailsLabel.setText(meeting.getDetails());

			TextView meetingCreatorLabel = (TextView) view.findViewById(R.id.lblMeetingCreator);
			final int submitterId = meeting.getSubmitterId();
			// The user's own meetings get a fixed label with no click handler or lookup; others
			// get an underlined clickable label filled in later by the user loader.
			if (submitterId == authorizedUserId) {
				meetingCreatorLabel.setText(R.string.meURString);
			} else {
				meetingCreatorLabel.setOnClickListener(DetailedMeetingFragment.this);
				meetingCreatorLabel.setPaintFlags(meetingPlaceLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
				Bundle submitterArguments = new Bundle();
				submitterArguments.putInt("u_i", submitterId);
				loaderManager.initLoader(submitterId, submitterArguments, userGettingLoaderListener);
			}

			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			View view = (View) object;
			container.removeView(view);
		}
	}

	private MainActivity activity;
	@SuppressWarnings("FieldCanBeLocal")
	private ViewPager viewPager;
	private TextView currentPageNumberLabel;
	@SuppressWarnings("FieldCanBeLocal")
	private TextView pagesCountLabel;

	private List<Meeting> toBeReviewedMeetings;
	private Location userLocation;
	/**
	 * Id of the meeting on screen; saved in the instance state and reset to 0 in onDestroy, where
	 * 0 means no value has been taken yet.
	 */
	private int currentViewedMeetingId;

	private OnMeetingReviewedListener onMeetingReviewedListener;
	private LoaderManager loaderManager;
	private AddressResolvingLoaderListener addressResolvingLoaderListener;
	private UserGettingLoaderListener userGettingLoaderListener;
	private MeetingPlaceReviewDialog meetingPlaceReviewDialog;
	private MeetingActivitiesProvider meetingActivitiesProvider;
	private UserProfileFragment userProfileFragment;

	private int authorizedUserId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the target does not implement the listener, the cast failure is only printed, the
		// listener stays null and page selections go unreported.
		if (targetFragment != null) {
			try {
				onMeetingReviewedListener = (OnMeetingReviewedListener) targetFragment;
			} catch (ClassCastException exc) {
				exc.printStackTrace();
			}

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_detailed_meeting, container, false);
		viewPager = (ViewPager) view.findViewById(R.id.pgrMeetingViewPager);
		pagesCountLabel = (TextView) view.findViewById(R.id.lblMeetingsPagesCount);
		currentPageNumberLabel = (TextView) view.findViewById(R.id.lblCurrentMeetingPageNumber);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = (MainActivity) getActivity();

		AuthorizationInformationProvider authorizationInformationProvider =
				AuthorizationInformationProvider.getInstance(activity);
		authorizedUserId = authorizationInformationProvider.getAuthorizedUserId();

		addressResolvingLoaderListener = new AddressResolvingLoaderListener();
		userGettingLoaderListener = new UserGettingLoaderListener();
		loaderManager = getLoaderManager();
		meetingActivitiesProvider = MeetingActivitiesProvider.getInstance(activity);

		AuthorizedUserLocationProvider authorizedUserLocationProvider =
				AuthorizedUserLocationProvider.getInstance(activity);
		userLocation = authorizedUserLocationProvider.getLocation();
		// With no location yet, this fragment listens until the first fix; onLocationChanged then
		// unregisters it.
		if (userLocation == null) {
			authorizedUserLocationProvider.addLocationListener(this);
		}

		Bundle arguments = getArguments();
		toBeReviewedMeetings = arguments.getParcelableArrayList("M");
		// The field outlives a view teardown when the fragment instance is reused, so the argument
		// only seeds it while it is 0, and saved state, when present, takes priority over both.
		if (currentViewedMeetingId == 0) {
			currentViewedMeetingId = arguments.getInt("m_i");
		}
		if (savedInstanceState != null) {
			currentViewedMeetingId = savedInstanceState.getInt("m_i");
		}
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		int currentViewedMeetingPosition;
		Meeting meeting;
		// Finds the position of the remembered meeting; if no id matches, the loop ends with the
		// position equal to the list size.
		for (currentViewedMeetingPosition = 0; currentViewedMeetingPosition < toBeReviewedMeetings.size();
			 currentViewedMeetingPosition++) {
			meeting = toBeReviewedMeetings.get(currentViewedMeetingPosition);
			if (meeting.getId() == currentViewedMeetingId) {
				break;
			}
		}

		// The adapter is attached only here, after onActivityCreated has loaded the meeting list
		// and the id this method searches for.
		CustomPagerAdapter customPagerAdapter = new CustomPagerAdapter();
		viewPager.setAdapter(customPagerAdapter);
		viewPager.setCurrentItem(currentViewedMeetingPosition);
		viewPager.addOnPageChangeListener(this);

		pagesCountLabel.setText("" + customPagerAdapter.getCount());
		displayCurrentPageNumber(currentViewedMeetingPosition);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("m_i", currentViewedMeetingId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		viewPager.removeOnPageChangeListener(this);
		// A listener still waiting for the first fix is let go with the screen.
		AuthorizedUserLocationProvider.getInstance(activity).removeLocationListener(this);
		// Clearing the id lets the arguments seed it again if this instance is shown anew.
		currentViewedMeetingId = 0;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// The cached dialog and profile fragment are dropped; onClick recreates them on demand.
		meetingPlaceReviewDialog = null;
		userProfileFragment = null;
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageSelected(int position) {
		// Each selected page is reported to the listener, and its id is kept so it can be saved
		// and restored.
		displayCurrentPageNumber(position);
		Meeting meeting = toBeReviewedMeetings.get(position);
		int meetingId = meeting.getId();
		if (onMeetingReviewedListener != null) {
			onMeetingReviewedListener.onMeetingReviewed(meetingId);
		}
		currentViewedMeetingId =  meetingId;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
							   int positionOffsetPixels) {

	}

	@Override
	public void onClick(View v) {
		// The tapped label sits two levels below the page root, whose id is the meeting id.
		View meetingView = (View) v.getParent().getParent();
		int meetingId = meetingView.getId();
		Meeting meeting = getMeeting(meetingId);
		Bundle arguments = new Bundle();
		switch (v.getId()) {
			case R.id.lblMeetingPlace:
				TextView meetingPlaceLabel = (TextView) meetingView.findViewById(R.id.lblMeetingPlace);
				// The label stays disabled while the dialog is up, which blocks a second tap;
				// onDismiss re-enables the current page's label.
				meetingPlaceLabel.setEnabled(false);
				// The dialog instance is reused across taps, so its target is set only when it is
				// created, while fresh arguments are set before every show.
				if (meetingPlaceReviewDialog == null) {
					meetingPlaceReviewDialog = new MeetingPlaceReviewDialog();
					meetingPlaceReviewDialog.setTargetFragment(this, 0);
				}
				arguments.putParcelable("m", meeting);
				meetingPlaceReviewDialog.setArguments(arguments);
				meetingPlaceReviewDialog.show(getFragmentManager(), null);
				break;
			case R.id.lblMeetingCreator:
				if (userProfileFragment == null) {
					userProfileFragment = new UserProfileFragment();
				}
				arguments.putInt("u_i", meeting.getSubmitterId());
				userProfileFragment.setArguments(arguments);
				activity.showFragment(userProfileFragment, "userProfile");
				break;
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Only the label on the page now current is re-enabled, looked up through its meeting-id
		// view id.
		Meeting meeting = toBeReviewedMeetings.get(viewPager.getCurrentItem());
		View meetingView = viewPager.findViewById(meeting.getId());
		TextView meetingPlaceLabel = (TextView) meetingView.findViewById(R.id.lblMeetingPlace);
		if (!meetingPlaceLabel.isEnabled()) {
			meetingPlaceLabel.setEnabled(true);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		AuthorizedUserLocationProvider authorizedUserLocationProvider =
				AuthorizedUserLocationProvider.getInstance(activity);
		// One fix is enough: the listener is removed first, the position kept, and the place
		// loaders of the current and neighbouring pages started again so pages without an address
		// can show a distance.
		authorizedUserLocationProvider.removeLocationListener(this);

		userLocation = location;
		for (int meetingId : getDisplayedMeetingsIds()) {
			Meeting meeting = getMeeting(meetingId);
			LatLng meetingPlace = new LatLng(meeting.getPlaceLatitude(), meeting.getPlaceLongitude());
			Bundle arguments = new Bundle();
			arguments.putParcelable("m_p", meetingPlace);
			loaderManager.initLoader(-meetingId, arguments, addressResolvingLoaderListener);
		}
	}

	/**
	 * Takes Unix time in seconds; multiplying by the long 1000L gives milliseconds without int
	 * overflow. The pattern prints the day, the abbreviated month, the quoted preposition string
	 * and 24-hour time.
	 */
	private String formatDateTime(int unixTime) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("d MMM '" + getString(R.string.yearPreposition) +
				"' HH:mm");
		Date date = new Date(unixTime * 1000L);
		return simpleDateFormat.format(date);
	}

	private void displayCurrentPageNumber(int itemNumber) {
		currentPageNumberLabel.setText("" + (itemNumber + 1));
	}

	private String formatDistance(double distanceInKms) {
		// Preferences live in a file per user, named from a pattern formatted with the user id;
		// the unit under d_u falls back to a resource default.
		String sharedPrefsName = String.format(getString(R.string.userSharedPrefsNamePattern), authorizedUserId);
		SharedPreferences sharedPreferences = activity.getSharedPreferences(sharedPrefsName,
				Context.MODE_PRIVATE);
		int distanceUnit = sharedPreferences.getInt("d_u", getResources().
				getInteger(R.integer.defaultUserDistanceUnit));
		double distanceInPreferredUnit;
		// unit 0 is kilometers, anything else is miles
		if (distanceUnit == 0) {
			distanceInPreferredUnit = distanceInKms;
		} else {
			distanceInPreferredUnit = DistanceUtils.toMiles(distanceInKms);
		}
		// Two decimals plus the unit name, e.g. 3.14159 km with unit 0 gives 3.14 followed by the
		// kilometer string; any other unit formats the converted miles value.
		return String.format("%.2f %s", distanceInPreferredUnit, distanceUnit == 0 ?
				getString(R.string.kilometersUnit) : getString(R.string.milesUnit));
	}

	/**
	 * Linear search by id; returns null when no meeting in the list has that id.
	 */
	private Meeting getMeeting(int meetingId) {
		Meeting meeting = null;
		for (Meeting toBeReviewedMeeting : toBeReviewedMeetings) {
			if (toBeReviewedMeeting.getId() == meetingId) {
				meeting = toBeReviewedMeeting;
				break;
			}
		}
		return meeting;
	}

	/**
	 * Returns the ids of the current page and of those beside it that exist, e.g. with three
	 * meetings, current 0 gives positions 0 and 1, and current 1 gives 0, 1 and 2.
	 */
	private List<Integer> getDisplayedMeetingsIds() {
		List<Integer> displayedMeetingIds = new ArrayList<Integer>();
		int currentMeetingViewPosition = viewPager.getCurrentItem();
		int meetingViewPosition = currentMeetingViewPosition - 1;
		if (meetingViewPosition >= 0) {
			displayedMeetingIds.add(toBeReviewedMeetings.get(meetingViewPosition).getId());
		}
		displayedMeetingIds.add(toBeReviewedMeetings.get(currentMeetingViewPosition).getId());
		meetingViewPosition = currentMeetingViewPosition + 1;
		if (meetingViewPosition < toBeReviewedMeetings.size()) {
			displayedMeetingIds.add(toBeReviewedMeetings.get(meetingViewPosition).getId());
		}
		return displayedMeetingIds;
	}
}
