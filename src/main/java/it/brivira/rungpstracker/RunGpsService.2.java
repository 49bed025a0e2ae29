/*
 * Holds the state of an Android background Service: a list of recent Location fixes, and
 * timestamps for the latest position, the latest location, the current time and the last cadence
 * update. It also keeps two notification indices, a location priority and an atomic flag for a
 * Bluetooth scan, next to a location client and a location callback. Its static fields give one
 * log tag and one Handler that every instance shares.
 */
package it.brivira.rungpstracker;
// Leftover of RunGpsService: repeats, in another form, of members RunGpsService.java holds. Out of the build.

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.media.ToneGenerator;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusBikeSpdCadCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;
import it.brivira.rungpstracker.exception.BillingHelper;
import it.brivira.rungpstracker.exception.BillingResult;
import it.brivira.rungpstracker.exception.Inventory;
import it.brivira.rungpstracker.exception.Purchase;
import it.brivira.rungpstracker.model.SpeedTracker;
import it.brivira.rungpstracker.model.TrackerUtils;
import it.brivira.rungpstracker.model2.AppPreferences;
import it.brivira.rungpstracker.model2.ExtraSettings;
import it.brivira.rungpstracker.model2.LapInterval;
import it.brivira.rungpstracker.model2.LastLocationCache;
import it.brivira.rungpstracker.model2.PrePostActivityInterval;
import it.brivira.rungpstracker.model2.ProfileSettings;
import it.brivira.rungpstracker.model2.TrainingDetails;
import it.brivira.rungpstracker.model2.TrainingInterval;
import it.brivira.rungpstracker.model2.WorkoutRepetition;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Classe helper per gestire l'attivita' in esecuzione, posizioni, notifiche vocali e salvataggio su database
 */
public class RunGpsService extends Service
{
    /**
     * Log TAG
     */
    private static final String logTag;
    
    /**
     * Being static, this single Handler is shared by every instance of the service for as long as
     * the class stays loaded.
     */
    private static final Handler mainHandler;
    
    /**
     * Preferenze dell'applicazione
     */
    private AppPreferences activity;
    
    /**
     * Unlike locations, this field is not final, so it can be replaced or set to null after
     * construction.
     */
    private com.google.android.gms.location.b_2 locationClient;
    
    private com.google.android.gms.location.d_2 locationCallback;
    
    /**
     * Starts at -1, a value no list or array index can take, so any real index, 0 included,
     * differs from it.
     */
    private int lastDistanceNotifyIndex = -1;
    
    /**
     * Uses the same -1 start as lastDistanceNotifyIndex but is a separate counter.
     */
    private int lastTimeNotifyIndex = -1;
    
    /**
     * Unlike the two indices above, this starts at 1 rather than -1.
     */
    private int locationPriority = 1;
    
    /**
     * Lista delle ultime location salvate
     */
    private final ArrayList<Location> locations = new ArrayList<>();
    
    /**
     * Package-private, like lastLocationTime and currentTime, so any class in
     * it.brivira.rungpstracker can read or write it directly.
     */
    long lastPositionTime = 0L;
    
    /**
     * Tempo dell'ultima posizione ricevuta
     */
    long lastLocationTime = 0L;
    
    /**
     * Starts at 0, the same as the two timestamps above it, until something assigns it.
     */
    long currentTime = 0L;
    
    /**
     * Timestamp dell'ultimo update cadenza ant plus
     */
    private long lastCadenceTime;
    
    /**
     * Flag per la scansione bluetooth
     */
    private AtomicBoolean bleScanning;
}
