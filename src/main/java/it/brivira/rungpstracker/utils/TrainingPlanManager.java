/*
 * Holds the currently chosen training element, either a whole plan or a single session, as JSON
 * with ElementId, Name and IsTrainingSession, and persists it in SharedPreferences.
 * activeTrainingId equals ElementId only for a plan and is -1 otherwise. sessionIds lists the
 * sessions that plan schedules, read through the content provider. setTrainingPlan updates all
 * three, closes open executed trainings when the choice changes, saves and broadcasts.
 * restoreLastTrainingPlan rebuilds the state from the latest recorded activity and falls back to
 * preferences.
 */
package it.brivira.rungpstracker.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import it.brivira.rungpstracker.RunGpsContentProvider;
import it.brivira.rungpstracker.TaskIntentService;
import it.brivira.rungpstracker.model2.TrainingSession;
import it.brivira.rungpstracker.model3.TrainingDays;
import it.brivira.rungpstracker.model3.TrainingPeriod;
import it.brivira.rungpstracker.model3.TrainingPlan;

import java.util.ArrayList;

import org.json.JSONObject;

public class TrainingPlanManager {

    private static final String TAG = "it.brivira.rungpstracker.utils.g";

    private static final String PREFERENCE_CURRENT_TRAINING = "current_training";

    /**
     * Null when nothing is chosen. Only the three keys above are ever put into it.
     */
    private JSONObject trainingPlan;
    private long activeTrainingId;
    /**
     * Filled only by reloadSessionIds. Being final, the list object never changes, and the getters
     * hand out copies.
     */
    private final ArrayList<Long> sessionIds;

    public TrainingPlanManager(){

        this.trainingPlan = null;
        this.activeTrainingId = -1;
        this.sessionIds = new ArrayList<>();

    }

    public synchronized long getActiveTrainingId(){
        return this.activeTrainingId;
    }

    /**
     * Returns a fresh object with the three keys so callers cannot change the held one. If any key
     * is missing the lookup throws and null is returned.
     */
    public synchronized JSONObject getTrainingPlan(){
        if(this.trainingPlan == null){
            return null;
        }

        try{

            // copio l'oggetto per evitare riferimenti
            JSONObject copy = new JSONObject();
            copy.put("ElementId", this.trainingPlan.getLong("ElementId"));
            copy.put("Name", this.trainingPlan.getString("Name"));
            copy.put("IsTrainingSession", this.trainingPlan.getBoolean("IsTrainingSession"));
            return copy;
        } catch (Exception e){
            Log.w(TAG, "impossibile copiare json array: " + e.getMessage());
        }

        return null;
    }

    public synchronized ArrayList<Long> getSessionIds(){
        ArrayList<Long> copy = new ArrayList<>();
        for(Long id : this.sessionIds){
            copy.add(id);
        }
        return copy;
    }

    private SharedPreferences getPreferences(Context context){
        return context.getSharedPreferences("it.brivira.myrunningapp_training", Context.MODE_PRIVATE);
    }

    /**
     * An empty or unreadable stored value clears trainingPlan but leaves activeTrainingId as it
     * was.
     */
    private void loadFromPreferences(Context context){

        // carico allenamento scelto dalle preferenze
        SharedPreferences prefs = getPreferences(context);
        String element = prefs.getString(PREFERENCE_CURRENT_TRAINING, "");

        if(TextUtils.isEmpty(element)){
            this.trainingPlan = null;
        } else {
            try{
                this.trainingPlan = new JSONObject(element);
                this.activeTrainingId = (this.trainingPlan.getBoolean("IsTrainingSession") ? -1 : this.trainingPlan.getLong("ElementId"));
            } catch(Exception e){
                Log.w(TAG, "eccezione caricamento choosen training da preferenze: " + e.getMessage());
                this.trainingPlan = null;
            }

        }

        TaskIntentService.startSendWearSettings(context, 2);

    }

    private void saveToPreferences(Context context){

        // salvo l'allenamento scelto sulle preferenze
        SharedPreferences.Editor editor = getPreferences(context).edit();
        // No plan is stored as the empty string, which loadFromPreferences reads back as no plan.
        editor.putString(PREFERENCE_CURRENT_TRAINING, this.trainingPlan != null ? this.trainingPlan.toString() : "");
        editor.apply();
        TaskIntentService.startSendWearSettings(context, 2);

    }

