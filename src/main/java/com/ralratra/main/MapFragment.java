/*
 * Shows meetings as markers on a Google map inside a fragment and loads each marker's bitmap in
 * the background through a loader whose id is the meeting id. onActivityCreated sets up the map:
 * it reads the map type from per-user shared preferences, restores the saved camera and starts a
 * loader for each meeting that is not expired, cancelled or declined. onLoadFinished then adds the
 * marker and records it in markedMeetings. While the fragment is started, a local broadcast
 * receiver marks meetings by id for one action and removes markers for the other. A marker click
 * opens a detail fragment, and the camera position is stored when the view is destroyed.
 */
package com.ralratra.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralratra.R;
import com.ralratra.concurrent.BaseLoader;
import com.ralratra.fragment.DetailedMeetingFragment;
import com.ralratra.helper.location.GPSAvailabilityProvider;
import com.ralratra.primaryObject.Meeting;
import com.ralratra.provider.AuthorizationInformationProvider;
import com.ralratra.provider.MapCameraPositionProvider;
import com.ralratra.provider.marker.MeetingMarkerBitmapsProvider;
import com.ralratra.provider.meeting.MeetingsProvider;
import com.ralratra.provider.meeting.meta.CancelledMeetingsIdsProvider;
import com.ralratra.provider.meeting.meta.DeclinedMeetingsIdsProvider;
import com.ralratra.provider.meeting.meta.participationIntent.ParticipationIntentsProvider;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<MapFragment.MarkerBitmapGettingLoaderResult>,
        View.OnClickListener, GoogleMap.OnMarkerClickListener {
    /**
     * Pairs the meeting with its marker bitmap so onLoadFinished knows both which icon to draw and
     * where to place it.
     */
    static class MarkerBitmapGettingLoaderResult {
        public Meeting meeting;
        public Bitmap meetingMarkerBitmap;
    }

    private MainActivity activity;
    private AdView adView;
    private int authorizedUserId;
    private BroadcastReceiver broadcastReceiver;
    private DetailedMeetingFragment detailedMeetingFragment;
    private View gpsSystemNotAvailableIndicator;
    private LoaderManager loaderManager;
    private LocalBroadcastManager localBroadcastManager;
    private GoogleMap map;
    private MapCameraPositionProvider mapCameraPositionProvider;
    private MapView mapView;
    /**
     * Maps meeting id to its map marker. Entries are added only in onLoadFinished and removed in
     * unMarkMeeting; the map is created only when the GoogleMap is available.
     */
    private Map<Integer, Marker> markedMeetings;
    private MeetingMarkerBitmapsProvider meetingMarkerBitmapsProvider;
    private MeetingsProvider meetingsProvider;
    private ParticipationIntentsProvider participationIntentsProvider;
    /**
     * True between onViewCreated and onDestroyView, so onSaveInstanceState forwards state to
     * mapView only while the view exists.
     */
    private boolean viewCreated;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created once per fragment instance; onStart registers it only when a map exists, and
        // onStop unregisters it.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // For this action the extra holds meeting ids; each id is looked up in
                // meetingsProvider and passed to markMeeting, which starts a bitmap loader.
                if (action.equals("M_a")) {
                    List<Integer> meetingsIds = intent.getIntegerArrayListExtra("m_I");
                    for (int meetingId : meetingsIds) {
                        Meeting meeting = MapFragment.this.meetingsProvider.get(meetingId);
                        MapFragment.this.markMeeting(meeting);
                    }
                } else if (action.equals("M_e")) {
                    List<Meeting> meetings = intent.getParcelableArrayListExtra("M");
                    for (Meeting meeting : meetings) {
                        MapFragment.this.unMarkMeeting(meeting);
                    }
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map, container, false);

        gpsSystemNotAvailableIndicator = view.findViewById(R.id.gpsSystemNotAvailableIndicator);
        TextView checkLocationSettingsLabel = (TextView) view.findViewById(R.id.checkLocationSettingsLabel);
        checkLocationSettingsLabel.setOnClickListener(this);

        mapView = (MapView) view.findViewById(R.id.map);
        // MapView needs the host's lifecycle calls forwarded to it; the later callbacks forward
        // onResume, onPause, onDestroy, onLowMemory and onSaveInstanceState in the same way.
        mapView.onCreate(savedInstanceState);

        adView = (AdView) view.findViewById(R.id.adView);

        // The emulator is registered as a test device, so ads loaded there are test ads.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
        adView.loadAd(adRequest);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewCreated = true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = (MainActivity) getActivity();
        loaderManager = getLoaderManager();

        authorizedUserId = AuthorizationInformationProvider.getInstance(activity).getAuthorizedUserId();

        localBroadcastManager = LocalBroadcastManager.getInstance(activity);

        meetingsProvider = MeetingsProvider.getInstance(activity);
        participationIntentsProvider = ParticipationIntentsProvider.getInstance(activity);
        meetingMarkerBitmapsProvider = MeetingMarkerBitmapsProvider.getInstance(activity);
        mapCameraPositionProvider = MapCameraPositionProvider.getInstance(activity);

        // When getMap returns null, all marker setup is skipped, markedMeetings stays null and
        // onStart never registers the receiver.
        map = mapView.getMap();
        if (map != null) {
            map.setOnMarkerClickListener(this);
            map.setMyLocationEnabled(true);

            // The preferences file name is built from a template and the user id, so each user
            // keeps a separate stored map type.
            String sharedPrefsName = String.format(getString(R.string.map_settings_name_template),
                    authorizedUserId);
            SharedPreferences sharedPreferences = activity.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
            String mapTypeString =
                    sharedPreferences.getString(getString(R.string.map_type_key), getString(R.string.default_map_type));
            int mapType;
            // "0" selects normal and "1" selects hybrid; any other stored value, for example "2",
            // falls through to terrain.
            if (mapTypeString.equals("0")) {
                mapType = GoogleMap.MAP_TYPE_NORMAL;
            } else if (mapTypeString.equals("1")) {
                mapType = GoogleMap.MAP_TYPE_HYBRID;
            } else {
                mapType = GoogleMap.MAP_TYPE_TERRAIN;
            }
            map.setMapType(mapType);

            // CameraUpdateFactory needs the maps library initialised, so this call has to come
            // before the camera update below.
            MapsInitializer.initialize(activity);

            CameraPosition cameraPosition =
                    mapCameraPositionProvider.get(MapCameraPositionProvider.MAP_ID_ALL_ACTUAL_MEETINGS_REVIEW);
            // The camera moves only when a position was saved earlier and differs from the current
            // one; on first use the provider gives null and the default camera stays.
            if (cameraPosition != null && !map.getCameraPosition().equals(cameraPosition)) {
                CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
                map.moveCamera(cameraUpdate);
            }

            markedMeetings = new HashMap<Integer, Marker>();

            CancelledMeetingsIdsProvider cancelledMeetingsIdsProvider = CancelledMeetingsIdsProvider.getInstance(activity);
            DeclinedMeetingsIdsProvider declinedMeetingsIdsProvider = DeclinedMeetingsIdsProvider.getInstance(activity);
            // A meeting is marked only if it is not expired and its id is in neither the cancelled
            // nor the declined set.
            for (Meeting meeting : this.meetingsProvider.getAll()) {
                int meetingId = meeting.getId();
                if (!meeting.isExpired() && !cancelledMeetingsIdsProvider.contains(meetingId) &&
                        !declinedMeetingsIdsProvider.contains(meetingId)) {
                    markMeeting(meeting);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Availability is checked again on every start, so the indicator updates after the user
        // comes back from the location settings screen.
        GPSAvailabilityProvider gpsAvailabilityProvider = new GPSAvailabilityProvider(activity);
        int gpsSystemNotAvailableIndicatorVisibility;
        if (gpsAvailabilityProvider.isGPSAvailable()) {
            gpsSystemNotAvailableIndicatorVisibility = View.GONE;
        } else {
            gpsSystemNotAvailableIndicatorVisibility = View.VISIBLE;
        }
        gpsSystemNotAvailableIndicator.setVisibility(gpsSystemNotAvailableIndicatorVisibility);

        if (map != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("M_a");
            intentFilter.addAction("M_e");
            localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        mapView.onResume();
        adView.resume();
    }

    @Override
    public void onPause() {
        super.onPause();

        mapView.onPause();
        adView.pause();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Pairs with the registration in onStart, so broadcasts are handled only while the
        // fragment is started.
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        viewCreated = false;

        if (map != null) {
            // Saved under the same map id that onActivityCreated reads, so a recreated view
            // reopens at the last camera position.
            mapCameraPositionProvider.set(MapCameraPositionProvider.MAP_ID_ALL_ACTUAL_MEETINGS_REVIEW,
                    map.getCameraPosition());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // mapView is null if onCreateView never ran; adView is assigned in the same method, so the
        // two are released together.
        if (mapView != null) {
            mapView.onDestroy();
            adView.destroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        mapView.onLowMemory();

        // Drops the cached detail fragment under memory pressure; onMarkerClick creates a new one
        // on the next click.
        detailedMeetingFragment = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (viewCreated) {
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.checkLocationSettingsLabel: {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
                break;
            }
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {

        // One detail fragment is kept and reused across clicks, and its arguments are replaced on
        // each click.
        if (detailedMeetingFragment == null) {
            detailedMeetingFragment = new DetailedMeetingFragment();
        }

        // Finds the meeting by scanning for the marker that equals the clicked one; if no entry
        // matches, the id stays 0.
        int clickedMeetingId = 0;
        for (Map.Entry<Integer, Marker> markedMeeting : markedMeetings.entrySet()) {
            if (markedMeeting.getValue().equals(marker)) {
                clickedMeetingId = markedMeeting.getKey();
                break;
            }
        }

        // Every currently marked meeting is passed along, in the HashMap's key order, not only the
        // clicked one.
        List<Meeting> meetings = new ArrayList<Meeting>();
        for (int meetingId : markedMeetings.keySet()) {
            Meeting meeting = meetingsProvider.get(meetingId);
            meetings.add(meeting);
        }

        Bundle arguments = new Bundle();
        arguments.putInt("m_i", clickedMeetingId);
        // The cast holds because meetings was built as an ArrayList.
        arguments.putParcelableArrayList("M", (ArrayList<? extends Parcelable>) meetings);
        detailedMeetingFragment.setArguments(arguments);

        activity.showFragment(detailedMeetingFragment, "detailedMeeting");

        // Returning true consumes the click, so the map skips its default camera move and info
        // window.
        return true;
    }

    @Override
    public Loader<MapFragment.MarkerBitmapGettingLoaderResult> onCreateLoader(int loaderId, Bundle bundle) {
        // The meeting that markMeeting put in the bundle is captured as final so the background
        // load can use it.
        final Meeting meeting = (Meeting) bundle.getParcelable("m");

        Loader<MapFragment.MarkerBitmapGettingLoaderResult> loader = new BaseLoader<MapFragment.MarkerBitmapGettingLoaderResult>(activity) {
            @Override
            public MapFragment.MarkerBitmapGettingLoaderResult loadInBackground() {
                MapFragment.MarkerBitmapGettingLoaderResult markerBitmapGettingLoaderResult =
                        new MarkerBitmapGettingLoaderResult();
                markerBitmapGettingLoaderResult.meeting = meeting;

                // The bitmap depends on the meeting's activity id and on whether the authorized
                // user has a participation intent for this meeting, that is, whether the lookup is
                // non-null.
                markerBitmapGettingLoaderResult.meetingMarkerBitmap =
                        meetingMarkerBitmapsProvider.get(meeting.getActivityId(),
                                participationIntentsProvider.getParticipationIntent(meeting.getId(),
                                        authorizedUserId) != null);

                return markerBitmapGettingLoaderResult;
            }
        };

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<MapFragment.MarkerBitmapGettingLoaderResult> loader,
                               MapFragment.MarkerBitmapGettingLoaderResult markerBitmapGettingLoaderResult) {
        // Destroying the finished loader frees its id, the meeting id, so a later markMeeting for
        // the same meeting creates a new loader instead of reusing this one.
        loaderManager.destroyLoader(loader.getId());

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(markerBitmapGettingLoaderResult.meetingMarkerBitmap));
        LatLng place = new LatLng(markerBitmapGettingLoaderResult.meeting.getPlaceLatitude(),
                markerBitmapGettingLoaderResult.meeting.getPlaceLongitude());
        markerOptions.position(place);
        // The marker is stored under the meeting id so that unMarkMeeting and onMarkerClick can
        // find it.
        markedMeetings.put(markerBitmapGettingLoaderResult.meeting.getId(), map.addMarker(markerOptions));
    }

    @Override
    public void onLoaderReset(Loader<MapFragment.MarkerBitmapGettingLoaderResult> loader) {

    }

    /**
     * The loader id is the meeting id; if a loader with that id already exists, initLoader reuses
     * it instead of starting a second load.
     */
    private void markMeeting(Meeting meeting) {
        Bundle arguments = new Bundle();
        arguments.putParcelable("m", meeting);
        loaderManager.initLoader(meeting.getId(), arguments, this);
    }

    /**
     * Removes the marker from the map and from markedMeetings together, so clicks and later
     * broadcasts see the same state.
     */
    private void unMarkMeeting(Meeting meeting) {
        int meetingId = meeting.getId();
        Marker marker = markedMeetings.remove(meetingId);
        // The meeting may never have been marked (e.g. cancelled or declined)
        if (marker != null) {
            marker.remove();
        }
    }
}
