/*
 * Shows a bundled HTML page in a WebView under a progress dialog, with the page chosen by the
 * integer WorkoutId extra, and lets the user import the matching beginner plan into the database
 * through the app's content provider. The workoutId field is set once in onCreate and drives every
 * later choice: the page, whether the import button may appear, which plan name is checked for
 * duplicates, and which hard-coded entry list ImportTask builds. On import, buildWorkouts fills a
 * JSONArray of entries and importPlan turns each entry into a training session saved by
 * saveTraining. importPlan then groups the sessions three at a time into periods and inserts one
 * plan row.
 */
package it.brivira.rungpstracker;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import it.brivira.rungpstracker.model.TrackerUtils;
import it.brivira.rungpstracker.model2.AppPreferences;
import it.brivira.rungpstracker.model2.TrainingDetails;
import it.brivira.rungpstracker.model2.TrainingInterval;
import it.brivira.rungpstracker.model2.TrainingSession;
import it.brivira.rungpstracker.model3.TrainingPeriod;
import it.brivira.rungpstracker.model3.TrainingPlan;
import it.brivira.rungpstracker.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All UI work here runs on the main thread. The exceptions are buildWorkouts and the importPlan
 * and saveTraining calls it makes, which ImportTask runs from doInBackground on a worker thread.
 */
public class AppWorkoutsActivity extends BaseRunGpsActivity {

    /**
     * One log tag serves every log call in the activity, including those in the anonymous
     * WebViewClient, the click listener and ImportTask.
     */
    private static final String TAG = AppWorkoutsActivity.class.getCanonicalName();

    /**
     * Keeps the default 0 when the extra is missing. Values 1 to 7 select a workout page and plan,
     * 100 selects the licenses page, and any other value makes onCreate call finish(). Because 0
     * is below 100, the button checks treat a missing id like a workout id.
     */
    private int workoutId;

    /**
     * At most one dialog is held here. hideProgress dismisses it and clears the field,
     * and showProgress does that before it creates a new one, so an older dialog is never left
     * showing without a reference.
     */
    private ProgressDialog progressDialog;

    /**
     * Order matters here. The layout must be set before any findViewById call, and each branch
     * calls showProgress before loadDataWithBaseURL, so the dialog is already on screen when the
     * page starts loading.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_app_workouts);

        //configura gli ad della pagina
        configureAds();

        // getIntent() is checked for null. When it is null, or the extras lack WorkoutId, the
        // outer else further down calls finish().
        Intent intent = getIntent();
        Bundle bundle = null;
        if(intent != null) {
            bundle = intent.getExtras();
        } else {
            Log.w(TAG, "intent null, impossibile ottenere extra");
        }

        //imposta titolo della pagina webview
        setTitle(R.string.title_activity_app_workouts);

        // containsKey is checked first because Bundle.getInt returns 0 for a missing key, and 0
        // would match none of the page branches.
        if(bundle != null && bundle.containsKey("WorkoutId")) {
            // The WebView is only looked up when an id is present. The same reference is used for
            // loading the page and for the client attached after the branches.
            WebView webView = (WebView)findViewById(R.id.webView);
            workoutId = bundle.getInt("WorkoutId");
            // Each id from 1 to 7 follows the same three steps. It logs, then calls
            // showProgress(false, true), which puts up the dialog and hides the import button. It
            // then loads the raw HTML resource for that id as an in-memory page with a null base
            // URL, text/html and UTF-8.
            if(workoutId == 1) {
                //workout base 1
                Log.d(TAG, "inizio caricamento pagina per workout 1");

                showProgress(false, true);

                //carica contenuto html
                webView.loadDataWithBaseURL(null, AppUtils.readRawResourceText(R.raw.workout_beginner1, this),
                        "text/html", "UTF-8", null);
            } else if(workoutId == 2) {
                //workout base 2
                Log.d(TAG, "inizio caricamento pagina per workout 2");

                showProgress(false, true);

                //carica contenuto html
                webView.loadDataWithBaseURL(null, AppUtils.readRawResourceText(R.raw.workout_beginner2, this),
                        "text/html", "UTF-8", null);
            } else if(workoutId == 3) {
                //workout base 3
                Log.d(TAG, "inizio caricamento pagina per workout 3");

                showProgress(false, true);

                //carica contenuto html
                webView.loadDataWithBaseURL(null, AppUtils.readRawResourceText(R.raw.workout_beginner3, this),
                        "text/html", "UTF-8", null);
            } else if(workoutId == 4) {
                //workout base 4
                Log.d(TAG, "inizio caricamento pagina per workout 4");

                showProgress(false, true);

                //carica contenuto html
                webView.loadDataWithBaseURL(null, AppUtils.readRawResourceText(R.raw.workout_beginner4, this),
                        "text/html", "UTF-8", null);
            } else if(workoutId == 5) {
                //workout base 5
                Log.d(TAG, "inizio caricamento pagina per workout 5");

                showProgress(false, true);

                //carica contenuto html
                webView.loadDataWithBaseURL(null, AppUtils.readRawResourceText(R.raw.workout_beginner5, this),
                        "text/html", "UTF-8", null);
            } else if(workoutId == 6) {
                //workout alternativo 1
                Log.d(TAG, "inizio caricamento pagina per workout 6");

                // Id 6 loads its own page, but its import uses the level 1 plan name. The
                // duplicate check in the click listener therefore treats ids 1 and 6 as the same
                // plan.
                showProgress(false, true);

                //carica contenuto html
                webView.loadDataWithBaseURL(null, AppUtils.readRawResourceText(R.raw.workout_beginner6, this),
                        "text/html", "UTF-8", null);
            } else if(workoutId == 7) {
                //workout alternativo 2
                Log.d(TAG, "inizio caricamento pagina per workout 7");

                // Id 7 likewise shares the level 2 plan name with id 2 when the duplicate check
                // runs.
                showProgress(false, true);

                //carica contenuto html
                webView.loadDataWithBaseURL(null, AppUtils.readRawResourceText(R.raw.workout_beginner7, this),
                        "text/html", "UTF-8", null);
            } else if(workoutId == 100) {
                //licenze open source
                Log.d(TAG, "inizio caricamento pagina licenze opensource");

                //imposta titolo licenze open source
                setTitle(R.string.pref_open_source_licenses);

                // The import button is not hidden here. The check below hides it for ids of 100 or
                // more, and hideProgress never shows it for those ids.
                showProgress(false, false);

                //carica licenze
                webView.loadDataWithBaseURL(null, AppUtils.readRawResourceText(R.raw.open_source_licenses, this),
                        "text/html", "UTF-8", null);
            } else {
                //chiudi activity
                finish();
            }

            //aggiungi classe che rimane in ascolto su stato caricamento
            webView.setWebViewClient(new WebViewClient() {

                // The client is attached after loadDataWithBaseURL has been called. When a page
                // finishes, hideProgress dismisses the dialog and, for ids below 100, makes the
                // import button visible.
                @Override
                public void onPageFinished(WebView view, String url) {
                    Log.d(TAG, "fine caricamento pagina");

                    hideProgress();
                }

                // On a load error the dialog is dismissed and the activity closes, so the user is
                // not left on an empty page.
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    Log.w(TAG, "errore caricamento pagina privacy, error code: "+errorCode+" description: "+description);

                    hideProgress();

                    //chiudi activity
                    finish();
                }
            });
        } else {
            //chiudi activity
            finish();
        }

        //verifica se deve disattivare pulsante importa per licenze open source
        Button buttonImport = (Button)findViewById(R.id.button_import);
        // This check runs even after finish() was called above, because finish() does not return
        // from onCreate. When the extra was missing, workoutId is still 0, so the button is set
        // visible. Ids of 100 or more get the button removed from the layout with GONE.
        if(workoutId >= 100) {
            buttonImport.setVisibility(View.GONE);
        } else {
            buttonImport.setVisibility(View.VISIBLE);
        }

        //aggiungi listener a pulsante importa
        buttonImport.setOnClickListener(new View.OnClickListener() {
            // The listener checks the database for a built-in plan with the same name before it
            // starts ImportTask. This keeps a second press after a finished import from inserting
            // another plan row. While a task is running, onPreExecute has disabled the button, so
            // that press cannot happen.
            @Override
            public void onClick(View v) {
                // workoutId is read from the activity field when the click happens, not captured
                // when the listener is created.
                Log.d(TAG, "import clicked, workout id: "+workoutId);

                // Maps the id to the plan name that importPlan will store. Ids 1 and 6 share a
                // name, and so do ids 2 and 7. An id outside 1 to 7 leaves the name null, which
                // skips the query. The task then starts, and buildWorkouts returns false for that
                // id.
                String workoutName = null;
                if(workoutId == 1 || workoutId == 6) {
                    workoutName = getString(R.string.workout_beginner_level1_name);
                } else if(workoutId == 2 || workoutId == 7) {
                    workoutName = getString(R.string.workout_beginner_level2_name);
                } else if(workoutId == 3) {
                    workoutName = getString(R.string.workout_beginner_level3_name);
                } else if(workoutId == 4) {
                    workoutName = getString(R.string.workout_beginner_level4_name);
                } else if(workoutId == 5) {
                    workoutName = getString(R.string.workout_beginner_level5_name);
                }

                //inizializza flag piano già importato
                boolean planAlreadyImported = false;

                // The query runs only when a name was found, so planAlreadyImported can become
                // true only for ids 1 to 7.
                if(workoutName != null) {

                    //crea uri query
                    Uri workoutsUri = RunGpsContentProvider.TRAININGS_URI;

                    //definisci colonne su cui fare query
                    String[] projection = {"name"};

                    //definisci selection e relativi argomenti
                    String selection = "name=? AND user_defined=0";
                    // The name is bound as a selection argument. user_defined=0 limits the match
                    // to rows with that value, which is the value importPlan writes for the plan
                    // row.
                    String[] selectionArgs = {workoutName};

                    //definisci ordinamento
                    String sortOrder = null;

                    //inizializza risultato query
                    Cursor cursor = null;

                    //esegui query
                    cursor = getContentResolver().query(workoutsUri, projection, selection, selectionArgs, sortOrder);

                    // planAlreadyImported is true when at least one matching plan row exists, and
                    // in that case no import starts.
                    if(cursor != null && cursor.moveToFirst()) {
                        //segnala che esiste già un piano con questo nome
                        planAlreadyImported = true;
                    }

                    //chiudi cursors
                    if(cursor != null && !cursor.isClosed()) {
                        // The cursor is closed whether or not a row was found, before the task is
                        // started or the toast is shown.
                        cursor.close();
                    }
                }

                // ImportTask takes no arguments. It reads workoutId straight from the activity
                // when buildWorkouts runs.
                if(!planAlreadyImported) {
                    //esegui importazione workout
                    new ImportTask().execute();
                } else {
                    //notifica utente
                    AppUtils.showToast(AppWorkoutsActivity.this, getString(R.string.training_plan_already_imported),
                            Toast.LENGTH_LONG);
                }
            }
        });
    }

    @Override
    public void onResume() {
        Log.d(TAG, "on resume");

        super.onResume();
    }

    /**
     * Dismisses the dialog whenever the activity leaves the foreground. For ids below 100,
     * hideProgress also makes the import button visible again.
     */
    @Override
    public void onPause() {
        super.onPause();

        Log.d(TAG, "on pause");

        // A running ImportTask is not stopped here. Its onImportResult later calls hideProgress
        // again, which finds the field null and skips the dismissal.
        hideProgress();
    }

