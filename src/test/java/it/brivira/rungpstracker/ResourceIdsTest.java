/*
 * Looks up, through Robolectric's application resources, the entry names behind two ids taken from
 * AppResources. It then formats one string with two arguments, one plural for a count of 3, and
 * measures one array. A wrong or shifted id therefore fails with a name, text or length mismatch
 * instead of passing silently.
 */
package it.brivira.rungpstracker;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.brivira.rungpstracker.model.AppResources;

/** The numeric ids held in AppResources must name the resources res/values/public.xml pins. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    @Test
    public void pinnedIdsResolveToTheirNames() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertEquals("gps_disabled_title",
                res.getResourceEntryName(AppResources.StringResources.gps_disabled_title));
        assertEquals("speech_lap_progress",
                res.getResourceEntryName(AppResources.StringResources.speech_lap_progress));
        assertEquals("Lap 2 of 5",
                res.getString(AppResources.StringResources.speech_lap_progress, "2", "5"));
        // The count 3 picks the plural form, and the second 3 fills the number in the text.
        assertEquals("3 minutes",
                res.getQuantityString(AppResources.PluralResources.commonNumberOfMinutes, 3, 3));
        assertEquals(7, res.getStringArray(
                AppResources.ArrayResources.trainings_interval_rhythm_values).length);
    }
}
