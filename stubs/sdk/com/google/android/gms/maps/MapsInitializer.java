// Stand-in for the Google Maps SDK's MapsInitializer: the stand-in maps need no initializing.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static void initialize(Context context) {
    }
}
