/*
 * Shows the authorized user's meetings in two tabs. One tab holds meetings the user submitted. The
 * other holds other users' meetings that the user has a participation intent for. Each tab is a
 * RecyclerView fed from the shared local providers, and every row carries its meeting id as its
 * view id, which is how clicks, broadcasts, the context menu and the countdown bookkeeping find a
 * meeting's row. Live start-time countdowns run for visible meetings that are neither expired nor
 * cancelled, driven by one shared timer and the leftTimeLabels map. Meetings that are no longer
 * actual are held back and appear one per pull-to-refresh, taken from a local list or fetched by a
 * loader together with their cancellation status, intents, approvals and messages; local
 * broadcasts and child-fragment callbacks update counts and rows in place.
 */
package com.ralratra.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.ralratra.R;
import com.ralratra.concurrent.BaseLoader;
import com.ralratra.dialog.MeetingCancellationDialog;
import com.ralratra.fragment.ApprovedParticipationIntentsAddingFragment;
import com.ralratra.fragment.ChatFragment;
import com.ralratra.fragment.CreateMeetingFragment;
import com.ralratra.fragment.DetailedMeetingFragment;
import com.ralratra.helper.participationIntent.ApprovedParticipationIntentsCounter;
import com.ralratra.helper.web.HttpRequestHelper;
import com.ralratra.primaryObject.Meeting;
import com.ralratra.primaryObject.MeetingActivity;
import com.ralratra.primaryObject.Message;
import com.ralratra.primaryObject.ParticipationIntent;
import com.ralratra.provider.AuthorizationInformationProvider;
import com.ralratra.provider.meeting.MeetingsProvider;
import com.ralratra.provider.meeting.meta.CancelledMeetingsIdsProvider;
import com.ralratra.provider.meeting.meta.meetingActivity.MeetingActivitiesProvider;
import com.ralratra.provider.meeting.meta.participationIntent.ApprovedParticipationIntentsIdsProvider;
import com.ralratra.provider.meeting.meta.participationIntent.ParticipationIntentsProvider;
import com.ralratra.provider.message.MessagesProvider;
import com.ralratra.provider.web.ConnectionAvailabilityProvider;
import com.ralratra.toast.NoNetworkConnectionToast;
import com.ralratra.util.TimeUtils;
import com.ralratra.util.ViewUtils;
import com.ralratra.view.recyclerView.BaseAdapter;
import com.ralratra.view.recyclerView.ScrollProgress;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the TabHost content factory and tab-change listener, and as the target fragment of
 * four child screens whose callbacks arrive in the methods further down.
 */
