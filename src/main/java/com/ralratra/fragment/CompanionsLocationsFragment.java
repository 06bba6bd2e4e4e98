/*
 * Shows the participants of a meeting as markers on a map. The authorized user's position arrives
 * through the location listener, and the other users' positions come from a background thread that
 * polls the server once a minute. Each new position goes into a concurrent map, and then a bitmap
 * loader fetches the user's marker image; when it finishes, the marker is placed, the camera
 * refits all markers, and a second loader fetches the user's name for the marker title. Polling
 * and listening start in onGlobalLayout only after onResume has obtained the map, and onDestroy
 * stops both under the same map check.
 */
package com.ralratra.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.ralratra.R;
import com.ralratra.concurrent.BaseLoader;
import com.ralratra.helper.web.HttpRequestHelper;
import com.ralratra.primaryObject.Meeting;
import com.ralratra.primaryObject.User;
import com.ralratra.provider.AuthorizationInformationProvider;
import com.ralratra.provider.marker.UserMarkerBitmapProvider;
import com.ralratra.provider.user.UsersProvider;
import com.ralratra.provider.user.location.AuthorizedUserLocationProvider;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CompanionsLocationsFragment extends Fragment implements ViewTreeObserver.OnGlobalLayoutListener, LocationListener {
    private MapView mapView;

    private List<Integer> usersIds;
    /**
     * Concurrent because the polling thread writes to it while the main thread reads it. It is
     * initialized here so it is empty rather than null when there is no saved state.
     */
    private Map<Integer, LatLng> usersLocations = new ConcurrentHashMap<>();
    /**
     * Only touched on the main thread, from loader callbacks and from handler posts, so a plain
     * HashMap is used. Holds at most one marker per user id.
     */
    private Map<Integer, Marker> userLocationsMarkers;
    private GoogleMap map;

    private Meeting meeting;

    private int authorizedUserId;
    private String authorizationToken;

    private Activity activity;

    private UserMarkerBitmapProvider userMarkerBitmapProvider;

    private LoaderManager loaderManager;
    /**
     * Places markers once their bitmaps load. It is reused for every user, with the user id as the
     * loader id.
     */
    private UserMarkerBitmapGettingLoaderListener userMarkerBitmapGettingLoaderListener;
    private UserGettingLoaderListener userGettingLoaderListener;

    private LocationsGettingThread locationsGettingThread;
    private Handler handler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_companions_locations, container, false);

        mapView = (MapView) view.findViewById(R.id.fragment_companions_locations_map_view);
        // MapView needs each lifecycle call forwarded to it, which the later overrides do.
        mapView.onCreate(savedInstanceState);

        // Waits for the first layout because fitting the camera to bounds with padding needs a map
        // view that already has a size.
        mapView.getViewTreeObserver().addOnGlobalLayoutListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = getActivity();
        AuthorizationInformationProvider authorizationInformationProvider = AuthorizationInformationProvider.getInstance(activity);

        authorizedUserId = authorizationInformationProvider.getAuthorizedUserId();
        authorizationToken = authorizationInformationProvider.getAuthorizationToken();

        Bundle arguments = getArguments();
        usersIds = arguments.getIntegerArrayList("u_I");
        meeting = arguments.getParcelable("m");

        locationsGettingThread = new LocationsGettingThread();
        // Created on the main thread, so runnables posted from the polling thread run there.
        handler = new Handler();

        userLocationsMarkers = new HashMap<>();

        // Restores positions saved by onSaveInstanceState, so onGlobalLayout can redraw their
        // markers after recreation.
        if (savedInstanceState != null)
            usersLocations = new ConcurrentHashMap<>((Map<Integer, LatLng>) savedInstanceState.getSerializable("u_l"));

        userMarkerBitmapProvider = UserMarkerBitmapProvider.getInstance(activity);

        loaderManager = getLoaderManager();
        userMarkerBitmapGettingLoaderListener = new UserMarkerBitmapGettingLoaderListener();
        userGettingLoaderListener = new UserGettingLoaderListener();
    }

    @Override
    public void onResume() {
        super.onResume();

        mapView.onResume();

        // The map can be null, and onGlobalLayout and onDestroy check for that before starting or
        // stopping the updates.
        map = mapView.getMap();

        if (map != null)
            map.getUiSettings().setZoomControlsEnabled(false);
    }

    @Override
    public void onPause() {
        super.onPause();

        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mapView.onDestroy();

        if (map != null) {
            AuthorizedUserLocationProvider authorizedUserLocationProvider = AuthorizedUserLocationProvider.getInstance(activity);
            authorizedUserLocationProvider.removeLocationListener(this);

            // Ends the polling loop, either at its next condition check or by waking its sleep.
            locationsGettingThread.interrupt();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        mapView.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        mapView.onSaveInstanceState(outState);

        // Stored as a ConcurrentHashMap, which is Serializable, and read back as a Map in
        // onActivityCreated.
        outState.putSerializable("u_l", (Serializable) usersLocations);
    }

    @Override
    public void onGlobalLayout() {
        // Removed first so this setup runs only once, not on every later layout pass.
        mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

        if (map != null) {
            // Marker loader ids are user ids, name loader ids their negatives. Each loader is
            // destroyed in onLoadFinished, so the id can be reused for later loads.
            for (int userId: usersLocations.keySet()) {
                Bundle arguments = new Bundle();
                arguments.putInt("u_i", userId);
                loaderManager.initLoader(userId, arguments, userMarkerBitmapGettingLoaderListener);
            }

            AuthorizedUserLocationProvider authorizedUserLocationProvider = AuthorizedUserLocationProvider.getInstance(activity);
            authorizedUserLocationProvider.addLocationListener(this);

            locationsGettingThread.start();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        LatLng userLocation = new LatLng(location.getLatitude(), location.getLongitude());
        // The own position is stored like any other, so it is also saved and included in the
        // camera bounds.
        usersLocations.put(authorizedUserId, userLocation);

        // The old marker is dropped before the new one loads, which keeps one marker per user.
        if (userLocationsMarkers.containsKey(authorizedUserId))
            unMarkUser(authorizedUserId);

        Bundle arguments = new Bundle();
        arguments.putInt("u_i", authorizedUserId);
        loaderManager.initLoader(authorizedUserId, arguments, userMarkerBitmapGettingLoaderListener);
    }

    private class LocationsGettingThread extends Thread {
        @Override
        public void run() {
            // Each round asks for every other participant's location in turn and then sleeps,
            // until interrupted.
            while (!isInterrupted()) {
                for (final int userId: usersIds) {
                    // The own location is skipped here because it comes through onLocationChanged.
                    if (userId != authorizedUserId) {
                        List<Pair<String, String>> urlParameters = new ArrayList<>();
                        urlParameters.add(new Pair<>("a_u_i", authorizedUserId + ""));
                        urlParameters.add(new Pair<>("a_t", authorizationToken));
                        urlParameters.add(new Pair<>("u_i", userId + ""));

                        HttpRequestHelper httpRequestHelper = new HttpRequestHelper();
                        JSONObject json = httpRequestHelper.makeHttpRequest("get_user_location.php", "GET", urlParameters);

                        // A null result skips this user for this round; the next round tries
                        // again.
                        if (json != null) {
                            int serverResponseCode;

                            try {
                                serverResponseCode = json.getInt("s_r_c");

                                // Only response code 0 carries a location; any other code leaves
                                // the stored position unchanged.
                                if (serverResponseCode == 0) {
                                    double userLocationLatitude = json.getDouble("u_l_lat");
                                    double userLocationLongitude = json.getDouble("u_l_long");
                                    int locationUpdateTime = json.getInt("c_u_t");

                                    // Only locations updated shortly before or after the meeting start are shown
                                    int startTime = meeting.getStartTime();
                                    // The window runs from 2400 before to 1200 after the start
                                    // time. For example, with a start time of 10000, update times
                                    // from 7600 to 11200 pass.
                                    if (locationUpdateTime >= (startTime - 2400) && locationUpdateTime <= (startTime + 1200)) {
                                        usersLocations.put(userId, new LatLng(userLocationLatitude, userLocationLongitude));

                                        // Marker and loader work is handed to the main thread,
                                        // where the maps and loader APIs are used.
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // A round may end after the screen is gone.
                                                if (!isAdded())
                                                    return;

                                                if (userLocationsMarkers.containsKey(userId))
                                                    unMarkUser(userId);

                                                Bundle arguments = new Bundle();
                                                arguments.putInt("u_i", userId);
                                                loaderManager.initLoader(userId, arguments, userMarkerBitmapGettingLoaderListener);
                                            }
                                        });
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                try {
                    // 60000 ms gives one round per minute.
                    sleep(60000);
                } catch (InterruptedException e) {
                    // Catching the exception clears the interrupted flag, so it is set again here
                    // for the loop condition to end the thread.
                    interrupt();
                }
            }

        }
    }

    /**
     * Called when a marker bitmap is ready. It adds the marker, refits the camera to all markers,
     * and then starts the name lookup that sets the marker title.
     */
    private void markUser(final int userId, LatLng userLocation, Bitmap userMarkerBitmap) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(userMarkerBitmap));
        markerOptions.position(userLocation);

        Marker marker = map.addMarker(markerOptions);
        userLocationsMarkers.put(userId, marker);

        updateMapCamera();

        Bundle arguments = new Bundle();
        arguments.putInt("u_i", userId);
        loaderManager.initLoader(-userId, arguments, userGettingLoaderListener);
    }

    /**
     * The caller must first check that a marker exists for this user; otherwise remove returns
     * null.
     */
    private void unMarkUser(int userId) {
        Marker marker = userLocationsMarkers.remove(userId);
        marker.remove();
    }

    /**
     * Fits the camera to every current marker. It is only called right after a marker was added,
     * so the bounds builder always has at least one point.
     */
    private void updateMapCamera() {
        LatLngBounds.Builder latLngBoundBuilder = new LatLngBounds.Builder();

        for (Marker marker: userLocationsMarkers.values())
            latLngBoundBuilder.include(marker.getPosition());

        LatLngBounds latLngBound = latLngBoundBuilder.build();
        // Padding in pixels kept between the outermost markers and the map edge.
        int padding = 4;
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(latLngBound, padding);

        map.animateCamera(cameraUpdate);
    }

    /**
     * Loads a user in the background and, on the main thread, sets that user's name as the title
     * of the marker.
     */
    private class UserGettingLoaderListener implements LoaderManager.LoaderCallbacks<User> {
        @Override
        public Loader<User> onCreateLoader(int id, Bundle args) {
            final int userId = args.getInt("u_i");
            BaseLoader<User> loader = new BaseLoader<User>(activity) {
                @Override
                public User loadInBackground() {
                    UsersProvider usersProvider = UsersProvider.getInstance(activity);
                    return usersProvider.get(userId);
                }
            };

            return loader;
        }

        @Override
        public void onLoadFinished(Loader<User> loader, User user) {
            // Destroying the loader lets the same id start a fresh load for a later marker of this
            // user, instead of initLoader returning the finished one.
            loaderManager.destroyLoader(loader.getId());

            // A marker removed for a newer position meanwhile is named by its replacement's lookup.
            if (user != null && userLocationsMarkers.containsKey(user.getId())) {
                int userId = user.getId();
                Marker marker = userLocationsMarkers.get(userId);
                marker.setTitle(user.getName());
            }
        }

        @Override
        public void onLoaderReset(Loader<User> loader) {

        }
    }

    /**
     * Loads a user's marker bitmap in the background and passes it, with the user id, to markUser.
     */
    private class UserMarkerBitmapGettingLoaderListener implements LoaderManager.LoaderCallbacks<Pair<Integer, Bitmap>> {
        @Override
        public Loader<Pair<Integer, Bitmap>> onCreateLoader(int id, Bundle args) {
            final int userId = args.getInt("u_i");
            BaseLoader<Pair<Integer, Bitmap>> loader = new BaseLoader<Pair<Integer, Bitmap>>(activity) {
                @Override
                public Pair<Integer, Bitmap> loadInBackground() {
                    Bitmap userMarkerBitmap = userMarkerBitmapProvider.get(userId);
                    // The id travels with the bitmap because onLoadFinished needs it to find the
                    // stored position.
                    return new Pair<>(userId, userMarkerBitmap);
                }
            };

            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Pair<Integer, Bitmap>> loader, Pair<Integer, Bitmap> userMarkerBitmap) {
            loaderManager.destroyLoader(loader.getId());

            int userId = userMarkerBitmap.first;

            // The position was stored before this loader started, so the latest known location for
            // the user is used.
            markUser(userId, usersLocations.get(userId), userMarkerBitmap.second);
        }

        @Override
        public void onLoaderReset(Loader<Pair<Integer, Bitmap>> loader) {

        }
    }

}
