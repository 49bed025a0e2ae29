/*
 * Runs the app's slow database, file and network jobs off the UI thread as queued JobIntentService
 * work. Most public static start methods check their arguments, claim a busy marker on the
 * exporter held by AppState, pack the model as JSON extras into an Intent and enqueue it.
 * onHandleWork then matches the action string and calls the private worker for it. Most workers
 * write through the ContentResolver and, in a finally block, release their marker and send a
 * LocalBroadcastManager broadcast with a Result value. A start call whose marker is already held
 * is dropped with a warning, so callers learn the outcome only through these broadcasts.
 */
package it.brivira.rungpstracker;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.MobileAds;

import it.brivira.rungpstracker.model.TrackerUtils;
import it.brivira.rungpstracker.model2.ActivityRecord;
import it.brivira.rungpstracker.model2.AppPreferences;
import it.brivira.rungpstracker.model2.Equipment;
import it.brivira.rungpstracker.model2.ProfileSettings;
import it.brivira.rungpstracker.model2.TrainingSession;
import it.brivira.rungpstracker.model2.WorkoutActivity;
import it.brivira.rungpstracker.model3.ActivityTarget;
import it.brivira.rungpstracker.model3.ApiResponse;
import it.brivira.rungpstracker.model3.AuthTokens;
import it.brivira.rungpstracker.model3.OfflineMap;
import it.brivira.rungpstracker.model3.OfflineMapDetails;
import it.brivira.rungpstracker.model3.TrackModel;
import it.brivira.rungpstracker.model3.TrackPoint;
import it.brivira.rungpstracker.model3.Waypoint;
import it.brivira.rungpstracker.model3.TrainingPlan;
import it.brivira.rungpstracker.model3.runalyze.RunalyzeUploadResponse;
import it.brivira.rungpstracker.model3.runalyze.RunalyzeUser;
import it.brivira.rungpstracker.model3.strava.StravaAthlete;
import it.brivira.rungpstracker.model3.strava.StravaUploadResponse;
import it.brivira.rungpstracker.utils.ActivityExporter;
import it.brivira.rungpstracker.utils.AppUtils;
import it.brivira.rungpstracker.utils.GearUsageUpdater;
import it.brivira.rungpstracker.utils.GoalUpdater;
import it.brivira.rungpstracker.utils.GpxExporter;
import it.brivira.rungpstracker.utils.GpxParser;
import it.brivira.rungpstracker.utils.RunalyzeApi;
import it.brivira.rungpstracker.utils.StravaApi;
import it.brivira.rungpstracker.utils.TcxExporter;
import it.brivira.rungpstracker.utils.WearDataSender;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mapsforge.map.reader.MapFile;

/**
 * Servizio generico per esecuzione di task in background
 */
public class TaskIntentService extends JobIntentService {

    private static final String TAG = "it.brivira.rungpstracker.TaskIntentService";

    /**
     * Process-wide AppState singleton. Its exporter holds the busy markers that the static start
     * methods set on the caller's thread and that the workers clear on the service's background
     * thread. Workers also use it to reload the caches they affect after a write: stats, profiles,
     * the active track, the offline map, the Strava athlete name and the message slot used for the
     * Runalyze user name.
     */
    private final AppState app = AppState.getInstance();

    /**
     * Avvia cancellazione allenamento eseguito posto in coda
     * @param deletionType tipo di cancellazione: 1 solo allenamento eseguito, 2 anche le attivita' associate
     */
    public static void startDeleteExecutedTrainingPlan(final Context context,
                                                       final long executedTrainingId,
                                                       final int deletionType) {
        // No busy marker guards this request, so repeated calls queue repeated deletions. The
        // worker reads the id under "Id" with a default of -1 and ignores ids of zero or below. It
        // also deletes nothing when the deletion type is neither 1 nor 2, but it still broadcasts
        // Result 0 in both cases.
        final Intent intent = new Intent(context.getApplicationContext(), TaskIntentService.class);
        intent.setAction("it.brivira.rungpstracker.action.DeleteExecutedTrainingPlan");
        intent.putExtra("Id", executedTrainingId);
        intent.putExtra("it.brivira.rungpstracker.extra.TrainingPlanDeletionType", deletionType);
        // Every start method in this class passes the same job id, 1234, which JobIntentService
        // requires to be constant for one service class. Queued work is handled one intent at a
        // time on a single background thread, so a slow job such as an upload delays every job
        // queued after it.
        enqueueWork(context.getApplicationContext(), TaskIntentService.class,
                1234,
                intent);
    }

    /**
     * Avvia task invio impostazioni al wear
     * @param updateType tipo aggiornamento (1-5, 1000 sincronizzazione completa)
     */
    public static void startSendWearSettings(final Context context, final int updateType) {
        // The update type reaches notifyWearSettings unchanged. There, 1 calls sendSettings, 2
        // sendTrainingSession, 3 sendRecords, 4 sendExtraSettings and 5 sendProfileSettings. 1000
        // calls all five and then sends the full-sync notification. Any other value sends nothing,
        // and the same is true of the -1 default used when the extra is missing.
        final Intent intent = new Intent(context.getApplicationContext(), TaskIntentService.class);
        intent.setAction("it.brivira.rungpstracker.action.SendWearSettings");
        intent.putExtra("it.brivira.rungpstracker.extra.WearSyncItem", updateType);
        enqueueWork(context.getApplicationContext(), TaskIntentService.class,
                1234,
                intent);
    }

    /**
     * Avvia un task in coda: tipo di aggiornamento da inviare al wear (vedi startSendWearSettings)
     */
    public static void startWearUpdate(final Context context, final int updateType) {
        startSendWearSettings(context, updateType);
    }

    /**
     * Salva (o cancella) un profilo impostazioni in coda (vedi startSaveSettingsProfile)
     */
    public static void saveProfile(final Context context, final ProfileSettings model,
                                   final boolean isDeleted) {
        startSaveSettingsProfile(context, model, isDeleted);
    }

    /**
     * Modifica (o cancella) una mappa offline in coda (vedi startSaveOfflineMap)
     */
    public static void startOfflineMapUpdate(final Context context, final OfflineMap model,
                                             final boolean isDeleted) {
        startSaveOfflineMap(context, model, isDeleted);
    }

    /**
     * Avvia cancellazione attivita' posta in coda
     */
    public static void startDeleteActivity(final Context context,
                                           WorkoutActivity activity,
                                           final JSONArray removedEquipments) {
        // Ids of zero or below are refused here, before any busy marker is taken, so no marker is
        // left set for a request that is never enqueued.
        final long activityId = activity.getActivityId();

        if (activityId <= 0) {
            Log.w(TAG, "impossibile cancellare workout activity con id non valido: " + activityId);
            return;
        }

        final AppState app = AppState.getInstance();
        final ActivityExporter exporter = app.getExporter();

        // The activity-busy marker is shared with startSaveActivity, so a delete and an edit of
        // the same activity cannot both be pending. deleteActivity clears the marker in its
        // finally block whatever the outcome, so a failed delete does not block later requests.
        if (exporter.isActivityBusy(activityId)) {
            Log.w(TAG, "cancellazione activity con id: " + activityId + " gia' in esecuzione, rifiuto nuova richiesta");
            return;
        }
        Log.d(TAG, "avvio cancellazione activity con id: " + activityId);
        exporter.setActivityBusy(activityId);

        final Intent intent = new Intent(context.getApplicationContext(), TaskIntentService.class);
        intent.setAction("it.brivira.rungpstracker.action.DeleteActivity");
        // The activity crosses the queue as JSON and is rebuilt with the WorkoutActivity(String)
        // constructor in onHandleWork. removedEquipments must not be null, because toString is
        // called on it here; an empty array is the way to say that no equipment is involved.
        intent.putExtra("it.brivira.rungpstracker.extra.WorkoutActivity", activity.toJsonString());
        intent.putExtra("it.brivira.rungpstracker.extra.RemovedEquipmentIds", removedEquipments.toString());
        enqueueWork(context.getApplicationContext(), TaskIntentService.class,
                1234,
                intent);
    }

    /**
     * Avvia modifica attivita' posta in coda
     */
    public static void startSaveActivity(final Context context,
                                         final WorkoutActivity activity,
                                         final JSONArray addedEquipments,
                                         final JSONArray updatedEquipments,
                                         final JSONArray removedEquipments,
                                         final float oldDistance) {
        // There is no id check here because an id of zero or below marks a new activity, which
        // saveActivity inserts instead of updating. That same id is the busy key that saveActivity
        // clears in its finally block, so the marker for a new activity is released even though
        // the row gets a different id.
        final long activityId = activity.getActivityId();

        final AppState app = AppState.getInstance();
        final ActivityExporter exporter = app.getExporter();

        // A second request for an id that is already pending is dropped, not merged. Changes made
        // to the activity between the two calls are therefore lost unless the caller retries after
        // the NotifyActivityUpdatedIntent broadcast.
        if (exporter.isActivityBusy(activityId)) {
            Log.w(TAG, "modifica/cancellazione activity con id: " + activityId + " gia' in esecuzione, rifiuto nuova richiesta");
            return;
        }
        Log.d(TAG, "avvio modifica activity con id: " + activityId);
        exporter.setActivityBusy(activityId);

        final Intent intent = new Intent(context.getApplicationContext(), TaskIntentService.class);
        intent.setAction("it.brivira.rungpstracker.action.SaveActivity");
        intent.putExtra("it.brivira.rungpstracker.extra.WorkoutActivity", activity.toJsonString());
        intent.putExtra("it.brivira.rungpstracker.extra.RemovedEquipmentIds", removedEquipments.toString());
        intent.putExtra("it.brivira.rungpstracker.extra.AddedEquipmentIds", addedEquipments.toString());
        intent.putExtra("it.brivira.rungpstracker.extra.UpdatedEquipmentIds", updatedEquipments.toString());
        // oldDistance is the activity's distance before the edit. saveActivity subtracts it from
        // the new distance to get the usage change for kept equipment, and uses it in full as the
        // amount to take off removed equipment.
        intent.putExtra("it.brivira.rungpstracker.extra.InitialDistance", oldDistance);
        enqueueWork(context.getApplicationContext(), TaskIntentService.class,
                1234,
                intent);
    }

    /**
     * Avvia modifica percorso posta in coda
     *
     * @param isDeleted {@code true} cancella percorso, {@code false} modifica nome / attributi
     */
    public static void startSaveTrack(final Context context, final TrackModel model, final boolean isDeleted) {
        // The track id becomes a string because the track-busy set is keyed by strings. The same
        // set also holds GPX file paths from startGpxImport and activity ids from
        // startImportActivityAsTrack, so all three kinds of request are checked against one set.
        if (model == null) {
            Log.w(TAG, "impossibile salvate track null!");
            return;
        }
        final String objId = String.valueOf(model.getId());

        Log.d(TAG, "avvio modifica percorso id: " + objId + " is deletion? " + isDeleted);
        final AppState app = AppState.getInstance();
        final ActivityExporter exporter = app.getExporter();

        if (exporter.isTrackBusy(objId)) {
            Log.w(TAG, "modifica percorso con id: " + objId + " gia' in esecuzione, rifiuto nuova richiesta");
            return;
        }
        Log.d(TAG, "inizio modifica percorso con id: " + objId);
        exporter.setTrackBusy(objId);

        final Intent intent = new Intent(context.getApplicationContext(), TaskIntentService.class);
        intent.setAction("it.brivira.rungpstracker.action.SaveTrack");
        intent.putExtra("it.brivira.rungpstracker.extra.TrackModel", model.toJsonString());
        intent.putExtra("IsDeleted", isDeleted);
        // The exact key string is passed along, so saveTrack clears the same marker set here
        // instead of rebuilding it from the model.
        intent.putExtra("ObjId", objId);
        enqueueWork(context.getApplicationContext(), TaskIntentService.class,
                1234,
                intent);
    }

    /**
     * Avvia modifica mappa offline posta in coda
     *
     * @param model mappa da modificare
     * @param isDeleted {@code true} cancella record mappa, {@code false} modifica record
     */
    public static void startSaveOfflineMap(final Context context, final OfflineMap model, final boolean isDeleted) {
        // The map's file path, not its row id, is the busy key. startMapImport uses the same key,
        // so editing a map and importing the same file cannot both be pending. A model without
        // details is refused because the path is read from the details.
        if (model == null || model.getDetails() == null) {
            Log.w(TAG, "impossibile salvare offline map null!");
            return;
        }
        final String mapPath = model.getDetails().getMapPath();

        final AppState app = AppState.getInstance();
        final ActivityExporter exporter = app.getExporter();

        if (exporter.isMapBusy(mapPath)) {
            Log.w(TAG, "importazione/modifica mappa da path: " + mapPath + " gia' in esecuzione, rifiuto nuova richiesta");
            return;
        }
        Log.d(TAG, "avvio modifica mappa id: " + model.getId() + " is deletion? " + isDeleted);
        exporter.setMapBusy(mapPath);

        final Intent intent = new Intent(context.getApplicationContext(), TaskIntentService.class);
        intent.setAction("it.brivira.rungpstracker.action.SaveOfflineMap");
        intent.putExtra("it.brivira.rungpstracker.extra.OfflineMapModel", model.toJsonString());
        intent.putExtra("IsDeleted", isDeleted);
        // saveOfflineMap uses this separate path both to clear the marker and to refuse an update
        // when the path is empty.
        intent.putExtra("it.brivira.rungpstracker.extra.MapPath", mapPath);
        enqueueWork(context.getApplicationContext(), TaskIntentService.class,
                1234,
                intent);
    }

    /**
     * Avvia modifica profilo impostazioni posto in coda
     *
     * @param model profilo impostazioni da modificare
     * @param isDeleted {@code true} cancella profilo, {@code false} inserisci o modifica
     */
    public static void startSaveSettingsProfile(final Context context, final ProfileSettings model,
                                                final boolean isDeleted) {
        if (model == null) {
            Log.w(TAG, "impossibile salvare settings profile null!");
            return;
        }

        // saveSettingsProfile treats ids of zero or below as inserts. Because the id is also the
        // busy key, two inserts carrying the same non-positive id cannot be pending together; the
        // second is dropped until the first one's broadcast arrives.
        final long profileId = model.getId();

        final AppState app = AppState.getInstance();
        final ActivityExporter exporter = app.getExporter();

        if (exporter.isProfileBusy(profileId)) {
            Log.w(TAG, "inserimento/modifica/cancellazione settings profile con id: " + profileId + " gia' in esecuzione, rifiuto nuova richiesta");
            return;
        }
        exporter.setProfileBusy(profileId);

        final Intent intent = new Intent(context.getApplicationContext(), TaskIntentService.class);
        intent.setAction("it.brivira.rungpstracker.action.SaveSettingsProfile");
        intent.putExtra("it.brivira.rungpstracker.extra.SettingsProfile", model.toJsonString(true));
        intent.putExtra("IsDeleted", isDeleted);
        enqueueWork(context.getApplicationContext(), TaskIntentService.class,
                1234,
                intent);
    }

    /**
     * Avvia export a TCX posto in coda
     *
     * @param fileName nome del file, verra' inserito nella cartella export/tcx dell'app con estensione .tcx
     * @param activityId id attivita' da esportare
     * @param useEffectiveTimestamp {@code true} utilizza timestamp assoluto, altrimenti relativo alla durata attivita'
     */
    public static void startTcxExport(final Context context, final String fileName,
                                      final long activityId, final boolean useEffectiveTimestamp) {
        // TCX exports have their own per-activity marker, separate from GPX exports and from
        // activity edits. An activity can therefore be exported to TCX and GPX at the same time,
        // but not to TCX twice at once. exportTcx clears the marker in its finally block.
        if (activityId <= 0) {
            Log.w(TAG, "impossibile esportare in tcx attivita' con id non valido: " + activityId);
            return;
        }

        final AppState app = AppState.getInstance();
        final ActivityExporter exporter = app.getExporter();

        if (exporter.isTcxExportBusy(activityId)) {
            Log.w(TAG, "esportazione come tcx per activity con id: " + activityId + " gia' in esecuzione, rifiuto nuova richiesta");
            return;
        }
        Log.d(TAG, "avvio esportazione in tcx per activity con id: " + activityId);

        exporter.setTcxExportBusy(activityId);

        final Intent intent = new Intent(context.getApplicationContext(), TaskIntentService.class);
        intent.setAction("it.brivira.rungpstracker.action.TcxExportActivity");
        intent.putExtra("Name", fileName);
        intent.putExtra("Id", activityId);
        intent.putExtra("it.brivira.rungpstracker.extra.EffectiveTime", useEffectiveTimestamp);
        enqueueWork(context.getApplicationContext(), TaskIntentService.class,
                1234,
                intent);
    }

