/*
 * Drives the RecordManager instance from getInstance through a reset, a series of record checks
 * and the text lines built from the results; each check method returns whether the value became
 * the new best.
 */
package it.brivira.rungpstracker.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Personal bests: only a strictly better value is kept, and the record lines show it. */
@RunWith(RobolectricTestRunner.class)
public class RecordManagerTest {

    @Test
    public void recordChecksKeepTheBestAndListIt() {
        RecordManager records = RecordManager.getInstance();
        // Resetting first keeps any state already in the instance from affecting the checks; after
        // the reset getRecords gives null.
        records.resetRecords();
        assertNull(records.getRecords());

        Date first = new Date(1000L);
        assertTrue(records.checkDistanceRecord(5230f, first));
        // An equal distance is not a record, so 5230 at a later date leaves the stored date at
        // 1000.
        assertFalse(records.checkDistanceRecord(5230f, new Date(2000L)));
        assertFalse(records.checkDistanceRecord(4000f, new Date(3000L)));
        assertTrue(records.checkDurationRecord(3725000L, first));
        assertTrue(records.checkSpeedRecord(2.5f, first));
        assertTrue(records.checkCaloriesRecord(410, first));
        // Zero steps are not accepted as a record.
        assertFalse(records.checkStepsRecord(0, first));

        assertEquals(5230f, records.getRecords().getMaxDistance(), 0f);
        assertEquals(1000L, records.getRecords().getMaxDistanceDate());

        Context context = RuntimeEnvironment.getApplication();
        List<String> lines = records.getRecordLabels(context, 0, false, true);
        // 3725000 ms gives 1h 02m 05s, and 2.5 m/s gives 1000 / 2.5 = 400 s per km, shown as 06:40
        // min/km and 9 km/h.
        assertEquals("Distance record 5.23 km", lines.get(0));
        assertEquals("Time record 1h 02m 05s", lines.get(1));
        assertEquals("Calories record 410", lines.get(2));
        assertEquals("Pace record 06:40 min/km (9 km/h)", lines.get(3));
        assertEquals(lines.get(0), records.getRecordLabel(7, context, 0, false, true));

        records.resetRecords();
        // With the records cleared, the distance line shows a dash in place of a value.
        assertEquals("Distance record -", records.getRecordLabels(context, 0, false, false).get(0));
    }
}
