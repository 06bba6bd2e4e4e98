/*
 * Shows the signed-in user's name, age, gender, interest tags, summed rating and avatar, and lets
 * that user replace or remove the avatar. onActivityCreated reads the user id and token from
 * AuthorizationInformationProvider and starts loaders under fixed IDs. Each listener updates the
 * views when its loader finishes and then destroys that loader, so a later initLoader with the
 * same ID runs a new load instead of redelivering the old result. A new avatar comes from a picked
 * or camera image, is rotated to match its EXIF orientation, passed through a system crop activity
 * and uploaded in the background; removal is a background HTTP request. onPendingAvatarAction and
 * onFinishedAvatarAction wrap every avatar loader, locking the avatar view and showing a progress
 * bar while it runs.
 */
package com.ralratra.main;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralratra.R;
import com.ralratra.concurrent.BaseLoader;
import com.ralratra.constant.ImageSize;
import com.ralratra.dialog.AvatarChangeDialog;
import com.ralratra.helper.view.GenderFormatter;
import com.ralratra.helper.web.FileUploader;
import com.ralratra.helper.web.HttpRequestHelper;
import com.ralratra.preference.profile.ProfileSettingsFragment;
import com.ralratra.primaryObject.MeetingActivity;
import com.ralratra.primaryObject.RatingDelta;
import com.ralratra.primaryObject.User;
import com.ralratra.provider.AuthorizationInformationProvider;
import com.ralratra.provider.meeting.meta.meetingActivity.MeetingActivitiesProvider;
import com.ralratra.provider.rating.RatingDeltasProvider;
import com.ralratra.provider.user.UsersProvider;
import com.ralratra.provider.user.image.UserImageAvailabilityProvider;
import com.ralratra.provider.user.image.UsersImagesProvider;
import com.ralratra.provider.web.ConnectionAvailabilityProvider;
import com.ralratra.toast.NetworkErrorToast;
import com.ralratra.toast.NoNetworkConnectionToast;
import com.ralratra.util.BitmapUtils;
import com.ralratra.util.TimeUtils;
import com.ralratra.view.FlowLayout;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment to be displayed within profile page (for authorized user) and
 * being responsible for displaying Ralratra user data.
 */
