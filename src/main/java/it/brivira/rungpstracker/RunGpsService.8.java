/*
 * Declares an Android Service subclass whose fields hold per-run values (times, accumulated
 * distance and calories, a training id, preferences and a location client), with no methods acting
 * on them here.
 */
package it.brivira.rungpstracker;
// Leftover of RunGpsService: repeats, in another form, of members RunGpsService.java holds. Out of the build.

import android.app.Service;
import android.content.ContentResolver;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.ab;
import android.text.TextUtils;
import android.util.Log;
import it.brivira.rungpstracker.exception.BillingHelper;
import it.brivira.rungpstracker.model.TrackerUtils;
import it.brivira.rungpstracker.model2.AppPreferences;
import it.brivira.rungpstracker.model2.ExtraSettings;
import it.brivira.rungpstracker.model2.ProfileSettings;
import it.brivira.rungpstracker.model2.TrainingInterval;
import it.brivira.rungpstracker.model2.WorkoutRecords;
import it.brivira.rungpstracker.utils.NotificationHelper;
import java.text.DecimalFormat;
import java.util.concurrent.atomic.AtomicBoolean;

public class RunGpsService extends Service {

    private static final String logTag;

    /**
     * These four counters begin at zero, so a new service instance starts with nothing
     * accumulated.
     */
    private long startTime = 0;
    private float distance = 0;
    private double calories = 0;
    private long lastPositionTime = 0;
    /**
     * Begins at -1, unlike the zeroed fields above.
     */
    private long executedTrainingId = -1;

    /**
     * Without an initializer, Java defaults this long to 0.
     */
    private long lastAnnounceTime;
    private AppPreferences activity;

    private com.google.android.gms.location.d_2 locationClient;

}
