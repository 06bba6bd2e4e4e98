/*
 * Builds a new meeting from a form and submits it to a server, optionally prefilled from a meeting
 * passed in the arguments. A single Meeting object holds the form state, and every picker callback
 * writes into it. onCreate gives it a default start two hours ahead. The activity and place
 * choosers are shown through MainActivity, while date, time and companion count use dialogs. Each
 * calls back into the listener methods here. The submit menu item validates the meeting and starts
 * a loader that sends it to submit_meeting.php. On success the loader stores the meeting and its
 * participation intent in local providers, notifies the stored target and leaves the screen; a
 * second loader turns picked coordinates into address text.
 */
package com.ralratra.fragment;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.ralratra.R;
import com.ralratra.concurrent.BaseLoader;
import com.ralratra.dialog.CompanionsCountPickingDialog;
import com.ralratra.dialog.ProgressDialogFragment;
import com.ralratra.dialog.TimePickerFragmentDialog;
import com.ralratra.dialog.date.DatePickerFragmentDialog;
import com.ralratra.dialog.date.MeetingDatePickerFragmentDialog;
import com.ralratra.helper.participationIntent.ParticipationIntentApprovalHandler;
import com.ralratra.helper.time.IntermeetingIntervalController;
import com.ralratra.helper.view.DataFieldErrorNotifier;
import com.ralratra.helper.web.HttpRequestHelper;
import com.ralratra.main.MainActivity;
import com.ralratra.primaryObject.CompanionPreference;
import com.ralratra.primaryObject.Meeting;
import com.ralratra.primaryObject.MeetingActivity;
import com.ralratra.primaryObject.ParticipationIntent;
import com.ralratra.provider.AddressProvider;
import com.ralratra.provider.AuthorizationInformationProvider;
import com.ralratra.provider.meeting.MeetingsProvider;
import com.ralratra.provider.meeting.meta.meetingActivity.MeetingActivitiesProvider;
import com.ralratra.provider.meeting.meta.participationIntent.ApprovedParticipationIntentsIdsProvider;
import com.ralratra.provider.meeting.meta.participationIntent.ParticipationIntentsProvider;
import com.ralratra.provider.web.ConnectionAvailabilityProvider;
import com.ralratra.toast.NetworkErrorToast;
import com.ralratra.toast.NoNetworkConnectionToast;
import com.ralratra.util.TimeUtils;
import com.ralratra.view.RangeSeekBar;
import com.google.android.gms.maps.model.LatLng;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for every picker it opens, so each chooser or dialog is given this fragment
 * as its target and reports back through the matching callback below.
 */