public class AuthorizedUserProfileFragment extends Fragment implements
        DialogInterface.OnDismissListener, View.OnClickListener {

    // providers
    private UsersImagesProvider usersImagesProvider;
    /**
     * Per-user avatar cache holding a Boolean: true or false once known, null while unknown.
     * onActivityCreated uses it to skip a fetch when the user is already known to have no avatar.
     */
    private UserImageAvailabilityProvider userImageAvailabilityProvider;

    // avatar changing
    private AvatarChangeDialog avatarChangeDialog;
    /**
     * The listeners are created in onActivityCreated and reused by removeAvatar, onActivityResult
     * and the adding listener, so those paths depend on onActivityCreated having run first.
     */
    private ImageGettingLoaderListener imageGettingLoaderListener;
    private ImageRemovingLoaderListener imageRemovingLoaderListener;
    private ImageAddingLoaderListener imageAddingLoaderListener;
    /**
     * Set through setCameraImageUri before a camera capture. Read when request code 2 returns,
     * deleted after request code 3, and carried across recreation under the key "u".
     */
    private Uri imageUri;// used by camera

    // user details
    private String authorizationToken; // used by HttpWebService requests
    /**
     * Read from loader background threads as well as the UI thread; set once in onActivityCreated
     * before any loader starts.
     */
    private int authorizedUserId; // used by HttpWebService requests

    // profile settings
    private ProfileSettingsFragment profileSettingsFragment;

    // loader IDs
    private final int USER_GETTING_LOADER_ID = 0;
    /**
     * Each ID belongs to one listener. Keeping them distinct stops one load from receiving
     * another's cached result.
     */
    private final int USER_RATING_GETTING_LOADER_ID = 1;
    private final int IMAGE_GETTING_LOADER_ID = 2;
    private final int IMAGE_REMOVING_LOADER_ID = 3;
    private final int IMAGE_ADDING_LOADER_ID = 4;

    /**
     * Obtained in onActivityCreated; every loader start and destroy in this class goes through it.
     */
    private LoaderManager loaderManager;

    // views
    private TextView userNameLabel;
    private TextView userAgeLabel;
    private TextView userGenderLabel;
    private TextView userRatingLabel;
    private FlowLayout interestsHolder;
    private ImageView avatarHolder;
    private Button editProfileButton;
    private ProgressBar avatarLoadProgress;

    // reference to associated activity
    private MainActivity activity;

    /**
     * Invokes associated task that removes an avatar from an authorized user's
     * profile.
     */
    public void removeAvatar() {
        // The avatar view is locked first so it cannot be clicked again while the request runs.
        // The removing listener destroys its loader when done, so a second call sends a new
        // request instead of replaying the previous code.
        onPendingAvatarAction();
        loaderManager.initLoader(IMAGE_REMOVING_LOADER_ID, null, imageRemovingLoaderListener);
    }

    /**
     * @param imageUri to the image captured by camera.
     */
    public void setCameraImageUri(Uri imageUri) {
        this.imageUri = imageUri;
    }

    /**
     * Displays data of a given user within the layout of the fragment.
     * @param user to be displayed.
     */
    public void displayUser(User user) {
        // Writes straight to the views, so it needs onCreateView to have run and activity to be
        // set from onActivityCreated.
        userNameLabel.setText(user.getName());

        int age = TimeUtils.getAge(user.getBirthDate());
        userAgeLabel.setText("" + age);

        // formatting of gender label
        GenderFormatter genderFormatter = new GenderFormatter(activity);

        String gender = genderFormatter.format(user.getGender());

        userGenderLabel.setText(gender);

        List<Integer> interests = user.getInterests();
        // Reconciles the tag views with this list rather than clearing them, so calling it again
        // only adds and removes the difference.
        fillInterestsHolder(interests);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile_authorized_user, container, false);

        // assigning views
        editProfileButton = (Button) rootView.findViewById(R.id.edit_profile_button);
        // One click listener serves both the button and the avatar; onClick tells them apart by
        // view id.
        editProfileButton.setOnClickListener(this);
        userNameLabel = (TextView) rootView.findViewById(R.id.user_name_label);
        userAgeLabel = (TextView) rootView.findViewById(R.id.user_age_label);
        userGenderLabel = (TextView) rootView.findViewById(R.id.user_gender_label);
        userRatingLabel = (TextView) rootView.findViewById(R.id.user_rating_label);
        interestsHolder = (FlowLayout) rootView.findViewById(R.id.interests_holder);
        // Cast to the rounded image class from the library, but held as a plain ImageView because
        // only ImageView methods are used.
        avatarHolder = (RoundedImageView) rootView.findViewById(R.id.avatar_holder);
        avatarHolder.setOnClickListener(this);
        avatarLoadProgress = (ProgressBar) rootView.findViewById(R.id.avatar_load_progress);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cast makes this fragment usable only inside MainActivity; any other host throws
        // ClassCastException here.
        activity = (MainActivity) getActivity();

        // initializing providers
        usersImagesProvider = UsersImagesProvider.getInstance(activity);
        userImageAvailabilityProvider = UserImageAvailabilityProvider.getInstance(activity);

        // retrieving loader manager
        loaderManager = getLoaderManager();

        // Supplies the id, token and, when already fetched, the cached User. This lets a recreated
        // fragment skip the user loader.
        AuthorizationInformationProvider authorizationInformationProvider
                = AuthorizationInformationProvider.getInstance(activity);

        authorizedUserId = authorizationInformationProvider.getAuthorizedUserId();
        authorizationToken = authorizationInformationProvider.getAuthorizationToken();

        // displaying user
        User authorizedUser = authorizationInformationProvider.getAuthorizedUser();

        // When no User is cached yet, the edit button stays as the layout left it until the loader
        // delivers a non-null user.
        if(authorizedUser == null) {
            UserGettingLoaderListener userGettingLoaderListener
                    = new UserGettingLoaderListener();
            loaderManager.initLoader(USER_GETTING_LOADER_ID, null,
                    userGettingLoaderListener);
        } else {
            editProfileButton.setEnabled(true);
            displayUser(authorizedUser);
        }

        // The rating is not cached, so it is summed again every time the fragment is created.
        UserRatingGettingLoaderListener userRatingGettingLoaderListener = new UserRatingGettingLoaderListener();
        loaderManager.initLoader(USER_RATING_GETTING_LOADER_ID, null, userRatingGettingLoaderListener);

        // restoring image-related loaders
        Boolean imageAvailable = userImageAvailabilityProvider.get(authorizedUserId);

        imageGettingLoaderListener = new ImageGettingLoaderListener();
        // A fetch starts when a getting loader already exists, or when availability is anything
        // other than the Boolean.FALSE instance: null (unknown) or true. If the loader exists,
        // initLoader reattaches to it instead of starting a second fetch.
        if(loaderManager.<Bitmap>getLoader(IMAGE_GETTING_LOADER_ID) != null
                || imageAvailable != Boolean.FALSE) {
            onPendingAvatarAction();
            loaderManager.initLoader(IMAGE_GETTING_LOADER_ID, null, imageGettingLoaderListener);
        }

        imageRemovingLoaderListener = new ImageRemovingLoaderListener();
        // Only reattaches a removal that was still running when the fragment was recreated. The
        // progress bar is shown again because the new views start idle.
        if(loaderManager.<Integer>getLoader(IMAGE_REMOVING_LOADER_ID) != null) {
            onPendingAvatarAction();
            loaderManager.initLoader(IMAGE_REMOVING_LOADER_ID, null, imageRemovingLoaderListener);
        }

        imageAddingLoaderListener = new ImageAddingLoaderListener();
        // Reattaches an upload that survived recreation. onCreateLoader is skipped for an existing
        // loader, so the null bundle passed here is never read.
        if(loaderManager.<ImageAddingLoaderListener.LoaderResult>getLoader(IMAGE_ADDING_LOADER_ID) != null) {
            onPendingAvatarAction();
            loaderManager.initLoader(IMAGE_ADDING_LOADER_ID, null, imageAddingLoaderListener);
        }

        if(savedInstanceState != null) {
            // Restores a pending camera file location so that the result for request code 2, which
            // can arrive after recreation, still knows where the image is.
            imageUri = savedInstanceState.getParcelable("u");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // we are intended only in cases when the operation is successful
        if (resultCode == Activity.RESULT_OK) {
            // Codes 1 and 2 start cropping; code 3 is the crop result, which matches the code
            // performCrop passes to startActivityForResult.
            switch (requestCode) {
                case 1: // image picked from the device
                    if (data != null) {
                        // This local shadows the field: a picked image goes straight to cropping
                        // and leaves the stored camera location unchanged.
                        Uri imageUri = data.getData();
                        performCrop(imageUri);
                    }
                    break;
                case 2: // image captured by camera
                    // Camera images carry no data intent here; the image is read from the stored
                    // location, so setCameraImageUri must have been called before the capture.
                    int imageOrientation = getImageOrientation(imageUri);

                    // Only the three plain rotations are corrected. Normal, undefined and mirrored
                    // orientations crop the file unchanged.
                    switch (imageOrientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            rotateImage(imageUri, 90);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            rotateImage(imageUri, 180);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            rotateImage(imageUri, 270);
                            break;
                    }

                    // Cropping runs on the file after any rotation, because rotateImage writes the
                    // rotated bitmap back to the same location.
                    performCrop(imageUri);
                    break;
                case 3: // cropped image
                    if (data != null) {
                        onPendingAvatarAction();

                        Bundle extras = data.getExtras();

                        // The crop was asked to return data, so the extras hold the cropped bitmap
                        // under "data", which the adding listener reads.
                        loaderManager.initLoader(IMAGE_ADDING_LOADER_ID, extras,
                                imageAddingLoaderListener);
                    }

                    // Deletes the file at the stored camera location once cropping has returned,
                    // even if the crop result had no data.
                    if (imageUri != null) {
                        File cameraFile = new File(imageUri.getPath());

                        cameraFile.delete();
                    }
                    break;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The key "u" must match the one read back in onActivityCreated.
        if(imageUri != null) {
            outState.putParcelable("u", imageUri);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // The cached dialog and settings fragment are dropped under memory pressure; onClick
        // creates new ones on the next tap.
        avatarChangeDialog = null;
        profileSettingsFragment = null;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.avatar_holder:
                // The dialog opens only with a network connection; otherwise a toast explains why
                // nothing happens.
                boolean connectionAvailable
                        = ConnectionAvailabilityProvider.getInstance(activity).isConnectionAvailable();

                if (connectionAvailable) {
                    // Disabled while the dialog is up to block a second dialog; onDismiss enables
                    // it again. Pending avatar work uses setClickable, a separate flag.
                    avatarHolder.setEnabled(false);

                    if (avatarChangeDialog == null) {
                        avatarChangeDialog = new AvatarChangeDialog();
                        // Targeting this fragment lets the dialog call back into it, for example
                        // into removeAvatar.
                        avatarChangeDialog.setTargetFragment(this, 0);
                    }

                    avatarChangeDialog.show(getFragmentManager(), null);
                } else {
                    NoNetworkConnectionToast.make(activity).show();
                }
                break;
            case R.id.edit_profile_button:
                // Created once and reused while it survives, with this fragment as its target.
                if (profileSettingsFragment == null) {
                    profileSettingsFragment = new ProfileSettingsFragment();
                    profileSettingsFragment.setTargetFragment(this, 0);
                }

                // The tag names this fragment in the activity's fragment handling; the method name
                // says it falls back to a no-connection screen.
                activity.showGivenFragmentOrNoNetworkConnectionFragment(profileSettingsFragment,
                        "profileSettings");

                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Undoes the setEnabled(false) from onClick however the dialog was closed.
        avatarHolder.setEnabled(true);
    }

    /**
     * Tag views use the interest id as their view id. Missing ids get a new view, and a duplicate
     * id in the list finds the view already added. Example: holder shows 3 and 5, list is [5, 7];
     * 7 is added, then 3 is removed.
     */
    private void fillInterestsHolder(List<Integer> userInterests) {
        for(int interestId: userInterests) {
            View interestView = interestsHolder.findViewById(interestId);

            if(interestView == null) {
                addInterestView(interestId);
            }
        }

        // Stale views are collected first and removed afterwards, because removing during the
        // index loop would shift later children and skip one.
        List<View> notActualInterestViews = new ArrayList<>();

        for(int i = 0; i < interestsHolder.getChildCount(); i++) {
            View interestView = interestsHolder.getChildAt(i);
            int interestId = interestView.getId();

            // contains(Object) on a List<Integer> compares boxed values, so this matches by id,
            // not by position.
            if(!userInterests.contains(interestId)) {
                notActualInterestViews.add(interestView);
            }
        }

        for(View interestView: notActualInterestViews) {
            interestsHolder.removeView(interestView);
        }
    }

    private void addInterestView(int interestId) {
        // Inflated against the holder for layout params but not attached yet (false), so setId
        // runs before addView.
        View interestView = LayoutInflater.from(activity).inflate(R.layout.interest, interestsHolder, false);
        interestView.setId(interestId);

        // Assumes every interest id is known to MeetingActivitiesProvider; a null result would
        // fail on getKeyword.
        MeetingActivity meetingActivity = MeetingActivitiesProvider.getInstance(activity).get(interestId);

        TextView interestLabel = (TextView) interestView.findViewById(R.id.label);
        interestLabel.setText(meetingActivity.getKeyword());

        interestsHolder.addView(interestView);
    }

    private void onPendingAvatarAction() {
        // Paired with onFinishedAvatarAction in each image listener's onLoadFinished; any path
        // that starts an avatar loader has to call this first.
        avatarHolder.setClickable(false);
        avatarLoadProgress.setVisibility(View.VISIBLE);
    }

    private void onFinishedAvatarAction() {
        avatarHolder.setClickable(true);
        avatarLoadProgress.setVisibility(View.GONE);
    }

    private void performCrop(Uri imageUri) {
        try {
            // Uses the action string of a crop activity outside this app; devices without one
            // reach the catch block and get a toast.
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            cropIntent.setDataAndType(imageUri, "image/*");

            cropIntent.putExtra("crop", "true");
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            // Asks for a square 312 by 312 output, matching the 1:1 aspect and the size
            // rotateImage decodes to.
            cropIntent.putExtra("outputX", 312);
            cropIntent.putExtra("outputY", 312);

            // Requests the cropped bitmap in the result intent instead of a file, which request
            // code 3 reads from the extras.
            cropIntent.putExtra("return-data", true);

            // Started from the activity with code 3, the code onActivityResult treats as a cropped
            // image.
            activity.startActivityForResult(cropIntent, 3);
        } catch (ActivityNotFoundException anfe) {
            String errorMessage = "Whoops - your device doesn't support the crop action!";
            Toast toast = Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    private int getImageOrientation(Uri imageUri) {
        // Stays ORIENTATION_NORMAL when the file cannot be read or has no orientation tag, so a
        // failure leads to no rotation.
        int orientation = ExifInterface.ORIENTATION_NORMAL;

        try {
            // Reads the EXIF data from the file path of the URI, so this only works for file-based
            // URIs such as the camera location.
            ExifInterface exifInterface = new ExifInterface(imageUri.getPath());

            orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return orientation;
    }

    private void rotateImage(Uri imageUri, int orientation) {
        // Decodes with a 312 by 312 target, the crop output size, instead of the full camera
        // image.
        Bitmap bitmap = BitmapUtils.decodeSampledBitmap(imageUri, 312, 312);

        Matrix matrix = new Matrix();
        matrix.postRotate(orientation);

        // The matrix rotates the whole bitmap; filtering (true) smooths the result. At 90 or 270
        // degrees width and height swap.
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        // Writes back to the source location, replacing the camera file with the rotated copy that
        // cropping reads next.
        BitmapUtils.persist(rotatedBitmap, imageUri);

        // Both bitmaps are recycled only after persisting, since persist still reads
        // rotatedBitmap.
        bitmap.recycle();
        rotatedBitmap.recycle();
    }

    /**
     * Used only when AuthorizationInformationProvider has no cached User at creation.
     */
    private class UserGettingLoaderListener implements LoaderManager.LoaderCallbacks<User> {
        @Override
        public Loader<User> onCreateLoader(int id, Bundle bundle) {
            Loader<User> loader = new BaseLoader<User>(activity) {
                @Override
                public User loadInBackground() {
                    UsersProvider usersProvider = UsersProvider.getInstance(activity);
                    User user = usersProvider.get(authorizedUserId);

                    return user;
                }
            };

            return loader;
        }

        @Override
        public void onLoadFinished(Loader<User> loader, User user) {
            // A null user changes nothing on screen, and the edit button stays as it was.
            if(user != null) {
                // setting base details of authorized user to AuthorizationInformationProvider
                AuthorizationInformationProvider authorizationInformationProvider
                        = AuthorizationInformationProvider.getInstance(activity);

                // Caches the user so later fragment instances display it at once without this
                // loader.
                authorizationInformationProvider.setAuthorizedUser(user);

                editProfileButton.setEnabled(true);
                displayUser(user);
            }

            // Destroyed after use so a new instance starts a new load rather than reusing this
            // result.
            loaderManager.destroyLoader(USER_GETTING_LOADER_ID);
        }

        @Override
        public void onLoaderReset(Loader<User> loader) {

        }
    }

    /**
     * Sums all rating deltas of the user in the background into one float.
     */
    private class UserRatingGettingLoaderListener implements LoaderManager.LoaderCallbacks<Float> {
        @Override
        public Loader<Float> onCreateLoader(int id, Bundle bundle) {
            Loader<Float> loader = new BaseLoader<Float>(activity) {
                @Override
                public Float loadInBackground() {
                    RatingDeltasProvider ratingDeltasProvider = RatingDeltasProvider.getInstance(activity);
                    Collection<RatingDelta> ratingDeltas = ratingDeltasProvider.getAll(authorizedUserId);

                    // Starts at 0, so a null or empty collection shows 0.0. Example: deltas 1.5,
                    // -0.5 and 2 give 3.0.
                    float rating = 0;

                    if(ratingDeltas != null) {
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
            // String concatenation formats the Float, so 3 shows as "3.0".
            userRatingLabel.setText("" + rating);

            loaderManager.destroyLoader(USER_RATING_GETTING_LOADER_ID);
        }

        @Override
        public void onLoaderReset(Loader<Float> loader) {

        }
    }

    /**
     * Loads the user's avatar at avatar size from UsersImagesProvider and records whether one
     * exists.
     */
    private class ImageGettingLoaderListener implements LoaderManager.LoaderCallbacks<Bitmap> {
        @Override
        public Loader<Bitmap> onCreateLoader(int id, Bundle bundle) {
            Loader<Bitmap> loader = new BaseLoader<Bitmap>(activity) {
                @Override
                public Bitmap loadInBackground() {
                    Bitmap image
                            = usersImagesProvider.get(authorizedUserId, ImageSize.AVATAR);

                    return image;
                }

                // Empty override, so stopping the loader does not run BaseLoader's own stop
                // behaviour.
                @Override
                protected void onStopLoading() {

                }
            };

            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Bitmap> loader, Bitmap image) {
            onFinishedAvatarAction();
            // A null bitmap is recorded as no avatar, which makes later creations skip this fetch
            // until an upload sets it to true.
            if (image == null) {
                userImageAvailabilityProvider.set(authorizedUserId, false);
            } else {
                avatarHolder.setImageBitmap(image);
                userImageAvailabilityProvider.set(authorizedUserId, true);
            }

            loaderManager.destroyLoader(IMAGE_GETTING_LOADER_ID);
        }

        @Override
        public void onLoaderReset(Loader<Bitmap> loader) {

        }
    }

    /**
     * Asks the server to remove the avatar and returns the numeric code from its JSON reply.
     */
    private class ImageRemovingLoaderListener implements LoaderManager.LoaderCallbacks<Integer> {
        @Override
        public Loader<Integer> onCreateLoader(int id, Bundle bundle) {
            Loader<Integer> loader = new BaseLoader<Integer>(activity) {
                @Override
                public Integer loadInBackground() {
                    // Sends the user id and token as request parameters with the keys the remove
                    // script reads.
                    List<Pair<String, String>> urlParameters = new ArrayList<Pair<String, String>>();
                    urlParameters.add(new Pair<String, String>("a_u_i", "" + authorizedUserId));
                    urlParameters.add(new Pair<String, String>("a_t", authorizationToken));

                    HttpRequestHelper httpRequestHelper = new HttpRequestHelper();
                    JSONObject result = httpRequestHelper.makeHttpRequest("remove_image.php",
                            "GET", urlParameters);

                    // Stays -1 when there is no reply or the field cannot be read, which
                    // onLoadFinished treats as failure.
                    int serverResponseCode = -1;

                    if (result != null) {
                        try {
                            serverResponseCode = result.getInt("s_r_c");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    return serverResponseCode;
                }

                @Override
                protected void onStopLoading() {

                }
            };

            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Integer> loader, Integer serverResponseCode) {
            onFinishedAvatarAction();

            // the removal script reports success with code 0
            if (serverResponseCode == 0) {
                // On success the placeholder drawable is shown and both the cached bitmap and the
                // availability flag are cleared, so no later fetch restores the old image.
                avatarHolder.setImageResource(R.drawable.user);
                usersImagesProvider.remove(authorizedUserId);
                userImageAvailabilityProvider.set(authorizedUserId, false);
            } else {
                NetworkErrorToast.make(activity).show();
            }

            loaderManager.destroyLoader(IMAGE_REMOVING_LOADER_ID);
        }

        @Override
        public void onLoaderReset(Loader<Integer> loader) {

        }
    }


    /**
     * Saves the cropped bitmap to a cache file, uploads it and returns the bitmap with the HTTP
     * status.
     */
    private class ImageAddingLoaderListener implements LoaderManager.LoaderCallbacks<ImageAddingLoaderListener.LoaderResult> {

        @Override
        public Loader<LoaderResult> onCreateLoader(int id, Bundle bundle) {
            // Built on the UI thread so the bitmap from the crop extras is captured before the
            // background work starts.
            final LoaderResult loaderResult = new LoaderResult();
            // Needs the crop extras bundle; the only call that creates this loader passes them.
            loaderResult.avatarImage = bundle.getParcelable("data");

            Loader<LoaderResult> loader = new BaseLoader<LoaderResult>(activity) {
                @Override
                public LoaderResult loadInBackground() {
                    // The file is named after the user id, e.g. id 42 gives "42.png" in the app
                    // cache directory.
                    File avatarImageFile = new File(activity.getCacheDir(), String.format("%d.png", authorizedUserId));
                    // If the bitmap cannot be written, no upload happens and the status stays -1,
                    // leading to the error toast.
                    boolean persisted = BitmapUtils.persist(loaderResult.avatarImage, avatarImageFile);

                    if (persisted) {
                        FileUploader fileUploader = new FileUploader();
                        // The status from FileUploader is kept so onLoadFinished can compare it
                        // with HTTP 200.
                        loaderResult.serverResponseCode = fileUploader.upload(HttpRequestHelper.serverUrl(
                                "http://app.example/scripts/version-18/upload_image.php"), avatarImageFile);

                        // The temporary file is deleted after the upload whatever the status was.
                        avatarImageFile.delete();
                    }

                    return loaderResult;
                }

                @Override
                protected void onStopLoading() {

                }
            };

            return loader;
        }

        @Override
        public void onLoadFinished(Loader<LoaderResult> loader, LoaderResult loaderResult) {
            onFinishedAvatarAction();

            // Only HTTP 200 counts as success; any other status, including the default -1, shows a
            // network error.
            if (loaderResult.serverResponseCode == HttpURLConnection.HTTP_OK) {
                usersImagesProvider.add(loaderResult.avatarImage, authorizedUserId);
                // The getting loader was destroyed after its last result, so this starts a fresh
                // fetch, which finds the new avatar just cached.
                loaderManager.initLoader(IMAGE_GETTING_LOADER_ID, null, imageGettingLoaderListener);
                userImageAvailabilityProvider.set(authorizedUserId, true);
            } else {
                NetworkErrorToast.make(activity).show();
            }

            loaderManager.destroyLoader(IMAGE_ADDING_LOADER_ID);
        }

        @Override
        public void onLoaderReset(Loader<LoaderResult> loader) {

        }

        /**
         * Carries the bitmap from the UI thread to the background and back with the status, so
         * onLoadFinished can cache the exact image that was uploaded.
         */
        class LoaderResult {
            private Bitmap avatarImage;
            /**
             * Defaults to -1 so a skipped or failed upload never equals HTTP_OK.
             */
            private int serverResponseCode = -1;
        }
    }
}