    /**
     * Avvia export a GPX posta in coda
     *
     * @param fileName nome del file, verra' inserito nella cartella export/gpx dell'app con estensione .gpx
     * @param activityId id attivita' da esportare
     * @param useEffectiveTimestamp {@code true} utilizza timestamp assoluto, altrimenti relativo alla durata attivita'
     */
    public static void startGpxExport(final Context context, final String fileName,
                                      final long activityId, final boolean useEffectiveTimestamp) {
        // The GPX marker is separate from the TCX one. exportGpx clears it in its finally block
        // even when the export throws, so a failed export can be retried at once.
        if (activityId <= 0) {
            Log.w(TAG, "impossibile esportare in gpx attivita' con id non valido: " + activityId);
            return;
        }

        final AppState app = AppState.getInstance();
        final ActivityExporter exporter = app.getExporter();

        if (exporter.isGpxExportBusy(activityId)) {
            Log.w(TAG, "esportazione come gpx per activity con id: " + activityId + " gia' in esecuzione, rifiuto nuova richiesta");
            return;
        }
        Log.d(TAG, "avvio esportazione in gpx per activity con id: " + activityId);

        exporter.setGpxExportBusy(activityId);

        final Intent intent = new Intent(context.getApplicationContext(), TaskIntentService.class);
        intent.setAction("it.brivira.rungpstracker.action.GpxExportActivity");
        intent.putExtra("Name", fileName);
        intent.putExtra("Id", activityId);
        intent.putExtra("it.brivira.rungpstracker.extra.EffectiveTime", useEffectiveTimestamp);
        enqueueWork(context.getApplicationContext(), TaskIntentService.class,
                1234,
                intent);
    }

    /**
     * Avvia importazione mappa posta in coda
     *
     * @param filePath file indicato dall'utente
     */
    public static void startMapImport(final Context context, String filePath) {
        // TextUtils.isEmpty rejects both null and an empty path. The raw path is the busy key, and
        // importMap clears that same string whether or not the file could be opened.
        if (TextUtils.isEmpty(filePath)) {
            Log.w(TAG, "impossibile importare mappa da file vuoto");
            return;
        }

        final AppState app = AppState.getInstance();
        final ActivityExporter exporter = app.getExporter();

        if (exporter.isMapBusy(filePath)) {
            Log.w(TAG, "importazione mappa da path: " + filePath + " gia' in esecuzione, rifiuto nuova richiesta");
            return;
        }
        Log.d(TAG, "avvio importazione mappa da file: " + filePath);
        exporter.setMapBusy(filePath);

        final Intent intent = new Intent(context.getApplicationContext(), TaskIntentService.class);
        intent.setAction("it.brivira.rungpstracker.action.MapImport");
        intent.putExtra("FilePath", filePath);
        enqueueWork(context.getApplicationContext(), TaskIntentService.class,
                1234,
                intent);
    }

    /**
     * Avvia importazione come traccia della attivita' posta in coda
     *
     * @param activityId id attivita' da importare
     * @param trackName nome della traccia
     * @param totalDistance distanza totale
     * @param startDatetime data / ora inizio attivita'
     */
    public static void startImportActivityAsTrack(final Context context,
                                                  final long activityId,
                                                  final String trackName,
                                                  final float totalDistance,
                                                  final long startDatetime) {
        final AppState app = AppState.getInstance();
        final ActivityExporter exporter = app.getExporter();

        // The activity id, as a string, goes into the same track-busy set used for track ids and
        // GPX paths; importActivityAsTrack clears that string in finally. No id check is made
        // here. The worker skips ids of zero or below but still clears the marker and broadcasts
        // Result 0.
        if (exporter.isTrackBusy(String.valueOf(activityId))) {
            Log.w(TAG, "importazione come percorso per activity id: " + activityId + " gia' in esecuzione, rifiuto nuova richiesta");
            return;
        }
        Log.d(TAG, "avvio importazione come percorso per activity con id: " + activityId);

        exporter.setTrackBusy(String.valueOf(activityId));

        final Intent intent = new Intent(context.getApplicationContext(), TaskIntentService.class);
        intent.setAction("it.brivira.rungpstracker.action.ImportActivityAsTrack");
        intent.putExtra("Id", activityId);
        intent.putExtra("Name", trackName);
        intent.putExtra("Distance", totalDistance);
        intent.putExtra("StartDateTime", startDatetime);
        enqueueWork(context.getApplicationContext(), TaskIntentService.class,
                1234,
                intent);
    }

    /**
     * Inizio importazione gpx posta in coda
     *
     * @param filePath path file selezionato dall'utente
     */
    public static void startGpxImport(final Context context, String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            Log.w(TAG, "impossibile import gpx da file vuoto");
            return;
        }

        final AppState app = AppState.getInstance();
        final ActivityExporter exporter = app.getExporter();

        // The file path keys the track-busy set, so the same GPX file cannot be queued twice while
        // its import is pending. importGpx clears the marker in finally, even when parsing fails.
        if (exporter.isTrackBusy(filePath)) {
            Log.w(TAG, "importazione gpx da path: " + filePath + " gia' in esecuzione, rifiuto nuova richiesta");
            return;
        }
        Log.d(TAG, "avvio importazione gpx da file: " + filePath);

        exporter.setTrackBusy(filePath);