public class CreateMeetingFragment extends Fragment implements DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener, DialogInterface.OnDismissListener, View.OnClickListener,
        CompanionsCountPickingDialog.OnCompanionsCountPickedListener, MeetingActivityChoosingFragment.OnMeetingActivityChosenListener,
        MeetingPlacePickingFragment.OnPlacePickedListener, RangeSeekBar.OnRangeSeekBarChangeListener<Integer> {
    // The target lives in MainFragment's child fragment manager while this screen is shown in
    // the activity's, which the support library refuses as a target, so the target is kept here.
    private Fragment targetFragment;

    /**
     * Does not call the superclass, so the base class never records this target and requestCode is
     * dropped; only onLoadFinished reads the stored field.
     */
    @Override
    public void setTargetFragment(Fragment fragment, int requestCode) {
        targetFragment = fragment;
    }


    /**
     * A target fragment that implements this receives the server-assigned id of the meeting once
     * submission succeeds; any other target is ignored after a failed cast.
     */
    public interface OnMeetingCreatedListener {
        void onMeetingCreated(int meetingId);
    }

    /**
     * Sends the filled meeting plus the companion preference from the loader arguments to the
     * server, then records the result locally on the main thread.
     */
    private class MeetingSubmittingLoaderListener implements LoaderManager.LoaderCallbacks<CreateMeetingFragment.MeetingSubmittingLoaderListener.LoaderResult> {

        /**
         * Carries the server reply from the background thread to onLoadFinished.
         */
        class LoaderResult {
            /**
             * Starts at -1 so a null response or a reply without a readable code stays non-zero
             * and is reported as a network error.
             */
            private int serverResponseCode = -1;
            private int meetingId;
            private int participationIntentId;
        }

        /**
         * Reads the shared meeting field when the background work runs, so onOptionsItemSelected
         * must set submitter, details and creation time before initLoader is called.
         */
        @Override
        public Loader<LoaderResult> onCreateLoader(int id, Bundle args) {
            final LoaderResult loaderResult = new LoaderResult();
            final CompanionPreference companionPreference = args.getParcelable("c_p");
            Loader<LoaderResult> loader = new BaseLoader<LoaderResult>(activity) {

                @Override
                public LoaderResult loadInBackground() {
                    // Each value is sent as text under a short parameter key; numbers are turned
                    // into strings by appending an empty string.
                    List<Pair<String, String>> urlParameters = new ArrayList<>();
                    urlParameters.add(new Pair<>("a_u_i", meeting.getSubmitterId() + ""));
                    urlParameters.add(new Pair<>("a_t", authorizationInformationProvider.getAuthorizationToken()));
                    urlParameters.add(new Pair<>("m_a_i", meeting.getActivityId() + ""));
                    urlParameters.add(new Pair<>("m_d", meeting.getDetails()));
                    urlParameters.add(new Pair<>("m_p_lat", meeting.getPlaceLatitude() + ""));
                    urlParameters.add(new Pair<>("m_p_long", meeting.getPlaceLongitude() + ""));
                    urlParameters.add(new Pair<>("m_n_c_c", meeting.getNeededCompanionsCount() + ""));
                    urlParameters.add(new Pair<>("c_t", meeting.getCreationTime() + ""));
                    urlParameters.add(new Pair<>("m_s_t", meeting.getStartTime() + ""));
                    urlParameters.add(new Pair<>("p_c_g", companionPreference.getGender() + ""));
                    urlParameters.add(new Pair<>("p_c_min_a", companionPreference.getMinAge() + ""));
                    urlParameters.add(new Pair<>("p_c_max_a", companionPreference.getMaxAge() + ""));

                    HttpRequestHelper httpRequestHelper = new HttpRequestHelper();
                    // Runs on the loader's background thread; a null result means no usable
                    // response and leaves the default code in place.
                    JSONObject resultJSON = httpRequestHelper.makeHttpRequest("submit_meeting.php", "GET",
                            urlParameters);
                    if (resultJSON != null) {
                        try {
                            loaderResult.serverResponseCode = resultJSON.getInt("s_r_c");
                            // The ids are read only for code 0, the one value onLoadFinished
                            // treats as success.
                            if (loaderResult.serverResponseCode == 0) {
                                loaderResult.meetingId = resultJSON.getInt("m_i");
                                loaderResult.participationIntentId = resultJSON.getInt("p_i_i");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // The same LoaderResult instance created in onCreateLoader is returned, filled
                    // or not.
                    return loaderResult;
                }
            };
            return loader;
        }

        /**
         * Runs on the main thread whether the request succeeded or failed, so the progress dialog
         * is dismissed first in both cases.
         */
        @Override
        public void onLoadFinished(Loader<LoaderResult> loader, LoaderResult loaderResult) {
            dismissProgressDialog();
            if (loaderResult.serverResponseCode == 0) {
                // The local copy gets the id the server assigned before it is added to the
                // meetings provider, so later lookups by id match the server.
                meeting.setId(loaderResult.meetingId);
                final MeetingsProvider meetingsProvider = MeetingsProvider.getInstance(activity);
                meetingsProvider.add(meeting);

                // The submitter's own participation intent is created with the returned id,
                // stored, and its id added to the approved set before the approval handler runs on
                // it.
                ParticipationIntent participationIntent = new ParticipationIntent(loaderResult.participationIntentId,
                        meeting.getId(), meeting.getSubmitterId());
                ParticipationIntentsProvider participationIntentsProvider = ParticipationIntentsProvider
                        .getInstance(activity);
                participationIntentsProvider.addParticipationIntent(participationIntent);
                ApprovedParticipationIntentsIdsProvider approvedParticipationIntentsIdsProvider =
                        ApprovedParticipationIntentsIdsProvider.getInstance(activity);
                approvedParticipationIntentsIdsProvider.add(loaderResult.participationIntentId);
                ParticipationIntentApprovalHandler participationIntentApprovalHandler =
                        new ParticipationIntentApprovalHandler(activity);
                participationIntentApprovalHandler.handle(participationIntent);
                // Only the activity, details and place fields are cleared; date, time and
                // companion count keep their values.
                clearRequiredFields();
                // Leaving the screen is delayed by 2000 ms so the success toast appears while this
                // fragment is still showing; a user who left it meanwhile is not moved again.
                final long toastDisplayTime = 2000;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            getFragmentManager().popBackStack();
                        }
                    }
                }, toastDisplayTime);
                Toast.makeText(activity, R.string.success_meeting_submittal_text, Toast.LENGTH_SHORT).show();
                // The target is set through the overridden setTargetFragment; a target that does
                // not implement OnMeetingCreatedListener only logs the cast failure.
                if (targetFragment != null) {
                    try {
                        OnMeetingCreatedListener onMeetingCreatedListener = (OnMeetingCreatedListener) targetFragment;
                        onMeetingCreatedListener.onMeetingCreated(meeting.getId());
                    } catch (ClassCastException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                NetworkErrorToast.make(activity).show();
            }
            // Destroying the loader after each result means the next initLoader with this id
            // builds a new loader from fresh arguments instead of returning the old one and its
            // old result.
            loaderManager.destroyLoader(MEETING_SUBMITTING_LOADER_ID);
        }

        @Override
        public void onLoaderReset(Loader<LoaderResult> loader) {

        }
    }

    /**
     * Turns the picked coordinates from the loader arguments into readable address text for
     * meetingPlaceInput.
     */
    private class AddressResolvingLoaderListener implements LoaderManager.LoaderCallbacks<String> {

        @Override
        public Loader<String> onCreateLoader(int id, Bundle args) {
            final LatLng meetingPlace = args.getParcelable("m_p");
            Loader<String> loader = new BaseLoader<String>(activity) {

                @Override
                public String loadInBackground() {
                    AddressProvider addressProvider = AddressProvider.getInstance(activity);
                    // The list is read by index: 0 country, 1 locality, 2 address line.
                    List<String> address = addressProvider.get(meetingPlace.latitude, meetingPlace.longitude);
                    String addressText;
                    if (address != null) {
                        // Parts that are null are skipped together with their separator; for
                        // example an address line of "Main St 5", a null locality and a country of
                        // "Spain" give "Main St 5, Spain".
                        String addressLine = address.get(2);
                        String local = address.get(1);
                        String country = address.get(0);
                        StringBuilder addressTextBuilder = new StringBuilder();
                        if (addressLine != null) {
                            addressTextBuilder.append(addressLine);
                            addressTextBuilder.append(',');
                            addressTextBuilder.append(' ');
                        }
                        if (local != null) {
                            addressTextBuilder.append(local);
                            addressTextBuilder.append(',');
                            addressTextBuilder.append(' ');
                        }
                        addressTextBuilder.append(country);
                        addressText = addressTextBuilder.toString();
                    } else {
                        // Without an address the coordinates are shown through the location
                        // template instead.
                        addressText = format(meetingPlace);
                    }
                    return addressText;
                }
            };
            return loader;
        }

        /**
         * Hides the spinner shown by displayMeetingPlace and replaces the blank field with the
         * resolved text.
         */
        @Override
        public void onLoadFinished(Loader<String> loader, String data) {
            addressResolvingProgress.setVisibility(View.GONE);
            meetingPlaceInput.setText(data);
            // Destroyed for the same reason as the submitting loader: a later place pick must
            // start a new loader with its own coordinates.
            loaderManager.destroyLoader(ADDRESS_RESOLVING_LOADER_ID);
        }

        @Override
        public void onLoaderReset(Loader<String> loader) {

        }
    }

    /**
     * Created in onCreate on the main thread, so every delayed display update and the dialog
     * dismissal run on that thread.
     */
    private Handler handler;
    /**
     * Holds the whole form state; pickers write into it, onSaveInstanceState saves it, and the
     * submitting loader reads it.
     */
    private Meeting meeting;
    private EditText meetingActivityInput;
    private MeetingActivityChoosingFragment meetingActivityChoosingFragment;
    private MeetingPlacePickingFragment meetingPlacePickingFragment;
    private EditText meetingDetailsInput;
    private EditText meetingPlaceInput;
    private EditText neededCompanionsCountInput;
    private CompanionsCountPickingDialog companionsCountPickingDialog;
    private Spinner preferableCompanionsGenderInput;
    private RangeSeekBar<Integer> preferableCompanionsAgeRangeInput;
    private TextView preferableCompanionsAgeLabel;
    private EditText dateInput;
    private DatePickerFragmentDialog datePickerFragmentDialog;
    private EditText timeInput;
    private TimePickerFragmentDialog timePickerFragmentDialog;
    private AuthorizationInformationProvider authorizationInformationProvider;
    /**
     * Cached between uses; may be null after onLowMemory, in which case dismissProgressDialog
     * looks it up by its tag.
     */
    private ProgressDialogFragment progressDialog;
    private LoaderManager loaderManager;
    private AddressResolvingLoaderListener addressResolvingLoaderListener;
    private MeetingSubmittingLoaderListener meetingSubmittingLoaderListener;
    private MainActivity activity;
    /**
     * The two ids keep the submitting and address loaders apart within this fragment's
     * LoaderManager.
     */
    private final int MEETING_SUBMITTING_LOADER_ID = 0;
    private final int ADDRESS_RESOLVING_LOADER_ID = 1;
    private ProgressBar addressResolvingProgress;
    /**
     * Set once to creation time plus two hours; it is both the initial start time and the bound
     * that onDateSet and onTimeSet require a new start to be after.
     */
    private Calendar defaultMeetingStartTime;
    private DataFieldErrorNotifier dataFieldErrorNotifier;

    /**
     * When the arguments hold a meeting, its details, activity, place and companion count are
     * copied into a new Meeting; its id and times are not.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        handler = new Handler();
        defaultMeetingStartTime = Calendar.getInstance();
        defaultMeetingStartTime.add(Calendar.HOUR_OF_DAY, 2);
        meeting = new Meeting();
        Bundle arguments = getArguments();
        if (arguments != null) {
            Meeting toBeRecreatedMeeting = arguments.getParcelable("m");
            meeting.setDetails(toBeRecreatedMeeting.getDetails());
            meeting.setActivityId(toBeRecreatedMeeting.getActivityId());
            meeting.setPlaceLatitude(toBeRecreatedMeeting.getPlaceLatitude());
            meeting.setPlaceLongitude(toBeRecreatedMeeting.getPlaceLongitude());
            meeting.setNeededCompanionsCount(toBeRecreatedMeeting.getNeededCompanionsCount());
        }
        // The start time is stored as seconds since the epoch in an int, always reset to the
        // default even for a prefilled meeting; for example creation at 10:00 gives a 12:00 start.
        meeting.setStartTime((int) (defaultMeetingStartTime.getTimeInMillis() / 1000));
    }

    /**
     * Only finds the views and wires click and range listeners; their text is filled later in
     * onActivityCreated and onViewStateRestored.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_meeting, container, false);
        meetingActivityInput = (EditText) view.findViewById(R.id.meetingActivityInput);
        meetingActivityInput.setOnClickListener(this);
        meetingPlaceInput = (EditText) view.findViewById(R.id.meetingPlaceInput);
        meetingPlaceInput.setOnClickListener(this);
        addressResolvingProgress = (ProgressBar) view.findViewById(R.id.addressResolvingProgress);
        dateInput = (EditText) view.findViewById(R.id.dateInput);
        dateInput.setOnClickListener(this);
        timeInput = (EditText) view.findViewById(R.id.timeInput);
        timeInput.setOnClickListener(this);
        meetingDetailsInput = (EditText) view.findViewById(R.id.meetingDetailsInput);
        neededCompanionsCountInput = (EditText) view.findViewById(R.id.neededCompanionsCountInput);
        neededCompanionsCountInput.setOnClickListener(this);
        preferableCompanionsGenderInput = (Spinner) view.findViewById(R.id.preferableCompanionsGenderInput);
        preferableCompanionsAgeRangeInput = (RangeSeekBar) view.findViewById(R.id.preferableCompanionsAgeRangeInput);
        preferableCompanionsAgeRangeInput.setOnRangeSeekBarChangeListener(this);
        preferableCompanionsAgeLabel = (TextView) view.findViewById(R.id.preferableCompanionsAgeLabel);
        return view;
    }

    /**
     * Needs the activity and the views, so it sets up the providers, loaders and any prefilled
     * text here rather than in onCreate.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = (MainActivity) getActivity();
        authorizationInformationProvider = AuthorizationInformationProvider.getInstance(activity);
        meetingSubmittingLoaderListener = new MeetingSubmittingLoaderListener();
        addressResolvingLoaderListener = new AddressResolvingLoaderListener();
        loaderManager = getLoaderManager();
        // A loader that already exists, such as one kept across a configuration change, is
        // reattached to new callbacks with null arguments; initLoader reuses it, so its args are
        // not read again.
        if (loaderManager.getLoader(MEETING_SUBMITTING_LOADER_ID) != null) {
            loaderManager.initLoader(MEETING_SUBMITTING_LOADER_ID, null, meetingSubmittingLoaderListener);
        }
        if (loaderManager.getLoader(ADDRESS_RESOLVING_LOADER_ID) != null) {
            // The spinner is shown again because the address lookup is still running.
            addressResolvingProgress.setVisibility(View.VISIBLE);
            loaderManager.initLoader(ADDRESS_RESOLVING_LOADER_ID, null,
                    addressResolvingLoaderListener);
        }
        dataFieldErrorNotifier = new DataFieldErrorNotifier(activity);
        // Prefilled text is written only on first creation; after a restore the saved meeting
        // replaces the one built in onCreate.
        if (savedInstanceState == null) {
            Bundle arguments = getArguments();
            if (arguments != null) {
                meetingDetailsInput.setText(meeting.getDetails());
                displayMeetingActivity(meeting.getActivityId());
                LatLng meetingPlace = new LatLng(meeting.getPlaceLatitude(), meeting.getPlaceLongitude());
                displayMeetingPlace(meetingPlace);
                neededCompanionsCountInput.setText(meeting.getNeededCompanionsCount() + "");
            }
        } else {
            meeting = savedInstanceState.getParcelable("m");
        }

        // Starts by showing the bar's full absolute range; onRangeSeekBarValuesChanged updates it
        // as the thumbs move.
        String fromToString = formatRange(preferableCompanionsAgeRangeInput.getAbsoluteMinValue(),
                preferableCompanionsAgeRangeInput.getAbsoluteMaxValue());
        preferableCompanionsAgeLabel.setText(fromToString);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Set after the views' own saved state, which a form shown again restores from its last
        // use, so these fields show the start time and count of the meeting that is submitted.
        dateInput.setText(formatDate(meeting.getStartTime()));
        timeInput.setText(formatTime(meeting.getStartTime()));
        neededCompanionsCountInput.setText(meeting.getNeededCompanionsCount() + "");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_create_meeting, menu);
    }

    /**
     * Checks run in order and stop at the first failure: activity chosen, details not blank, place
     * picked, interval to other meetings kept, network available.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_submitMeeting:
                String meetingDetails = meetingDetailsInput.getText().toString().trim();
                // Spinner positions are shifted down by one, so the first item is sent as -1 and
                // the second as 0.
                int preferableCompanionsGender = preferableCompanionsGenderInput.getSelectedItemPosition() - 1;
                int preferableCompanionsMinAge = preferableCompanionsAgeRangeInput.getSelectedMinValue();
                int preferableCompanionsMaxAge = preferableCompanionsAgeRangeInput.getSelectedMaxValue();
                if (meeting.getActivityId() == MeetingActivity.UNKNOWN_MEETING_ACTIVITY_ID) {
                    dataFieldErrorNotifier.notifyEmptyData(meetingActivityInput);
                } else if (meetingDetails.isEmpty()) {
                    dataFieldErrorNotifier.notifyEmptyData(meetingDetailsInput);
                } else if (Double.isNaN(meeting.getPlaceLatitude())) {
                    dataFieldErrorNotifier.notifyEmptyData(meetingPlaceInput);
                } else {
                    IntermeetingIntervalController intermeetingIntervalController =
                            new IntermeetingIntervalController(activity);
                    if (!intermeetingIntervalController.isIntervalKept(meeting.getStartTime())) {
                        Toast.makeText(activity, R.string.intermeeting_interval_is_not_kept_message, Toast.LENGTH_SHORT).show();
                    } else {
                        ConnectionAvailabilityProvider connectionAvailabilityProvider =
                                ConnectionAvailabilityProvider.getInstance(activity);
                        boolean isConnectionAvailable = connectionAvailabilityProvider.isConnectionAvailable();
                        if (isConnectionAvailable) {
                            // These fields are written into the shared meeting before the loader
                            // starts, because loadInBackground reads them from there.
                            meeting.setSubmitterId(authorizationInformationProvider.getAuthorizedUserId());
                            meeting.setDetails(meetingDetails);
                            meeting.setCreationTime(TimeUtils.currentSecondsUTC());
                            CompanionPreference companionPreference = new CompanionPreference(preferableCompanionsGender,
                                    preferableCompanionsMinAge, preferableCompanionsMaxAge);
                            Bundle loaderArguments = new Bundle();
                            loaderArguments.putParcelable("c_p", companionPreference);
                            // The companion preference goes through the loader arguments, while
                            // the meeting itself is read from the field.
                            loaderManager.initLoader(MEETING_SUBMITTING_LOADER_ID, loaderArguments, meetingSubmittingLoaderListener);
                            showProgressDialog();
                        } else {
                            NoNetworkConnectionToast.make(activity).show();
                        }
                        // Returns true once the interval check passes, even if only the
                        // no-connection toast was shown; every failed check breaks out to the
                        // superclass instead.
                        return true;
                    }
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saving the meeting lets onActivityCreated restore picked values the views do not keep
     * themselves, such as the activity id, coordinates and start time.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("m", meeting);
    }

    /**
     * Drops only cached picker and dialog references; onClick and the dialog helpers recreate or
     * look them up when next needed.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        meetingPlacePickingFragment = null;
        meetingActivityChoosingFragment = null;
        progressDialog = null;
        datePickerFragmentDialog = null;
        timePickerFragmentDialog = null;
        companionsCountPickingDialog = null;
    }

    /**
     * Each field is disabled while its picker is open, so a second tap cannot open another one;
     * onDismiss re-enables the dialog fields.
     */
    @Override
    public void onClick(View v) {
        Calendar meetingStartCalendar = Calendar.getInstance();
        // Seconds are multiplied by a long literal so the millisecond value does not overflow int.
        meetingStartCalendar.setTimeInMillis(meeting.getStartTime() * 1000l);
        switch (v.getId()) {
            case R.id.meetingActivityInput:
                meetingActivityInput.setEnabled(false);
                if (meetingActivityChoosingFragment == null) {
                    meetingActivityChoosingFragment = new MeetingActivityChoosingFragment();
                    meetingActivityChoosingFragment.setTargetFragment(this, 0);
                }
                activity.showFragment(meetingActivityChoosingFragment, "chooseMeetingActivity");
                break;
            case R.id.meetingPlaceInput: {
                meetingPlaceInput.setEnabled(false);
                if (meetingPlacePickingFragment == null) {
                    meetingPlacePickingFragment = new MeetingPlacePickingFragment();
                    meetingPlacePickingFragment.setTargetFragment(this, 0);
                }
                Bundle arguments = new Bundle();
                // The place picker receives the chosen activity id, which may still be the unknown
                // id if no activity has been chosen.
                arguments.putInt("m_a_i", meeting.getActivityId());
                meetingPlacePickingFragment.setArguments(arguments);
                activity.showFragment(meetingPlacePickingFragment, "pickPlace");
            }
            break;
            case R.id.dateInput: {
                dateInput.setEnabled(false);
                if (datePickerFragmentDialog == null) {
                    datePickerFragmentDialog = new MeetingDatePickerFragmentDialog();
                    datePickerFragmentDialog.setTargetFragment(this, 0);
                }
                Bundle arguments = new Bundle();
                // The dialogs open on the current start date and time; MONTH is zero-based, as
                // DatePicker expects.
                arguments.putInt("y", meetingStartCalendar.get(Calendar.YEAR));
                arguments.putInt("m", meetingStartCalendar.get(Calendar.MONTH));
                arguments.putInt("d", meetingStartCalendar.get(Calendar.DAY_OF_MONTH));
                datePickerFragmentDialog.setArguments(arguments);
                datePickerFragmentDialog.show(getFragmentManager(), null);
            }
            break;
            case R.id.timeInput: {
                timeInput.setEnabled(false);
                if (timePickerFragmentDialog == null) {
                    timePickerFragmentDialog = new TimePickerFragmentDialog();
                    timePickerFragmentDialog.setTargetFragment(this, 0);
                }
                Bundle arguments = new Bundle();
                arguments.putInt("h", meetingStartCalendar.get(Calendar.HOUR_OF_DAY));
                arguments.putInt("min", meetingStartCalendar.get(Calendar.MINUTE));
                timePickerFragmentDialog.setArguments(arguments);
                timePickerFragmentDialog.show(getFragmentManager(), null);
            }
            break;
            case R.id.neededCompanionsCountInput: {
                neededCompanionsCountInput.setEnabled(false);
                if (companionsCountPickingDialog == null) {
                    companionsCountPickingDialog = new CompanionsCountPickingDialog();
                    companionsCountPickingDialog.setTargetFragment(this, 0);
                }
                Bundle arguments = new Bundle();
                // Parses the field's text, which onViewStateRestored and onCompanionsCountPicked
                // fill with the meeting's count.
                arguments.putInt("m_n_c_c", Integer.valueOf(neededCompanionsCountInput.getText().toString()));
                companionsCountPickingDialog.setArguments(arguments);
                companionsCountPickingDialog.show(getFragmentManager(), null);
            }
            break;
        }
    }

    /**
     * The meeting is updated at once, while the field text changes only after 400 ms on the main
     * handler.
     */
    @Override
    public void onMeetingActivityChosen(final int meetingActivityId) {
        meeting.setActivityId(meetingActivityId);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                displayMeetingActivity(meetingActivityId);
            }
        }, 400);
    }

    /**
     * Coordinates are stored right away; the address lookup that fills the field starts 400 ms
     * later.
     */
    @Override
    public void onPlacePicked(final LatLng place) {
        meeting.setPlaceLatitude(place.latitude);
        meeting.setPlaceLongitude(place.longitude);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                displayMeetingPlace(place);
            }
        }, 400);
    }

    @Override
    public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
        String fromToString = formatRange(minValue, maxValue);
        preferableCompanionsAgeLabel.setText(fromToString);
    }

    /**
     * Changes only the date part of the current start, keeping hour and minute.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        Calendar selectedTime = Calendar.getInstance();
        selectedTime.setTimeInMillis(meeting.getStartTime() * 1000l);
        selectedTime.set(Calendar.YEAR, year);
        selectedTime.set(Calendar.MONTH, monthOfYear);
        selectedTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        // A date is accepted only if the combined start is strictly after the default start; with
        // the default at 12:00 today, choosing today while the time is 11:30 is rejected.
        if (selectedTime.after(defaultMeetingStartTime)) {
            meeting.setStartTime((int) (selectedTime.getTimeInMillis() / 1000));
            dateInput.setText(formatDate(meeting.getStartTime()));
        } else {
            dataFieldErrorNotifier.notifyWrongData(dateInput, R.string.wrong_meeting_start_time_message);
        }
    }

    /**
     * Changes only hour and minute of the current start, keeping the date and checking against the
     * same two-hour bound.
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        Calendar selectedTime = Calendar.getInstance();
        selectedTime.setTimeInMillis(meeting.getStartTime() * 1000l);
        selectedTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
        selectedTime.set(Calendar.MINUTE, minute);
        if (selectedTime.after(defaultMeetingStartTime)) {
            meeting.setStartTime((int) (selectedTime.getTimeInMillis() / 1000));
            timeInput.setText(formatTime(meeting.getStartTime()));
        } else {
            dataFieldErrorNotifier.notifyWrongData(timeInput, R.string.wrong_meeting_start_time_message);
        }
    }

    /**
     * Re-enables only the first disabled field in the order date, time, count.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (!dateInput.isEnabled()) {
            dateInput.setEnabled(true);
        } else if (!timeInput.isEnabled()) {
            timeInput.setEnabled(true);
        } else if (!neededCompanionsCountInput.isEnabled()) {
            neededCompanionsCountInput.setEnabled(true);
        }
    }

    /**
     * Writes the count to both the meeting and the field, so later taps on the field parse this
     * value.
     */
    @Override
    public void onCompanionsCountPicked(int companionsCount) {
        meeting.setNeededCompanionsCount(companionsCount);
        neededCompanionsCountInput.setText(companionsCount + "");
    }

    /**
     * Clears the field and shows the spinner until AddressResolvingLoaderListener delivers the
     * text; it relies on the previous address loader having been destroyed so that these args are
     * used.
     */
    private void displayMeetingPlace(LatLng place) {
        meetingPlaceInput.setText("");
        addressResolvingProgress.setVisibility(View.VISIBLE);
        Bundle args = new Bundle();
        args.putParcelable("m_p", place);
        loaderManager.initLoader(ADDRESS_RESOLVING_LOADER_ID, args, addressResolvingLoaderListener);
    }

    /**
     * Shows the activity's keyword from MeetingActivitiesProvider instead of its id.
     */
    private void displayMeetingActivity(int meetingActivityId) {
        MeetingActivitiesProvider meetingActivitiesProvider = MeetingActivitiesProvider.
                getInstance(activity);
        MeetingActivity meetingActivity = meetingActivitiesProvider.get(meetingActivityId);
        meetingActivityInput.setText(meetingActivity.getKeyword());
    }

    /**
     * Fills the string template with latitude then longitude as doubles.
     */
    private String format(LatLng location) {
        String latLongTemplate = getString(R.string.meeting_place_location_template);
        return String.format(latLongTemplate, location.latitude, location.longitude);
    }

    /**
     * Fills the string template with the two ints in order, the lower one first.
     */
    private String formatRange(int from, int to) {
        String fromToTemplate = getString(R.string.from_to_template);
        return String.format(fromToTemplate, from, to);
    }

    /**
     * Builds the day of month and the full month name for the default locale; for example the
     * fifth day of the third month gives "5-March" in English.
     */
    private String formatDate(int unixTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(unixTime * 1000l);
        DateFormatSymbols dateFormatSymbols = new DateFormatSymbols();
        String readableMonth = dateFormatSymbols.getMonths()[calendar.get(Calendar.MONTH)];
        return String.format("%d-%s", calendar.get(Calendar.DAY_OF_MONTH), readableMonth);
    }

    /**
     * Formats in the default time zone with a 24-hour clock, so 14:05 stays "14:05".
     */
    private String formatTime(int unixTime) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
        Date date = new Date(unixTime * 1000l);
        return simpleDateFormat.format(date);
    }

    /**
     * Reuses the cached dialog when present and registers it under the "progress" tag that
     * dismissProgressDialog searches for.
     */
    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialogFragment();
        }
        progressDialog.show(getFragmentManager(), "progress");
    }

    /**
     * The dismissal is posted, not called directly, because it commits a fragment transaction and
     * the loader framework does not allow that inside onLoadFinished.
     */
    private void dismissProgressDialog() {
        if (progressDialog == null) {
            progressDialog = (ProgressDialogFragment) getFragmentManager().
                    findFragmentByTag(
                            "progress");
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Blanks only the visible text; the meeting object keeps its activity id and coordinates.
     */
    private void clearRequiredFields() {
        meetingDetailsInput.setText("");
        meetingPlaceInput.setText("");
        meetingActivityInput.setText("");
    }
}
