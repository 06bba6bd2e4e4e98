// Stand-in for the Google Maps SDK's CameraUpdateFactory: makes the camera updates the app asks for, fitting bounds in Web Mercator.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Each factory returns a function of the current camera and the map view. The bounds fit converts
 * the padded size from px to dp and compares it with 256 dp tiles along longitude and Mercator
 * latitude. It then takes the smaller zoom, capped at 21.
 */
public final class CameraUpdateFactory {

    private static final double MAX_ZOOM = 21;
    private static final double TILE_SIZE_DP = 256;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate((from, view) -> position);
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate((from, view) -> new CameraPosition(latLng, zoom, from.tilt, from.bearing));
    }

    /** Centres the bounds and takes the largest zoom that fits them, padded, in the laid-out map. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate((from, view) -> {
            float density = view.getResources().getDisplayMetrics().density;
            double width = (view.getWidth() - 2 * padding) / density;
            double height = (view.getHeight() - 2 * padding) / density;
            if (width <= 0 || height <= 0) {
                throw new IllegalStateException("Map size can't be 0: the map view has not been laid out");
            }
            LatLng sw = bounds.southwest;
            LatLng ne = bounds.northeast;
            double lngFraction = (ne.longitude - sw.longitude) / 360;
            double latFraction = (mercatorY(ne.latitude) - mercatorY(sw.latitude)) / (2 * Math.PI);
            double zoom = Math.min(MAX_ZOOM, Math.min(log2(width / TILE_SIZE_DP / lngFraction),
                    log2(height / TILE_SIZE_DP / latFraction)));
            LatLng center = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
            return new CameraPosition(center, (float) zoom, 0, 0);
        });
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return Math.log((1 + sin) / (1 - sin)) / 2;
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
