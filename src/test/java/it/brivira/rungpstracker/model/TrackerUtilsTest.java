/*
 * Checks the static conversions and formats of TrackerUtils against hand-worked values, with
 * tolerances sized to float rounding.
 */
package it.brivira.rungpstracker.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Unit conversions and the duration, pace and number formats shown on screen and spoken. */
@RunWith(RobolectricTestRunner.class)
public class TrackerUtilsTest {

    @Test
    public void conversions() {
        assertEquals(1f, TrackerUtils.metersToMiles(1609.344f), 1e-6f);
        assertEquals(1609.344f, TrackerUtils.milesToMeters(1f), 1e-3f);
        assertEquals(9f, TrackerUtils.metersPerSecondToKmh(2.5f), 1e-5f);
        // A pace is seconds per km: 1000 / 2.5 m/s = 400 s, while a speed of zero gives 0 rather
        // than infinity.
        assertEquals(400f, TrackerUtils.paceSecPerKm(2.5f), 1e-3f);
        assertEquals(402.3f, TrackerUtils.paceSecPerMile(4f), 0.1f);
        assertEquals(0f, TrackerUtils.paceSecPerKm(0f), 0f);
        // 12 events over 240000 ms, which is four minutes, give 3 per minute.
        assertEquals(3f, TrackerUtils.ratePerMinute(12, 240000L), 1e-6f);
    }

    @Test
    public void timeAndNumberFormats() {
        assertEquals("1:02:05", TrackerUtils.formatDuration(3725000L));
        assertEquals("06:40", TrackerUtils.formatDuration(400000L));
        // 90061000 ms is one day plus 1:01:01, so whole days get their own prefix.
        assertEquals("1d 1:01:01", TrackerUtils.formatDuration(90061000L));
        assertEquals("1h 02m 05s", TrackerUtils.formatElapsed(3725000L, false));
        // 59995 ms rounded to two decimals becomes a full minute, 01m 00.00s.
        assertEquals("01m 00.00s", TrackerUtils.formatElapsed(59995L, true));
        assertEquals("00m 00.50s", TrackerUtils.formatElapsed(500L, true));
        assertEquals("5.23", TrackerUtils.formatDecimal(5.2304, false));
        assertEquals("1.0", TrackerUtils.formatDecimal(1.0, true));
        assertEquals(600000L, TrackerUtils.rhythmIntervalMillis(6));
    }
}