    /**
     * Importa un piano di allenamento
     * @param trainingPlanName nome piano di allenamento
     * @param details dettagli piano di allenamento
     * @return esito importazione
     */
    private boolean importPlan(String trainingPlanName, JSONArray details) {
        //crea piano di allenamento
        TrainingPlan trainingPlan = new TrainingPlan();

        //imposta nome piano di allenamento
        trainingPlan.setName(trainingPlanName);

        //crea contenitore training session
        List<TrainingSession> sessions = new ArrayList<TrainingSession>();

        // index walks the array. periodId numbers the periods from 1 and grows only when a period
        // is completed.
        int index = 0;
        // periodId is also used as the period's objId and, converted to a string, as its name. The
        // first period is therefore "1" with objId 1.
        int periodId = 1;

        // Each array entry becomes exactly one saved session, in array order. The method returns
        // false at once if any entry fails: a required key may be missing, a value may not be
        // readable as an int, or saveTraining may return null. Sessions saved for earlier entries
        // then stay in the database, and no plan row is inserted.
        while(index < details.length()) {
            // 1-based position of the entry, used in the session name. For example, for workout 1
            // index 0 gives BEG_LEV1_1 and index 4 gives BEG_LEV1_5.
            int sessionId = index+1;
            try {
                // index is advanced right after the entry is read and before it is parsed. Every
                // failure path returns from the method, so the loop never reads the same slot
                // twice.
                JSONObject objJson = details.getJSONObject(index);
                index++;

                // The first interval, at position 0 with objId 1, is the one every entry must
                // provide. RunMin must be present; its seconds and pace have defaults.
                TrainingInterval interval = new TrainingInterval();
                interval.setType(1);

                // When PaceMin is present, the interval gets rhythm 4 plus custom rhythm minutes
                // and seconds, with PaceSec defaulting to 0. Without PaceMin, rhythm 1 is set and
                // no custom values are stored. For example, {RunMin 2, PaceMin 7, PaceSec 15}
                // gives rhythm 4 with custom values 7 and 15 and a duration of 2 minutes 0
                // seconds.
                if(objJson.has("PaceMin")) {
                    interval.setRhythm(4);
                    interval.setCustomRhythmMinutes(objJson.getInt("PaceMin"));
                    if(objJson.has("PaceSec")) {
                        interval.setCustomRhythmSeconds(objJson.getInt("PaceSec"));
                    } else {
                        interval.setCustomRhythmSeconds(0);
                    }
                } else {
                    interval.setRhythm(1);
                }

                // RunSec defaults to 0. {RunMin 1, RunSec 30} gives 1 minute 30 seconds, and
                // {RunMin 20} gives 20 minutes 0 seconds.
                interval.setMinutes(objJson.getInt("RunMin"));
                if(objJson.has("RunSec")) {
                    interval.setSeconds(objJson.getInt("RunSec"));
                } else {
                    interval.setSeconds(0);
                }
                interval.setObjId(1);

                // addInterval takes the slot position explicitly. Positions 0 to 4 hold run, walk,
                // run1, walk1 and run2, and objIds 1 to 5 follow the same order.
                TrainingDetails sessionDetails = new TrainingDetails();
                sessionDetails.addInterval(interval, 0);

                //verifica se l'intervallo di camminata esiste
                if(objJson.has("WalkMin")) {
                    // Walk intervals always get rhythm 0 and never read a pace key. Their seconds
                    // default to 0 like those of runs.
                    interval = new TrainingInterval();
                    interval.setType(1);
                    interval.setRhythm(0);
                    interval.setMinutes(objJson.getInt("WalkMin"));
                    if(objJson.has("WalkSec")) {
                        interval.setSeconds(objJson.getInt("WalkSec"));
                    } else {
                        interval.setSeconds(0);
                    }
                    interval.setObjId(2);

                    //aggiungi intervallo camminata al dettaglio training
                    sessionDetails.addInterval(interval, 1);
                }

                // The optional second run reads the 1-suffixed keys with the same defaults as the
                // first run. Each block is checked on its own, so an entry with Run1Min but no
                // WalkMin would add intervals only at positions 0 and 2.
                if(objJson.has("Run1Min")) {
                    interval = new TrainingInterval();
                    interval.setType(1);

                    if(objJson.has("Pace1Min")) {
                        interval.setRhythm(4);
                        interval.setCustomRhythmMinutes(objJson.getInt("Pace1Min"));
                        if(objJson.has("Pace1Sec")) {
                            interval.setCustomRhythmSeconds(objJson.getInt("Pace1Sec"));
                        } else {
                            interval.setCustomRhythmSeconds(0);
                        }
                    } else {
                        interval.setRhythm(1);
                    }

                    interval.setMinutes(objJson.getInt("Run1Min"));
                    if(objJson.has("Run1Sec")) {
                        interval.setSeconds(objJson.getInt("Run1Sec"));
                    } else {
                        interval.setSeconds(0);
                    }
                    interval.setObjId(3);

                    //aggiungi intervallo corsa al dettaglio training
                    sessionDetails.addInterval(interval, 2);
                }

                // The second walk goes to position 3 with objId 4. It reads Walk1Min and,
                // optionally, Walk1Sec.
                if(objJson.has("Walk1Min")) {
                    interval = new TrainingInterval();
                    interval.setType(1);
                    interval.setRhythm(0);
                    interval.setMinutes(objJson.getInt("Walk1Min"));
                    if(objJson.has("Walk1Sec")) {
                        interval.setSeconds(objJson.getInt("Walk1Sec"));
                    } else {
                        interval.setSeconds(0);
                    }
                    interval.setObjId(4);

                    //aggiungi intervallo camminata al dettaglio training
                    sessionDetails.addInterval(interval, 3);
                }

                // The third run goes to position 4 with objId 5. It reads the 2-suffixed run and
                // pace keys with the same defaults as the other runs.
                if(objJson.has("Run2Min")) {
                    interval = new TrainingInterval();
                    interval.setType(1);

                    if(objJson.has("Pace2Min")) {
                        interval.setRhythm(4);
                        interval.setCustomRhythmMinutes(objJson.getInt("Pace2Min"));
                        if(objJson.has("Pace2Sec")) {
                            interval.setCustomRhythmSeconds(objJson.getInt("Pace2Sec"));
                        } else {
                            interval.setCustomRhythmSeconds(0);
                        }
                    } else {
                        interval.setRhythm(1);
                    }

                    interval.setMinutes(objJson.getInt("Run2Min"));
                    if(objJson.has("Run2Sec")) {
                        interval.setSeconds(objJson.getInt("Run2Sec"));
                    } else {
                        interval.setSeconds(0);
                    }
                    interval.setObjId(5);

                    //aggiungi intervallo corsa al dettaglio training
                    sessionDetails.addInterval(interval, 4);
                }

                //ottieni ripetizioni
                int repetitions = 1;
                // Repetitions defaults to 1 and is passed to setRepetitions only when it is above
                // 1. A value of 1, 0 or a negative number leaves the details with whatever value
                // TrainingDetails starts with.
                if(objJson.has("Repetitions")) {
                    repetitions = objJson.getInt("Repetitions");
                }

                if(repetitions > 1) {
                    sessionDetails.setRepetitions(repetitions);
                }

                // Warm-up and cool-down are set only for positive values; a missing key or 0
                // leaves them unset. The entries for workouts 4 to 7 put 5 for both, and those for
                // workouts 1 to 3 put neither.
                if(objJson.has("WarmUpTime")) {
                    int warmUpTime = objJson.getInt("WarmUpTime");
                    if(warmUpTime > 0) {
                        sessionDetails.setWarmUp(warmUpTime);
                    }
                }

                if(objJson.has("CoolDownTime")) {
                    int coolDownTime = objJson.getInt("CoolDownTime");
                    if(coolDownTime > 0) {
                        sessionDetails.setCoolDown(coolDownTime);
                    }
                }

                // The session name depends on the workout id and the entry's position.
                String trainingSessionName = "BEG_LEV"+workoutId+"_"+sessionId;

                // saveTraining looks rows up by this name, so importing the same workout again
                // updates the existing session rows instead of adding new ones. Workout 6 sessions
                // are named BEG_LEV6_1 and so on, even though their plan carries the level 1 name.
                TrainingSession session = saveTraining(trainingSessionName, sessionDetails);
                if(session != null) {
                    //aggiungi training session appena inserita
                    sessions.add(session);
                    // Every third saved session closes a period: sessions 1 to 3 form period "1",
                    // sessions 4 to 6 form period "2", and so on. The three sessions become days 1
                    // to 3, with week number 1 and three trainings per week. Sessions after the
                    // last full group would join no period. Every array built here has a length
                    // divisible by three (36, 21, 30, 30, 18, 24 and 18 for ids 1 to 7), so none
                    // are left over.
                    if(sessions.size() == 3) {
                        TrainingPeriod period = new TrainingPeriod();
                        period.setPeriodName(String.valueOf(periodId));
                        period.setWeekNumber(1);
                        period.setTrainingsPerWeek(3);
                        period.setObjId(periodId);
                        period.getDayAssociation().setDay1Session(sessions.get(0));
                        period.getDayAssociation().setDay2Session(sessions.get(1));
                        period.getDayAssociation().setDay3Session(sessions.get(2));
                        trainingPlan.addPeriod(period);

                        periodId++;

                        //crea nuovo contenitore training session
                        sessions = new ArrayList<TrainingSession>();
                    }
                } else {
                    return false;
                }

            } catch(Exception ex) {
                // Any exception ends the import with false after a warning is logged. This
                // includes a JSONException from a missing RunMin, which is the only required key.
                Log.w(TAG, "eccezione caricamento workout: "+ex.getMessage());
                return false;
            }
        }

        //prepara aggiornameto su db
        ContentResolver cr = AppWorkoutsActivity.this.getContentResolver();
        // This step is reached only after every entry produced a saved session. The plan row holds
        // the name, user_defined 0 (the value the click listener's duplicate check matches) and
        // the periods serialized by periodsToString.
        ContentValues values = new ContentValues();
        values.put("name", trainingPlanName);
        values.put("user_defined", 0);
        values.put("details", trainingPlan.periodsToString());

        //inserisci riga nel db
        cr.insert(RunGpsContentProvider.TRAININGS_URI, values);

        // true is returned once the insert has been issued.
        return true;
    }