    /**
     * A null name clears the choice, and id and isTrainingSess are then ignored. With a null
     * context only the fields change: nothing is closed, reloaded, saved or broadcast.
     */
    public synchronized boolean setTrainingPlan(long id, String name, boolean isTrainingSess, Context context){

        JSONObject oldTraining = this.trainingPlan;

        if(name != null){

            this.trainingPlan = new JSONObject();
            Log.d(TAG, "impostazione allenamento scelto a: " + name + " elementId: " + id + " isTrainingSession: " + isTrainingSess);
            try{
                this.trainingPlan.put("ElementId", id);
                this.trainingPlan.put("Name", name);
                this.trainingPlan.put("IsTrainingSession", isTrainingSess);
                this.activeTrainingId = (isTrainingSess ? -1 : id);
            } catch (Exception e){
                Log.w(TAG, "eccezione salvataggio allenamento scelto: " + e.getMessage());
            }

        } else {
            this.trainingPlan = null;
            this.activeTrainingId = -1;
        }

        // The choice counts as changed unless both old and new are present with equal id, flag and
        // name. Example: choosing plan 4 again with the same name returns false. Clearing when
        // nothing was chosen still counts as changed, because both must be non-null to be
        // compared.
        boolean modified = true;

        if(oldTraining != null && this.trainingPlan != null){
            try{
                if(this.trainingPlan.getLong("ElementId") == oldTraining.getLong("ElementId") && this.trainingPlan.getBoolean("IsTrainingSession") == oldTraining.getBoolean("IsTrainingSession") && this.trainingPlan.getString("Name").equals(oldTraining.getString("Name"))){
                    modified = false;
                }
            } catch (Exception e){
                Log.w(TAG, "eccezione confronto allenamento attuale con il precedente: " + e.getMessage());
            }
        }

        // chiudo tutti gli allenamenti in corso
        if(context != null && modified){

            ContentResolver contentResolver = context.getContentResolver();

            ContentValues values = new ContentValues();
            values.put("is_ended", 1);
            values.put("end_date", System.currentTimeMillis());

            Log.d(TAG, "chiudo training plan attivi per impostazione nuovo training plan");
            contentResolver.update(RunGpsContentProvider.EXECUTED_TRAININGS_URI,
                    values,
                    "is_ended=0",
                    null
            );

        } else {
            Log.d(TAG, "non necessario chiudere piani di allenamento in corso, isChanged: " + modified);
        }

        // With a context, session ids are rebuilt and preferences are written on every call. The
        // broadcast is sent only when the choice changed.
        if(context != null){
            reloadSessionIds(context);
            if(modified){
                notifyTrainingPlanChanged(context);
            }
            saveToPreferences(context);
        }

        return modified;

    }

    /**
     * Rebuilds sessionIds from scratch. The list stays empty unless activeTrainingId is positive,
     * which excludes single sessions (-1) and no choice. It reads the plan row by id, lets
     * TrainingPlan parse its details, and walks the periods and their day assignments.
     */
    private void reloadSessionIds(Context context){

        this.sessionIds.clear();

        if(this.activeTrainingId > 0){

            ContentResolver contentResolver = context.getContentResolver();

            String[] projection = {
                    "_id",
                    "name",
                    "user_defined",
                    "details"
            };

            Uri uri = Uri.parse("content://it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider/trainings/" + this.activeTrainingId);

            Cursor cursor = contentResolver.query(
                    uri,
                    projection,
                    null,
                    null,
                    null
            );

            if(cursor != null){

                try{

                    if (cursor.moveToFirst()) {

                        long id = cursor.getLong(0);
                        String name = cursor.getString(1);
                        int userDefined = cursor.getInt(2);
                        String details = cursor.getString(3);

                        TrainingPlan trainingPlan = new TrainingPlan(name, id, details, userDefined);

                        ArrayList<TrainingPeriod> periods = trainingPlan.getPeriods();

                        if(periods != null){

                            for(TrainingPeriod period : periods){

                                // recupero i giorni
                                TrainingDays days = period.getDayAssociation();
                                if(days == null){
                                    continue;
                                }

                                for(TrainingSession session : days.getDays()){

                                    long sessionId = session.getElementId();

                                    // Keeps positive ids once each, in first-seen order. Example:
                                    // periods with sessions 5, 7 and then 7, 0, 9 give 5, 7, 9.
                                    if(sessionId > 0 && !this.sessionIds.contains(sessionId)){
                                        this.sessionIds.add(sessionId);
                                    }
                                }

                            }

                        }

                    }
                } finally {
                    if (cursor != null && !cursor.isClosed()){
                        cursor.close();
                    }
                }

            }

        }

        for(long id : this.sessionIds){
            Log.d(TAG, "sessione di allenamento associata a training plan attivo, id: " + id);
        }

    }

