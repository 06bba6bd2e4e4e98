/*
 * Shows the authorized user the companions from meetings they attended, lets them rate each
 * companion on a star bar or decline, and sends each chosen rating to the server. A resolving
 * loader builds the list of pending rating deltas in the background and hands it to a RecyclerView
 * adapter. Each send runs in its own loader. Its loader ID and participation intent ID are
 * tracked, so recreation can reattach the send and its row stays locked while it runs. Avatars
 * load through another loader family keyed by user ID. A local broadcast triggers a fresh resolve,
 * and an empty list swaps the hint label for an indicator.
 */
package com.ralratra.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ralratra.R;
import com.ralratra.concurrent.BaseLoader;
import com.ralratra.concurrent.LoaderIdsGenerator;
import com.ralratra.constant.ImageSize;
import com.ralratra.helper.rating.RatingDeltaAddHelper;
import com.ralratra.primaryObject.Meeting;
import com.ralratra.primaryObject.ParticipationIntent;
import com.ralratra.primaryObject.RatingDelta;
import com.ralratra.provider.AuthorizationInformationProvider;
import com.ralratra.provider.meeting.MeetingsProvider;
import com.ralratra.provider.meeting.meta.participationIntent.ParticipationIntentsProvider;
import com.ralratra.provider.meeting.meta.participationIntent.RealizedParticipationIntentsIdsProvider;
import com.ralratra.provider.rating.DeclinedToRateParticipationIntentsIdsProvider;
import com.ralratra.provider.rating.NotAddedRatingDeltasParticipationIntentsIdsProvider;
import com.ralratra.provider.rating.RatingDeltasProvider;
import com.ralratra.provider.rating.ToBeAddedRatingDeltasProvider;
import com.ralratra.provider.user.image.UserImageAvailabilityProvider;
import com.ralratra.provider.user.image.UsersImagesProvider;
import com.ralratra.util.TimeUtils;
import com.ralratra.view.recyclerView.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Most fields are filled in onActivityCreated. The adapter and layout manager exist only once the
 * first resolve finishes, so code that touches them must run after that.
 */
public class RatingDeltasAddingFragment extends Fragment {

    // Widgets.

    private TextView reviewsAboutCompanionsHintLabel;
    /**
     * Shown in place of the list when it has no rows, and hidden otherwise, by
     * resolveHintLabelAndIndicatorVisibilities.
     */
    private View contentDisplayImpossibleIndicator;
    private RecyclerView ratingDeltaAddingViews;
    private ProgressBar toBeAddedRatingDeltasResolvingProgress;

    // Loaders.

    /**
     * Loader for resolving rating deltas to be added by authorized user.
     */
    private ToBeAddedRatingDeltasResolvingLoaderListener toBeAddedRatingDeltasResolvingLoaderListener;
    /**
     * ID of loader for resolving rating deltas to be added by authorized user.
     */
    private final int TO_BE_ADDED_RATING_DELTAS_RESOLVING_LOADED_ID = 0;
    /**
     * Loaders that add rating deltas to server.
     */
    private RatingDeltaAddingLoaderListener ratingDeltaAddingLoaderListener;
    /**
     * IDs of loaders that add rating deltas to server.
     */
    private List<Integer> ratingDeltaAddingLoaderIds;
    /**
     * Generates unique loader IDs.
     */
    private LoaderIdsGenerator loaderIdsGenerator;
    /**
     * Loads avatars.
     */
    private ImageGettingLoaderListener imageGettingLoaderListener;
    /**
     * Runs every loader of this fragment: the resolving one, the sending ones with generated IDs,
     * and the avatar ones whose IDs are user IDs.
     */
    private LoaderManager loaderManager;

