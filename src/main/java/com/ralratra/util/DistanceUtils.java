package com.ralratra.util;

/**
 * Distances are in kilometres unless a method says otherwise.
 */
public final class DistanceUtils {
    private static final double EARTH_RADIUS_IN_KILOMETERS = 6371.0;
    private static final double KILOMETERS_IN_MILE = 1.609344;

    /**
     * Great-circle distance between two points given in degrees, by the haversine formula.
     */
    public static double calculateDistance(double latitude1, double longitude1, double latitude2,
                                           double longitude2) {
        double latitudeDelta = Math.toRadians(latitude2 - latitude1);
        double longitudeDelta = Math.toRadians(longitude2 - longitude1);
        double a = Math.pow(Math.sin(latitudeDelta / 2), 2)
                + Math.cos(Math.toRadians(latitude1)) * Math.cos(Math.toRadians(latitude2))
                * Math.pow(Math.sin(longitudeDelta / 2), 2);

        return 2 * EARTH_RADIUS_IN_KILOMETERS * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }

    public static double toMiles(double kilometers) {
        return kilometers / KILOMETERS_IN_MILE;
    }

    public static double toKilometers(double miles) {
        return miles * KILOMETERS_IN_MILE;
    }

    private DistanceUtils() {}
}
