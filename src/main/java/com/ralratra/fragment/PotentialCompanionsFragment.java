/*
 * Builds a scrolling list of potential companions for the authorized user, with each step driven
 * by support-library loaders. Control starts at onActivityCreated with the authorized user, taken
 * from the cache or loaded. If that user has interests, a loader fetches companion ids from the
 * server as CSV, and the ids fill a RecyclerView. Each bound row starts two loaders keyed by user
 * id: one for the avatar and one for the user record and last app session resumption time. Results
 * find their row through getPotentialCompanionView, so results for rows not laid out are dropped.
 * The scroll position is captured on pause, kept in the saved state and applied when the list is
 * rebuilt.
 */
package com.ralratra.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralratra.R;
import com.ralratra.concurrent.BaseLoader;
import com.ralratra.constant.ImageSize;
import com.ralratra.helper.view.AppSessionResumptionTimeFormatter;
import com.ralratra.helper.web.HttpRequestHelper;
import com.ralratra.main.MainActivity;
import com.ralratra.primaryObject.User;
import com.ralratra.provider.AuthorizationInformationProvider;
import com.ralratra.provider.appSessionResumption.AppSessionResumptionTimesProvider;
import com.ralratra.provider.user.UsersProvider;
import com.ralratra.provider.user.image.UserImageAvailabilityProvider;
import com.ralratra.provider.user.image.UsersImagesProvider;
import com.ralratra.util.StringUtils;
import com.ralratra.view.recyclerView.BaseAdapter;
import com.ralratra.view.recyclerView.ScrollProgress;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Фрагмент показывает список потенциальных попутчиков авторизованного пользователя
 */
public class PotentialCompanionsFragment extends Fragment {

