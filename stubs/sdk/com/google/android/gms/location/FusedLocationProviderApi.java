// Stand-in for Play services' fused location API: hands the device position a caller sets, later on the main thread, to each listener and PendingIntent registered through a client while it is connected.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one client per receiver, so registering a receiver again replaces its client. Each fix is
 * posted, then dropped if by then the receiver was removed or its client disconnected.
 */
public final class FusedLocationProviderApi {

    /** Each registered LocationListener or PendingIntent, with the client it was registered through. */
    private final Map<Object, GoogleApiClient> requests = new ConcurrentHashMap<Object, GoogleApiClient>();
    private volatile Location location;

    FusedLocationProviderApi() {
    }

    /**
     * The request is ignored here, unlike Play services, which honours its priority and intervals.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        register(listener, client);
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent intent) {
        register(intent, client);
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        requests.remove(listener);
    }

    public void removeLocationUpdates(GoogleApiClient client, PendingIntent intent) {
        requests.remove(intent);
    }

    void setLocation(Location location) {
        this.location = location;
        if (location != null) {
            for (Object receiver : requests.keySet()) {
                deliver(receiver, location);
            }
        }
    }

    private void register(Object receiver, GoogleApiClient client) {
        requests.put(receiver, client);
        Location current = location;
        if (current != null) {
            deliver(receiver, current);
        }
    }

    private void deliver(final Object receiver, final Location fix) {
        new Handler(Looper.getMainLooper()).post(() -> {
            GoogleApiClient client = requests.get(receiver);
            if (client == null || !client.isConnected()) {
                return;
            }
            if (receiver instanceof LocationListener) {
                ((LocationListener) receiver).onLocationChanged(fix);
            } else {
                try {
                    ((PendingIntent) receiver).send(client.getContext(), 0, LocationResult.toIntent(fix));
                } catch (PendingIntent.CanceledException e) {
                    requests.remove(receiver);
                }
            }
        });
    }
}
