/*
 * Shows one user's profile for the user id passed in the "u_i" argument. onCreateView binds the
 * views, then onActivityCreated sets activity and userId and starts up to three loaders on the
 * fragment's LoaderManager. The first loads the user and their session resumption time and is
 * handled by the fragment itself. The second sums rating deltas into a rating. The third loads the
 * avatar, and it is skipped when UserImageAvailabilityProvider has already recorded that the user
 * has no image. Each finish callback destroys its own loader, so a later initLoader with the same
 * id creates and runs a fresh load.
 */
package com.ralratra.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralratra.R;
import com.ralratra.concurrent.BaseLoader;
import com.ralratra.constant.ImageSize;
import com.ralratra.helper.view.AppSessionResumptionTimeFormatter;
import com.ralratra.helper.view.GenderFormatter;
import com.ralratra.primaryObject.MeetingActivity;
import com.ralratra.primaryObject.RatingDelta;
import com.ralratra.primaryObject.User;
import com.ralratra.provider.appSessionResumption.AppSessionResumptionTimesProvider;
import com.ralratra.provider.meeting.meta.meetingActivity.MeetingActivitiesProvider;
import com.ralratra.provider.rating.RatingDeltasProvider;
import com.ralratra.provider.user.UsersProvider;
import com.ralratra.provider.user.image.UserImageAvailabilityProvider;
import com.ralratra.provider.user.image.UsersImagesProvider;
import com.ralratra.util.TimeUtils;
import com.ralratra.view.FlowLayout;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.Collection;
import java.util.List;

public class UserProfileFragment extends Fragment implements LoaderManager.LoaderCallbacks<UserProfileFragment.UserAndAppSessionResumptionTimeGettingLoaderResult> {
    /**
     * Carries both results of one background load to onLoadFinished; an appSessionResumptionTime
     * of 0 means there is no time to show.
     */
    static class UserAndAppSessionResumptionTimeGettingLoaderResult {
        User user;
        int appSessionResumptionTime;
    }

    private class ImageGettingLoaderListener implements LoaderManager.LoaderCallbacks<Bitmap> {
        @Override
        public Loader<Bitmap> onCreateLoader(int id, Bundle args) {
            // loadInBackground reads the outer userId and activity fields, which onActivityCreated
            // sets before any initLoader call.
            BaseLoader<Bitmap> loader = new BaseLoader<Bitmap>(activity) {
                @Override
                public Bitmap loadInBackground() {
                    UsersImagesProvider usersImagesProvider = UsersImagesProvider.getInstance(activity);
                    Bitmap image = usersImagesProvider.get(userId, ImageSize.AVATAR);

                    return image;
                }
            };

            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Bitmap> loader, Bitmap image) {
            // Because the loader is destroyed here, getLoader in onActivityCreated returns null
            // after a finished load, and the next avatar load is decided only by the availability
            // flag.
            loaderManager.destroyLoader(IMAGE_GETTING_LOADER_ID);

            avatarLoadProgress.setVisibility(View.GONE);

            UserImageAvailabilityProvider userImageAvailabilityProvider = UserImageAvailabilityProvider.getInstance(activity);
            // A null bitmap records the user as having no avatar, so later profile openings for
            // this user skip the image load and leave the progress bar as the layout sets it.
            if (image == null)
                userImageAvailabilityProvider.set(userId, false);
            else {
                avatarHolder.setImageBitmap(image);

                userImageAvailabilityProvider.set(userId, true);
            }
        }

        @Override
        public void onLoaderReset(Loader<Bitmap> loader) {
        }
    }

