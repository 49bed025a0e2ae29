/*
 * Base activity that other screens extend. It binds to RunGpsService while the activity is
 * started, and listens on the local broadcast manager for background-task events while it is
 * resumed. It shows the dialogs those events call for: database maintenance progress, missing
 * external storage and recovered activity. On each resume it also reads the shared AppState and
 * restarts the service when an activity is in progress but the service is not marked as running.
 * Subclasses get helpers for ads, map type and camera capture, and can register a ServiceListener
 * to hear when the service connects, disconnects or is about to be unbound. The service field is
 * non-null only from onServiceConnected until a disconnect or unbind clears it.
 */
package it.brivira.rungpstracker;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.GoogleMap;

import it.brivira.rungpstracker.model.TrackerUtils;
import it.brivira.rungpstracker.model2.AppPreferences;
import it.brivira.rungpstracker.utils.AppUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BaseRunGpsActivity extends AppCompatActivity {

    /**
     * Log tag shared by the activity and its nested dialog classes. Those classes are static, so
     * they reach it only because it is a static field.
     */
    private static final String logTag = "it.brivira.rungpstracker.a";

    /**
     * Shared singleton state read by the helpers below. Its flags for storage, maintenance,
     * recovery, service running and activity in progress decide which dialogs appear and whether
     * the service is restarted.
     */
    final AppState settings = AppState.getInstance();

    /**
     * Created in onResume and released and nulled in onPause, so broadcasts are handled only while
     * the activity is in the foreground.
     */
    private BackgroundTaskReceiver taskReceiver;

    /**
     * Non-null only while a maintenance progress dialog is showing. dismissDbMaintenanceDialog
     * resets it to null even when dismiss throws, so a stale dialog is never dismissed twice.
     */
    private ProgressDialog dbMaintenanceDialog;

    /**
     * Absolute path of the last temp image file created for the camera. It survives activity
     * recreation through onSaveInstanceState and onRestoreInstanceState, so the photo can still be
     * located after the camera app returns.
     */
    protected String currentPhotoPath = null;

    /**
     * Set from the binder once connected; null before connection, after an unexpected disconnect
     * and after unbinding.
     */
    protected RunGpsService service = null;
    /**
     * True when bindService accepted the bind, which can be before service is set. Unbinding is
     * decided by this flag, not by service, so a pending bind is still released.
     */
    protected boolean serviceBound = false;
    /**
     * Single listener slot; a new listener replaces the previous one.
     */
    private ServiceListener serviceListener;

    /**
     * Both callbacks set or clear service first and only then notify the listener, so a listener
     * reading service inside onConnected finds it ready, and inside onDisconnected finds it null.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder sessBinder) {
            // The cast works because the service hands back its own LocalBinder, which exposes the
            // service instance directly.
            service = ((RunGpsService.LocalBinder) sessBinder).getService();
            Log.d(logTag, "Service connected, threadId: " + Thread.currentThread().getId());
            // notifico il listener che il servizio è collegato
            if (serviceListener != null) {
                serviceListener.onConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // serviceBound is left true here, so the later unbind in onStop still runs and
            // releases the binding.
            service = null;
            Log.d(logTag, "Service disconnected");
            // notifico il listener che il servizio si è disconnesso
            if (serviceListener != null) {
                serviceListener.onDisconnected();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cleared after super.onCreate, so a subclass must set its listener after calling
        // super.onCreate or it is lost.
        serviceListener = null;
        serviceBound = false;

        // Logo setup failures are only logged, so they never stop the activity from starting.
        try {
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setLogo(R.drawable.logo);
            }
        } catch (Exception e) {
            Log.w(logTag, "impossibile impostare logo! " + e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(logTag, "onDestroy");
        // Normally does nothing, because onStop already unbound and cleared serviceBound; the
        // method only logs in that case.
        unbindRunGpsService();
    }

    @Override
    protected void onStart() {
        Log.d(logTag, "onStart");
        super.onStart();

        Log.d(logTag, "bind service");
        Intent intent = new Intent(this, RunGpsService.class);
        // BIND_AUTO_CREATE creates the service if it is not running. The returned flag records
        // whether the bind was accepted and is what unbindRunGpsService checks.
        serviceBound = bindService(
                intent,
                serviceConnection,
                Context.BIND_AUTO_CREATE
        );
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(logTag, "onStop");
        // Pairs with the bind in onStart, so the binding is held only while the activity is
        // visible.
        unbindRunGpsService();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Four actions, each routed in BackgroundTaskReceiver.onReceive to the same method that is
        // called directly below.
        final IntentFilter taskFilter = new IntentFilter();
        taskFilter.addAction("it.brivira.rungpstracker.DbMaintenanceIntent");
        taskFilter.addAction("it.brivira.rungpstracker.NoStorageAvailableIntent");
        taskFilter.addAction("it.brivira.rungpstracker.ActivityRecoveredIntent");
        taskFilter.addAction("it.brivira.rungpstracker.CheckServiceIntent");
        taskReceiver = new BackgroundTaskReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(
                taskReceiver, taskFilter);

        // Broadcasts sent while paused were not received, so the current AppState is checked
        // directly on every resume to catch up on anything missed.
        updateDbMaintenanceDialog();
        showNoStorageDialog();
        showActivityRecoveredDialog();
        restartServiceIfNeeded();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (taskReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(
                    taskReceiver);
            taskReceiver = null;
        }

        // The progress dialog is removed on pause. If maintenance is still running, the next
        // resume recreates it through updateDbMaintenanceDialog.
        dismissDbMaintenanceDialog();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        Log.d(logTag, "salvo instance state");
        // The path is saved only when set. On restore, a bundle without the key clears the path.
        if (currentPhotoPath != null) {
            savedInstanceState.putString("CurrentPhotoPath", currentPhotoPath);
            Log.d(logTag, "current photo path su salvataggio instance state: " + currentPhotoPath);
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d(logTag, "restore instance state");
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("CurrentPhotoPath")) {
                currentPhotoPath = savedInstanceState.getString("CurrentPhotoPath");
            } else {
                currentPhotoPath = null;
            }
        }
    }

    /**
     * Unbinds whenever the bind in onStart succeeded, even before onServiceConnected or after
     * onServiceDisconnected. The listener is notified first, and only while service is still set.
     */
    private void unbindRunGpsService() {
        if (serviceBound) {
            Log.d(logTag, "unbind service");
            // notifico il listener che l'unbind è stato eseguito
            if (serviceListener != null && service != null) {
                serviceListener.onUnbind();
            }
            unbindService(serviceConnection);
            // Cleared after unbinding, so a second call, for example from onDestroy after onStop,
            // only logs.
            serviceBound = false;
            service = null;
        } else {
            Log.d(logTag, "service binder null unbind non possibile");
        }
    }

    protected void setServiceListener(ServiceListener listener) {
        this.serviceListener = listener;
    }

    /**
     * Hides the banner when getNoAdsPurchase returns 0. When the ads SDK state is not 2, it starts
     * SDK initialization and keeps the banner hidden; the ad is only requested by a later call
     * once the state reads 2. Otherwise it shows the banner and requests an ad. Layouts without an
     * adView are skipped entirely.
     */
    protected void configureAds() {
        AdView mAdView = (AdView) findViewById(R.id.adView);

        if (mAdView != null) {
            // ads righe in basso nell'activity
            if (settings.getNoAdsPurchase() == 0) {
                mAdView.setVisibility(View.GONE);
            } else if (settings.getAdsInitState() != 2) {
                Log.w(logTag, "ads sdk non ancora inizializzato");
                TaskIntentService.startInitAdsSdk(this);
                try {
                    mAdView.setVisibility(View.GONE);
                } catch (Exception e) {
                    Log.w(logTag, "eccezione hide ads: " + e.getMessage());
                }
            } else {
                // richiedo l'annuncio
                try {
                    mAdView.setVisibility(View.VISIBLE);
                    final AdRequest.Builder builder = new AdRequest.Builder();
                    // The extras bundle is attached only when personalized ads are not allowed;
                    // otherwise a plain request is built.
                    if (!settings.isPersonalizedAdsAllowed()) {
                        // applicare le impostazioni per gli annunci non personalizzati
                        Bundle extras = new Bundle();
                        extras.putString("npa", "1");
                        builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                    }
                    mAdView.loadAd(builder.build());
                } catch (Exception e) {
                    // Any failure while loading hides the banner rather than leaving an empty
                    // visible view.
                    Log.w(logTag, "eccezione caricamento ads: " + e.getMessage());
                    try {
                        mAdView.setVisibility(View.GONE);
                    } catch (Exception ex) {
                        Log.w(logTag, "eccezione hide ads: " + ex.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Maps the stored integer to a map type: 2 is satellite, 3 is hybrid, 4 is terrain, and any
     * other value, such as 1, is normal. Errors from the map are only logged.
     */
    protected void configureMapType(GoogleMap googleMap) {
        if (googleMap == null) {
            Log.d(logTag, "mappa null, impossibile riconfigurarla");
            return;
        }
        try {
            final int mapType = settings.getMapType();
            if (mapType == 2) {
                // satellite
                googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            } else if (mapType == 3) {
                // hybrid
                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            } else if (mapType == 4) {
                // terrain
                googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            } else {
                // normal
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
        } catch (Exception e) {
            Log.w(logTag, "eccezione modifica tipologia di mappa: " + e.getMessage());
        }
    }

    /**
     * Decides from AppState flags alone, without asking the system about the service. Runs on
     * every resume and on each CheckServiceIntent. A failure to start the service is only logged.
     */
    private void restartServiceIfNeeded() {
        if (!settings.isServiceRunning() && settings.isActivityInProgress()) {
            Log.w(logTag, "attività in corso e servizio non in esecuzione, lo riavvio");
            final Intent restartServiceIntent =
                    new Intent(getApplicationContext(), RunGpsService.class);
            try {
                startService(restartServiceIntent);
            } catch (Exception e) {
                Log.w(logTag, "eccezione avvio servizio: " + e.getMessage());
            }
        }
    }

    /**
     * Keeps the dialog in step with the maintenance flag; called on resume and on each
     * DbMaintenanceIntent.
     */
    private void updateDbMaintenanceDialog() {
        if (settings.isDbMaintenanceRunning()) {
            showDbMaintenanceDialog();
        } else {
            dismissDbMaintenanceDialog();
        }
    }

    private void showActivityRecoveredDialog() {
        // The flag is cleared only when showDialogSafely reports success, so a failed attempt is
        // retried on the next resume or broadcast. Pressing the dialog's OK button also clears it
        // in AppState.
        if (settings.isActivityRecovered()) {
            Log.d(logTag, "mostro dialog activity recovered");
            DialogFragment activityRecoveredDialog = new ActivityRecoveredDialog();
            activityRecoveredDialog.setCancelable(false);
            if (AppUtils.showDialogSafely(activityRecoveredDialog, getString(R.string.activity_recovered_title), this)) {
                Log.d(logTag, "dialog activity recovered visualizzato");
                settings.setActivityRecovered(false);
            }
        }
    }

    private void dismissDbMaintenanceDialog() {
        try {
            if (dbMaintenanceDialog != null) {
                Log.d(logTag, "dismetto dialog manutezione db");
                dbMaintenanceDialog.dismiss();
                dbMaintenanceDialog = null;
            }
        } catch (Exception e) {
            // non sono riuscito a chiudere il dialog
            Log.w(logTag, "eccezione dismiss dbmaintenance dialog: " + e.getMessage());
            dbMaintenanceDialog = null;
        }
    }

    /**
     * Any dialog already showing is dismissed first, so repeated maintenance broadcasts never
     * stack two dialogs. The dialog is not cancelable, so only updateDbMaintenanceDialog or
     * onPause removes it.
     */
    private void showDbMaintenanceDialog() {
        Log.d(logTag, "mostro dialog manutenzione db");
        dismissDbMaintenanceDialog();

        dbMaintenanceDialog = new ProgressDialog(this);
        dbMaintenanceDialog.setTitle(R.string.db_maintenance_dialog_title);
        dbMaintenanceDialog.setMessage(getString(R.string.loading_message));
        dbMaintenanceDialog.setIndeterminate(true);
        dbMaintenanceDialog.setCancelable(false);
        dbMaintenanceDialog.show();
    }

    private void showNoStorageDialog() {
        // Unlike the recovered dialog, the storage flag is not cleared here. The dialog therefore
        // returns on every resume until its OK button ends the process.
        if (settings.isStorageUnavailable()) {
            // external storage non disponibile! chiudo l'app
            Log.w(logTag, "external storage non disponibile mostro dialog di chiusura app");
            DialogFragment noStorageAvailableDialog = new ExternalStorageErrorDialog();
            noStorageAvailableDialog.setCancelable(false);
            AppUtils.showDialogSafely(noStorageAvailableDialog, getString(R.string.generic_error_title), this);
        }
    }

    /**
     * Creates a temp JPEG and passes its URI as EXTRA_OUTPUT, so the camera writes the full image
     * to that file. It then starts the camera with request code 1009, which comes back in
     * onActivityResult.
     */
    protected void dispatchTakePhotoIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // When no installed app can handle image capture, only a toast is shown and no file is
        // created.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                // Any exception, not only IOException, leaves photoFile null, which leads to the
                // write-error toast below.
                photoFile = createImageFile();
            } catch (Exception e) {
                // Error occurred while creating the File
                Log.w(logTag, "impossibile creare file temporaneo per immagine");
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                Uri photoURI;
                // From Lollipop on, a content URI from the FileProvider authority is passed to the
                // camera app; older versions get a plain file URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Android 5 o successivo
                    photoURI = FileProvider.getUriForFile(this,
                            "it.brivira.rungpstracker.fileprovider",
                            photoFile);
                } else {
                    // Android 4 o precedente
                    photoURI = Uri.fromFile(photoFile);
                }
                Log.d(logTag, "photo uri: " + photoURI);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, 1009);
            } else {
                // non sono riuscito a creare il file in cui scrivere l'immagine
                AppUtils.showToast(this, getString(R.string.camera_image_capture_write_error), Toast.LENGTH_LONG);
            }
        } else {
            // non c'è alcun intent per poter catturare immagini!
            Log.w(logTag, "impossibile catturare immagini dalla fotocamera integrata");
            AppUtils.showToast(this, getString(R.string.camera_image_capture_error), Toast.LENGTH_LONG);
        }
    }

    /**
     * The prefix is "JPEG_" followed by a yyyyMMdd_HHmmss timestamp and "_". createTempFile then
     * adds a unique part and ".jpg", so two photos taken in the same second still get distinct
     * files.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        final String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        final String imageFileName = "JPEG_" + timeStamp + "_";
        // salvo l'immagine nella cartella foto publica

        final File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        // ora salvo l'immagine nella cartella della mia app
        final File rungpsImagesDir = new File(storageDir, getString(R.string.app_name));

        // Make sure the app pictures directory exists.
        TrackerUtils.createDirectory(rungpsImagesDir.getAbsolutePath(), false);

        final File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                rungpsImagesDir      /* directory */
        );

        // memorizzo il percorso della foto
        currentPhotoPath = image.getAbsolutePath();
        Log.d(logTag, "current photo path impostato a: " + currentPhotoPath);

        return image;
    }

    /**
     * Persists the chosen map type to preferences, updates AppState and broadcasts
     * ChangeMapTypeIntent, so any activity listening for it can reapply the map type.
     */
    public static class MapTypeDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.map_type)
                    .setItems(R.array.pref_map_type_options, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // List positions start at 0 while stored types start at 1. For
                            // example, the second option (which 1) becomes 2, which
                            // configureMapType shows as satellite.
                            final int mapType = which + 1;
                            try {
                                Log.d(logTag, "map type scelto: " + mapType);
                                final AppPreferences preferences = new AppPreferences(getActivity());
                                preferences.setMapType(mapType);
                                preferences.release();
                                // AppState is updated as well as preferences, so configureMapType,
                                // which reads AppState, sees the new value without reloading
                                // preferences.
                                AppState.getInstance().setMapType(mapType);
                                // ora notifico il cambiamento all'activity che è in esecuzione
                                final Intent intent =
                                        new Intent("it.brivira.rungpstracker.ChangeMapTypeIntent");
                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                            } catch (Exception e) {
                                Log.w(logTag, "impossibile gestire scelta attivita': " + e.getMessage());
                            }
                        }
                    });

            return builder.create();
        }
    }

    /**
     * When OK is pressed it requests WRITE_EXTERNAL_STORAGE with request code 202; the answer
     * arrives in the hosting activity's onRequestPermissionsResult.
     */
    public static class WriteStoragePermissionDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.write_storage_permission_title);
            builder.setMessage(R.string.write_storage_permission_message);
            builder.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // chiedo il permesso
                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    202);
                        }
                    }
            );

            return builder.create();
        }
    }

    /**
     * Shows read-storage text, and on OK issues the same permission request with code 202 as
     * WriteStoragePermissionDialog.
     */
    public static class ReadStoragePermissionDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.read_storage_permission_title);
            builder.setMessage(R.string.read_storage_permission_message);
            builder.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // chiedo il permesso
                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    202);
                        }
                    }
            );

            return builder.create();
        }
    }

    /**
     * The only button kills the app's own process; showNoStorageDialog makes the dialog
     * non-cancelable, so the user cannot dismiss it any other way.
     */
    public static class ExternalStorageErrorDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.generic_error_title);
            builder.setMessage(R.string.external_storage_unavailable);
            builder.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // chiudo forzatamente l'app
                            Log.w(logTag, "no external storage, chiudo forzatamente app!");
                            final int pid = Process.myPid();
                            Log.d(logTag, "esco dal processo con pid: " + pid);
                            Process.killProcess(pid);
                        }
                    }
            );

            return builder.create();
        }
    }

    /**
     * Each action calls the same method onResume calls. State is therefore re-read from AppState
     * rather than taken from the intent, and a broadcast and a resume give the same result.
     */
    private class BackgroundTaskReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent receivedIntent) {
            String action = receivedIntent.getAction();
            if (action.equals("it.brivira.rungpstracker.DbMaintenanceIntent")) {
                Log.d(logTag, "stato manutenzione db modificato, controllo se attivare dialog");
                updateDbMaintenanceDialog();
            } else if (action.equals("it.brivira.rungpstracker.NoStorageAvailableIntent")) {
                Log.d(logTag, "ricevuto intent storage non disponibile");
                showNoStorageDialog();
            } else if (action.equals("it.brivira.rungpstracker.ActivityRecoveredIntent")) {
                Log.d(logTag, "ricevuto intent activity recovered");
                showActivityRecoveredDialog();
            } else if (action.equals("it.brivira.rungpstracker.CheckServiceIntent")) {
                Log.w(logTag, "ricevuto check service intent");
                restartServiceIfNeeded();
            } else {
                // intent non gestito
                Log.w(logTag, "action non gestita su background task receiver: " + action);
            }
        }

    }

    /**
     * Called on the main thread: onConnected after service is set, onDisconnected after it is
     * cleared, and onUnbind just before unbinding, only while service is still set.
     */
    public interface ServiceListener {
        void onConnected();

        void onDisconnected();

        void onUnbind();
    }

    /**
     * Pressing OK clears the recovered flag in AppState; errors there are only logged.
     * showActivityRecoveredDialog makes the dialog non-cancelable, so OK is the only way to close
     * it.
     */
    public static class ActivityRecoveredDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.activity_recovered_title);
            builder.setMessage(R.string.activity_recovered_message);
            builder.setIcon(R.drawable.ic_warning);
            // imposto lo stato del warning su pressione del pulsante
            builder.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Log.d(logTag, "activity recovered dialog visto");
                            try {
                                AppState.getInstance().setActivityRecovered(false);
                            } catch (final Exception e) {
                                Log.w(logTag, "eccezione conferma recupero attività");
                            }
                        }
                    }
            );

            return builder.create();
        }
    }

}