    /**
     * This loader is destroyed in its own onLoadFinished before onAuthorizedUserAvailable calls
     * initLoader. That frees the id for the ids loader, because initLoader reuses any loader still
     * registered under an id.
     */
    private final int AUTHORIZED_USER_GETTING_LOADER_ID = 0;
    private final int POTENTIAL_COMPANIONS_IDS_GETTING_LOADER_ID = 0;
    private MainActivity activity;
    private LoaderManager loaderManager;
    private ImageGettingLoaderListener imageGettingLoaderListener;
    private AuthorizedUserGettingLoaderListener authorizedUserGettingLoaderListener;
    private PotentialCompanionsIdsGettingLoaderListener potentialCompanionsIdsGettingLoaderListener;
    /**
     * Stays null until a non-empty id list arrives, and so does linearLayoutManager; onPause
     * checks the layout manager for that reason.
     */
    private PotentialCompanionViewAdapter potentialCompanionViewAdapter;
    private UserAndAppSessionResumptionTimeGettingLoaderListener userAndAppSessionResumptionTimeGettingLoaderListener;
    private AuthorizationInformationProvider authorizationInformationProvider;
    private UserImageAvailabilityProvider userImageAvailabilityProvider;
    /**
     * Holds the top row position and its pixel offset, saved under "s_p". A null value makes the
     * list open at its last item.
     */
    private ScrollProgress scrollProgress;
    private View contentDisplayImpossibleIndicator;
    private TextView contentDisplayImpossibleReasonLabel;
    private LinearLayoutManager linearLayoutManager;
    /**
     * One instance is reused for every row click. Low memory drops it, and the next click builds a
     * new one.
     */
    private UserProfileFragment userProfileFragment;
    private ProgressBar potentialCompanionsIdsGettingProgress;
    private RecyclerView potentialCompanionsViews;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.potential_companions_view, container, false);
        contentDisplayImpossibleIndicator = view.findViewById(R.id.common_content_display_impossible_indicator);
        contentDisplayImpossibleReasonLabel = (TextView) view.findViewById(R.id.common_content_display_impossible_reason);
        potentialCompanionsIdsGettingProgress = (ProgressBar) view.findViewById(R.id.common_loading_indicator_progress_bar);
        potentialCompanionsViews = (RecyclerView) view.findViewById(R.id.potential_companions_view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = (MainActivity) getActivity();
        // The loader manager is shared by every listener below, and row loaders are keyed by user
        // id on it.
        loaderManager = getLoaderManager();
        imageGettingLoaderListener = new ImageGettingLoaderListener();
        authorizedUserGettingLoaderListener = new AuthorizedUserGettingLoaderListener();
        potentialCompanionsIdsGettingLoaderListener = new PotentialCompanionsIdsGettingLoaderListener();
        userAndAppSessionResumptionTimeGettingLoaderListener = new UserAndAppSessionResumptionTimeGettingLoaderListener();
        userImageAvailabilityProvider = UserImageAvailabilityProvider.getInstance(activity);
        authorizationInformationProvider = AuthorizationInformationProvider.getInstance(activity);
        // Only a recreated fragment has a saved scroll position to restore.
        if (savedInstanceState != null) {
            scrollProgress = savedInstanceState.getParcelable("s_p");
        }
        // A cached authorized user skips the background load entirely.
        User authorizedUser = authorizationInformationProvider.getAuthorizedUser();
        if (authorizedUser == null) {
            loaderManager.initLoader(AUTHORIZED_USER_GETTING_LOADER_ID, null, authorizedUserGettingLoaderListener);
        } else {
            onAuthorizedUserAvailable(authorizedUser);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Only the cached reference is released here; onClick recreates the fragment on demand.
        userProfileFragment = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The layout manager exists only after the list was built, so a pause before that keeps
        // any scroll position restored earlier.
        if (linearLayoutManager != null) {
            ScrollProgress.ScrollProgressCreator scrollProgressCreator = new ScrollProgress.ScrollProgressCreator();
            // The position is captured here rather than in onSaveInstanceState, so it is also kept
            // in the field for a rebuild without a saved state.
            scrollProgress = scrollProgressCreator.create(potentialCompanionsViews, linearLayoutManager);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (scrollProgress != null) {
            outState.putParcelable("s_p", scrollProgress);
        }
    }

    /**
     * Finds the on-screen row of a user by scanning adapter positions from the first visible one
     * to the end. findViewByPosition returns null for rows that are not laid out, so a null result
     * means the row scrolled away or was never shown, and callers then skip the update.
     */
    private View getPotentialCompanionView(int userId) {
        View potentialCompanionView = null;
        int firstVisiblePosition = linearLayoutManager.findFirstVisibleItemPosition();
        int itemCount = potentialCompanionViewAdapter.getItemCount();
        // Rows above the first visible position are never searched, and the first position holding
        // the id wins.
        for (int i = firstVisiblePosition; i < itemCount; i++) {
            if (potentialCompanionViewAdapter.getItem(i) == userId) {
                potentialCompanionView = linearLayoutManager.findViewByPosition(i);
                break;
            }
        }
        return potentialCompanionView;
    }

    /**
     * Counts the authorized user's interests that also appear in the given user's list. For
     * example, authorized [1, 2, 3] and user [2, 3, 5] give 2. An interest repeated in the
     * authorized list is counted once per repeat.
     */
    private int getCommonInterestsCount(User user) {
        int commonInterestsCount = 0;
        User authorizedUser = authorizationInformationProvider.getAuthorizedUser();
        List<Integer> userInterests = user.getInterests();
        for (int interest : authorizedUser.getInterests()) {
            if (userInterests.contains(interest)) {
                commonInterestsCount++;
            }
        }
        return commonInterestsCount;
    }

    private void onAuthorizedUserAvailable(User authorizedUser) {
        List<Integer> interests = authorizedUser.getInterests();
        // Without interests, the ids request is never made and only the reason label is shown.
        if (interests.isEmpty()) {
            contentDisplayImpossibleIndicator.setVisibility(View.VISIBLE);
            contentDisplayImpossibleReasonLabel.setText(R.string.user_has_no_interests);
        } else {
            // The spinner is hidden again in the ids loader's onLoadFinished.
            potentialCompanionsIdsGettingProgress.setVisibility(View.VISIBLE);
            loaderManager.initLoader(POTENTIAL_COMPANIONS_IDS_GETTING_LOADER_ID, null, potentialCompanionsIdsGettingLoaderListener);
        }
    }

    /**
     * Caches the avatar views of a row for binding; loader callbacks look them up on the row view
     * instead.
     */
    private class CompanionViewHolder extends RecyclerView.ViewHolder {
        private ImageView avatarHolder;
        private ProgressBar avatarLoadProgress;

        public CompanionViewHolder(View itemView) {
            super(itemView);
            avatarHolder = (ImageView) itemView.findViewById(R.id.user_avatar);
            avatarLoadProgress = (ProgressBar) itemView.findViewById(R.id.user_avatar_load_progress);
        }
    }

    /*
    Адаптер отвечает за показ представления для найденного попутчика: изображение для аватара, имя, количество общих с авторизованным
    пользователем интересов, время последней сессии использования приложения для данного пользователя
    */
    private class PotentialCompanionViewAdapter extends BaseAdapter<Integer, CompanionViewHolder> implements View.OnClickListener {

        public PotentialCompanionViewAdapter(List<Integer> usersIds) {
            super(usersIds);
        }

        @Override
        public CompanionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Rows are inflated unattached; the RecyclerView attaches them itself.
            View potentialCompanionView = LayoutInflater.from(activity).inflate(R.layout.potential_companion_view_item, parent, false);
            return new CompanionViewHolder(potentialCompanionView);
        }

        @Override
        public void onBindViewHolder(CompanionViewHolder viewHolder, int position) {

            int userId = getItem(position);

            View potentialCompanionView = viewHolder.itemView;
            // The row's view id carries the user id, which onClick reads back.
            potentialCompanionView.setId(userId);
            potentialCompanionView.setOnClickListener(this);

            //Установка изображения по умолчанию на ImageView для изображения
            viewHolder.avatarHolder.setImageResource(R.drawable.avatar_placeholder);
            // A recycled row is cleared of the previous user's name, count and time, which this
            // user's loader may leave unset.
            ((TextView) potentialCompanionView.findViewById(R.id.user_name)).setText("");
            ((TextView) potentialCompanionView.findViewById(R.id.common_interests_count)).setText("");
            ((TextView) potentialCompanionView.findViewById(R.id.last_stored_data_getting_time)).setText("");

            Bundle arguments = new Bundle();
            // Both loaders read the user id from this bundle in their onCreateLoader.
            arguments.putInt("u_i", userId);

            // A null value means availability was never checked; true and false come from earlier
            // image loads.
            Boolean imageAvailable = userImageAvailabilityProvider.get(userId);

            //В отсутствии провереннной инфомрации о недоступности изображения для данного пользователя, производим попытку его скачать
            if (imageAvailable != Boolean.FALSE) {
                viewHolder.avatarLoadProgress.setVisibility(View.VISIBLE);
                // The image loader uses the positive user id and the data loader the negated one,
                // so the two loads of one user never share an id. Rebinding a row while its load
                // is running reuses that loader instead of starting another.
                loaderManager.initLoader(userId, arguments, imageGettingLoaderListener);
            } else {
                // The spinner is hidden explicitly because a recycled row may still show the
                // previous user's spinner.
                viewHolder.avatarLoadProgress.setVisibility(View.GONE);
            }

            //Запуск получения пользователя и времени последнего использования приложения
            loaderManager.initLoader(-userId, arguments, userAndAppSessionResumptionTimeGettingLoaderListener);

        }

        @Override
        public void onClick(View v) {
            if (userProfileFragment == null) {
                userProfileFragment = new UserProfileFragment();
            }
            // The id was set to the user id in onBindViewHolder.
            int userId = v.getId();
            Bundle arguments = new Bundle();
            arguments.putInt("u_i", userId);
            // The same fragment instance receives new arguments on each click, so the profile
            // always reflects the last tapped row.
            userProfileFragment.setArguments(arguments);
            activity.showFragment(userProfileFragment, "userProfile");
        }
    }

    private class AuthorizedUserGettingLoaderListener implements LoaderManager.LoaderCallbacks<User> {

        @Override
        public Loader<User> onCreateLoader(int id, Bundle args) {
            Loader<User> loader = new BaseLoader<User>(activity) {
                @Override
                public User loadInBackground() {
                    UsersProvider usersProvider = UsersProvider.getInstance(activity);
                    // Runs off the main thread, reading the user by the id stored in the
                    // authorization provider.
                    return usersProvider.get(authorizationInformationProvider.getAuthorizedUserId());
                }
            };
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<User> loader, User authorizedUser) {
            loaderManager.destroyLoader(AUTHORIZED_USER_GETTING_LOADER_ID);
            if (authorizedUser != null) {
                // Caching the user means later calls in getCommonInterestsCount and on recreation
                // read it without another load.
                authorizationInformationProvider.setAuthorizedUser(authorizedUser);
                onAuthorizedUserAvailable(authorizedUser);
            }
        }

        @Override
        public void onLoaderReset(Loader<User> loader) {

        }
    }

    private class PotentialCompanionsIdsGettingLoaderListener implements LoaderManager.LoaderCallbacks<List<Integer>> {

        @Override
        public Loader<List<Integer>> onCreateLoader(int id, Bundle args) {
            Loader<List<Integer>> loader = new BaseLoader<List<Integer>>(activity) {
                @Override
                public List<Integer> loadInBackground() {
                    List<Integer> usersIds = new ArrayList<>();
                    List<Pair<String, String>> urlParameters = new ArrayList<>();
                    // The request carries the user id and the authorization token as query
                    // parameters.
                    urlParameters.add(new Pair<String, String>("a_u_i", "" + authorizationInformationProvider.getAuthorizedUserId()));
                    urlParameters.add(new Pair<String, String>("a_t", authorizationInformationProvider.getAuthorizationToken()));
                    JSONObject jsonObject = new HttpRequestHelper().makeHttpRequest("get_potential_companions_ids.php", "GET", urlParameters);
                    if (jsonObject != null) {
                        try {
                            int serverResponseCode = jsonObject.getInt("s_r_c");
                            // Only response code 0 is read as success. Any other code, a null
                            // response or a JSON error returns the empty list, which
                            // onLoadFinished shows as no companions.
                            if (serverResponseCode == 0) {
                                String usersIdsCSV = jsonObject.getString("u_I");
                                // Each CSV entry is parsed as a decimal user id; for example
                                // "4,9,12" gives [4, 9, 12].
                                for (String userId : StringUtils.fromCSV(usersIdsCSV)) {
                                    usersIds.add(Integer.valueOf(userId));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    return usersIds;
                }
            };
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<List<Integer>> loader, List<Integer> usersIds) {
            //после получения данных уничтожаем загрузчик, так как он больше не нужен
            //для каждого изображения будет запущен свой загрузчик
            loaderManager.destroyLoader(POTENTIAL_COMPANIONS_IDS_GETTING_LOADER_ID);
            // The spinner is hidden on both outcomes; the reason indicator covers the empty case.
            potentialCompanionsIdsGettingProgress.setVisibility(View.GONE);
            if (usersIds.isEmpty()) {
                contentDisplayImpossibleIndicator.setVisibility(View.VISIBLE);
                contentDisplayImpossibleReasonLabel.setText(R.string.no_potential_companions);
            } else {
                linearLayoutManager = new LinearLayoutManager(activity);
                potentialCompanionViewAdapter = new PotentialCompanionViewAdapter(usersIds);
                potentialCompanionsViews.setLayoutManager(linearLayoutManager);
                potentialCompanionsViews.setAdapter(potentialCompanionViewAdapter);
                if (scrollProgress == null){
                    // Without a saved position, the list opens at its last item; five ids scroll
                    // to position 4.
                    linearLayoutManager.scrollToPosition(usersIds.size() - 1);
                } else {
                    // The saved first visible position and its top offset return the list to where
                    // it was when paused.
                    linearLayoutManager.scrollToPositionWithOffset(scrollProgress.getFirstVisibleItemPosition(), scrollProgress.getFirstVisibleItemTop());
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<List<Integer>> loader) {

        }
    }

    /*
    Отвечает за получение данных пользователя и времени последней сессии работы с приложением для выбранного пользователя
    */
    private class UserAndAppSessionResumptionTimeGettingLoaderListener implements LoaderManager.LoaderCallbacks<UserAndAppSessionResumptionTimeGettingLoaderListener.UserAndAppSessionResumptionTimeGettingLoaderResult> {

        @Override
        public Loader<UserAndAppSessionResumptionTimeGettingLoaderResult> onCreateLoader(int id, Bundle args) {
            // Copied into a final local so the background loader can use it after this method
            // returns.
            final int userId = args.getInt("u_i");
            Loader<UserAndAppSessionResumptionTimeGettingLoaderResult> loader = new BaseLoader<UserAndAppSessionResumptionTimeGettingLoaderResult>(activity) {
                @Override
                public UserAndAppSessionResumptionTimeGettingLoaderResult loadInBackground() {
                    UserAndAppSessionResumptionTimeGettingLoaderResult loaderResult = new UserAndAppSessionResumptionTimeGettingLoaderResult();
                    // Both reads run in the background on one thread, so the result pairs the user
                    // and time for the same id.
                    loaderResult.user = UsersProvider.getInstance(activity).get(userId);
                    loaderResult.appSessionResumptionTime = AppSessionResumptionTimesProvider.getInstance(activity).get(userId);
                    return loaderResult;
                }
            };
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<UserAndAppSessionResumptionTimeGettingLoaderResult> loader, UserAndAppSessionResumptionTimeGettingLoaderResult loaderResult) {
            // The loader's id is the negated user id set in onBindViewHolder. Destroying it lets a
            // later bind of the same user load fresh data.
            loaderManager.destroyLoader(loader.getId());
            User user = loaderResult.user;
            // A missing user leaves the row with the empty texts set at bind time.
            if (user != null) {
                View potentialCompanionView = getPotentialCompanionView(user.getId());
                if (potentialCompanionView != null) {
                    TextView userNameLabel = (TextView) potentialCompanionView.findViewById(R.id.user_name);
                    userNameLabel.setText(user.getName());
                    int commonInterestsCount = getCommonInterestsCount(user);
                    TextView commonInterestsCountLabel = (TextView) potentialCompanionView.findViewById(R.id.common_interests_count);
                    // A count of exactly 1 uses the singular string; any other count, including 0,
                    // is formatted into the plural string.
                    commonInterestsCountLabel.setText(commonInterestsCount == 1 ? getString(R.string.one_common_interest) : String.format(getString(R.string.multiple_common_interests), commonInterestsCount));
                    int appSessionResumptionTime = loaderResult.appSessionResumptionTime;
                    // A time of 0 is read as no known resumption time, and the label stays empty.
                    if (appSessionResumptionTime != 0) {
                        AppSessionResumptionTimeFormatter appSessionResumptionTimeFormatter = new AppSessionResumptionTimeFormatter(activity);
                        TextView appSessionResumptionTimeLabel = (TextView) potentialCompanionView.findViewById(R.id.last_stored_data_getting_time);
                        appSessionResumptionTimeLabel.setText(appSessionResumptionTimeFormatter.format(appSessionResumptionTime));
                    }
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<UserAndAppSessionResumptionTimeGettingLoaderResult> loader) {

        }

        /*
        Результат загрузки: пользователь и время последней сессии работы с приложением
        */
        public class UserAndAppSessionResumptionTimeGettingLoaderResult {
            /**
             * Null when the users provider has no record for the id.
             */
            User user;
            /**
             * Zero when no time is known; onLoadFinished skips the label in that case.
             */
            int appSessionResumptionTime;
        }
    }

    private class ImageGettingLoaderListener implements LoaderManager.LoaderCallbacks<Pair<Integer, Bitmap>> {

        @Override
        public Loader<Pair<Integer, Bitmap>> onCreateLoader(int id, Bundle args) {
            final int userId = args.getInt("u_i");
            Loader<Pair<Integer, Bitmap>> loader = new BaseLoader<Pair<Integer, Bitmap>>(activity) {
                @Override
                public Pair<Integer, Bitmap> loadInBackground() {
                    Bitmap image = UsersImagesProvider.getInstance(activity).get(userId, ImageSize.PREVIEW);
                    // The user id travels with the bitmap so onLoadFinished can find the row, and
                    // the bitmap may be null.
                    return new Pair<>(userId, image);
                }
            };
            return loader;
        }

        /*
        После загрузки изображения следует найти соответствующее ему представление и установить для него изображение, загрузку которого
        завершил loader
        */
        @Override
        public void onLoadFinished(Loader<Pair<Integer, Bitmap>> loader, Pair<Integer, Bitmap> image) {
            int userId = image.first;
            View potentialCompanionView = getPotentialCompanionView(userId);
            if (potentialCompanionView != null) {
                ProgressBar avatarLoadProgress = (ProgressBar) potentialCompanionView.findViewById(R.id.user_avatar_load_progress);
                // The spinner is hidden even when no image came back, leaving the placeholder
                // shown.
                avatarLoadProgress.setVisibility(View.GONE);
                if (image.second != null) {
                    ImageView avatarHolder = (ImageView) potentialCompanionView.findViewById(R.id.user_avatar);
                    avatarHolder.setImageBitmap(image.second);
                }
                // Availability is recorded only when the row was found. A later bind of an
                // off-screen user therefore tries the download again.
                if (image.second == null) {
                    userImageAvailabilityProvider.set(userId, false);
                } else {
                    userImageAvailabilityProvider.set(userId, true);
                }
            }
            // The loader is destroyed whether or not the row was found, so the id is free for a
            // later bind.
            loaderManager.destroyLoader(userId);
        }

        @Override
        public void onLoaderReset(Loader<Pair<Integer, Bitmap>> loader) {

        }
    }
}