    /**
     * Computes the rating as the plain sum of all rating deltas, e.g. deltas 1, 1 and -0.5 give
     * 1.5; a null or empty collection gives 0.0.
     */
    private class UserRatingGettingLoaderListener implements LoaderManager.LoaderCallbacks<Float> {
        @Override
        public Loader<Float> onCreateLoader(int id, Bundle args) {
            BaseLoader<Float> loader = new BaseLoader<Float>(activity) {
                @Override
                public Float loadInBackground() {
                    RatingDeltasProvider ratingDeltasProvider = RatingDeltasProvider.getInstance(activity);
                    Collection<RatingDelta> ratingDeltas = ratingDeltasProvider.getAll(userId);
                    float rating = 0;

                    if (ratingDeltas != null) {
                        for (RatingDelta ratingDelta : ratingDeltas) {
                            rating += ratingDelta.getValue();
                        }
                    }

                    return rating;
                }
            };

            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Float> loader, Float rating) {
            loaderManager.destroyLoader(USER_RATING_GETTING_LOADER_ID);

            // String concatenation of the boxed Float shows values such as "1.5" or "0.0".
            userRatingLabel.setText("" + rating);
        }

        @Override
        public void onLoaderReset(Loader<Float> loader) {
        }
    }

    /**
     * Loader ids must be distinct within this LoaderManager, since each id is bound to the
     * callbacks passed to its first initLoader.
     */
    private final int USER_AND_APP_SESSION_RESUMPTION_TIME_GETTING_LOADER_ID = 0;
    private final int USER_RATING_GETTING_LOADER_ID = 1;
    private final int IMAGE_GETTING_LOADER_ID = 2;

    /**
     * Set in onActivityCreated and used as the context for providers, loaders and formatters, so
     * nothing here may run before that method.
     */
    private Activity activity;
    private LoaderManager loaderManager;
    private ImageGettingLoaderListener imageGettingLoaderListener;

    private RoundedImageView avatarHolder;
    private ProgressBar avatarLoadProgress;
    private TextView userNameLabel;
    private TextView userGenderLabel;
    private TextView userAgeLabel;
    private TextView appSessionResumptionTimeLabel;
    private TextView userRatingLabel;
    private FlowLayout interestsHolder;

    /**
     * Read from the "u_i" argument; all three loads and the avatar availability flag are keyed by
     * it.
     */
    private int userId;
    
