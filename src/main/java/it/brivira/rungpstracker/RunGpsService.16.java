package it.brivira.rungpstracker;
// Leftover of RunGpsService: repeats, in another form, of members RunGpsService.java holds. Out of the build.

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;
import it.brivira.rungpstracker.model.TrackerUtils;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class RunGpsService extends Service {

    private final static String logTag;
    // servizio di geolocalizzazione
    private com.google.android.gms.location.b_2 locationClient;
    private final static Handler mainHandler;
    // dislivello positivo complessivo
    private float accumulatedElevation = 0f;

    private final AtomicInteger retryCount = new AtomicInteger(0);
    private long lastSampleTime;

    // task che invia un campione di posizione con il relativo tempo trascorso e hr
    private class LocationUpdateTask implements Runnable {

        private final Location location;
        private final Double heartRate;
        private final long elapsedTime;

        // usare questo quando è disponibile un'elenco di campioni di hr
        public LocationUpdateTask(Location location, ArrayList<Double> heartRate, long elapsedTime) {
            this.location = location;
            // misurazioni hr
            this.heartRate = TrackerUtils.averageAltitude(heartRate, false);
            // A positive elapsedTime is taken as an elapsedRealtime timestamp and rebased to the
            // training start; zero or less means the sample is timed now. For example, start 10000
            // ms and sample 25000 ms store 15000 ms.
            if (elapsedTime > 0L) {
                // calcolo il tempo trascorso rispetto all'inizio
                this.elapsedTime = elapsedTime - appSettings.getTrainingIntervalStore().getStartTime();
            } else {
                this.elapsedTime = SystemClock.elapsedRealtime() - appSettings.getTrainingIntervalStore().getStartTime();
            }
        }

        // usare questo quando c'è una sola misurazione di hr
        public LocationUpdateTask(Location location, Double heartRate, long elapsedTime) {
            this.location = location;
            this.heartRate = heartRate;
            if (elapsedTime > 0L) {
                // calcolo il tempo trascorso rispetto all'inizio
                this.elapsedTime = elapsedTime - appSettings.getTrainingIntervalStore().getStartTime();
            } else {
                this.elapsedTime = SystemClock.elapsedRealtime() - appSettings.getTrainingIntervalStore().getStartTime();
            }
        }

        @Override
        public void run() {
            // The location, heart rate and elapsed time are fixed when the task is built, so later
            // changes to the live readings do not affect this sample.
            storeLocationSample(location, elapsedTime, heartRate);
        }
    }

}
