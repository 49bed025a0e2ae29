/*
 * Declares an Android Service subclass that only holds state for a location-tracking session:
 * speed values, location flags and timing, settings and session objects, four Runnable fields and
 * an ANT+ device-state receiver. It defines no methods, so nothing here reads or changes these
 * fields.
 */
package it.brivira.rungpstracker;
// Leftover of RunGpsService: repeats, in another form, of members RunGpsService.java holds. Out of the build.

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import it.brivira.rungpstracker.model.SessionManager;
import it.brivira.rungpstracker.model.TrackerUtils;
import it.brivira.rungpstracker.model2.AppPreferences;
import it.brivira.rungpstracker.model2.ExtraSettings;
import it.brivira.rungpstracker.model2.RunningData;
import it.brivira.rungpstracker.model.data.TrackSummary;
import it.brivira.rungpstracker.model.data.Training;
import it.brivira.rungpstracker.model2.TrainingInterval;
import it.brivira.rungpstracker.utils.NotificationHelper;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class RunGpsService extends Service {

    private static final String logTag;

	private int currentMode;

	private NotificationHelper notificationHelper;

	private com.google.android.gms.location.b_2 locationProvider;

	/**
	 * Taken from AppSettings.getInstance() when the field initializer runs at construction; the
	 * final reference cannot be replaced later.
	 */
	private final AppSettings appSettings = AppSettings.getInstance();

	/**
	 * Both speeds start at 0.0F, so any read before a location arrives sees zero.
	 */
	private float averageSpeed = 0.0F;

	private float currentSpeed = 0.0F;

	/**
	 * These three flags all start false.
	 */
	private boolean started = false;

	private boolean firstLocationReceived = false;

	private boolean locationReceived = false;

	private final boolean hasBarometer;

	private long lastLocationTime;

	private TrackSummary trackSummary;

	/**
	 * The final reference never changes, so the flag is set in place, and its get and set are
	 * atomic across threads.
	 */
	private final AtomicBoolean stopping;

	private Training activeTraining;

	private SessionManager sessionManager;

	private final Runnable updateRunnable;

	private final Runnable saveRunnable;

	private final Runnable gpsCheckRunnable;

	private final Runnable sensorCheckRunnable;

	/**
	 * Callback interface from the ANT+ plugin library for device state changes.
	 */
	private final AntPluginPcc.IDeviceStateChangeReceiver deviceStateChangeReceiver;	

	private AppPreferences activity;
	
	
	
}
