// Stand-in for Play services' LocationResult: the fix a location broadcast carries.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

public final class LocationResult {

    private static final String EXTRA_LOCATION = "com.google.android.gms.location.EXTRA_LOCATION_RESULT";

    private final Location location;

    private LocationResult(Location location) {
        this.location = location;
    }

    static Intent toIntent(Location location) {
        return new Intent().putExtra(EXTRA_LOCATION, location);
    }

    /** Returns null when the intent carries no fix. */
    public static LocationResult extractResult(Intent intent) {
        Location location = intent.getParcelableExtra(EXTRA_LOCATION);
        return location == null ? null : new LocationResult(location);
    }

    public Location getLastLocation() {
        return location;
    }
}
