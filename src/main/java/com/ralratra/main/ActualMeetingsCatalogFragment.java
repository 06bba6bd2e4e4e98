package com.ralratra.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.ralratra.R;
import com.ralratra.concurrent.BaseLoader;
import com.ralratra.constant.ImageSize;
import com.ralratra.dialog.AcceptMeetingDialog;
import com.ralratra.fragment.DetailedMeetingFragment;
import com.ralratra.helper.location.GPSAvailabilityProvider;
import com.ralratra.helper.notification.MeetingEventsNotifier;
import com.ralratra.helper.time.IntermeetingIntervalController;
import com.ralratra.primaryObject.Meeting;
import com.ralratra.primaryObject.MeetingActivity;
import com.ralratra.primaryObject.ParticipationIntent;
import com.ralratra.primaryObject.User;
import com.ralratra.provider.AuthorizationInformationProvider;
import com.ralratra.provider.meeting.MeetingsProvider;
import com.ralratra.provider.meeting.meta.DeclinedMeetingsIdsProvider;
import com.ralratra.provider.meeting.meta.ReviewedMeetingsIdsProvider;
import com.ralratra.provider.meeting.meta.meetingActivity.MeetingActivitiesProvider;
import com.ralratra.provider.meeting.meta.participationIntent.ParticipationIntentsProvider;
import com.ralratra.provider.user.UsersProvider;
import com.ralratra.provider.user.image.UserImageAvailabilityProvider;
import com.ralratra.provider.user.image.UsersImagesProvider;
import com.ralratra.provider.user.location.AuthorizedUserLocationProvider;
import com.ralratra.provider.web.ConnectionAvailabilityProvider;
import com.ralratra.toast.NoNetworkConnectionToast;
import com.ralratra.util.DistanceUtils;
import com.ralratra.util.ViewUtils;
import com.ralratra.view.recyclerView.BaseAdapter;
import com.google.android.gms.location.LocationListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class ActualMeetingsCatalogFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<User>, View.OnClickListener,
        ViewTreeObserver.OnGlobalLayoutListener, TabHost.OnTabChangeListener,
        TabHost.TabContentFactory, AcceptMeetingDialog.OnMeetingAcceptedListener,
        DetailedMeetingFragment.OnMeetingReviewedListener, LocationListener {
    private final int USER_GETTING_LOADER_ID = 0;

    private BroadcastReceiver broadcastReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private MainActivity activity;
    private User user;
    private Location userLocation;
    private TabHost tabHost;
    private HorizontalScrollView tabsHorizontalScrollView;
    private View.OnClickListener detailedMeetingViewRequestListener;
    private DetailedMeetingFragment detailedMeetingFragment;
    private AcceptMeetingDialog acceptMeetingDialog;
    private ImageGettingLoaderListener imageGettingLoaderListener;
    private ProgressBar interestsAvailabilityProgress;
    private LoaderManager loaderManager;
    private View gpsSystemNotAvailableIndicator;
    private View contentDisplayImpossibleIndicator;
    private Map<Integer, TextView> newEntryIndicators;
    private Map<Integer, RecyclerView> tabsContents;
    private MeetingsProvider meetingsProvider;
    private ParticipationIntentsProvider participationIntentsProvider;
    private ReviewedMeetingsIdsProvider reviewedMeetingsIdsProvider;
    private DeclinedMeetingsIdsProvider declinedMeetingsIdsProvider;
    private UserImageAvailabilityProvider userImageAvailabilityProvider;
    private MeetingEventsNotifier meetingEventsNotifier;
    private int authorizedUserId;
    private int currentTab;

    private class ImageGettingLoaderListener implements LoaderManager.LoaderCallbacks<Pair<Integer, Bitmap>> {
        @Override
        public Loader<Pair<Integer, Bitmap>> onCreateLoader(int id, Bundle args) {
            final int userId = args.getInt("u_i");
            Loader<Pair<Integer, Bitmap>> loader = new BaseLoader<Pair<Integer, Bitmap>>(activity) {
                @Override
                public Pair<Integer, Bitmap> loadInBackground() {
                    Bitmap image = UsersImagesProvider.getInstance(activity).get(userId, ImageSize.PREVIEW);
                    return new Pair<>(userId, image);
                }
            };
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Pair<Integer, Bitmap>> loader, Pair<Integer, Bitmap> image) {
            final int userId = image.first;
            for (RecyclerView content : tabsContents.values()) {
                final LinearLayoutManager linearLayoutManager = (LinearLayoutManager)content.getLayoutManager();
                int firstVisiblePosition = linearLayoutManager.findFirstVisibleItemPosition();
                if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                    continue;
                }

                ForeignMeetingViewAdapter foreignMeetingViewAdapter = (ForeignMeetingViewAdapter)content.getAdapter();
                // Only rows on screen are updated here. The end position is read again on every
                // pass.
                for (int i = firstVisiblePosition; i <= linearLayoutManager.findLastVisibleItemPosition(); i++) {
                    Meeting meeting = foreignMeetingViewAdapter.getItem(i);
                    if (meeting.getSubmitterId() == userId) {
                        View foreignMeetingView = linearLayoutManager.findViewByPosition(i);
                        final ProgressBar avatarLoadProgress = (ProgressBar)foreignMeetingView.findViewById(R.id.avatarLoadProgress);
                        avatarLoadProgress.setVisibility(View.GONE);

                        if (image.second != null) {
                            final ImageView avatarHolder = (ImageView) foreignMeetingView.findViewById(R.id.avatarHolder);
                            avatarHolder.setImageBitmap(image.second);
                        }
                        // User image availability map used to prevent requesting the image again and again.
                        if (image.second == null) { // Image loading failure or user doesn't have an image.
                            // Recording FALSE stops onBindViewHolder from requesting this
                            // submitter's image again.
                            userImageAvailabilityProvider.set(userId, false);
                        } else {
                            userImageAvailabilityProvider.set(userId, true);
                        }
                    }
                }
            }
            // Destroying the loader lets a later bind for the same submitter start a fresh load
            // instead of getting this cached result back. Rows that are off screen now get their
            // image on that rebind.
            loaderManager.destroyLoader(userId);
        }

        @Override
        public void onLoaderReset(Loader<Pair<Integer, Bitmap>> loader) {

        }
    }

    private static class ForeignMeetingViewHolder extends RecyclerView.ViewHolder {
        ImageView avatarHolder;
        ProgressBar avatarLoadProgress;
        TextView meetingStartTimeLabel;
        TextView meetingLocationLabel;
        TextView meetingDetailsLabel;
        View acceptMeetingButton;
        View declineMeetingButton;

        public ForeignMeetingViewHolder(View itemView) {
            super(itemView);
            avatarHolder = (ImageView)itemView.findViewById(R.id.avatarHolder);
            avatarLoadProgress = (ProgressBar)itemView.findViewById(R.id.avatarLoadProgress);
            meetingStartTimeLabel = (TextView)itemView.findViewById(R.id.meetingStartTimeLabel);
            meetingLocationLabel = (TextView)itemView.findViewById(R.id.meetingLocationLabel);
            meetingDetailsLabel = (TextView)itemView.findViewById(R.id.meetingDetailsLabel);
            acceptMeetingButton = itemView.findViewById(R.id.acceptMeetingButton);
            declineMeetingButton = itemView.findViewById(R.id.declineMeetingButton);
        }
    }

    private class ForeignMeetingViewAdapter extends BaseAdapter<Meeting, ForeignMeetingViewHolder> {
        public ForeignMeetingViewAdapter(List<Meeting> meetings) {
            super(meetings);
            // Stable ids are meeting ids, so a meeting must not appear twice in one tab.
            setHasStableIds(true);
        }

        @Override
        public long getItemId(int pos) {
            Meeting meeting = getItem(pos);

            return meeting.getId();
        }

        @Override
        public ForeignMeetingViewHolder onCreateViewHolder(ViewGroup viewGroup, int pos) {
            View foreignMeetingView = LayoutInflater.from(activity).inflate(R.layout.view_meeting, viewGroup, false);

            return new ForeignMeetingViewHolder(foreignMeetingView);
        }

        @Override
        public void onBindViewHolder(ForeignMeetingViewHolder foreignMeetingViewHolder, int position) {
            Meeting meeting = getItem(position);
            View foreignMeetingView = foreignMeetingViewHolder.itemView;
            // The row view's id carries the meeting id. The detail click listener and onClick read
            // it back, so both depend on this line.
            foreignMeetingView.setId(meeting.getId());
            foreignMeetingView.setOnClickListener(detailedMeetingViewRequestListener);
            foreignMeetingViewHolder.avatarHolder.setImageResource(R.drawable.blank_avatar);
            final int submitterId = meeting.getSubmitterId();
            // Request the submitter's image unless it is already known to be unavailable.
            Boolean imageAvailable = userImageAvailabilityProvider.get(submitterId);
            // Availability has three states: null means unknown, FALSE means known to be missing,
            // and TRUE means present. Only FALSE skips the request, so a known image is still
            // fetched on each bind.
            if (imageAvailable == Boolean.FALSE) {
                foreignMeetingViewHolder.avatarLoadProgress.setVisibility(View.GONE);
            } else {
                foreignMeetingViewHolder.avatarLoadProgress.setVisibility(View.VISIBLE);
                Bundle args = new Bundle();
                args.putInt("u_i", submitterId);
                // The submitter id is the loader id, so binding several rows of the same submitter
                // reuses one running loader instead of starting new loads.
                loaderManager.initLoader(submitterId, args, imageGettingLoaderListener);
            }
            foreignMeetingViewHolder.meetingStartTimeLabel.setText(formatDateTime(meeting.getStartTime()));
            if (userLocation == null) {
                foreignMeetingViewHolder.meetingLocationLabel.setText("? " + getString(R.string.main_activity_kilometers_notation));
            } else {
                final double distance = DistanceUtils.calculateDistance(userLocation.getLatitude(), userLocation.getLongitude(), meeting.getPlaceLatitude(), meeting.getPlaceLongitude());
                foreignMeetingViewHolder.meetingLocationLabel.setText(formatDistance(distance));
            }
            foreignMeetingViewHolder.meetingDetailsLabel.setText(meeting.getDetails());
            foreignMeetingViewHolder.acceptMeetingButton.setOnClickListener(ActualMeetingsCatalogFragment.this);
            foreignMeetingViewHolder.declineMeetingButton.setOnClickListener(ActualMeetingsCatalogFragment.this);
            final int meetingActivityId = meeting.getActivityId();
            // Treats the row being bound as the last visible one. Only meetings below it are still
            // counted as unread on the tab indicator.
            final int unreviewedMeetingsCount = getUnreviewedMeetingsCount(meetingActivityId, position);
            if (unreviewedMeetingsCount != getNewEntryIndicatorValue(meetingActivityId)) {
                setNewEntryIndicatorValue(meetingActivityId, unreviewedMeetingsCount);
            }
            final int meetingId = meeting.getId();
            // Binding a row is what marks its meeting as reviewed. Scrolling a meeting into view
            // therefore removes it from the unread count.
            if (!reviewedMeetingsIdsProvider.contains(meetingId)) {
                reviewedMeetingsIdsProvider.add(meetingId);
            }
        }
    }

    public ActualMeetingsCatalogFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("M_a")) {
                    List<Integer> meetingsIds = intent.getIntegerArrayListExtra("m_I");
                    for (int meetingId : meetingsIds) {
                        ParticipationIntent participationIntent = participationIntentsProvider.getParticipationIntent(meetingId, authorizedUserId);
                        // Display meeting only if the user has not expressed a participation intent.
                        if (participationIntent == null) {
                            Meeting meeting = meetingsProvider.get(meetingId);
                            int meetingActivityId = meeting.getActivityId();
                            // If the tab content for this activity was already created, add the meeting to it.
                            RecyclerView tabContent = tabsContents.get(meetingActivityId);
                            // Tab contents are created lazily, when a tab is first shown. For a
                            // tab not yet shown, the indicator count is bumped by one instead of
                            // adding a row.
                            if (tabContent == null) {
                                // Otherwise increment items count at tab indicator.
                                int count = getNewEntryIndicatorValue(meetingActivityId);
                                setNewEntryIndicatorValue(meetingActivityId, count + 1);
                            } else {
                                addForeignMeetingView(tabContent, meeting);
                                LinearLayoutManager linearLayoutManager = (LinearLayoutManager)tabContent.getLayoutManager();
                                // After appending, the unread count is recomputed from the current
                                // scroll position rather than just incremented.
                                final int unreviewedMeetingsCount = getUnreviewedMeetingsCount(meetingActivityId, linearLayoutManager.findLastVisibleItemPosition());
                                setNewEntryIndicatorValue(meetingActivityId, unreviewedMeetingsCount);
                            }
                        }
                    }
                } else if (action.equals("M_e")) {
                    List<Meeting> meetings = intent.getParcelableArrayListExtra("M");
                    for (Meeting meeting : meetings) {
                        int meetingActivityId = meeting.getActivityId();
                        RecyclerView tabContent = tabsContents.get(meetingActivityId);
                        // For a tab not yet shown, the indicator is counted again as createTabs
                        // counts it: the expired meetings are no longer in meetingsProvider, and
                        // their reviewed marks may be gone already.
                        if (tabContent == null) {
                            int count = 0;
                            for (Meeting cachedMeeting : meetingsProvider.getAll()) {
                                if (cachedMeeting.getActivityId() == meetingActivityId
                                        && participationIntentsProvider.getParticipationIntent(cachedMeeting.getId(), authorizedUserId) == null
                                        && !reviewedMeetingsIdsProvider.contains(cachedMeeting.getId())) {
                                    count++;
                                }
                            }
                            setNewEntryIndicatorValue(meetingActivityId, count);
                        } else {
                            removeForeignMeetingView(tabContent, meeting.getId());
                            LinearLayoutManager linearLayoutManager = (LinearLayoutManager)tabContent.getLayoutManager();
                            final int unreviewedMeetingsCount = getUnreviewedMeetingsCount(meetingActivityId, linearLayoutManager.findLastVisibleItemPosition());
                            setNewEntryIndicatorValue(meetingActivityId, unreviewedMeetingsCount);
                        }
                    }
                }
            }
        };

        detailedMeetingViewRequestListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fragment is created once and reused; onLowMemory drops it so that it is
                // rebuilt here.
                if (detailedMeetingFragment == null) {
                    detailedMeetingFragment = new DetailedMeetingFragment();
                    detailedMeetingFragment.setTargetFragment(ActualMeetingsCatalogFragment.this, 0);
                }
                // Tab tags are activity ids as strings. The current tab has been shown, so its
                // content is in the map.
                RecyclerView tabContent = tabsContents.get(Integer.valueOf(tabHost.getCurrentTabTag()));
                ForeignMeetingViewAdapter foreignMeetingViewAdapter = (ForeignMeetingViewAdapter) tabContent.getAdapter();
                // Collect all meetings of the current tab.
                List<Meeting> meetings = new ArrayList<Meeting>();
                for (int i = 0; i < foreignMeetingViewAdapter.getItemCount(); i++) {
                    meetings.add(foreignMeetingViewAdapter.getItem(i));
                }
                Bundle args = new Bundle();
                // view.getId() is the meeting id set in onBindViewHolder. The whole list of the
                // current tab is passed along with it.
                args.putInt("m_i", view.getId());
                args.putParcelableArrayList("M", (ArrayList<Meeting>) meetings);
                detailedMeetingFragment.setArguments(args);
                activity.showFragment(detailedMeetingFragment, "detailedMeeting");
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_actual_meetings_catalog, container, false);

        view.getViewTreeObserver().addOnGlobalLayoutListener(this);
        gpsSystemNotAvailableIndicator = view.findViewById(R.id.gpsDisabledIndicator);
        TextView checkLocationSettingsLabel = (TextView) view.findViewById(R.id.checkLocationSettingsLabel);
        checkLocationSettingsLabel.setOnClickListener(this);
        tabHost = (TabHost) view.findViewById(android.R.id.tabhost);
        // setup() must run before tabs are added, since this TabHost is not hosted by a
        // TabActivity.
        tabHost.setup();
        tabsHorizontalScrollView = (HorizontalScrollView) view.findViewById(R.id.tabsHorizontalScrollView);
        interestsAvailabilityProgress = (ProgressBar) view.findViewById(R.id.interestsAvailabilityProgress);
        contentDisplayImpossibleIndicator = view.findViewById(R.id.interestsNotAvailableIndicator);
        TextView gettingInterestsLabel = (TextView) view.findViewById(R.id.gettingInterestsLabel);
        gettingInterestsLabel.setText(R.string.main_activity_user_has_not_chosen_interests_toast_text);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = (MainActivity) getActivity();
        localBroadcastManager = LocalBroadcastManager.getInstance(activity);
        meetingsProvider = MeetingsProvider.getInstance(activity);
        participationIntentsProvider = ParticipationIntentsProvider.getInstance(activity);
        reviewedMeetingsIdsProvider = ReviewedMeetingsIdsProvider.getInstance(activity);
        declinedMeetingsIdsProvider = DeclinedMeetingsIdsProvider.getInstance(activity);
        userImageAvailabilityProvider = UserImageAvailabilityProvider.getInstance(activity);
        meetingEventsNotifier = MeetingEventsNotifier.getInstance(activity);
        tabsContents = new HashMap<>();
        newEntryIndicators = new HashMap<>();
        if (savedInstanceState != null) {
            currentTab = savedInstanceState.getInt("c_t", 0);
        }
        loaderManager = getLoaderManager();
        imageGettingLoaderListener = new ImageGettingLoaderListener();
        authorizedUserId = AuthorizationInformationProvider.getInstance(activity).getAuthorizedUserId();
        // user survives view recreation as a field. When it is already loaded, the catalog is
        // rebuilt at once, without a loader.
        if (user == null) {
            interestsAvailabilityProgress.setVisibility(View.VISIBLE);
            loaderManager.initLoader(USER_GETTING_LOADER_ID, null, this);
        } else {
            displayCatalog();
        }
        AuthorizedUserLocationProvider authorizedUserLocationProvider = AuthorizedUserLocationProvider.getInstance(activity);
        userLocation = authorizedUserLocationProvider.getLocation();
        // A listener is added only when no location is known yet. onLocationChanged removes it
        // after the first fix.
        if (userLocation == null) {
            authorizedUserLocationProvider.addLocationListener(this);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser && user != null) {
            Set<Integer> interests = new TreeSet<Integer>(user.getInterests());
            Set<Integer> displayedTabTags = new TreeSet<Integer>(newEntryIndicators.keySet());
            // Both sides are TreeSets, so only a change in which interests exist triggers a
            // rebuild, not a change in their order.
            if (!interests.equals(displayedTabTags)) {
                displayCatalog();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("c_t", currentTab);
    }

    @Override
    public void onStart() {
        super.onStart();

        GPSAvailabilityProvider gpsAvailabilityProvider = new GPSAvailabilityProvider(activity);
        int gpsSystemNotAvailableIndicatorVisibility = gpsAvailabilityProvider.isGPSAvailable() ? View.GONE :
                View.VISIBLE;
        gpsSystemNotAvailableIndicator.setVisibility(gpsSystemNotAvailableIndicatorVisibility);
        // Undoes onStop once the user is loaded; before that, onLoadFinished registers.
        if (user != null) {
            tabHost.setOnTabChangedListener(this);
            registerReceiver();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        tabHost.setOnTabChangedListener(null);
        unregisterReceiver();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // onActivityCreated adds the listener again when the view is recreated.
        AuthorizedUserLocationProvider.getInstance(activity).removeLocationListener(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // Both are recreated on demand the next time they are needed.
        detailedMeetingFragment = null;
        acceptMeetingDialog = null;
    }

    @Override
    public View createTabContent(String tabContentTag) {
        final int meetingActivityId = Integer.valueOf(tabContentTag);
        List<Meeting> meetingsOfGivenActivityId = new ArrayList<>();
        for (Meeting meeting : meetingsProvider.getAll()) {
            int meetingId = meeting.getId();
            ParticipationIntent participationIntent = participationIntentsProvider.getParticipationIntent(meetingId, authorizedUserId);
            // Ignore meetings where target user has already expressed intent to participate or declined.
            if (participationIntent == null && !declinedMeetingsIdsProvider.contains(meetingId)) {
                if (meeting.getActivityId() == meetingActivityId) {
                    meetingsOfGivenActivityId.add(meeting);
                }
            }
        }
        RecyclerView tabContent = (RecyclerView)LayoutInflater.from(activity).inflate(R.layout.view_foreign_meeting_tab_content, null);
        tabContent.setLayoutManager(new LinearLayoutManager(activity));
        ForeignMeetingViewAdapter foreignMeetingViewAdapter = new ForeignMeetingViewAdapter(meetingsOfGivenActivityId);
        tabContent.setAdapter(foreignMeetingViewAdapter);
        // Remember the content so that broadcast events can update it.
        tabsContents.put(meetingActivityId, tabContent);

        return tabContent;
    }

    @Override
    public void onTabChanged(String tabContentTag) {
        scrollToSelectedTab();
        currentTab = tabHost.getCurrentTab();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        View foreignMeetingView = null;
        int meetingId = 0;
        if (id == R.id.acceptMeetingButton || id == R.id.declineMeetingButton) {
            // Accept and decline buttons sit inside a row. Walking up to the child of the current
            // tab view yields the row, whose id is the meeting id. For all other clicks meetingId
            // stays 0.
            ViewParent meetingsTab = (ViewParent)tabHost.getCurrentView();
            foreignMeetingView = (View) ViewUtils.getViewEndParent(view, meetingsTab);
            meetingId = foreignMeetingView.getId();
        }
        switch (id) {
            case R.id.checkLocationSettingsLabel: {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
                break;
            }
            case R.id.acceptMeetingButton: {
                boolean connectionAvailable = ConnectionAvailabilityProvider.getInstance(activity).
                        isConnectionAvailable();
                if (connectionAvailable) {
                    Meeting meeting = meetingsProvider.get(meetingId);
                    IntermeetingIntervalController intermeetingIntervalController = new IntermeetingIntervalController(activity);
                    // Accepting needs both a network connection and the minimum interval around
                    // the meeting's start time. Otherwise only a toast is shown.
                    if (intermeetingIntervalController.isIntervalKept(meeting.getStartTime())) {
                        if (acceptMeetingDialog == null) {
                            acceptMeetingDialog = new AcceptMeetingDialog();
                            acceptMeetingDialog.setTargetFragment(this, 0);
                        }
                        Bundle args = new Bundle();
                        args.putInt("m_i", meetingId);
                        // Arguments are set on every click because the same dialog instance is
                        // reused for different meetings.
                        acceptMeetingDialog.setArguments(args);
                        acceptMeetingDialog.show(getFragmentManager(), null);
                    } else {
                        Toast.makeText(activity, R.string.too_early_for_meeting_accept_toast_text, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    NoNetworkConnectionToast.make(activity).show();
                }
                break;
            }
            case R.id.declineMeetingButton: {
                declinedMeetingsIdsProvider.add(meetingId);
                // The row's parent is the tab's RecyclerView, so the row is removed from the tab
                // it was shown in.
                RecyclerView tabContent = (RecyclerView)foreignMeetingView.getParent();
                removeForeignMeetingView(tabContent, meetingId);
                break;
            }
            default: {

            }
        }
    }

    // Scroll to selected tab.
    @Override
    public void onGlobalLayout() {
        if (user != null) { // Catalog is not displayed until the user is loaded.
            scrollToSelectedTab();
        }
        // This listener runs only once. It is removed after the first layout, when tab widths are
        // known, so later layouts do not scroll again. It is removed through the window, since the
        // view may be gone already (built and destroyed before any layout).
        activity.getWindow().getDecorView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
    }

    @Override
    public Loader<User> onCreateLoader(int id, Bundle args) {
        Loader<User> loader = new BaseLoader<User>(activity) {

            @Override
            public User loadInBackground() {
                UsersProvider usersProvider = UsersProvider.getInstance(activity);
                return usersProvider.get(authorizedUserId);
            }
        };
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<User> loader, User user) {
        interestsAvailabilityProgress.setVisibility(View.INVISIBLE);
        // A null user leaves the catalog empty and no receiver registered. The loader is destroyed
        // either way, so a later onActivityCreated starts a new load.
        if (user != null) {
            this.user = user;
            displayCatalog();
            registerReceiver();
        }
        loaderManager.destroyLoader(USER_GETTING_LOADER_ID);
    }

    @Override
    public void onLoaderReset(Loader<User> loader) {

    }

    @Override
    public void onMeetingAccepted(int meetingId) {
        final Meeting meeting = meetingsProvider.get(meetingId);
        final RecyclerView tabContent = tabsContents.get(meeting.getActivityId());
        removeForeignMeetingView(tabContent, meetingId);
    }

    @Override
    public void onMeetingReviewed(int meetingId) {
        // Acts only the first time a meeting is reviewed, so the notification is cancelled and the
        // indicator decremented once.
        if (!reviewedMeetingsIdsProvider.contains(meetingId)) {
            reviewedMeetingsIdsProvider.add(meetingId);
            meetingEventsNotifier.cancel(meetingId);
            final Meeting meeting = meetingsProvider.get(meetingId);
            final int meetingActivityId = meeting.getActivityId();
            final int count = getNewEntryIndicatorValue(meetingActivityId);
            setNewEntryIndicatorValue(meetingActivityId, count - 1);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only the first location update is used; the listener removes itself.
        AuthorizedUserLocationProvider.getInstance(activity).removeLocationListener(this);
        userLocation = location;
        for (RecyclerView content : tabsContents.values()) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager)content.getLayoutManager();
            ForeignMeetingViewAdapter foreignMeetingViewAdapter = (ForeignMeetingViewAdapter)content.getAdapter();
            int firstVisiblePosition = linearLayoutManager.findFirstVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                continue;
            }
            // Only visible rows are relabelled. Rows off screen pick up the new distance when they
            // are rebound.
            for (int i = firstVisiblePosition; i <= linearLayoutManager.findLastVisibleItemPosition(); i++) {
                View foreignMeetingView = linearLayoutManager.findViewByPosition(i);
                Meeting meeting = foreignMeetingViewAdapter.getItem(i);
                double distance = DistanceUtils.calculateDistance(userLocation.getLatitude(), userLocation.getLongitude(), meeting.getPlaceLatitude(), meeting.getPlaceLongitude());
                TextView meetingLocationLabel = (TextView) foreignMeetingView.findViewById(R.id.meetingLocationLabel);
                meetingLocationLabel.setText(formatDistance(distance));
            }
        }
    }

    private void scrollToSelectedTab() {
        View tabView = tabHost.getCurrentTabView();
        if (tabView != null) {
            int headWidth = tabsHorizontalScrollView.getWidth();
            int tabWidth = tabView.getWidth();
            // Centres the selected tab in the strip. Example: strip width 400, tab width 100, tab
            // left 500 gives 500 - 150 = 350, so the tab occupies 150..250 of the visible strip.
            int scrollPos = tabView.getLeft() - (headWidth - tabWidth) / 2;
            tabsHorizontalScrollView.smoothScrollTo(scrollPos, 0);
        }
    }

    private View createTabIndicator(String title) {
        View tabIndicator = LayoutInflater.from(activity).inflate(R.layout.view_meetings_tab_order_indicator, null);
        TextView tabTitle = (TextView)tabIndicator.findViewById(R.id.tabTitle);
        tabTitle.setText(title);

        return tabIndicator;
    }

    private void addForeignMeetingView(RecyclerView tabContent, Meeting meeting) {
        ForeignMeetingViewAdapter foreignMeetingViewAdapter = (ForeignMeetingViewAdapter)tabContent.getAdapter();
        // New meetings are always appended at the end of the tab.
        foreignMeetingViewAdapter.insertItem(meeting, foreignMeetingViewAdapter.getItemCount());
    }

    private int getUnreviewedMeetingsCount(int meetingActivityId, int lastVisibleItemPosition) {
        // Precondition: a tab content must already exist for this activity id, so call this only
        // after createTabContent has run for that tab.
        ForeignMeetingViewAdapter foreignMeetingViewAdapter = (ForeignMeetingViewAdapter)tabsContents.get(meetingActivityId).getAdapter();
        int itemCount = foreignMeetingViewAdapter.getItemCount();
        // Counts the rows below the last visible one, then subtracts those already reviewed.
        // Example: 10 items with the last visible at position 3 gives 10 - 3 - 1 = 6 rows below;
        // if 2 of them are reviewed, the result is 4. With NO_POSITION (-1), every item counts as
        // below.
        int count = itemCount - lastVisibleItemPosition - 1;
        for (int i = lastVisibleItemPosition + 1; i < itemCount; i++) {
            Meeting meeting = foreignMeetingViewAdapter.getItem(i);
            if (reviewedMeetingsIdsProvider.contains(meeting.getId())) {
                count--;
            }
        }
        return count;
    }

    private void setNewEntryIndicatorValue(int meetingActivityId, int value) {
        // Precondition: createTabs must have registered an indicator for this activity id.
        final TextView newEntryIndicator = newEntryIndicators.get(meetingActivityId);
        // Zero fades the indicator out and sets the text "0" only when the animation ends. If an
        // animation is already attached, nothing changes. Any other value shows the indicator at
        // full opacity at once.
        if (value == 0) {
            if (newEntryIndicator.getAnimation() == null) {
                Animation fadeOutAnimation = AnimationUtils.loadAnimation(activity, R.anim.new_entry_indicator_bg_fade_out_animation);
                fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        newEntryIndicator.setText("" + value);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                newEntryIndicator.startAnimation(fadeOutAnimation);
            }
        } else {
            newEntryIndicator.setAlpha(1.0f);
            newEntryIndicator.setText("" + value);
        }
    }

    private int getNewEntryIndicatorValue(int meetingActivityId) {
        TextView newEntryIndicator = newEntryIndicators.get(meetingActivityId);
        // Relies on the indicator text always holding a decimal integer, as written by
        // setNewEntryIndicatorValue.
        return Integer.valueOf(newEntryIndicator.getText().toString());
    }

    private void createTabs(List<Integer> interestIds) {
        String sortingKey = getString(R.string.interests_sorter_key);
        Map<Integer, Integer> tagToNewMeetingsCountMap = new HashMap<>();
        for (Meeting meeting : meetingsProvider.getAll()) {
            int meetingId = meeting.getId();
            ParticipationIntent participationIntent = participationIntentsProvider.getParticipationIntent(meetingId, authorizedUserId);
            // Count only meetings that user has not yet reviewed and have not declared intention to take part or not.
            if (participationIntent == null && !reviewedMeetingsIdsProvider.contains(meetingId)
                    && interestIds.contains(meeting.getActivityId())) {
                int meetingActivityId = meeting.getActivityId();
                if (!tagToNewMeetingsCountMap.containsKey(meetingActivityId)) {
                    tagToNewMeetingsCountMap.put(meetingActivityId, 0);
                }
                int count = tagToNewMeetingsCountMap.get(meetingActivityId);
                tagToNewMeetingsCountMap.put(meetingActivityId, count + 1);
            }
        }
        String sharedPrefsName = String.format(getString(R.string.shared_preferences_filemask), authorizedUserId);
        SharedPreferences sharedPreferences = activity.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
        String sortingType = sharedPreferences.getString(sortingKey, getString(R.string.default_main_activity_interests_sorting_type));
        Collection<Integer> sortedInterests = null;
        // Only "0" (alphabetical) and "1" (by new meetings count) are handled. Any other stored
        // value leaves sortedInterests null for the loop below.
        if (sortingType.equals("0")) {
            sortedInterests = sortInterestsByAlphabet(interestIds);
        } else if (sortingType.equals("1")) {
            sortedInterests = sortInterestsByNewMeetingsCount(interestIds, tagToNewMeetingsCountMap);
        }
        MeetingActivitiesProvider meetingActivitiesProvider = MeetingActivitiesProvider.getInstance(activity);
        for (int interest : sortedInterests) {
            TabHost.TabSpec tabSpec = tabHost.newTabSpec("" + interest);
            MeetingActivity meetingActivity = meetingActivitiesProvider.get(interest);
            View tabIndicator = createTabIndicator(meetingActivity.getKeyword());
            tabSpec.setIndicator(tabIndicator);
            tabSpec.setContent(this);
            tabHost.addTab(tabSpec);
            TextView newEntryIndicator = (TextView)tabIndicator.findViewById(R.id.newEntryIndicator);
            newEntryIndicators.put(interest, newEntryIndicator);
        }
        // This runs after all tabs are added, because setNewEntryIndicatorValue looks up the
        // indicator created for each tab. Zero counts are skipped and keep the indicator's initial
        // text.
        for (Map.Entry<Integer, Integer> newMeetingsCountByTag : tagToNewMeetingsCountMap.entrySet()) {
            int meetingActivityId = newMeetingsCountByTag.getKey();
            int newMeetingsCount = newMeetingsCountByTag.getValue();
            if (newMeetingsCount != 0) {
                setNewEntryIndicatorValue(meetingActivityId, newMeetingsCount);
            }
        }
    }

    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("M_a");
        intentFilter.addAction("M_e");
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    private void unregisterReceiver() {
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
    }

    private void displayCatalog() {
        // Both maps are cleared together with the tabs so that they only ever refer to tabs that
        // currently exist.
        tabsContents.clear();
        newEntryIndicators.clear();
        tabHost.clearAllTabs();
        List<Integer> interestIds = user.getInterests();
        if (interestIds.isEmpty()) {
            contentDisplayImpossibleIndicator.setVisibility(View.VISIBLE);
        } else {
            contentDisplayImpossibleIndicator.setVisibility(View.GONE);
            createTabs(interestIds);
            // The saved tab is an index, not an activity id, so after the interests change it may
            // point at a different activity.
            tabHost.setCurrentTab(currentTab);
            tabHost.clearAnimation();
            scrollToSelectedTab();
            // The listener is attached last so that the restore above does not go through
            // onTabChanged. onStop detaches it again.
            tabHost.setOnTabChangedListener(this);
        }
    }

    private Collection<Integer> sortInterestsByAlphabet(List<Integer> interests) {
        final MeetingActivitiesProvider meetingActivitiesProvider = MeetingActivitiesProvider.getInstance(activity);
        Comparator<Integer> alphabetComparator = new Comparator<Integer>() {
            @Override
            public int compare(Integer lhs, Integer rhs) {
                MeetingActivity meetingActivityLhs = meetingActivitiesProvider.get(lhs);
                MeetingActivity meetingActivityRhs = meetingActivitiesProvider.get(rhs);
                return meetingActivityLhs.getKeyword().compareTo(meetingActivityRhs.getKeyword());
            }
        };
        // The set is ordered by keyword. Two interests whose keywords compare equal collapse into
        // one tab, and duplicate ids appear only once.
        Set<Integer> sortedInterests = new TreeSet<>(alphabetComparator);
        sortedInterests.addAll(interests);

        return sortedInterests;
    }

    private Collection<Integer> sortInterestsByNewMeetingsCount(List<Integer> interests, final Map<Integer, Integer> tagToNewMeetingsCountMap) {
        Comparator<Integer> descendOrderComparator = new Comparator<Integer>() {
            @Override
            public int compare(Integer lhs, Integer rhs) {
                return tagToNewMeetingsCountMap.get(rhs).compareTo(tagToNewMeetingsCountMap.get(lhs));
            }
        };
        // The interests with new meetings, by descending count; the sort is stable, so activities
        // with the same count keep the order of interests. The others are added afterwards by the
        // loop below, in the order of interests.
        List<Integer> meetingActivityIdsByNewMeetingsCount = new ArrayList<>();
        for (int interest : interests) {
            if (tagToNewMeetingsCountMap.containsKey(interest)) {
                meetingActivityIdsByNewMeetingsCount.add(interest);
            }
        }
        Collections.sort(meetingActivityIdsByNewMeetingsCount, descendOrderComparator);
        // The insertion order of this set is the final tab order: first by descending count, then
        // the remaining interests in the order given.
        Set<Integer> sortedInterests = new LinkedHashSet<>(); // Keep insertion order.
        for (int meetingActivityId : meetingActivityIdsByNewMeetingsCount) {
            sortedInterests.add(meetingActivityId);
        }
        for (int interest : interests) {
            if (!sortedInterests.contains(interest)) {
                sortedInterests.add(interest);
            }
        }

        return sortedInterests;
    }

    private void removeForeignMeetingView(RecyclerView recyclerView, int meetingId) {
        Meeting meeting = meetingsProvider.get(meetingId);
        ForeignMeetingViewAdapter foreignMeetingViewAdapter = (ForeignMeetingViewAdapter)recyclerView.getAdapter();
        foreignMeetingViewAdapter.removeItem(meeting);
    }

    private String formatDistance(double distanceInKms) {
        String sharedPrefsName = String.format(getString(R.string.shared_preferences_filemask), authorizedUserId);
        SharedPreferences sharedPreferences = activity.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
        int defaultDistanceUnit = getResources().getInteger(R.integer.default_distance_unit);
        int distanceUnit = sharedPreferences.getInt("d_u", defaultDistanceUnit);
        // A stored unit of 0 means kilometres; any other value converts to miles.
        double distanceInPreferredUnit = distanceUnit == 0 ? distanceInKms : DistanceUtils.toMiles(distanceInKms);

        // Always shows two decimals, with the separator of the default locale.
        return String.format("%.2f %s", distanceInPreferredUnit, distanceUnit == 0 ? getString(R.string.main_activity_kilometers_notation) : getString(R.string.main_activity_miles_notation));
    }

    private String formatDateTime(int unixTime) {
        // Uses the default locale and time zone, showing the day and full month name with no year.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("d MMMM");
        // The start time is in seconds. Multiplying by 1000L keeps the arithmetic in long; for
        // example, 1,000,000,000 s times 1000 would overflow an int but fits as 1,000,000,000,000
        // ms.
        Date date = new Date(unixTime * 1000L);

        return simpleDateFormat.format(date);
    }
}
