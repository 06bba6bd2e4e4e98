// Stand-in for the Google Maps SDK's CameraUpdate: a camera change, from the current position and the map's view, that GoogleMap applies.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;

import java.util.function.BiFunction;

public final class CameraUpdate {

    final BiFunction<CameraPosition, View, CameraPosition> move;

    CameraUpdate(BiFunction<CameraPosition, View, CameraPosition> move) {
        this.move = move;
    }
}