        final Intent intent = new Intent(context.getApplicationContext(), TaskIntentService.class);
        intent.setAction("it.brivira.rungpstracker.action.GpxImport");
        intent.putExtra("FilePath", filePath);
        enqueueWork(context.getApplicationContext(), TaskIntentService.class,
                1234,
                intent);
    }

    /**
     * Avvia inserimento obiettivo posto in coda
     *
     * @param target obiettivo da inserire
     */
    public static void startInsertTarget(final Context context, final ActivityTarget target) {
        final AppState app = AppState.getInstance();
        final ActivityExporter exporter = app.getExporter();

        // Target insertion uses a single boolean flag rather than a per-id marker, so only one new
        // target can be pending at a time, whatever its content. insertTarget resets the flag in
        // its finally block.
        if (exporter.isTargetBusy()) {
            Log.w(TAG, "inserimento obiettivo gia' attivo, rifiuto nuova richiesta");
            return;
        }
        Log.d(TAG, "inizio inserimento nuovo obiettivo");
        exporter.setTargetBusy(true);

        final Intent intent = new Intent(context.getApplicationContext(), TaskIntentService.class);
        intent.setAction("it.brivira.rungpstracker.action.InsertTarget");
        intent.putExtra("it.brivira.rungpstracker.extra.TargetModel", target.toJsonString());
        enqueueWork(context.getApplicationContext(), TaskIntentService.class,
                1234,
                intent);
    }

    /**
     * Avvia modifica piano di allenamento posta in coda
     *
     * @param trainingPlan piano di allenamento da modificare
     * @param isDeleted {@code true} cancella piano, altrimenti inserisce o modifica
     */
    public static void startModifyTrainingPlan(final Context context,
                                               final TrainingPlan trainingPlan,
                                               final boolean isDeleted) {
        final AppState app = AppState.getInstance();
        final ActivityExporter exporter = app.getExporter();
        // The plan id keys the marker for inserts (id zero or below), updates and deletions alike.
        // modifyTrainingPlan clears it with clearPlanBusy after the name check and the write,
        // including when the name clash yields -1.
        final long id = trainingPlan.getId();

        if (exporter.isPlanBusy(id)) {
            Log.w(TAG, "modifica piano di allenamento gia' attiva, rifiuto nuova richiesta");
            return;
        }
        Log.d(TAG, "inizio modifica nuovo piano di allenamento, id: " + id + " is deletion? " + isDeleted);

        exporter.setPlanBusy(id);

        final Intent intent = new Intent(context.getApplicationContext(), TaskIntentService.class);
        intent.setAction("it.brivira.rungpstracker.action.ModifyTrainingPlan");
        intent.putExtra("it.brivira.rungpstracker.extra.TrainingPlanModel", trainingPlan.toJsonString());
        intent.putExtra("IsDeleted", isDeleted);
        enqueueWork(context.getApplicationContext(), TaskIntentService.class,
                1234,
                intent);
    }

    /**
     * Avvia modifica sessione di allenamento posta in coda
     *
     * @param session model modificato
     * @param isDeleted {@code true} cancella record, {@code false} modifica
     */
    public static void startModifyTrainingSession(final Context context, final TrainingSession session,
                                                  final boolean isDeleted) {
        final AppState app = AppState.getInstance();
        final ActivityExporter exporter = app.getExporter();
        // getElementId is the session's row id. modifyTrainingSession inserts when it is zero or
        // below and updates or deletes otherwise.
        final long id = session.getElementId();

        if (exporter.isSessionBusy(id)) {
            Log.w(TAG, "modifica sessione di allenamento gia' attiva, rifiuto nuova richiesta");
            return;
        }
        Log.d(TAG, "inizio modifica sessione di allenamento, id: " + id + " is deletion? " + isDeleted);

        exporter.setSessionBusy(id);

        final Intent intent = new Intent(context.getApplicationContext(), TaskIntentService.class);
        intent.setAction("it.brivira.rungpstracker.action.ModifyTrainingSession");
        intent.putExtra("it.brivira.rungpstracker.extra.TrainingSession", session.toJsonString());
        intent.putExtra("IsDeleted", isDeleted);
        enqueueWork(context.getApplicationContext(), TaskIntentService.class,
                1234,
                intent);
    }

    /**
     * Avvia inizializzazione sdk admob posto in coda
     */
    public static void startInitAdsSdk(final Context context) {
        // No marker here. Repeated requests all reach the worker, which runs MobileAds.initialize
        // only while app.isAdsInitStarted reports false.
        final Intent intent = new Intent(context.getApplicationContext(), TaskIntentService.class);
        intent.setAction("it.brivira.rungpstracker.action.InitAdsSdk");
        enqueueWork(context.getApplicationContext(), TaskIntentService.class,
                1234,
                intent);
    }

    /**
     * Avvia attivazione sfida posta in coda
     *
     * @param trainingSession {@link TrainingSession} selezionato come sfida
     */
    public static void startActivateChallenge(final Context context, final TrainingSession trainingSession) {
        // Not guarded by a busy marker. activateChallenge deletes any stored session with the same
        // name and inserts this one, so a repeated request ends in a single row with that name,
        // under a new id.
        final Intent intent = new Intent(context.getApplicationContext(), TaskIntentService.class);
        intent.setAction("it.brivira.rungpstracker.action.ActivateChallenge");
        intent.putExtra("it.brivira.rungpstracker.extra.TrainingSession", trainingSession.toJsonString());
        enqueueWork(context.getApplicationContext(), TaskIntentService.class,
                1234,
                intent);
    }

    /**
     * Upload attivita' a Runalyze
     */
    public static void startRunalyzeUpload(final Context context, final String fileName,
                                    final long activityId, final boolean useEffectiveTimestamp) {
        // One boolean flag covers all Runalyze work and is shared with startGetRunalyzeUser. An
        // upload is therefore refused while a user lookup or another upload is pending.
        // uploadToRunalyze clears the flag in finally on every path, including a failed TCX
        // export.
        if (activityId <= 0) {
            Log.w(TAG, "impossibile inviare a strava attivita' con id non valido: " + activityId);
            return;
        }

        final AppState app = AppState.getInstance();
        final ActivityExporter exporter = app.getExporter();

        if (exporter.isRunalyzeBusy()) {
            Log.w(TAG, "altra richiesta runalyze in corso rifiuto upload per activity con id: " + activityId);
            return;
        }
        Log.d(TAG, "avvio upload a runalyze tcx per activity con id: " + activityId);

        exporter.setRunalyzeBusy(true);

        final Intent intent = new Intent(context.getApplicationContext(), TaskIntentService.class);
        intent.setAction("it.brivira.rungpstracker.action.RunalyzeUpload");
        intent.putExtra("Name", fileName);
        intent.putExtra("Id", activityId);
        intent.putExtra("it.brivira.rungpstracker.extra.EffectiveTime", useEffectiveTimestamp);
        enqueueWork(context.getApplicationContext(), TaskIntentService.class,
                1234,
                intent);
    }

    /**
     * Upload attivita' a strava
     */
    public static void startStravaUpload(final Context context, final String fileName,
                                         final long activityId, final boolean useEffectiveTimestamp) {
        // The Strava flag is shared by upload, user lookup and logout, so only one Strava request
        // of any kind can be pending. The worker clears it in finally before broadcasting its
        // result.
        if (activityId <= 0) {
            Log.w(TAG, "impossibile inviare a strava attivita' con id non valido: " + activityId);
            return;
        }

        final AppState app = AppState.getInstance();
        final ActivityExporter exporter = app.getExporter();

        if (exporter.isStravaBusy()) {
            Log.w(TAG, "altra richiesta strava in corso rifiuto upload per activity con id: " + activityId);
            return;
        }
        Log.d(TAG, "avvio upload a strava tcx per activity con id: " + activityId);

        exporter.setStravaBusy(true);

        final Intent intent = new Intent(context.getApplicationContext(), TaskIntentService.class);
        intent.setAction("it.brivira.rungpstracker.action.StravaUpload");
        intent.putExtra("Name", fileName);
        intent.putExtra("Id", activityId);
        intent.putExtra("it.brivira.rungpstracker.extra.EffectiveTime", useEffectiveTimestamp);
        enqueueWork(context.getApplicationContext(), TaskIntentService.class,
                1234,
                intent);
    }

    /**
     * Getter utente a runalyze
     *
     * @param oauthModel parametri di autorizzazione oauth2
     * @param authCode authorization code da utilizzare se non sono presenti token validi
     */
    public static void startGetRunalyzeUser(final Context context,
                                            final AuthTokens oauthModel,
                                            final String authCode) {
        // A null oauthModel becomes a null extra. The worker rebuilds AuthTokens from whatever
        // arrives and uses authCode to request new tokens whenever they report isIncomplete;
        // otherwise it refreshes them with the stored refresh token.
        final AppState app = AppState.getInstance();
        final ActivityExporter exporter = app.getExporter();

        if (exporter.isRunalyzeBusy()) {
            Log.w(TAG, "get runalyze user gia' in corso, rifiuto nuova richiesta");
            return;
        }
        Log.d(TAG, "inizio get runalyze user");

        exporter.setRunalyzeBusy(true);

        final Intent intent = new Intent(context.getApplicationContext(), TaskIntentService.class);
        intent.setAction("it.brivira.rungpstracker.action.GetRunalyzeUser");
        intent.putExtra("it.brivira.rungpstracker.extra.AccessToken", (oauthModel != null ? oauthModel.toJsonString() : null));
        intent.putExtra("it.brivira.rungpstracker.extra.AuthCode", authCode);
        enqueueWork(context.getApplicationContext(), TaskIntentService.class,
                1234,
                intent);
    }

    /**
     * Getter utente a strava
     *
     * @param oauthModel parametri di autorizzazione oauth2
     * @param authCode authorization code da utilizzare se non sono presenti token validi
     * @param authState parametro state restituito nella notifica di fine richiesta
     */
    public static void startGetStravaUser(final Context context,
                                          final AuthTokens oauthModel,
                                          final String authCode,
                                          final String authState) {
        // authState is not sent to Strava by this class. getStravaUser only copies it unchanged
        // into NotifyGetStravaUserFinishedIntent next to the result, whatever the outcome.
        final AppState app = AppState.getInstance();
        final ActivityExporter exporter = app.getExporter();

        if (exporter.isStravaBusy()) {
            Log.w(TAG, "get strava user gia' in corso, rifiuto nuova richiesta");
            return;
        }
        Log.d(TAG, "inizio get strava user");

        exporter.setStravaBusy(true);

        final Intent intent = new Intent(context.getApplicationContext(), TaskIntentService.class);
        intent.setAction("it.brivira.rungpstracker.action.GetStravaUser");
        intent.putExtra("it.brivira.rungpstracker.extra.AccessToken", (oauthModel != null ? oauthModel.toJsonString() : null));
        intent.putExtra("it.brivira.rungpstracker.extra.AuthCode", authCode);
        intent.putExtra("it.brivira.rungpstracker.extra.AuthState", authState);
        enqueueWork(context.getApplicationContext(), TaskIntentService.class,
                1234,
                intent);
    }

    /**
     * Logout da strava
     */
    public static void startStravaLogout(final Context context,
                                         final AuthTokens oauthModel) {
        // Logout shares the Strava flag with upload and user lookup. logoutStrava clears it in
        // finally, even when the network call throws.
        final AppState app = AppState.getInstance();
        final ActivityExporter exporter = app.getExporter();

        if (exporter.isStravaBusy()) {
            Log.w(TAG, "altra richiesta strava gia' in corso, rifiuto nuova richiesta");
            return;
        }
        Log.d(TAG, "inizio strava logout");

        exporter.setStravaBusy(true);

        final Intent intent = new Intent(context.getApplicationContext(), TaskIntentService.class);
        intent.setAction("it.brivira.rungpstracker.action.StravaLogout");
        intent.putExtra("it.brivira.rungpstracker.extra.AccessToken", (oauthModel != null ? oauthModel.toJsonString() : null));
        enqueueWork(context.getApplicationContext(), TaskIntentService.class,
                1234,
                intent);
    }

    /**
     * Runs on JobIntentService's background thread, one intent at a time, so workers may block on
     * network and database calls. Each branch rebuilds its models from the JSON extras written by
     * the matching start method, using the same extra keys. Missing numeric extras fall back to -1
     * or 0, and the workers that check ids treat these as invalid and skip the write.
     */
    @Override
    protected void onHandleWork(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action.equals("it.brivira.rungpstracker.action.DeleteActivity")) {
                final WorkoutActivity model = new WorkoutActivity(intent.getStringExtra("it.brivira.rungpstracker.extra.WorkoutActivity"));
                final String removedEquipmentIds = intent.getStringExtra("it.brivira.rungpstracker.extra.RemovedEquipmentIds");
                deleteActivity(model, parseEquipmentIds(removedEquipmentIds));
            } else if (action.equals("it.brivira.rungpstracker.action.TcxExportActivity")) {
                final String name = intent.getStringExtra("Name");
                final long activityId = intent.getLongExtra("Id", -1L);
                final boolean useEffectiveTimestamp = intent.getBooleanExtra("it.brivira.rungpstracker.extra.EffectiveTime", false);
                exportTcx(name, activityId, useEffectiveTimestamp);
            } else if (action.equals("it.brivira.rungpstracker.action.GpxExportActivity")) {
                final String name = intent.getStringExtra("Name");
                final long activityId = intent.getLongExtra("Id", -1L);
                final boolean useEffectiveTimestamp = intent.getBooleanExtra("it.brivira.rungpstracker.extra.EffectiveTime", false);
                exportGpx(name, activityId, useEffectiveTimestamp);
            } else if (action.equals("it.brivira.rungpstracker.action.InsertTarget")) {
                final ActivityTarget model = new ActivityTarget(intent.getStringExtra("it.brivira.rungpstracker.extra.TargetModel"));
                insertTarget(model);
            } else if (action.equals("it.brivira.rungpstracker.action.ModifyTrainingPlan")) {
                final TrainingPlan model = new TrainingPlan(intent.getStringExtra("it.brivira.rungpstracker.extra.TrainingPlanModel"));
                modifyTrainingPlan(model, intent.getBooleanExtra("IsDeleted", false));
            } else if (action.equals("it.brivira.rungpstracker.action.SaveActivity")) {
                final WorkoutActivity model = new WorkoutActivity(intent.getStringExtra("it.brivira.rungpstracker.extra.WorkoutActivity"));
                final String removedEquipmentIds = intent.getStringExtra("it.brivira.rungpstracker.extra.RemovedEquipmentIds");
                final String addedEquipmentIds = intent.getStringExtra("it.brivira.rungpstracker.extra.AddedEquipmentIds");
                final String updatedEquipmentIds = intent.getStringExtra("it.brivira.rungpstracker.extra.UpdatedEquipmentIds");
                final float initialDistance = intent.getFloatExtra("it.brivira.rungpstracker.extra.InitialDistance", 0f);
                saveActivity(model, parseEquipmentIds(removedEquipmentIds), parseEquipmentIds(addedEquipmentIds),
                        parseEquipmentIds(updatedEquipmentIds), initialDistance);
            } else if (action.equals("it.brivira.rungpstracker.action.InitFacebookSdk")) {
                // This action carries no extras, sets no marker and sends no broadcast; it only
                // calls AppUtils.disableFacebookAppLog.
                AppUtils.disableFacebookAppLog();
            } else if (action.equals("it.brivira.rungpstracker.action.InitAdsSdk")) {
                // The ads init state is the init marker here: 1 while
                // MobileAds.initialize runs, 2 after it returns. isAdsInitStarted decides whether
                // this branch runs again.
                if (!app.isAdsInitStarted()) {
                    Log.d(TAG, "inializzo ads sdk");
                    app.setAdsInitState(1);
                    MobileAds.initialize(getApplicationContext(), getString(R.string.admob_app_id));
                    Log.d(TAG, "ads sdk inizializzato");
                    app.setAdsInitState(2);
                } else {
                    Log.d(TAG, "ads sdk precedentemente inizializzato");
                }
            } else if (action.equals("it.brivira.rungpstracker.action.ActivateChallenge")) {
                final TrainingSession session = new TrainingSession(intent.getStringExtra("it.brivira.rungpstracker.extra.TrainingSession"));
                activateChallenge(session);
            } else if (action.equals("it.brivira.rungpstracker.action.ModifyTrainingSession")) {
                final TrainingSession session = new TrainingSession(intent.getStringExtra("it.brivira.rungpstracker.extra.TrainingSession"));
                modifyTrainingSession(session, intent.getBooleanExtra("IsDeleted", false));
            } else if (action.equals("it.brivira.rungpstracker.action.SaveSettingsProfile")) {
                final ProfileSettings profile = new ProfileSettings(intent.getStringExtra("it.brivira.rungpstracker.extra.SettingsProfile"));
                saveSettingsProfile(profile, intent.getBooleanExtra("IsDeleted", false));
            } else if (action.equals("it.brivira.rungpstracker.action.GetStravaUser")) {
                final AuthTokens model = new AuthTokens(intent.getStringExtra("it.brivira.rungpstracker.extra.AccessToken"));
                getStravaUser(model,
                        intent.getStringExtra("it.brivira.rungpstracker.extra.AuthCode"), intent.getStringExtra("it.brivira.rungpstracker.extra.AuthState"));
            } else if (action.equals("it.brivira.rungpstracker.action.StravaLogout")) {
                final AuthTokens model = new AuthTokens(intent.getStringExtra("it.brivira.rungpstracker.extra.AccessToken"));
                logoutStrava(model);
            } else if (action.equals("it.brivira.rungpstracker.action.StravaUpload")) {
                final String name = intent.getStringExtra("Name");
                final long activityId = intent.getLongExtra("Id", -1L);
                final boolean useEffectiveTimestamp = intent.getBooleanExtra("it.brivira.rungpstracker.extra.EffectiveTime", false);
                uploadToStrava(name, activityId, useEffectiveTimestamp);
            } else if (action.equals("it.brivira.rungpstracker.action.RunalyzeUpload")) {
                final String name = intent.getStringExtra("Name");
                final long activityId = intent.getLongExtra("Id", -1L);
                final boolean useEffectiveTimestamp = intent.getBooleanExtra("it.brivira.rungpstracker.extra.EffectiveTime", false);
                uploadToRunalyze(name, activityId, useEffectiveTimestamp);
            } else if (action.equals("it.brivira.rungpstracker.action.GpxImport")) {
                final String filePath = intent.getStringExtra("FilePath");
                importGpx(filePath);
            } else if (action.equals("it.brivira.rungpstracker.action.MapImport")) {
                final String filePath = intent.getStringExtra("FilePath");
                importMap(filePath);
            } else if (action.equals("it.brivira.rungpstracker.action.SaveOfflineMap")) {
                saveOfflineMap(new OfflineMap(intent.getStringExtra("it.brivira.rungpstracker.extra.OfflineMapModel")), intent.getBooleanExtra("IsDeleted", false),
                        intent.getStringExtra("it.brivira.rungpstracker.extra.MapPath"));
            } else if (action.equals("it.brivira.rungpstracker.action.SaveTrack")) {
                saveTrack(new TrackModel(intent.getStringExtra("it.brivira.rungpstracker.extra.TrackModel")),
                        intent.getBooleanExtra("IsDeleted", false),
                        intent.getStringExtra("ObjId"));
            } else if (action.equals("it.brivira.rungpstracker.action.ImportActivityAsTrack")) {
                // The 0 defaults mean importActivityAsTrack skips all work for a missing id, and
                // leaves point times unset when the start time is missing.
                importActivityAsTrack(intent.getLongExtra("Id", 0),
                        intent.getStringExtra("Name"),
                        intent.getFloatExtra("Distance", 0),
                        intent.getLongExtra("StartDateTime", 0));
            } else if (action.equals("it.brivira.rungpstracker.action.SendWearSettings")) {
                notifyWearSettings(intent.getIntExtra("it.brivira.rungpstracker.extra.WearSyncItem", -1));
            } else if (action.equals("it.brivira.rungpstracker.action.DeleteExecutedTrainingPlan")) {
                deleteExecutedTrainingPlan(intent.getLongExtra("Id", -1),
                        intent.getIntExtra("it.brivira.rungpstracker.extra.TrainingPlanDeletionType", -1));
            } else if (action.equals("it.brivira.rungpstracker.action.GetRunalyzeUser")) {
                getRunalyzeUser(new AuthTokens(intent.getStringExtra("it.brivira.rungpstracker.extra.AccessToken")),
                        intent.getStringExtra("it.brivira.rungpstracker.extra.AuthCode"));
            } else {
                // Unknown actions are only logged. No busy marker is cleared and no broadcast is
                // sent, so a caller that set a marker for such an action would keep it.
                Log.w(TAG, "action non gestita! " + action);
            }
        }
    }

    /**
     * Restituisce la lista delle attivita' associate all'allenamento eseguito
     */
    private ArrayList<WorkoutActivity> loadActivitiesOfExecutedTraining(long trainingId) {
        // Builds WorkoutActivity objects for every activity whose executed_training_id matches,
        // filled only from the projection below. deleteExecutedTrainingPlan uses them to delete
        // rows and to reverse equipment and goal totals. Nothing is cached; the rows are read
        // fresh on each call.
        final ArrayList<WorkoutActivity> activities = new ArrayList<>();

        final String[] projection = new String[] {"_id",
                "type",
                "start_datetime",
                "duration",
                "distance",
                "calories",
                "steps",
                "extra_datas"};
        final ContentResolver contentResolver = getContentResolver();


        // trainingId is a long, so concatenating it gives a plain numeric comparison. The method
        // returns an empty list when the cursor is null or has no rows, and type-2 deletion then
        // removes only the executed training row.
        final Cursor cursor = contentResolver.query(RunGpsContentProvider.ACTIVITIES_URI,
                projection,
                "executed_training_id = " + trainingId,
                null,
                null);

        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        final WorkoutActivity activity = new WorkoutActivity();
                        // Column indexes follow the projection order: 0 _id, 1 type, 2
                        // start_datetime, 3 duration, 4 distance, 5 calories, 6 steps, 7
                        // extra_datas. Reordering the projection requires changing these reads to
                        // match.
                        activity.setActivityId(cursor.getLong(0));
                        activity.setActivityType(cursor.getInt(1));
                        activity.setStartDateTime(cursor.getLong(2));
                        activity.setDuration(cursor.getLong(3));
                        activity.setDistance(cursor.getFloat(4));
                        activity.setCalories((double) cursor.getInt(5));
                        // Null steps become 0, and a null extra_datas leaves the record null.
                        // deleteExecutedTrainingPlan adjusts equipment only when a record is
                        // present.
                        if (!cursor.isNull(6)) {
                            activity.setSteps(cursor.getInt(6));
                        } else {
                            activity.setSteps(0);
                        }
                        if (!cursor.isNull(7)) {
                            final ActivityRecord activityRecord = new ActivityRecord(cursor.getString(7));
                            activity.setExtraData(activityRecord);
                        } else {
                            activity.setExtraData(null);
                        }
                        activities.add(activity);
                    } while (cursor.moveToNext());
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        Log.d(TAG, "trovate: " + activities.size() + " attivit\u00e0 associato a piano di allenamento eseguito con id: " +
                trainingId);
        return activities;
    }

    /**
     * Cancella piano di allenamento eseguito
     * @param trainingId id allenamento eseguito da cancellare
     * @param deletionType tipo di cancellazione: 1 solo allenamento eseguito, 2 anche le attivita' associate
     */
    private void deleteExecutedTrainingPlan(long trainingId, int deletionType) {
        // result ends as the row count from the final delete of the executed training. It stays 0
        // when the id is not positive, when the type is neither 1 nor 2, or when an exception is
        // thrown before that delete.
        int result = 0;
        ContentResolver contentResolver;
        Intent notifyIntent;

        try {
            if (trainingId > 0) {
                contentResolver = getContentResolver();
                // Type 1 keeps the activities and only unlinks them from the plan. Type 2 removes
                // each linked activity with its positions, reverses its equipment and goal
                // effects, reloads stats, and only then deletes the executed training row.
                switch (deletionType) {
                    case 1:
                        // cancella executed training, le attivita' restano con executed_training_id a null
                        Log.d(TAG, "cancello piano di allenamento eseguito, id: " + trainingId);
                        result = contentResolver.delete(RunGpsContentProvider.EXECUTED_TRAININGS_URI,
                                "_id = " + trainingId,
                                null);
                        Log.d(TAG, "esito cancellazione piano di allenamento eseguito: " + result);
                        ContentValues values = new ContentValues();
                        values.putNull("executed_training_id");
                        int potentialUpdates = contentResolver.update(RunGpsContentProvider.ACTIVITIES_URI,
                                values,
                                "executed_training_id = " + trainingId,
                                null);
                        Log.d(TAG, "numero di attivit\u00e0 aggiornate dopo cancellazione piano di allenamento eseguito: " +
                                potentialUpdates);
                        break;

                    case 2:

                        Log.d(TAG, "cancello piano di allenamento e sessioni eseguite, id: " + trainingId);
                        // The activities are read before anything is deleted, so each one's
                        // distance and equipment list are still there to be reversed once its row
                        // is gone.
                        final ArrayList<WorkoutActivity> activities = loadActivitiesOfExecutedTraining(trainingId);
                        Log.d(TAG, "numero di attivit\u00e0 da cancellare: " + activities.size());
                        int activityResult;
                        for (WorkoutActivity activity : activities) {
                            // Positions are deleted before their activity, as in deleteActivity.
                            // Equipment and goals are adjusted only when the activity delete
                            // reports at least one row, so an activity that was already gone is
                            // not subtracted again.
                            final String activityWhere = "_id=" + activity.getActivityId();
                            // elimino posizioni
                            int positionsDeleted = contentResolver.delete(RunGpsContentProvider.POSITIONS_URI,
                                    "activity_id=" + activity.getActivityId(), null);
                            Log.d(TAG, "cancellate " + positionsDeleted + " posizioni associate a activity con id: " + activity.getActivityId());
                            // elimino attività
                            activityResult = contentResolver.delete(RunGpsContentProvider.ACTIVITIES_URI,
                                    activityWhere, null);
                            Log.d(TAG, "esito cancellazione: " + activityResult + " activityId: " + activity.getActivityId());

                            if (activityResult > 0) {
                                final ActivityRecord activityRecord = activity.getExtraData();
                                if (activityRecord != null) {
                                    final ArrayList<Long> equipmentIds = new ArrayList<>();
                                    for (Equipment e : activityRecord.getEquipments()) {
                                        equipmentIds.add(e.getId());
                                    }

                                    if (equipmentIds.size() > 0) {
                                        // The distance is passed negated. For example, a 10.5
                                        // distance activity with two equipment ids sends -10.5 for
                                        // both ids in one GearUsageUpdater call.
                                        GearUsageUpdater gearUsageUpdater = new GearUsageUpdater(this,
                                                -activity.getDistance(), equipmentIds);
                                        gearUsageUpdater.updateGearUsage();
                                    }
                                }

                                // Here goals are updated directly through GoalUpdater, one
                                // activity at a time, while deleteActivity asks for the same work
                                // with an UpdateGoalsIntent broadcast.
                                final GoalUpdater goalUpdater = new GoalUpdater(activity, this,
                                        true, -1L,true);
                                goalUpdater.updateGoals();
                            }
                        }
                        Log.d(TAG, "attivita' associate a piano di allenamento eseguito eliminate, aggiorno cache");
                        // Stats are reloaded once for the whole batch, after all activities are
                        // removed and before the executed training row is deleted.
                        app.loadAllStats(getApplicationContext(), true);
                        Log.d(TAG, "cache attivita' ricaricata, cancello piano di allenamento eseguito, id: " + trainingId);
                        result = contentResolver.delete(RunGpsContentProvider.EXECUTED_TRAININGS_URI,
                                "_id = " + trainingId,
                                null);
                        Log.d(TAG, "esito cancellazione piano di allenamento eseguito: " + result);
                        break;
                }
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed. The finally block still sends
            // NotifyExecutedPlanDeletedIntent with the result reached so far; in type 2 some
            // activities may already be deleted by then.
            Log.w(TAG, "eccezione cancellazione training plan, id: " + trainingId + " type: " + deletionType +
                    " " + e.getMessage());
        } finally {
            notifyIntent = new Intent("it.brivira.rungpstracker.NotifyExecutedPlanDeletedIntent");
            notifyIntent.putExtra("Result", result);
            notifyIntent.putExtra("Id", trainingId);
            LocalBroadcastManager.getInstance(this).sendBroadcast(notifyIntent);
        }
    }

    /**
     * Invia info associate a tipo di aggiornamento al wear
     * @param updateType tipo di aggiornamento (1-5, 1000 sincronizzazione completa)
     */
    private void notifyWearSettings(int updateType) {
        // The wear preference must be loaded before isAndroidWearEnabled is read. When the
        // preference is off nothing is sent, and prefs is released in both cases.
        final AppPreferences prefs = new AppPreferences(this);
        prefs.loadAndroidWearEnabled();
        if (prefs.isAndroidWearEnabled()) {
            if (updateType == 1) {
                WearDataSender.sendSettings(this);
            } else if (updateType == 2) {
                WearDataSender.sendTrainingSession(this);
            } else if (updateType == 3) {
                WearDataSender.sendRecords(this);
            } else if (updateType == 4) {
                WearDataSender.sendExtraSettings(this);
            } else if (updateType == 5) {
                WearDataSender.sendProfileSettings(this);
            } else if (updateType == 1000) {
                WearDataSender.sendSettings(this);
                WearDataSender.sendTrainingSession(this);
                WearDataSender.sendRecords(this);
                WearDataSender.sendExtraSettings(this);
                WearDataSender.sendProfileSettings(this);
                WearDataSender.sendFullSyncNotification(this, true);
            }
        } else {
            Log.d(TAG, "android wear non abilitato, non invio notifiche ");
        }
        prefs.release();
    }

    /**
     * Logout strava
     * @param oauthModel parametri di autorizzazione oauth2
     */
    private void logoutStrava(final AuthTokens oauthModel) {
        // resultCode is 1 when logged out (including missing tokens or a 401), 3 on a 403, and 0
        // on any other HTTP code. There is no catch block: an exception leaves the method after
        // finally has cleared the Strava flag and broadcast the current code.
        int resultCode = 0;
        try {
            String accessToken;
            ApiResponse response;

            // Missing or incomplete tokens leave nothing to revoke. The logout counts as done
            // without any network call, and the stored token and name are still cleared below.
            if (oauthModel == null || oauthModel.isIncomplete()) {
                Log.w(TAG, "oauth model null o token vuoto su logout strava, considero logout ok");
                resultCode = 1;
            } else {
                accessToken = oauthModel.getAccessToken();
                StravaApi api = new StravaApi(accessToken);
                // A refresh runs first. Only a 200 with complete tokens swaps in the new access
                // token; otherwise deauthorize uses the stored one. The refreshed tokens are never
                // written to preferences, because a successful logout empties them anyway.
                response = api.refreshAccessToken(this, oauthModel.getRefreshToken());

                // se ho ricaricato il token imposto il nuovo valore per logout
                if (response.getStatusCode() == 200) {
                    final AuthTokens newToken = new AuthTokens(response.getBody());
                    if (!newToken.isIncomplete()) {
                        api.setAuthToken(newToken.getAccessToken());
                    }
                }

                response = api.deauthorize();
                if (response.getStatusCode() == 200) {
                    Log.d(TAG, "logout strava OK, response: " + response.getBody());
                    resultCode = 1;
                } else if (response.getStatusCode() == 401) {
                    Log.d(TAG, "token strava non valido su logout, considero logout OK");
                    resultCode = 1;
                } else if (response.getStatusCode() == 403) {
                    Log.d(TAG, "richiesta strava non consentita, probabile superamento dei limiti");
                    resultCode = 3;
                } else {
                    Log.w(TAG, "error logout strava, code: " + response.getStatusCode());
                    resultCode = 0;
                }
            }
            // Only result 1 clears the stored token and the name held via setStravaAthleteName. A
            // 403 (3) and other errors (0) keep both.
            if (resultCode == 1) {
                final AppPreferences prefs = new AppPreferences(this);
                prefs.setStravaAccessToken("");
                prefs.release();
                // resetto l'utente strava
                app.setStravaAthleteName("");
            }
        } finally {
            app.getExporter().setStravaBusy(false);

            Intent notifyIntent = new Intent("it.brivira.rungpstracker.NotifyStravaLogoutFinishedIntent");
            notifyIntent.putExtra("Result", resultCode);
            LocalBroadcastManager.getInstance(this).sendBroadcast(notifyIntent);
        }
    }

    /**
     * Recupera informazioni utente collegato a runalyze
     *
     * @param oauthModel parametri di autorizzazione oauth2
     * @param authCode authorization code da utilizzare se non sono presenti token validi
     */
    private void getRunalyzeUser(final AuthTokens oauthModel, final String authCode) {
        // resultCode is 1 once new tokens are stored, even if the athlete lookup then fails, and 2
        // when the token call answers 400 or 401 and the stored tokens are wiped. It is 0
        // otherwise. Unlike getStravaUser, the 400/401 check here looks only at the token
        // response, never at the athlete response.
        int resultCode = 0;
        try {
            // An empty access token is used for a null model. The api object is built before the
            // branch because both the code exchange and the refresh go through it, and it later
            // carries the new token.
            String accessToken = (oauthModel != null) ? oauthModel.getAccessToken() : "";
            final RunalyzeApi api = new RunalyzeApi(accessToken);
            ApiResponse response;
            if (oauthModel == null || oauthModel.isIncomplete()) {
                response = api.requestAccessToken(this, authCode);
            } else {
                response = api.refreshAccessToken(this, oauthModel.getRefreshToken());
            }

            if (response.getStatusCode() == 200) {
                final AuthTokens newToken = new AuthTokens(response.getBody());
                if (!newToken.isIncomplete()) {
                    final AppPreferences prefs = new AppPreferences(this);
                    // The new tokens are saved before the athlete request, so they are kept even
                    // if that request fails or returns no username.
                    prefs.setRunalyzeOauthParams(newToken.toJsonString());
                    prefs.release();
                    api.setAuthToken(newToken.getAccessToken());
                    response = api.getAthlete();
                    if (response.getStatusCode() == 200) {
                        final RunalyzeUser athlete = new RunalyzeUser(response);
                        if (!TextUtils.isEmpty(athlete.getUsername())) {
                            // The Runalyze username is kept in the app's message slot. If no name
                            // arrives and the slot is empty, "unknown" is stored, so the slot is
                            // never left empty after a successful link.
                            app.setMessage(athlete.getUsername());
                        }
                    }
                    if (TextUtils.isEmpty(app.getMessage())) {
                        app.setMessage("unknown");
                    }
                    resultCode = 1;
                }
            } else if (response.getStatusCode() == 401 || response.getStatusCode() == 400) {
                Log.d(TAG, "errore richiesta a runalyze, response code: " + response.getStatusCode() + ", annullo utente e access token");
                final AppPreferences prefs = new AppPreferences(this);
                prefs.setRunalyzeOauthParams("");
                prefs.release();

                app.setMessage("");
                resultCode = 2;
            }
        } catch (Exception e) {
            // Exceptions are logged and leave resultCode where it stood. The finally block still
            // clears the Runalyze flag that startRunalyzeUpload and startGetRunalyzeUser both
            // check.
            Log.w(TAG, "eccezione get runalyze user: " + e.getMessage());
        } finally {
            app.getExporter().setRunalyzeBusy(false);

            Intent notifyIntent = new Intent("it.brivira.rungpstracker.NotifyGetRunalyzeUserFinishedIntent");
            notifyIntent.putExtra("Result", resultCode);
            LocalBroadcastManager.getInstance(this).sendBroadcast(notifyIntent);
        }
    }

    /**
     * Recupera informazioni utente collegato a strava
     *
     * @param oauthModel parametri di autorizzazione oauth2
     * @param authCode authorization code da utilizzare se non sono presenti token validi
     * @param authState parametro state restituito nella notifica di fine richiesta
     */
    private void getStravaUser(final AuthTokens oauthModel, final String authCode, final String authState) {
        // The three status checks below read the latest response, which is the athlete response
        // once the tokens are refreshed. Example: a refresh 200 followed by an athlete 401 first
        // sets 1, then overwrites it with 2 and clears the tokens just saved. A refresh 403 gives
        // 3. There is no catch block, so an exception escapes after finally has cleared the flag
        // and broadcast.
        int resultCode = 0;
        try {
            String accessToken = (oauthModel != null) ? oauthModel.getAccessToken() : "";
            final StravaApi api = new StravaApi(accessToken);
            ApiResponse response;
            if (oauthModel == null || oauthModel.isIncomplete()) {
                response = api.requestAccessToken(this, authCode);
            } else {
                response = api.refreshAccessToken(this, oauthModel.getRefreshToken());
            }

            if (response.getStatusCode() == 200) {
                final AuthTokens newToken = new AuthTokens(response.getBody());
                if (!newToken.isIncomplete()) {
                    final AppPreferences prefs = new AppPreferences(this);
                    // The new tokens are written before the athlete request, so they are kept when
                    // that request fails with a code other than 400 or 401.
                    prefs.setStravaAccessToken(newToken.toJsonString());
                    prefs.release();
                    api.setAuthToken(newToken.getAccessToken());
                    // recupero informazioni utente
                    response = api.getAthlete();
                    if (response.getStatusCode() == 200) {
                        final StravaAthlete athlete = new StravaAthlete(response);
                        if (!TextUtils.isEmpty(athlete.getName())) {
                            Log.d(TAG, "imposto strava user a: " + athlete.getName());
                            // The Strava athlete name is kept via setStravaAthleteName. Logout and a
                            // 401 clear it.
                            app.setStravaAthleteName(athlete.getName());
                        }
                    }
                    // If the athlete has no name and none was kept before, "unknown" is stored.
                    // Logout and the 400/401 branch reset it to empty.
                    if (TextUtils.isEmpty(app.getStravaAthleteName())) {
                        app.setStravaAthleteName("unknown");
                    }
                    resultCode = 1;
                }
            }

            if (response.getStatusCode() == 401 || response.getStatusCode() == 400) {
                Log.d(TAG, "errore richiesta a strava response code: " + response.getStatusCode() + ", annullo utente e access token");
                app.setStravaAthleteName("");
                final AppPreferences prefs = new AppPreferences(this);
                prefs.setStravaAccessToken("");
                prefs.release();
                resultCode = 2;
            }

            if (response.getStatusCode() == 403) {
                Log.d(TAG, "richiesta strava non consentita, probabile superamento dei limiti");
                resultCode = 3;
            }

        } finally {
            app.getExporter().setStravaBusy(false);

            Intent notifyIntent = new Intent("it.brivira.rungpstracker.NotifyGetStravaUserFinishedIntent");
            notifyIntent.putExtra("Result", resultCode);
            // authState goes back unchanged with the result, whichever branch ran.
            notifyIntent.putExtra("it.brivira.rungpstracker.extra.AuthState", authState);
            LocalBroadcastManager.getInstance(this).sendBroadcast(notifyIntent);
        }
    }

    /**
     * Upload attivita' a runalyze come .tcx
     */
    private void uploadToRunalyze(final String name, final long activityId,
                                  final boolean useEffectiveTimestamp) {
        // resultCode is 1 when imported and 4 when Runalyze reports a duplicate. It is 2 when the
        // last response was 400 or 401, in which case the stored tokens and the message slot are
        // cleared. It is 0 in every other case, including a failed TCX export, a failed refresh
        // with another code, or an exception.
        String tcxFilePath;
        int resultCode = 0;
        ApiResponse response;
        RunalyzeUploadResponse result;
        try {
            final File rootFile = Environment.getExternalStorageDirectory();
            final File appDirectory = new File(rootFile, getString(R.string.app_name));
            // verifico l'esistenza del direttorio in cui viene effettuato l'export
            TrackerUtils.createDirectory(appDirectory.getAbsolutePath() + "/export/tcx", true);
            // The TCX goes to the same external-storage path that exportTcx would build for this
            // name, under export/tcx in the app folder.
            tcxFilePath = appDirectory.getAbsolutePath() + "/export/tcx/" + name + ".tcx";
            TcxExporter tcxExporter = new TcxExporter(this, activityId);

            if (tcxExporter.exportTcx(tcxFilePath, useEffectiveTimestamp)) {
                Log.d(TAG, "tcx generato correttamente, inizio invio a Runalyze");
                // The media scan runs only after a successful export here, whereas exportTcx scans
                // whatever the outcome.
                TrackerUtils.scanMediaFile(this, tcxFilePath);
                final AppPreferences prefs = new AppPreferences(this);
                prefs.loadRunalyzeOauthParams();
                // Tokens are read from preferences, not from the intent. The refresh below must
                // return 200 with complete tokens before any upload, and the new pair is stored
                // through prefs before uploading.
                final AuthTokens tokenModel  = new AuthTokens(prefs.getRunalyzeOauthParams());
                final RunalyzeApi api = new RunalyzeApi(tokenModel.getAccessToken());
                // ricarico il token e salvo il nuovo token nelle preferenze
                response = api.refreshAccessToken(this, tokenModel.getRefreshToken());

                if (response.getStatusCode() == 200) {
                    final AuthTokens newToken = new AuthTokens(response.getBody());
                    if (!newToken.isIncomplete()) {
                        prefs.setRunalyzeOauthParams(newToken.toJsonString());
                        api.setAuthToken(newToken.getAccessToken());
                        Log.d(TAG, "token runalyze aggiornato inizio upload");
                        response = api.uploadActivity(tcxFilePath);
                        // result wraps the upload response. The upload counts as accepted only
                        // with a 201 and a success flag in the body; the returned queue id is then
                        // polled.
                        result = new RunalyzeUploadResponse(response);
                        // in caso di esito positivo ottengo l'id della coda di upload
                        if (response.getStatusCode() == 201 && result.isSuccess()) {
                            final String queueId = String.valueOf(result.getQueueId());
                            // polling ad intervalli di 2.5 secondi dello stato dell'upload
                            Log.d(TAG, "push activity ok, controllo stato, id: " + queueId);
                            response = api.getUploadStatus(queueId);
                            // The first status is fetched before the loop. Each pass then parses
                            // it, stops on an imported, duplicate or error state, otherwise sleeps
                            // 2.5 s and fetches again. The loop also ends on a status other than
                            // 200 or 201, or once loopCounter passes 15. At worst that is 17
                            // status requests and 16 sleeps, about 40 s, during which other queued
                            // work waits.
                            int loopCounter = 0;

                            while (response.getStatusCode() == 200 || response.getStatusCode() == 201) {
                                result = new RunalyzeUploadResponse(response);
                                if (result.isImported() || result.isDuplicate() || result.isError()) {
                                    Log.d(TAG, "termino loop di ricezione, response string: " + response.getBody());
                                    break;
                                }
                                Log.d(TAG, "upload in corso attendo prima di pollare lo stato");
                                try {
                                    // An interrupt only cuts the current wait short; the loop
                                    // keeps polling.
                                    Thread.sleep(2500);
                                } catch (InterruptedException ie) {
                                    Log.w(TAG, "eccezione sleep: " + ie.getMessage());
                                }
                                response = api.getUploadStatus(queueId);
                                Log.d(TAG, "poll stato upload, counter: " + loopCounter + " response code: " + response.getStatusCode() +
                                        " response string: " + response.getBody());
                                loopCounter++;
                                if (loopCounter > 15) {
                                    Log.d(TAG, "esco da loop controllo upload runalyze, counter: " + loopCounter);
                                    break;
                                }
                            }
                        } else {
                            Log.w(TAG, "push activity fallito, response code: " + response.getStatusCode() + " response body: " + response.getBody());
                        }
                        // result holds the last parsed response: from the polling loop, or from
                        // the upload call itself when that call was not accepted.
                        if (result.isImported()) {
                            Log.d(TAG, "import su runalyze completato, aggiorno db");
                            resultCode = 1;
                            final ContentResolver contentResolver = getContentResolver();
                            final String[] projection = new String[]{"extra_datas"};
                            final String whereClause = "_id="+activityId;

                            // Only the activity's extra_datas JSON is read, through its item URI.
                            // It is stamped with the Runalyze send date and written back, and no
                            // other column is touched. A failure here is logged, but resultCode
                            // stays 1 because the import itself completed.
                            Cursor cursor = contentResolver.query(
                                    Uri.parse("content://it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider/activities/"
                                            + activityId),
                                    projection, null, null, null);

                            try {
                                if (cursor != null) {
                                    if (cursor.moveToFirst()) {
                                        final String activityRecord = cursor.getString(0);
                                        final ActivityRecord aRecord = new ActivityRecord(activityRecord);
                                        aRecord.setRunalyzeSendDateToNow();

                                        final ContentValues updateValues = new ContentValues();
                                        updateValues.put("extra_datas", aRecord.toJsonString());
                                        contentResolver.update(RunGpsContentProvider.ACTIVITIES_URI,
                                                updateValues,
                                                whereClause, null);
                                    }
                                }
                            } catch (Exception e) {
                                Log.w(TAG, "eccezione aggiornamento db dopo invio a strava");
                            } finally {
                                if (cursor != null && !cursor.isClosed()) {
                                    cursor.close();
                                }
                            }
                        } else if (result.isDuplicate()){
                            Log.d(TAG, "attivit\u00e0 duplicata su runalyze");
                            resultCode = 4;
                        }
                    }
                }

                // This check uses whichever response came last: the refresh, the upload or the
                // final status poll. For example, a 401 on the refresh skips the upload and ends
                // here with 2.
                if (response.getStatusCode() == 400 || response.getStatusCode() == 401) {
                    Log.d(TAG, "reponse su errore richiesta runalyze: " + response.getBody() +
                        " response code: " + response.getStatusCode());
                    prefs.setRunalyzeOauthParams("");
                    app.setMessage("");
                    resultCode = 2;
                }

                prefs.release();
            }
        } catch (Exception e) {
            Log.w(TAG, "eccezione upload runalyze: " + e.getMessage());
        } finally {
            Log.d(TAG, "invio notifica fine upload runalyze, result: " + resultCode);

            app.getExporter().setRunalyzeBusy(false);

            Intent notifyIntent = new Intent("it.brivira.rungpstracker.NotifyRunalyzeUploadFinishedIntent");
            notifyIntent.putExtra("Result", resultCode);
            LocalBroadcastManager.getInstance(this).sendBroadcast(notifyIntent);
        }
    }

    /**
     * Upload attivita' a strava come .tcx
     */
    private void uploadToStrava(final String name, final long activityId, final boolean useEffectiveTimestamp) {
        // resultCode is 1 when the final status is ready, and 4 when the last response is a 400
        // whose body reports a duplicate. It is 2 on a final 401, 3 on a final 403, and 0
        // otherwise. Polling starts from the parsed upload response, with no separate status
        // request first, and runs only while that response or a later one reports processing.
        String tcxFilePath;
        int resultCode = 0;
        try {
            ApiResponse response;
            StravaUploadResponse result;
            final File rootFile = Environment.getExternalStorageDirectory();
            final File appDirectory = new File(rootFile, getString(R.string.app_name));
            // verifico l'esistenza del direttorio in cui viene effettuato l'export
            TrackerUtils.createDirectory(appDirectory.getAbsolutePath() + "/export/tcx", true);
            tcxFilePath = appDirectory.getAbsolutePath() + "/export/tcx/" + name + ".tcx";
            TcxExporter tcxExporter = new TcxExporter(this, activityId);

            if (tcxExporter.exportTcx(tcxFilePath, useEffectiveTimestamp)) {
                Log.d(TAG, "tcx generato correttamente, inizio invio a Strava");
                TrackerUtils.scanMediaFile(this, tcxFilePath);
                final AppPreferences prefs = new AppPreferences(this);
                prefs.loadStravaAccessToken();
                // Tokens come from preferences. The refresh must return 200 with complete tokens
                // before any upload, and the new pair is stored right away.
                final AuthTokens tokenModel  = new AuthTokens(prefs.getStravaAccessToken());
                final StravaApi api = new StravaApi(tokenModel.getAccessToken());
                // ricarico il token e salvo il nuovo token nelle preferenze
                response = api.refreshAccessToken(this, tokenModel.getRefreshToken());

                if (response.getStatusCode() == 200) {
                    final AuthTokens newToken = new AuthTokens(response.getBody());
                    if (!newToken.isIncomplete()) {
                        prefs.setStravaAccessToken(newToken.toJsonString());
                        api.setAuthToken(newToken.getAccessToken());
                        Log.d(TAG, "token strava aggiornato inizio upload");
                        response = api.uploadActivity(tcxFilePath);
                        // in caso di esito positivo ottengo l'id di riferimento da utilizzare nel polling
                        if (response.getStatusCode() == 200 || response.getStatusCode() == 201) {
                            result = new StravaUploadResponse(response);
                            final long uploadId = result.getId();
                            Log.d(TAG, "upload iniziato, id: " + uploadId + " risposta: " + response.getBody() +
                                    " response code: " + response.getStatusCode());

                            // Each pass sleeps 3 s, fetches the status and parses it again. The
                            // loop stops when processing ends, when a status other than 200 or 201
                            // arrives, or after the 16th fetch (loopCounter above 15), which is
                            // about 48 s of waiting at most.
                            int loopCounter = 0;
                            // polling ad intervalli di 3 secondi dello stato dell'upload
                            while (result.isProcessing() &&
                                    (response.getStatusCode() == 200 || response.getStatusCode() == 201)) {
                                Log.d(TAG, "upload in corso attendo prima di pollare lo stato");
                                try {
                                    Thread.sleep(3000);
                                } catch (InterruptedException ie) {
                                    Log.w(TAG, "eccezione sleep: " + ie.getMessage());
                                }
                                response = api.getUploadStatus(String.valueOf(uploadId));
                                result = new StravaUploadResponse(response);
                                loopCounter++;
                                Log.d(TAG, "counter polling: " + loopCounter +
                                        " risposta ottenuta: " + response.getBody() +
                                        " response code: " + response.getStatusCode() +
                                        " is upload in progress? " + result.isProcessing() +
                                        " is upload completed? " + result.isReady() +
                                        " is upload failed? " + result.isError() +
                                        " is activity duplicate: " + result.isDuplicate() +
                                        " strava activity id: " + result.getActivityId());
                                if (loopCounter > 15) {
                                    Log.d(TAG, "esco da loop controllo upload, counter: " + loopCounter);
                                    break;
                                }
                            }

                            // Both a final 200 or 201 and isReady are needed. A duplicate or error
                            // reported with a 200 ends polling but leaves resultCode at 0.
                            if ((response.getStatusCode() == 200 || response.getStatusCode() == 201) &&
                                    result.isReady()) {
                                Log.d(TAG, "upload a strava ok, aggiorno database");
                                resultCode = 1;
                                final ContentResolver contentResolver = getContentResolver();
                                final String[] projection = new String[]{"extra_datas"};
                                final String whereClause = "_id="+activityId;

                                // Only extra_datas is read and written back, with the Strava send
                                // date set to now. A failure here is logged, but resultCode stays
                                // 1.
                                Cursor cursor = contentResolver.query(
                                        Uri.parse("content://it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider/activities/"
                                                + activityId),
                                        projection, null, null, null);

                                try {
                                    if (cursor != null) {
                                        if (cursor.moveToFirst()) {
                                            final String activityRecord = cursor.getString(0);
                                            final ActivityRecord aRecord = new ActivityRecord(activityRecord);
                                            aRecord.setStravaSendDateToNow();

                                            final ContentValues updateValues = new ContentValues();
                                            updateValues.put("extra_datas", aRecord.toJsonString());
                                            contentResolver.update(RunGpsContentProvider.ACTIVITIES_URI,
                                                    updateValues,
                                                    whereClause, null);
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.w(TAG, "eccezione aggiornamento db dopo invio a strava");
                                } finally {
                                    if (cursor != null && !cursor.isClosed()) {
                                        cursor.close();
                                    }
                                }
                            }
                        }
                    }
                }

                // A 400 body is parsed for a duplicate flag, which gives 4; any other 400 leaves
                // 0.
                if (response.getStatusCode() == 400) {
                    result = new StravaUploadResponse(response);
                    Log.d(TAG, "reponse model su bad request: " + result.toJson());
                    if (result.isDuplicate()) {
                        resultCode = 4;
                    }
                }

                // A 401 unlinks the account. The stored token and the user name held via
                // setStravaAthleteName are cleared, and 2 is reported.
                if (response.getStatusCode() == 401) {
                    Log.d(TAG, "richiesta a strava non autenticata, annullo utente e access token");
                    app.setStravaAthleteName("");
                    prefs.setStravaAccessToken("");
                    resultCode = 2;
                }

                if (response.getStatusCode() == 403) {
                    Log.d(TAG, "richiesta strava non consentita, probabile superamento dei limiti");
                    resultCode = 3;
                }

                prefs.release();
            }
        } catch (Exception e) {
            Log.w(TAG, "eccezione upload strava: " + e.getMessage());
        } finally {
            Log.d(TAG, "invio notifica fine upload, result: " + resultCode);

            app.getExporter().setStravaBusy(false);

            Intent notifyIntent = new Intent("it.brivira.rungpstracker.NotifyStravaUploadFinishedIntent");
            notifyIntent.putExtra("Result", resultCode);
            LocalBroadcastManager.getInstance(this).sendBroadcast(notifyIntent);
        }
    }

    /**
     * Importa le posizioni di un'attivita' come nuovo percorso
     */
    private void importActivityAsTrack(long activityId, String trackName, float totalDistance,
                                       long startDatetime) {
        // The track row is inserted before positions are read, as an inactive track with the given
        // name and distance. importResult becomes 1 only when at least one position is copied.
        // With no positions, the inserted track row stays and 0 is reported.
        int importResult = 0;
        ContentResolver contentResolver;
        Intent notifyIntent;

        try {
            if (activityId > 0) {
                double latitude;
                double longitude;
                float distance;
                double altitude;
                long datetime;
                // firstDatetime holds the first position's time; -1 means no position has been
                // read yet.
                long firstDatetime = -1;

                // ottengo le posizioni per l'attività
                String[] projection = new String[]{
                        "_id",
                        "latitude",
                        "longitude",
                        "distance",
                        "altitude",
                        "datetime"};

                contentResolver = getContentResolver();
                final ContentValues values = new ContentValues();
                values.put("is_active", 0);
                values.put("name", trackName);
                values.put("distance", totalDistance);

                // The id parsed from the insert URI links every copied point through track_id.
                final Uri newRecordUri = contentResolver.insert(RunGpsContentProvider.TRACKS_URI, values);
                if (newRecordUri != null) {
                    final long trackId = TrackerUtils.parseIdFromUri(newRecordUri);
                    Log.d(TAG, "inserita traccia con id: " + trackId);

                    final ArrayList<TrackPoint> points = new ArrayList<>();

                    // Positions are read in ascending datetime order, so the first row gives the
                    // base time used to shift all point times.
                    Cursor positionsCursor = contentResolver.query(
                            RunGpsContentProvider.POSITIONS_URI, projection, "activity_id=" + activityId,
                            null, "datetime ASC");
                    try {
                        if (positionsCursor != null) {
                            if (positionsCursor.moveToFirst()) {
                                do {
                                    latitude = positionsCursor.getDouble(1);
                                    longitude = positionsCursor.getDouble(2);
                                    distance = positionsCursor.getFloat(3);
                                    altitude = positionsCursor.getDouble(4);
                                    datetime = positionsCursor.getLong(5);
                                    if (firstDatetime == -1) {
                                        firstDatetime = datetime;
                                    }

                                    final TrackPoint model = new TrackPoint();
                                    model.setLatitude(latitude);
                                    model.setLongitude(longitude);
                                    model.setElevation(altitude);
                                    model.setDistance(distance);
                                    model.setTrackId(trackId);
                                    // imposto datetime solo se e' impostata in input la data dell'attività
                                    if (startDatetime > 0) {
                                        // Times are shifted to the activity start. With
                                        // startDatetime 1,700,000 and positions at 500, 800 and
                                        // 1,400, the points get 1,700,000, 1,700,300 and
                                        // 1,700,900.
                                        model.setTime(datetime - firstDatetime + startDatetime);
                                    }
                                    points.add(model);
                                } while (positionsCursor.moveToNext());
                            }
                        }
                    } finally {
                        if (positionsCursor != null && !positionsCursor.isClosed()) {
                            positionsCursor.close();
                        }
                    }
                    if (points.size() > 0) {
                        // All points go in a single applyBatch call to the provider authority.
                        // withYieldAllowed lets the provider yield the database to other requests
                        // between operations. Points use type 0, as importGpx uses for track
                        // points, while waypoints use 1.
                        final ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                        for (TrackPoint model : points) {
                            final ContentValues posValues = new ContentValues();
                            posValues.put("latitude",
                                    model.getLatitude());
                            posValues.put("longitude",
                                    model.getLongitude());
                            posValues.put("track_id",
                                    trackId);
                            posValues.put("altitude",
                                    model.getElevation());
                            posValues.put("distance",
                                    model.getDistance());
                            posValues.put("datetime",
                                    model.getTime());
                            posValues.put("type",
                                    0);
                            final ContentProviderOperation operation =
                                    ContentProviderOperation.newInsert(RunGpsContentProvider.POINTS_URI)
                                            .withValues(posValues)
                                            .withYieldAllowed(true).build();

                            operations.add(operation);
                        }
                        if (operations.size() > 0) {
                            Log.d(TAG, "applico operazioni per trackId: " + trackId + " numero: " +
                                    operations.size());
                            contentResolver.applyBatch("it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider", operations);
                            Log.d(TAG, "operazioni applicate");
                        } else {
                            Log.w(TAG, "nessuna operazione da applicare!");
                        }
                        importResult = 1;
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "eccezione importazione attivit\u00e0 come percorso: " + e.getMessage());
        } finally {
            Log.d(TAG, "importazione attivit\u00e0 come percorso terminata, id: " + activityId + " result: " + importResult);
            // The marker key is the activity id as a string, matching startImportActivityAsTrack.
            // The broadcast reuses NotifyTrackSavedIntent and carries the activity id, not the new
            // track id.
            app.getExporter().clearTrackBusy(String.valueOf(activityId));

            notifyIntent = new Intent("it.brivira.rungpstracker.NotifyTrackSavedIntent");
            notifyIntent.putExtra("Result", importResult);
            notifyIntent.putExtra("Id", activityId);
            LocalBroadcastManager.getInstance(this).sendBroadcast(notifyIntent);
        }
    }

    /**
     * Salva percorso
     *
     * @param trackModel model traccia da salvare in db
     * @param isDeleted {@code false} modifica, {@code true} cancella record
     * @param objId id della richiesta in corso
     */
    private void saveTrack(final TrackModel trackModel, final boolean isDeleted, final String objId) {
        // saveResult is the number of track rows deleted or updated. id stays -1 in the broadcast
        // only when reading the model throws before id is set.
        int saveResult = 0;
        ContentResolver contentResolver;
        Intent notifyIntent;
        long id = -1;

        try {
            Log.d(TAG, "inizio azione salvataggio percorso");
            contentResolver = getContentResolver();
            id = trackModel.getId();

            if (isDeleted) {
                // Points are deleted before the track, so no point rows are left with the deleted
                // track id.
                contentResolver.delete(RunGpsContentProvider.POINTS_URI,
                        "track_id=" + id, null);
                saveResult = contentResolver.delete(RunGpsContentProvider.TRACKS_URI,
                        "_id=" + id, null);
            } else {
                // Activation first sets is_active to 0 on every track, then writes this track's
                // flag, so a positive flag leaves it the only track marked active.
                if (trackModel.getIsActive() > 0) {
                    Log.d(TAG, "richiesta attivazione percorso, disattivo tutti gli altri, id: " + id);
                    ContentValues values = new ContentValues();
                    values.put("is_active", 0);
                    contentResolver.update(RunGpsContentProvider.TRACKS_URI,
                            values, null, null);
                }
                final ContentValues updateValues = new ContentValues();
                updateValues.put("name", trackModel.getName());
                updateValues.put("is_active", trackModel.getIsActive());

                saveResult = contentResolver.update(
                        RunGpsContentProvider.TRACKS_URI,
                        updateValues,
                        "_id=" + id,
                        null);
                Log.d(TAG, "esito update percorso: " + saveResult + " id: " + id);
            }
            // The cached active track is reloaded after both deletes and updates, since either can
            // change which track is active.
            app.loadActiveTrack(getApplicationContext());
        } catch (Exception e) {
            Log.w(TAG, "eccezione modifica percorso: " + e.getMessage());
        } finally {
            Log.d(TAG, "modifica percorso terminata, id: " + objId + " result: " + saveResult);
            app.getExporter().clearTrackBusy(objId);

            notifyIntent = new Intent("it.brivira.rungpstracker.NotifyTrackSavedIntent");
            notifyIntent.putExtra("Result", saveResult);
            notifyIntent.putExtra("IsDeleted", isDeleted);
            notifyIntent.putExtra("Id", id);
            LocalBroadcastManager.getInstance(this).sendBroadcast(notifyIntent);
        }
    }

    /**
     * Modifica o cancella record offline map
     *
     * @param offlineMap model mappa contenente informazioni per salvare / modificare offline map
     * @param isDeleted {@code false} modifica, {@code true} cancella record
     * @param mapPath path mappa
     */
    private void saveOfflineMap(final OfflineMap offlineMap, final boolean isDeleted, final String mapPath) {
        // saveResult is the number of map rows deleted or updated, or 0 for an empty path or an
        // exception. The busy marker is keyed by mapPath, not by id.
        int saveResult = 0;
        ContentResolver contentResolver;
        Intent notifyIntent;
        long id = -1;

        try {
            contentResolver = getContentResolver();
            id = offlineMap.getId();

            if (isDeleted) {
                // Deletion removes only the database row; this method does not touch the map file
                // on disk and does not reload the offline map.
                saveResult = contentResolver.delete(RunGpsContentProvider.OFFLINE_MAPS_URI,
                        "_id=" + id, null);
            } else {
                if (!TextUtils.isEmpty(mapPath)) {
                    // A positive status means activation: every map row is set inactive before
                    // this map's status, name and details are written.
                    if (offlineMap.getStatus() > 0) {
                        Log.d(TAG, "richiesta attivazione mappa, disattivo tutte le altre, path: " + mapPath + " id: " + id);
                        ContentValues values = new ContentValues();
                        values.put("is_active", 0);
                        contentResolver.update(RunGpsContentProvider.OFFLINE_MAPS_URI,
                                values, null, null);
                    }
                    final ContentValues updateValues = new ContentValues();
                    updateValues.put("is_active", offlineMap.getStatus());
                    updateValues.put("name", offlineMap.getName());
                    updateValues.put("details", offlineMap.getDetails().toJsonString());

                    saveResult = contentResolver.update(
                            RunGpsContentProvider.OFFLINE_MAPS_URI,
                            updateValues,
                            "_id=" + id,
                            null);
                    Log.d(TAG, "esito update mappa: " + saveResult + " path: " + mapPath + " id: " + id);
                    // se ho aggiornato il record ricarico la mappa offline
                    if (saveResult > 0) {
                        app.reloadOfflineMap(this);
                    }
                } else {
                    Log.w(TAG, "impossibile modificare mappa con path vuoto o null");
                    saveResult = 0;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "eccezione modifica offline map: " + e.getMessage());
        } finally {
            // The marker is cleared with the path sent in the intent, matching the one set in
            // startSaveOfflineMap, even when that path was empty.
            app.getExporter().clearMapBusy(mapPath);

            notifyIntent = new Intent("it.brivira.rungpstracker.NotifyOfflineMapSavedIntent");
            notifyIntent.putExtra("Result", saveResult);
            notifyIntent.putExtra("IsDeleted", isDeleted);
            notifyIntent.putExtra("Id", id);
            LocalBroadcastManager.getInstance(this).sendBroadcast(notifyIntent);
        }
    }

    /**
     * Inserisce, modifica o cancella un profilo impostazioni
     *
     * @param settingsProfile model contenente le impostazioni del profilo se inserimento / update
     * oppure solo id profilo se cancellazione
     * @param isDeleted true cancella record, false aggiorna o inserisce nuovo record
     */
    private void saveSettingsProfile(final ProfileSettings settingsProfile, final boolean isDeleted) {
        // saveResult is -1 for a duplicate, the row count for a delete or update, 1 after an
        // insert, and 0 on failure. It is also 0 when the duplicate query returns a null cursor,
        // because nothing is written then.
        int saveResult = 0;
        ContentResolver contentResolver;
        Intent notifyIntent;
        long id = settingsProfile.getId();

        Log.d(TAG, "inizio update profile settings, id: " + id + " isDeletion?" + isDeleted);

        try {
            contentResolver = getContentResolver();

            if (isDeleted) {
                saveResult = contentResolver.delete(RunGpsContentProvider.SETTINGS_PROFILES_URI,
                        "_id=" + id,
                        null);
            } else {
                final String[] projection = new String[] { "_id" };
                String where;
                // A profile for all activities (-1) clashes with any profile of the same mode. A
                // profile for one activity clashes with the same activity or with an
                // all-activities profile. Example: mode 2, activity 3, id 5 gives mode=2 AND (
                // activity=3 OR activity=-1 ) AND _id!=5, so the profile does not clash with
                // itself.
                if (settingsProfile.getActivity() == -1) {
                    where = "mode=" + settingsProfile.getMode();
                } else {
                    where = "mode=" + settingsProfile.getMode() + " AND ( activity=" + settingsProfile.getActivity() +
                            " OR activity=-1 )";
                }
                if (id > 0) {
                    where += " AND _id!=" + id;
                }
                Log.d(TAG, "where per cercare duplicati profili impostazioni: " + where);

                final Cursor cursor = contentResolver.query(RunGpsContentProvider.SETTINGS_PROFILES_URI,
                        projection, where, null, null);

                boolean proceedWithInsertUpdate = false;
                try {
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            Log.w(TAG, "profilo di impostazioni duplicato! Activity: " + settingsProfile.getActivity() +
                                    " mode: " + settingsProfile.getMode());
                            // profilo duplicato
                            saveResult = -1;
                        } else {
                            Log.d(TAG, "profilo di impostazioni non duplicato");
                            proceedWithInsertUpdate = true;
                        }
                    }
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }

                if (proceedWithInsertUpdate) {
                    final ContentValues values = new ContentValues();
                    values.put("activity", settingsProfile.getActivity());
                    values.put("mode", settingsProfile.getMode());
                    // The full settings JSON goes in the settings column, while activity and mode
                    // are also stored as their own columns, which the duplicate query above
                    // filters on.
                    values.put("settings", settingsProfile.toJsonString(false));

                    // inserisco nel db record
                    if (id > 0) {
                        saveResult = contentResolver.update(RunGpsContentProvider.SETTINGS_PROFILES_URI,
                                values, "_id=" + id, null);
                    } else {
                        Uri newRecordUri = contentResolver.insert(RunGpsContentProvider.SETTINGS_PROFILES_URI, values);
                        if (newRecordUri != null) {
                            saveResult = 1;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "impossibile salvare settings profile: " + e.getMessage() + " id: " + id);
        } finally {
            app.getExporter().clearProfileBusy(id);
            // Profiles are reloaded only after a positive result, so a duplicate or failed save
            // leaves the cached profiles as they were.
            if (saveResult > 0) {
                app.loadProfiles(this);
            }

            notifyIntent = new Intent("it.brivira.rungpstracker.NotifySettingsProfileSavedIntent");
            notifyIntent.putExtra("Result", saveResult);
            notifyIntent.putExtra("IsDeleted", isDeleted);
            notifyIntent.putExtra("Id", id);
            LocalBroadcastManager.getInstance(this).sendBroadcast(notifyIntent);
        }
    }

    /**
     * Aggiorna attivita' su DB dopo post editing
     * @param activity attivita' da aggiornare
     * @param removedEquipmentIds id attrezzature da scollegare dall'attivita'
     * @param addedEquipmentIds id attrezzature da aggiungere
     * @param updatedEquipmentIds id attrezzature a cui aggiornare la distanza se modificata
     * @param initialDistance distanza iniziale attivita'
     */
    private void saveActivity(final WorkoutActivity activity, final JSONArray removedEquipmentIds,
                              final JSONArray addedEquipmentIds, final JSONArray updatedEquipmentIds,
                              final float initialDistance) {
        // Writes an edited or new activity row, then reports the side effects by broadcast:
        // equipment usage deltas, the executed-training update, the goal update and post-run
        // tasks. Their receivers do that work. saveResult is true when the update touched a row or
        // the insert returned a URI.
        boolean saveResult = false;
        ContentResolver contentResolver;
        Intent notifyIntent;
        long id = activity.getActivityId();
        // resultId is set only by an insert and is then used as the Id in the final broadcast in
        // place of the original id.
        long resultId = -1;
        long executedPlanId = -1;

        try {
            final AppPreferences prefs = new AppPreferences(this);
            prefs.loadDistanceUnit();
            prefs.loadGoogleFitConnected();
            prefs.loadGoogleFitConnection();
            prefs.release();

            contentResolver = getContentResolver();
            final ActivityRecord activityRecord = activity.getExtraData();

            if (activityRecord != null) {
                // Every saved activity gets type 1 (edited by hand), and the must-edit flag is
                // cleared.
                activityRecord.setType(1);
                activityRecord.setMustEdit(false);
            }
            final ContentValues values = new ContentValues();
            values.put("type", activity.getActivityType());
            values.put("calories", activity.getCalories());
            values.put("distance", activity.getDistance());
            values.put("duration", activity.getDuration());
            values.put("start_monotonic_time", activity.getStartMonotonicTime());
            values.put("start_datetime", activity.getStartDateTime().getTime());
            values.put("is_ended", 1);

            // Only new activities (id zero or below) get the default is_indoor of 2 and a link to
            // the running training plan. Edits never write executed_training_id here, so an
            // existing link is kept.
            if (id <= 0) {
                if (activityRecord != null) {
                    activityRecord.setType(1);
                }
                // imposto flag indoor = 2 di default
                values.put("is_indoor", 2);

                // cerco se ha training plan associato per salvare dettagli sessione
                JSONObject planInfo = app.getTrainingPlanManager().getTrainingPlan();
                if (planInfo != null) {
                    try {
                        // Linking happens only when the current plan info describes a plan rather
                        // than a single training session. The plan row is read by ElementId and
                        // rebuilt to find its next session.
                        if (!planInfo.getBoolean("IsTrainingSession")) {
                            String[] projection = new String[]{"_id",
                                    "name",
                                    "details",
                                    "user_defined"};

                            final Cursor cursor = contentResolver.query(
                                    Uri.parse("content://it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider/trainings/"
                                            + planInfo.getLong("ElementId")),
                                    projection, null, null, null);

                            try {
                                if (cursor != null) {
                                    if (cursor.moveToFirst()) {
                                        final long planId = cursor.getLong(0);
                                        final String name = cursor.getString(1);
                                        final String details = cursor.getString(2);
                                        final int userDefined = cursor.getInt(3);

                                        final TrainingPlan plan = new TrainingPlan(name, planId, details, userDefined);
                                        final TrainingSession nextSession = plan.getNextSession(this);
                                        if (nextSession != null) {
                                            // se non ho ancora un executed training ne inserisco uno nuovo
                                            executedPlanId = nextSession.getLocalId();
                                            // A local id of -1 means no executed training exists
                                            // yet, so one is inserted. The resulting id triggers
                                            // UpdatePlanExecutedTrainingsIntent below even when
                                            // the session has no details and the activity
                                            // therefore gets no link.
                                            if (executedPlanId == -1) {
                                                executedPlanId = AppUtils.insertTrainingSession(plan, 1, this);
                                            }

                                            if (nextSession.getDetails() != null) {
                                                Log.d(TAG, "associo executed training con id: " + executedPlanId);
                                                values.put("executed_training_id", executedPlanId);
                                                values.put("training_session_name", nextSession.getPeriodName());
                                                values.put("training_session_details", nextSession.getDetails().toJsonString());
                                            }
                                        }
                                    }
                                }
                            } finally {
                                if (cursor != null && !cursor.isClosed()) {
                                    cursor.close();
                                }
                            }
                        }
                    } catch (Exception e) {
                        // A failure while linking the plan is logged, and the activity is still
                        // saved without the link.
                        Log.w(TAG, "eccezione associazione piano di allenamento: " + e.getMessage());
                    }
                }
            }
            if (activityRecord != null) {
                values.put("extra_datas", activityRecord.toJsonString());
            }
            // Session details carried by the activity itself overwrite any details taken from the
            // plan above.
            if (activity.getTrainingSession() != null && activity.getTrainingSession().getDetails() != null) {
                values.put("training_session_details",
                        activity.getTrainingSession().getDetails().toJsonString());
            }
            if (id > 0) {
                saveResult = contentResolver.update(RunGpsContentProvider.ACTIVITIES_URI,
                        values, "_id=" + id, null) > 0;
            } else {
                Uri newRecordUri = contentResolver.insert(RunGpsContentProvider.ACTIVITIES_URI, values);
                saveResult = newRecordUri != null;
                // For an insert, the new id is written back into activity, so the goal and
                // post-run broadcasts below carry the real row id.
                resultId = TrackerUtils.parseIdFromUri(newRecordUri);
                activity.setActivityId(resultId);
            }

            // aggiorno distanza delle attrezzature selezionate se la distanza dell'attivita' e' cambiata
            float distVariation = activity.getDistance() - initialDistance;
            // Example, assuming receivers add the Distance value: initial 5.0 and new 6.5 send
            // +1.5 for kept equipment, -5.0 for removed equipment and +6.5 for added equipment.
            // Each piece then counts exactly the activity's current distance. No change in
            // distance sends nothing for kept equipment.
            if (distVariation != 0f && updatedEquipmentIds.length() > 0) {
                Log.d(TAG, "aggiorno distanza per attrezzature modificate, distanza: " + distVariation);
                Intent updateEquipIntent = new Intent("it.brivira.rungpstracker.UpdateEquipmentUsageIntent");
                updateEquipIntent.putExtra("Distance", distVariation);
                updateEquipIntent.putExtra("it.brivira.rungpstracker.extra.EquipmentIds", updatedEquipmentIds.toString());
                LocalBroadcastManager.getInstance(this).sendBroadcast(updateEquipIntent);
            }

            // aggiorno distanza dell'attrezzatura rimossa, solo se distanza iniziale attivita' > 0
            if (removedEquipmentIds.length() > 0 && initialDistance > 0f) {
                Log.d(TAG, "aggiorno distanza per attrezzature rimosse, distanza: " + -initialDistance);
                Intent updateEquipIntent = new Intent("it.brivira.rungpstracker.UpdateEquipmentUsageIntent");
                updateEquipIntent.putExtra("Distance", -initialDistance);
                updateEquipIntent.putExtra("it.brivira.rungpstracker.extra.EquipmentIds", removedEquipmentIds.toString());
                LocalBroadcastManager.getInstance(this).sendBroadcast(updateEquipIntent);
            }

            // aggiorno distanza dell'attrezzatura inserita
            if (addedEquipmentIds.length() > 0 && activity.getDistance() > 0f) {
                Log.d(TAG, "aggiorno distanza per attrezzature aggiunte, distanza: " + activity.getDistance());
                Intent updateEquipIntent = new Intent("it.brivira.rungpstracker.UpdateEquipmentUsageIntent");
                updateEquipIntent.putExtra("Distance", activity.getDistance());
                updateEquipIntent.putExtra("it.brivira.rungpstracker.extra.EquipmentIds", addedEquipmentIds.toString());
                LocalBroadcastManager.getInstance(this).sendBroadcast(updateEquipIntent);
            }

            if (executedPlanId > 0) {
                Log.d(TAG, "invio intent per aggiornamento executed training: " + executedPlanId);
                Intent updatePlanIntent = new Intent("it.brivira.rungpstracker.UpdatePlanExecutedTrainingsIntent");
                updatePlanIntent.putExtra("ExecutedTrainingId", executedPlanId);
                LocalBroadcastManager.getInstance(this).sendBroadcast(updatePlanIntent);
            }

            // aggiorna goals
            Intent updateGoalsIntent = new Intent("it.brivira.rungpstracker.UpdateGoalsIntent");
            // IsDeleted false and Id -1 ask goal receivers to count this activity; deleteActivity
            // sends the same broadcast with IsDeleted true.
            updateGoalsIntent.putExtra("it.brivira.rungpstracker.extra.WorkoutActivity", activity.toJsonString());
            updateGoalsIntent.putExtra("IsDeleted", false);
            updateGoalsIntent.putExtra("Id", -1L);
            LocalBroadcastManager.getInstance(this).sendBroadcast(updateGoalsIntent);

            // esegue i task post attivita'
            Intent brIntent = new Intent("it.brivira.rungpstracker.ExecutePostRunTasksIntent");
            brIntent.putExtra("it.brivira.rungpstracker.extra.WorkoutActivity", activity.toJsonString());
            brIntent.putExtra("pref_indoor_mode", true);
            LocalBroadcastManager.getInstance(this).sendBroadcast(brIntent);


        } catch (Exception e) {
            Log.w(TAG, "eccezione save activity con id: " + id + " " + e.getMessage());
        } finally {
            // The busy key is the original id, the same one startSaveActivity set, even when an
            // insert created a new row id.
            app.getExporter().clearActivityBusy(id);

            notifyIntent = new Intent("it.brivira.rungpstracker.NotifyActivityUpdatedIntent");
            notifyIntent.putExtra("Result", saveResult);
            if (resultId > 0) {
                notifyIntent.putExtra("Id", resultId);
                LocalBroadcastManager.getInstance(this).sendBroadcast(notifyIntent);
            } else {
                notifyIntent.putExtra("Id", id);
                LocalBroadcastManager.getInstance(this).sendBroadcast(notifyIntent);
            }
        }
    }

    /**
     * Converte la stringa json in array di id attrezzature
     *
     * @param inputJsonArray array di id attrezzature come stringa
     * @return array ottenuto, vuoto in caso di errore
     */
    private JSONArray parseEquipmentIds(final String inputJsonArray) {
        // Any parse failure yields an empty array, so callers get an empty list instead of an
        // exception and their length checks skip the equipment broadcasts.
        JSONArray output;
        try {
            output = new JSONArray(inputJsonArray);
        } catch (Exception e) {
            Log.w(TAG, "eccezione get equipment ids da stringa: " + e.getMessage() + " " + inputJsonArray);
            output = new JSONArray();
        }
        return output;
    }

    /**
     * Verifica se un nome risulta gia' associato ad un'altra sessione di allenamento
     *
     * @param trainingSession training session del quale controllare l'esistenza
     * @return {@code true} se esiste, {@code false} altrimenti
     */
    private boolean trainingSessionNameExists(final TrainingSession trainingSession) {
        ContentResolver contentResolver = getContentResolver();
        final String name = trainingSession.getPeriodName();
        long id = trainingSession.getElementId();
        // exists starts true and becomes false only for a non-null cursor with no rows. A null
        // cursor, or an error while reading the cursor, counts as a clash, and
        // modifyTrainingSession reports -1. Example: id 7 named Tempo runs _id != 7 AND name=?
        // with Tempo bound, so a session may keep its own name.
        boolean exists = true;

        final String[] projection = new String[] {
                "name"
        };
        final String[] selectionArgs = {name};
        final String where = id > 0 ? "_id != " + id + " AND name=?" : "name=?";

        final Cursor cursor = contentResolver.query(RunGpsContentProvider.TRAINING_SESSIONS_URI,
                projection,
                where,
                selectionArgs,
                null);

        try {
            if (cursor != null && !cursor.moveToFirst()) {
                exists = false;
            } else {
                Log.w(TAG, "training session con nome: " + name + " esiste");
            }
        } catch (Exception e) {
            Log.w(TAG, "eccezione check esistenza training session: " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return exists;
    }

    /**
     * Verifica se un nome risulta gia' associato ad un altro piano di allenamento
     *
     * @param trainingPlan piano del quale verificare l'esistenza del nome
     * @return {@code true} se esiste, {@code false} altrimenti
     */
    private boolean trainingPlanNameExists(final TrainingPlan trainingPlan) {
        ContentResolver contentResolver = getContentResolver();
        final String name = trainingPlan.getName();
        // Same rules as trainingSessionNameExists, for the trainings table. A null cursor counts
        // as a clash, which makes modifyTrainingPlan report -1 without writing.
        boolean exists = true;

        final String[] projection = new String[] {
                "name"
        };
        final String[] selectionArgs = {name};
        final String where = trainingPlan.getId() > 0 ? "_id != " + trainingPlan.getId() + " AND name=?" :
                "name=?";

        final Cursor cursor = contentResolver.query(RunGpsContentProvider.TRAININGS_URI,
                projection,
                where,
                selectionArgs,
                null);

        try {
            if (cursor != null && !cursor.moveToFirst()) {
                exists = false;
            } else {
                Log.w(TAG, "training plan con nome: " + name + " esiste");
            }
        } catch (Exception e) {
            Log.w(TAG, "eccezione check esistenza training plan: " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return exists;
    }

    /**
     * Cancella attivita' dal DB
     *
     * @param activity attivita' da cancellare
     * @param removedEquipmentIds id attrezzature da modificare scalando la distanza
     */
    private void deleteActivity(final WorkoutActivity activity, final JSONArray removedEquipmentIds) {
        // Positions are deleted before the activity row. Everything after runs only when the
        // activity delete reports a row, so a missing row gives result 0 and sends no equipment or
        // goal broadcasts.
        final long id = activity.getActivityId();
        int deleteResult = 0;
        ContentResolver contentResolver;
        Intent notifyIntent;

        try {
            contentResolver = getContentResolver();
            final String where = "_id=" + id;
            // elimino posizioni
            contentResolver.delete(RunGpsContentProvider.POSITIONS_URI,
                    "activity_id=" + id,
                    null);
            // elimino attività
            deleteResult = contentResolver.delete(RunGpsContentProvider.ACTIVITIES_URI,
                    where, null);
            if (deleteResult > 0) {
                Log.d(TAG, "activity rimossa, id: " + id);
                long trainingId = activity.getExecutedTrainingId();
                if (trainingId > 0) {
                    Log.d(TAG, "activity associata a trainingId: " + trainingId + " aggiorno numero di allenamenti eseguiti");
                    // The executed training's session_number is reset to the value of
                    // countExecutedSessions rather than decremented. A negative count leaves the
                    // stored number unchanged.
                    int count = AppUtils.countExecutedSessions(this, trainingId);
                    if (count >= 0) {
                        ContentValues values = new ContentValues();
                        values.put("session_number", count);
                        contentResolver.update(RunGpsContentProvider.EXECUTED_TRAININGS_URI, values,
                                "_id=" + trainingId,
                                null);
                    } else {
                        Log.w(TAG, "errore aggiornamento numero di allenamenti eseguiti");
                    }
                }
                // aggiorno distanza dell'attrezzatura
                if (removedEquipmentIds.length() > 0) {
                    Intent updateEquipIntent = new Intent("it.brivira.rungpstracker.UpdateEquipmentUsageIntent");
                    // Removed equipment loses the whole activity distance, for example -12.0 for
                    // an activity of distance 12.0.
                    updateEquipIntent.putExtra("Distance", -activity.getDistance());
                    updateEquipIntent.putExtra("it.brivira.rungpstracker.extra.EquipmentIds", removedEquipmentIds.toString());
                    LocalBroadcastManager.getInstance(this).sendBroadcast(updateEquipIntent);
                }
                // aggiorna goals per cancellazione activity
                Intent updateGoalsIntent = new Intent("it.brivira.rungpstracker.UpdateGoalsIntent");
                updateGoalsIntent.putExtra("it.brivira.rungpstracker.extra.WorkoutActivity", activity.toJsonString());
                updateGoalsIntent.putExtra("IsDeleted", true);
                updateGoalsIntent.putExtra("Id", -1L);
                LocalBroadcastManager.getInstance(this).sendBroadcast(updateGoalsIntent);
                // ricarico la cache attivita'
                app.loadAllStats(getApplicationContext(), true);
            } else {
                Log.w(TAG, "errore rimozione activity, id: " + id);
            }

        } catch (Exception e) {
            Log.w(TAG, "eccezione cancellazione activity con id: " + id + " " + e.getMessage());
        } finally {
            app.getExporter().clearActivityBusy(id);

            notifyIntent = new Intent("it.brivira.rungpstracker.NotifyActivityDeletedIntent");
            notifyIntent.putExtra("Result", deleteResult);
            notifyIntent.putExtra("Id", id);
            LocalBroadcastManager.getInstance(this).sendBroadcast(notifyIntent);
        }
    }

    /**
     * Esporta attivita' come .gpx
     * @param useEffectiveTimestamp non utilizzato per l'export gpx
     */
    private void exportGpx(final String fileName, final long activityId, final boolean useEffectiveTimestamp) {
        // The path is built before exporting, so the broadcast carries FilePath even when the
        // export fails after that point. Result is the exporter's own boolean, or false when an
        // exception is thrown.
        boolean exportResult = false;
        String gpxFilePath = null;
        Intent notifyIntent;

        try {
            final File rootFile = Environment.getExternalStorageDirectory();
            final File appDirectory = new File(rootFile, getString(R.string.app_name));
            // verifico l'esistenza del direttorio in cui viene effettuato l'export
            TrackerUtils.createDirectory(appDirectory.getAbsolutePath() + "/export/gpx", true);

            gpxFilePath = appDirectory.getAbsolutePath() + "/export/gpx/" + fileName + ".gpx";
            GpxExporter gpxExporter = new GpxExporter(this, activityId);
            exportResult = gpxExporter.exportGpx(gpxFilePath);
            // The media scan runs whether or not the export succeeded.
            TrackerUtils.scanMediaFile(this, gpxFilePath);

        } catch (Exception e) {
            Log.w(TAG, "eccezione esportazione gpx: " + e.getMessage());

        } finally {
            app.getExporter().clearGpxExportBusy(activityId);

            notifyIntent = new Intent("it.brivira.rungpstracker.NotifyGpxExport");
            notifyIntent.putExtra("Result", exportResult);
            notifyIntent.putExtra("Id", activityId);
            if (!TextUtils.isEmpty(gpxFilePath)) {
                notifyIntent.putExtra("FilePath", gpxFilePath);
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(notifyIntent);
        }
    }

    /**
     * Esporta attivita' come .tcx
     * @param useEffectiveTimestamp se {@code true} utilizza timestamp assoluto,
     *                              {@code false} esporta il tempo relativo alla durata attività
     */
    private void exportTcx(final String fileName, final long activityId, final boolean useEffectiveTimestamp) {
        boolean exportResult = false;
        String tcxFilePath = null;
        Intent notifyIntent;

        try {
            final File rootFile = Environment.getExternalStorageDirectory();
            final File appDirectory = new File(rootFile, getString(R.string.app_name));
            // verifico l'esistenza del direttorio in cui viene effettuato l'export
            TrackerUtils.createDirectory(appDirectory.getAbsolutePath() + "/export/tcx", true);

            tcxFilePath = appDirectory.getAbsolutePath() + "/export/tcx/" + fileName + ".tcx";
            TcxExporter tcxExporter = new TcxExporter(this, activityId);
            // Here useEffectiveTimestamp is passed to the exporter, choosing absolute timestamps
            // or times relative to the activity duration. The scan below runs whatever the result.
            exportResult = tcxExporter.exportTcx(tcxFilePath, useEffectiveTimestamp);
            TrackerUtils.scanMediaFile(this, tcxFilePath);

        } catch (Exception e) {
            Log.w(TAG, "eccezione esportazione tcx: " + e.getMessage());

        } finally {
            app.getExporter().clearTcxExportBusy(activityId);

            notifyIntent = new Intent("it.brivira.rungpstracker.NotifyTcxExport");
            notifyIntent.putExtra("Result", exportResult);
            notifyIntent.putExtra("Id", activityId);
            if (!TextUtils.isEmpty(tcxFilePath)) {
                notifyIntent.putExtra("FilePath", tcxFilePath);
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(notifyIntent);
        }
    }

    /**
     * Inserimento obiettivo inviato da task
     */
    private void insertTarget(final ActivityTarget target) {
        // After the target row is inserted, every ended activity starting on or after the target's
        // start date is replayed through an UpdateGoalsIntent carrying the new target's id, so
        // goal receivers can count workouts already done. end_date is not part of this query.
        boolean insertResult = false;
        ContentResolver contentResolver;
        Intent notifyIntent;

        try {
            contentResolver = getContentResolver();
            final ContentValues values = new ContentValues();
            values.put("activity", target.getActivityType());
            values.put("typology", target.getTypology());
            values.put("schedule", target.getSchedule());
            values.put("start_date", target.getStartDate());
            values.put("end_date", target.getEndDate());
            values.put("distance", target.getTargetDistance());
            values.put("time", target.getTargetTime());
            values.put("is_active", target.getIsActive());
            values.put("number_of_workouts", target.getTargetWorkouts());
            values.put("steps", target.getTargetSteps());
            values.put("calories", target.getTargetCalories());
            if (target.getExtraData() != null) {
                values.put("extra_data", target.getExtraData().toJsonString());
            }
            final Uri newRecord = contentResolver.insert(RunGpsContentProvider.TARGETS_URI, values);
            if (newRecord != null) {
                insertResult = true;

                // leggo le attivita' terminate dalla data di inizio dell'obiettivo ed invio l'aggiornamento
                // obiettivi per ognuna
                final String[] projection = new String[] {
                        "_id",
                        "type",
                        "start_datetime",
                        "duration",
                        "distance",
                        "calories",
                        "steps"
                };

                final Cursor cursor = contentResolver.query(RunGpsContentProvider.ACTIVITIES_URI,
                        projection,
                        "start_datetime>=" + target.getStartDate() + " AND is_ended=1",
                        null,
                        null);

                try {
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                // These activities carry no extra data: only the projected columns
                                // are filled, with null steps read as 0.
                                final WorkoutActivity activity = new WorkoutActivity();

                                activity.setActivityId(cursor.getLong(0));
                                activity.setDuration(cursor.getLong(3));
                                activity.setStartDateTime(cursor.getLong(2));
                                activity.setActivityType(cursor.getInt(1));
                                activity.setDistance(cursor.getFloat(4));
                                activity.setCalories((double) cursor.getInt(5));
                                if (!cursor.isNull(6)) {
                                    activity.setSteps(cursor.getInt(6));
                                } else {
                                    activity.setSteps(0);
                                }

                                // chiamo task per considerare l'aggiunta di una attivita'
                                Intent updateGoalsIntent = new Intent("it.brivira.rungpstracker.UpdateGoalsIntent");
                                updateGoalsIntent.putExtra("it.brivira.rungpstracker.extra.WorkoutActivity", activity.toJsonString());
                                updateGoalsIntent.putExtra("IsDeleted", false);
                                updateGoalsIntent.putExtra("Id", TrackerUtils.parseIdFromUri(newRecord));
                                LocalBroadcastManager.getInstance(this).sendBroadcast(updateGoalsIntent);

                            } while (cursor.moveToNext());
                        }
                    }
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "eccezione inserimento obiettivo: " + e.getMessage());
        } finally {
            app.getExporter().setTargetBusy(false);

            notifyIntent = new Intent("it.brivira.rungpstracker.NotifyInsertTarget");
            notifyIntent.putExtra("Result", insertResult);
            LocalBroadcastManager.getInstance(this).sendBroadcast(notifyIntent);
        }
    }



    /**
     * Modifica piano di allenamento
     */
    private void modifyTrainingPlan(final TrainingPlan trainingPlan, final boolean isDeleted) {
        // modifyResult is the rows deleted, the rows updated, 1 after an insert, -1 when another
        // plan already has the name, or 0 on failure. Deletion skips the name check, and every
        // insert or update is stored with user_defined set to 1.
        int modifyResult = 0;
        ContentResolver contentResolver;
        Intent notifyIntent;
        final long id = trainingPlan.getId();

        try {
            contentResolver = getContentResolver();

            if (isDeleted) {
                // rimuovo il piano di allenamento
                modifyResult = contentResolver.delete(RunGpsContentProvider.TRAININGS_URI,
                        "_id=" + id, null);

            } else if (!trainingPlanNameExists(trainingPlan)) {
                final ContentValues values = new ContentValues();
                values.put("name", trainingPlan.getName());
                values.put("user_defined", 1);
                values.put("details",
                        trainingPlan.periodsToString());

                if (id > 0) {
                    // aggiorno piano esistente
                    modifyResult = contentResolver.update(RunGpsContentProvider.TRAININGS_URI,
                            values, "_id=" + id, null);
                } else {
                    // inserisco nuovo piano di allenamento
                    final Uri newRecordUri = contentResolver.insert(RunGpsContentProvider.TRAININGS_URI, values);
                    if (newRecordUri != null) {
                        modifyResult = 1;
                    }
                }
            } else {
                modifyResult = -1;
            }
        } catch (Exception e) {
            Log.w(TAG, "eccezione modifica piano di allenamento: " + e.getMessage());
        } finally {
            app.getExporter().clearPlanBusy(id);

            notifyIntent = new Intent("it.brivira.rungpstracker.NotifyUpdateTrainingPlan");
            notifyIntent.putExtra("Result", modifyResult);
            notifyIntent.putExtra("IsDeleted", isDeleted);
            notifyIntent.putExtra("Id", id);
            LocalBroadcastManager.getInstance(this).sendBroadcast(notifyIntent);
        }
    }

    /**
     * Modifica sessione di allenamento
     */
    private void modifyTrainingSession(final TrainingSession trainingSession, final boolean isDeleted) {
        // Same scheme as modifyTrainingPlan, except that a successful insert reports 2 instead of
        // 1.
        int modifyResult = 0;
        ContentResolver contentResolver;
        Intent notifyIntent;
        long id = trainingSession.getElementId();

        try {
            contentResolver = getContentResolver();

            if (isDeleted) {
                // rimuovo la sessione di allenamento
                modifyResult = contentResolver.delete(RunGpsContentProvider.TRAINING_SESSIONS_URI,
                        "_id=" + id, null);

            } else if (!trainingSessionNameExists(trainingSession)) {
                final ContentValues values = new ContentValues();
                values.put("name", trainingSession.getPeriodName());
                values.put("user_defined", 1);
                // getDetails must not be null on insert or update; a null throws inside the try,
                // which leaves result 0 while still clearing the marker.
                values.put("details",
                        trainingSession.getDetails().toJsonString());

                if (id > 0) {
                    // aggiorno sessione esistente
                    modifyResult = contentResolver.update(RunGpsContentProvider.TRAINING_SESSIONS_URI,
                            values, "_id=" + id,
                            null);
                } else {
                    // inserisco nuova sessione di allenamento
                    final Uri newRecordUri = contentResolver.insert(RunGpsContentProvider.TRAINING_SESSIONS_URI, values);
                    if (newRecordUri != null) {
                        modifyResult = 2;
                    }
                }
            } else {
                modifyResult = -1;
            }
        } catch (Exception e) {
            Log.w(TAG, "eccezione modifica sessione di allenamento: " + e.getMessage());
        } finally {
            app.getExporter().clearSessionBusy(id);

            notifyIntent = new Intent("it.brivira.rungpstracker.NotifyUpdateTrainingSession");
            notifyIntent.putExtra("Result", modifyResult);
            notifyIntent.putExtra("IsDeleted", isDeleted);
            notifyIntent.putExtra("Id", id);
            LocalBroadcastManager.getInstance(this).sendBroadcast(notifyIntent);
        }
    }

    /**
     * Importa la mappa contenuta in filePath
     */
    private void importMap(final String filePath) {
        // Only the mapsforge header is read (map date and zoom range), and the file is closed
        // before the database insert. Any exception, including a file that cannot be opened,
        // reports 0.
        int result = 0;
        Intent notifyIntent;

        try {
            final File file = new File(filePath);
            Log.d(TAG, "apro file mappa");
            final MapFile mapFile = new MapFile(file);

            long mapDate = mapFile.getMapFileInfo().mapDate;
            byte zoomLevelMin = mapFile.getMapFileInfo().zoomLevelMin;
            byte zoomLevelMax = mapFile.getMapFileInfo().zoomLevelMax;

            Log.d(TAG, "data mappa ricavata: " + mapDate + " livelli zoom, min: " + zoomLevelMin + " max: " + zoomLevelMax +
                    " chiudo mappa");
            mapFile.close();
            Log.d(TAG, "file mappa chiuso");

            // ricavo il nome della mappa eliminando l'estensione
            String mapName = file.getName();
            // A case-insensitive .map suffix is dropped only when something precedes it: alps.MAP
            // becomes alps, while a file named .map keeps its name.
            if (mapName.length() > 4 && mapName.toLowerCase().endsWith(".map")) {
                mapName = mapName.substring(0, mapName.length() - 4);
            }

            OfflineMapDetails details = new OfflineMapDetails();
            details.setMapPath(filePath);
            details.setMapDate(mapDate);
            details.setZoomLevelMin(zoomLevelMin);
            details.setZoomLevelMax(zoomLevelMax);

            ContentResolver contentResolver = getContentResolver();
            final ContentValues values = new ContentValues();
            values.put("name", mapName);
            // Imported maps start inactive; activation happens later through saveOfflineMap.
            values.put("is_active", 0);
            values.put("details", details.toJsonString());

            // inserisco nuovo record
            final Uri newRecordUri = contentResolver.insert(RunGpsContentProvider.OFFLINE_MAPS_URI, values);
            if (newRecordUri != null) {
                result = 1;
            }
        } catch (Exception e) {
            Log.w(TAG, "eccezione importazione mappa: " + e.getMessage());
        } finally {
            // The busy key is the raw file path, the same one startMapImport set and the one
            // stored as the map path in details.
            app.getExporter().clearMapBusy(filePath);

            notifyIntent = new Intent("it.brivira.rungpstracker.NotifyMapImportFinishedIntent");
            notifyIntent.putExtra("Result", result);
            LocalBroadcastManager.getInstance(this).sendBroadcast(notifyIntent);
        }
    }

    /**
     * Importa le tracce e i waypoint contenuti nel file gpx
     */
    private void importGpx(final String gpxFilePath) {
        // result becomes 1 once any track row is inserted, even if its batch is empty. A parser
        // error or any exception gives 0. Each track is inserted and batched separately, so an
        // exception on a later track leaves earlier tracks stored while 0 is reported.
        int result = 0;
        Intent notifyIntent;

        try {
            GpxParser gpxParser = new GpxParser(gpxFilePath);
            gpxParser.parseGpx();

            Log.d(TAG, "numero di tracce ricavate: " + gpxParser.getTracks().size() +
            " errori parsing? " + gpxParser.hasError() + " file path: " + gpxFilePath);

            if (!gpxParser.hasError()) {
                for (TrackModel model : gpxParser.getTracks()) {
                    Log.d(TAG, "track estratta: " + model.getName() + " distanza: " + model.getDistance());

                    ContentResolver contentResolver = getContentResolver();
                    final ContentValues values = new ContentValues();
                    // is_active comes from the parsed model as it is; unlike saveTrack, no other
                    // track is deactivated here.
                    values.put("is_active", model.getIsActive());
                    values.put("name", model.getName());
                    values.put("distance", model.getDistance());

                    final Uri newRecordUri = contentResolver.insert(RunGpsContentProvider.TRACKS_URI, values);
                    if (newRecordUri != null) {
                        final long trackId = TrackerUtils.parseIdFromUri(newRecordUri);
                        Log.d(TAG, "inserita traccia con id: " + trackId);

                        final ArrayList<ContentProviderOperation> operations = new ArrayList<>();

                        // Points are matched to their track by the parser's own track id, not the
                        // database id; the database id is then written into track_id.
                        for (TrackPoint point : gpxParser.getTrackPoints()) {
                            // importo solo i punti della traccia corrente
                            if (point.getTrackId() != model.getId()) {
                                continue;
                            }
                            final ContentValues posValues = new ContentValues();
                            posValues.put("latitude",
                                    point.getLatitude());
                            posValues.put("longitude",
                                    point.getLongitude());
                            posValues.put("track_id",
                                    trackId);
                            posValues.put("altitude",
                                    point.getElevation());
                            posValues.put("distance",
                                    point.getDistance());
                            posValues.put("datetime",
                                    point.getTime());
                            posValues.put("type",
                                    0);
                            final ContentProviderOperation operation =
                                    ContentProviderOperation.newInsert(RunGpsContentProvider.POINTS_URI)
                                            .withValues(posValues)
                                            .withYieldAllowed(true).build();

                            operations.add(operation);
                        }

                        // Waypoints with track id -1 belong to no track and are copied into every
                        // imported track; others are copied only into their own track. Waypoints
                        // are stored as type 1 with their name and description.
                        for (Waypoint wayPoint : gpxParser.getWaypoints()) {
                            // importa i waypoint se sono associati alla traccia corrente o a nessuna
                            if (wayPoint.getTrackId() != -1L && wayPoint.getTrackId() != model.getId()) {
                                continue;
                            }
                            final ContentValues posValues = new ContentValues();
                            posValues.put("latitude",
                                    wayPoint.getLatitude());
                            posValues.put("longitude",
                                    wayPoint.getLongitude());
                            posValues.put("track_id",
                                    trackId);
                            posValues.put("altitude",
                                    wayPoint.getElevation());
                            posValues.put("distance",
                                    wayPoint.getDistance());
                            posValues.put("datetime",
                                    wayPoint.getTime());
                            posValues.put("name",
                                    wayPoint.getName());
                            posValues.put("description",
                                    wayPoint.getDescription());
                            posValues.put("type",
                                    1);
                            final ContentProviderOperation operation =
                                    ContentProviderOperation.newInsert(RunGpsContentProvider.POINTS_URI)
                                            .withValues(posValues)
                                            .withYieldAllowed(true).build();
                            operations.add(operation);
                        }

                        if (operations.size() > 0) {
                            Log.d(TAG, "applico operazioni per trackId: " + trackId + " numero: " +
                                    operations.size());
                            contentResolver.applyBatch("it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider", operations);
                            Log.d(TAG, "operazioni applicate");
                        } else {
                            Log.w(TAG, "nessuna operazione da applicare!");
                        }
                        result = 1;
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "eccezione importazione gpx: " + e.getMessage());
            result = 0;
        } finally {
            app.getExporter().clearTrackBusy(gpxFilePath);

            notifyIntent = new Intent("it.brivira.rungpstracker.NotifyGPXImportFinishedIntent");
            notifyIntent.putExtra("Result", result);
            LocalBroadcastManager.getInstance(this).sendBroadcast(notifyIntent);
        }
    }

    /**
     * Attiva sfida
     */
    private void activateChallenge(final TrainingSession trainingSession) {
        // Any stored session with the same name is deleted first and the session is then inserted
        // fresh, so activating a challenge again replaces the row instead of duplicating it.
        ContentResolver contentResolver = getContentResolver();
        // cancella le sessioni con uguale nome e la reinserisce
        String[] selectionArgs = {trainingSession.getPeriodName()};
        contentResolver.delete(RunGpsContentProvider.TRAINING_SESSIONS_URI,
                "name= ?",
                selectionArgs);

        boolean resultBool = false;
        final ContentValues values = new ContentValues();
        values.put("name",
                trainingSession.getPeriodName());
        values.put("user_defined", 1);
        values.put("details",
                trainingSession.getDetails().toJsonString());

        final Uri newRecordUri = contentResolver.insert(RunGpsContentProvider.TRAINING_SESSIONS_URI, values);
        if (newRecordUri != null) {
            resultBool = true;
            // On success the model takes the new row id, which goes out as Id; otherwise the
            // broadcast carries the id the model arrived with, and Result false.
            trainingSession.setElementId(TrackerUtils.parseIdFromUri(newRecordUri));
        }

        Intent notifyIntent = new Intent("it.brivira.rungpstracker.NotifyActivateChallenge");
        notifyIntent.putExtra("Result", resultBool);
        notifyIntent.putExtra("Id", trainingSession.getElementId());
        LocalBroadcastManager.getInstance(this).sendBroadcast(notifyIntent);
    }
}
