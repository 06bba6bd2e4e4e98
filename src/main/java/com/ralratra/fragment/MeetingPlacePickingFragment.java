/*
 * A map screen where the user long-presses to pick one meeting location, shown as a single marker,
 * and confirms it from the options menu. The fragment forwards its lifecycle calls to the MapView.
 * The picked point survives recreation through the saved-state key "m_p". The camera position is
 * written to a shared provider when the view is destroyed and read back when the activity is
 * created. On confirmation the target fragment receives the point through OnPlacePickedListener,
 * and the screen is popped off the back stack.
 */
package com.ralratra.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.ralratra.R;
import com.ralratra.provider.MapCameraPositionProvider;
import com.ralratra.provider.marker.MeetingMarkerBitmapsProvider;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class MeetingPlacePickingFragment extends Fragment implements GoogleMap.OnMapLongClickListener {

    private MapView mapView;
    private GoogleMap map;
    private LatLng pickedPlace;
    private MapCameraPositionProvider mapCameraPositionProvider;
    private MeetingMarkerBitmapsProvider meetingMarkerBitmapsProvider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu is never called, so the confirmation item would
        // not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_picking_mape, container, false);
        mapView = (MapView) view.findViewById(R.id.picking_map);
        // MapView needs its host to forward lifecycle events; this and the forwarding calls in the
        // later callbacks keep it working.
        mapView.onCreate(savedInstanceState);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();
        mapCameraPositionProvider = MapCameraPositionProvider.getInstance(activity);
        meetingMarkerBitmapsProvider = MeetingMarkerBitmapsProvider.getInstance(activity);
        if (savedInstanceState != null) {
            // Reads the point stored by onSaveInstanceState; on first creation it stays null and
            // no marker is drawn.
            pickedPlace = savedInstanceState.getParcelable("m_p");
        }
        map = mapView.getMap();
        // When getMap gives null, all map setup, including the listener and marker, is skipped.
        if (map != null) {
            map.setOnMapLongClickListener(this);
            MapsInitializer.initialize(activity);
            // A recreated map starts without markers, so a restored point must be drawn again.
            if (pickedPlace != null) {
                markPlace();
            }
            CameraPosition cameraPosition = mapCameraPositionProvider.get(MapCameraPositionProvider.MAP_ID_MEETING_PLACE_PICKING);
            // The camera moves only when a position was stored earlier and it differs from the
            // current one.
            if (cameraPosition != null && !map.getCameraPosition().equals(cameraPosition)) {
                CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
                map.moveCamera(cameraUpdate);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (map != null) {
            // The saved position is restored by onActivityCreated the next time this screen opens.
            mapCameraPositionProvider.set(MapCameraPositionProvider.MAP_ID_MEETING_PLACE_PICKING, map.getCameraPosition());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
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
        // The point is stored only once one is picked, so a restore otherwise reads null.
        if (pickedPlace != null) {
            outState.putParcelable("m_p", pickedPlace);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.picking_map, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.confirmation:
                // With nothing picked, the item is consumed and the screen stays open.
                if (pickedPlace != null) {
                    Fragment targetFragment = getTargetFragment();
                    if (targetFragment != null) {
                        try {
                            // If the target does not implement the interface, the cast throws, the
                            // trace is printed, and the point is not delivered, but the screen
                            // still closes.
                            OnPlacePickedListener onPlacePickedListener = (OnPlacePickedListener) targetFragment;
                            onPlacePickedListener.onPlacePicked(pickedPlace);
                        } catch (ClassCastException e) {
                            e.printStackTrace();
                        }
                    }
                    getFragmentManager().popBackStack();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onMapLongClick(LatLng latLng) {
        // clear() removes every marker, so only the newest pick is shown.
        map.clear();
        pickedPlace = latLng;
        markPlace();
    }

    private void markPlace() {
        MarkerOptions marker = new MarkerOptions();
        marker.icon(createBitmapDescriptor());
        marker.position(pickedPlace);
        map.addMarker(marker);
    }

    private BitmapDescriptor createBitmapDescriptor() {
        // The arguments bundle must be set; "m_a_i" gives 0 when absent and picks the marker
        // bitmap.
        int meetingActivityId = getArguments().getInt("m_a_i");
        Bitmap meetingMarkerBitmap = meetingMarkerBitmapsProvider.get(meetingActivityId, true);
        return BitmapDescriptorFactory.fromBitmap(meetingMarkerBitmap);
    }

    /**
     * Implemented by the target fragment to receive the confirmed point.
     */
    public interface OnPlacePickedListener {

        void onPlacePicked(LatLng place);

    }

}