    public UserProfileFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.user_profile, container, false);

        avatarHolder = (RoundedImageView) view.findViewById(R.id.avatarHolder);
        avatarLoadProgress = (ProgressBar) view.findViewById(R.id.avatarLoadProgress);
        appSessionResumptionTimeLabel = (TextView) view.findViewById(R.id.appSessionResumptionTimeLabel);
        userNameLabel = (TextView) view.findViewById(R.id.userNameLabel);
        userGenderLabel = (TextView) view.findViewById(R.id.userGenderLabel);
        userAgeLabel = (TextView) view.findViewById(R.id.userAgeLabel);
        userRatingLabel = (TextView) view.findViewById(R.id.userRatingLabel);
        interestsHolder = (FlowLayout) view.findViewById(R.id.interestsHolder);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = getActivity();
        Bundle arguments = getArguments();
        // The fragment must be given arguments; if "u_i" is missing, Bundle.getInt returns 0 and
        // the profile of user id 0 is requested.
        userId = arguments.getInt("u_i");
        loaderManager = getLoaderManager();

        loaderManager.initLoader(USER_AND_APP_SESSION_RESUMPTION_TIME_GETTING_LOADER_ID, null, this);

        UserRatingGettingLoaderListener userRatingGettingLoaderListener = new UserRatingGettingLoaderListener();
        loaderManager.initLoader(USER_RATING_GETTING_LOADER_ID, null, userRatingGettingLoaderListener);

        UserImageAvailabilityProvider userImageAvailabilityProvider = UserImageAvailabilityProvider.getInstance(activity);
        // A three-state flag: TRUE means the user has an avatar, FALSE means none, and null means
        // it has not been determined yet.
        Boolean userHasAvatar = userImageAvailabilityProvider.get(userId);

        imageGettingLoaderListener = new ImageGettingLoaderListener();
        Loader<Bitmap> loader = loaderManager.getLoader(IMAGE_GETTING_LOADER_ID);
        // The avatar is loaded when a loader is already running, for example after the activity
        // was recreated mid-load, or when the flag is TRUE or null; only FALSE with no running
        // loader skips the load.
        if (loader != null || userHasAvatar != Boolean.FALSE) {
            avatarLoadProgress.setVisibility(View.VISIBLE);
            loaderManager.initLoader(IMAGE_GETTING_LOADER_ID, null, imageGettingLoaderListener);
        }
    }

    @Override
    public Loader<UserAndAppSessionResumptionTimeGettingLoaderResult> onCreateLoader(int id, Bundle args) {
        // Runs off the main thread; the user may come back null, in which case onLoadFinished
        // shows nothing.
        BaseLoader<UserAndAppSessionResumptionTimeGettingLoaderResult> loader = new BaseLoader<UserAndAppSessionResumptionTimeGettingLoaderResult>(activity) {
            @Override
            public UserAndAppSessionResumptionTimeGettingLoaderResult loadInBackground() {
                UserAndAppSessionResumptionTimeGettingLoaderResult loaderResult = new UserAndAppSessionResumptionTimeGettingLoaderResult();

                UsersProvider usersProvider = UsersProvider.getInstance(activity);
                loaderResult.user = usersProvider.get(userId);

                AppSessionResumptionTimesProvider appSessionResumptionTimesProvider = AppSessionResumptionTimesProvider.getInstance(activity);
                loaderResult.appSessionResumptionTime = appSessionResumptionTimesProvider.get(userId);

                return loaderResult;
            }
        };

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<UserAndAppSessionResumptionTimeGettingLoaderResult> loader, UserAndAppSessionResumptionTimeGettingLoaderResult loaderResult) {
        // With a null user no view is filled, but the loader is still destroyed below.
        if (loaderResult.user != null) {
            displayUser(loaderResult.user);

            // The gender is passed to the formatter along with the time, so the resumption time is
            // only shown once the user is known.
            if (loaderResult.appSessionResumptionTime != 0)
                displayAppSessionResumptionTime(loaderResult.appSessionResumptionTime, loaderResult.user.getGender());
        }

        loaderManager.destroyLoader(USER_AND_APP_SESSION_RESUMPTION_TIME_GETTING_LOADER_ID);
    }

    @Override
    public void onLoaderReset(Loader<UserAndAppSessionResumptionTimeGettingLoaderResult> loader) {
    }

    /**
     * Age is derived from the stored birth date by TimeUtils, and the gender code is turned into
     * text by GenderFormatter.
     */
    private void displayUser(User user) {
        userNameLabel.setText(user.getName());
        
        int age = TimeUtils.getAge(user.getBirthDate());
        userAgeLabel.setText("" + age);
        
        GenderFormatter genderFormatter = new GenderFormatter(activity);
        String gender = genderFormatter.format(user.getGender());
        userGenderLabel.setText(gender);
        
        List<Integer> interests = user.getInterests();
        fillInterestsHolder(interests);
    }
    
    private void displayAppSessionResumptionTime(int appSessionResumptionTime, int gender) {
        AppSessionResumptionTimeFormatter appSessionResumptionTimeFormatter = new AppSessionResumptionTimeFormatter(activity, gender);
        appSessionResumptionTimeLabel.setText(appSessionResumptionTimeFormatter.format(appSessionResumptionTime));
    }
    
    /**
     * Expects a non-null list; each call appends views, so running it twice for the same user
     * shows every interest twice.
     */
    private void fillInterestsHolder(List<Integer> interests) {
        for (int interest : interests)
            addInterestView(interest);
    }
    
    /**
     * Each interest id must resolve to a MeetingActivity in MeetingActivitiesProvider, because its
     * keyword is read without a null check.
     */
    private void addInterestView(int interestId) {
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        // Inflated with the holder as parent so its layout params apply, but attached explicitly
        // by addView at the end.
        View interestView = layoutInflater.inflate(R.layout.interest_list_item, interestsHolder, false);
        interestView.setId(interestId);
        
        MeetingActivitiesProvider meetingActivitiesProvider = MeetingActivitiesProvider.getInstance(activity);
        MeetingActivity meetingActivity = meetingActivitiesProvider.get(interestId);
        
        TextView interestLabel = (TextView) interestView.findViewById(R.id.interestLabel);
        interestLabel.setText(meetingActivity.getKeyword());
        
        interestsHolder.addView(interestView);
    }
}
