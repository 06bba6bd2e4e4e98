/*
 * Runs a background worker that, every fifteen minutes while a user is signed in and a connection
 * is available, polls the server for meetings, cancellations, participation intents, approvals,
 * realizations and messages, and derives rating deltas from locations recorded during meetings.
 * onCreate gathers the shared provider singletons and builds the worker thread, onStartCommand
 * starts it once, and onDestroy interrupts it. Each poll step reads the user id and token that the
 * loop stores in fields, writes its results into the providers, and hands what is new to a notify
 * method. A notify method sends a local broadcast when the app session is resumed and otherwise
 * posts or cancels notifications through MeetingEventsNotifier. Meetings removed from the meetings
 * provider reach the same notify path through the clearing listener.
 */
package com.ralratra.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;

import com.ralratra.R;
import com.ralratra.helper.group.ClearingManager;
import com.ralratra.helper.group.PersistenceManager;
import com.ralratra.helper.location.AverageLocationCalculator;
import com.ralratra.helper.meeting.MeetingCancellationHandler;
import com.ralratra.helper.notification.MeetingEventsNotifier;
import com.ralratra.helper.participationIntent.ApprovedParticipationIntentsCounter;
import com.ralratra.helper.participationIntent.ParticipationIntentApprovalHandler;
import com.ralratra.helper.rating.RatingDeltaAddHelper;
import com.ralratra.helper.rating.RatingDeltaCalculator;
import com.ralratra.helper.web.HttpRequestHelper;
import com.ralratra.helper.web.PollingOptimizer;
import com.ralratra.mixin.Clearable;
import com.ralratra.primaryObject.Meeting;
import com.ralratra.primaryObject.Message;
import com.ralratra.primaryObject.ParticipationIntent;
import com.ralratra.primaryObject.RatingDelta;
import com.ralratra.provider.AuthorizationInformationProvider;
import com.ralratra.provider.appSessionResumption.AppSessionResumptionInformationProvider;
import com.ralratra.provider.meeting.MeetingsProvider;
import com.ralratra.provider.meeting.meta.CancelledMeetingsIdsProvider;
import com.ralratra.provider.meeting.meta.participationIntent.ApprovedParticipationIntentsIdsProvider;
import com.ralratra.provider.meeting.meta.participationIntent.ParticipationIntentsProvider;
import com.ralratra.provider.meeting.meta.participationIntent.RealizedParticipationIntentsIdsProvider;
import com.ralratra.provider.message.DiscussedMeetingIdProvider;
import com.ralratra.provider.message.MessagesProvider;
import com.ralratra.provider.rating.RatingDeltasProvider;
import com.ralratra.provider.user.location.AuthorizedUserLocationProvider;
import com.ralratra.provider.user.location.RecordedLocationsProvider;
import com.ralratra.provider.web.ConnectionAvailabilityProvider;
import com.ralratra.provider.web.DownloadStateProvider;
import com.ralratra.provider.web.UploadStateProvider;
import com.ralratra.util.DistanceUtils;
import com.ralratra.util.TimeUtils;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A started, not bound, service; it also listens to ClearingManager so that items cleared from the
 * meetings provider become expiry broadcasts and cancelled notifications.
 */
public class AppService extends Service implements ClearingManager.OnClearableClearedListener {

    /**
     * Holds the highest ids downloaded so far, for meetings overall and for intents and messages
     * per meeting; each incremental request sends the stored maximum, and each received item
     * raises it.
     */
    private DownloadStateProvider downloadStateProvider;

    private LocalBroadcastManager localBroadcastManager;
    private MeetingsProvider meetingsProvider;
    private CancelledMeetingsIdsProvider cancelledMeetingsIdsProvider;
    private ParticipationIntentsProvider participationIntentsProvider;
    private ApprovedParticipationIntentsIdsProvider approvedParticipationIntentsIdsProvider;
    private RealizedParticipationIntentsIdsProvider realizedParticipationIntentsIdsProvider;
    private AppSessionResumptionInformationProvider appSessionResumptionInformationProvider;
    private MessagesProvider messagesProvider;
    private DiscussedMeetingIdProvider discussedMeetingIdProvider;
    private ClearingManager clearingManager;
    private PollingOptimizer pollingOptimizer;
    private HttpRequestHelper httpRequestHelper;

    /**
     * Written by the worker at the top of every pass and read by the update methods on the same
     * thread; a value of 0 makes the worker stop the service.
     */
    private int authorizedUserId;
    /**
     * Sent with every request next to the user id; refreshed together with it on each pass.
     */
    private String authorizationToken;

    /**
     * Created in onCreate and started at most once from onStartCommand; interrupting it ends the
     * loop, after which it may persist data one last time.
     */
    private Thread workerThread;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        meetingsProvider = MeetingsProvider.getInstance(this);
        cancelledMeetingsIdsProvider = CancelledMeetingsIdsProvider.getInstance(this);

        participationIntentsProvider = ParticipationIntentsProvider.getInstance(this);
        approvedParticipationIntentsIdsProvider = ApprovedParticipationIntentsIdsProvider
                .getInstance(this);
        realizedParticipationIntentsIdsProvider = RealizedParticipationIntentsIdsProvider
                .getInstance(this);

        messagesProvider = MessagesProvider.getInstance(this);
        discussedMeetingIdProvider = DiscussedMeetingIdProvider.getInstance();

        clearingManager = ClearingManager.getInstance();
        // Registered here and removed in onDestroy; while registered, every clearable cleared by
        // the manager is reported to onClearableCleared, which reacts only to the meetings
        // provider.
        clearingManager.addOnClearableClearedListener(this);