    private Activity activity;
    private BroadcastReceiver broadcastReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private RatingDeltaAddingViewAdapter ratingDeltaAddingViewAdapter;
    private LinearLayoutManager linearLayoutManager;
    private ParticipationIntentsProvider participationIntentsProvider;
    /**
     * Participation intent IDs whose deltas are being sent. Binding reads this list to lock the
     * rating bar and show progress, so a recycled or rebound row keeps that state. Entries are
     * removed when the send finishes, and the list is saved with the loader IDs across recreation.
     */
    private List<Integer> participationIntentsIdsOfAddingRatingDeltas;
    private NotAddedRatingDeltasParticipationIntentsIdsProvider notAddedRatingDeltasParticipationIntentsIdsProvider;
    private DeclinedToRateParticipationIntentsIdsProvider declinedToRateParticipationIntentsIdsProvider;
    private RatingDeltasProvider ratingDeltasProvider;
    private ToBeAddedRatingDeltasProvider toBeAddedRatingDeltasProvider;
    private UserImageAvailabilityProvider userImageAvailabilityProvider;
    /**
     * The resolving loader compares this ID with intent and delta user IDs. It uses the match to
     * pick meetings the user attended, to skip the user's own intent and to find deltas the user
     * already gave.
     */
    private int authorizedUserId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One receiver instance lives as long as the fragment, so onStop unregisters the same
        // object that onStart registered.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The list is resolved again, so a newly realized intent is offered under the same
                // rules as the others.
                loaderManager.restartLoader(TO_BE_ADDED_RATING_DELTAS_RESOLVING_LOADED_ID, null,
                        toBeAddedRatingDeltasResolvingLoaderListener);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rating_deltas_adding, container, false);
        reviewsAboutCompanionsHintLabel = (TextView) view.findViewById(R.id.reviewsAboutCompanionsHintLabel);
        contentDisplayImpossibleIndicator = view.findViewById(R.id.contentDisplayImpossibleIndicator);
        TextView contentDisplayImpossibleReasonLabel = (TextView) view.findViewById(R.id.contentDisplayImpossibleReasonLabel);
        contentDisplayImpossibleReasonLabel.setText(String.format(getString(R.string.contentDisplayImpossibleReason), 2));
        toBeAddedRatingDeltasResolvingProgress = (ProgressBar) view.findViewById(R.id.toBeAddedRatingDeltasResolvingProgress);
        ratingDeltaAddingViews = (RecyclerView) view.findViewById(R.id.ratingDeltaAddingViews);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        // Registration covers only the started state, so broadcasts sent while the fragment is
        // stopped are not seen and trigger no resolve.
        intentFilter.addAction("r_p_i_i_a");
        // localBroadcastManager is assigned in onActivityCreated, which runs before onStart.
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        AuthorizationInformationProvider authorizationInformationProvider = AuthorizationInformationProvider.getInstance(activity);
        authorizedUserId = authorizationInformationProvider.getAuthorizedUserId();
        loaderManager = getLoaderManager();
        loaderIdsGenerator = new LoaderIdsGenerator(loaderManager);
        toBeAddedRatingDeltasResolvingLoaderListener = new ToBeAddedRatingDeltasResolvingLoaderListener();
        imageGettingLoaderListener = new ImageGettingLoaderListener();
        ratingDeltaAddingLoaderIds = new ArrayList<>();
        ratingDeltaAddingLoaderListener = new RatingDeltaAddingLoaderListener();
        participationIntentsIdsOfAddingRatingDeltas = new ArrayList<>();
        localBroadcastManager = LocalBroadcastManager.getInstance(activity);
        ratingDeltasProvider = RatingDeltasProvider.getInstance(activity);
        toBeAddedRatingDeltasProvider = ToBeAddedRatingDeltasProvider.getInstance(activity);
        notAddedRatingDeltasParticipationIntentsIdsProvider = NotAddedRatingDeltasParticipationIntentsIdsProvider.getInstance(activity);
        participationIntentsProvider = ParticipationIntentsProvider.getInstance(activity);
        declinedToRateParticipationIntentsIdsProvider = DeclinedToRateParticipationIntentsIdsProvider.getInstance(activity);
        userImageAvailabilityProvider = UserImageAvailabilityProvider.getInstance(activity);
        // Starts the resolving loader, or reattaches to it. Because its onLoadFinished destroys
        // it, each new activity creation resolves the list afresh, and each resolve builds a new
        // adapter.
        loaderManager.initLoader(TO_BE_ADDED_RATING_DELTAS_RESOLVING_LOADED_ID, null, toBeAddedRatingDeltasResolvingLoaderListener);
        // Sends started before recreation are reattached to the listener so their results still
        // arrive. Their participation intent IDs are restored so bound rows keep showing progress
        // and a locked rating bar. Loaders don't outlive the process: sends that ended with it are
        // not taken up again, and their deltas are offered unlocked.
        if (savedInstanceState != null) {
            for (int ratingDeltaAddingLoaderId : savedInstanceState.getIntegerArrayList("l_I")) {
                // A send loader the manager no longer holds is dropped here, so its result is
                // never awaited.
                if (loaderManager.getLoader(ratingDeltaAddingLoaderId) != null) {
                    ratingDeltaAddingLoaderIds.add(ratingDeltaAddingLoaderId);
                    loaderManager.initLoader(ratingDeltaAddingLoaderId, null, ratingDeltaAddingLoaderListener);
                }
            }
            // Saved intent IDs are taken over only when at least one send survived; otherwise the
            // list stays empty and no row is locked.
            if (!ratingDeltaAddingLoaderIds.isEmpty()) {
                participationIntentsIdsOfAddingRatingDeltas = savedInstanceState.getIntegerArrayList("p_i_I");
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The casts hold because both lists are built as ArrayList in onActivityCreated or read
        // back from a bundle as one.
        outState.putIntegerArrayList("l_I", (ArrayList<Integer>) ratingDeltaAddingLoaderIds);
        outState.putIntegerArrayList("p_i_I", (ArrayList<Integer>) participationIntentsIdsOfAddingRatingDeltas);
    }

    /**
     * Resolves which rating deltas the authorized user may still add. It runs on activity creation
     * and on each broadcast, and is destroyed once done.
     */
    private class ToBeAddedRatingDeltasResolvingLoaderListener implements LoaderManager.LoaderCallbacks<List<RatingDelta>> {
        @Override
        public Loader<List<RatingDelta>> onCreateLoader(int loaderId, Bundle bundle) {
            Loader<List<RatingDelta>> loader = new BaseLoader<List<RatingDelta>>(activity) {
                @Override
                public List<RatingDelta> loadInBackground() {
                    List<RatingDelta> toBeAddedRatingDeltas = new ArrayList<>();
                    RealizedParticipationIntentsIdsProvider realizedParticipationIntentsIdsProvider = RealizedParticipationIntentsIdsProvider.getInstance(activity);
                    MeetingsProvider meetingsProvider = MeetingsProvider.getInstance(activity);
                    // Realized intent IDs grouped by meeting ID. For example, realized intents 7
                    // and 9 in meeting 3 and 11 in meeting 4 give {3: [7, 9], 4: [11]}.
                    Map<Integer, List<Integer>> realizedParticipationIntentsIds = new HashMap<>();
                    for (int participationIntentId : realizedParticipationIntentsIdsProvider.getAll()) {
                        ParticipationIntent participationIntent = participationIntentsProvider.getParticipationIntent(participationIntentId);
                        int meetingId = participationIntent.getMeetingId();
                        List<Integer> realizedParticipationIntentsIdsInMeeting;
                        if (realizedParticipationIntentsIds.containsKey(meetingId)) {
                            realizedParticipationIntentsIdsInMeeting = realizedParticipationIntentsIds.get(meetingId);
                        } else {
                            realizedParticipationIntentsIdsInMeeting = new ArrayList<>();
                            realizedParticipationIntentsIds.put(meetingId, realizedParticipationIntentsIdsInMeeting);
                        }
                        realizedParticipationIntentsIdsInMeeting.add(participationIntentId);
                    }
                    // A meeting counts only if one of its realized intents belongs to the
                    // authorized user; the inner scan stops at the first such intent.
                    for (int meetingId : realizedParticipationIntentsIds.keySet()) {
                        List<Integer> realizedParticipationIntentsIdsInMeeting = realizedParticipationIntentsIds.get(meetingId);
                        boolean authorizedUserRealizedParticipationIntent = false;
                        for (int participationIntentId : realizedParticipationIntentsIdsInMeeting) {
                            ParticipationIntent participationIntent = participationIntentsProvider.getParticipationIntent(participationIntentId);
                            int realizedParticipationIntentUserId = participationIntent.getUserId();
                            if (realizedParticipationIntentUserId == authorizedUserId) {
                                authorizedUserRealizedParticipationIntent = true;
                                break;
                            }
                        }
                        if (authorizedUserRealizedParticipationIntent) {
                            for (int participationIntentId : realizedParticipationIntentsIdsInMeeting) {
                                // Declined intents are never offered again, whether or not a
                                // pending delta exists for them.
                                if (!declinedToRateParticipationIntentsIdsProvider.contains(participationIntentId)) {
                                    ParticipationIntent participationIntent = participationIntentsProvider.getParticipationIntent(participationIntentId);
                                    int userId = participationIntent.getUserId();
                                    // The authorized user's own intent gets no row.
                                    if (userId != authorizedUserId) {
                                        // A delta already pending from an earlier resolve is
                                        // offered as is, with its value, and skips the meeting and
                                        // time-window checks. Only a new delta must pass them.
                                        if (toBeAddedRatingDeltasProvider.get(participationIntentId) == null) {
                                            Meeting meeting = meetingsProvider.get(meetingId);
                                            // Meetings the provider doesn't know produce no new
                                            // delta.
                                            if (meeting != null) {
                                                int meetingStartTime = meeting.getStartTime();
                                                // With a start time of 1000, a new delta is created
                                                // only while the current time is above 15400 and
                                                // below 173800, both bounds excluded.
                                                int currentSecondsUTC = TimeUtils.currentSecondsUTC();
                                                // Rating is possible from 4 hours to 2 days after the meeting start.
                                                if (currentSecondsUTC > meetingStartTime + 14400 &&
                                                        currentSecondsUTC < meetingStartTime + 172800) {
                                                    RatingDelta addedByAuthorizedUserRatingDelta = null;
                                                    // When no deltas are known for the companion (null
                                                    // list), no delta is created. Otherwise the list is
                                                    // searched for one the authorized user already gave
                                                    // for this intent.
                                                    List<RatingDelta> ratingDeltas = ratingDeltasProvider.getAll(userId);
                                                    if (ratingDeltas != null) {
                                                        for (RatingDelta ratingDelta : ratingDeltas) {
                                                            if (ratingDelta.getParticipationIntentId() == participationIntentId &&
                                                                    ratingDelta.getSourceUserId() == authorizedUserId) {
                                                                addedByAuthorizedUserRatingDelta = ratingDelta;
                                                                break;
                                                            }
                                                        }
                                                        if (addedByAuthorizedUserRatingDelta == null) {
                                                            // A new delta starts at value 0, shown as three
                                                            // stars, and is stored as pending so later resolves
                                                            // offer the same delta.
                                                            RatingDelta ratingDelta = new RatingDelta(0, participationIntentId, authorizedUserId);
                                                            toBeAddedRatingDeltasProvider.add(ratingDelta);
                                                            toBeAddedRatingDeltas.add(ratingDelta);
                                                        }
                                                    }
                                                }
                                            }
                                        } else {
                                            toBeAddedRatingDeltas.add(toBeAddedRatingDeltasProvider.get(participationIntentId));
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Meetings come out in HashMap key order, which is unspecified, and intents
                    // within a meeting in the order the realized provider returned them.
                    return toBeAddedRatingDeltas;
                }
            };
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<List<RatingDelta>> loader, List<RatingDelta> toBeAddedRatingDeltas) {
            // Destroyed at once so the result is not delivered again and a later initLoader or
            // restartLoader resolves anew.
            loaderManager.destroyLoader(TO_BE_ADDED_RATING_DELTAS_RESOLVING_LOADED_ID);
            toBeAddedRatingDeltasResolvingProgress.setVisibility(View.GONE);
            // The layout manager and adapter exist only from here on. The image callback and
            // resolveHintLabelAndIndicatorVisibilities rely on them.
            linearLayoutManager = new LinearLayoutManager(activity);
            // A new adapter replaces any earlier one on each resolve. Rows take send progress and
            // error state from the fragment's lists and providers, so that state survives the
            // swap.
            ratingDeltaAddingViewAdapter = new RatingDeltaAddingViewAdapter(toBeAddedRatingDeltas);
            ratingDeltaAddingViews.setLayoutManager(linearLayoutManager);
            ratingDeltaAddingViews.setAdapter(ratingDeltaAddingViewAdapter);
            resolveHintLabelAndIndicatorVisibilities();
        }

        @Override
        public void onLoaderReset(Loader<List<RatingDelta>> loader) {
        }
    }

    /**
     * Holds a row's widgets for binding. The callbacks find rows again through view IDs and parent
     * lookups instead of through the holder.
     */
    private class RatingDeltaItemViewHolder extends RecyclerView.ViewHolder {

        private ImageView avatarHolder;
        private ProgressBar avatarLoadProgress;
        private RatingBar ratingDeltaValueSelector;
        private TextView ratingBarStarsCountInterpretationLabel;
        private ProgressBar ratingDeltaAddingProgress;
        private View sendingErrorIndicator;
        private View addRatingDeltaButton;
        private View declineToAddRatingDeltaButton;

        public RatingDeltaItemViewHolder(View itemView) {
            super(itemView);
            avatarHolder = (ImageView) itemView.findViewById(R.id.avatarHolder);
            avatarLoadProgress = (ProgressBar) itemView.findViewById(R.id.avatarLoadProgress);
            ratingDeltaValueSelector = (RatingBar) itemView.findViewById(R.id.ratingDeltaValueSelector);
            ratingBarStarsCountInterpretationLabel = (TextView) itemView.findViewById(R.id.ratingBarStarsCountInterpretationLabel);
            ratingDeltaAddingProgress = (ProgressBar) itemView.findViewById(R.id.ratingDeltaAddingProgress);
            sendingErrorIndicator = itemView.findViewById(R.id.sendingErrorIndicator);
            addRatingDeltaButton = itemView.findViewById(R.id.addRatingDeltaButton);
            declineToAddRatingDeltaButton = itemView.findViewById(R.id.declineToAddRatingDeltaButton);
        }

    }

    /**
     * Binds pending deltas to rows and listens to every row's buttons and rating bar. It tells
     * rows apart by the delta stored in each view's tag.
     */
    private class RatingDeltaAddingViewAdapter extends BaseAdapter<RatingDelta, RatingDeltaItemViewHolder>
            implements View.OnClickListener, RatingBar.OnRatingBarChangeListener {

        /**
         * Rating delta change per star. The two star mappings below divide and multiply by it.
         */
        private final float ratingDeltaStep;

        public RatingDeltaAddingViewAdapter(List<RatingDelta> toBeAddedRatingDeltas) {
            super(toBeAddedRatingDeltas);
            ratingDeltaStep = 0.5f;
        }


        @Override
        public RatingDeltaItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View ratingDeltaAddingView = LayoutInflater.from(activity)
                    .inflate(R.layout.rating_delta_adding_list_item, parent, false);
            return new RatingDeltaItemViewHolder(ratingDeltaAddingView);
        }

        @Override
        public void onBindViewHolder(RatingDeltaItemViewHolder viewHolder, int position) {
            RatingDelta ratingDelta = getItem(position);
            int participationIntentId = ratingDelta.getParticipationIntentId();
            ParticipationIntent participationIntent = participationIntentsProvider
                    .getParticipationIntent(participationIntentId);
            // The row's view ID is the participation intent ID, so a finished send can find its
            // row with findViewById.
            viewHolder.itemView.setId(participationIntentId);
            // The generic avatar is set first, so a recycled row does not show the previous user's
            // picture while loading.
            viewHolder.avatarHolder.setImageResource(R.drawable.generic_avatar);
            int userId = participationIntent.getUserId();
            Boolean imageAvailable = userImageAvailabilityProvider.get(userId);
            // Loading runs unless the provider reports that the user has no image, so an unknown
            // state also loads. initLoader with an existing user ID reuses that loader, so several
            // rows of one user share one load.
            if (imageAvailable != Boolean.FALSE) {
                viewHolder.avatarLoadProgress.setVisibility(View.VISIBLE);
                Bundle arguments = new Bundle();
                arguments.putInt("u_i", userId);
                loaderManager.initLoader(userId, arguments, imageGettingLoaderListener);
            } else {
                viewHolder.avatarLoadProgress.setVisibility(View.GONE);
            }
            float numberOfStars = getNumberOfStars(ratingDelta.getValue());
            // Rows whose delta is being sent get a read-only bar.
            viewHolder.ratingDeltaValueSelector.setIsIndicator(participationIntentsIdsOfAddingRatingDeltas
                    .contains(participationIntentId));
            // The tag is set before setRating. On a recycled holder this adapter is already the
            // listener, so the change fired by setRating writes to this row's delta. The two
            // mappings invert each other, so it writes back the same value.
            viewHolder.ratingDeltaValueSelector.setTag(ratingDelta);
            viewHolder.ratingDeltaValueSelector.setRating(numberOfStars);
            viewHolder.ratingDeltaValueSelector.setStepSize(ratingDeltaStep);
            viewHolder.ratingDeltaValueSelector.setOnRatingBarChangeListener(this);
            viewHolder.ratingBarStarsCountInterpretationLabel.setText(getRatingBarStarsCountInterpretation(numberOfStars));
            int ratingDeltaAddingProgressVisibility;
            int sendingErrorIndicatorVisibility;
            // Progress shows while sending. Otherwise the error mark shows if an earlier send of
            // this intent failed, and INVISIBLE keeps the progress bar's space.
            if (participationIntentsIdsOfAddingRatingDeltas.contains(participationIntentId)) {
                ratingDeltaAddingProgressVisibility = View.VISIBLE;
                sendingErrorIndicatorVisibility = View.GONE;
            } else {
                ratingDeltaAddingProgressVisibility = View.INVISIBLE;
                if (notAddedRatingDeltasParticipationIntentsIdsProvider.contains(participationIntentId)) {
                    sendingErrorIndicatorVisibility = View.VISIBLE;
                } else {
                    sendingErrorIndicatorVisibility = View.GONE;
                }
            }
            viewHolder.ratingDeltaAddingProgress.setVisibility(ratingDeltaAddingProgressVisibility);
            viewHolder.sendingErrorIndicator.setVisibility(sendingErrorIndicatorVisibility);
            viewHolder.addRatingDeltaButton.setTag(ratingDelta);
            viewHolder.addRatingDeltaButton.setOnClickListener(this);
            viewHolder.declineToAddRatingDeltaButton.setTag(ratingDelta);
            viewHolder.declineToAddRatingDeltaButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The tag is the delta bound to the clicked button's row.
            RatingDelta ratingDelta = (RatingDelta) v.getTag();
            switch (v.getId()) {
                case R.id.addRatingDeltaButton:
                    // The row is the button's grandparent, so the item layout must keep this
                    // nesting.
                    View ratingDeltaAddingView = (View) v.getParent().getParent();
                    ((RatingBar) ratingDeltaAddingView.findViewById(R.id.ratingDeltaValueSelector)).setIsIndicator(true);
                    ((ProgressBar) ratingDeltaAddingView.findViewById(R.id.ratingDeltaAddingProgress)).setVisibility(View.VISIBLE);
                    ratingDeltaAddingView.findViewById(R.id.sendingErrorIndicator).setVisibility(View.GONE);
                    // The delta goes out with the value last set through the rating bar.
                    addRatingDelta(ratingDelta);
                    break;
                case R.id.declineToAddRatingDeltaButton:
                    ParticipationIntent participationIntent = participationIntentsProvider
                            .getParticipationIntent(ratingDelta.getParticipationIntentId());
                    // Recording the decline stops the resolving loader from offering the intent
                    // again, and removing the item updates the list now.
                    declinedToRateParticipationIntentsIdsProvider.add(participationIntent.getId());
                    removeItem(ratingDelta);
                    // The empty indicator may need to show once the last row is gone.
                    resolveHintLabelAndIndicatorVisibilities();
                    break;
            }
        }

        @Override
        public void onRatingChanged(RatingBar ratingBar, float numberOfStars, boolean fromUser) {
            RatingDelta ratingDelta = (RatingDelta) ratingBar.getTag();
            ratingDelta.setValue(getRatingDeltaValue(numberOfStars));
            // The label is found under the rating bar's parent, so the two must stay siblings in
            // the row layout.
            View listItemView = (View) ratingBar.getParent();
            TextView ratingBarStarsCountInterpretationLabel = (TextView) listItemView
                    .findViewById(R.id.ratingBarStarsCountInterpretationLabel);
            ratingBarStarsCountInterpretationLabel.setText(getRatingBarStarsCountInterpretation(numberOfStars));
        }

        /**
         * Three stars are neutral. With a step of 0.5, 5 stars give 1.0, 1 star gives -1.0, 0
         * stars give -1.5 and 3.5 stars give 0.25.
         */
        private float getRatingDeltaValue(float numberOfStars) {
            float ratingDeltaValue = 0;
            if (numberOfStars < 3) {
                ratingDeltaValue = -(3 - numberOfStars) * ratingDeltaStep;
            } else if (numberOfStars > 3) {
                ratingDeltaValue = (numberOfStars - 3) * ratingDeltaStep;
            }
            return ratingDeltaValue;
        }

        /**
         * Inverse of getRatingDeltaValue: 0 gives 3 stars, 1.0 gives 3 + 1.0 / 0.5 = 5, and -0.25
         * gives 2.5.
         */
        private float getNumberOfStars(float ratingDeltaValue) {
            float numberOfStars = 3;
            if (ratingDeltaValue < 0) {
                numberOfStars -= -ratingDeltaValue / ratingDeltaStep;
            } else if (ratingDeltaValue > 0) {
                numberOfStars += ratingDeltaValue / ratingDeltaStep;
            }
            return numberOfStars;
        }

        /**
         * Gives user-friendly representation of number of stars.
         *
         * @param numberOfStars Number of stars.
         * @return String representation of number of stars.
         */
        private String getRatingBarStarsCountInterpretation(float numberOfStars) {
            String[] ratingBarStarsCountInterpretations = getResources()
                    .getStringArray(R.array.ratingBarStarsCountInterpretations);
            // A whole star count above zero indexes its count minus one. A half step or 0 is
            // raised by one before that, and the cast drops the fraction. So 3 and 2.5 both give
            // index 2, while 1, 0.5 and 0 all give index 0: a half step reads like the next whole
            // star.
            return ratingBarStarsCountInterpretations[(int) ((numberOfStars % 1 == 0 && numberOfStars != 0
                    ? numberOfStars : numberOfStars + 1) - 1)];
        }

    }

    /**
     * Sends one delta per loader. The delta comes in the arguments bundle and returns with the
     * outcome, so the callback knows which intent and row it concerns.
     */
    private class RatingDeltaAddingLoaderListener implements LoaderManager.LoaderCallbacks<RatingDeltaAddingLoaderListener.LoaderResult> {
        @Override
        public Loader<LoaderResult> onCreateLoader(int loaderId, Bundle bundle) {
            Loader<LoaderResult> loader = new BaseLoader<LoaderResult>(activity) {
                @Override
                public LoaderResult loadInBackground() {
                    LoaderResult loaderResult = new LoaderResult();
                    // Read back under the key that addRatingDelta stored it with.
                    loaderResult.ratingDelta = bundle.getParcelable("r_D");
                    RatingDeltaAddHelper ratingDeltaAddHelper = new RatingDeltaAddHelper(activity);
                    // The helper's result decides whether the delta is stored locally here and how
                    // the callback updates the row.
                    loaderResult.ratingDeltaAdded = ratingDeltaAddHelper.add(loaderResult.ratingDelta);
                    if (loaderResult.ratingDeltaAdded) {
                        // Stored locally only after the server accepted it, and no longer pending,
                        // so the resolving loader finds it among the user's deltas and does not
                        // offer it again.
                        ratingDeltasProvider.add(loaderResult.ratingDelta);
                        toBeAddedRatingDeltasProvider.remove(loaderResult.ratingDelta.getParticipationIntentId());
                    }
                    return loaderResult;
                }
            };
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<LoaderResult> loader, LoaderResult loaderResult) {
            int loaderId = loader.getId();
            // Destroyed so the result is not delivered again, for example after recreation.
            loaderManager.destroyLoader(loaderId);
            // The Integer casts select List.remove(Object). Without them, remove(int) would treat
            // the ID as an index.
            ratingDeltaAddingLoaderIds.remove((Integer) loaderId);
            int participationIntentId = loaderResult.ratingDelta.getParticipationIntentId();
            participationIntentsIdsOfAddingRatingDeltas.remove((Integer) participationIntentId);
            if (loaderResult.ratingDeltaAdded) {
                // A success clears any earlier failure mark for the intent.
                if (notAddedRatingDeltasParticipationIntentsIdsProvider.contains(participationIntentId)) {
                    notAddedRatingDeltasParticipationIntentsIdsProvider.remove(participationIntentId);
                }
                // A send reattached after recreation may end before the list is rebuilt, or find it
                // rebuilt without this delta, no longer pending: only a listed row is removed.
                for (int i = 0; ratingDeltaAddingViewAdapter != null && i < ratingDeltaAddingViewAdapter.getItemCount(); i++) {
                    RatingDelta ratingDelta = ratingDeltaAddingViewAdapter.getItem(i);
                    if (ratingDelta.getParticipationIntentId() == participationIntentId) {
                        ratingDeltaAddingViewAdapter.removeItem(ratingDelta);
                        resolveHintLabelAndIndicatorVisibilities();
                    }
                }
            } else {
                // The failure is recorded so the error mark shows again whenever the row is bound.
                // The intent is no longer in the sending list, so binding leaves the bar unlocked
                // for another try.
                if (!notAddedRatingDeltasParticipationIntentsIdsProvider
                        .contains(participationIntentId)) {
                    notAddedRatingDeltasParticipationIntentsIdsProvider.add(participationIntentId);
                }
                // Only a laid-out row with this intent ID is updated in place; other rows pick up
                // the state when bound.
                View ratingDeltaAddingView = ratingDeltaAddingViews.findViewById(participationIntentId);
                if (ratingDeltaAddingView != null) {
                    RatingBar ratingDeltaValueSelector = (RatingBar) ratingDeltaAddingView
                            .findViewById(R.id.ratingDeltaValueSelector);
                    ratingDeltaValueSelector.setIsIndicator(false);
                    ProgressBar ratingDeltaAddingProgress = (ProgressBar) ratingDeltaAddingView
                            .findViewById(R.id.ratingDeltaAddingProgress);
                    ratingDeltaAddingProgress.setVisibility(View.INVISIBLE);
                    View sendingErrorIndicator = ratingDeltaAddingView.findViewById(R.id.sendingErrorIndicator);
                    sendingErrorIndicator.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<LoaderResult> loader) {
        }

        /**
         * Pairs the sent delta with the outcome. ratingDeltaAdded stays false unless the helper
         * reports success.
         */
        class LoaderResult {
            RatingDelta ratingDelta;
            boolean ratingDeltaAdded;

            LoaderResult() {
                ratingDeltaAdded = false;
            }
        }
    }

    /**
     * Loads one user's preview avatar per loader, and the loader ID is that user ID.
     */
    private class ImageGettingLoaderListener implements LoaderManager.LoaderCallbacks<Pair<Integer, Bitmap>> {
        @Override
        public Loader<Pair<Integer, Bitmap>> onCreateLoader(int loaderId, Bundle bundle) {
            Loader<Pair<Integer, Bitmap>> loader;
            // onBindViewHolder always puts the user ID into the bundle before starting this
            // loader.
            final int userId = bundle.getInt("u_i");
            loader = new BaseLoader<Pair<Integer, Bitmap>>(activity) {
                @Override
                public Pair<Integer, Bitmap> loadInBackground() {
                    Bitmap image = UsersImagesProvider.getInstance(activity).get(userId, ImageSize.PREVIEW);
                    Pair<Integer, Bitmap> userImage = new Pair<>(userId, image);
                    return userImage;
                }
            };
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Pair<Integer, Bitmap>> loader, Pair<Integer, Bitmap> userImage) {
            int userId = userImage.first;
            // Only rows from the first visible position on are scanned; earlier rows request the
            // image again when bound.
            int firstVisiblePosition = linearLayoutManager.findFirstVisibleItemPosition();
            for (int itemCount = ratingDeltaAddingViewAdapter.getItemCount(), i = firstVisiblePosition; i < itemCount; i++) {
                RatingDelta ratingDelta = ratingDeltaAddingViewAdapter.getItem(i);
                ParticipationIntent participationIntent = participationIntentsProvider.getParticipationIntent(ratingDelta.getParticipationIntentId());
                if (participationIntent.getUserId() == userId) {
                    View ratingDeltaAddingView = linearLayoutManager.findViewByPosition(i);
                    // Positions that are not laid out have no view.
                    if (ratingDeltaAddingView != null) {
                        ProgressBar avatarLoadProgress = (ProgressBar) ratingDeltaAddingView.findViewById(R.id.avatarLoadProgress);
                        avatarLoadProgress.setVisibility(View.GONE);
                        if (userImage.second != null) {
                            ImageView avatarHolder = (ImageView) ratingDeltaAddingView.findViewById(R.id.avatarHolder);
                            avatarHolder.setImageBitmap(userImage.second);
                        }
                    }
                    // Availability is recorded only when a matching row is found in the scanned
                    // range. A false value makes later binds skip loading for this user.
                    if (userImage.second == null) {
                        userImageAvailabilityProvider.set(userId, false);
                    } else {
                        userImageAvailabilityProvider.set(userId, true);
                    }
                }
            }
            // Destroyed so a later bind for this user starts a new load instead of getting this
            // result again.
            loaderManager.destroyLoader(userId);
        }

        @Override
        public void onLoaderReset(Loader<Pair<Integer, Bitmap>> loader) {
        }
    }

    /**
     * Adds rating delta to server.
     *
     * @param ratingDelta Rating delta to be added.
     */
    private void addRatingDelta(RatingDelta ratingDelta) {
        // A new loader ID is taken for each send, and the delta travels in the arguments.
        int loaderId = loaderIdsGenerator.generate();
        Bundle arguments = new Bundle();
        arguments.putParcelable("r_D", ratingDelta);
        loaderManager.initLoader(loaderId, arguments, ratingDeltaAddingLoaderListener);
        // Both IDs are saved across recreation and removed again in the send loader's
        // onLoadFinished.
        ratingDeltaAddingLoaderIds.add(loaderId);
        participationIntentsIdsOfAddingRatingDeltas.add(ratingDelta.getParticipationIntentId());
    }


    /**
     * Reads the adapter, so it may run only after the first resolve has built it.
     */
    private void resolveHintLabelAndIndicatorVisibilities() {
        int reviewsAboutCompanionsHintLabelVisibility = View.GONE;
        int contentDisplayImpossibleIndicatorVisibility = View.GONE;
        if (ratingDeltaAddingViewAdapter.getItemCount() == 0) {
            contentDisplayImpossibleIndicatorVisibility = View.VISIBLE;
        } else {
            reviewsAboutCompanionsHintLabelVisibility = View.VISIBLE;
        }
        reviewsAboutCompanionsHintLabel.setVisibility(reviewsAboutCompanionsHintLabelVisibility);
        contentDisplayImpossibleIndicator.setVisibility(contentDisplayImpossibleIndicatorVisibility);
    }

}
