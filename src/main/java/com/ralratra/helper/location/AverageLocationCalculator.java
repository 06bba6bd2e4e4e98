/*
 * Averages a list of coordinates into one point by taking the arithmetic mean of the latitudes and
 * of the longitudes separately.
 */
package com.ralratra.helper.location;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class AverageLocationCalculator {
    private List<LatLng> locations;

    public AverageLocationCalculator(List<LatLng> locations) {
        this.locations = locations;
    }

    public LatLng calculate() {
        // An empty list would yield NaN from 0.0 / 0, so it is rejected instead.
        if (locations.isEmpty()) {
            throw new IllegalStateException();
        }

        double latitudeSum = 0.0;
        double longitudeSum = 0.0;

        for (LatLng location : locations) {
            latitudeSum += location.latitude;
            longitudeSum += location.longitude;
        }

        int locationsCount = locations.size();

        // For (10, 20) and (20, 40) the sums are 30 and 60, and dividing by 2 gives (15, 30).
        return new LatLng(latitudeSum / locationsCount, longitudeSum / locationsCount);
    }
}