    // The same state under the names the screens use.

    public long getCurrentTrainingPlanId(){
        return getActiveTrainingId();
    }

    public JSONObject getSelectedPlan(){
        return getTrainingPlan();
    }

    public JSONObject getSelectedTrainingPlan(){
        return getTrainingPlan();
    }

    public JSONObject getSelectedTraining(){
        return getTrainingPlan();
    }

    public JSONObject getSelectedWorkoutJson(){
        return getTrainingPlan();
    }

    public ArrayList<Long> getActivePlanSessionIds(){
        return getSessionIds();
    }

    public boolean setSelectedPlan(long id, String name, boolean isTrainingSess, Context context){
        return setTrainingPlan(id, name, isTrainingSess, context);
    }

    public void loadSelectedPlan(Context context){
        restoreLastTrainingPlan(context);
    }

    public synchronized void saveSelectedPlan(Context context){
        saveToPreferences(context);
    }

    public boolean setSelectedTraining(long id, String name, boolean isTrainingSess, Context context){
        return setTrainingPlan(id, name, isTrainingSess, context);
    }

    /**
     * Rebuilds the session ids for the current choice without touching preferences or sending a
     * broadcast.
     */
    public synchronized void refresh(Context context){
        reloadSessionIds(context);
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app process get it.
     */
    public void notifyTrainingPlanChanged(Context context){

        Log.d(TAG, "notifica modifica training plan");

        Intent intent = new Intent("it.brivira.rungpstracker.TrainingPlanChangedIntent");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

    }

    /**
     * The newest activity's executed training decides the choice, and preferences are used only
     * when there is none. setTrainingPlan is called here with a null context, so nothing is closed
     * or saved; this method reloads the ids and broadcasts itself.
     */
    public void restoreLastTrainingPlan(Context context){

        long executedTrainingId = -1;

        ContentResolver contentResolver = context.getContentResolver();
        // The limit rides in the sort-order string. moveToFirst below reads the newest row by _id
        // either way.
        String sortOrder = "_id DESC LIMIT 1";

        // recupero ultima attivita'
        String[] projection = {
                "executed_training_id" // ritorno solo executed training id
        };

        Cursor cursor = contentResolver.query(
                RunGpsContentProvider.ACTIVITIES_URI,
                projection,
                null,
                null,
                sortOrder
        );

        if(cursor != null){
            try {
                if (cursor.moveToFirst()) {

                    try{

                        // A null column leaves the id at -1, which sends control to the preference
                        // fallback.
                        if(!cursor.isNull(0)){
                            executedTrainingId = cursor.getLong(0);
                        }

                        Log.d(TAG, "id ultima attivita' eseguita: " + executedTrainingId);

                    } catch (Exception e){
                        Log.w(TAG, "eccezione get last executed activity id: " + e.getMessage());
                    }

                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

        if(executedTrainingId > 0){

            // ricavo l'ultimo executed training
            projection = new String[]{
                    "name", // nome plan originale
                    "training_id",
                    "is_ended"};

            Uri uri = Uri.parse("content://it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider/executed_trainings/" + executedTrainingId);
            cursor = contentResolver.query(
                    uri,
                    projection,
                    null,
                    null,
                    null);

            try{

                if(cursor != null && cursor.moveToFirst()){

                    String name = cursor.getString(0);
                    long trainingId = cursor.getLong(1);
                    int isEnded = cursor.getInt(2);
                    Log.d(TAG, "ricavato precedente training plan in corso, id: " + trainingId + " nome: " + name + " ended: " + isEnded);

                    // An ended run clears the choice. An open run restores its plan as a plan, not
                    // a single session, so activeTrainingId becomes trainingId.
                    if(isEnded == 1){
                        setTrainingPlan(-1, null, false, null);
                    } else {
                        setTrainingPlan(trainingId, name, false, null);
                    }

                    refresh(context);
                    notifyTrainingPlanChanged(context);

                } else {
                    // When the executed training row is missing, the in-memory state stays as it
                    // was and no broadcast is sent.
                    Log.w(TAG, "executed activity con id: " + executedTrainingId + " non trovata");
                }

            } finally {
                if(cursor != null && !cursor.isClosed()){
                    cursor.close();
                }
            }

        } else {
            Log.d(TAG, "nessuno training plan attivo trovato, ricarico da preferenze");
            loadFromPreferences(context);
            refresh(context);
            notifyTrainingPlanChanged(context);
        }

    }

}
