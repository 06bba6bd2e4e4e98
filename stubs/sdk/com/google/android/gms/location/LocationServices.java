// Stand-in for Play services' LocationServices: the location API of a device whose position a caller sets.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {

    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }

    /** Sets the device's position (null: none); each position set is delivered to every registered request. */
    public static void setLocation(Location location) {
        FusedLocationApi.setLocation(location);
    }
}