public class MyActivityFragment extends Fragment implements TabHost.OnTabChangeListener,
        TabHost.TabContentFactory, MeetingCancellationDialog.OnMeetingCancelledListener,
        ApprovedParticipationIntentsAddingFragment.OnApprovedParticipationIntentsAddedListener,
        ChatFragment.OnNewMessageListener, CreateMeetingFragment.OnMeetingCreatedListener {
    /**
     * One timer drives every running countdown; each tick recomputes the remaining seconds from
     * the start time stored as each label's tag.
     */
    private class CustomCountDownTimer extends CountDownTimer {
        public CustomCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // An explicit iterator lets finished labels be removed from leftTimeLabels during the
            // walk without a ConcurrentModificationException.
            Iterator<TextView> iterator = leftTimeLabels.values().iterator();
            int currentSecondsUTC = TimeUtils.currentSecondsUTC();

            while (iterator.hasNext()) {
                TextView leftTimeLabel = iterator.next();
                // The tag is the meeting start time in UTC seconds set by
                // startLeftTimeLabelCountDown; e.g. a start of 1000 at a current time of 940
                // leaves 60 seconds, formatted by secondsToHHMMSS.
                int meetingStartTime = (Integer) leftTimeLabel.getTag();
                int leftTime = meetingStartTime - currentSecondsUTC;
                String leftTimeString;

                // Once the start time is reached the label is pinned to zero and dropped from the
                // map, so later ticks skip it; only stopLeftTimeLabelCountDown cancels the timer
                // itself.
                if (leftTime > 0) {
                    leftTimeString = TimeUtils.secondsToHHMMSS(leftTime);
                } else {
                    leftTimeString = TimeUtils.secondsToHHMMSS(0);
                    iterator.remove();
                }

                leftTimeLabel.setText(leftTimeString);
            }
        }

        /**
         * Left empty: the timer is created with Long.MAX_VALUE milliseconds and ends through
         * cancel, not by finishing.
         */
        @Override
        public void onFinish() {
        }
    }

    /**
     * Adds the approval label and the messages section, which only foreign meeting rows have.
     */
    private static class IntendedToParticipateForeignMeetingViewHolder
            extends IntendedToParticipateMeetingViewHolder {
        TextView approvedStatusLabel;
        View messagesSection;

        public IntendedToParticipateForeignMeetingViewHolder(View itemView) {
            super(itemView);
            approvedStatusLabel
                    = (TextView) itemView.findViewById(R.id.approvedStatusLabel_imf_mtvi);
            messagesSection = itemView.findViewById(R.id.messagesSection_imf_mtvi);
        }
    }

    /**
     * Binds rows of the foreign-meetings tab, where approval of the user's own intent decides
     * whether the chat entry is shown.
     */
    private class IntendedToParticipateForeignMeetingsTabAdapter
            extends IntendedToParticipateMeetingsTabAdapter<IntendedToParticipateForeignMeetingViewHolder> {
        public IntendedToParticipateForeignMeetingsTabAdapter(List<Meeting> meetings) {
            super(meetings);
        }

        @Override
        public IntendedToParticipateForeignMeetingViewHolder
        onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View intendedToParticipateForeignMeetingView
                    = LayoutInflater.from(activity).inflate(
                    R.layout.intended_to_partication_foreign_meeting_tab_view,
                    viewGroup,
                    false
            );
            // Tapping the row opens the detailed view; the listener reads the meeting id from the
            // row's view id.
            intendedToParticipateForeignMeetingView
                    .setOnClickListener(detailedMeetingViewRequestListener);

            return new IntendedToParticipateForeignMeetingViewHolder(
                    intendedToParticipateForeignMeetingView
            );
        }

        @Override
        public void onBindViewHolder(IntendedToParticipateForeignMeetingViewHolder viewHolder,
                                     int position) {
            // The base binding runs first and fills the shared labels; the view id is set after
            // it.
            super.onBindViewHolder(viewHolder, position);
            View intendedToParticipateForeigMeetingView = viewHolder.itemView;
            Meeting meeting = getItem(position);
            int meetingId = meeting.getId();
            ParticipationIntent participationIntent;
            int approvedStatusText;
            int messagesSectionVisibility;

            // The row's view id becomes the meeting id; getMeeting in the base adapter and every
            // findViewById lookup by meeting id in this class depend on it.
            intendedToParticipateForeigMeetingView.setId(meetingId);
            // Looks up the authorized user's own intent for this meeting, whose id is then checked
            // against the approved ids.
            participationIntent =
                    participationIntentsProvider.getParticipationIntent(meetingId,
                                                                        authorizedUserId);

            // Only an approved intent shows the messages section; otherwise it is GONE and takes
            // no space in the row.
            if (approvedParticipationIntentsIdsProvider.contains(
                    participationIntent.getId())) {
                approvedStatusText = R.string.approved;
                messagesSectionVisibility = View.VISIBLE;
            } else {
                approvedStatusText = R.string.not_approved;
                messagesSectionVisibility = View.GONE;
            }

            // The same two views are switched again in place by the "a_p_i_i_a" broadcast handler
            // when an approval arrives later.
            viewHolder.approvedStatusLabel.setText(approvedStatusText);
            viewHolder.messagesSection.setVisibility(messagesSectionVisibility);
        }
    }

    /**
     * Shared base for both tabs: binds keyword, details and message count, and starts or stops a
     * row's countdown as the row enters or leaves the window.
     */
    private abstract class IntendedToParticipateMeetingsTabAdapter
            <ViewHolder extends IntendedToParticipateMeetingViewHolder>
            extends BaseAdapter<Meeting, ViewHolder> {

        public IntendedToParticipateMeetingsTabAdapter(List<Meeting> meetings) {
            super(meetings);
            // Stable ids equal to meeting ids let RecyclerView track rows by meeting across
            // inserts at the top and at the end.
            setHasStableIds(true);
        }

        @Override
        public long getItemId(int position) {
            Meeting meeting = getItem(position);

            return meeting.getId();
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            Meeting meeting = getItem(position);
            // The activity keyword comes from the activities provider, looked up by the meeting's
            // activity id.
            MeetingActivity meetingActivity =
                    MeetingActivitiesProvider.getInstance(activity).get(meeting.getActivityId());

            viewHolder.meetingActivityKeywordLabel.setText(meetingActivity.getKeyword());
            viewHolder.meetingDetailsLabel.setText(meeting.getDetails());

            // The underline flag is ORed in so existing paint flags are kept; the label is also
            // the tap target that opens the chat.
            viewHolder.messagesCountLabel.setPaintFlags(
                    viewHolder.messagesCountLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG
            );
            // The count is the number of messages stored locally for the meeting;
            // incrementMessageCountLabel later parses this text back to an integer and adds to it.
            viewHolder.messagesCountLabel.setText("" + getMessagesCount(meeting.getId()));
            viewHolder.messagesCountLabel.setOnClickListener(chatBeginListener);
        }

        @Override
        public void onViewAttachedToWindow(ViewHolder viewHolder) {
            // Depends on the view id set in the subclass binding, which always runs before the
            // view is attached.
            Meeting meeting = getMeeting(viewHolder);

            // Expired or cancelled meetings get no countdown.
            if (!meeting.isExpired() &&
                    !cancelledMeetingsIdsProvider.contains(meeting.getId())) {
                startLeftTimeLabelCountDown(meeting, viewHolder.leftTimeLabel);
            }
        }

        @Override
        public void onViewDetachedFromWindow(ViewHolder viewHolder) {
            // Stops by meeting id; if this was the last running countdown, the shared timer is
            // cancelled too.
            stopLeftTimeLabelCountDown(viewHolder.itemView.getId());
        }

        private Meeting getMeeting(ViewHolder viewHolder) {
            int meetingId = viewHolder.itemView.getId();

            // Reads the meeting back from the provider rather than the adapter list, so the
            // provider must hold every displayed meeting.
            return meetingsProvider.get(meetingId);
        }
    }

    /**
     * Holds the labels common to both row layouts, so both layouts must define these ids.
     */
    private static class IntendedToParticipateMeetingViewHolder extends RecyclerView.ViewHolder {
        TextView meetingActivityKeywordLabel;
        TextView meetingDetailsLabel;
        TextView leftTimeLabel;
        TextView messagesCountLabel;

        public IntendedToParticipateMeetingViewHolder(View itemView) {
            super(itemView);
            meetingActivityKeywordLabel
                    = (TextView) itemView.findViewById(R.id.meetingActivityKeywordLabel_imt_mtvi);
            meetingDetailsLabel
                    = (TextView) itemView.findViewById(R.id.meetingDetailsLabel_mtvi);
            leftTimeLabel = (TextView) itemView.findViewById(R.id.leftTimeLabel_imt_mtvi);
            messagesCountLabel
                    = (TextView) itemView.findViewById(R.id.messagesCountLabel_imt_mtvi);
        }
    }

    /**
     * Fetches one not-actual meeting for the refreshed tab plus its metadata through a chain of
     * blocking HTTP requests on the loader thread. On success it stores everything in the
     * providers and inserts the meeting at the top of the tab.
     */
    private class NotActualMeetingsWithMetaLoaderListener
            implements LoaderManager.LoaderCallbacks<NotActualMeetingsWithMetaLoaderListener.LoaderResult> {
        /**
         * Each field stays null when its step failed or was skipped, and onLoadFinished uses this
         * to tell a complete result from a partial one.
         */
        public class LoaderResult {
            Meeting meeting;
            /**
             * Boolean rather than boolean, so a failed status request (null) differs from a
             * meeting that is not cancelled (false).
             */
            Boolean cancelled;
            List<ParticipationIntent> participationIntents;
            List<Integer> approvedParticipationIntentsIds;
            List<Message> messages;
        }

        @Override
        public Loader<LoaderResult> onCreateLoader(int id, Bundle bundle) {
            // The reference id chosen in onRefresh, later sent to the server as "m_i".
            final int mostOldMeetingId = bundle.getInt("m_i");
            BaseLoader<LoaderResult> loader = new BaseLoader<LoaderResult>(activity) {
                @Override
                public LoaderResult loadInBackground() {
                    LoaderResult loaderResult = new LoaderResult();

                    // Each step runs only if the one before produced something, so a failure
                    // anywhere stops the chain and leaves the later fields null.
                    loadMeeting(mostOldMeetingId, loaderResult);

                    if (loaderResult.meeting != null) {
                        loadCancellationStatus(loaderResult);

                        if (loaderResult.cancelled != null) {
                            loadParticipationIntents(loaderResult);

                            if (!loaderResult.participationIntents.isEmpty()) {
                                loadApprovedParticipationIntentsIds(loaderResult);

                                // Messages are requested only when at least one intent for the
                                // meeting is approved.
                                if (!loaderResult.approvedParticipationIntentsIds.isEmpty()) {
                                    loadMessages(loaderResult);
                                }
                            }
                        }
                    }

                    return loaderResult;
                }
            };

            return loader;
        }

        @Override
        public void onLoadFinished(Loader<LoaderResult> loader, LoaderResult loaderResult) {
            // The loader is destroyed at once because initLoader reuses an existing loader with
            // the same id and ignores a new bundle. Without this, the next refresh would get this
            // result again instead of a new request.
            loaderManager.destroyLoader(loader.getId());
            // The spinner stops whatever the outcome, including a partial result that adds
            // nothing.
            tabsRefresher.setRefreshing(false);

            // The four checks mirror the chain in loadInBackground; messages is non-null whenever
            // the approved list is non-empty, because loadMessages then ran.
            if (loaderResult.meeting != null &&
                    loaderResult.cancelled != null &&
                    !loaderResult.participationIntents.isEmpty() &&
                    !loaderResult.approvedParticipationIntentsIds.isEmpty()) {
                IntendedToParticipateMeetingsTabAdapter intendedToParticipateMeetingsTabAdapter;

                // The provider writes come before the insert, since binding the new row reads the
                // meeting, its intents, approvals and message count from the providers.
                meetingsProvider.add(loaderResult.meeting);

                if (loaderResult.cancelled) {
                    // Recording the cancellation keeps the row from starting a countdown and makes
                    // its context menu offer recreate.
                    cancelledMeetingsIdsProvider.add(loaderResult.meeting.getId());
                }

                for (ParticipationIntent participationIntent :
                        loaderResult.participationIntents) {
                    participationIntentsProvider.addParticipationIntent(participationIntent);
                }

                for (int participationIntentId : loaderResult.approvedParticipationIntentsIds) {
                    approvedParticipationIntentsIdsProvider.add(participationIntentId);
                }

                for (Message message : loaderResult.messages) {
                    messagesProvider.add(message);
                }

                // Every countdown is stopped first, which also cancels the shared timer. A copy of
                // the key set is iterated because stopLeftTimeLabelCountDown removes entries from
                // the map.
                for (int meetingId : new ArrayList<>(leftTimeLabels.keySet())) {
                    stopLeftTimeLabelCountDown(meetingId);
                }

                // Uses the tab recorded when the refresh began, not the current one, so switching
                // tabs during loading still inserts into the right list.
                if (toBeRefreshedTabPosition == OWN_MEETINGS_TAB_POSITION) {
                    intendedToParticipateMeetingsTabAdapter =
                            (IntendedToParticipateMeetingsTabAdapter) ownMeetingsTab.getAdapter();
                } else {
                    intendedToParticipateMeetingsTabAdapter =
                            (IntendedToParticipateMeetingsTabAdapter)
                                    intendedToParticipateForeignMeetingsTab.getAdapter();
                }

                // Inserted at the top; the id is recorded so a rebuilt tab keeps showing the
                // meeting even though it is not actual.
                intendedToParticipateMeetingsTabAdapter.insertItem(loaderResult.meeting, 0);
                displayedAfterActivityLaunchMeetingsIds.add(loaderResult.meeting.getId());
                resolveHintLabelText();
            }
        }

        @Override
        public void onLoaderReset(Loader<LoaderResult> loader) {
        }

        /**
         * Requests the meeting for the reference id; which script is called depends on the
         * refreshed tab.
         */
        private void loadMeeting(int meetingId, LoaderResult loaderResult) {
            List<Pair<String, String>> urlParameters = new ArrayList<>();
            String scriptName;
            JSONObject jsonObject;

            urlParameters.add(new Pair<>("u_i", "" + authorizedUserId));
            urlParameters.add(new Pair<>("m_i", "" + meetingId));
            urlParameters.add(new Pair<>("m_c", "1"));

            if (toBeRefreshedTabPosition == OWN_MEETINGS_TAB_POSITION) {
                scriptName = "get_not_actual_own_meetings.php";
            } else {
                scriptName = "get_not_actual_intended_to_participate_foreign_meetings.php";
            }

            // A null return from makeHttpRequest counts as a failed request and leaves the meeting
            // null.
            jsonObject = httpRequestHelper.makeHttpRequest(scriptName, "GET", urlParameters);

            if (jsonObject != null) {
                try {
                    int serverResponseCode;
                    JSONArray meetings;

                    serverResponseCode = jsonObject.getInt("s_r_c");

                    // Only response code 0 is accepted; any other code leaves the result
                    // unchanged.
                    if (serverResponseCode == 0) {
                        meetings = jsonObject.getJSONArray("M");

                        // When the array holds several meetings, each replaces the previous one,
                        // so the last is kept; an empty array leaves the meeting null.
                        for (int i = 0; i < meetings.length(); ++i) {
                            JSONObject meetingInJSON = meetings.getJSONObject(i);

                            if (toBeRefreshedTabPosition == OWN_MEETINGS_TAB_POSITION) {
                                /* Автором собственной встречи указывается
                                 * авторизованный пользователь. */
                                meetingInJSON.put("u_i", "" + authorizedUserId);
                            }

                            // Built from the JSON object after the optional "u_i" overwrite, so
                            // own meetings carry the authorized user as submitter.
                            loaderResult.meeting = new Meeting(meetingInJSON);
                        }
                    }
                } catch (JSONException e) {
                    // A malformed response is only logged; the field keeps its previous value,
                    // which stops the chain.
                    e.printStackTrace();
                }
            }
        }

        /**
         * Asks whether the loaded meeting is cancelled, sending the user id and token with the
         * request.
         */
        private void loadCancellationStatus(LoaderResult loaderResult) {
            List<Pair<String, String>> urlParameters = new ArrayList<>();
            JSONObject jsonObject;

            urlParameters.add(new Pair<>("a_u_i", "" + authorizedUserId));
            urlParameters.add(new Pair<>("a_t", authorizationToken));
            urlParameters.add(new Pair<>("m_i", "" + loaderResult.meeting.getId()));

            jsonObject = httpRequestHelper.makeHttpRequest("is_meeting_cancelled.php",
                                                           "GET", urlParameters);

            if (jsonObject != null) {
                try {
                    int serverResponseCode = jsonObject.getInt("s_r_c");

                    if (serverResponseCode == 0) {
                        // Set only on code 0; any other code or a parse error leaves it null, and
                        // onLoadFinished then discards the whole result.
                        loaderResult.cancelled = jsonObject.getBoolean("c");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * The list is created before the request, so the caller's isEmpty check never sees null
         * even when the request fails.
         */
        private void loadParticipationIntents(LoaderResult loaderResult) {
            int meetingId;
            List<Pair<String, String>> urlParameters = new ArrayList<>();
            JSONObject jsonObject;
            JSONArray participationIntentsInJSON;

            loaderResult.participationIntents = new ArrayList<>();
            meetingId = loaderResult.meeting.getId();
            urlParameters.add(new Pair<>("a_u_i", "" + authorizedUserId));
            urlParameters.add(new Pair<>("a_t", authorizationToken));
            urlParameters.add(new Pair<>("m_i", "" + meetingId));
            urlParameters.add(new Pair<>("s_i", "0"));

            jsonObject = httpRequestHelper.makeHttpRequest("get_participation_intents_in.php",
                                                           "GET", urlParameters);

            if (jsonObject != null) {
                try {
                    int serverResponseCode = jsonObject.getInt("s_r_c");
                    ParticipationIntent participationIntent;

                    if (serverResponseCode == 0) {
                        participationIntentsInJSON = jsonObject.getJSONArray("p_I");

                        for (int i = 0; i < participationIntentsInJSON.length(); ++i) {
                            JSONObject participationIntentInJSON =
                                    participationIntentsInJSON.getJSONObject(i);

                            // The meeting id is written into each object before a
                            // ParticipationIntent is built from it, so every intent carries the
                            // meeting it was fetched for.
                            participationIntentInJSON.put("m_i", meetingId);
                            participationIntent = new ParticipationIntent(
                                    participationIntentInJSON
                            );
                            loaderResult.participationIntents.add(participationIntent);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Sends one request per intent; e.g. three intents mean three requests. A failed or
         * non-zero-code request just leaves that intent out of the approved list.
         */
        private void loadApprovedParticipationIntentsIds(LoaderResult loaderResult) {
            int participationIntentId;
            List<Pair<String, String>> urlParameters;
            JSONObject jsonObject;

            loaderResult.approvedParticipationIntentsIds = new ArrayList<>();

            for (ParticipationIntent participationIntent : loaderResult.participationIntents) {
                participationIntentId = participationIntent.getId();
                // A fresh parameter list per request keeps one intent's id from leaking into the
                // next request.
                urlParameters = new ArrayList<>();
                urlParameters.add(new Pair<>("a_u_i", "" + authorizedUserId));
                urlParameters.add(new Pair<>("a_t", authorizationToken));
                urlParameters.add(new Pair<>("p_i_i", "" + participationIntentId));

                jsonObject = httpRequestHelper.makeHttpRequest(
                        "is_participation_intent_approved.php", "GET", urlParameters
                );

                if (jsonObject != null) {
                    try {
                        int serverResponseCode = jsonObject.getInt("s_r_c");
                        boolean approved;

                        if (serverResponseCode == 0) {
                            approved = jsonObject.getBoolean("a");

                            if (approved) {
                                loaderResult.approvedParticipationIntentsIds
                                        .add(participationIntentId);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Fetches the meeting's messages, keeps only those not yet in messagesProvider, and adds
         * them to it here on the loader thread.
         */
        private void loadMessages(LoaderResult loaderResult) {
            int meetingId;
            List<Pair<String, String>> urlParameters;
            JSONObject jsonObject;

            loaderResult.messages = new ArrayList<>();
            meetingId = loaderResult.meeting.getId();
            urlParameters = new ArrayList<>();
            urlParameters.add(new Pair<>("a_u_i", "" + authorizedUserId));
            urlParameters.add(new Pair<>("a_t", authorizationToken));
            urlParameters.add(new Pair<>("m_i", "" + meetingId));
            urlParameters.add(new Pair<>("s_i", "0"));

            jsonObject = httpRequestHelper.makeHttpRequest("get_messages.php", "GET",
                                                           urlParameters);

            if (jsonObject != null) {
                try {
                    int serverResponseCode = jsonObject.getInt("s_r_c");
                    JSONArray messagesInJSON;
                    Message message;

                    if (serverResponseCode == 0) {
                        messagesInJSON = jsonObject.getJSONArray("MSG");

                        for (int i = 0; i < messagesInJSON.length(); ++i) {
                            JSONObject messageInJSON = messagesInJSON.getJSONObject(i);
                            int messageId;

                            // As with intents, the meeting id is written in before the Message is
                            // built.
                            messageInJSON.put("m_i", meetingId);
                            message = new Message(messageInJSON);
                            messageId = message.getId();

                            // Known ids are skipped, so stored messages are not added twice and do
                            // not reach the result list.
                            if (messagesProvider.get(messageId) == null) {
                                messagesProvider.add(message);
                                loaderResult.messages.add(message);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Adds the intent, approval and needed-companion counts that only own meeting rows show.
     */
    private static class OwnMeetingViewHolder extends IntendedToParticipateMeetingViewHolder {
        TextView participationIntentsCountLabel;
        TextView approvedParticipationIntentsCountLabel;
        TextView neededCompanionsCountLabel;

        public OwnMeetingViewHolder(View itemView) {
            super(itemView);
            participationIntentsCountLabel = (TextView)
                    itemView.findViewById(R.id.participationIntentsCountLabel_ialm_mtvi);
            approvedParticipationIntentsCountLabel = (TextView)
                    itemView.findViewById(R.id.approvedParticipationIntentsCountLabel_ialm_mtvi);
            neededCompanionsCountLabel = (TextView)
                    itemView.findViewById(R.id.neededCompanionsCountLabel_mtvi);
        }
    }

    /**
     * Binds own meetings. It adds the counts and registers each row for the cancel/recreate
     * context menu while the row is attached.
     */
    private class OwnMeetingsTabAdapter extends
            IntendedToParticipateMeetingsTabAdapter<OwnMeetingViewHolder> {
        private ApprovedParticipationIntentsCounter approvedParticipationIntentsCounter;

        {
            // Instance initializers run before the constructor body, so activity must already be
            // set; onActivityCreated assigns it before any tab is added.
            approvedParticipationIntentsCounter = new ApprovedParticipationIntentsCounter(
                    activity
            );
        }

        public OwnMeetingsTabAdapter(List<Meeting> meetings) {
            super(meetings);
        }

        @Override
        public OwnMeetingViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View ownMeetingView;

            ownMeetingView = LayoutInflater.from(activity).inflate(R.layout.
                            own_intended_to_participate_meeting_tab_view,
                    viewGroup,
                    false
            );
            ownMeetingView.setOnClickListener(detailedMeetingViewRequestListener);

            return new OwnMeetingViewHolder(ownMeetingView);
        }

        @Override
        public void onBindViewHolder(OwnMeetingViewHolder viewHolder, int position) {
            super.onBindViewHolder(viewHolder, position);
            View ownMeetingView = viewHolder.itemView;
            Meeting meeting = getItem(position);
            int meetingId = meeting.getId();
            List<ParticipationIntent> participationIntents;
            int approvedParticipationIntentsCount;

            // As in the foreign adapter, the view id becomes the meeting id; the context menu,
            // broadcast handlers and click listeners find rows by it.
            ownMeetingView.setId(meetingId);
            participationIntents =
                    participationIntentsProvider.getParticipationIntentsIn(meetingId);
            // The approved count comes from the counter and is reduced by one just below; e.g. 3
            // shows as 2, while 0 stays 0.
            approvedParticipationIntentsCount
                    = approvedParticipationIntentsCounter.count(meetingId);

            /* Собственное предложение об участии автора встречи не учитывается. */
            if (approvedParticipationIntentsCount != 0) {
                --approvedParticipationIntentsCount;
            }

            viewHolder.participationIntentsCountLabel.setPaintFlags(
                    viewHolder.participationIntentsCountLabel.getPaintFlags() |
                            Paint.UNDERLINE_TEXT_FLAG
            );
            // One is subtracted from the total intent count as well; e.g. four intents show "3".
            viewHolder.participationIntentsCountLabel.setText(
                    "" + (participationIntents.size() - 1)
            );
            // Tapping the intent count opens companion picking for this meeting.
            viewHolder.participationIntentsCountLabel.setOnClickListener(companionPickingListener);
            viewHolder.approvedParticipationIntentsCountLabel
                    .setText("" + approvedParticipationIntentsCount);
            viewHolder.neededCompanionsCountLabel.setText(
                    "" + meeting.getNeededCompanionsCount()
            );
        }

        @Override
        public void onViewAttachedToWindow(OwnMeetingViewHolder viewHolder) {
            // The base class starts the countdown when the meeting is actual.
            super.onViewAttachedToWindow(viewHolder);

            // Only own rows get a context menu, so onCreateContextMenu always receives an own
            // meeting's row.
            registerForContextMenu(viewHolder.itemView);
        }

        @Override
        public void onViewDetachedFromWindow(OwnMeetingViewHolder viewHolder) {
            super.onViewDetachedFromWindow(viewHolder);

            // Unregistered on detach, so recycled or removed rows stop offering the menu.
            unregisterForContextMenu(viewHolder.itemView);
        }
    }

    /**
     * Tab positions match the tags "0" and "1" passed to addTab, which createTabContent parses
     * back with Integer.valueOf.
     */
    private final int OWN_MEETINGS_TAB_POSITION = 0;
    private final int INTENDED_TO_PARTICIPATE_FOREIGN_MEETINGS_TAB_POSITION = 1;

    /**
     * A single loader id is used; a refresh started while one is still loading reattaches to it
     * instead of starting another.
     */
    private final int NOT_ACTUAL_MEETINGS_WITH_META_LOADER_ID = 0;

    private MainActivity activity;

    private RecyclerView.OnScrollListener onScrollListener;

    private TabHost tabHost;
    /**
     * Updated by onTabChanged and restored from saved state.
     */
    private int currentTabPosition;
    /**
     * Each stays null until TabHost asks createTabContent for that tab; the foreign tab can stay
     * null until the user opens it, so it is null-checked throughout.
     */
    private RecyclerView ownMeetingsTab;
    private RecyclerView intendedToParticipateForeignMeetingsTab;

    private SwipeRefreshLayout tabsRefresher;
    private View.OnClickListener companionPickingListener;
    private View.OnClickListener detailedMeetingViewRequestListener;
    private View.OnClickListener chatBeginListener;
    private TextView hintLabel;

    /**
     * Captured in onPause, written to saved state, and applied in createTabContent when the tab is
     * rebuilt.
     */
    private ScrollProgress ownMeetingsTabScrollProgress;
    private ScrollProgress intendedToParticipateForeignMeetingsTabScrollProgress;

    private BroadcastReceiver broadcastReceiver;

    private MeetingsProvider meetingsProvider;
    private CancelledMeetingsIdsProvider cancelledMeetingsIdsProvider;
    private ParticipationIntentsProvider participationIntentsProvider;
    private ApprovedParticipationIntentsIdsProvider approvedParticipationIntentsIdsProvider;
    private MessagesProvider messagesProvider;

    private HttpRequestHelper httpRequestHelper;
    private LocalBroadcastManager localBroadcastManager;

    private int authorizedUserId;
    private String authorizationToken;

    private ApprovedParticipationIntentsAddingFragment approvedParticipationIntentsAddingFragment;
    /**
     * Maps a meeting id to the label the shared timer updates each second;
     * stopLeftTimeLabelCountDown cancels the timer once the map becomes empty.
     */
    private Map<Integer, TextView> leftTimeLabels;
    /**
     * Created lazily by startLeftTimeLabelCountDown and set back to null when cancelled; the
     * scroll listener pauses and restarts it.
     */
    private CountDownTimer countDownTimer;
    private ChatFragment chatFragment;
    private FragmentManager fragmentManager;
    private LoaderManager loaderManager;
    private LoaderManager.LoaderCallbacks notActualMeetingWithMetaLoaderListener;
    /**
     * The tab that the running or last refresh applies to; it is saved across recreation so a
     * reattached loader still targets the same tab.
     */
    private int toBeRefreshedTabPosition;
    private MeetingCancellationDialog meetingCancellationDialog;
    /**
     * Set in onCreateContextMenu because onContextItemSelected receives no view to read the id
     * from.
     */
    private int toBeCancelledOrRecreatedMeetingId;
    private DetailedMeetingFragment detailedMeetingFragment;
    /**
     * Held-back meetings per tab, filled when the tab is built and drained one meeting per
     * refresh; each is null until its tab exists.
     */
    private List<Meeting> notActualOwnMeetings;
    private List<Meeting> notActualIntendedToParticipateForeignMeetings;
    private SwipeRefreshLayout.OnRefreshListener loadNotActualMeetingsWithMetaRequestListener;
    /**
     * Ids of meetings shown since launch. getToBeDisplayedMeetings keeps these visible after they
     * stop being actual, and the list survives recreation through saved state.
     */
    private List<Integer> displayedAfterActivityLaunchMeetingsIds = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Receives local broadcasts only between onStart and onStop; each action reads ids from
        // its extras and updates rows found by meeting id.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (action.equals("M_a")) {
                    List<Integer> meetingsIds = intent.getIntegerArrayListExtra("m_I");
                    Meeting meeting;
                    ParticipationIntent participationIntent;

                    for (int meetingId : meetingsIds) {
                        meeting = meetingsProvider.get(meetingId);
                        participationIntent =
                                participationIntentsProvider.getParticipationIntent(meetingId,
                                        authorizedUserId);

                        // A new meeting is shown only if the authorized user has an intent for it.
                        // It is appended at the end of its tab. A started or cancelled one waits
                        // for a pull-to-refresh, split off as getToBeDisplayedMeetings does; a tab
                        // not created yet splits its meetings when it is built.
                        if (participationIntent != null) {
                            if (!cancelledMeetingsIdsProvider.contains(meetingId) && !meeting.isExpired()) {
                                addMeetingView(meeting);
                                displayedAfterActivityLaunchMeetingsIds.add(meetingId);
                                resolveHintLabelText();
                            } else {
                                List<Meeting> notActualMeetings = meeting.getSubmitterId() == authorizedUserId ?
                                        notActualOwnMeetings : notActualIntendedToParticipateForeignMeetings;
                                if (notActualMeetings != null) {
                                    notActualMeetings.add(meeting);
                                }
                            }
                        }
                    }
                } else if (action.equals("c_M_I_a")) {
                    List<Integer> meetingsIds;

                    // Stops the countdowns of the listed meetings and zeroes their labels, but
                    // only once the foreign tab has been built.
                    if (intendedToParticipateForeignMeetingsTab != null) {
                        meetingsIds = intent.getIntegerArrayListExtra("m_I");

                        for (int meetingId : meetingsIds) {
                            stopLeftTimeLabelCountDown(meetingId);
                        }
                    }
                } else if (action.equals("p_i_a")) {
                    // The intent is read from the provider by id; the intent count on its
                    // meeting's own-tab row goes up by one if that row is in the view tree.
                    int participationIntentId = intent.getIntExtra("p_i_i", 0);
                    ParticipationIntent participationIntent =
                            participationIntentsProvider.getParticipationIntent(participationIntentId);

                    incrementParticipationIntentsCountLabel(participationIntent.getMeetingId());
                } else if (action.equals("a_p_i_i_a")) {
                    int participationIntentId = intent.getIntExtra("p_i_i", 0);
                    ParticipationIntent participationIntent =
                            participationIntentsProvider.getParticipationIntent(participationIntentId);
                    int meetingId = participationIntent.getMeetingId();
                    Meeting meeting = meetingsProvider.get(meetingId);

                    if (meeting != null) {
                        // For own meetings the author's own intent is not counted, matching the
                        // binding that leaves it out of the approved count.
                        if (meeting.getSubmitterId() == authorizedUserId) {
                            if (participationIntent.getUserId() != authorizedUserId) {
                                incrementApprovedParticipationIntentsCountLabel(meetingId);
                            }
                        } else {
                            // For foreign meetings the row is switched to the approved state in
                            // place, mirroring what onBindViewHolder shows for an approved intent.
                            if (intendedToParticipateForeignMeetingsTab != null) {
                                View intendedToParticipateForeignMeetingView =
                                        intendedToParticipateForeignMeetingsTab.findViewById(meetingId);

                                if (intendedToParticipateForeignMeetingView != null) {
                                    ((TextView)intendedToParticipateForeignMeetingView
                                            .findViewById(R.id.approvedStatusLabel_imf_mtvi))
                                            .setText(R.string.approved);
                                    intendedToParticipateForeignMeetingView
                                            .findViewById(R.id.messagesSection_imf_mtvi)
                                            .setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                } else if (action.equals("MSG_a")) {
                    // Each new message raises the count on its meeting's row by one.
                    List<Integer> messagesIds = intent.getIntegerArrayListExtra("msg_I");
                    Message message;

                    for (int messageId : messagesIds) {
                        message = messagesProvider.get(messageId);
                        incrementMessageCountLabel(message.getMeetingId());
                    }
                }
            }
        };
        // Opens companion picking for the row whose intent count was tapped; the fragment is
        // created once and reused with new arguments.
        companionPickingListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle;
                View meetingView;
                int meetingId;

                // The tapped label is disabled, so further taps on it do nothing.
                view.setEnabled(false);

                if (approvedParticipationIntentsAddingFragment == null) {
                    approvedParticipationIntentsAddingFragment
                            = new ApprovedParticipationIntentsAddingFragment();
                    approvedParticipationIntentsAddingFragment.setTargetFragment(
                            MyActivityFragment.this, 0
                    );
                }

                // The row is found from the tapped label through ViewUtils.getViewEndParent with
                // the current tab, and its view id gives the meeting id.
                meetingView = (View) ViewUtils.getViewEndParent(view, getCurrentMeetingsTab());
                meetingId = meetingView.getId();
                bundle = new Bundle();
                bundle.putInt("m_i", meetingId);

                approvedParticipationIntentsAddingFragment.setArguments(bundle);

                activity.showFragment(approvedParticipationIntentsAddingFragment,
                                      "companionPicking");
            }
        };
        // Opens the detailed view at the tapped row and passes every meeting currently in the tab,
        // in adapter order.
        detailedMeetingViewRequestListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle;
                List<Meeting> activityCompatibleMeetings;
                IntendedToParticipateMeetingsTabAdapter meetingsTabAdapter;

                if (detailedMeetingFragment == null) {
                    detailedMeetingFragment = new DetailedMeetingFragment();
                }

                meetingsTabAdapter = (IntendedToParticipateMeetingsTabAdapter)
                        getCurrentMeetingsTab().getAdapter();
                activityCompatibleMeetings = getDisplayedMeetings(meetingsTabAdapter);
                bundle = new Bundle();
                // The click listener sits on the row itself, so view.getId() is the meeting id.
                bundle.putInt("m_i", view.getId());
                // The cast holds because getDisplayedMeetings builds an ArrayList.
                bundle.putParcelableArrayList("M", (ArrayList<Meeting>) activityCompatibleMeetings);

                detailedMeetingFragment.setArguments(bundle);

                activity.showFragment(detailedMeetingFragment, "detailedMeeting");
            }
        };
        // Opens the chat for the row whose message count was tapped. One ChatFragment is reused,
        // with this fragment as its target so onNewMessage reaches here.
        chatBeginListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle;
                View meetingView;
                int meetingId;

                view.setEnabled(false);

                if (chatFragment == null) {
                    chatFragment = new ChatFragment();
                    chatFragment.setTargetFragment(MyActivityFragment.this, 0);
                }

                meetingView = (View) ViewUtils.getViewEndParent(view, getCurrentMeetingsTab());
                meetingId = meetingView.getId();
                bundle = new Bundle();
                bundle.putInt("m_i", meetingId);

                chatFragment.setArguments(bundle);

                activity.showFragment(chatFragment, "chat");
            }
        };
        // Pull-to-refresh shows one held-back meeting of the current tab, taken locally when
        // possible and otherwise fetched by the loader.
        this.loadNotActualMeetingsWithMetaRequestListener
                = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                IntendedToParticipateMeetingsTabAdapter meetingsTabAdapter;
                Collection<Meeting> notActualMeetings;
                Meeting toBeDisplayedMeeting = null;
                Bundle bundle;

                tabsRefresher.setRefreshing(true);
                // Recorded so the loader and its result use this tab even if the user switches
                // tabs meanwhile.
                toBeRefreshedTabPosition = currentTabPosition;

                if (toBeRefreshedTabPosition == OWN_MEETINGS_TAB_POSITION) {
                    meetingsTabAdapter =
                            (IntendedToParticipateMeetingsTabAdapter) ownMeetingsTab.getAdapter();
                    notActualMeetings = notActualOwnMeetings;
                } else {
                    meetingsTabAdapter =
                            (IntendedToParticipateMeetingsTabAdapter)
                                    intendedToParticipateForeignMeetingsTab.getAdapter();
                    notActualMeetings = notActualIntendedToParticipateForeignMeetings;
                }

                // Picks the held-back meeting with the largest id; e.g. ids 3, 9 and 5 give 9.
                for (Meeting meeting : notActualMeetings) {
                    if (toBeDisplayedMeeting == null) {
                        toBeDisplayedMeeting = meeting;
                    }

                    if (meeting.getId() > toBeDisplayedMeeting.getId()) {
                        toBeDisplayedMeeting = meeting;
                    }
                }


                // With no local candidates, the smallest id among meetings the user has an intent
                // for in the refreshed tab is sent as "m_i". If there are none, NULL_ID
                // (Integer.MAX_VALUE) is sent unchanged.
                if (toBeDisplayedMeeting == null) {
                    /* NULL_ID означает, что идентификатор ещё не выбран. */
                    final int NULL_ID = Integer.MAX_VALUE;
                    int mostOldMeetingId = NULL_ID;
                    List<Meeting> currentIntendedToParticipateMeetings =
                            getIntendedToParticipateMeetings(toBeRefreshedTabPosition);
                    int meetingId;

                    // e.g. intended meetings with ids 12, 7 and 20 send 7.
                    for (Meeting meeting : currentIntendedToParticipateMeetings) {
                        meetingId = meeting.getId();

                        if (mostOldMeetingId == NULL_ID) {
                            mostOldMeetingId = meetingId;
                        }

                        if (meetingId < mostOldMeetingId) {
                            mostOldMeetingId = meetingId;
                        }
                    }

                    bundle = new Bundle();
                    bundle.putInt("m_i", mostOldMeetingId);

                    // If a loader with this id is still loading, initLoader reattaches to it and
                    // this bundle is ignored.
                    loaderManager.initLoader(NOT_ACTUAL_MEETINGS_WITH_META_LOADER_ID,
                            bundle, notActualMeetingWithMetaLoaderListener);
                } else {
                    // The local case finishes at once, so the spinner stops here.
                    tabsRefresher.setRefreshing(false);
                    notActualMeetings.remove(toBeDisplayedMeeting);

                    // All countdowns are stopped before the insert, as in onLoadFinished; they
                    // start again only through onViewAttachedToWindow or onScrolled.
                    for (int meetingId : new ArrayList<>(leftTimeLabels.keySet())) {
                        stopLeftTimeLabelCountDown(meetingId);
                    }

                    meetingsTabAdapter.insertItem(toBeDisplayedMeeting, 0);
                    displayedAfterActivityLaunchMeetingsIds.add(toBeDisplayedMeeting.getId());
                    resolveHintLabelText();
                }
            }
        };
        // Keeps countdowns limited to visible actual meetings and pauses the shared timer while a
        // list scrolls.
        onScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (countDownTimer != null) {
                    // When every row fits on screen, scroll state changes leave the timer alone.
                    if (!isAllMeetingViewsVisible(recyclerView)) {
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            // Restarting after cancel runs the timer again from its full duration,
                            // with ticks every second.
                            countDownTimer.start();
                        } else {
                            countDownTimer.cancel();
                        }
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                Meeting meeting;
                int meetingId;
                List<Integer> toBeRemovedFromCountDownLeftTimeLabelsIds;
                List<Integer> toBeAddedToCountDownLeftTimeLabelsIds;
                Map<Integer, Meeting> displayedActualMeetings = new HashMap<>();
                LinearLayoutManager layoutManager =
                        (LinearLayoutManager) recyclerView.getLayoutManager();
                IntendedToParticipateMeetingsTabAdapter meetingsTabAdapter =
                        (IntendedToParticipateMeetingsTabAdapter) recyclerView.getAdapter();
                TextView leftTimeLabel;

                // Collects the visible meetings that are neither expired nor cancelled, keyed by
                // id; the cast is needed because the adapter is used as a raw type.
                for (int i = layoutManager.findFirstVisibleItemPosition();
                     i <= layoutManager.findLastVisibleItemPosition(); ++i) {
                    meeting = (Meeting) meetingsTabAdapter.getItem(i);
                    meetingId = meeting.getId();

                    if (!meeting.isExpired() &&
                            !cancelledMeetingsIdsProvider.contains(meetingId)) {
                        displayedActualMeetings.put(meetingId, meeting);
                    }
                }

                toBeRemovedFromCountDownLeftTimeLabelsIds = new ArrayList<>();
                toBeAddedToCountDownLeftTimeLabelsIds = new ArrayList<>();

                // Diffs these against the running countdowns: labels no longer visible or actual
                // are stopped, and newly visible actual meetings are started. E.g. running {1, 2}
                // with visible {2, 3} stops 1 and starts 3.
                for (int leftTimeLabelMeetingId : leftTimeLabels.keySet()) {
                    if (!displayedActualMeetings.containsKey(leftTimeLabelMeetingId)) {
                        toBeRemovedFromCountDownLeftTimeLabelsIds.add(leftTimeLabelMeetingId);
                    }
                }

                for (int displayedMeetingId : displayedActualMeetings.keySet()) {
                    if (!leftTimeLabels.containsKey(displayedMeetingId)) {
                        toBeAddedToCountDownLeftTimeLabelsIds.add(displayedMeetingId);
                    }
                }

                for (int id : toBeRemovedFromCountDownLeftTimeLabelsIds) {
                    stopLeftTimeLabelCountDown(id);
                }

                for (int id : toBeAddedToCountDownLeftTimeLabelsIds) {
                    meeting = displayedActualMeetings.get(id);
                    // The row is found by its view id, which binding sets to the meeting id.
                    leftTimeLabel = (TextView) recyclerView.findViewById(id).
                            findViewById(R.id.leftTimeLabel_imt_mtvi);

                    startLeftTimeLabelCountDown(meeting, leftTimeLabel);
                }
            }

            private boolean isAllMeetingViewsVisible(RecyclerView recyclerView) {
                LinearLayoutManager layoutManager
                        = (LinearLayoutManager) recyclerView.getLayoutManager();

                // True when the visible span covers every item; e.g. first 0, last 4 and 5 items.
                return layoutManager.findLastVisibleItemPosition()
                        - layoutManager.findFirstVisibleItemPosition() + 1
                        == layoutManager.getItemCount();
            }
        };
        // Created here, before any tab exists, because binding and scrolling read it.
        leftTimeLabels = new HashMap<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.my_activity_fragment, container, false);

        tabHost = (TabHost) view.findViewById(android.R.id.tabhost);
        // setup() must run before tabs are added, since this TabHost is not hosted by a
        // TabActivity.
        tabHost.setup();

        tabsRefresher = (SwipeRefreshLayout) view.findViewById(R.id.tabsRefresher_maf);
        tabsRefresher.setOnRefreshListener(loadNotActualMeetingsWithMetaRequestListener);
        tabsRefresher.setColorSchemeResources(
                R.color.tabsRefresherProgressView0, R.color.tabsRefresherProgressView1,
                R.color.aeroBlue
        );
        hintLabel = (TextView) view.findViewById(R.id.hintLabel_maf);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Providers and credentials are fetched here because they need the activity; tabs are
        // added only afterwards, because building tab content reads them.
        activity = (MainActivity) getActivity();
        meetingsProvider = MeetingsProvider.getInstance(activity);
        cancelledMeetingsIdsProvider = CancelledMeetingsIdsProvider.getInstance(activity);
        participationIntentsProvider = ParticipationIntentsProvider.getInstance(activity);
        approvedParticipationIntentsIdsProvider
                = ApprovedParticipationIntentsIdsProvider.getInstance(activity);
        messagesProvider = MessagesProvider.getInstance(activity);
        httpRequestHelper = new HttpRequestHelper();
        localBroadcastManager = LocalBroadcastManager.getInstance(activity);

        AuthorizationInformationProvider authorizationInformationProvider
                = AuthorizationInformationProvider.getInstance(activity);
        authorizedUserId = authorizationInformationProvider.getAuthorizedUserId();
        authorizationToken = authorizationInformationProvider.getAuthorizationToken();

        // Restores the tab, refresh target, shown ids and scroll positions written by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            currentTabPosition = savedInstanceState.getInt("c_t", OWN_MEETINGS_TAB_POSITION);
            toBeRefreshedTabPosition =
                    savedInstanceState.getInt("t_b_r_t", OWN_MEETINGS_TAB_POSITION);
            displayedAfterActivityLaunchMeetingsIds = savedInstanceState.getIntegerArrayList("m_I");

            List<ScrollProgress> scrollProgresses
                    = savedInstanceState.getParcelableArrayList("s_p");

            // The list has one entry when the foreign tab was never built; get(1) then throws, and
            // that tab's progress stays null.
            try {
                ownMeetingsTabScrollProgress = scrollProgresses.get(0);
                intendedToParticipateForeignMeetingsTabScrollProgress =
                        scrollProgresses.get(1);
            } catch (IndexOutOfBoundsException ignore) {
            }
        }

        // Adding the first tab makes it current, so TabHost builds the own tab right here through
        // createTabContent.
        addTab("0", getString(R.string.ownMeetingsTabHeaderTitle));
        addTab("1", getString(R.string.intendedToParticipateForeignMeetingsTabHeaderTitle));

        // Selecting the restored tab builds its content if it is not built yet.
        tabHost.setCurrentTab(currentTabPosition);
        tabHost.setOnTabChangedListener(this);

        loaderManager = getLoaderManager();
        notActualMeetingWithMetaLoaderListener
                = new NotActualMeetingsWithMetaLoaderListener();

        // A loader that survived recreation is reattached and the spinner is shown again; posting
        // defers setRefreshing until the view has been laid out.
        if (loaderManager.getLoader(NOT_ACTUAL_MEETINGS_WITH_META_LOADER_ID) != null) {
            tabsRefresher.post(new Runnable() {
                @Override
                public void run() {
                    tabsRefresher.setRefreshing(true);
                }
            });
            // The null bundle is enough because initLoader reuses the existing loader and does not
            // call onCreateLoader.
            loaderManager.initLoader(NOT_ACTUAL_MEETINGS_WITH_META_LOADER_ID, null,
                    notActualMeetingWithMetaLoaderListener);
        }

        fragmentManager = getFragmentManager();
    }

    @Override
    public void onStart() {
        super.onStart();

        // These actions must match the ones handled in broadcastReceiver.
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("M_a");
        intentFilter.addAction("c_M_I_a");
        intentFilter.addAction("p_i_a");
        intentFilter.addAction("a_p_i_i_a");
        intentFilter.addAction("MSG_a");
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Scroll positions are captured on pause for onSaveInstanceState and a later
        // createTabContent; the own tab is always built by now, the foreign one may not be.
        ScrollProgress.ScrollProgressCreator scrollProgressCreator =
                new ScrollProgress.ScrollProgressCreator();

        ownMeetingsTabScrollProgress = scrollProgressCreator.create(ownMeetingsTab,
                (LinearLayoutManager) ownMeetingsTab.getLayoutManager());

        if (intendedToParticipateForeignMeetingsTab != null) {
            intendedToParticipateForeignMeetingsTabScrollProgress =
                    scrollProgressCreator.create(intendedToParticipateForeignMeetingsTab,
                            (LinearLayoutManager) intendedToParticipateForeignMeetingsTab.
                                    getLayoutManager());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("c_t", currentTabPosition);
        outState.putInt("t_b_r_t", toBeRefreshedTabPosition);
        // The cast holds because the list is an ArrayList, both from its initializer and from
        // getIntegerArrayList.
        outState.putIntegerArrayList("m_I", (ArrayList<Integer>) displayedAfterActivityLaunchMeetingsIds);

        List<ScrollProgress> scrollProgresses = new ArrayList<>();

        // The own tab's progress goes first; this index order must match the restore in
        // onActivityCreated.
        scrollProgresses.add(ownMeetingsTabScrollProgress);

        if (intendedToParticipateForeignMeetingsTabScrollProgress != null) {
            scrollProgresses.add(intendedToParticipateForeignMeetingsTabScrollProgress);
        }

        outState.putParcelableArrayList("s_p",
                (ArrayList<ScrollProgress>) scrollProgresses);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with the registration in onStart, so broadcasts sent while stopped are not
        // received.
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Only own rows are registered, so the view id is an own meeting's id.
        toBeCancelledOrRecreatedMeetingId = view.getId();
        Meeting meeting = meetingsProvider.get(toBeCancelledOrRecreatedMeetingId);

        // Expired or cancelled meetings offer recreate and the others offer cancel; both items use
        // Menu.NONE as id.
        if (meeting.isExpired() ||
                cancelledMeetingsIdsProvider.contains(toBeCancelledOrRecreatedMeetingId)) {
            menu.add(Menu.NONE, Menu.NONE, Menu.NONE, R.string.recreate);
        } else {
            menu.add(Menu.NONE, Menu.NONE, Menu.NONE, R.string.cancel);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean stopHandling = false;

        // Menu.NONE is the id given to the item in onCreateContextMenu; the choice between cancel
        // and recreate is made again from the meeting's current state.
        switch (item.getItemId()) {
            case Menu.NONE:
                boolean connectionAvailable = ConnectionAvailabilityProvider
                        .getInstance(activity).isConnectionAvailable();

                if (connectionAvailable) {
                    Meeting meeting = meetingsProvider.get(toBeCancelledOrRecreatedMeetingId);

                    if (meeting.isExpired() ||
                            cancelledMeetingsIdsProvider.
                                    contains(toBeCancelledOrRecreatedMeetingId)) {
                        recreateMeeting(toBeCancelledOrRecreatedMeetingId);
                    } else {
                        // The dialog is created once and reused; onMeetingCancelled comes back
                        // here because this fragment is its target.
                        if (meetingCancellationDialog == null) {
                            meetingCancellationDialog = new MeetingCancellationDialog();
                            meetingCancellationDialog.setTargetFragment(this, 0);
                        }

                        Bundle bundle = new Bundle();

                        bundle.putInt("m_i", toBeCancelledOrRecreatedMeetingId);
                        meetingCancellationDialog.setArguments(bundle);
                        meetingCancellationDialog.show(fragmentManager, null);
                    }
                } else {
                    NoNetworkConnectionToast.make(activity).show();
                }

                // Returning true marks the selection as consumed.
                stopHandling = true;
                break;
            default:
                stopHandling = super.onContextItemSelected(item);
        }

        return stopHandling;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Dropped to free memory; the listeners and context menu create new instances when next
        // needed.
        approvedParticipationIntentsAddingFragment = null;
        chatFragment = null;
        meetingCancellationDialog = null;
        detailedMeetingFragment = null;
    }

    @Override
    public void onTabChanged(String tabId) {
        // The position comes from TabHost; the tab id string is not used.
        currentTabPosition = tabHost.getCurrentTab();
        resolveHintLabelText();
    }

    /**
     * Called by TabHost when a tab's content is first needed. It builds that tab's list, splits
     * its meetings into shown and held back, and restores its scroll position.
     */
    @Override
    public View createTabContent(String tag) {
        RecyclerView tabContent = (RecyclerView) LayoutInflater.from(activity)
                .inflate(R.layout.adapter_tab_content, tabHost.getTabContentView(), false);
        int tabPosition = Integer.valueOf(tag);
        ScrollProgress scrollProgress;
        IntendedToParticipateMeetingsTabAdapter intendedToParticipateMeetingsTabAdapter;

        if (tabPosition == OWN_MEETINGS_TAB_POSITION) {
            ownMeetingsTab = tabContent;
            scrollProgress = ownMeetingsTabScrollProgress;
            // A new held-back list for each build; getToBeDisplayedMeetings fills it with the
            // meetings it does not show.
            notActualOwnMeetings = new ArrayList<>();
            intendedToParticipateMeetingsTabAdapter = new OwnMeetingsTabAdapter(
                    getToBeDisplayedMeetings(
                            notActualOwnMeetings, getIntendedToParticipateMeetings(tabPosition)
                    )
            );
        }
        else {
            intendedToParticipateForeignMeetingsTab = tabContent;
            scrollProgress = intendedToParticipateForeignMeetingsTabScrollProgress;
            notActualIntendedToParticipateForeignMeetings = new ArrayList<>();
            intendedToParticipateMeetingsTabAdapter =
                    new IntendedToParticipateForeignMeetingsTabAdapter(
                            getToBeDisplayedMeetings(
                                    notActualIntendedToParticipateForeignMeetings,
                                    getIntendedToParticipateMeetings(tabPosition)
                            )
                    );
        }

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);

        tabContent.setLayoutManager(linearLayoutManager);
        tabContent.setAdapter(intendedToParticipateMeetingsTabAdapter);
        tabContent.addOnScrollListener(onScrollListener);

        // Restores the first visible row and its top offset when a saved progress exists.
        if (scrollProgress != null) {
            linearLayoutManager.scrollToPositionWithOffset(
                    scrollProgress.getFirstVisibleItemPosition(),
                    scrollProgress.getFirstVisibleItemTop()
            );
        }

        // The hint reflects only the current tab.
        resolveHintLabelText();

        return tabContent;
    }

    @Override
    public void onNewMessage(int messageId) {
        // Reached through ChatFragment's listener; raises the count on that meeting's row.
        Message message = messagesProvider.get(messageId);

        incrementMessageCountLabel(message.getMeetingId());
    }

    /**
     * Called back from CreateMeetingFragment, including a recreate started from the context menu;
     * the meeting is appended to its tab and kept shown.
     */
    @Override
    public void onMeetingCreated(int meetingId) {
        Meeting meeting = meetingsProvider.get(meetingId);

        addMeetingView(meeting);
        displayedAfterActivityLaunchMeetingsIds.add(meetingId);
        resolveHintLabelText();
    }

    @Override
    public void onApprovedParticipationIntentsAdded(int meetingId, List<Integer> participationIntentsIds) {
        View ownMeetingView;
        TextView approvedParticipationIntentsCountLabel;
        int currentApprovedParticipationIntentCount;

        ownMeetingView = ownMeetingsTab.findViewById(meetingId);

        if (ownMeetingView != null) {
            approvedParticipationIntentsCountLabel = (TextView) ownMeetingView
                    .findViewById(R.id.approvedParticipationIntentsCountLabel_ialm_mtvi);
            // Adds the number of newly approved intents to the shown count; e.g. "2" plus three
            // ids gives "5". Rows not in the view tree are skipped.
            currentApprovedParticipationIntentCount = Integer
                    .valueOf(approvedParticipationIntentsCountLabel.getText().toString());
            approvedParticipationIntentsCountLabel
                    .setText("" + (participationIntentsIds.size()
                            + currentApprovedParticipationIntentCount));
        }
    }

    @Override
    public void onMeetingCancelled(int meetingId) {
        // Stops the cancelled meeting's countdown and sets its label to zero.
        stopLeftTimeLabelCountDown(meetingId);
    }

    /**
     * Appends the meeting at the end of its tab, chosen by submitter; if that tab is not built yet
     * nothing happens here, and the meeting is split in when the tab is built.
     */
    private void addMeetingView(Meeting meeting) {
        IntendedToParticipateMeetingsTabAdapter meetingsTabAdapter;
        RecyclerView meetingsTab;

        if (meeting.getSubmitterId() == authorizedUserId) {
            meetingsTab = ownMeetingsTab;
        } else {
            meetingsTab = intendedToParticipateForeignMeetingsTab;
        }

        /* Вкладка может быть ещё не создана. */
        if (meetingsTab != null) {
            meetingsTabAdapter = (IntendedToParticipateMeetingsTabAdapter) meetingsTab.
                    getAdapter();
            meetingsTabAdapter.insertItem(meeting, meetingsTabAdapter.getItemCount());
        }
    }

    /**
     * Looks the row up in the own tab only; rows not in the view tree are skipped.
     */
    private void incrementParticipationIntentsCountLabel(int meetingId) {
        View meetingView = ownMeetingsTab.findViewById(meetingId);

        if (meetingView != null) {
            TextView participationIntentsCountLabel = (TextView) meetingView
                    .findViewById(R.id.participationIntentsCountLabel_ialm_mtvi);

            incrementCountLabel(participationIntentsCountLabel);
        }
    }

    private void incrementApprovedParticipationIntentsCountLabel(int meetingId) {
        View meetingView = ownMeetingsTab.findViewById(meetingId);

        if (meetingView != null) {
            TextView approvedParticipationIntentsCountLabel = (TextView) meetingView
                    .findViewById(R.id.approvedParticipationIntentsCountLabel_ialm_mtvi);

            incrementCountLabel(approvedParticipationIntentsCountLabel);
        }
    }

    /**
     * Chooses the tab by submitter, as addMeetingView does, and returns quietly if the tab or the
     * row is missing.
     */
    private void incrementMessageCountLabel(int meetingId) {
        Meeting meeting = meetingsProvider.get(meetingId);
        View participatedMeetingsTab;
        View meetingView;

        if (meeting.getSubmitterId() == authorizedUserId) {
            participatedMeetingsTab = ownMeetingsTab;
        } else {
            participatedMeetingsTab = intendedToParticipateForeignMeetingsTab;
        }

        if (participatedMeetingsTab != null) {
            meetingView = participatedMeetingsTab.findViewById(meetingId);

            if (meetingView != null) {
                TextView messagesCountLabel = (TextView) meetingView
                        .findViewById(R.id.messagesCountLabel_imt_mtvi);

                incrementCountLabel(messagesCountLabel);
            }
        }
    }

    private void incrementCountLabel(TextView countLabel) {
        // Counts are stored as plain integer text; e.g. "7" becomes "8".
        int currentCount = Integer.valueOf(countLabel.getText().toString());

        countLabel.setText("" + (currentCount + 1));
    }

    /**
     * Stores the start time as the label's tag for onTick and registers the label under the
     * meeting id, replacing any earlier label for it. The shared timer is created and started on
     * first use and ticks every 1000 ms.
     */
    private void startLeftTimeLabelCountDown(Meeting meeting, TextView leftTimeLabel) {
        leftTimeLabel.setTag(meeting.getStartTime());
        leftTimeLabels.put(meeting.getId(), leftTimeLabel);

        if (countDownTimer == null) {
            countDownTimer = new MyActivityFragment.CustomCountDownTimer(Long.MAX_VALUE, 1000);
            countDownTimer.start();
        }
    }

    /**
     * For ids without a countdown the remove returns null and only the emptiness check runs.
     */
    private void stopLeftTimeLabelCountDown(int meetingId) {
        TextView leftTimeLabel;

        leftTimeLabel = leftTimeLabels.remove(meetingId);

        if (leftTimeLabel != null) {
            // The label is set to zero at once rather than left showing the last tick.
            leftTimeLabel.setText(TimeUtils.secondsToHHMMSS(0));
        }

        // With the last countdown gone, the timer is cancelled and dropped, so the next start
        // creates a new one.
        if (leftTimeLabels.isEmpty() && countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * Opens CreateMeetingFragment with the meeting under "m"; completion comes back through
     * onMeetingCreated.
     */
    private void recreateMeeting(int meetingId) {
        CreateMeetingFragment createMeetingFragment = new CreateMeetingFragment();

        createMeetingFragment.setTargetFragment(this, 0);

        Meeting meeting = meetingsProvider.get(meetingId);
        Bundle bundle = new Bundle();

        bundle.putParcelable("m", meeting);
        createMeetingFragment.setArguments(bundle);

        activity.showGivenFragmentOrNoNetworkConnectionFragment(createMeetingFragment,
                "submitMeeting");
    }

    /**
     * Inflated without a parent; TabHost attaches it as the tab indicator.
     */
    private View createTabIndicator(CharSequence title) {
        View indicator = LayoutInflater.from(activity).inflate(R.layout.tab_header, null);
        TextView tabTitle = (TextView) indicator.findViewById(R.id.tabTitle_th);

        tabTitle.setText(title);

        return indicator;
    }

    /**
     * This fragment supplies the tab content as TabContentFactory; the tag is the tab position as
     * a string.
     */
    private void addTab(CharSequence tag, CharSequence title) {
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag.toString());
        View indicator = createTabIndicator(title);

        tabSpec.setIndicator(indicator);
        tabSpec.setContent(this);
        tabHost.addTab(tabSpec);
    }

    /**
     * Shows a tab-specific hint when the current tab is empty and clears it otherwise; does
     * nothing before the current tab is built.
     */
    private void resolveHintLabelText() {
        RecyclerView currentMeetingsTab = getCurrentMeetingsTab();

        if (currentMeetingsTab != null) {
            RecyclerView.Adapter meetingsTabAdapter = currentMeetingsTab.getAdapter();

            if (meetingsTabAdapter.getItemCount() == 0) {
                hintLabel.
                        setText(currentTabPosition == OWN_MEETINGS_TAB_POSITION ? R.string.ownMeetingsTabHintLabelText
                                : R.string.
                                intendedToParticipateForeignMeetingsTabHintLabelText);
            } else {
                hintLabel.setText("");
            }
        }
    }

    private int getMessagesCount(int meetingId) {
        // The count is the size of the collection messagesProvider.getAll returns for the meeting.
        Collection<Message> messages = messagesProvider.getAll(meetingId);

        return messages.size();
    }

    /**
     * Maps each of the user's intents to its stored meeting, skipping intents whose meeting is not
     * in the provider. Own meetings go to tab 0 and the rest to tab 1.
     */
    private List<Meeting> getIntendedToParticipateMeetings(int tabPosition) {
        Meeting meeting;
        Collection<ParticipationIntent> participationIntents =
                participationIntentsProvider.getParticipationIntentsOf(authorizedUserId);
        List<Meeting> intendedToParticipateMeetings = new ArrayList<>();

        for (ParticipationIntent participationIntent : participationIntents) {
            meeting = meetingsProvider.get(participationIntent.getMeetingId());

            if (meeting != null) {
                if (tabPosition == OWN_MEETINGS_TAB_POSITION) {
                    if (meeting.getSubmitterId() == authorizedUserId) {
                        intendedToParticipateMeetings.add(meeting);
                    }
                } else {
                    if (meeting.getSubmitterId() != authorizedUserId) {
                        intendedToParticipateMeetings.add(meeting);
                    }
                }
            }
        }

        return intendedToParticipateMeetings;
    }

    /**
     * Splits a tab's meetings: ones shown since launch stay shown, actual ones are shown and
     * recorded, and the rest go into notActualMeetings. E.g. 4 (shown before, now expired), 7
     * (actual) and 2 (cancelled) give shown [4, 7] and held back [2].
     */
    private List<Meeting> getToBeDisplayedMeetings(List<Meeting> notActualMeetings,
                                                   List<Meeting> meetings) {
        int meetingId;
        Comparator<Meeting> comparator = new Comparator<Meeting>() {
            @Override
            public int compare(Meeting lhs, Meeting rhs) {
                return lhs.getId() - rhs.getId();
            }
        };
        // The TreeSet with an id comparator sorts by ascending id and drops repeated ids, such as
        // a meeting reached through two intents.
        Set<Meeting> toBeDisplayedMeetings = new TreeSet<>(comparator);

        for (Meeting meeting : meetings) {
            meetingId = meeting.getId();

            if (displayedAfterActivityLaunchMeetingsIds.contains(meetingId)) {
                toBeDisplayedMeetings.add(meeting);
            } else {
                if (!cancelledMeetingsIdsProvider.contains(meetingId) && !meeting.isExpired()) {
                    toBeDisplayedMeetings.add(meeting);
                    displayedAfterActivityLaunchMeetingsIds.add(meetingId);
                } else {
                    notActualMeetings.add(meeting);
                }
            }
        }

        return new ArrayList<>(toBeDisplayedMeetings);
    }

    private List<Meeting> getDisplayedMeetings(IntendedToParticipateMeetingsTabAdapter intendedToParticipateMeetingsTabAdapter) {
        List<Meeting> displayedMeetings = new ArrayList<>();

        for (int i = 0; i < intendedToParticipateMeetingsTabAdapter.getItemCount(); ++i) {
            // Copies the adapter's items in display order; the cast is needed because the adapter
            // is used as a raw type.
            displayedMeetings.add((Meeting) intendedToParticipateMeetingsTabAdapter.getItem(i));
        }

        return displayedMeetings;
    }

    /**
     * Returns null for a tab that is not built yet.
     */
    private RecyclerView getCurrentMeetingsTab() {
        return currentTabPosition == OWN_MEETINGS_TAB_POSITION ?
                ownMeetingsTab : intendedToParticipateForeignMeetingsTab;
    }
}
