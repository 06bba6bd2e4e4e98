/*
 * Shows two grids of user previews for one meeting: users whose participation intents are not
 * approved, and users whose intents are approved or waiting to be sent for approval. A long press
 * on a preview that is not yet approved starts a drag, and onDrag moves it between the grids,
 * recording each move in toBeApprovedParticipationIntentsIds. Drops into the approved grid are
 * refused once that grid holds the meeting's needed companions count. The add menu item sends the
 * recorded ids through a loader; on success they are stored in the approved-ids provider, the
 * target fragment is told, and the back stack is popped. Each bound preview starts per-user
 * loaders for its name and avatar, and their results find the preview again through a view id
 * equal to the user id.
 */
package com.ralratra.fragment;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralratra.R;
import com.ralratra.concurrent.BaseLoader;
import com.ralratra.constant.ImageSize;
import com.ralratra.dialog.ProgressDialogFragment;
import com.ralratra.helper.web.HttpRequestHelper;
import com.ralratra.main.MainActivity;
import com.ralratra.primaryObject.Meeting;
import com.ralratra.primaryObject.ParticipationIntent;
import com.ralratra.primaryObject.User;
import com.ralratra.provider.AuthorizationInformationProvider;
import com.ralratra.provider.meeting.MeetingsProvider;
import com.ralratra.provider.meeting.meta.CancelledMeetingsIdsProvider;
import com.ralratra.provider.meeting.meta.participationIntent.ApprovedParticipationIntentsIdsProvider;
import com.ralratra.provider.meeting.meta.participationIntent.ParticipationIntentsProvider;
import com.ralratra.provider.user.UsersProvider;
import com.ralratra.provider.user.image.UserImageAvailabilityProvider;
import com.ralratra.provider.user.image.UsersImagesProvider;
import com.ralratra.provider.web.ConnectionAvailabilityProvider;
import com.ralratra.toast.NetworkErrorToast;
import com.ralratra.toast.NoNetworkConnectionToast;
import com.ralratra.util.StringUtils;
import com.ralratra.view.recyclerView.BaseAdapter;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is itself the click, long-click and drag listener for every preview and for both
 * grids, so these callbacks receive views from either list and tell them apart by parent and view
 * id.
 */