        downloadStateProvider = DownloadStateProvider.getInstance(this);

        // Consulted on every pass through isPollingNeeded; a pass where it returns false does no
        // requests and only sleeps.
        pollingOptimizer = new PollingOptimizer(this);

        httpRequestHelper = new HttpRequestHelper();

        final AuthorizationInformationProvider authorizationInformationProvider =
                AuthorizationInformationProvider.getInstance(this);
        appSessionResumptionInformationProvider = AppSessionResumptionInformationProvider
                .getInstance(this);

        // Each pass ends with a sleep of 900000 ms, fifteen minutes, whatever the pass did, so a
        // pass skipped for lack of a connection or of need is retried a quarter of an hour later.
        workerThread = new Thread() {

            @Override
            public void run() {
                ConnectionAvailabilityProvider connectionAvailabilityProvider =
                        ConnectionAvailabilityProvider.getInstance(AppService.this);

                while (!isInterrupted()) {
                    // Read again on every pass rather than once, so a user id of 0 seen later
                    // still stops the service and a user signed in meanwhile is sent with their
                    // own token; the update methods below read these fields.
                    authorizedUserId = authorizationInformationProvider.getAuthorizedUserId();
                    authorizationToken = authorizationInformationProvider.getAuthorizationToken();
                    if (authorizedUserId == 0) {
                        // stopSelf leads to onDestroy on the main thread, which interrupts this
                        // thread; the interrupt breaks the sleep below, and the loop test then
                        // ends the loop.
                        stopSelf();
                    } else {
                        if (connectionAvailabilityProvider.isConnectionAvailable()
                                && pollingOptimizer.isPollingNeeded()) {
                            // Meetings are fetched first because every later step looks meetings
                            // up in meetingsProvider and skips ids it does not hold, so meetings
                            // added here are acted on within the same pass.
                            updateMeetingsProvider();

                            // Cancellations are recorded before the intent, approval, realization
                            // and location steps, which all skip ids in
                            // cancelledMeetingsIdsProvider, so a meeting found cancelled now gets
                            // no further requests from them in this pass.
                            updateCancelledMeetingsIdsProvider();

                            updateParticipationIntentsProvider();
                            // Runs after intents are fetched, so intents downloaded in this pass
                            // are checked for approval in the same pass.
                            updateApprovedParticipationIntentsIdsProvider();

                            // Depends on the approved ids just updated, since it only looks at
                            // meetings where the user's own intent is approved.
                            updateRealizedParticipationIntentsIdsProvider();

                            updateMessagesProvider();

                            clearingManager.manage();

                            // Runs after the realized ids are updated, so an intent already known
                            // as realized is not reported to the server again.
                            handleRecordedLocations();

                            // Polled data is kept even if the process is killed while in the
                            // background, as when the loop ends below.
                            if (!appSessionResumptionInformationProvider.isResumed()) {
                                PersistenceManager.getInstance().manage();
                            }
                        }
                    }

                    sleepAndHandleInterruption(900000L);
                }

                // After the loop, data is persisted once more only while a user is still signed in
                // and the session is not resumed; when the stop came from a zero user id nothing
                // is saved.
                if (!appSessionResumptionInformationProvider.isResumed()
                        && authorizationInformationProvider.getAuthorizedUserId() != 0) {
                    PersistenceManager persistenceManager = PersistenceManager.getInstance();
                    persistenceManager.manage();
                }
            }

            // Catching InterruptedException clears the thread's interrupted flag, so it is set
            // again here; without that the while test would never see the stop request and the
            // loop would run on.
            private void sleepAndHandleInterruption(long time) {
                try {
                    sleep(time);
                } catch (InterruptedException exception) {
                    interrupt();
                }
            }

        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service may receive several start commands; the worker thread can only be started once.
        if (workerThread.getState() == Thread.State.NEW) {
            workerThread.start();
        }

        // The base Service result is returned unchanged; if the system recreates the service,
        // onCreate builds a new thread in state NEW, which the check above starts.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The listener is removed before the worker is stopped, so clearings after destruction no
        // longer reach this instance.
        clearingManager.removeOnClearableClearedListener(this);

        // Only requests the stop; the loop exits at its next check of the interrupted flag, at the
        // latest when the interrupt breaks the current sleep.
        workerThread.interrupt();
    }

    @Override
    public void onClearableCleared(Clearable clearable, List clearedItems) {
        // Only removals from the meetings provider are acted on; the cleared items are passed on
        // as the expired meetings.
        if (clearable == meetingsProvider) {
            notifyMeetingsExpired(clearedItems);
        }
    }

