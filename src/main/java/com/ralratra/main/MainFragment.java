/*
 * Builds the main screen: a tab pager of four tab fragments, a side drawer of actions, and pop-up
 * alerts driven by local broadcasts. The pager adapter records each tab fragment in a map keyed by
 * position, so menu actions and activity results can reach the tab that is showing. The broadcast
 * receiver is registered in onResume and unregistered in onPause. It listens only for the alert
 * kinds enabled in the user's saved settings. For each matching broadcast it starts a background
 * loader that fetches the related user, and showAlert then shows a dialog built from the action,
 * the user and the meeting. Drawer clicks open other screens through MainActivity, and several of
 * those screens are cached in fields until low memory clears them.
 */
package com.ralratra.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralratra.R;
import com.ralratra.concurrent.BaseLoader;
import com.ralratra.dialog.LogOutConfirmationDialog;
import com.ralratra.fragment.CompanionsLocationsFragment;
import com.ralratra.fragment.CreateMeetingFragment;
import com.ralratra.fragment.HtmlReviewFragment;
import com.ralratra.fragment.MailToDevelopersFragment;
import com.ralratra.fragment.PotentialCompanionsFragment;
import com.ralratra.fragment.RatingDeltasAddingFragment;
import com.ralratra.helper.meeting.NearestMeetingDeterminer;
import com.ralratra.helper.notification.NotificationMessagesComposer;
import com.ralratra.helper.participationIntent.ApprovedParticipationIntentsCounter;
import com.ralratra.preference.app.AppSettingsFragment;
import com.ralratra.primaryObject.Meeting;
import com.ralratra.primaryObject.ParticipationIntent;
import com.ralratra.primaryObject.User;
import com.ralratra.provider.AuthorizationInformationProvider;
import com.ralratra.provider.meeting.MeetingsProvider;
import com.ralratra.provider.meeting.meta.participationIntent.ApprovedParticipationIntentsIdsProvider;
import com.ralratra.provider.meeting.meta.participationIntent.ParticipationIntentsProvider;
import com.ralratra.provider.user.UsersProvider;
import com.ralratra.util.TimeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Main screen of the application: a tab pager with the user's activity, the map, actual meetings
 * and the authorized user's profile, plus a drawer menu with further actions such as companions'
 * locations, app settings, mail to developers, terms of use, meeting tips and logging out.
 */
