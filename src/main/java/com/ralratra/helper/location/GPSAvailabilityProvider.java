/*
 * Reports whether location can be obtained, counting either the GPS provider or the network
 * provider as enough.
 */
package com.ralratra.helper.location;

import android.content.Context;
import android.location.LocationManager;

public class GPSAvailabilityProvider {
    private LocationManager locationManager;

    public GPSAvailabilityProvider(Context context) {
        locationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean isGPSAvailable() {
        // Short-circuits: the network provider is queried only when GPS is disabled.
        boolean result =
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return result;
    }
}
