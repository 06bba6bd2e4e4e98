/*
 * Handles location broadcasts and uses the last fix in each batch in two ways. It stores the fix
 * against a location-record request whose time window covers the current time, then persists the
 * recorded locations unless the app session is resumed. It also uploads the fix on a background
 * thread when the fix has moved far enough from the last uploaded position, or when location
 * sharing is enabled and the nearest meeting is close in time. onReceive must set authorizedUserId
 * and uploadStateProvider before the private checks and the upload thread read them.
 */
package com.ralratra.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.support.v4.util.Pair;

import com.ralratra.R;
import com.ralratra.helper.location.LocationRecordRequestsDeterminer;
import com.ralratra.helper.meeting.NearestMeetingDeterminer;
import com.ralratra.helper.web.HttpRequestHelper;
import com.ralratra.primaryObject.Meeting;
import com.ralratra.provider.AuthorizationInformationProvider;
import com.ralratra.provider.appSessionResumption.AppSessionResumptionInformationProvider;
import com.ralratra.provider.user.location.RecordedLocationsProvider;
import com.ralratra.provider.web.UploadStateProvider;
import com.ralratra.util.DistanceUtils;
import com.ralratra.util.TimeUtils;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationReceiver extends BroadcastReceiver {

    /**
     * Set at the start of every handled broadcast; isLocationSharingEnabled formats it into the
     * preference file name, so it must be assigned first.
     */
    private int authorizedUserId;
    /**
     * Assigned in onReceive and then read by isPeriodicLocationUpdateNeeded and by the upload
     * thread, which also writes the new position into it.
     */
    private UploadStateProvider uploadStateProvider;

    @Override
    public void onReceive(Context context, Intent intent) {
        LocationResult locationResult = LocationResult.extractResult(intent);
        // An intent that carries no location result is ignored completely, so an ordered broadcast
        // is not aborted in that case either.
        if (locationResult != null) {
            AuthorizationInformationProvider authorizationInformationProvider = AuthorizationInformationProvider.getInstance(context);
            authorizedUserId = authorizationInformationProvider.getAuthorizedUserId();
            final String authorizationToken = authorizationInformationProvider.getAuthorizationToken();

            uploadStateProvider = UploadStateProvider.getInstance(context);

            // Only the most recent fix of the batch is used; earlier fixes in the same result are
            // dropped.
            Location location = locationResult.getLastLocation();
            final LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

            RecordedLocationsProvider recordedLocationsProvider = RecordedLocationsProvider.getInstance(context);

            // Taken once so that the window check and the uploaded c_u_t parameter use the same
            // timestamp.
            final int currentSecondsUtc = TimeUtils.currentSecondsUTC();

            LocationRecordRequestsDeterminer locationRecordRequestsDeterminer = new LocationRecordRequestsDeterminer(context);

            // Record the location for the first request whose 20-minute window contains the current time
            for (int locationRecordStartTime: locationRecordRequestsDeterminer.determine()) {
                // Both bounds are inclusive: for a request starting at 1000 the fix is stored when
                // the current second is anywhere from 1000 to 2200, and break keeps it to a single
                // request.
                if (currentSecondsUtc >= locationRecordStartTime && currentSecondsUtc <= locationRecordStartTime + 1200L) {
                    recordedLocationsProvider.add(locationRecordStartTime, latLng);
                    break;
                }
            }

            final AppSessionResumptionInformationProvider appSessionResumptionInformationProvider = AppSessionResumptionInformationProvider.getInstance(context);
            // While the session counts as resumed, additions are not persisted here.
            if (!appSessionResumptionInformationProvider.isResumed()) {
                recordedLocationsProvider.persist();
            }

            // Because of short-circuiting, the sharing preference and meeting lookup are evaluated
            // only when the distance test fails.
            if (isPeriodicLocationUpdateNeeded(latLng) || (isLocationSharingEnabled(context) && isLocationSharingNeeded(context))) {
                (new Thread() {
                    public void run() {
                        List<Pair<String, String>> urlParameters = new ArrayList<>();

                        urlParameters.add(new Pair("a_u_i", "" + authorizedUserId));
                        urlParameters.add(new Pair("a_t", authorizationToken));
                        urlParameters.add(new Pair("u_l_lat", "" + latLng.latitude));
                        urlParameters.add(new Pair("u_l_long", "" + latLng.longitude));
                        urlParameters.add(new Pair("c_u_t", "" + currentSecondsUtc));

                        // A null response leaves the last uploaded position unchanged, so the
                        // distance test keeps comparing against the older upload.
                        JSONObject jsonObject = (new HttpRequestHelper()).makeHttpRequest("set_user_location.php", "GET", urlParameters);
                        if (jsonObject != null) {
                            try {
                                int serverResponseCode = jsonObject.getInt("s_r_c");
                                // Only response code 0 records this fix as the last uploaded
                                // position; any other code leaves the stored position unchanged.
                                if (serverResponseCode == 0) {
                                    uploadStateProvider.setLastUploadedLocationLatitude(latLng.latitude);
                                    uploadStateProvider.setLastUploadedLocationLongitude(latLng.longitude);

                                    if (!appSessionResumptionInformationProvider.isResumed()) {
                                        uploadStateProvider.persist();
                                    }
                                }
                            } catch (JSONException e) {
                                // A response without an integer s_r_c is logged and the upload
                                // state is left as it was.
                                e.printStackTrace();
                            }
                        }
                    }
                }).start();
            }

            // Stops the ordered broadcast from reaching lower-priority receivers; for a normal
            // broadcast this is skipped.
            if (isOrderedBroadcast()) {
                abortBroadcast();
            }
        }
    }

    /**
     * True when DistanceUtils reports more than 40 between this fix and the last uploaded
     * coordinates.
     */
    private boolean isPeriodicLocationUpdateNeeded(LatLng latLng) {
        return (DistanceUtils.calculateDistance(latLng.latitude, latLng.longitude, uploadStateProvider.getLastUploadedLocationLatitude(), uploadStateProvider.getLastUploadedLocationLongitude()) > 40.0);
    }

    private boolean isLocationSharingEnabled(Context context) {
        // The file name is formatted with the user id, so each user reads their own sharing
        // setting.
        String prefFileName = String.format(context.getString(R.string.pref_file_name), authorizedUserId);
        final Resources resources = context.getResources();
        SharedPreferences meetingInformationPreferences = context.getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
        // When the key is absent, the default comes from a boolean resource.
        return meetingInformationPreferences.getBoolean(context.getString(R.string.share_location), resources.getBoolean(R.bool.default_share_location));
    }

    /**
     * Returns false when there is no nearest meeting; with a meeting starting at 10000 it returns
     * true for current seconds from 7600 through 11200 inclusive.
     */
    private boolean isLocationSharingNeeded(Context context) {
        boolean result = false;

        NearestMeetingDeterminer nearestMeetingDeterminer = new NearestMeetingDeterminer(context);
        Meeting nearestMeeting = nearestMeetingDeterminer.determine();
        if (nearestMeeting != null) {
            int currentSecondsUtc = TimeUtils.currentSecondsUTC();
            int meetingStartTime = nearestMeeting.getStartTime();
            // Share from 40 minutes before until 20 minutes after the meeting start
            if (currentSecondsUtc >= meetingStartTime - 2400 && currentSecondsUtc <= meetingStartTime + 1200) {
                result = true;
            }
        }

        return result;
    }
}