    /**
     * Fetches meetings in two phases and announces every one added. First, each meeting of the
     * user's intents that is neither cancelled nor held locally is requested on its own; then,
     * once a location has been uploaded, foreign meetings above the highest downloaded id are
     * requested and kept when within the user's search radius. In the first phase a null response
     * or JSON error skips only that meeting; in the second a JSON error ends the rest of the
     * received array.
     */
    private void updateMeetingsProvider() {
        List<Meeting> meetings = new ArrayList<>();

        for (ParticipationIntent participationIntent :
                participationIntentsProvider.getParticipationIntentsOf(authorizedUserId)) {
            int meetingId = participationIntent.getMeetingId();
            Meeting meeting = meetingsProvider.get(meetingId);

            // A meeting is requested only while meetingsProvider lacks it, so each of the user's
            // meetings is fetched once unless it leaves the provider.
            if (!cancelledMeetingsIdsProvider.contains(meetingId) && meeting == null) {
                List<Pair<String, String>> urlParameters = new ArrayList<>();
                urlParameters.add(new Pair<>("a_u_i",
                        authorizedUserId + ""));
                urlParameters.add(new Pair<>("a_t",
                        authorizationToken));
                urlParameters.add(new Pair<>("m_i",
                        meetingId + ""));

                JSONObject jsonObject = httpRequestHelper.makeHttpRequest(
                        "get_meeting.php", "GET",
                        urlParameters);

                if (jsonObject != null) {
                    try {
                        int serverResponseCode = jsonObject.getInt(
                                "s_r_c");

                        if (serverResponseCode == 0) {
                            // The requested id is written into the response before building the
                            // Meeting, so the object carries the id that was asked for whatever
                            // the response holds.
                            jsonObject.put("m_i", meetingId);

                            Meeting newMeeting = new Meeting(jsonObject);
                            meetingsProvider.add(newMeeting);

                            meetings.add(newMeeting);
                        }
                    } catch (JSONException exception) {
                        exception.printStackTrace();
                    }
                }
            }
        }

        /* Foreign meetings are only requested once a location has been uploaded. Meetings which
        the user is participating in are found regardless.*/
        UploadStateProvider uploadStateProvider = UploadStateProvider.getInstance(this);
        // A stored location of exactly 0,0 counts as none uploaded; any other pair, even with one
        // coordinate zero, lets the foreign request go out.
        if (uploadStateProvider.getLastUploadedLocationLatitude() != 0d
                || uploadStateProvider.getLastUploadedLocationLongitude() != 0d) {
            List<Pair<String, String>> urlParameters = new ArrayList<>();
            urlParameters.add(new Pair<>("a_u_i", authorizedUserId
                    + ""));
            urlParameters.add(new Pair<>("a_t",
                    authorizationToken));
            urlParameters.add(new Pair<>("s_i",
                    downloadStateProvider.getMaximumDownloadedMeetingId() + ""));

            JSONObject jsonObject = httpRequestHelper.makeHttpRequest(
                    "get_actual_foreign_meetings.php",
                    "GET",
                    urlParameters);

            if (jsonObject != null) {
                try {
                    int serverResponseCode = jsonObject.getInt(
                            "s_r_c");

                    if (serverResponseCode
                            == 0) {
                        AuthorizedUserLocationProvider authorizedUserLocationProvider =
                                AuthorizedUserLocationProvider.getInstance(this);
                        Location userLocation = authorizedUserLocationProvider.getLocation();

                        // Radius and unit come from the user's own preferences file, whose name is
                        // the formatted resource string with the user id filled in; missing keys
                        // fall back to resource defaults.
                        SharedPreferences sharedPreferences = getSharedPreferences(
                                String.format(getString(R.string.preferences_name),
                                        authorizedUserId),
                                Context.MODE_PRIVATE);
                        Resources resources = getResources();
                        int searchRadius = sharedPreferences.getInt(
                                "r_r",
                                resources.getInteger(R.integer.range_radius));
                        int searchRadiusUnit = sharedPreferences.getInt(
                                "d_u",
                                resources.getInteger(R.integer.predicted_distance_unit));

                        JSONArray meetingsInJSON =
                                jsonObject.getJSONArray("M");

                        for (int i = 0; i < meetingsInJSON.length(); i++) {
                            JSONObject meetingInJSON = meetingsInJSON.getJSONObject(i);
                            Meeting meeting = new Meeting(meetingInJSON);

                            double searchRadiusInKilometers;
                            // Unit 0 takes the radius as kilometres directly, so a stored 10 gives
                            // 10; any other unit value converts the radius through
                            // DistanceUtils.toKilometers.
                            if (searchRadiusUnit == 0) {
                                searchRadiusInKilometers = searchRadius;
                            } else {
                                searchRadiusInKilometers = DistanceUtils.toKilometers(searchRadius);
                            }

                            double distanceToMeeting;
                            // Without a known user location the distance is set equal to the
                            // radius, so the less-or-equal test below passes and every received
                            // meeting is kept.
                            if (userLocation == null) {
                                distanceToMeeting = searchRadiusInKilometers;
                            } else {
                                distanceToMeeting = DistanceUtils.calculateDistance(
                                        userLocation.getLatitude(),
                                        userLocation.getLongitude(),
                                        meeting.getPlaceLatitude(),
                                        meeting.getPlaceLongitude());
                            }
                            if (distanceToMeeting <= searchRadiusInKilometers) {
                                meetingsProvider.add(meeting);

                                meetings.add(meeting);
                            }

                            // The maximum is raised for every received meeting, also those dropped
                            // for distance, so the next request sends this higher id even if the
                            // user later moves or widens the radius.
                            int meetingId = meeting.getId();
                            if (downloadStateProvider.getMaximumDownloadedMeetingId()
                                    < meetingId) {
                                downloadStateProvider.setMaximumDownloadedMeetingId(meetingId);
                            }
                        }
                    } else if (serverResponseCode
                            == 4){
                        // On response code 4 the id returned by the server is stored as the
                        // maximum unconditionally, even when it is lower than the current value.
                        int lastDownloadedMeetingId = jsonObject.getInt(
                                "m_i");
                        downloadStateProvider.setMaximumDownloadedMeetingId(lastDownloadedMeetingId);
                    }
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            }
        }

        // Called even when the list is empty; with a resumed session that sends a broadcast
        // carrying no ids.
        notifyNewMeetings(meetings);
    }

    /**
     * For each of the user's approved intents whose meeting is held, not cancelled and not
     * expired, downloads that meeting's intents above the stored per-meeting maximum, adds unknown
     * ones and announces each. The try covers the whole request, so a JSON error drops the rest of
     * that meeting's array while the outer loop goes on to the next intent.
     */
    private void updateParticipationIntentsProvider() {
        for (ParticipationIntent participationIntent :
                participationIntentsProvider.getParticipationIntentsOf(authorizedUserId)) {
            if (approvedParticipationIntentsIdsProvider.contains(participationIntent.getId())) {
                int meetingId = participationIntent.getMeetingId();
                if (!cancelledMeetingsIdsProvider.contains(meetingId)) {
                    Meeting meeting = meetingsProvider.get(meetingId);
                    if (meeting != null && !meeting.isExpired()) {
                        try {
                            List<Pair<String, String>> urlParameters = new ArrayList<>();
                            urlParameters.add(new Pair<>("a_u_i",
                                    authorizedUserId + ""));
                            urlParameters.add(new Pair<>("a_t",
                                    authorizationToken));
                            urlParameters.add(new Pair<>("m_i",
                                    meetingId + ""));
                            urlParameters.add(new Pair<>(
                                    "s_i",
                                    downloadStateProvider.getMaximumDownloadedParticipationIntentId(
                                            meetingId) + ""));

                            JSONObject jsonObject = httpRequestHelper.makeHttpRequest(
                                    "get_participation_intents_in.php",
                                    "GET",
                                    urlParameters);

                            if (jsonObject != null) {
                                int serverResponseCode = jsonObject.getInt(
                                        "s_r_c");

                                if (serverResponseCode
                                        == 0) {
                                    JSONArray participationIntentsInJSON = jsonObject.getJSONArray(
                                            "p_I");

                                    for (int i = 0; i < participationIntentsInJSON.length(); i++) {
                                        JSONObject participationIntentInJSON = participationIntentsInJSON.getJSONObject(i);
                                        // The meeting id is written into each intent object before
                                        // construction, so every stored intent is tied to the
                                        // meeting it was requested for.
                                        participationIntentInJSON.put("m_i",
                                                meetingId);
                                        ParticipationIntent newParticipationIntent =
                                                new ParticipationIntent(participationIntentInJSON);

                                        int newParticipationIntentId = newParticipationIntent.
                                                getId();
                                        // Only intents not held yet are added and announced, so an
                                        // intent received twice is neither duplicated nor notified
                                        // again.
                                        if (participationIntentsProvider.getParticipationIntent(newParticipationIntentId)
                                                == null) {
                                            participationIntentsProvider.addParticipationIntent(newParticipationIntent);

                                            notifyNewParticipationIntent(newParticipationIntent);
                                        }

                                        // The maximum advances for every received intent, new or
                                        // already held, so the next request starts after the
                                        // highest id seen.
                                        if (downloadStateProvider.getMaximumDownloadedParticipationIntentId(meetingId) < newParticipationIntentId) {
                                            downloadStateProvider.setMaximumDownloadedParticipationIntentId(newParticipationIntentId, meetingId);
                                        }
                                    }
                                }
                            }
                        } catch (JSONException exception) {
                            exception.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /* Iterates over all locally-stored participation intents created by the user and all
     * locally-stored participation intents in each of the meetings in which the user is
     * participating and determines whether those are approved to participate using the server. */
    private void updateApprovedParticipationIntentsIdsProvider() {
        // Ids found approved in this pass; they are handled and announced only after all requests
        // are done.
        List<Integer> newApprovedParticipationIntentsIds = new ArrayList<>();

        for (ParticipationIntent authorizedUserParticipationIntent :
                participationIntentsProvider.getParticipationIntentsOf(authorizedUserId)) {
            int meetingId = authorizedUserParticipationIntent.getMeetingId();
            if (cancelledMeetingsIdsProvider.contains(meetingId)) {
                continue;
            }

            // Visits every intent in each of the user's meetings, other users' included, so their
            // approvals are picked up too. An id found approved is added to the provider
            // immediately, so when the user holds two intents in one meeting the second visit
            // skips it instead of asking again.
            for (ParticipationIntent participationIntent :
                    participationIntentsProvider.getParticipationIntentsIn(meetingId)) {
                int participationIntentId = participationIntent.getId();
                if (approvedParticipationIntentsIdsProvider.contains(participationIntentId)) {
                    continue;
                }

                Meeting meeting = meetingsProvider.get(meetingId);
                // Missing or expired meetings are no longer asked about; their unapproved intents
                // stay unapproved locally.
                if (meeting == null || meeting.isExpired()) {
                    continue;
                }

                List<Pair<String, String>> urlParameters = new ArrayList<>();
                urlParameters.add(new Pair<>("a_u_i",
                        authorizedUserId + ""));
                urlParameters.add(new Pair<>("a_t",
                        authorizationToken));
                urlParameters.add(new Pair<>(
                        "p_i_i",
                        participationIntentId + ""));

                JSONObject jsonObject = httpRequestHelper.makeHttpRequest(
                        "is_participation_intent_approved.php",
                        "GET", urlParameters);

                if (jsonObject != null) {
                    try {
                        int serverResponseCode = jsonObject.getInt(
                                "s_r_c");

                        if (serverResponseCode == 0) {
                            boolean isParticipationIntentApproved =
                                    jsonObject.getBoolean("a");

                            if (isParticipationIntentApproved) {
                                newApprovedParticipationIntentsIds.add(participationIntentId);

                                approvedParticipationIntentsIdsProvider
                                        .add(participationIntentId);
                            }
                        }
                    } catch (JSONException exception) {
                        exception.printStackTrace();
                    }
                }
            }
        }

        // Only the user's own newly approved intents go to ParticipationIntentApprovalHandler;
        // approvals of other users' intents reach only the notify step.
        ParticipationIntentApprovalHandler participationIntentApprovalHandler =
                new ParticipationIntentApprovalHandler(this);
        for (int newApprovedParticipationIntentId :
                newApprovedParticipationIntentsIds) {
            ParticipationIntent participationIntent = participationIntentsProvider.getParticipationIntent(
                    newApprovedParticipationIntentId);

            if (participationIntent.getUserId() == authorizedUserId) {
                participationIntentApprovalHandler.handle(participationIntent);
            }
        }

        // Called even when nothing was approved; the notify loop then does nothing.
        notifyParticipationIntentsApproved(newApprovedParticipationIntentsIds);
    }

    /* Iterates over all locally-stored meetings in which the user is participating and determines
     * whether those are cancelled using the server. */
    private void updateCancelledMeetingsIdsProvider() {
        // Meeting ids found cancelled in this pass; a meeting is added here at most once because
        // it enters cancelledMeetingsIdsProvider at the same time and is skipped on any later
        // visit.
        List<Integer> newCancelledMeetingsIds = new ArrayList<>();

        for (ParticipationIntent participationIntent :
                participationIntentsProvider.getParticipationIntentsOf(authorizedUserId)) {
            int meetingId = participationIntent.getMeetingId();
            if (cancelledMeetingsIdsProvider.contains(meetingId)) {
                continue;
            }

            Meeting meeting = meetingsProvider.get(meetingId);
            // Missing or expired meetings are not checked, so only upcoming or running meetings
            // can become cancelled here.
            if (meeting == null || meeting.isExpired()) {
                continue;
            }

            List<Pair<String, String>> urlParameters = new ArrayList<>();
            urlParameters.add(new Pair<>("a_u_i",
                    authorizedUserId + ""));
            urlParameters.add(new Pair<>("a_t",
                    authorizationToken));
            urlParameters.add(new Pair<>("m_i",
                    meetingId + ""));

            JSONObject jsonObject = httpRequestHelper.makeHttpRequest(
                    "is_meeting_cancelled.php",
                    "GET", urlParameters);

            if (jsonObject != null) {
                try {
                    int serverResponseCode = jsonObject.getInt(
                            "s_r_c");

                    if (serverResponseCode == 0) {
                        boolean isMeetingCancelled =
                                jsonObject.getBoolean("c");

                        if (isMeetingCancelled) {
                            newCancelledMeetingsIds.add(meetingId);

                            cancelledMeetingsIdsProvider.add(meetingId);
                        }
                    }
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            }
        }

        // Handling and notification run only when something new was cancelled, after all requests
        // have finished.
        if (!newCancelledMeetingsIds.isEmpty()) {
            MeetingCancellationHandler meetingCancellationHandler =
                    new MeetingCancellationHandler(this);
            for (int meetingId : newCancelledMeetingsIds) {
                Meeting meeting = meetingsProvider.get(meetingId);

                meetingCancellationHandler.handle(meeting);
            }

            notifyMeetingsCancelled(newCancelledMeetingsIds);
        }
    }

    /**
     * For each of the user's approved intents, polls new messages of its meeting unless it equals
     * the id held by discussedMeetingIdProvider, and only until 1200 seconds after the meeting
     * start. Cancelled and expired meetings are not excluded here; only the start time bounds the
     * polling.
     */
    private void updateMessagesProvider() {
        for (ParticipationIntent participationIntent :
                participationIntentsProvider.getParticipationIntentsOf(authorizedUserId)) {
            if (approvedParticipationIntentsIdsProvider.contains(participationIntent.getId())) {
                int meetingId = participationIntent.getMeetingId();
                if (meetingId != discussedMeetingIdProvider.get()) {
                    Meeting meeting = meetingsProvider.get(meetingId);
                    // Example: for a meeting starting at 1,000,000 seconds, messages are polled
                    // while the current time is below 1,001,200, so before the start and for
                    // twenty minutes after it.
                    if (meeting != null && TimeUtils.currentSecondsUTC() < meeting.getStartTime()
                            + 1200) {
                        List<Message> newMessages = new ArrayList<>();

                        List<Pair<String, String>> urlParameters = new ArrayList<>();
                        urlParameters.add(new Pair<>("a_u_i",
                                authorizedUserId + ""));
                        urlParameters.add(new Pair<>("a_t",
                                authorizationToken));
                        urlParameters.add(new Pair<>("m_i",
                                meetingId + ""));
                        urlParameters.add(new Pair<>(
                                "s_i",
                                downloadStateProvider.getMaximumDownloadedMessageId(meetingId)
                                        + ""));

                        JSONObject jsonObject = httpRequestHelper.makeHttpRequest(
                                "get_messages.php",
                                "GET", urlParameters);

                        if (jsonObject != null) {
                            try {
                                int serverResponseCode = jsonObject.getInt(
                                        "s_r_c");

                                if (serverResponseCode
                                        == 0) {
                                    JSONArray messagesInJSON = jsonObject.getJSONArray(
                                            "MSG");

                                    for (int i = 0; i < messagesInJSON.length(); i++) {
                                        JSONObject msgObject = messagesInJSON.getJSONObject(i);
                                        // The meeting id is written into each message before
                                        // construction, tying it to the meeting it was requested
                                        // for.
                                        msgObject.put("m_i",
                                                meetingId);

                                        Message message = new Message(msgObject);

                                        int messageId = message.getId();

                                        // A message already held is neither added nor announced
                                        // again.
                                        if (messagesProvider.get(messageId) == null) {
                                            messagesProvider.add(message);

                                            newMessages.add(message);
                                        }

                                        // The per-meeting maximum advances for every received
                                        // message, new or not.
                                        if (downloadStateProvider.getMaximumDownloadedMessageId(
                                                meetingId) < messageId) {
                                            downloadStateProvider.setMaximumDownloadedMessageId(
                                                    messageId, meetingId);
                                        }
                                    }
                                }
                            } catch (JSONException exception) {
                                exception.printStackTrace();
                            }
                        }

                        // Empty results are not passed on, so notifyNewMessages never broadcasts
                        // an empty list.
                        if (!newMessages.isEmpty()) {
                            notifyNewMessages(newMessages);
                        }
                    }
                }
            }
        }
    }

    /* Iterates over all locally-stored participation intents of other users in meetings in which
     * the user's participation intent is approved and, between 4 hours and 2 days after the
     * meeting start, determines whether those were realized using the server. */
    private void updateRealizedParticipationIntentsIdsProvider() {
        // Intent ids found realized in this pass, announced together at the end.
        List<Integer> newRealizedParticipationIntentsIds = new ArrayList<>();
        for (ParticipationIntent authorizedUserParticipationIntent :
                participationIntentsProvider.getParticipationIntentsOf(authorizedUserId)) {
            int meetingId = authorizedUserParticipationIntent.getMeetingId();

            if (cancelledMeetingsIdsProvider.contains(meetingId)) {
                continue;
            }

            // Only meetings where the user's own intent is approved are checked.
            if (!approvedParticipationIntentsIdsProvider.contains(
                    authorizedUserParticipationIntent.getId())) {
                continue;
            }

            for (ParticipationIntent participationIntent :
                    participationIntentsProvider.getParticipationIntentsIn(meetingId)) {
                int participationIntentId = participationIntent.getId();

                if (realizedParticipationIntentsIdsProvider.contains(participationIntentId)) {
                    continue;
                }

                // The user's own intent is skipped; its realization is decided in
                // handleRecordedLocations from recorded locations.
                if (participationIntent.getUserId() == authorizedUserId) {
                    continue;
                }

                Meeting meeting = meetingsProvider.get(meetingId);
                if (meeting == null) {
                    continue;
                }

                int meetingStartTime = meeting.getStartTime();
                int currentTime = TimeUtils.currentSecondsUTC();

                // Both window ends are exclusive: for a start at 1,000,000 the server is asked
                // only while the current time is strictly between 1,014,400 and 1,172,800.
                int indicationIntervalStartTime =
                        meetingStartTime + 14400;

                int completeIndicationTimeSeconds = 172800;
                int indicationIntervalEndTime =
                        meetingStartTime + completeIndicationTimeSeconds;

                if (currentTime <= indicationIntervalStartTime
                        || currentTime >= indicationIntervalEndTime) {
                    continue;
                }

                List<Pair<String, String>> urlParameters = new ArrayList<>();
                urlParameters.add(new Pair<>("a_u_i",
                        authorizedUserId + ""));
                urlParameters.add(new Pair<>("a_t",
                        authorizationToken));
                urlParameters.add(new Pair<>(
                        "p_i_i",
                        participationIntentId + ""));

                JSONObject jsonObject = httpRequestHelper.makeHttpRequest(
                        "is_participation_intent_realized.php",
                        "GET", urlParameters);

                if (jsonObject != null) {
                    try {
                        int serverResponseCode = jsonObject.getInt(
                                "s_r_c");

                        if (serverResponseCode == 0) {
                            boolean isParticipationIntentRealized =
                                    jsonObject.getBoolean("r");

                            if (isParticipationIntentRealized) {
                                newRealizedParticipationIntentsIds.add(participationIntentId);

                                realizedParticipationIntentsIdsProvider.add(participationIntentId);
                            }
                        }
                    } catch (JSONException exception) {
                        exception.printStackTrace();
                    }
                }
            }
        }

        // Called even when the list is empty; each id is broadcast only with a resumed session.
        notifyParticipationIntentsRealized(newRealizedParticipationIntentsIds);
    }

    /**
     * For each of the user's approved intents in a held, non-cancelled meeting that started more
     * than 1200 seconds ago, derives a rating delta from the locations recordedLocationsProvider
     * returns for the meeting start, reports the realization when the averaged location is at the
     * place, and submits the delta once. No upper time bound applies here; later passes
     * recalculate, but a delta is submitted only while none is stored for the intent.
     */
    private void handleRecordedLocations() {
        RatingDeltasProvider ratingDeltasProvider = RatingDeltasProvider.getInstance(this);

        RecordedLocationsProvider recordedLocationsProvider =
                RecordedLocationsProvider.getInstance(this);

        for (ParticipationIntent authorizedUserParticipationIntent :
                participationIntentsProvider.getParticipationIntentsOf(authorizedUserId)) {
            int participationIntentId = authorizedUserParticipationIntent.getId();

            if (!approvedParticipationIntentsIdsProvider.contains(participationIntentId)) {
                continue;
            }

            int meetingId = authorizedUserParticipationIntent.getMeetingId();

            Meeting meeting = meetingsProvider.get(meetingId);
            if (meeting == null) {
                continue;
            }

            if (cancelledMeetingsIdsProvider.contains(meetingId)) {
                continue;
            }

            int meetingStartTime = meeting.getStartTime();

            // Too soon from the beginning of the meeting.
            long periodAfterStartTimeTillDiscussion = 1200L;
            // Example: a meeting starting at 1,000,000 seconds is processed from 1,001,201 on.
            if (TimeUtils.currentSecondsUTC()
                    <= meetingStartTime + periodAfterStartTimeTillDiscussion) {
                continue;
            }

            List<LatLng> recordedUserLocations =
                    recordedLocationsProvider.getAll(meetingStartTime);

            RatingDeltaCalculator ratingDeltaCalculator = new RatingDeltaCalculator(this);
            RatingDelta ratingDelta;

            // With no recorded locations the delta comes from the unknown-location calculation,
            // and no realization is reported.
            if (recordedUserLocations == null) {
                ratingDelta =
                        ratingDeltaCalculator.calculateDeltaForUnknownLocationDuringMeeting(
                                meetingId);
            } else {
                AverageLocationCalculator averageLocationCalculator =
                        new AverageLocationCalculator(recordedUserLocations);
                LatLng averageUserLocation = averageLocationCalculator.calculate();

                double distance = DistanceUtils.calculateDistance(meeting.getPlaceLatitude(),
                        meeting.getPlaceLongitude(), averageUserLocation.latitude,
                        averageUserLocation.longitude);
                // At the place means the averaged location lies within 0.1 of the meeting place,
                // in the unit calculateDistance returns, the same unit the radius test in
                // updateMeetingsProvider compares with kilometres.
                boolean isUserAtPlace = distance
                        <= 0.1;

                ratingDelta = ratingDeltaCalculator.
                        calculateDeltaForParticipationIntentRealization(
                                participationIntentId, isUserAtPlace);

                // The realization is reported only while the id is not yet in
                // realizedParticipationIntentsIdsProvider; a success stores it so later passes
                // skip the request, and a failure leaves it to be retried on the next pass.
                if (isUserAtPlace && !realizedParticipationIntentsIdsProvider.contains(
                        authorizedUserParticipationIntent.getId())) {
                    List<Pair<String, String>> urlParameters = new ArrayList<>();
                    urlParameters.add(new Pair<>("a_u_i",
                            authorizedUserId + ""));
                    urlParameters.add(new Pair<>("a_t",
                            authorizationToken));
                    urlParameters.add(new Pair<>(
                            "p_i_i",
                            participationIntentId + ""));

                    JSONObject jsonObject = httpRequestHelper.makeHttpRequest(
                            "add_realized_participation_intent.php",
                            "GET", urlParameters);

                    if (jsonObject != null) {
                        try {
                            int serverResponseCode = jsonObject.getInt(
                                    "s_r_c");

                            if (serverResponseCode ==
                                    0) {
                                realizedParticipationIntentsIdsProvider.add(participationIntentId);
                            }
                        } catch (JSONException exception) {
                            exception.printStackTrace();
                        }
                    }
                }
            }

            // The delta is stored locally only after RatingDeltaAddHelper reports success, so a
            // failed submission is retried on a later pass with a freshly calculated delta.
            if (ratingDeltasProvider.get(participationIntentId) == null) {
                RatingDeltaAddHelper ratingDeltaAddHelper = new RatingDeltaAddHelper(this);
                boolean success = ratingDeltaAddHelper.add(ratingDelta);
                if (success) {
                    ratingDeltasProvider.add(ratingDelta);
                }
            }
        }
    }

    /**
     * With a resumed session sends one broadcast holding all new meeting ids; otherwise posts one
     * SUBMITTING notification per meeting with its submitter id.
     */
    private void notifyNewMeetings(List<Meeting> newMeetings) {
        boolean isAppSessionResumed = appSessionResumptionInformationProvider.isResumed();

        if (isAppSessionResumed) {
            List<Integer> newMeetingsIds = new ArrayList<>();
            for (Meeting newMeeting : newMeetings) {
                newMeetingsIds.add(newMeeting.getId());
            }

            Intent newMeetingIdsIntent = new Intent(
                    "M_a");
            // The cast holds because the list was created as an ArrayList just above.
            newMeetingIdsIntent.putIntegerArrayListExtra(
                    "m_I", (ArrayList) newMeetingsIds);

            localBroadcastManager.sendBroadcast(newMeetingIdsIntent);
        } else {
            for (Meeting newMeeting : newMeetings) {
                MeetingEventsNotifier meetingEventsNotifier =
                        MeetingEventsNotifier.getInstance(this);

                meetingEventsNotifier.notify(newMeeting.getId(), newMeeting.getSubmitterId(),
                        MeetingEventsNotifier.MeetingEvent.SUBMITTING);
            }
        }
    }

    /**
     * The expired meetings themselves are broadcast only with a resumed session, but their
     * notifications are cancelled in both cases, so none stays up for a meeting that was cleared.
     */
    private void notifyMeetingsExpired(List<Meeting> expiredMeetings) {
        boolean isAppSessionResumed = appSessionResumptionInformationProvider.isResumed();

        if (isAppSessionResumed) {
            Intent expiredMeetingsIntent = new Intent(
                    "M_e");
            expiredMeetingsIntent.putParcelableArrayListExtra(
                    "M", (ArrayList) expiredMeetings);

            localBroadcastManager.sendBroadcast(expiredMeetingsIntent);
        }

        for (Meeting expiredMeeting : expiredMeetings) {
            MeetingEventsNotifier meetingEventsNotifier = MeetingEventsNotifier.getInstance(this);

            meetingEventsNotifier.cancel(expiredMeeting.getId());
        }
    }

    /**
     * Announces an intent only for meetings the user submitted; an intent whose meeting is not
     * held is ignored.
     */
    private void notifyNewParticipationIntent(ParticipationIntent newParticipationIntent) {
        int meetingId = newParticipationIntent.getMeetingId();
        Meeting meeting = meetingsProvider.get(meetingId);

        if (meeting == null) {
            return;
        }

        if (meeting.getSubmitterId() == authorizedUserId) {
            boolean isAppSessionResumed = appSessionResumptionInformationProvider
                    .isResumed();

            if (isAppSessionResumed) {
                Intent newParticipationIntentIntent = new Intent(
                        "p_i_a");
                newParticipationIntentIntent.putExtra(
                        "p_i_i",
                        newParticipationIntent.getId());

                localBroadcastManager.sendBroadcast(newParticipationIntentIntent);
            } else {
                ApprovedParticipationIntentsCounter approvedParticipationIntentsCounter =
                        new ApprovedParticipationIntentsCounter(this);

                int companionsCount = meeting.getNeededCompanionsCount();
                int approvedIntentCount = approvedParticipationIntentsCounter.count(meetingId);

                // Notifies while the approved count is at most the needed companions count: with 2
                // needed, an approved count of 2 gives 2 > 1 and notifies, while 3 gives 2 > 2 and
                // does not.
                if (companionsCount > approvedIntentCount - 1) {
                    MeetingEventsNotifier meetingEventsNotifier = MeetingEventsNotifier.getInstance(this);
                    meetingEventsNotifier.notify(meetingId, newParticipationIntent.getUserId(),
                            MeetingEventsNotifier.MeetingEvent.ACCEPTANCE);
                }
            }
        }
    }

    /**
     * Sends one broadcast per approved intent. Without a resumed session, a notification is shown
     * only for the user's own intents in meetings others submitted, naming the meeting's submitter.
     */
    private void notifyParticipationIntentsApproved(List<Integer> newParticipationIntentsIds) {
        for (int participationIntentId : newParticipationIntentsIds) {
            ParticipationIntent participationIntent =
                    participationIntentsProvider.getParticipationIntent(participationIntentId);

            // The session state is read again for each id, so a session resumed mid-loop switches
            // the remaining ids to broadcasts.
            boolean isAppSessionResumed = appSessionResumptionInformationProvider
                    .isResumed();

            if (isAppSessionResumed) {
                Intent newApprovedParticipationIntentsIdsIntent = new Intent(
                        "a_p_i_i_a");
                newApprovedParticipationIntentsIdsIntent.putExtra(
                        "p_i_i",
                        participationIntentId);

                localBroadcastManager.sendBroadcast(newApprovedParticipationIntentsIdsIntent);
            } else {
                int meetingId = participationIntent.getMeetingId();
                Meeting meeting = meetingsProvider.get(meetingId);

                // Without a resumed session, approvals of other users' intents and approvals in
                // meetings the user submitted produce nothing.
                if (meeting != null && meeting.getSubmitterId() != authorizedUserId &&
                        participationIntent.getUserId() == authorizedUserId) {
                    MeetingEventsNotifier meetingEventsNotifier =
                            MeetingEventsNotifier.getInstance(this);

                    meetingEventsNotifier.notify(meetingId, meeting.getSubmitterId(),
                            MeetingEventsNotifier.MeetingEvent.APPROVAL);
                }
            }
        }
    }

    /**
     * Only broadcasts; without a resumed session realized intents produce no notification.
     */
    private void notifyParticipationIntentsRealized(List<Integer> newRealizedParticipationIntentsIds) {
        for (int participationIntentId : newRealizedParticipationIntentsIds) {
            boolean isAppSessionResumed = appSessionResumptionInformationProvider
                    .isResumed();

            if (isAppSessionResumed) {
                Intent newRealizedParticipationIntentsIdsIntent = new Intent("r_p_i_i_a");
                newRealizedParticipationIntentsIdsIntent.putExtra("p_i_i", participationIntentId);

                localBroadcastManager.sendBroadcast(newRealizedParticipationIntentsIdsIntent);
            }
        }
    }

    /**
     * With a resumed session sends one broadcast of all cancelled ids; otherwise posts one
     * CANCELLATION notification per meeting with its submitter id.
     */
    private void notifyMeetingsCancelled(List<Integer> newCancelledMeetingsIds) {
        boolean isAppSessionResumed = appSessionResumptionInformationProvider.isResumed();

        if (isAppSessionResumed) {
            Intent scheduledMeetingsCancelledIntent = new Intent("c_M_I_a");
            scheduledMeetingsCancelledIntent.putIntegerArrayListExtra("m_I", (ArrayList) newCancelledMeetingsIds);

            localBroadcastManager.sendBroadcast(scheduledMeetingsCancelledIntent);
        } else {
            for (int newCancelledMeetingId : newCancelledMeetingsIds) {
                Meeting meeting = meetingsProvider.get(newCancelledMeetingId);

                MeetingEventsNotifier meetingEventsNotifier = MeetingEventsNotifier.getInstance(this);
                meetingEventsNotifier.notify(newCancelledMeetingId, meeting.getSubmitterId(),
                        MeetingEventsNotifier.MeetingEvent.CANCELLATION);
            }
        }
    }

    /**
     * Only broadcasts the new message ids; without a resumed session nothing is shown, and the
     * caller passes only non-empty lists.
     */
    private void notifyNewMessages(List<Message> newMessages) {
        boolean isAppSessionResumed = appSessionResumptionInformationProvider.isResumed();

        if (isAppSessionResumed) {
            List<Integer> newMessagesIds = new ArrayList<>();
            for (Message newMessage : newMessages) {
                newMessagesIds.add(newMessage.getId());
            }

            Intent newMessageIdsIntent = new Intent(
                    "MSG_a");
            newMessageIdsIntent.putIntegerArrayListExtra(
                    "msg_I", (ArrayList) newMessagesIds);

            localBroadcastManager.sendBroadcast(newMessageIdsIntent);
        }
    }

}