    /**
     * Salva un programma di allenamento
     * @param name nome training
     * @param details dettagli training
     * @return training salvato
     */
    private TrainingSession saveTraining(String name, TrainingDetails details) {
        //definisci sessione di allenamento
        TrainingSession training = new TrainingSession();

        //imposta dettagli training
        training.setDetails(details);

        //imposta training come non personalizzato
        training.setUserDefined(0);

        //imposta nome training
        training.setPeriodName(name);

        //definisci contenuto resolver
        ContentResolver cr = AppWorkoutsActivity.this.getContentResolver();

        // -1 means no row has been found yet. Only an id above 0, from the query or from the
        // insert URI, counts as a real row.
        long trainingId = -1;

        //crea uri query
        Uri trainingSessionUri = RunGpsContentProvider.TRAINING_SESSIONS_URI;

        //definisci colonne su cui fare query
        String[] projection = {"_id"};

        //definisci selection e relativi argomenti per trovare training esistente
        String selection = "name=? AND user_defined=0";
        // Looks up a built-in session by its exact name. When more than one row matches,
        // moveToFirst takes whichever row the provider returns first, because sortOrder is null.
        String[] selectionArgs = {name};

        //definisci ordinamento
        String sortOrder = null;

        //inizializza risultato query
        Cursor cursor = null;

        //esegui query
        cursor = cr.query(trainingSessionUri, projection, selection, selectionArgs, sortOrder);

        // Only the first column of the projection, _id, is read.
        if(cursor != null && cursor.moveToFirst()) {
            //ottieni id del training esistente
            trainingId = cursor.getLong(0);

            Log.d(TAG, "trainingId ricavato: "+trainingId);
        } else {
            Log.d(TAG, "trainingId con nome: "+name+" non esiste nel db");
        }

        //chiudi cursore
        if(cursor != null && !cursor.isClosed()) {
            // The cursor is closed before any update or insert runs, whether or not a row was
            // found.
            cursor.close();
        }

        // The same values serve both the update and the insert. The details go in as the string
        // from toJsonString, so the stored row reflects the intervals, repetitions, warm-up and
        // cool-down set by importPlan.
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("user_defined", 0);
        values.put("details", details.toJsonString());

        // An existing row is updated in place by its _id, so the id stays the same. The session
        // returned below therefore points at the same row a previous import created.
        if(trainingId > 0) {
            //aggiorna riga su db
            cr.update(RunGpsContentProvider.TRAINING_SESSIONS_URI, values,
                    "_id="+trainingId, null);
        } else {
            //inserisci riga nel db
            Uri trainingUri = cr.insert(RunGpsContentProvider.TRAINING_SESSIONS_URI, values);

            //imposta id training
            trainingId = TrackerUtils.parseIdFromUri(trainingUri);
        }

        // Success depends only on the id. When the insert URI does not yield an id above 0, null
        // is returned and importPlan stops with false. After an update, the id found by the query
        // is used.
        if(trainingId > 0) {
            training.setElementId(trainingId);
        } else {
            return null;
        }

        return training;
    }

