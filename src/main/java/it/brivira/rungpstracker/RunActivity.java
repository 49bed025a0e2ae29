package it.brivira.rungpstracker;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import it.brivira.rungpstracker.model2.AppPreferences;
import it.brivira.rungpstracker.utils.AppUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Activity base per la corsa: gestione sensori, dialog di conferma stop/pausa/fine giro
 * e download del manuale utente.
 */
public class RunActivity extends BaseRunGpsActivity {

    private static final String logTag = "it.brivira.rungpstracker.b";


    // gestore preferenze utente
    AppPreferences controller = null;


    // booleani di supporto
    boolean landscape;

    // booleani per stato delle icone dei sensori
  private boolean heartRateRed;
    private boolean cadenceRed;



    private DialogFragment stopDialog = null;

    private DialogFragment pauseDialog = null;

    private DialogFragment endLapDialog = null;

    // timestamp di apertura del dialog di fine giro
    private long lapStartTime = 0;


    // oggetto gestione posticipata chiusura dialog
    private static final Handler handler = new Handler();

    // task chiusura conferma stop
    private final Runnable stopTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // The timeout path only dismisses the dialog. There is no pending callback to remove,
            // because this one is the one running.
            Log.d(logTag, "chiudo dialog conferma chiusura dopo timeout");
            dismissStopConfirm();
        }
    };

    // task chiusura conferma pause
    private final Runnable pauseTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(logTag, "chiudo dialog conferma pausa dopo timeout");
            dismissPauseConfirm();
        }
    };

    // task chiusura conferma end lap attuale
    private final Runnable endLapTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(logTag, "chiudo dialog conferma end lap dopo timeout");
            dismissEndLapConfirm();
        }
    };


    // gestione notifiche connessione sensori
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.d(logTag, "gatt update receiver, action: " + action);
            // These actions must stay identical to the ones in createSensorFilter. Any change in
            // connection state only invalidates the menu, so updateSensorMenuIcons can redraw the
            // icons.
            if ("it.brivira.rungpstracker.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)
                    || "it.brivira.rungpstracker.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)
                    || "it.brivira.rungpstracker.antplus.ACTION_ANT_PLUS_CONNECTED".equals(action)
                    || "it.brivira.rungpstracker.antplus.ACTION_ANT_PLUS_DISCONNECTED".equals(action)) {

                // invalido le icone nel menu
                Log.d(logTag, "stato connessione cardiofrequenzimetro cambiato, invalido options menu");
                RunActivity.this.supportInvalidateOptionsMenu();
            }
        }
    };


    /**
     * Chiamato alla creazione dell'activity, costruisce il gestore preferenze e carica le preferenze
     * @param savedInstanceState bundle contenente informazioni su chiusura precedente
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // inizializzo booleani
        heartRateRed = false;
        cadenceRed = false;


        // costruisco controller
        controller = new AppPreferences(this);

        // carico le preferenze
        controller.loadUserContentGiven();
        // The map type must be loaded before getMapType is read to set the selected map type.
        controller.loadMapType();
        settings.setSelectedMapType(controller.getMapType());
        lapStartTime = 0;
    }


    /**
     * Override resume per registrare il receiver per le notifiche di connessione dei sensori
     * e aggiornare le icone dei sensori.
     */
    @Override
    protected void onResume() {
        Log.d(logTag, "onResume");
        super.onResume();
        // registro il BroadcastReceiver per le notifiche di connessione sensori
        LocalBroadcastManager.getInstance(this).registerReceiver(gattReceiver,
                createSensorFilter());

        // leggo stato sensori
        updateSensorIcons();

    }


    /**
     * Override su pausa, deregistra il receiver
     */
    @Override
    protected void onPause() {
        Log.d(logTag, "onPause");
        super.onPause();

        // deregistro il receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattReceiver);
    }


    /**
     * Chiamato quando l'activity si avvia
     */
    @Override
    protected void onStart() {
        Log.d(logTag, "onStart");
        super.onStart();
    }


    /**
     * Chiamato quando l'activity cessa di essere visibile
     */
    @Override
    protected void onStop() {
        Log.d(logTag, "onStop");
        super.onStop();
    }


    /**
     * Chiamato alla distruzione dell'activity, rilascia il gestore preferenze.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(logTag, "onDestroy");

        // rilascio controller
        if (controller != null) {
            // The controller is set to null after release, so later calls such as openMusicPlayer
            // skip the stored preferences and fall back to the system selector.
            controller.release();
            controller = null;
        }

    }


    /**
     * Su click del menu delle opzioni, apre l'activity corrispondente.
     * @param item click su menu contestuale
     * @return true se riconosciuto
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int itemId = item.getItemId();

        // setting
        if (itemId == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            return true;
        }

        // Cadenzimetro
        if (itemId == R.id.action_cadence_sensor) {

            Log.d(logTag, "cadence sensor click");

            // cerco il sensore trovato
            if (service != null) {

                if (service.isBleCadenceConnected()) {

                    // abilito la bt
                    // recupero l'adattatore
                    BluetoothAdapter mBluetoothAdapter = service.getBluetoothAdapter();
                    // A BLE sensor is already connected but Bluetooth is off or missing, so the
                    // user is asked to enable it instead of opening the management screen.
                    if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                        // Ensures Bluetooth is available on the device and it is enabled. If not,
                        // displays a dialog requesting user permission to enable Bluetooth.
                        final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        // Request code 1017 is used for cadence here and in
                        // chooseCadenceSensorType. Keep the two in step so results can be told
                        // apart from heart rate (1008).
                        startActivityForResult(enableBtIntent, 1017);
                    } else {

                        Intent intent = new Intent(this, ManageBleCadenceSensorActivity.class);
                        startActivity(intent);
                    }


                    return true;

                } else if (service.isAntCadenceConnected()) {
                    Intent intent = new Intent(this, ManageAntCadenceSensorActivity.class);
                    startActivity(intent);
                    return true;
                }
            }

            // farò partire un'activity di configurazione del sensore, per una nuova connessione
            // se il supporto ble è disponibile lo posso fare, altrimenti fallback su ant
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

                if (settings.isBleAvailable()) {
                    // mostro un dialog per scegliere ble o ant+
                    AppUtils.showDialogSafely(new CadenceTypeDialog(),
                            getString(R.string.choose_cadence_sensor_typology), RunActivity.this);
                } else {
                    // fallback ant+
                    Log.d(logTag, "supporto hw ble non disponibile, apro schermata ant+");
                    Intent intent = new Intent(this, ManageAntCadenceSensorActivity.class);
                    startActivity(intent);
                }

            } else {
                Log.d(logTag, "versione di android troppo vecchia, cadenzimetro non supportato");
                AppUtils.showToast(this, getString(R.string.unsupported_heart_rate_monitor), Toast.LENGTH_LONG);
            }

            return true;
        }

        // Risposta ai click su heart rate monitor
        if (itemId == R.id.action_heart_rate_monitor) {

            Log.d(logTag, "heart rate monitor click");

            // cerco il sensore trovato
            if (service != null) {

                if (service.isBleHeartRateConnected()) {

                    // abilito la bt
                    // recupero l'adattatore
                    BluetoothAdapter mBluetoothAdapter = service.getBluetoothAdapter();
                    if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                        // Ensures Bluetooth is available on the device and it is enabled. If not,
                        // displays a dialog requesting user permission to enable Bluetooth.
                        final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        // Request code 1008 is shared with chooseHeartRateSensorType for the heart
                        // rate monitor.
                        startActivityForResult(enableBtIntent, 1008);
                    } else {
                        Intent intent = new Intent(this, ManageBluetoothLEActivity.class);
                        startActivity(intent);
                    }


                    return true;

                } else if (service.isAntHeartRateConnected()) {
                    Intent intent = new Intent(this, ManageAntPlusActivity.class);
                    startActivity(intent);
                    return true;
                }
            }

            // farò partire un'activity di configurazione del sensore, per una nuova connessione
            // se il supporto ble è disponibile lo posso fare, altrimenti fallback su ant
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

                if (settings.isBleAvailable()) {
                    // mostro un dialog per scegliere ble o ant+
                    AppUtils.showDialogSafely(new HeartRateTypeDialog(),
                            getString(R.string.choose_heart_rate_monitor_typology), RunActivity.this);
                } else {
                    // fallback ant+
                    Log.d(logTag, "supporto hw ble non disponibile, apro schermata ant+");
                    Intent intent = new Intent(this, ManageAntPlusActivity.class);
                    startActivity(intent);
                }

            } else {
                Log.d(logTag, "versione di android troppo vecchia, cardiofrequenzimetro non supportato");
                AppUtils.showToast(this, getString(R.string.unsupported_heart_rate_monitor), Toast.LENGTH_LONG);
            }

            return true;
        }


        // music player
        if (itemId == R.id.action_open_music_player) {
            try {
                openMusicPlayer();
            } catch (Exception e) {
                Log.w(logTag, "errore apertura lettore musicale, notifico utente: " + e.getMessage());
                AppUtils.showToast(this, getString(R.string.open_music_player_error), Toast.LENGTH_LONG);
            }

            return true;
        }

        // condividi
        if (itemId == R.id.action_share_other) {

            try {

                String shareText = getString(R.string.share_text);

                // The share body is the share text, a blank line, the app name, and the app link
                // on the next line, separated by CRLF.
                String shareBody = shareText + "\r\n\r\n";

                String appName = getString(R.string.app_name);
                shareBody += appName;

                shareBody += "\r\n";

                String appLink = getString(R.string.app_url);
                shareBody += appLink;

                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, getString(R.string.share)));
            } catch (Exception e) {
                Log.w(logTag, "errore condivisione app: " + e.getMessage());
                AppUtils.showToast(this, getString(R.string.share_app_error), Toast.LENGTH_LONG);
            }

            return true;
        }

        // user guide
        if (itemId == R.id.action_user_guide) {

            // A new task is created on every click, because an AsyncTask instance can be executed
            // only once.
            new DownloadUserGuideTask().execute((Void[]) null);

            return true;
        }

        // --------------------------- rotazione schermo -------------------------
        // ruoto schermo
        if (itemId == R.id.action_rotate_layout) {

            // controllo se devo andare in landscape o tornare portrait
            if (landscape) {
                // esco dal landscape
                if (settings.getIndoorOrientation() == 1) {
                    // devo andare in reverse landscape
                    Log.d(logTag, "vado in modalità reverse landscape");
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);

                    // aggiorno flag su activity
                    settings.setIndoorOrientation(2);

                } else {    // ritorno in portrait
                    Log.d(logTag, "esco dalla modalità landscape");
                    // torno in activity verticale
                    settings.setIndoorOrientation(0);
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }

            } else {        // passo a landscape
                // apro activity landscape
                settings.setIndoorOrientation(1);
                Intent intent = new Intent(this, IndoorRunLandscapeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }

            return true;
        }


        return super.onOptionsItemSelected(item);
    }


    /**
     * Metodo di gestione scelta tipologia di cadenzimetro da usare
     * @param which 0 per ble, 1 per ant
     */
    private void chooseCadenceSensorType(int which) {

        // 0 selects BLE and every other value selects ANT+. The order of R.array.sensors_options
        // must match. With no service, choosing BLE does nothing.
        if (which == 0) {   // apro ble
            if (service != null) {
                BluetoothAdapter adapter = service.getBluetoothAdapter();

                if (adapter == null || !adapter.isEnabled()) {
                    // Ensures Bluetooth is available on the device and it is enabled. If not,
                    // displays a dialog requesting user permission to enable Bluetooth.
                    final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, 1017);
                } else {

                    Intent intent = new Intent(this, ManageBleCadenceSensorActivity.class);
                    startActivity(intent);
                }
            }

        } else {    // ant+
            Intent intent = new Intent(this, ManageAntCadenceSensorActivity.class);
            startActivity(intent);
        }
    }


    /**
     * Metodo di gestione scelta tipologia di cardiofrequenzimetro da usare
     * @param which 0 per ble, 1 per ant
     */
    private void chooseHeartRateSensorType(int which) {

        // 0 selects BLE and every other value selects ANT+. With no service the BLE choice only
        // shows an error toast.
        if (which == 0) {   // apro ble
            if (service != null) {
                BluetoothAdapter adapter = service.getBluetoothAdapter();

                if (adapter == null || !adapter.isEnabled()) {
                    // Ensures Bluetooth is available on the device and it is enabled. If not,
                    // displays a dialog requesting user permission to enable Bluetooth.
                    final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, 1008);
                } else {
                    Intent intent = new Intent(this, ManageBluetoothLEActivity.class);
                    startActivity(intent);
                }
            } else {
                AppUtils.showToast(this, getString(R.string.internal_error_heart_rate_monitor), Toast.LENGTH_LONG);
            }

        } else {    // ant+
            Intent intent = new Intent(this, ManageAntPlusActivity.class);
            startActivity(intent);
        }
    }



    /**
     * Metodo per aprire il music player del dispositivo
     */
    private void openMusicPlayer() {
        // provo a leggere il nome del player da preferenze
        boolean openedOk = false;
        if (controller != null) {
            controller.loadMusicPlayer();
            String packageName = controller.getMusicPlayer();

            if (!TextUtils.isEmpty(packageName)) {
                try {
                    PackageManager pm = getPackageManager();
                    // getLaunchIntentForPackage returns null for a package that is not installed.
                    // addFlags then throws, the exception is caught, and the system music selector
                    // below is used instead.
                    Intent intent = pm.getLaunchIntentForPackage(packageName);
                    // NEW_TASK starts the player in its own task rather than on top of this
                    // activity's stack.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                    Log.d(logTag, "music player avviato da preferenze: " + packageName);
                    openedOk = true;
                } catch (Exception e) {
                    Log.w(logTag, "eccezione avvio music player: " + packageName
                            + " da preferenze: " + e.getMessage());
                }
            }
        }

        // procedo a provare ad aprire il music player leggendo da os
        if (!openedOk) {
            // This is the fallback when no player is stored or it cannot be started. If no app
            // handles it, the exception reaches the caller, which shows the error toast.
            Intent i = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_MUSIC);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }

    }


    /**
     * Metodo per impostare lo schermo come acceso o spento. Utilizza il flag keepScreenOn su view
     * principale.
     * @param screenOn true se bisogna mantenere lo schermo acceso
     */
    void setScreenOn(boolean screenOn) {
        // trovo la view principale dalla view padre dell'activity
        try {
            // findViewById can return null before a content view is set, and the resulting
            // exception is caught below.
            View v = findViewById(android.R.id.content).getRootView();
            if (v != null) {
                v.setKeepScreenOn(screenOn);
                Log.d(logTag, "set wanted screen state on? " + screenOn);
            } else {
                Log.w(logTag, "view null, impossibile impostare wanted screen state");
            }
        } catch (Exception e) {
            Log.w(logTag, "Errore set wanted screen state: " + e.getMessage());
        }
    }

    /**
     * Metodo per mostrare il dialog di chiusura
     */
    void showStopConfirm() {
        try {
            // costruisco dialog
            stopDialog = new StopRunDialog();
            // The dialog cannot be cancelled, so it closes only through its buttons or the 15000
            // ms (15 s) timeout. Both paths go through dismissStopConfirm and clear the stopDialog
            // reference.
            stopDialog.setCancelable(false);

            // lo mostro
            stopDialog.show(getSupportFragmentManager(), "Confirm stop");

            // imposto la chiusura automatica
            if (handler != null) {
                // This auto-closes the dialog after 15 s. The button paths call cancelStopConfirm,
                // which removes this callback before dismissing.
                handler.postDelayed(stopTimeoutRunnable, 15000);
            }

        } catch (Exception e) {
            Log.w(logTag, "impossibile mostrare dialog di conferma stop: " + e.getMessage());
        }
    }


    /**
     * Metodo per mostrare il dialog di fine giro
     */
    void showEndLapConfirm() {
        try {
            // costruisco dialog
            endLapDialog = new EndLapDialog();
            endLapDialog.setCancelable(false);

            // lo mostro
            endLapDialog.show(getSupportFragmentManager(), "Confirm end lap");

            // salvo il momento di apertura e imposto la chiusura automatica
            lapStartTime = SystemClock.elapsedRealtime();
            if (handler != null) {
                handler.postDelayed(endLapTimeoutRunnable, 15000);
            }

        } catch (Exception e) {
            Log.w(logTag, "impossibile mostrare dialog di conferma fine giro: " + e.getMessage());
        }
    }


    /**
     * Metodo per mostrare il dialog di pausa
     */
    void showPauseConfirm() {
        try {
            // costruisco dialog
            pauseDialog = new PauseResumeDialog();
            pauseDialog.setCancelable(false);

            // lo mostro
            pauseDialog.show(getSupportFragmentManager(), "Confirm pause/resume");

            // imposto la chiusura automatica
            if (handler != null) {
                handler.postDelayed(pauseTimeoutRunnable, 15000);
            }

        } catch (Exception e) {
            Log.w(logTag, "impossibile mostrare dialog di conferma pausa: " + e.getMessage());
        }
    }


    /**
     * Chiamato per dare la conferma di nuovo giro al service.
     * @param useDialogTime  valore positivo per usare come inizio giro il momento di apertura
     *                          del dialog di fine giro, altrimenti 0
     */
    void newLap(int useDialogTime) {
        if (service != null) {

            // su interval training riprendo l'attività
            if (settings.isActivityPaused()) {
                service.resumeActivity();
            }

            // A positive value starts the lap at lapStartTime, the SystemClock.elapsedRealtime()
            // value taken when the end-lap dialog was shown. Otherwise startLap gets 0. If the
            // dialog was already dismissed, lapStartTime is 0 here as well.
            if (useDialogTime > 0) {
                service.startLap(lapStartTime);
            } else {
                service.startLap(0);
            }

        } else {
            AppUtils.showToast(RunActivity.this, getString(R.string.new_lap_error), Toast.LENGTH_LONG);
        }
    }


    /**
     * Chiamato per dare la conferma di resume al service
     */
    void resumeActivity() {
        if (service != null) {

            // chiedo il resume al service
            service.resumeActivity();

        } else {
            AppUtils.showToast(RunActivity.this, getString(R.string.activity_resume_error), Toast.LENGTH_LONG);
        }
    }


    /**
     * Chiamato per dare la conferma di pausa al service
     */
    void pauseActivity() {
        if (service != null) {

            // chiedo la pausa al service
            service.pauseActivity();

        } else {
            AppUtils.showToast(RunActivity.this, getString(R.string.activity_pause_error), Toast.LENGTH_LONG);
        }
    }


    /**
     * Su conferma di stop chiede al service di terminare l'attività; se distanza o durata sono
     * basse chiede prima conferma del salvataggio.
     * @param forceSave true per salvare senza chiedere conferma
     */
    void stopRun(boolean forceSave) {

        // verifico se c'è un'attività in corso
        if (!settings.isLocationUpdatesActive()) {
            Log.w(logTag, "nessuna attività in corso, impossibile stopparla, probabile click ripetuto");
            return;
        }

        // The save prompt depends on whether the activity is indoor. Outdoors it appears when the
        // service distance is below 100. Indoors it appears when the elapsed time is below
        // 60000. forceSave skips the prompt, and LowDistanceSaveDialog uses it to avoid asking
        // again. With no service the check is skipped and the error toast below is shown.
        if (service != null && !forceSave
                && ((!settings.isIndoorActivity() && service.getDistance() < 100f)
                    || (settings.isIndoorActivity() && service.getElapsedTime() < 60000))) {
            Log.d(logTag, "poca strada percorsa: " + service.getDistance()
                    + " richiedo conferma salvataggio");
            AppUtils.showDialogSafely(new LowDistanceSaveDialog(),
                    getString(R.string.activity_save_confirm), RunActivity.this);
            return;
        }


        if (service != null) {

            // richiedo lo stop dell'attività al service
            service.stopActivity("", false);

        } else {
            AppUtils.showToast(RunActivity.this, getString(R.string.activity_stop_error), Toast.LENGTH_LONG);
        }
    }


    /**
     * Su conferma di cancellamento della corsa attuale richiede al service di cancellare la corsa.
     */
    private void deleteRun() {
        if (service != null) {

            // The location-updates flag is cleared before the delete request, so a stop arriving
            // afterwards is ignored by the guard in stopRun.
            settings.setLocationUpdatesActive(false, RunActivity.this);
            service.deleteActivity();

        } else {
            AppUtils.showToast(RunActivity.this, getString(R.string.activity_del_error), Toast.LENGTH_LONG);
        }
    }

    /**
     * Crea l'intentfilter per ricevere notifiche di connessione e disconnessione dei sensori
     * @return Un filtro per le notifiche dei sensori ble e ant+.
     */
    private static IntentFilter createSensorFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        // This filter and the check in gattReceiver must list the same actions.
        intentFilter.addAction("it.brivira.rungpstracker.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("it.brivira.rungpstracker.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("it.brivira.rungpstracker.antplus.ACTION_ANT_PLUS_CONNECTED");
        intentFilter.addAction("it.brivira.rungpstracker.antplus.ACTION_ANT_PLUS_DISCONNECTED");

        return intentFilter;
    }

    /**
     * Aggiorna icone di stato dei sensori
     */
    void updateSensorIcons() {
        boolean redraw = false;

        // cerco il sensore trovato
        if (service != null) {
            Log.d(logTag, "controllo icone sensori, heart rate red? " + heartRateRed
                    + " cadence red? " + cadenceRed);
            // A redraw is needed only when the last drawn icon state differs from the current
            // connection state. This avoids rebuilding the menu on every resume.
            if (heartRateRed && !service.isHeartRateConnected()) {
                redraw = true;
            } else if (!heartRateRed && service.isHeartRateConnected()) {
                redraw = true;
            }

            if (cadenceRed && !service.isCadenceConnected()) {
                redraw = true;
            } else if (!cadenceRed && service.isCadenceConnected()) {
                redraw = true;
            }

            // forzo refresh menu
            if (redraw) {
                supportInvalidateOptionsMenu();
            }

        } else {
            Log.i(logTag, "service binder null, impossbile controllare sensors icon");
        }
    }


    /**
     * Aggiorno lo stato delle icone dei sensori di battito cardiaco e cadenza nel menu.
     * @param menu  Menu contestuale da manipolare.
     */
    void updateSensorMenuIcons(Menu menu) {

        // cerco il sensore trovato
        if (service != null) {

            // ottengo l'item del menu da settare
            final MenuItem heartItem = menu.findItem(R.id.action_heart_rate_monitor);

            // controllo e setto icona
            if (heartItem != null) {
                if (service.isHeartRateConnected()) {
                    heartItem.setIcon(R.drawable.ic_action_heart_red);
                    heartRateRed = true;
                } else {
                    heartItem.setIcon(R.drawable.ic_action_heart_grey);
                    heartRateRed = false;
                }
            }

            // ripeto per cadenza
            final MenuItem cadenceItem = menu.findItem(R.id.action_cadence_sensor);

            // controllo e setto icona
            if (cadenceItem != null) {
                if (service.isCadenceConnected()) {
                    cadenceItem.setIcon(R.drawable.ic_action_cadence_red);
                    cadenceRed = true;
                } else {
                    cadenceItem.setIcon(R.drawable.ic_action_cadence_grey);
                    cadenceRed = false;
                }
            }

        } else {
            Log.i(logTag, "service binder null, impossibile gestire icona heart rate");
            // With no service both flags go back to grey, so once the service is connected and a
            // sensor is up, updateSensorIcons sees a difference and redraws.
            heartRateRed = false;
            cadenceRed = false;
        }
    }


    /**
     * Nasconde la dialog di conferma stop
     */
    private void dismissStopConfirm() {

        if (stopDialog != null) {
            Log.d(logTag, "chiudo dialog conferma chiusura per interazione utente");
            try {
                stopDialog.dismiss();
            } catch (Exception e) {
                Log.w(logTag, "eccezione dismiss stop dialog: " + e.getMessage());
            }
            stopDialog = null;
        } else {
            Log.d(logTag, "dialog confirm stop null, non necessario dismetterlo");
        }
    }


    /**
     * Nasconde la dialog di conferma stop su comando utente, e rimuove il task di chiusura automatica.
     */
    private void cancelStopConfirm() {
        if (handler != null) {
            Log.d(logTag, "rimuovo callback per chiusura automatica dialog stop");
            // The callback is removed first, so the timeout cannot fire later against a dialog
            // that is already gone. The runnable belongs to this instance, so the shared handler
            // removes only this activity's task.
            handler.removeCallbacks(stopTimeoutRunnable);
        }
        dismissStopConfirm();
    }


    /**
     * Nasconde la dialog di conferma fine giro
     */
    private void dismissEndLapConfirm() {

        if (endLapDialog != null) {
            Log.d(logTag, "chiudo dialog conferma fine giro");
            try {
                endLapDialog.dismiss();
            } catch (Exception e) {
                Log.w(logTag, "eccezione dismiss end lap dialog: " + e.getMessage());
            }
            endLapDialog = null;
            // lapStartTime is cleared together with the dialog, so a later newLap(1) without an
            // open dialog passes 0 to startLap.
            lapStartTime = 0;
        } else {
            Log.d(logTag, "dialog confirm end lap null, non necessario dismetterlo");
        }
    }


    /**
     * Nasconde la dialog di conferma fine giro su comando utente, e rimuove il task di chiusura automatica.
     */
    private void cancelEndLapConfirm() {
        if (handler != null) {
            Log.d(logTag, "rimuovo callback per chiusura automatica dialog end lap");
            handler.removeCallbacks(endLapTimeoutRunnable);
        }
        dismissEndLapConfirm();
    }


    /**
     * Nasconde la dialog di conferma pausa/resume
     */
    private void dismissPauseConfirm() {

        if (pauseDialog != null) {
            Log.d(logTag, "chiudo dialog conferma chiusura");
            try {
                pauseDialog.dismiss();
            } catch (Exception e) {
                Log.w(logTag, "eccezione dismiss pause dialog: " + e.getMessage());
            }
            pauseDialog = null;
        } else {
            Log.d(logTag, "dialog confirm pause null, non necessario dismetterlo");
        }
    }


    /**
     * Nasconde la dialog di conferma pausa su comando utente, e rimuove il task di chiusura automatica.
     */
    private void cancelPauseConfirm() {
        if (handler != null) {
            Log.d(logTag, "rimuovo callback per chiusura automatica dialog pause");
            handler.removeCallbacks(pauseTimeoutRunnable);
        }
        dismissPauseConfirm();
    }


    private class DownloadUserGuideTask extends AsyncTask<Void, Integer, Boolean> {

        /**
         * This flag is set on the UI thread by the progress dialog's cancel listener and read on
         * the background thread, hence the AtomicBoolean. It is created in onPreExecute, which
         * AsyncTask runs before doInBackground.
         */
        private AtomicBoolean cancelled;
        private ProgressDialog progressDialog;

        @Override
        protected Boolean doInBackground(Void... params) {

            HttpURLConnection urlConnection = null;
            BufferedInputStream bufferedInputStream = null;
            BufferedOutputStream out = null;
            File tmpFile = null;

            try {

                // creo url connection
                urlConnection = (HttpURLConnection) new URL(getString(R.string.user_guide_link)).openConnection();
                // The connect timeout is 10000 ms (10 s). The read timeout is 300000 ms (5 min),
                // applied to each blocking read rather than to the whole transfer.
                urlConnection.setConnectTimeout(10000);
                urlConnection.setReadTimeout(300000);
                // Asking for the identity encoding keeps the body uncompressed. This keeps
                // getContentLength comparable with the size of the file on disk, which the
                // already-downloaded check relies on.
                urlConnection.setRequestProperty("Accept-Encoding", "identity");

                urlConnection.connect();

                int response = urlConnection.getResponseCode();
                Log.d(logTag, "response code ottenuto: " + response);

                // leggo la dimensione del file remoto
                int fileLength = urlConnection.getContentLength();
                File myFile = new File(settings.getUserGuidePath());

                // controllo se il manuale non è già scaricato
                if (myFile.exists() && myFile.length() == fileLength) {
                    Log.d(logTag, "file di lunghezza: " + fileLength + " trovato, non necessario scaricare");

                    publishProgress(100);
                    return true;
                }

                // se il download è stato cancellato ritorno
                if (cancelled.get()) {
                    return false;
                }

                Log.d(logTag, "download file di dimensione: " + fileLength);

                // inizializzo gli stream di lettura e scrittura
                bufferedInputStream = new BufferedInputStream(urlConnection.getInputStream());
                tmpFile = new File(myFile.getPath() + ".part");
                out = new BufferedOutputStream(new FileOutputStream(tmpFile));
                byte data[] = new byte[4096];
                long total = 0;
                int count;

                // aggiorno progresso di download
                while ((count = bufferedInputStream.read(data)) != -1) {
                    total += count;
                    if (fileLength > 0) {
                        // total is a long, so total * 100 cannot overflow an int on large files.
                        // For example, 2048 bytes of 8192 gives 2048 * 100 / 8192 = 25 percent.
                        // Progress is not published when the length is unknown (0 or less).
                        publishProgress((int) (total * 100 / fileLength));
                    }

                    out.write(data, 0, count);

                    // Cancellation is checked after each chunk of at most 4096 bytes has been
                    // written, so the download stops within one buffer of the user cancelling.
                    if (cancelled.get()) {
                        return false;
                    }

                }

                out.flush();

            } catch (Exception e) {
                Log.w(logTag, "eccezione download manuale utente: " + e.getMessage());
                return false;
            } finally {

                if (bufferedInputStream != null) {

                    Log.d(logTag, "chiudo input stream");
                    try {
                        bufferedInputStream.close();
                    } catch (Exception e) {
                        Log.w(logTag, "eccezione chiusura input stream: " + e.getMessage());
                    }
                }

                if (out != null) {
                    Log.d(logTag, "chiudo output stream");
                    try {
                        out.close();
                    } catch (Exception e) {
                        Log.w(logTag, "eccezione chiusura output stream: " + e.getMessage());
                    }
                }

                try {
                    Log.d(logTag, "disconnetto httpurlconnection");
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                } catch (Exception e) {
                    Log.w(logTag, "errore disconnessione: " + e.getMessage());
                }
            }

            // This is reached only after the whole body has been read and flushed without
            // cancellation or exception.
            return tmpFile != null && tmpFile.renameTo(new File(settings.getUserGuidePath()));
        }

        @Override
        protected void onPreExecute() {

            // all'avvio della procedura di download, mostro progress dialog
            cancelled = new AtomicBoolean(false);

            // costruisco progress dialog
            progressDialog = new ProgressDialog(RunActivity.this);
            progressDialog.setTitle(R.string.download_user_guide_progress_title);
            progressDialog.setMessage(getString(R.string.download_user_guide_progress_message));
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            // A cancellable dialog lets back or a touch outside set the cancelled flag through the
            // listener below.
            progressDialog.setCancelable(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // listener su cancellazione
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancelled.set(true);
                }
            });

            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean success) {

            try {
                // The progress dialog is dismissed first, so it disappears whether the download
                // succeeded, failed or was cancelled.
                progressDialog.dismiss();
            } catch (Exception e) {
                Log.w(logTag, "eccezione dismiss progress dialog: " + e.getMessage());
            }

            // A cancelled download never opens the viewer, even if the file was completed before
            // the cancel arrived.
            if (cancelled.get()) {
                Log.w(logTag, "download cancellato");
                return;
            }

            // costruisco il file del manuale e controllo esistenza in locale
            boolean fileExistsInLocal = false;
            File myFile = new File(settings.getUserGuidePath());
            if (myFile.exists()) {
                // Any existing file larger than 4096 bytes counts as a usable manual. This lets a
                // copy from an earlier download be opened even when this download failed.
                if (myFile.length() > 4096) {
                    Log.d(logTag, "manuale utente trovato su disco, provo ad aprirlo");
                    fileExistsInLocal = true;
                }
            }

            try {
                if (!success && !fileExistsInLocal) {
                    AppUtils.showToast(RunActivity.this, getString(R.string.download_user_guide_error), Toast.LENGTH_LONG);
                } else {
                    // costruisco l'intent per aprire il pdf
                    try {

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The authority string must match the FileProvider declared for the app,
                        // otherwise getUriForFile throws and the error toast is shown.
                        Uri userGuideUri = FileProvider.getUriForFile(RunActivity.this,
                                "it.brivira.rungpstracker.fileprovider", myFile);
                        intent.setDataAndType(userGuideUri, "application/pdf");
                        // The read-URI grant lets the external PDF viewer open a file that is
                        // private to this app. NEW_TASK is added because the viewer runs in its
                        // own task.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_ACTIVITY_NEW_TASK);

                        startActivity(intent);
                    } catch (Exception e) {
                        Log.w(logTag, "impossibile aprire manuale in pdf: " + e.getMessage());
                        AppUtils.showToast(RunActivity.this, getString(R.string.user_guide_open_error), Toast.LENGTH_LONG);
                    }
                }
            } catch (Exception e) {
                Log.w(logTag, "impossibile eseguire post execute activities: " + e.getMessage());
            }

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            // values[0] is a percentage from 0 to 100, matching setMax(100).
            progressDialog.setProgress(values[0]);
        }
    }


    /**
     * Dialog con opzioni scelta tipo sensore di cadenza
     */
    public static class CadenceTypeDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // costruisco il dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.choose_cadence_sensor_typology);

            // imposto l'elenco delle tipologie e l'azione al click
            builder.setItems(R.array.sensors_options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    try {
                        Log.d(logTag, "tipologia di cadenzimetro scelto: " + which);

                        // notifico activity con la scelta
                        ((RunActivity) getActivity()).chooseCadenceSensorType(which);
                    } catch (Exception e) {
                        Log.w(logTag, "impossibile gestire scelta cadenzimetro: " + e.getMessage());
                    }

                }
            });

            // Create the AlertDialog object and return it
            return builder.create();
        }

    }


    /**
     * Dialog con opzioni scelta tipo sensore frequenza cardiaca
     */
    public static class HeartRateTypeDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // costruisco il dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.choose_heart_rate_monitor_typology);

            // imposto l'elenco delle tipologie e l'azione al click
            builder.setItems(R.array.sensors_options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    try {
                        Log.d(logTag, "tipologia di cardiofrequenzimetro scelta: " + which);

                        // notifico activity con la scelta
                        ((RunActivity) getActivity()).chooseHeartRateSensorType(which);
                    } catch (Exception e) {
                        Log.w(logTag, "impossibile gestire scelta cardiofrequenzimetro: " + e.getMessage());
                    }

                }
            });

            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    /**
     * Dialog di conferma salvataggio per attività con poca distanza o durata
     */
    public static class LowDistanceSaveDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // costruisco il dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.activity_save_confirm);
            builder.setMessage(R.string.confirm_low_distance);

            // salvo comunque l'attività
            builder.setPositiveButton(R.string.confirm_save, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        ((RunActivity) getActivity()).stopRun(true);
                        dialog.dismiss();
                    } catch (Exception e) {
                        Log.w(logTag, "impossibile gestire salva su low run: " + e.getMessage());
                    }
                }
            });

            // cancello l'attività
            builder.setNegativeButton(R.string.confirm_no_save, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        ((RunActivity) getActivity()).deleteRun();
                        dialog.dismiss();
                    } catch (Exception e) {
                        Log.w(logTag, "impossibile gestire cancella su low run: " + e.getMessage());
                    }
                }
            });

            // Create the AlertDialog object and return it
            return builder.create();
        }
    }


    /**
     * Dialog per conferma fine giro
     */
    public static class EndLapDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // costruisco il dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.confirmation_required);
            builder.setMessage(R.string.confirm_lap_end);

            // imposto azione bottone ok
            builder.setPositiveButton(R.string.confirm_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    try {
                        //  conferma fine giro
                        ((RunActivity) getActivity()).newLap(1);
                        ((RunActivity) getActivity()).cancelEndLapConfirm();
                    } catch (Exception e) {
                        Log.w(logTag, "impossibile gestire end lap: " + e.getMessage());
                    }
                }
            });

            // imposto azione bottone ko
            builder.setNegativeButton(R.string.confirm_ko, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    try {
                        // non confermo fine giro
                        ((RunActivity) getActivity()).cancelEndLapConfirm();
                    } catch (Exception e) {
                        Log.w(logTag, "impossibile gestire cancel end lap: " + e.getMessage());
                    }
                }
            });

            // Create the AlertDialog object and return it
            return builder.create();
        }
    }


    /**
     * Dialog per conferma pause/resume
     */
    public static class PauseResumeDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // costruisco il dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.confirmation_required);
            // The interval-training flag decides whether this dialog offers resume or pause. It is
            // read again at click time, so the action follows the state at that moment, not the
            // state when the message was built.
            if (AppState.getInstance().isActivityPaused()) {
                builder.setMessage(R.string.confirm_activity_resume);
            } else {
                builder.setMessage(R.string.confirm_activity_pause);
            }

            // imposto azione bottone ok
            builder.setPositiveButton(R.string.confirm_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    try {
                        //  conferma pause/resume
                        if (AppState.getInstance().isActivityPaused()) {
                            // resume
                            ((RunActivity) getActivity()).resumeActivity();
                        } else {
                            ((RunActivity) getActivity()).pauseActivity();
                        }

                        ((RunActivity) getActivity()).cancelPauseConfirm();
                    } catch (Exception e) {
                        Log.w(logTag, "impossibile gestire pause/resume: " + e.getMessage());
                    }
                }
            });

            // imposto azione bottone ko
            builder.setNegativeButton(R.string.confirm_ko, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    try {
                        // non confermo pausa
                        ((RunActivity) getActivity()).cancelPauseConfirm();
                    } catch (Exception e) {
                        Log.w(logTag, "impossibile gestire cancel pause/resume: " + e.getMessage());
                    }
                }
            });

            // Create the AlertDialog object and return it
            return builder.create();
        }
    }


    /**
     * Dialog per conferma fine attività
     */
    public static class StopRunDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // costruisco il dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.confirmation_required);
            builder.setMessage(R.string.confirm_activity_end);

            // imposto azione bottone ok
            builder.setPositiveButton(R.string.confirm_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    try {
                        //  conferma chiusura
                        ((RunActivity) getActivity()).stopRun(false);

                        ((RunActivity) getActivity()).cancelStopConfirm();
                    } catch (Exception e) {
                        Log.w(logTag, "impossibile gestire stop run: " + e.getMessage());
                    }
                }
            });

            // imposto azione bottone ko
            builder.setNegativeButton(R.string.confirm_ko, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    try {
                        // non confermo chiusura
                        ((RunActivity) getActivity()).cancelStopConfirm();
                    } catch (Exception e) {
                        Log.w(logTag, "impossibile gestire cancel stop: " + e.getMessage());
                    }
                }
            });

            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

}