public class MainFragment extends Fragment implements FragmentManager.OnBackStackChangedListener,
        AdapterView.OnItemClickListener, MainActivity.OnKeyDownListener {
    /**
     * One id serves the join and approval alert lookups; each cancelled meeting's lookup runs
     * under its negated id.
     */
    private int USER_GETTING_LOADER_ID = 0;
    private FragmentManager fragmentManager;
    private MainActivity activity;
    private LoaderManager loaderManager;
    private Resources resources;
    /**
     * Filled in onActivityCreated. It names the per-user settings file and decides which approval
     * broadcasts concern this user.
     */
    private int authorizedUserId;
    private MeetingsProvider meetingsProvider;
    private ParticipationIntentsProvider participationIntentsProvider;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Built in onActivityCreated. It is registered on each resume and unregistered on each pause,
     * so settings changed elsewhere take effect the next time the screen resumes.
     */
    private BroadcastReceiver broadcastReceiver;

    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Maps pager position to the tab fragment at that position. It must exist before the adapter
     * is set, because the adapter's getItem and instantiateItem write into it.
     */
    private Map<Integer, Fragment> pagerFragments;

    private CompanionsLocationsFragment companionsLocationsFragment;
    private PotentialCompanionsFragment potentialCompanionsFragment;
    private MailToDevelopersFragment mailToDevelopersFragment;
    private RatingDeltasAddingFragment ratingDeltasAddingFragment;
    private CreateMeetingFragment createMeetingFragment;
    private AppSettingsFragment appSettingsFragment;
    private LogOutConfirmationDialog logOutConfirmationDialog;

    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private ListView drawerList;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Declaring an options menu makes the host call onCreateOptionsMenu and route item clicks
        // to onOptionsItemSelected.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       // Only view lookups happen here. The drawer adapter, the toggle and all providers are set
       // up later in onActivityCreated, once the hosting activity is available.
       View view = inflater.inflate(R.layout.fragment_main, container, false);

        viewPager = (ViewPager)view.findViewById(R.id.main_pager);
        tabLayout = (TabLayout)view.findViewById(R.id.tab_layout);

        drawerLayout = (DrawerLayout)view.findViewById(R.id.drawer_layout);
        drawerList = (ListView)view.findViewById(R.id.drawer_menu);
        // Clicks are handled in onItemClick of this fragment. The adapter that supplies the rows
        // is attached later in onActivityCreated.
        drawerList.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = (MainActivity)getActivity();

        fragmentManager = getFragmentManager();
        // Keeps the drawer indicator in step with the back stack depth. onDestroy removes this
        // listener again.
        fragmentManager.addOnBackStackChangedListener(this);

        resources = getResources();

        pagerFragments = new HashMap<>();

        // The child fragment manager makes the tab fragments children of this fragment, so they
        // are saved and restored together with it.
        PagerFragmentAdapter pagerFragmentAdapter = new PagerFragmentAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerFragmentAdapter);
        // Called after the adapter is set so the tabs take their titles from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

        // Drawer rows in display order. Row position is the index into this array and into
        // iconsIds, and onItemClick switches on the same position.
        int[] itemsCaptionsIds = {
                R.string.my_activity_tab_header,
                R.string.near_companions_tab_header,
                R.string.actual_meetings_tab_header,
                R.string.authorized_user_profile_tab_header,
                R.string.mail_to_developers_tab_header,
                R.string.terms_of_use_tab_header,
                R.string.meeting_tips_tab_header,
                R.string.log_out_tab_header,
        };

        int[] iconsIds = {
                R.drawable.ic_my_activity_drawer,
                R.drawable.ic_companions_map_drawer,
                R.drawable.ic_actual_meetings_catalog_drawer,
                R.drawable.ic_personal_information_drawer,
                R.drawable.ic_mail_to_developers_drawer,
                R.drawable.ic_terms_of_use_drawer,
                R.drawable.ic_meeting_tips_drawer,
                R.drawable.ic_log_out_drawer,
        };

        drawerList.setAdapter(new DrawerMenuAdapter(activity, itemsCaptionsIds, iconsIds));

        // The toggle listens to the drawer so the action bar indicator animates and updates as the
        // drawer opens or closes.
        drawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, R.string.open_drawer_cd, R.string.close_drawer_cd);
        drawerLayout.setDrawerListener(drawerToggle);

        localBroadcastManager = LocalBroadcastManager.getInstance(activity);

        loaderManager = getLoaderManager();

        AuthorizationInformationProvider authorizationInformationProvider =
                AuthorizationInformationProvider.getInstance(activity);
        authorizedUserId = authorizationInformationProvider.getAuthorizedUserId();
        meetingsProvider = MeetingsProvider.getInstance(activity);
        participationIntentsProvider = ParticipationIntentsProvider.getInstance(activity);

        // The listener must exist before the lookup below and before any broadcast arrives,
        // because both pass it to initLoader.
        userGettingLoaderListener = new UserGettingLoaderListener();

        // If a lookup under this id outlived the previous view, for example across a configuration
        // change, it is reattached to the new listener so its finished result still produces an
        // alert.
        Loader<?> userGettingLoader = loaderManager.getLoader(USER_GETTING_LOADER_ID);

        if (userGettingLoader != null){
            loaderManager.initLoader(USER_GETTING_LOADER_ID, null, userGettingLoaderListener);
        }

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Bundle arguments = intent.getExtras();
                // The action is stored in the extras under "a" because the loader reads it back
                // from this bundle and passes it to showAlert.
                arguments.putString("a", action);
                if (action.equals("p_i_a")){
                    int participationIntentId = arguments.getInt("p_i_i");
                    // This branch and the next look the participation intent up by the id in
                    // "p_i_i", then load its meeting.
                    ParticipationIntent participationIntent = participationIntentsProvider.getParticipationIntent(participationIntentId);
                    int meetingId = participationIntent.getMeetingId();
                    Meeting meeting = meetingsProvider.get(meetingId);
                    ApprovedParticipationIntentsCounter approvedParticipationIntentsCounter =
                            new ApprovedParticipationIntentsCounter(activity);
                    // if there are still places
                    if (meeting.getNeededCompanionsCount() > approvedParticipationIntentsCounter.count(meetingId) - 1){
                        arguments.putInt("m_i", participationIntent.getMeetingId());
                        arguments.putInt("u_i", participationIntent.getUserId());
                        // For this action the looked-up user is the one who filed the
                        // participation intent.
                        loaderManager.initLoader(USER_GETTING_LOADER_ID, arguments, userGettingLoaderListener);
                    }
                } else if (action.equals("a_p_i_i_a")){
                    int participationIntentId = arguments.getInt("p_i_i");
                    ParticipationIntent participationIntent = participationIntentsProvider.getParticipationIntent(participationIntentId);
                    int meetingId = participationIntent.getMeetingId();
                    Meeting meeting = meetingsProvider.get(meetingId);
                    // The alert fires only when the meeting is found, the authorized user did not
                    // submit it, and the approved intent belongs to the authorized user. The
                    // looked-up user is then the meeting's submitter.
                    if (meeting != null && meeting.getSubmitterId() != authorizedUserId &&
                            participationIntent.getUserId() == authorizedUserId){

                        arguments.putInt("m_i", meetingId);
                        arguments.putInt("u_i", meeting.getSubmitterId());
                        loaderManager.initLoader(USER_GETTING_LOADER_ID, arguments, userGettingLoaderListener);
                    }
                } else if(action.equals("c_M_I_a")){
                    // Every cancelled meeting gets its own bundle and lookup, so each is alerted.
                    ArrayList<Integer> meetingIds = arguments.getIntegerArrayList("m_I");
                    for(int meetingId : meetingIds){
                        Meeting meeting = meetingsProvider.get(meetingId);
                        // The copy gives each meeting its own "m_i" and "u_i". Putting them into
                        // the shared bundle would let later meetings overwrite earlier ones before
                        // their loaders read them.
                        Bundle meetingArguments = new Bundle(arguments);
                        meetingArguments.putInt("m_i", meetingId);
                        meetingArguments.putInt("u_i", meeting.getSubmitterId());
                        // A separate id per meeting keeps initLoader from reusing one loader,
                        // which would ignore the new arguments. With meetings 5 and 9, the lookups
                        // run as loaders -5 and -9.
                        loaderManager.initLoader(-meetingId, meetingArguments, userGettingLoaderListener);
                    }
                }
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is rebuilt from the current alert settings on each resume.
        registerBroadcastReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so no alerts are shown while the screen is
        // paused.
        unRegisterBroadcastReceiver();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Runs after the drawer's own state is restored, so the indicator matches whether the
        // drawer came back open or closed.
        drawerToggle.syncState();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // fragmentManager is null if onActivityCreated never ran, and then no listener was added.
        if (fragmentManager != null){
            fragmentManager.removeOnBackStackChangedListener(this);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle needs the new configuration to update its indicator.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main_fragment, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            // The home button toggles the drawer rather than navigating up.
            case android.R.id.home:
                changeDrawerVisibility();
                return true;
            case R.id.action_submit_meeting:
                // The create-meeting screen is built once and reused until onLowMemory clears it.
                // Its target is the fragment recorded at tab position 0 when it is first built.
                if (createMeetingFragment == null){
                    createMeetingFragment = new CreateMeetingFragment();
                    createMeetingFragment.setTargetFragment(pagerFragments.get(0), 0);
                }
                activity.showGivenFragmentOrNoNetworkConnectionFragment(createMeetingFragment, "submitMeeting");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // Drops the cached screens so they can be collected. Each is rebuilt on its next use
        // because every use first checks for null.
        companionsLocationsFragment = null;
        appSettingsFragment = null;
        mailToDevelopersFragment = null;
        createMeetingFragment = null;
        logOutConfirmationDialog = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwards the result to the tab fragment recorded for the pager's current position.
        Fragment pagerFragment = pagerFragments.get(viewPager.getCurrentItem());
        pagerFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    // handles drawer's items click
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Switches on the row position, in the same order as the caption and icon arrays built in
        // onActivityCreated.
        switch(position){
            case 0:
                if (potentialCompanionsFragment == null){
                    potentialCompanionsFragment = new PotentialCompanionsFragment();
                }
                activity.showGivenFragmentOrNoNetworkConnectionFragment(potentialCompanionsFragment, "potentialCompanions");
                break;
            case 1:
                // The companions map is offered only while location sharing is on, a nearest
                // meeting exists, and the current time falls inside that meeting's window.
                if (isLocationSharingEnabled()){
                    NearestMeetingDeterminer nearestMeetingDeterminer = new NearestMeetingDeterminer(activity);
                    Meeting nearestMeeting = nearestMeetingDeterminer.determine();
                    if (nearestMeeting != null){
                        final int MINUTE_IN_SEC = 60;
                        int currentSecondsUTC = TimeUtils.currentSecondsUTC();
                        int startTime = nearestMeeting.getStartTime();
                        // The window runs from 40 minutes before the start time to 20 minutes
                        // after it, both ends included. For a start time of 10000 seconds, clicks
                        // between 7600 and 11200 open the map.
                        if (currentSecondsUTC >= startTime - 40 * MINUTE_IN_SEC &&
                                currentSecondsUTC <= startTime + 20 * MINUTE_IN_SEC){
                            // A new fragment is built on every click, with the nearest meeting and
                            // the approved participants at that moment.
                            companionsLocationsFragment = new CompanionsLocationsFragment();

                            ApprovedParticipationIntentsIdsProvider approvedParticipationIntentsIdsProvider =
                                    ApprovedParticipationIntentsIdsProvider.getInstance(activity);

                            List<Integer> userIds = new ArrayList<>();
                            List<ParticipationIntent> participationIntents =
                                    participationIntentsProvider.getParticipationIntentsIn(nearestMeeting.getId());
                            // Keeps only participants whose intent id is in the approved set. Each
                            // approved user id is added once per approved intent.
                            for (ParticipationIntent participationIntent : participationIntents){
                                if (approvedParticipationIntentsIdsProvider.contains(participationIntent.getId())){
                                    userIds.add(participationIntent.getUserId());
                                }
                            }

                            Bundle arguments = new Bundle();
                            // The cast holds because userIds was created as an ArrayList above.
                            arguments.putIntegerArrayList("u_I", (ArrayList<Integer>)userIds);
                            arguments.putParcelable("m", nearestMeeting);
                            companionsLocationsFragment.setArguments(arguments);
                            activity.showGivenFragmentOrNoNetworkConnectionFragment(companionsLocationsFragment, "companionsLocations");
                        } else{
                            String companionsLocationsAvailabilityIntervalHintTemplate = getString(R.string.companions_locations_availability_interval_hint_template);
                            // The same 40 and 20 minute bounds used in the window check fill the
                            // hint template.
                            Toast.makeText(activity,
                                    String.format(companionsLocationsAvailabilityIntervalHintTemplate, 40, 20),
                                    Toast.LENGTH_LONG).show();
                        }
                    } else{
                        Toast.makeText(activity, R.string.no_active_meetings_hint, Toast.LENGTH_LONG).show();
                    }
                } else{
                    Toast.makeText(activity, R.string.location_sharing_disabled_hint, Toast.LENGTH_LONG).show();
                }
                break;
            case 2:
                if (ratingDeltasAddingFragment == null){
                    ratingDeltasAddingFragment = new RatingDeltasAddingFragment();
                }
                // This screen and the settings screen below open through showFragment, without the
                // network check that the other branches go through.
                activity.showFragment(ratingDeltasAddingFragment, "ratingDeltaAdding");
                break;
            case 3:
                if (appSettingsFragment == null){
                    appSettingsFragment = new AppSettingsFragment();
                }
                activity.showFragment(appSettingsFragment, "appSettings");
                break;
            case 4:
                if (mailToDevelopersFragment == null){
                    mailToDevelopersFragment = new MailToDevelopersFragment();
                }
                activity.showGivenFragmentOrNoNetworkConnectionFragment(mailToDevelopersFragment,
                        "reportBug");
                break;
            case 5:
                // A new review fragment is created on each click. Only the template string passed
                // under "f_n_t" differs from the next case.
                HtmlReviewFragment htmlReviewFragment = new HtmlReviewFragment();
                Bundle arguments = new Bundle();
                arguments.putString("f_n_t",
                        "html/terms_of_use_%s.html");
                htmlReviewFragment.setArguments(arguments);
                activity.showFragment(htmlReviewFragment, "termsOfUse");
                break;
            case 6:
                htmlReviewFragment = new HtmlReviewFragment();
                arguments = new Bundle();
                arguments.putString("f_n_t",
                        "html/meeting_tips_%s.html");
                htmlReviewFragment.setArguments(arguments);
                activity.showFragment(htmlReviewFragment, "meetingTips");
                break;
            case 7:
                if (logOutConfirmationDialog == null){
                    logOutConfirmationDialog = new LogOutConfirmationDialog();
                }
                // The confirmation dialog is cached and shown through the parent fragment manager
                // with no tag.
                logOutConfirmationDialog.show(fragmentManager, null);
                break;
        }
        // Runs after every click, including positions with no case, so the drawer is toggled. A
        // click inside the open drawer therefore closes it.
        changeDrawerVisibility();
    }

    @Override
    // handles key presses
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isKeyRecognized = false;
        // Only the hardware menu key is consumed, by toggling the drawer. Every other key returns
        // false so the activity can handle it.
        if (keyCode == KeyEvent.KEYCODE_MENU){
            changeDrawerVisibility();
            isKeyRecognized = true;
        }
        return isKeyRecognized;
    }

    @Override
    // handles fragment's stack changes
    public void onBackStackChanged() {
        int fragmentsOnStackCount = fragmentManager.getBackStackEntryCount();
        // The drawer indicator shows only when exactly one entry is on the back stack. With two or
        // more entries the toggle switches its indicator off.
        drawerToggle.setDrawerIndicatorEnabled(fragmentsOnStackCount == 1);
    }

    // registers broadcast receiver for the alerts enabled in the user's settings
    private void registerBroadcastReceiver() {
        // The settings file is per user: the template is formatted with the authorized user's id.
        // isLocationSharingEnabled reads the same file.
        String prefsName = String.format(getString(R.string.app_settings_template),
                authorizedUserId);

        SharedPreferences sharedPreferences = activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        Set<String> defaultValuesSet = new HashSet<>();
        defaultValuesSet.addAll(Arrays.asList(resources.getStringArray(R.array.alerts_menu_items_values)));

        // If no alert choice was ever saved, the full set of values from the resource array is
        // used instead.
        Set<String> savedValuesSet = sharedPreferences.getStringSet(getString(R.string.saved_alerts_key),
                defaultValuesSet);

        // The saved values "0", "1" and "2" switch on the actions "p_i_a", "a_p_i_i_a" and
        // "c_M_I_a" respectively.
        boolean isAcceptanceAlertsToBeHandled = savedValuesSet.contains("0");
        boolean isApprovalAlertsToBeHandled = savedValuesSet.contains("1");
        boolean isCancellationsAlertsToBeHandled = savedValuesSet.contains("2");

        IntentFilter intentFilter = new IntentFilter();
        if (isAcceptanceAlertsToBeHandled){
            intentFilter.addAction("p_i_a");
        }
        if (isApprovalAlertsToBeHandled){
            intentFilter.addAction("a_p_i_i_a");
        }
        if (isCancellationsAlertsToBeHandled){
            intentFilter.addAction("c_M_I_a");
        }
        // If no alert kind is enabled, the filter has no actions and the receiver gets nothing.
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    private void unRegisterBroadcastReceiver() {
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
    }

    /**
     * Builds the title and message for the given action and shows them in a dialog. An action that
     * matches no branch leaves both empty.
     */
    private void showAlert(String action, User user, int meetingId) {
        String message = "";
        String title = "";

        NotificationMessagesComposer notificationMessagesComposer =
                new NotificationMessagesComposer(activity);

        if (action.equals("p_i_a")){
            title = getString(R.string.participation_intent_adding_alert_title);
            // The meeting is loaded again here to get its activity id for the message. The
            // cancellation branch below uses only the user's name and gender.
            Meeting meeting = meetingsProvider.get(meetingId);
            message = notificationMessagesComposer.getMeetingAcceptanceMessage(
                    user.getName(), user.getGender(), meeting.getActivityId());
        } else if (action.equals("a_p_i_i_a")){
            title = getString(R.string.approved_participation_intent_id_adding_alert_title);
            Meeting meeting = meetingsProvider.get(meetingId);
            message =
                    notificationMessagesComposer.getParticipationApprovalMessage(
                            user.getName(), user.getGender(), meeting.getActivityId());
        } else if(action.equals("c_M_I_a")){
            title = getString(R.string.approved_participation_intent_id_deleting_alert_title);
            message = notificationMessagesComposer.getMeetingCancellationMessage(
                    user.getName(), user.getGender());
        }

        // The positive button has no listener, so pressing it only dismisses the dialog.
        new AlertDialog.Builder(activity, R.style.AlertDialogStyle)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, null)
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
    }

    // signals if user shares his location at the present moment
    private boolean isLocationSharingEnabled() {
        String prefsName = String.format(getString(R.string.app_settings_template),
                authorizedUserId);

        SharedPreferences sharedPreferences = activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        // Falls back to the default in the boolean resource when this user has never saved a
        // sharing status.
        return sharedPreferences.getBoolean(getString(R.string.location_sharing_status_key),
                resources.getBoolean(R.bool.default_location_sharing_status));
    }

    // changes visibility of drawer where user is given ability to select action which should
    // happen at that moment
    public void changeDrawerVisibility() {
        // Opens the drawer if it is closed and closes it if it is open. The menu button, the menu
        // key and every drawer click all use this toggle.
        if (drawerLayout.isDrawerOpen(drawerList)){
            drawerLayout.closeDrawer(drawerList);
        } else{
            drawerLayout.openDrawer(drawerList);
        }
    }

    // contains references to tab fragments which should switch when swiping between main fragment
    private class PagerFragmentAdapter extends FragmentPagerAdapter {

        /**
         * Loaded once from resources. Its length sets the page count and its entries supply the
         * tab titles.
         */
        private String[] tabHeaders;

        public PagerFragmentAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
            tabHeaders = resources.getStringArray(R.array.tab_headers);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0 through 3 each get a new tab fragment. That instance is recorded in
            // pagerFragments before it is returned.
            Fragment tabFragment = null;
            switch(position){
                case 0:
                    tabFragment = new MyActivityFragment();
                    break;
                case 1:
                    tabFragment = new MapFragment();
                    break;
                case 2:
                    tabFragment = new ActualMeetingsCatalogFragment();
                    break;
                case 3:
                    tabFragment = new AuthorizedUserProfileFragment();
                    break;
            }

            pagerFragments.put(position, tabFragment);
            return tabFragment;
        }

        /**
         * Also records tab fragments that the pager re-attaches without getItem, e.g. after the
         * view was rebuilt on return from another screen.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment tabFragment = (Fragment) super.instantiateItem(container, position);
            pagerFragments.put(position, tabFragment);
            return tabFragment;
        }

        @Override
        public int getCount() {
            // The page count comes from the header resource array, not from the cases in getItem.
            return tabHeaders.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabHeaders[position];
        }
    }

    /**
     * Supplies the drawer rows from two parallel arrays of resource ids. The icon array must be at
     * least as long as the caption array, which sets the count.
     */
    private static class DrawerMenuAdapter extends BaseAdapter{

        private Context context;
        private int[] menuItemIconsIds;
        private int[] menuItemCaptionsIds;

        public DrawerMenuAdapter(Context context, int[] menuItemCaptionsIds, int[] menuItemIconsIds) {
            this.context = context;
            this.menuItemCaptionsIds = menuItemCaptionsIds;
            this.menuItemIconsIds = menuItemIconsIds;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View drawerMenuItem;

            // A recycled row is reused and only its caption and icon are reset, so no state from
            // its previous position remains.
            if (convertView != null){
                drawerMenuItem = convertView;
            } else{
                drawerMenuItem = LayoutInflater.from(context).inflate(R.layout.item_drawer_menu, parent, false);
            }

            TextView itemCaption = (TextView)drawerMenuItem.findViewById(R.id.drawer_menu_item_caption);
            itemCaption.setText(menuItemCaptionsIds[position]);

            ImageView itemImage = (ImageView)drawerMenuItem.findViewById(R.id.drawer_menu_item_image);
            itemImage.setImageResource(menuItemIconsIds[position]);

            return drawerMenuItem;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are the row positions. The rows come from fixed arrays, so each position keeps
            // the same item.
            return true;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            // Returns the caption's resource id, not the caption text.
            return menuItemCaptionsIds[position];
        }

        @Override
        public int getCount() {
            return menuItemCaptionsIds.length;
        }
    }

    /**
     * Created in onActivityCreated and shared by every user lookup, whatever loader id it runs
     * under.
     */
    private UserGettingLoaderListener userGettingLoaderListener;

    /**
     * Runs one user lookup per alert: the loader reads the action, meeting id and user id from its
     * bundle and fetches the user off the main thread. The finished result then drives showAlert.
     */
    private class UserGettingLoaderListener implements
            LoaderManager.LoaderCallbacks<UserGettingLoaderListener.LoaderResult> {
        @Override
        public Loader<LoaderResult> onCreateLoader(int id, final Bundle bundle) {
            // The bundle is captured from onCreateLoader. Its "a" key was put there by the
            // broadcast receiver, and "m_i" and "u_i" by the branch that matched.
            BaseLoader<LoaderResult> loader = new BaseLoader<LoaderResult>(activity) {
                @Override
                public LoaderResult loadInBackground() {
                    LoaderResult loaderResult = new LoaderResult();
                    loaderResult.action = bundle.getString("a");
                    loaderResult.meetingId = bundle.getInt("m_i");
                    int userId = bundle.getInt("u_i");
                    loaderResult.user = UsersProvider.getInstance(activity).get(userId);
                    return loaderResult;
                }
            };
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<LoaderResult> loader, LoaderResult data) {
            // No dialog is shown when the user could not be found, but the loader is destroyed
            // either way.
            if (data.user != null){
                showAlert(data.action, data.user, data.meetingId);
            }
            // Destroying the loader lets a later initLoader with the same id create a new loader
            // with new arguments. Otherwise LoaderManager would reuse the finished one and show no
            // new alert.
            loaderManager.destroyLoader(loader.getId());
        }

        @Override
        public void onLoaderReset(Loader<LoaderResult> loader) {

        }

        /**
         * Carries the fetched user together with the action and meeting id that showAlert needs.
         */
        class LoaderResult {
            User user;
            int meetingId;
            String action;
        }
    }
}
