/*
 * Checks the distance and unit-conversion helpers against known values.
 */
package com.ralratra.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DistanceUtilsTest {

    /**
     * The first case gives 111.19 km, which is 6371 km × π / 180, the arc of one degree on a
     * sphere of that radius.
     */
    @Test
    public void distanceIsInKilometres() {
        // One degree of longitude on the equator, and Moscow to Saint Petersburg.
        assertEquals(111.19, DistanceUtils.calculateDistance(0, 0, 0, 1), 0.01);
        assertEquals(634, DistanceUtils.calculateDistance(55.7558, 37.6173, 59.9343, 30.3351), 2);
        assertEquals(0, DistanceUtils.calculateDistance(55.75, 37.61, 55.75, 37.61), 1e-9);
    }

    @Test
    public void milesAndKilometresConvert() {
        // A mile is 1.609344 km, so 16.09344 km is 10 miles, and converting 7.5 there and back
        // returns 7.5.
        assertEquals(10, DistanceUtils.toMiles(16.09344), 1e-9);
        assertEquals(16.09344, DistanceUtils.toKilometers(10), 1e-9);
        assertEquals(7.5, DistanceUtils.toMiles(DistanceUtils.toKilometers(7.5)), 1e-9);
    }
}