public class ApprovedParticipationIntentsAddingFragment extends Fragment
        implements View.OnClickListener, View.OnDragListener, View.OnLongClickListener {
    // The target lives in MainFragment's child fragment manager while this screen is shown in
    // the activity's, which the support library refuses as a target, so the target is kept here.
    private Fragment targetFragment;

    /**
     * Super is not called and requestCode is ignored, so getTargetFragment stays unset; the result
     * reaches the target only through the listener cast in the approval loader's onLoadFinished.
     */
    @Override
    public void setTargetFragment(Fragment fragment, int requestCode) {
        targetFragment = fragment;
    }

    /**
     * All loaders share one LoaderManager: this id identifies the approval request, while preview
     * loaders take their ids from user ids (positive for images, negated for user data).
     */
    private int APPROVED_PARTICIPATION_INTENTS_ADDING_LOADER_ID = 0;

    private int meetingId;
    private int authorizedUserId;
    private String authorizationToken;

    private Handler handler;
    private LoaderManager loaderManager;
    private LocalBroadcastManager localBroadcastManager;

    private MeetingsProvider meetingsProvider;
    private ParticipationIntentsProvider participationIntentsProvider;
    private ApprovedParticipationIntentsIdsProvider approvedParticipationIntentsIdsProvider;
    private CancelledMeetingsIdsProvider cancelledMeetingsIdsProvider;
    private UserImageAvailabilityProvider userImageAvailabilityProvider;

    private BroadcastReceiver broadcastReceiver;
    private RecyclerView usersWithNotApprovedParticipationIntents;
    private RecyclerView usersWithApprovedParticipationIntents;
    private UserGettingLoaderListener userGettingLoaderListener;
    private ImageGettingLoaderListener imageGettingLoaderListener;
    private ApprovedParticipationIntentsAddingLoaderListener approvedParticipationIntentsAddingLoaderListener;
    /**
     * Ids of intents dragged into the approved grid but not yet sent; saved across recreation and
     * passed to the request as "p_i_I". It must stay an ArrayList, because it is cast to one when
     * put into a Bundle.
     */
    private List<Integer> toBeApprovedParticipationIntentsIds;
    private MainActivity activity;
    private ProgressDialogFragment progressDialog;
    /**
     * Reused for every profile opened from this screen and dropped in onLowMemory; showProfile
     * recreates it on demand.
     */
    private UserProfileFragment userProfileFragment;
    /**
     * Background drawables swapped onto a grid while a dragged preview hovers over it and restored
     * when it leaves or the drag ends.
     */
    private Drawable normalShape;
    private Drawable enterShape;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here but registered only between onStart and onStop; it uses
        // participationIntentsProvider, which onActivityCreated sets before onStart runs.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // A newly arriving participation intent in this meeting adds its user to the end
                // of the not-approved list.
                if (action.equals("p_i_a")) {
                    int participationIntentId = intent.getIntExtra("p_i_i", 0);
                    ParticipationIntent participationIntent =
                            participationIntentsProvider.getParticipationIntent(participationIntentId);
                    // Intents for other meetings are ignored; a matching one is appended to the
                    // not-approved grid without any capacity check.
                    if (participationIntent.getMeetingId() == meetingId) {
                        addCompanionView(participationIntent.getUserId(), usersWithNotApprovedParticipationIntents);
                    }
                }
            }
        };

        Bundle arguments = getArguments();
        // Requires arguments carrying "m_i"; getArguments returning null would fail here. A saved
        // state later overrides this value.
        meetingId = arguments.getInt("m_i");
        // Starts empty; onActivityCreated replaces it with the saved list after recreation, before
        // the grids are filled.
        toBeApprovedParticipationIntentsIds = new ArrayList<Integer>();

        // Bound to the thread that runs onCreate, the main thread; used to defer the dialog
        // dismissal and the back-stack pop out of loader callbacks.
        handler = new Handler();

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view =
                inflater.inflate(R.layout.approved_participation_intents_adding_layout, container,
                        false);

        usersWithNotApprovedParticipationIntents = (RecyclerView) view.findViewById(
                R.id.usersWithNotApprovedParticipationIntents);
        usersWithNotApprovedParticipationIntents.setOnDragListener(this);

        usersWithApprovedParticipationIntents = (RecyclerView) view.findViewById(
                R.id.usersWithApprovedParticipationIntents);
        usersWithApprovedParticipationIntents.setOnDragListener(this);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.media_library, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.add:
                handled = true;

                ConnectionAvailabilityProvider connectionAvailabilityProvider =
                        ConnectionAvailabilityProvider.getInstance(activity);
                boolean connectionAvailable = connectionAvailabilityProvider.isConnectionAvailable();
                if (connectionAvailable) {
                    // With nothing dragged the press is still reported as handled, but no request
                    // is made and no message is shown.
                    if (!toBeApprovedParticipationIntentsIds.isEmpty()) {
                        showProgressDialog();

                        Bundle arguments = new Bundle();
                        arguments.putIntegerArrayList("p_i_I",
                                (ArrayList<Integer>) toBeApprovedParticipationIntentsIds);
                        // initLoader reuses a loader that already exists under this id;
                        // onLoadFinished destroys it, so each press after a finished request
                        // creates a new loader with the current list.
                        loaderManager.initLoader(APPROVED_PARTICIPATION_INTENTS_ADDING_LOADER_ID,
                                arguments, approvedParticipationIntentsAddingLoaderListener);
                    }
                } else {
                    NoNetworkConnectionToast.make(activity).show();
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cast requires the hosting activity to be a MainActivity; showProfile relies on its
        // showFragment.
        activity = (MainActivity) getActivity();

        AuthorizationInformationProvider authorizationInformationProvider =
                AuthorizationInformationProvider.getInstance(activity);
        authorizedUserId = authorizationInformationProvider.getAuthorizedUserId();
        authorizationToken = authorizationInformationProvider.getAuthorizationToken();

        loaderManager = getLoaderManager();

        approvedParticipationIntentsAddingLoaderListener =
                new ApprovedParticipationIntentsAddingLoaderListener();
        // After recreation a request that is still running survives in the LoaderManager;
        // reattaching the new listener lets its result reach this instance. Null arguments are
        // acceptable only because an existing loader is reused and onCreateLoader is not called.
        Loader loader = loaderManager.getLoader(APPROVED_PARTICIPATION_INTENTS_ADDING_LOADER_ID);
        if (loader != null) {
            loaderManager.initLoader(APPROVED_PARTICIPATION_INTENTS_ADDING_LOADER_ID, null,
                    approvedParticipationIntentsAddingLoaderListener);
        }
        imageGettingLoaderListener = new ImageGettingLoaderListener();
        userGettingLoaderListener = new UserGettingLoaderListener();

        Resources resources = getResources();
        enterShape = resources.getDrawable(R.drawable.shape_droptarget);
        normalShape = resources.getDrawable(R.drawable.shape);

        localBroadcastManager = LocalBroadcastManager.getInstance(activity);

        meetingsProvider = MeetingsProvider.getInstance(activity);
        participationIntentsProvider = ParticipationIntentsProvider.getInstance(activity);
        approvedParticipationIntentsIdsProvider =
                ApprovedParticipationIntentsIdsProvider.getInstance(activity);
        cancelledMeetingsIdsProvider = CancelledMeetingsIdsProvider.getInstance(activity);
        userImageAvailabilityProvider = UserImageAvailabilityProvider.getInstance(activity);

        // Restoring the pending list before the grids are built below puts previews dragged before
        // recreation back in the approved grid.
        if (savedInstanceState != null) {
            meetingId = savedInstanceState.getInt("m_i");
            toBeApprovedParticipationIntentsIds =
                    savedInstanceState.getIntegerArrayList("p_i_I");
        }

        int columnsCount = resources.getInteger(R.integer.columns_count);
        usersWithNotApprovedParticipationIntents.setLayoutManager(
                new GridLayoutManager(activity, columnsCount));
        usersWithApprovedParticipationIntents.setLayoutManager(
                new GridLayoutManager(activity, columnsCount));

        // Spacing is in pixels, as RecyclerView item offsets are; one decoration instance serves
        // both grids because it keeps no per-list state.
        ItemDecoration itemDecoration = new ItemDecoration(4, columnsCount);
        usersWithNotApprovedParticipationIntents.addItemDecoration(itemDecoration);
        usersWithApprovedParticipationIntents.addItemDecoration(itemDecoration);
        // A moved preview must leave its old list at once: an animated removal keeps the old view,
        // with the same user id, where getCompanionPreview finds it first.
        usersWithNotApprovedParticipationIntents.setItemAnimator(null);
        usersWithApprovedParticipationIntents.setItemAnimator(null);

        // Partitions the meeting's intents, leaving out the authorized user. Example: users 5
        // (approved), 7 (pending) and 9 (neither) give an approved grid [5, 7] and a not-approved
        // grid [9].
        List<ParticipationIntent> participationIntents =
                participationIntentsProvider.getParticipationIntentsIn(meetingId);
        List<Integer> usersIdsWithNotApprovedParticipationIntents = new ArrayList<Integer>();
        List<Integer> usersIdsWithApprovedParticipationIntents = new ArrayList<Integer>();
        for (ParticipationIntent participationIntent : participationIntents) {
            int userId = participationIntent.getUserId();
            if (userId != authorizedUserId) {
                int participationIntentId = participationIntent.getId();
                boolean approved =
                        approvedParticipationIntentsIdsProvider.contains(participationIntentId);
                boolean toBeApproved = toBeApprovedParticipationIntentsIds.contains(participationIntentId);
                if (approved || toBeApproved) {
                    usersIdsWithApprovedParticipationIntents.add(userId);
                } else {
                    usersIdsWithNotApprovedParticipationIntents.add(userId);
                }
            }
        }
        CompanionPreviewAdapter participationIntentForAddingSelectionAdapter =
                new CompanionPreviewAdapter(usersIdsWithNotApprovedParticipationIntents);
        usersWithNotApprovedParticipationIntents.setAdapter(participationIntentForAddingSelectionAdapter);
        // The same local is reused for the second grid's adapter; each grid gets its own adapter
        // over its own id list.
        participationIntentForAddingSelectionAdapter =
                new CompanionPreviewAdapter(usersIdsWithApprovedParticipationIntents);
        usersWithApprovedParticipationIntents.setAdapter(participationIntentForAddingSelectionAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Broadcasts sent while the fragment is stopped are missed; the grids are rebuilt from the
        // providers only in onActivityCreated.
        IntentFilter intentFilter =
                new IntentFilter("p_i_a");
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        state.putInt("m_i", meetingId);
        state.putIntegerArrayList("p_i_I",
                (ArrayList<Integer>) toBeApprovedParticipationIntentsIds);
    }

    @Override
    public void onStop() {
        super.onStop();

        localBroadcastManager.unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // Both cached fragments are recreated on next use; dismissProgressDialog falls back to
        // finding the dialog by its "progress" tag.
        userProfileFragment = null;
        progressDialog = null;
    }

    /**
     * Returns true for every event, including ACTION_DRAG_STARTED, which makes both grids receive
     * the rest of each drag's events.
     */
    @Override
    public boolean onDrag(View view, DragEvent event) {
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_ENTERED:
                view.setBackgroundDrawable(enterShape);
                break;
            case DragEvent.ACTION_DRAG_EXITED:
                view.setBackgroundDrawable(normalShape);
                break;
            case DragEvent.ACTION_DROP:
                // The local state is the preview view passed to startDrag in onLongClick; its
                // parent is the grid it currently sits in.
                View companionView = (View) event.getLocalState();
                RecyclerView currentCompanionHolder = (RecyclerView) companionView.getParent();
                RecyclerView futureCompanionHolder = (RecyclerView) view;
                // A drop back into the preview's own grid changes nothing except making the
                // preview visible again.
                if (futureCompanionHolder != currentCompanionHolder) {
                    // Companion preview views carry the user id as their view id
                    int userId = companionView.getId();
                    ParticipationIntent participationIntent =
                            participationIntentsProvider.getParticipationIntent(meetingId, userId);
                    int participationIntentId = participationIntent.getId();
                    if (futureCompanionHolder == usersWithApprovedParticipationIntents) {
                        // The count is the approved grid's item count, so already approved and
                        // pending users both count. Example: needed 3 with 3 previews shown
                        // refuses the drop, and the preview stays in its grid.
                        boolean moreCompanionsNeeded = isMoreCompanionsNeeded(meetingId);
                        if (moreCompanionsNeeded) {
                            removeCompanionView(userId, currentCompanionHolder);
                            addCompanionView(userId, futureCompanionHolder);
                            toBeApprovedParticipationIntentsIds.add(participationIntentId);
                        } else {
                            Toast.makeText(activity,
                                    R.string.this_meeting_needs_no_more_companions_message,
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        removeCompanionView(userId, currentCompanionHolder);
                        addCompanionView(userId, futureCompanionHolder);
                        // The cast makes List.remove(Object) remove the id value; an int argument
                        // would be taken as a position.
                        toBeApprovedParticipationIntentsIds.remove((Integer) participationIntentId);
                    }
                }
                // The preview was hidden in onLongClick and binding does not reset visibility, so
                // it is shown again here even when its view has just been removed and may be
                // recycled.
                companionView.setVisibility(View.VISIBLE);
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                // A drop outside both lists reaches neither as ACTION_DROP, so the preview is shown
                // again here too. It falls through to default on purpose; there is nothing else
                // to do.
                ((View) event.getLocalState()).setVisibility(View.VISIBLE);
                view.setBackgroundDrawable(normalShape);
            default:
                break;
        }

        return true;
    }

    @Override
    public void onClick(View view) {
        int userId = view.getId();
        showProfile(userId);
    }

    /**
     * A drag starts only if the meeting is neither expired nor cancelled and the intent is not
     * already approved in the provider; pending ones can still be dragged back. Returning false
     * when no drag starts leaves the long press unconsumed.
     */
    @Override
    public boolean onLongClick(View view) {
        boolean dragged = false;
        Meeting meeting = meetingsProvider.get(meetingId);
        boolean expired = meeting.isExpired();
        boolean cancelled =
                cancelledMeetingsIdsProvider.contains(meetingId);
        if (!expired && !cancelled) {
            int companionId = view.getId();
            ParticipationIntent participationIntent =
                    participationIntentsProvider.getParticipationIntent(meetingId,
                            companionId);
            int participationIntentId = participationIntent.getId();
            boolean approved = approvedParticipationIntentsIdsProvider
                    .contains(participationIntentId);
            if (!approved) {
                // The clip carries no data; the drop reads the dragged view from the local state
                // instead.
                ClipData data = ClipData.newPlainText("", "");
                View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
                view.startDrag(data, shadowBuilder, view, 0);
                // The original is hidden while its drag shadow moves; onDrag makes it visible
                // again on drop or drag end.
                view.setVisibility(View.INVISIBLE);
                dragged = true;
            }
        }
        return dragged;
    }

    /**
     * True while the approved grid holds fewer previews than the meeting's needed companions
     * count.
     */
    private boolean isMoreCompanionsNeeded(int meetingId) {
        RecyclerView.Adapter adapter = usersWithApprovedParticipationIntents.getAdapter();
        int companionsCount = adapter.getItemCount();
        Meeting meeting = meetingsProvider.get(meetingId);
        int neededCompanionsCount = meeting.getNeededCompanionsCount();
        return companionsCount < neededCompanionsCount;
    }

    /**
     * Inserts at position itemCount, which is the end of the grid.
     */
    private void addCompanionView(int userId, RecyclerView companionViewHolder) {
        CompanionPreviewAdapter companionPreviewAdapter =
                (CompanionPreviewAdapter) companionViewHolder.getAdapter();
        int companionsCount = companionPreviewAdapter.getItemCount();
        companionPreviewAdapter.insertItem(userId, companionsCount);
    }

    /**
     * Passes the user id itself rather than a position; the adapter's list holds user ids.
     */
    private void removeCompanionView(int userId, RecyclerView companionViewHolder) {
        CompanionPreviewAdapter companionPreviewAdapter =
                (CompanionPreviewAdapter) companionViewHolder.getAdapter();
        companionPreviewAdapter.removeItem(userId);
    }

    /**
     * The same fragment instance gets new "u_i" arguments on each call before MainActivity shows
     * it.
     */
    private void showProfile(int userId) {
        if (userProfileFragment == null) {
            userProfileFragment = new UserProfileFragment();
        }

        Bundle arguments = new Bundle();
        arguments.putInt("u_i", userId);
        userProfileFragment.setArguments(arguments);
        activity.showFragment(userProfileFragment, "userProfile");
    }

    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialogFragment();
        }
        progressDialog.show(getFragmentManager(), "progress");
    }

    /**
     * The field may be null after onLowMemory or recreation, so the shown dialog is looked up by
     * tag. Dismissal is posted because the support library does not allow fragment transactions to
     * be committed from inside onLoadFinished.
     */
    private void dismissProgressDialog() {
        if (progressDialog == null) {
            progressDialog = (ProgressDialogFragment) getFragmentManager()
                    .findFragmentByTag("progress");
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Searches the not-approved grid first, then the approved one. Returns null once the preview
     * is scrolled off or removed, and loader results for it are then dropped.
     */
    private View getCompanionPreview(int userId) {
        View companionPreview =
                usersWithNotApprovedParticipationIntents.findViewById(userId);
        if (companionPreview == null) {
            companionPreview = usersWithApprovedParticipationIntents
                    .findViewById(userId);
        }
        return companionPreview;
    }

    /**
     * Loads one User off the main thread from the "u_i" argument and writes the name into its
     * preview if that preview is still present.
     */
    private class UserGettingLoaderListener
            implements LoaderManager.LoaderCallbacks<User> {
        @Override
        public Loader<User> onCreateLoader(int id, Bundle bundle) {
            final int userId = bundle.getInt("u_i");
            Loader<User> loader = new BaseLoader<User>(activity) {
                @Override
                public User loadInBackground() {
                    UsersProvider usersProvider =
                            UsersProvider.getInstance(activity);
                    User user = usersProvider.get(userId);
                    return user;
                }
            };
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<User> loader, User user) {
            // Destroying the finished loader means a later rebind of the same user starts a new
            // load instead of receiving this result again.
            loaderManager.destroyLoader(loader.getId());
            if (user != null) {
                View companionPreview = getCompanionPreview(user.getId());
                if (companionPreview != null) {
                    TextView userNameLabel = (TextView) companionPreview.findViewById(R.id.userNameLabel);
                    userNameLabel.setText(user.getName());
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<User> loader) {

        }
    }

    /**
     * Loads a user's preview-size avatar off the main thread; the pair returns the user id so the
     * result can be matched to its preview.
     */
    private class ImageGettingLoaderListener implements
            LoaderManager.LoaderCallbacks<Pair<Integer, Bitmap>> {
        @Override
        public Loader<Pair<Integer, Bitmap>> onCreateLoader(int loaderId, Bundle bundle) {
            final int userId = bundle.getInt("u_i");
            Loader<Pair<Integer, Bitmap>> loader = new BaseLoader<Pair<Integer, Bitmap>>(activity) {
                @Override
                public Pair<Integer, Bitmap> loadInBackground() {
                    UsersImagesProvider userImagesProvider =
                            UsersImagesProvider.getInstance(activity);
                    Bitmap image = userImagesProvider.get(userId, ImageSize.PREVIEW);
                    Pair<Integer, Bitmap> result = new Pair<Integer, Bitmap>(userId, image);
                    return result;
                }
            };
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Pair<Integer, Bitmap>> loader,
                                   Pair<Integer, Bitmap> image) {
            loaderManager.destroyLoader(loader.getId());

            int userId = image.first;
            View companionPreview = getCompanionPreview(userId);
            if (companionPreview != null) {
                ProgressBar avatarLoadProgress = (ProgressBar) companionPreview.findViewById(R.id.avatarLoadProgress);
                // The spinner is hidden whether or not an image arrived, leaving the default
                // avatar in place when none did.
                avatarLoadProgress.setVisibility(View.GONE);
                if (image.second != null) {
                    RoundedImageView avatarHolder = (RoundedImageView)
                            companionPreview.findViewById(R.id.avatarHolder);
                    avatarHolder.setImageBitmap(image.second);
                }
            }

            // Records the outcome so onBindViewHolder skips future image loads for users known to
            // have no image.
            if (image.second == null) {
                userImageAvailabilityProvider.set(userId, false);
            } else {
                userImageAvailabilityProvider.set(userId, true);
            }
        }

        @Override
        public void onLoaderReset(Loader<Pair<Integer, Bitmap>> loader) {

        }
    }

    /**
     * Sends the pending ids to the server, stores them locally on success, then notifies the
     * target and leaves the screen.
     */
    private class ApprovedParticipationIntentsAddingLoaderListener implements
            LoaderManager.LoaderCallbacks<ApprovedParticipationIntentsAddingLoaderListener.LoaderResult> {
        @Override
        public Loader<LoaderResult> onCreateLoader(int id, Bundle bundle) {
            final LoaderResult loaderResult = new LoaderResult();
            // -1 marks no usable answer; it stays -1 when the response is null or lacks "s_r_c",
            // and onLoadFinished then shows the network error toast.
            loaderResult.serverResponseCode = -1;
            loaderResult.toBeApprovedParticipationIntentsIds =
                    bundle.getIntegerArrayList("p_i_I");

            Loader<LoaderResult> loader = new BaseLoader<LoaderResult>(activity) {
                @Override
                public LoaderResult loadInBackground() {
                    List<Pair<String, String>> urlParameters =
                            new ArrayList<Pair<String, String>>();
                    urlParameters.add(new Pair<String, String>("a_u_i", "" +
                            authorizedUserId));
                    urlParameters.add(new Pair<String, String>("a_t", authorizationToken));
                    // The ids are joined into one parameter by StringUtils.toCSV.
                    urlParameters.add(new Pair<String, String>("p_i_I",
                            StringUtils.toCSV(loaderResult.toBeApprovedParticipationIntentsIds)));

                    HttpRequestHelper httpRequestHelper = new HttpRequestHelper();
                    JSONObject response = httpRequestHelper.makeHttpRequest(
                            "add_approved_participation_intents.php", "GET", urlParameters);

                    if (response != null) {
                        try {
                            loaderResult.serverResponseCode = response.getInt("s_r_c");
                            // Code 0 is success. The provider is updated here in the background,
                            // so the ids are stored before onLoadFinished notifies the target.
                            if (loaderResult.serverResponseCode == 0) {
                                for (int participationIntentId :
                                        loaderResult.toBeApprovedParticipationIntentsIds) {
                                    approvedParticipationIntentsIdsProvider.add(participationIntentId);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    return loaderResult;
                }
            };

            return loader;
        }

        @Override
        public void onLoadFinished(Loader<LoaderResult> loader, LoaderResult loaderResult) {
            // Destroying by id lets the next add press create a new loader with the current list
            // as its arguments.
            loaderManager.destroyLoader(APPROVED_PARTICIPATION_INTENTS_ADDING_LOADER_ID);
            dismissProgressDialog();

            // On failure the pending list and grids are left unchanged, so the user can press add
            // again.
            if (loaderResult.serverResponseCode == 0) {
                if (targetFragment != null) {
                    try {
                        // A target that does not implement the interface throws
                        // ClassCastException, which is printed; the back stack is popped either
                        // way.
                        OnApprovedParticipationIntentsAddedListener
                                onApprovedParticipationIntentsAddedListener =
                                (OnApprovedParticipationIntentsAddedListener) targetFragment;
                        onApprovedParticipationIntentsAddedListener
                                .onApprovedParticipationIntentsAdded(meetingId, loaderResult.
                                        toBeApprovedParticipationIntentsIds);
                    } catch (ClassCastException classCastException) {
                        classCastException.printStackTrace();
                    }
                }

                // The pop is posted for the same reason as the dialog dismissal: no fragment
                // transaction inside onLoadFinished.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        getFragmentManager().popBackStack();
                    }
                });
            } else {
                NetworkErrorToast.make(activity).show();
            }
        }

        @Override
        public void onLoaderReset(Loader<LoaderResult> loader) {

        }

        /**
         * Carries the exact list that was sent along with the response code, so the listener
         * reports those ids even if the field changed in the meantime.
         */
        class LoaderResult {
            Integer serverResponseCode;
            List<Integer> toBeApprovedParticipationIntentsIds;
        }
    }

    /**
     * Gives each item left, right and bottom spacing and top spacing only in the first row.
     * Example: spacing 4 and 3 columns give positions 0 to 2 a top of 4 and position 3 a top of 0,
     * so rows are 4 apart and columns 8 apart.
     */
    private static class ItemDecoration extends RecyclerView.ItemDecoration {
        private int spacing;
        private int columnsCount;

        public ItemDecoration(int spacing, int columnsCount) {
            this.spacing = spacing;
            this.columnsCount = columnsCount;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.left = spacing;
            outRect.right = spacing;
            outRect.bottom = spacing;

            int itemPosition = parent.getChildLayoutPosition(view);
            if (itemPosition < columnsCount) {
                outRect.top = spacing;
            } else {
                outRect.top = 0;
            }
        }
    }

    /**
     * Caches the three child views that onBindViewHolder resets on every bind.
     */
    private static class CompanionPreviewViewHolder extends RecyclerView.ViewHolder {
        private ImageView avatarHolder;
        private ProgressBar avatarLoadProgress;
        private TextView userNameLabel;

        public CompanionPreviewViewHolder(View itemView) {
            super(itemView);

            avatarHolder = (ImageView) itemView.findViewById(R.id.avatarHolder);
            avatarLoadProgress = (ProgressBar) itemView.findViewById(R.id.avatarLoadProgress);
            userNameLabel = (TextView) itemView.findViewById(R.id.userNameLabel);
        }
    }

    /**
     * Stable ids come from the user ids, which getItemId returns directly.
     */
    private class CompanionPreviewAdapter extends BaseAdapter<Integer,
            CompanionPreviewViewHolder> {
        public CompanionPreviewAdapter(List<Integer> userIds) {
            super(userIds);

            setHasStableIds(true);
        }

        @Override
        public CompanionPreviewViewHolder onCreateViewHolder(ViewGroup viewGroup, int itemViewType) {
            View itemView = LayoutInflater.from(activity).
                    inflate(R.layout.companion_preview_layout, viewGroup, false);
            return new CompanionPreviewViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(CompanionPreviewViewHolder companionPreviewViewHolder, int i) {
            View companionPreview = companionPreviewViewHolder.itemView;
            // The fragment handles clicks and long presses for previews in both grids.
            companionPreview.setOnClickListener(ApprovedParticipationIntentsAddingFragment.this);
            companionPreview.setOnLongClickListener(ApprovedParticipationIntentsAddingFragment.this);

            int userId = getItem(i);
            // The view id equals the user id; onClick, onLongClick, onDrag and getCompanionPreview
            // all read the user back from it.
            companionPreview.setId(userId);

            // Holders are recycled, so the default avatar and an empty name are set first; the
            // loaders fill in the real ones later.
            companionPreviewViewHolder.avatarHolder.setImageResource(R.drawable.avatar_default);
            companionPreviewViewHolder.userNameLabel.setText("");

            Bundle arguments = new Bundle();
            arguments.putInt("u_i", userId);
            Boolean imageAvailable = userImageAvailabilityProvider.get(userId);
            // Only a known absence skips loading; an unknown (null) or true availability shows the
            // spinner and loads.
            if (imageAvailable != Boolean.FALSE) {
                companionPreviewViewHolder.avatarLoadProgress.setVisibility(View.VISIBLE);
                // If a loader for this user already exists, initLoader reuses it rather than
                // starting a second load.
                loaderManager.initLoader(userId, arguments,
                        imageGettingLoaderListener);
            } else {
                companionPreviewViewHolder.avatarLoadProgress.setVisibility(View.GONE);
            }
            // User loaders use the negated user id so they don't clash with image loaders
            loaderManager.initLoader(-userId, arguments,
                    userGettingLoaderListener);
        }

        @Override
        public long getItemId(int position) {
            return getItem(position);
        }
    }

    /**
     * Implemented by the target fragment to receive the meeting id and the intent ids the server
     * accepted.
     */
    public interface OnApprovedParticipationIntentsAddedListener {
        void onApprovedParticipationIntentsAdded(int meetingId,
                                                 List<Integer> approvedParticipationIntentsIds);
    }
}