    /**
     * Dismisses the progress dialog and shows the import button for
     * workout ids below 100. It is safe to call repeatedly, because the field is cleared after the
     * first dismissal.
     */
    private void hideProgress() {
        //nascondi dialog avanzamento se presente
        try {
            // The null check lets onPageFinished, onPause, showProgress and onImportResult all
            // call this method, in any order, without a dialog being present.
            if(progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch(Exception ex) {
            Log.w(TAG, "eccezione dismiss progress dialog: "+ex.getMessage());
            // A failed dismiss still clears the field, so later calls do not try the same dialog
            // again.
            progressDialog = null;
        }

        // For ids of 100 or more, the button keeps the GONE visibility that onCreate gave it.
        if(workoutId < 100) {
            //mostra pulsante import
            Button importButton = (Button)findViewById(R.id.button_import);
            importButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows an indeterminate loading dialog. cancelable only decides whether setCancelable(true) is
     * called, and hideImportButton hides the import button first. The call to
     * hideProgress comes first so the old dialog is dismissed. Because that call can
     * also show the button, the hide step must follow it.
     */
    private void showProgress(boolean cancelable, boolean hideImportButton) {
        //nascondi eventuale dialog precedente
        hideProgress();

        //verifica se è necessario nascondere pulsante importa
        if(hideImportButton) {
            // The button is hidden after hideProgress has run, so the visibility that hideProgress
            // sets cannot undo it.
            Button importButton = (Button)findViewById(R.id.button_import);
            importButton.setVisibility(View.GONE);
        }

        //informa utente tramite dialog
        progressDialog = new ProgressDialog(
                AppWorkoutsActivity.this);
        progressDialog.setTitle(R.string.loading_title);
        progressDialog.setMessage(getString(R.string.loading_message));
        progressDialog.setIndeterminate(true);
        if(cancelable) {
            progressDialog.setCancelable(true);
        }
        // The new dialog is stored in the field before it is shown, so the next hideProgress, from
        // page load, pause or import result, can dismiss it.
        progressDialog.show();
    }

    /**
     * AsyncTask runs onPreExecute and onPostExecute on the main thread and doInBackground on a
     * worker thread. This inner class reaches workoutId, the views and the database helpers
     * through its reference to the enclosing activity.
     */
    private class ImportTask extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected void onPreExecute() {
            //disattiva pulsante importa
            Button importButton = (Button)findViewById(R.id.button_import);
            // The button is disabled before the dialog appears, so a second tap cannot start
            // another task before the result arrives. onImportResult enables it again on both
            // outcomes.
            importButton.setEnabled(false);

            //informa utente tramite dialog
            showProgress(true, false);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // All the content provider queries, updates and inserts in saveTraining and importPlan
            // run on this worker thread, through buildWorkouts.
            return buildWorkouts(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // This hand-off to onImportResult runs on the main thread, so the button, dialog and
            // toast can be touched there.
            onImportResult(result);
        }

        /**
         * Each id from 1 to 7 builds its own ordered entry list and passes it to importPlan with a
         * plan name. An entry's position in the array fixes its session number and its day within
         * a period. Any other id returns false, which onImportResult reports as an import error.
         */
        protected Boolean buildWorkouts(Void... params) {
            if(workoutId == 1) {
                //crea array dettagli training
                JSONArray details = new JSONArray();

                // Workout 1 has 36 entries, each a run and walk split repeated a set number of
                // times, which importPlan groups into 12 periods. For example, the first entry
                // {Repetitions 5, RunMin 1, WalkMin 1} becomes a 1-minute run at rhythm 1 followed
                // by a 1-minute walk, repeated 5 times.
                try {
                    //ripeti scomposizione 5 volte
                    JSONObject objJson = new JSONObject();
                    objJson.put("Repetitions", 5);
                    objJson.put("RunMin", 1);
                    objJson.put("WalkMin", 1);
                    details.put(objJson);
                    // Putting the same object twice adds two array slots that refer to it.
                    // importPlan reads each slot on its own, so this object yields both BEG_LEV1_1
                    // and BEG_LEV1_2.
                    details.put(objJson);

                    //ripeti scomposizione 7 volte
                    objJson = new JSONObject();
                    objJson.put("Repetitions", 7);
                    objJson.put("RunMin", 1);
                    objJson.put("WalkMin", 1);
                    // Entry 3, seven repetitions of 1 and 1, completes period "1". Period "2"
                    // starts with the next entry.
                    details.put(objJson);

                    //ripeti scomposizione 5 volte
                    objJson = new JSONObject();
                    objJson.put("Repetitions", 5);
                    objJson.put("RunMin", 2);
                    objJson.put("WalkMin", 1);
                    details.put(objJson);

                    //ripeti scomposizione 8 volte
                    objJson = new JSONObject();
                    objJson.put("Repetitions", 8);
                    objJson.put("RunMin", 2);
                    objJson.put("WalkMin", 1);
                    details.put(objJson);

                    //ripeti scomposizione 5 volte
                    objJson = new JSONObject();
                    objJson.put("Repetitions", 5);
                    objJson.put("RunMin", 3);
                    objJson.put("WalkMin", 1);
                    details.put(objJson);

                    //ripeti scomposizione 4 volte
                    objJson = new JSONObject();
                    objJson.put("Repetitions", 4);
                    objJson.put("RunMin", 3);
                    objJson.put("WalkMin", 1);
                    details.put(objJson);

                    //ripeti scomposizione 8 volte
                    objJson = new JSONObject();
                    objJson.put("Repetitions", 8);
                    objJson.put("RunMin", 2);
                    objJson.put("WalkMin", 1);
                    details.put(objJson);

                    //ripeti scomposizione 5 volte
                    objJson = new JSONObject();
                    objJson.put("Repetitions", 5);
                    objJson.put("RunMin", 3);
                    objJson.put("WalkMin", 1);
                    details.put(objJson);

                    //ripeti scomposizione 3 volte
                    objJson = new JSONObject();
                    objJson.put("Repetitions", 3);
                    objJson.put("RunMin", 5);
                    objJson.put("WalkMin", 2);
                    // From here on, several entries use a 2-minute walk. These are still one walk
                    // interval, with WalkSec defaulting to 0.
                    details.put(objJson);

                    //ripeti scomposizione 5 volte
                    objJson = new JSONObject();
                    objJson.put("Repetitions", 5);
                    objJson.put("RunMin", 3);
                    objJson.put("WalkMin", 1);
                    details.put(objJson);

                    //ripeti scomposizione 3 volte
                    objJson = new JSONObject();
                    objJson.put("Repetitions", 3);
                    objJson.put("RunMin", 5);
                    objJson.put("WalkMin", 2);
                    details.put(objJson);

                    //ripeti scomposizione 3 volte
                    objJson = new JSONObject();
                    objJson.put("Repetitions", 3);
                    objJson.put("RunMin", 6);
                    objJson.put("WalkMin", 2);
                    details.put(objJson);

                    //ripeti scomposizione 5 volte
                    objJson = new JSONObject();
                    objJson.put("Repetitions", 5);
                    objJson.put("RunMin", 4);
                    objJson.put("WalkMin", 1);
                    details.put(objJson);

                    //ripeti scomposizione 3 volte
                    objJson = new JSONObject();
                    objJson.put("Repetitions", 3);
                    objJson.put("RunMin", 6);
                    objJson.put("WalkMin", 2);
                    details.put(objJson);

                    //ripeti scomposizione 4 volte
                    objJson = new JSONObject();
                    objJson.put("Repetitions", 4);
                    objJson.put("RunMin", 6);
                    objJson.put("WalkMin", 2);
                    details.put(objJson);

                    //ripeti scomposizione 2 volte
                    objJson = new JSONObject();
                    objJson.put("Repetitions", 2);
                    objJson.put("RunMin", 8);
                    objJson.put("WalkMin", 2);
                    details.put(objJson);

                    //ripeti scomposizione 3 volte
                    objJson = new JSONObject();
                    objJson.put("Repetitions", 3);
                    objJson.put("RunMin", 7);
                    objJson.put("WalkMin", 2);
                    details.put(objJson);

                    //ripeti scomposizione 3 volte
                    objJson = new JSONObject();
                    objJson.put("Repetitions", 3);
                    objJson.put("RunMin", 8);
                    objJson.put("WalkMin", 2);
                    details.put(objJson);

                    //ripeti scomposizione 2 volte
                    objJson = new JSONObject();
                    objJson.put("Repetitions", 2);
                    objJson.put("RunMin", 10);
                    objJson.put("WalkMin", 3);
                    // This entry has the first 3-minute walk: two repetitions of a 10-minute run
                    // and a 3-minute walk.
                    details.put(objJson);

                    //ripeti scomposizione 3 volte
                    objJson = new JSONObject();
                    objJson.put("Repetitions", 3);
                    objJson.put("RunMin", 7);
                    objJson.put("WalkMin", 2);
                    details.put(objJson);

                    //ripeti scomposizione 3 volte
                    objJson = new JSONObject();
                    objJson.put("Repetitions", 3);
                    objJson.put("RunMin", 10);
                    objJson.put("WalkMin", 2);
                    details.put(objJson);

                    //ripeti scomposizione 2 volte
                    objJson = new JSONObject();
                    objJson.put("Repetitions", 2);
                    objJson.put("RunMin", 10);
                    objJson.put("WalkMin", 2);
                    details.put(objJson);

                    //ripeti scomposizione 3 volte
                    objJson = new JSONObject();
                    objJson.put("Repetitions", 3);
                    objJson.put("RunMin", 12);
                    objJson.put("WalkMin", 2);
                    details.put(objJson);

                    //ripeti scomposizione 2 volte
                    objJson = new JSONObject();
                    objJson.put("Repetitions", 2);
                    objJson.put("RunMin", 12);
                    objJson.put("WalkMin", 3);
                    details.put(objJson);

                    //ripeti scomposizione 2 volte
                    objJson = new JSONObject();
                    objJson.put("Repetitions", 2);
                    objJson.put("RunMin", 10);
                    objJson.put("WalkMin", 2);
                    details.put(objJson);

                    //ripeti scomposizione 2 volte
                    objJson = new JSONObject();
                    objJson.put("Repetitions", 2);
                    objJson.put("RunMin", 15);
                    objJson.put("WalkMin", 3);
                    details.put(objJson);

                    //ripeti scomposizione 1 volta
                    objJson = new JSONObject();
                    objJson.put("Repetitions", 1);
                    objJson.put("RunMin", 20);
                    // An entry without WalkMin yields a single run interval. Here it is 20 minutes
                    // with repetitions 1, which importPlan does not pass to setRepetitions.
                    details.put(objJson);

                    //ripeti scomposizione 2 volte
                    objJson = new JSONObject();
                    objJson.put("Repetitions", 2);
                    objJson.put("RunMin", 15);
                    objJson.put("WalkMin", 2);
                    details.put(objJson);

                    //ripeti scomposizione 1 volta
                    objJson = new JSONObject();
                    objJson.put("Repetitions", 1);
                    objJson.put("RunMin", 20);
                    details.put(objJson);

                    //ripeti scomposizione 1 volta
                    objJson = new JSONObject();
                    objJson.put("Repetitions", 1);
                    objJson.put("RunMin", 25);
                    details.put(objJson);

                    //ripeti scomposizione 2 volte
                    objJson = new JSONObject();
                    objJson.put("Repetitions", 2);
                    objJson.put("RunMin", 15);
                    objJson.put("WalkMin", 2);
                    details.put(objJson);

                    //ripeti scomposizione 1 volta
                    objJson = new JSONObject();
                    objJson.put("Repetitions", 1);
                    objJson.put("RunMin", 25);
                    details.put(objJson);

                    //ripeti scomposizione 1 volta
                    objJson = new JSONObject();
                    objJson.put("Repetitions", 1);
                    objJson.put("RunMin", 20);
                    details.put(objJson);

                    //ripeti scomposizione 1 volta
                    objJson = new JSONObject();
                    objJson.put("Repetitions", 1);
                    objJson.put("RunMin", 30);
                    details.put(objJson);

                    //ripeti scomposizione 1 volta
                    objJson = new JSONObject();
                    objJson.put("Repetitions", 1);
                    objJson.put("RunMin", 20);
                    // Entry 36 completes period "12", the last full group of three.
                    details.put(objJson);
                } catch(Exception ex) {
                    Log.w(TAG, "eccezione popolamento workout: "+ex.getMessage());
                    return false;
                }

                // The name passed here is the one the click listener checks. After a successful
                // import, later presses on id 1 or id 6 show the already-imported message instead.
                return importPlan(getString(R.string.workout_beginner_level1_name), details);
            } else if(workoutId == 2) {
                //crea array dettagli training
                JSONArray details = new JSONArray();

                // Workout 2 has 21 entries, each a single run with no walk and repetitions 1, so
                // every session holds one interval. 21 entries give 7 periods.
                try {
                    //ripeti scomposizione 1 volta
                    JSONObject objJson = new JSONObject();
                    objJson.put("Repetitions", 1);
                    objJson.put("RunMin", 30);
                    details.put(objJson);
                    // The two slots share one object, so period "1" starts with two identical
                    // 30-minute sessions, followed by the 40-minute one.
                    details.put(objJson);

                    //ripeti scomposizione 1 volta
                    objJson = new JSONObject();
                    objJson.put("Repetitions", 1);
                    objJson.put("RunMin", 40);
                    details.put(objJson);

                    //ripeti scomposizione 1 volta
                    objJson = new JSONObject();
                    objJson.put("Repetitions", 1);
                    objJson.put("RunMin", 30);
                    details.put(objJson);

                    //ripeti scomposizione 1 volta
                    objJson = new JSONObject();
                    objJson.put("Repetitions", 1);
                    objJson.put("RunMin", 40);
                    details.put(objJson);

                    //ripeti scomposizione 1 volta
                    objJson = new JSONObject();
                    objJson.put("Repetitions", 1);
                    objJson.put("RunMin", 45);
                    details.put(objJson);

                    //ripeti scomposizione 1 volta
                    objJson = new JSONObject();
                    objJson.put("Repetitions", 1);
                    objJson.put("RunMin", 30);
                    details.put(objJson);

                    //ripeti scomposizione 1 volta
                    objJson = new JSONObject();
                    objJson.put("Repetitions", 1);
                    objJson.put("RunMin", 45);
                    details.put(objJson);
                    // Entries 8 and 9 share one object, so period "3" is 45, 45 and 40 minutes.
                    details.put(objJson);

                    //ripeti scomposizione 1 volta
                    objJson = new JSONObject();
                    objJson.put("Repetitions", 1);
                    objJson.put("RunMin", 40);
                    details.put(objJson);

                    //ripeti scomposizione 1 volta
                    objJson = new JSONObject();
                    objJson.put("Repetitions", 1);
                    objJson.put("RunMin", 50);
                    details.put(objJson);
                    details.put(objJson);

                    //ripeti scomposizione 1 volta
                    objJson = new JSONObject();
                    objJson.put("Repetitions", 1);
                    objJson.put("RunMin", 40);
                    details.put(objJson);

                    //ripeti scomposizione 1 volta
                    objJson = new JSONObject();
                    objJson.put("Repetitions", 1);
                    objJson.put("RunMin", 50);
                    details.put(objJson);
                    details.put(objJson);

                    //ripeti scomposizione 1 volta
                    objJson = new JSONObject();
                    objJson.put("Repetitions", 1);
                    objJson.put("RunMin", 40);
                    details.put(objJson);

                    //ripeti scomposizione 1 volta
                    objJson = new JSONObject();
                    objJson.put("Repetitions", 1);
                    objJson.put("RunMin", 55);
                    details.put(objJson);
                    // Entries 17 and 18 share one object, so period "6" is 40, 55 and 55 minutes.
                    // The last period is 45, 55 and 60.
                    details.put(objJson);

                    //ripeti scomposizione 1 volta
                    objJson = new JSONObject();
                    objJson.put("Repetitions", 1);
                    objJson.put("RunMin", 45);
                    details.put(objJson);

                    //ripeti scomposizione 1 volta
                    objJson = new JSONObject();
                    objJson.put("Repetitions", 1);
                    objJson.put("RunMin", 55);
                    details.put(objJson);

                    //ripeti scomposizione 1 volta
                    objJson = new JSONObject();
                    objJson.put("Repetitions", 1);
                    objJson.put("RunMin", 60);
                    details.put(objJson);
                } catch (Exception ex) {
                    Log.w(TAG, "eccezione popolamento workout: "+ex.getMessage());
                    return false;
                }

                // Uses the level 2 name, the same one the click listener assigns to ids 2 and 7.
                return importPlan(getString(R.string.workout_beginner_level2_name), details);
            } else if(workoutId == 3) {
                //crea array dettagli training
                JSONArray details = new JSONArray();

                // Workout 3 has 30 entries in 10 periods. Up to the 25-minute runs, each object is
                // put three times, so each of those periods repeats one run and walk split on all
                // three days.
                try {
                    //ripeti scomposizione 9 volte
                    JSONObject objJson = new JSONObject();
                    objJson.put("Repetitions", 9);
                    objJson.put("RunMin", 1);
                    objJson.put("WalkMin", 2);
                    details.put(objJson);
                    details.put(objJson);
                    // Period "1" is three sessions of nine repetitions of a 1-minute run and a
                    // 2-minute walk.
                    details.put(objJson);

                    //ripeti scomposizione 6 volte
                    objJson = new JSONObject();
                    objJson.put("Repetitions", 6);
                    objJson.put("RunMin", 2);
                    objJson.put("WalkMin", 3);
                    details.put(objJson);

                    details.put(objJson);
                    details.put(objJson);

                    //ripeti scomposizione 5 volte
                    objJson = new JSONObject();
                    objJson.put("Repetitions", 5);
                    objJson.put("RunMin", 4);
                    objJson.put("WalkMin", 3);
                    details.put(objJson);

                    details.put(objJson);
                    details.put(objJson);

                    //ripeti scomposizione 5 volte
                    objJson = new JSONObject();
                    objJson.put("Repetitions", 5);
                    objJson.put("RunMin", 6);
                    objJson.put("WalkMin", 3);
                    details.put(objJson);

                    details.put(objJson);
                    details.put(objJson);

                    //ripeti scomposizione 4 volte
                    objJson = new JSONObject();
                    objJson.put("Repetitions", 4);
                    objJson.put("RunMin", 10);
                    objJson.put("WalkMin", 3);
                    details.put(objJson);

                    details.put(objJson);
                    details.put(objJson);

                    //ripeti scomposizione 3 volte
                    objJson = new JSONObject();
                    objJson.put("Repetitions", 3);
                    objJson.put("RunMin", 15);
                    objJson.put("WalkMin", 3);
                    details.put(objJson);

                    details.put(objJson);
                    details.put(objJson);

                    //ripeti scomposizione 2 volte
                    objJson = new JSONObject();
                    objJson.put("Repetitions", 2);
                    objJson.put("RunMin", 25);
                    objJson.put("WalkMin", 3);
                    // Entries 19 to 21 form period "7": two repetitions of a 25-minute run and a
                    // 3-minute walk.
                    details.put(objJson);

                    details.put(objJson);
                    details.put(objJson);

                    //ripeti scomposizione 1 volta
                    objJson = new JSONObject();
                    objJson.put("Repetitions", 1);
                    objJson.put("RunMin", 40);
                    // From here, most objects are put only twice, so the groups shift: period "8"
                    // is 40, 40, 45, period "9" is 45, 50, 50, and period "10" is 60 on all three
                    // days.
                    details.put(objJson);

                    details.put(objJson);

                    //ripeti scomposizione 1 volta
                    objJson = new JSONObject();
                    objJson.put("Repetitions", 1);
                    objJson.put("RunMin", 45);
                    details.put(objJson);

                    details.put(objJson);

                    //ripeti scomposizione 1 volta
                    objJson = new JSONObject();
                    objJson.put("Repetitions", 1);
                    objJson.put("RunMin", 50);
                    details.put(objJson);

                    details.put(objJson);

                    //ripeti scomposizione 1 volta
                    objJson = new JSONObject();
                    objJson.put("Repetitions", 1);
                    objJson.put("RunMin", 60);
                    details.put(objJson);

                    details.put(objJson);
                    // The third copy of the 60-minute run brings the count to 30, a multiple of
                    // three.
                    details.put(objJson);
                } catch (Exception ex) {
                    Log.w(TAG, "eccezione popolamento workout: "+ex.getMessage());
                    return false;
                }

                return importPlan(getString(R.string.workout_beginner_level3_name), details);
            } else if(workoutId == 4) {
                //determina unità di misura
                AppPreferences preferences = new AppPreferences(AppWorkoutsActivity.this);
                // The distance unit preference is read once, before any entry is built, and the
                // preferences object is released right after. distanceUnit 0 selects one set of
                // pace values, and any other value selects the other.
                preferences.loadDistanceUnit();
                int distanceUnit = preferences.getDistanceUnit();
                preferences.release();

                //crea array dettagli training
                JSONArray details = new JSONArray();

                // Workout 4 has 30 entries, each with a 5-minute warm-up and cool-down. The first
                // three groups have no pace keys, so their runs use rhythm 1. From the fourth
                // group on, every run carries PaceMin, with the exact values chosen by
                // distanceUnit.
                try {
                    //ripeti scomposizione 8 volte
                    JSONObject objJson = new JSONObject();
                    objJson.put("WarmUpTime", 5);
                    objJson.put("CoolDownTime", 5);
                    objJson.put("Repetitions", 8);
                    objJson.put("RunMin", 1);
                    objJson.put("WalkMin", 2);
                    details.put(objJson);
                    details.put(objJson);
                    details.put(objJson);

                    //ripeti scomposizione 7 volte
                    objJson = new JSONObject();
                    objJson.put("WarmUpTime", 5);
                    objJson.put("CoolDownTime", 5);
                    objJson.put("Repetitions", 7);
                    objJson.put("RunMin", 1);
                    objJson.put("RunSec", 30);
                    objJson.put("WalkMin", 1);
                    // RunSec and WalkSec add seconds to the minutes. This entry gives 1 minute 30
                    // seconds of running and 1 minute 30 seconds of walking, repeated 7 times.
                    objJson.put("WalkSec", 30);

                    details.put(objJson);
                    details.put(objJson);
                    details.put(objJson);

                    //ripeti scomposizione 5 volte
                    objJson = new JSONObject();
                    objJson.put("WarmUpTime", 5);
                    objJson.put("CoolDownTime", 5);
                    objJson.put("Repetitions", 5);
                    objJson.put("RunMin", 2);
                    objJson.put("WalkMin", 2);

                    details.put(objJson);
                    details.put(objJson);
                    details.put(objJson);

                    //ripeti scomposizione 2 volte
                    objJson = new JSONObject();
                    // This entry has two runs and two walks per repetition, filling positions 0 to
                    // 3. Each run gets its own custom pace.
                    objJson.put("WarmUpTime", 5);
                    objJson.put("CoolDownTime", 5);
                    objJson.put("Repetitions", 2);
                    objJson.put("RunMin", 2);
                    if(distanceUnit == 0) {
                        objJson.put("PaceMin", 7);
                        objJson.put("PaceSec", 15);
                    } else {
                        objJson.put("PaceMin", 11);
                        objJson.put("PaceSec", 40);
                    }
                    objJson.put("WalkMin", 2);
                    objJson.put("Run1Min", 3);
                    if(distanceUnit == 0) {
                        objJson.put("Pace1Min", 7);
                        objJson.put("Pace1Sec", 20);
                    } else {
                        objJson.put("Pace1Min", 11);
                        objJson.put("Pace1Sec", 50);
                    }

                    objJson.put("Walk1Min", 3);

                    details.put(objJson);
                    details.put(objJson);
                    details.put(objJson);

                    //ripeti scomposizione 2 volte
                    objJson = new JSONObject();
                    objJson.put("WarmUpTime", 5);
                    objJson.put("CoolDownTime", 5);
                    objJson.put("Repetitions", 2);
                    objJson.put("RunMin", 3);
                    if(distanceUnit == 0) {
                        // With distanceUnit 0 no PaceSec is put, so importPlan stores custom
                        // seconds 0 for this run, giving the values 7 and 0.
                        objJson.put("PaceMin", 7);
                    } else {
                        objJson.put("PaceMin", 11);
                        objJson.put("PaceSec", 15);
                    }

                    objJson.put("WalkMin", 1);
                    objJson.put("Run1Min", 5);
                    if(distanceUnit == 0) {
                        objJson.put("Pace1Min", 7);
                        objJson.put("Pace1Sec", 15);
                    } else {
                        objJson.put("Pace1Min", 11);
                        objJson.put("Pace1Sec", 40);
                    }

                    objJson.put("Walk1Min", 3);

                    details.put(objJson);
                    details.put(objJson);
                    details.put(objJson);

                    //ripeti scomposizione 4 volte
                    objJson = new JSONObject();
                    objJson.put("WarmUpTime", 5);
                    objJson.put("CoolDownTime", 5);
                    objJson.put("Repetitions", 4);
                    objJson.put("RunMin", 4);
                    if(distanceUnit == 0) {
                        objJson.put("PaceMin", 7);
                    } else {
                        objJson.put("PaceMin", 11);
                        objJson.put("PaceSec", 15);
                    }

                    objJson.put("WalkMin", 2);

                    // Objects from here to the 20-minute entry are put once each. Periods "6" and
                    // "7" therefore each hold three different sessions.
                    details.put(objJson);

                    //ripeti scomposizione 3 volte
                    objJson = new JSONObject();
                    objJson.put("WarmUpTime", 5);
                    objJson.put("CoolDownTime", 5);
                    objJson.put("Repetitions", 3);
                    objJson.put("RunMin", 6);
                    if(distanceUnit == 0) {
                        objJson.put("PaceMin", 7);
                    } else {
                        objJson.put("PaceMin", 11);
                        objJson.put("PaceSec", 15);
                    }

                    objJson.put("WalkMin", 2);

                    details.put(objJson);

                    //ripeti scomposizione 1 volta
                    objJson = new JSONObject();
                    objJson.put("WarmUpTime", 5);
                    objJson.put("CoolDownTime", 5);
                    objJson.put("Repetitions", 1);
                    // This entry has no WalkMin and repetitions 1: one 18-minute run with a pace,
                    // between the warm-up and the cool-down.
                    objJson.put("RunMin", 18);
                    if(distanceUnit == 0) {
                        objJson.put("PaceMin", 7);
                        objJson.put("PaceSec", 10);
                    } else {
                        objJson.put("PaceMin", 11);
                        objJson.put("PaceSec", 30);
                    }

                    details.put(objJson);

                    //ripeti scomposizione 2 volte
                    objJson = new JSONObject();
                    objJson.put("WarmUpTime", 5);
                    objJson.put("CoolDownTime", 5);
                    objJson.put("Repetitions", 2);
                    objJson.put("RunMin", 8);
                    if(distanceUnit == 0) {
                        objJson.put("PaceMin", 6);
                        objJson.put("PaceSec", 45);
                    } else {
                        objJson.put("PaceMin", 10);
                        objJson.put("PaceSec", 50);
                    }
                    objJson.put("WalkMin", 3);

                    // Entries 19, 20 and 21 (8-minute, 10-minute and 20-minute runs) form period
                    // "7".
                    details.put(objJson);

                    //ripeti scomposizione 2 volte
                    objJson = new JSONObject();
                    objJson.put("WarmUpTime", 5);
                    objJson.put("CoolDownTime", 5);
                    objJson.put("Repetitions", 2);
                    objJson.put("RunMin", 10);
                    if(distanceUnit == 0) {
                        objJson.put("PaceMin", 6);
                        objJson.put("PaceSec", 30);
                    } else {
                        objJson.put("PaceMin", 10);
                        objJson.put("PaceSec", 30);
                    }
                    objJson.put("WalkMin", 3);

                    details.put(objJson);


                    //ripeti scomposizione 1 volta
                    objJson = new JSONObject();
                    objJson.put("WarmUpTime", 5);
                    objJson.put("CoolDownTime", 5);
                    objJson.put("Repetitions", 1);
                    objJson.put("RunMin", 20);
                    if(distanceUnit == 0) {
                        objJson.put("PaceMin", 6);
                        objJson.put("PaceSec", 30);
                    } else {
                        objJson.put("PaceMin", 10);
                        objJson.put("PaceSec", 30);
                    }

                    details.put(objJson);

                    //ripeti scomposizione 1 volta
                    objJson = new JSONObject();
                    objJson.put("WarmUpTime", 5);
                    objJson.put("CoolDownTime", 5);
                    objJson.put("Repetitions", 1);
                    objJson.put("RunMin", 24);
                    if(distanceUnit == 0) {
                        objJson.put("PaceMin", 6);
                        objJson.put("PaceSec", 15);
                    } else {
                        objJson.put("PaceMin", 10);
                        // PaceSec 0 is put explicitly here, which importPlan handles the same way
                        // as a missing key.
                        objJson.put("PaceSec", 0);
                    }

                    details.put(objJson);
                    details.put(objJson);
                    details.put(objJson);

                    //ripeti scomposizione 1 volta
                    objJson = new JSONObject();
                    objJson.put("WarmUpTime", 5);
                    objJson.put("CoolDownTime", 5);
                    objJson.put("Repetitions", 1);
                    objJson.put("RunMin", 26);
                    if(distanceUnit == 0) {
                        objJson.put("PaceMin", 6);
                    } else {
                        objJson.put("PaceMin", 9);
                        objJson.put("PaceSec", 40);
                    }

                    details.put(objJson);
                    details.put(objJson);
                    details.put(objJson);

                    //ripeti scomposizione 1 volta
                    objJson = new JSONObject();
                    objJson.put("WarmUpTime", 5);
                    objJson.put("CoolDownTime", 5);
                    objJson.put("Repetitions", 1);
                    objJson.put("RunMin", 30);
                    if(distanceUnit == 0) {
                        objJson.put("PaceMin", 6);
                    } else {
                        objJson.put("PaceMin", 9);
                        objJson.put("PaceSec", 40);
                    }

                    details.put(objJson);
                    details.put(objJson);
                    // Entry 30 ends period "10": three sessions of a 30-minute run with a pace.
                    details.put(objJson);
                } catch (Exception ex) {
                    Log.w(TAG, "eccezione popolamento workout: "+ex.getMessage());
                    return false;
                }

                // Uses the level 4 name, the one the click listener assigns only to id 4.
                return importPlan(getString(R.string.workout_beginner_level4_name), details);
            } else if(workoutId == 5) {
                //determina unità di misura
                AppPreferences preferences = new AppPreferences(AppWorkoutsActivity.this);
                // Read the same way as for workout 4. Each pace below has one value pair for
                // distanceUnit 0 and another for every other value.
                preferences.loadDistanceUnit();
                int distanceUnit = preferences.getDistanceUnit();
                preferences.release();

                //crea array dettagli training
                JSONArray details = new JSONArray();

                // Workout 5 has 18 entries in six groups of three copies, so each period repeats
                // one session, and every entry has a 5-minute warm-up and cool-down. The first
                // five groups pair a paced run of 7 to 28 minutes with a 1-minute walk, while the
                // repetitions drop from 6 to 2.
                try {
                    //ripeti scomposizione 6 volte
                    JSONObject objJson = new JSONObject();
                    objJson.put("WarmUpTime", 5);
                    objJson.put("CoolDownTime", 5);
                    objJson.put("Repetitions", 6);
                    objJson.put("RunMin", 7);
                    objJson.put("WalkMin", 1);
                    if(distanceUnit == 0) {
                        objJson.put("PaceMin", 6);
                        objJson.put("PaceSec", 30);
                    } else {
                        objJson.put("PaceMin", 10);
                        objJson.put("PaceSec", 30);
                    }

                    details.put(objJson);
                    details.put(objJson);
                    details.put(objJson);

                    //ripeti scomposizione 5 volte
                    objJson = new JSONObject();
                    objJson.put("WarmUpTime", 5);
                    objJson.put("CoolDownTime", 5);
                    objJson.put("Repetitions", 5);
                    objJson.put("RunMin", 10);
                    objJson.put("WalkMin", 1);
                    if(distanceUnit == 0) {
                        objJson.put("PaceMin", 6);
                        objJson.put("PaceSec", 20);
                    } else {
                        objJson.put("PaceMin", 10);
                        objJson.put("PaceSec", 10);
                    }

                    details.put(objJson);
                    details.put(objJson);

                    // The third copy of the 10-minute entry completes period "2".
                    details.put(objJson);

                    //ripeti scomposizione 4 volte
                    objJson = new JSONObject();
                    objJson.put("WarmUpTime", 5);
                    objJson.put("CoolDownTime", 5);
                    objJson.put("Repetitions", 4);
                    objJson.put("RunMin", 14);
                    objJson.put("WalkMin", 1);
                    if(distanceUnit == 0) {
                        objJson.put("PaceMin", 6);
                        objJson.put("PaceSec", 15);
                    } else {
                        objJson.put("PaceMin", 10);
                        objJson.put("PaceSec", 0);
                    }

                    details.put(objJson);
                    details.put(objJson);
                    details.put(objJson);

                    //ripeti scomposizione 3 volte
                    objJson = new JSONObject();
                    objJson.put("WarmUpTime", 5);
                    objJson.put("CoolDownTime", 5);
                    objJson.put("Repetitions", 3);
                    objJson.put("RunMin", 20);
                    objJson.put("WalkMin", 1);
                    if(distanceUnit == 0) {
                        objJson.put("PaceMin", 6);
                        objJson.put("PaceSec", 15);
                    } else {
                        objJson.put("PaceMin", 10);
                        objJson.put("PaceSec", 0);
                    }

                    details.put(objJson);
                    details.put(objJson);
                    details.put(objJson);

                    //ripeti scomposizione 2 volte
                    objJson = new JSONObject();
                    objJson.put("WarmUpTime", 5);
                    objJson.put("CoolDownTime", 5);
                    objJson.put("Repetitions", 2);
                    objJson.put("RunMin", 28);
                    objJson.put("WalkMin", 1);
                    if(distanceUnit == 0) {
                        objJson.put("PaceMin", 6);
                    } else {
                        objJson.put("PaceMin", 9);
                        objJson.put("PaceSec", 40);
                    }

                    details.put(objJson);
                    details.put(objJson);
                    details.put(objJson);

                    //ripeti scomposizione 1 volta
                    objJson = new JSONObject();
                    objJson.put("WarmUpTime", 5);
                    objJson.put("CoolDownTime", 5);
                    objJson.put("Repetitions", 1);
                    // This group has no WalkMin, so its three sessions are each one 60-minute
                    // paced run with repetitions 1.
                    objJson.put("RunMin", 60);
                    if(distanceUnit == 0) {
                        objJson.put("PaceMin", 6);
                    } else {
                        objJson.put("PaceMin", 9);
                        objJson.put("PaceSec", 40);
                    }

                    details.put(objJson);
                    details.put(objJson);
                    details.put(objJson);
                } catch (Exception ex) {
                    Log.w(TAG, "eccezione popolamento workout: "+ex.getMessage());
                    return false;
                }

                // Uses the level 5 name, the one the click listener assigns only to id 5.
                return importPlan(getString(R.string.workout_beginner_level5_name), details);
            } else if(workoutId == 6) {
                //crea array dettagli training
                JSONArray details = new JSONArray();

                // Workout 6 has 24 entries in 8 periods. Every entry has a 5-minute warm-up and
                // cool-down, and no entry has a pace key, so all runs use rhythm 1.
                try {
                    //ripeti scomposizione 5 volte
                    JSONObject objJson = new JSONObject();
                    objJson.put("WarmUpTime", 5);
                    objJson.put("CoolDownTime", 5);
                    objJson.put("Repetitions", 5);
                    objJson.put("RunMin", 2);
                    objJson.put("WalkMin", 1);
                    details.put(objJson);
                    // There are two copies of this object and one of the next, so period "1" holds
                    // two sessions with 2-minute runs and one with 3-minute runs.
                    details.put(objJson);

                    //ripeti scomposizione 4 volte
                    objJson = new JSONObject();
                    objJson.put("WarmUpTime", 5);
                    objJson.put("CoolDownTime", 5);
                    objJson.put("Repetitions", 4);
                    objJson.put("RunMin", 3);
                    objJson.put("WalkMin", 1);
                    details.put(objJson);

                    //ripeti scomposizione 4 volte
                    objJson = new JSONObject();
                    objJson.put("WarmUpTime", 5);
                    objJson.put("CoolDownTime", 5);
                    objJson.put("Repetitions", 4);
                    objJson.put("RunMin", 4);
                    objJson.put("WalkMin", 1);
                    details.put(objJson);
                    details.put(objJson);
                    details.put(objJson);

                    //ripeti scomposizione 4 volte
                    objJson = new JSONObject();
                    objJson.put("WarmUpTime", 5);
                    objJson.put("CoolDownTime", 5);
                    objJson.put("Repetitions", 4);
                    objJson.put("RunMin", 5);
                    objJson.put("WalkMin", 1);
                    details.put(objJson);
                    details.put(objJson);
                    details.put(objJson);

                    //ripeti scomposizione 2 volte
                    objJson = new JSONObject();
                    objJson.put("WarmUpTime", 5);
                    objJson.put("CoolDownTime", 5);
                    objJson.put("Repetitions", 2);
                    objJson.put("RunMin", 10);
                    objJson.put("WalkMin", 2);
                    details.put(objJson);
                    details.put(objJson);
                    details.put(objJson);

                    // No Repetitions key from here on, so importPlan keeps its default of 1 and
                    // skips setRepetitions. These entries run, walk, then run again: 15, 2 and 10
                    // minutes at positions 0, 1 and 2.
                    objJson = new JSONObject();
                    objJson.put("WarmUpTime", 5);
                    objJson.put("CoolDownTime", 5);
                    objJson.put("RunMin", 15);
                    objJson.put("WalkMin", 2);
                    objJson.put("Run1Min", 10);
                    details.put(objJson);
                    details.put(objJson);
                    details.put(objJson);

                    objJson = new JSONObject();
                    objJson.put("WarmUpTime", 5);
                    objJson.put("CoolDownTime", 5);
                    objJson.put("RunMin", 20);
                    objJson.put("WalkMin", 2);
                    objJson.put("Run1Min", 10);
                    details.put(objJson);
                    details.put(objJson);
                    details.put(objJson);

                    objJson = new JSONObject();
                    objJson.put("WarmUpTime", 5);
                    objJson.put("CoolDownTime", 5);
                    objJson.put("RunMin", 25);
                    objJson.put("WalkMin", 2);
                    objJson.put("Run1Min", 5);
                    details.put(objJson);
                    details.put(objJson);
                    details.put(objJson);

                    // The last period is three copies of a single 30-minute run with warm-up and
                    // cool-down.
                    objJson = new JSONObject();
                    objJson.put("WarmUpTime", 5);
                    objJson.put("CoolDownTime", 5);
                    objJson.put("RunMin", 30);
                    details.put(objJson);
                    details.put(objJson);
                    details.put(objJson);
                } catch (Exception ex) {
                    Log.w(TAG, "eccezione popolamento workout: "+ex.getMessage());
                    return false;
                }

                // Passes the level 1 name, matching the click listener's mapping of ids 1 and 6.
                return importPlan(getString(R.string.workout_beginner_level1_name), details);
            } else if(workoutId == 7) {
                //crea array dettagli training
                JSONArray details = new JSONArray();

                // Workout 7 has 18 entries in six groups of three copies, each with a 5-minute
                // warm-up and cool-down and no Repetitions or pace key. The first five groups are
                // run, walk, run splits, and the last is a single 60-minute run.
                try {
                    JSONObject objJson = new JSONObject();
                    objJson.put("WarmUpTime", 5);
                    objJson.put("CoolDownTime", 5);
                    objJson.put("RunMin", 30);
                    objJson.put("WalkMin", 3);
                    // Positions 0, 1 and 2 get a 30-minute run, a 3-minute walk and a 10-minute
                    // run.
                    objJson.put("Run1Min", 10);
                    details.put(objJson);
                    details.put(objJson);
                    details.put(objJson);

                    objJson = new JSONObject();
                    objJson.put("WarmUpTime", 5);
                    objJson.put("CoolDownTime", 5);
                    objJson.put("RunMin", 35);
                    objJson.put("WalkMin", 3);
                    objJson.put("Run1Min", 10);
                    details.put(objJson);
                    details.put(objJson);
                    details.put(objJson);

                    objJson = new JSONObject();
                    objJson.put("WarmUpTime", 5);
                    objJson.put("CoolDownTime", 5);
                    objJson.put("RunMin", 40);
                    objJson.put("WalkMin", 2);
                    objJson.put("Run1Min", 10);
                    details.put(objJson);
                    details.put(objJson);
                    details.put(objJson);

                    objJson = new JSONObject();
                    objJson.put("WarmUpTime", 5);
                    objJson.put("CoolDownTime", 5);
                    objJson.put("RunMin", 40);
                    objJson.put("WalkMin", 2);
                    objJson.put("Run1Min", 15);
                    details.put(objJson);
                    details.put(objJson);
                    details.put(objJson);

                    objJson = new JSONObject();
                    objJson.put("WarmUpTime", 5);
                    objJson.put("CoolDownTime", 5);
                    objJson.put("RunMin", 40);
                    objJson.put("WalkMin", 2);
                    objJson.put("Run1Min", 20);
                    details.put(objJson);
                    details.put(objJson);
                    details.put(objJson);

                    objJson = new JSONObject();
                    objJson.put("WarmUpTime", 5);
                    objJson.put("CoolDownTime", 5);
                    // Without WalkMin or Run1Min, these three sessions each hold only a 60-minute
                    // run.
                    objJson.put("RunMin", 60);
                    details.put(objJson);
                    details.put(objJson);
                    details.put(objJson);
                } catch (Exception ex) {
                    Log.w(TAG, "eccezione popolamento workout: "+ex.getMessage());
                    return false;
                }

                // Uses the level 2 name, matching the click listener's mapping of ids 2 and 7.
                return importPlan(getString(R.string.workout_beginner_level2_name), details);
            }

            // Reached only for ids without a built-in plan. The false result is shown as an import
            // error.
            return false;
        }

        /**
         * Runs on the main thread after doInBackground. On both outcomes the button is enabled
         * again and the dialog hidden. Success closes the activity; failure leaves it open, and a
         * retry updates any sessions already saved under the same names instead of adding new
         * ones.
         */
        protected void onImportResult(Boolean result) {
            try {
                //riabilita pulsante importa
                Button importButton = (Button)findViewById(R.id.button_import);
                importButton.setEnabled(true);

                //nascondi dialog avanzamento
                hideProgress();

                // result is never null, because buildWorkouts always returns a boolean literal or
                // importPlan's result, so unboxing here cannot fail.
                if(result) {
                    //notifica utente
                    AppUtils.showToast(AppWorkoutsActivity.this,
                            getString(R.string.import_training_plan_ok), Toast.LENGTH_SHORT);

                    //chiudi activity
                    finish();
                } else {
                    //notifica utente
                    AppUtils.showToast(AppWorkoutsActivity.this,
                            getString(R.string.import_training_plan_error), Toast.LENGTH_LONG);
                }
            } catch(Exception ex) {
                // Any exception in these steps is only logged, and the task has no other error
                // path.
                Log.w(TAG, "impossibile eseguire post execute activities: "+ex.getMessage());
            }
        }
    }
}
