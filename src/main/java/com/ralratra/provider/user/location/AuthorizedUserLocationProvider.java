/*
 * Keeps the most recent device location from the fused location API and passes each update to
 * registered listeners and to a broadcast aimed at LocationReceiver. The single instance is built
 * by getInstance, and the constructor prepares a high-accuracy one-minute request and a broadcast
 * PendingIntent. It then starts connecting the GoogleApiClient and registers itself with
 * CloseManager. Updates are requested only once onConnected reports a connection and Play services
 * are available. close removes both registrations, disconnects and drops the instance, so the next
 * getInstance builds a new one.
 */
package com.ralratra.provider.user.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.ralratra.helper.group.CloseManager;
import com.ralratra.mixin.Closeable;
import com.ralratra.receiver.LocationReceiver;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

/**
 * This class determines the most recent self location
 * @see android.location.Location
 * @see com.google.android.gms.location.LocationListener
 * @see com.google.android.gms.location.LocationRequest
 * @see com.google.android.gms.location.LocationServices
 * @see com.google.android.gms.common.api.GoogleApiClient
 * @see com.google.android.gms.common.ConnectionResult
 * @see com.google.android.gms.common.GooglePlayServicesUtil
 * @see com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks
 * @see com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener
 * @see com.ralratra.helper.group.CloseManager
 * @see com.ralratra.mixin.Closeable
 * @see com.ralratra.receiver.LocationReceiver
 */
public
class AuthorizedUserLocationProvider
    implements Closeable
    ,          GoogleApiClient.ConnectionCallbacks
    ,          GoogleApiClient.OnConnectionFailedListener
    ,          LocationListener
{
    // in-class constants
    private static final int LOCATION_REQUEST_INTERVAL = 60000;

    /**
     * Request code of the broadcast PendingIntent; with FLAG_CANCEL_CURRENT in the constructor, an
     * earlier PendingIntent for the same intent and code is cancelled before the new one is made.
     */
    private static final int LOCATION_INTENT_REQUEST_CODE = 14872;

    // in-class variables
    private static AuthorizedUserLocationProvider instance;

    private Context applicationContext;

    /**
     * Last fix passed to onLocationChanged; null until the first update arrives, and getLocation
     * returns it as is.
     */
    private Location location;

    private GoogleApiClient googleApiClient;

    private LocationRequest locationRequest;

    /**
     * Listeners are called in the order they were added; duplicates are allowed and each copy is
     * called, while remove drops only the first match.
     */
    private List<LocationListener> locationListeners;

    /**
     * Registered for updates next to this object; the same PendingIntent instance is passed to
     * removeLocationUpdates in close so that registration is dropped too.
     */
    private PendingIntent locationIntent;

    // in-class methods
    public
    static synchronized
    AuthorizedUserLocationProvider getInstance(Context callerApplicationContext)
    {
        // Only the first caller's context is used; contexts passed later are ignored until close
        // resets instance.
        if(instance == null)
        {
            instance = new AuthorizedUserLocationProvider(callerApplicationContext);
        }

        return instance;
    }

    public
    Location getLocation()
    {
        return location;
    }

    public
    void addLocationListener(LocationListener locationListener)
    {
        locationListeners.add(locationListener);
    }

    public
    void removeLocationListener(LocationListener locationListener)
    {
        locationListeners.remove(locationListener);
    }

    @Override
    public
    void onConnectionSuspended(int cause)
    {
    }

    @Override
    public
    void onConnectionFailed(ConnectionResult connectionResult)
    {
    }

    @Override
    public
    void onLocationChanged(Location locationUpdate)
    {
        location = locationUpdate;

        // Iterates over a copy so a listener that adds or removes listeners during its callback
        // does not cause a ConcurrentModificationException on locationListeners.
        for(LocationListener locationListener : new ArrayList<LocationListener> (locationListeners))
        {
            locationListener.onLocationChanged(locationUpdate);
        }
    }

    @Override
    public
    void onConnected(Bundle connectionHint)
    {
        int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(applicationContext);

        // Updates are requested only when Play services report SUCCESS; any other code leaves the
        // client connected with no updates flowing to this object or the broadcast.
        if(errorCode == ConnectionResult.SUCCESS)
        {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);

            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, locationIntent);
        }
    }

    @Override
    public
    void close()
    {
        // removeLocationUpdates needs a connected client, so both removals are skipped when not
        // connected, while disconnect runs either way.
        if(googleApiClient.isConnected())
        {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);

            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationIntent);
        }

        googleApiClient.disconnect();

        // Clearing the static reference makes the next getInstance construct, connect and register
        // a fresh provider.
        instance = null;
    }

    // in-class constructors
    private
    AuthorizedUserLocationProvider(Context callerApplicationContext)
    {
        // Keeps the application context rather than the caller's, so the long-lived singleton does
        // not hold on to an activity.
        applicationContext = callerApplicationContext.getApplicationContext();

        locationRequest = LocationRequest.create();

        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Both intervals are 60000 ms, so updates arrive about once a minute and, with the fastest
        // interval equal to it, not more often than that.
        locationRequest.setInterval(LOCATION_REQUEST_INTERVAL);

        locationRequest.setFastestInterval(LOCATION_REQUEST_INTERVAL);

        Intent intent = new Intent(applicationContext, LocationReceiver.class);

        locationIntent = PendingIntent.getBroadcast(applicationContext, LOCATION_INTENT_REQUEST_CODE, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        googleApiClient = new GoogleApiClient.Builder(applicationContext).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();

        // connect is asynchronous; updates are requested later from onConnected, not here.
        googleApiClient.connect();

        locationListeners = new ArrayList<LocationListener> ();

        CloseManager.getInstance().add(this);
    }
}
