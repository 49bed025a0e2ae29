/*
 * An Android Service that holds a settings object and a calorie total starting at zero, with an
 * inner Runnable that syncs those settings against the application context.
 */
package it.brivira.rungpstracker;
// Leftover of RunGpsService: repeats, in another form, of members RunGpsService.java holds. Out of the build.

import android.app.Service;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import java.text.DecimalFormat;
import java.util.HashMap;

import it.brivira.rungpstracker.model.TrackerUtils;
import it.brivira.rungpstracker.model2.ExtraSettings;
import it.brivira.rungpstracker.model2.TrainingInterval;
import it.brivira.rungpstracker.model2.WorkoutRecords;

public class RunGpsService extends Service{

    private static final String logTag;
    private com.google.android.gms.location.d_2 locationClient;
    private final AppSettings appSettings = AppSettings.getInstance();
    private double calories = 0.0;

    /**
     * Non-static inner class, so run() can reach the enclosing service's appSettings field and
     * context.
     */
    private class SettingsSyncTask implements Runnable {
        @Override
        public void run() {
            // Passes the application context instead of the service itself, so the sync gets a
            // context that lasts as long as the app.
            RunGpsService.this.appSettings.sync(RunGpsService.this.getApplicationContext());
        }
    }
}
