/*
 * Shows a meeting's place on a map inside a non-cancelable dialog with a single OK button. On each
 * resume the meeting is read from the "m" argument parcel. The camera then either restores the
 * position saved per meeting id in MapCameraPositionProvider, or animates to the meeting's
 * coordinates at zoom 12. That position is stored back when the view is destroyed. The marker icon
 * is fetched in a loader, chosen by the meeting's activity id and by whether the authorized user
 * has a participation intent for the meeting. Dismissal is forwarded to the target fragment.
 */
package com.ralratra.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;

import com.ralratra.R;
import com.ralratra.concurrent.BaseLoader;
import com.ralratra.primaryObject.Meeting;
import com.ralratra.provider.AuthorizationInformationProvider;
import com.ralratra.provider.MapCameraPositionProvider;
import com.ralratra.provider.marker.MeetingMarkerBitmapsProvider;
import com.ralratra.provider.meeting.meta.participationIntent.ParticipationIntentsProvider;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class MeetingPlaceReviewDialog extends AppCompatDialogFragment implements
                                                                      LoaderManager.LoaderCallbacks<Bitmap> {

  /**
   * Used both to start the marker load and to destroy the loader once the bitmap arrives.
   */
  private final int MARKER_BITMAP_GETTING_LOADER_ID = 0;
  private Activity activity;
  private MapCameraPositionProvider mapCameraPositionProvider;
  private MapView mapView;
  private LoaderManager loaderManager;
  private GoogleMap map;
  /**
   * Read from the arguments in onResume, only when the map is available; the loader and
   * onDestroyView read it after that point.
   */
  private Meeting meeting;

  @Override
  public Dialog onCreateDialog(final Bundle savedInstanceState) {

    activity = getActivity();
    final AlertDialog.Builder dialogBuilder =
        new AlertDialog.Builder(activity, R.style.AlertDialogStyle);
    // OK has no listener, so it only closes the dialog; because the dialog is non-cancelable, back
    // and outside touches do not close it.
    dialogBuilder.setPositiveButton(R.string.dialog_ok, null);
    dialogBuilder.setTitle(R.string.meetingLocation);
    final View view = LayoutInflater.from(activity)
        .inflate(R.layout.dialog_meeting_place_review, null);
    mapView = (MapView) view.findViewById(R.id.meetingPlaceMap);
    // MapView needs the fragment lifecycle forwarded by hand: onCreate here, then onResume,
    // onPause, onDestroy and onLowMemory below.
    mapView.onCreate(savedInstanceState);
    dialogBuilder.setView(view);
    return dialogBuilder.create();

  }

  @Override
  public void onDismiss(final DialogInterface dialog) {

    super.onDismiss(dialog);
    // The target fragment is cast to DialogInterface.OnDismissListener and receives every
    // dismissal.
    final Fragment targetFragment = getTargetFragment();
    ((DialogInterface.OnDismissListener) targetFragment).onDismiss(dialog);

  }

  @Override
  public void onActivityCreated(final Bundle savedInstanceState) {

    super.onActivityCreated(savedInstanceState);
    mapCameraPositionProvider = MapCameraPositionProvider.getInstance(activity);
    loaderManager = getLoaderManager();
    setCancelable(false);

  }

  @Override
  public void onResume() {

    super.onResume();
    mapView.onResume();
    // getMap may return null when the map is not ready; then this resume sets no marker and moves
    // no camera.
    map = mapView.getMap();
    if (map != null) {
      UiSettings uiSettings = map.getUiSettings();
      uiSettings.setZoomControlsEnabled(false);
      // Initialized before CameraUpdateFactory and BitmapDescriptorFactory are used, which depend
      // on it.
      MapsInitializer.initialize(activity);
      final Bundle arguments = getArguments();
      meeting = arguments.getParcelable("m");
      markMeeting();
      // Camera positions are kept per meeting id, so reopening the same meeting restores the
      // user's last pan and zoom.
      final CameraPosition mapCameraPosition = mapCameraPositionProvider.get(meeting.getId());
      if (mapCameraPosition == null) {
        final LatLng location = new LatLng(meeting.getPlaceLatitude(), meeting.getPlaceLongitude());
        final float zoom = 12;
        final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(location, zoom);
        map.animateCamera(cameraUpdate);
      } else {
        // The camera is moved only when it differs, and without animation, so a resume after
        // rotation puts the view back at once.
        if (!map.getCameraPosition().equals(mapCameraPosition)) {
          final CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(mapCameraPosition);
          map.moveCamera(cameraUpdate);
        }
      }
    }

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
      // Saved while the map still holds the user's position; nothing is saved if the map never
      // became available.
      mapCameraPositionProvider.set(meeting.getId(), map.getCameraPosition());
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
  public Loader<Bitmap> onCreateLoader(final int id, final Bundle args) {

    Loader<Bitmap> loader = new BaseLoader<Bitmap>(activity) {

      @Override
      public Bitmap loadInBackground() {

        MeetingMarkerBitmapsProvider meetingMarkerBitmapsProvider =
            MeetingMarkerBitmapsProvider.getInstance(activity);
        ParticipationIntentsProvider participationIntentsProvider =
            ParticipationIntentsProvider.getInstance(activity);
        AuthorizationInformationProvider authorizationInformationProvider =
            AuthorizationInformationProvider.getInstance(activity);
        int authorizedUserId = authorizationInformationProvider.getAuthorizedUserId();
        // A null lookup means the authorized user has no participation intent for this meeting,
        // which selects the other marker bitmap.
        boolean withParticipationIntent =
            participationIntentsProvider.getParticipationIntent(meeting.getId(), authorizedUserId)
            != null;
        Bitmap bitmap = meetingMarkerBitmapsProvider.get(meeting.getActivityId(),
                                                         withParticipationIntent);

        return bitmap;

      }

    };

    return loader;

  }

  @Override
  public void onLoadFinished(final Loader<Bitmap> loader, final Bitmap bitmap) {

    // Destroyed at once, so the next markMeeting creates a new loader and loads the bitmap again.
    // Each resume marks the meeting again, so the marker replaces the one added before.
    loaderManager.destroyLoader(MARKER_BITMAP_GETTING_LOADER_ID);
    map.clear();
    MarkerOptions markerOptions = new MarkerOptions();
    BitmapDescriptor markerBitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
    markerOptions.icon(markerBitmapDescriptor);
    LatLng location = new LatLng(meeting.getPlaceLatitude(), meeting.getPlaceLongitude());
    markerOptions.position(location);
    map.addMarker(markerOptions);

  }

  @Override
  public void onLoaderReset(final Loader<Bitmap> loader) {}

  /**
   * Called from onResume only after meeting is read, since the loader reads meeting in the
   * background.
   */
  private void markMeeting() {

    loaderManager.initLoader(MARKER_BITMAP_GETTING_LOADER_ID, null, this);

  }

}
