/*
 * Exposes the app's SQLite database through an Android ContentProvider. A static UriMatcher turns
 * each incoming content URI into an integer code, and the switches in query, insert, update,
 * delete and getType map that code to a table name or MIME string. The nested DatabaseHelper is a
 * process-wide singleton: it builds the version 9 schema on first open and brings older files
 * forward by replaying the later schema steps in order. onCreate must find a storage path before
 * query, insert, update or delete can reach the database, since they all go through the shared
 * databaseHelper field. Successful inserts and every returning delete or update notify observers
 * of the URI, failures are reported through a local broadcast, and call() adds vacuum, cleanup of
 * unreferenced executed plans and a file backup.
 */
package it.brivira.rungpstracker;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import it.brivira.rungpstracker.model.TrackerUtils;
import it.brivira.rungpstracker.utils.AppUtils;

import java.io.File;

/**
 * The data methods call, insert, delete, query and update are synchronized on the provider
 * instance, so only one of them runs at a time in this instance. The Cursor that query returns is
 * read by the caller after the lock is released.
 */
public class RunGpsContentProvider extends ContentProvider {


    /**
     * Base URIs for the fourteen registered paths. Appending '/' and a numeric row id gives the
     * single-row form for every one except CALL_URI. query and getType accept that form, but
     * insert, update and delete reject it with IllegalArgumentException.
     */
    public static final Uri ACTIVITIES_URI = Uri.parse("content://it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider/activities");
    public static final Uri POSITIONS_URI = Uri.parse("content://it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider/positions");
    public static final Uri TRAININGS_URI = Uri.parse("content://it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider/trainings");
    public static final Uri EXECUTED_TRAININGS_URI = Uri.parse("content://it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider/executed_trainings");
    public static final Uri TRAINING_SESSIONS_URI = Uri.parse("content://it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider/training_sessions");
    public static final Uri EXTRA_SETTINGS_URI = Uri.parse("content://it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider/extra_settings");
    public static final Uri EQUIPMENTS_URI = Uri.parse("content://it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider/equipments");
    public static final Uri TARGETS_URI = Uri.parse("content://it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider/targets");
    public static final Uri SETTINGS_PROFILES_URI = Uri.parse("content://it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider/settings_profiles");
    /**
     * Registered with the matcher and known to getType, but query, insert, update and delete have
     * no case for its code, so they throw IllegalArgumentException for it. The custom operations
     * are reached through call(String, String, Bundle) instead.
     */
    public static final Uri CALL_URI = Uri.parse("content://it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider/call");
    public static final Uri POINTS_URI = Uri.parse("content://it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider/points");
    public static final Uri TRACKS_URI = Uri.parse("content://it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider/tracks");
    public static final Uri OFFLINE_MAPS_URI = Uri.parse("content://it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider/offline_maps");
    public static final Uri RUNNING_DATA_URI = Uri.parse("content://it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider/running_data");

    // The same URIs under the names the list screens use.
    public static final Uri CONTENT_URI = ACTIVITIES_URI;
    public static final Uri EXECUTED_PLANS_CONTENT_URI = EXECUTED_TRAININGS_URI;
    public static final Uri TRAINING_PLAN_URI = TRAININGS_URI;

    /**
     * Set in onCreate and left null when no storage path is found. In that case
     * getWritableDatabase throws NullPointerException. The catch blocks in query, insert, update,
     * delete and call turn it into the error broadcast and a null or 0 result.
     */
    private DatabaseHelper databaseHelper;
    /**
     * Maps authority plus path to the *_URI_INDICAOR codes. match returns UriMatcher.NO_MATCH (-1)
     * for anything unregistered, and that value falls into the default branches that throw.
     */
    private static final UriMatcher URI_MATCHER;
    private static final String TAG = RunGpsContentProvider.class.getName();

    /**
     * Used only as switch labels, so the values just need to be distinct. For each table the
     * single-row code is the collection code plus one, for example 1 and 2 for activities. Call
     * (11) has no single-row form.
     */
    private static final int TRAININGS_URI_INDICAOR = 5;
    private static final int TRAININGS_ID_URI_INDICAOR = 6;
    private static final int ACTIVITIES_URI_INDICAOR = 1;
    private static final int ACTIVITIES_ID_URI_INDICAOR = 2;
    private static final int POSITIONS_URI_INDICAOR = 3;
    private static final int POSITIONS_ID_URI_INDICAOR = 4;
    private static final int TRAINING_SESSIONS_URI_INDICAOR = 7;
    private static final int TRAINING_SESSIONS_ID_URI_INDICAOR = 8;
    private static final int EXECUTED_TRAINING_URI_INDICAOR = 9;
    private static final int EXECUTED_TRAINING_ID_URI_INDICAOR = 10;
    private static final int CALL_URI_INDICAOR = 11;
    private static final int EXTRA_SETTINGS_URI_INDICAOR = 12;
    private static final int EXTRA_SETTINGS_ID_URI_INDICAOR = 13;
    private static final int EQUIPMENTS_URI_INDICAOR = 14;
    private static final int EQUIPMENTS_ID_URI_INDICAOR = 15;
    private static final int TARGETS_URI_INDICAOR = 16;
    private static final int TARGETS_ID_URI_INDICAOR = 17;
    private static final int SETTINGS_PROFILES_URI_INDICAOR = 18;
    private static final int SETTINGS_PROFILES_ID_URI_INDICAOR = 19;
    private static final int TRACKS_URI_INDICAOR = 20;
    private static final int TRACKS_ID_URI_INDICAOR = 21;
    private static final int OFFLINE_MAPS_URI_INDICAOR = 22;
    private static final int OFFLINE_MAPS_ID_URI_INDICAOR = 23;
    private static final int POINTS_URI_INDICAOR = 24;
    private static final int POINTS_ID_URI_INDICAOR = 25;
    private static final int RUNNING_DATA_URI_INDICAOR = 26;
    private static final int RUNNING_DATA_ID_URI_INDICAOR = 27;

    /**
     * Strings returned by getType. A table's collection URI and its single-row URI get the same
     * string.
     */
    private static final String TRAININGS_MIME_TYPE = "vnd.android.cursor.item/vnd.brivira.rungpstracker.training";
    private static final String ACTIVITIES_MIME_TYPE = "vnd.android.cursor.item/vnd.brivira.rungpstracker.activity";
    private static final String POSITIONS_MIME_TYPE = "vnd.android.cursor.item/vnd.brivira.rungpstracker.position";
    private static final String TRAINING_SESSIONS_MIME_TYPE = "vnd.android.cursor.item/vnd.brivira.rungpstracker.trainingsession";
    private static final String EXECUTED_TRAINING_MIME_TYPE = "vnd.android.cursor.item/vnd.brivira.rungpstracker.executedtraining";
    private static final String EXTRA_SETTINGS_MIME_TYPE = "vnd.android.cursor.item/vnd.brivira.rungpstracker.extrasetting";
    private static final String EQUIPMENTS_MIME_TYPE = "vnd.android.cursor.item/vnd.brivira.rungpstracker.equipment";
    private static final String TARGETS_MIME_TYPE = "vnd.android.cursor.item/vnd.brivira.rungpstracker.target";
    private static final String SETTINGS_PROFILES_MIME_TYPE = "vnd.android.cursor.item/vnd.brivira.rungpstracker.settings_profiles";
    private static final String CALL_MIME_TYPE = "vnd.android.cursor.item/vnd.brivira.rungpstracker.call";
    private static final String TRACKS_MIME_TYPE = "vnd.android.cursor.item/vnd.brivira.rungpstracker.track";
    private static final String OFFLINE_MAP_MIME_TYPE = "vnd.android.cursor.item/vnd.brivira.rungpstracker.offline_map";
    private static final String POINTS_MIME_TYPE = "vnd.android.cursor.item/vnd.brivira.rungpstracker.points";
    private static final String RUNNING_DATA_MIME_TYPE = "vnd.android.cursor.item/vnd.brivira.rungpstracker.running_data";



    static {

        // NO_MATCH as the root code means an unregistered path matches -1. In the patterns, '#'
        // matches a segment made only of digits. So 'activities/12' yields
        // ACTIVITIES_ID_URI_INDICAOR and 'activities/abc' yields no match. query relies on this
        // when it puts that segment into its WHERE clause.
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI("it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider", "activities", ACTIVITIES_URI_INDICAOR);
        URI_MATCHER.addURI("it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider", "activities/#", ACTIVITIES_ID_URI_INDICAOR);
        URI_MATCHER.addURI("it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider", "trainings", TRAININGS_URI_INDICAOR);
        URI_MATCHER.addURI("it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider", "trainings/#", TRAININGS_ID_URI_INDICAOR);
        URI_MATCHER.addURI("it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider", "positions", POSITIONS_URI_INDICAOR);
        URI_MATCHER.addURI("it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider", "positions/#", POSITIONS_ID_URI_INDICAOR);
        URI_MATCHER.addURI("it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider", "training_sessions", TRAINING_SESSIONS_URI_INDICAOR);
        URI_MATCHER.addURI("it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider", "training_sessions/#", TRAINING_SESSIONS_ID_URI_INDICAOR);
        URI_MATCHER.addURI("it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider", "executed_trainings", EXECUTED_TRAINING_URI_INDICAOR);
        URI_MATCHER.addURI("it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider", "executed_trainings/#", EXECUTED_TRAINING_ID_URI_INDICAOR);
        // The only path without a '#' companion, so a URI such as 'call/3' does not match.
        URI_MATCHER.addURI("it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider", "call", CALL_URI_INDICAOR);
        URI_MATCHER.addURI("it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider", "extra_settings", EXTRA_SETTINGS_URI_INDICAOR);
        URI_MATCHER.addURI("it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider", "extra_settings/#", EXTRA_SETTINGS_ID_URI_INDICAOR);
        URI_MATCHER.addURI("it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider", "equipments", EQUIPMENTS_URI_INDICAOR);
        URI_MATCHER.addURI("it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider", "equipments/#", EQUIPMENTS_ID_URI_INDICAOR);
        URI_MATCHER.addURI("it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider", "targets", TARGETS_URI_INDICAOR);
        URI_MATCHER.addURI("it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider", "targets/#", TARGETS_ID_URI_INDICAOR);
        URI_MATCHER.addURI("it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider", "settings_profiles", SETTINGS_PROFILES_URI_INDICAOR);
        URI_MATCHER.addURI("it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider", "settings_profiles/#", SETTINGS_PROFILES_ID_URI_INDICAOR);
        URI_MATCHER.addURI("it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider", "tracks", TRACKS_URI_INDICAOR);
        URI_MATCHER.addURI("it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider", "tracks/#", TRACKS_ID_URI_INDICAOR);
        URI_MATCHER.addURI("it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider", "offline_maps", OFFLINE_MAPS_URI_INDICAOR);
        URI_MATCHER.addURI("it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider", "offline_maps/#", OFFLINE_MAPS_ID_URI_INDICAOR);
        URI_MATCHER.addURI("it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider", "points", POINTS_URI_INDICAOR);
        URI_MATCHER.addURI("it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider", "points/#", POINTS_ID_URI_INDICAOR);
        URI_MATCHER.addURI("it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider", "running_data", RUNNING_DATA_URI_INDICAOR);
        URI_MATCHER.addURI("it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider", "running_data/#", RUNNING_DATA_ID_URI_INDICAOR);


    }


    /**
     * SQLiteOpenHelper that owns the single database file and is created once per process through
     * getInstance. Its onCreate and onUpgrade define the schema, and the table and column names
     * hard-coded in the provider's switches must agree with it.
     */
    protected static final class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Process-wide instance, guarded by the class lock in getInstance so that two concurrent
         * first calls can't build two helpers on the same file.
         */
        private static DatabaseHelper instance = null;

        private DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        /**
         * Creates the helper on the first call and returns the same object afterwards. name,
         * factory and version are used only on that first call, so a later call with a different
         * path still gets the helper for the first path. The application context is stored instead
         * of the caller's, so the static reference does not keep a shorter-lived context alive.
         */
        public static synchronized DatabaseHelper getInstance(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            if (instance == null) {
                instance = new DatabaseHelper(context.getApplicationContext(), name, factory, version);
            }
            return instance;
        }

        /**
         * Runs when the file has no schema yet. It creates the original version 1 tables and
         * indexes, then applies each later step in the same order onUpgrade uses, so a fresh
         * install ends with the same layout as an upgraded file. SQLiteOpenHelper runs this inside
         * a transaction. If any statement throws, the whole schema is rolled back, the stored
         * version stays 0, and the next open runs onCreate again.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {

            // dati activities
            Log.d(TAG, "Eseguo script creazione DATABASE ACTIVITIES: CREATE TABLE activities ( _id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER NOT NULL, start_datetime INTEGER NOT NULL, start_monotonic_time INTEGER NOT NULL, duration INTEGER NOT NULL, calories INTEGER NOT NULL, is_ended INTEGER NOT NULL, training_session_name TEXT, training_session_details TEXT, executed_training_id INTEGER, extra_datas TEXT, distance INTEGER NOT NULL ); ");
            // Version 1 activities table. is_indoor and steps are added later by ALTER TABLE, so
            // they sit after distance in column order and are nullable.
            db.execSQL("CREATE TABLE activities ( _id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER NOT NULL, start_datetime INTEGER NOT NULL, start_monotonic_time INTEGER NOT NULL, duration INTEGER NOT NULL, calories INTEGER NOT NULL, is_ended INTEGER NOT NULL, training_session_name TEXT, training_session_details TEXT, executed_training_id INTEGER, extra_datas TEXT, distance INTEGER NOT NULL ); ");

            // aggiungo la tabella position
            Log.d(TAG, "Eseguo script creazione DATABASE POSITIONS: CREATE TABLE positions ( _id INTEGER PRIMARY KEY AUTOINCREMENT, activity_id INTEGER NOT NULL, datetime INTEGER NOT NULL, latitude TEXT NOT NULL, longitude TEXT NOT NULL, altitude TEXT NOT NULL, bearing TEXT NOT NULL, accuracy TEXT NOT NULL, gps_speed TEXT NOT NULL, calories INTEGER, distance INTEGER, average_speed TEXT, actual_speed TEXT, heartbeat INTEGER );");
            // Positions of an activity, linked by activity_id. Coordinates, bearing, accuracy and
            // speeds are TEXT. steps and cadence are appended later by addStepsColumns and
            // addCadenceColumn.
            db.execSQL("CREATE TABLE positions ( _id INTEGER PRIMARY KEY AUTOINCREMENT, activity_id INTEGER NOT NULL, datetime INTEGER NOT NULL, latitude TEXT NOT NULL, longitude TEXT NOT NULL, altitude TEXT NOT NULL, bearing TEXT NOT NULL, accuracy TEXT NOT NULL, gps_speed TEXT NOT NULL, calories INTEGER, distance INTEGER, average_speed TEXT, actual_speed TEXT, heartbeat INTEGER );");

            // aggiungo la tabella allenamenti
            Log.d(TAG, "Eseguo script creazione DATABASE TRAININGS: CREATE TABLE training_plans ( _id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, user_defined INTEGER NOT NULL, notes TEXT, details TEXT NOT NULL );");
            // Table behind TRAININGS_URI and its alias TRAINING_PLAN_URI: the URI path is
            // 'trainings' but the table is training_plans.
            db.execSQL("CREATE TABLE training_plans ( _id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, user_defined INTEGER NOT NULL, notes TEXT, details TEXT NOT NULL );");

            // aggiungo la tabella sessioni allenamento
            Log.d(TAG, "Eseguo script creazione DATABASE TRAINING SESSIONS: CREATE TABLE training_sessions ( _id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, user_defined INTEGER NOT NULL, notes TEXT, details TEXT NOT NULL );");
            db.execSQL("CREATE TABLE training_sessions ( _id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, user_defined INTEGER NOT NULL, notes TEXT, details TEXT NOT NULL );");

            // aggiungo la tabella sessioni allenamento eseguiti
            Log.d(TAG, "Eseguo script creazione DATABASE EXECUTED TRAINING: CREATE TABLE executed_training_plans ( _id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, training_id  INTEGER NOT NULL, session_number  INTEGER NOT NULL, is_ended  INTEGER NOT NULL, start_date  INTEGER NOT NULL, end_date  INTEGER NOT NULL, notes TEXT, details TEXT NOT NULL );");
            // Table behind the executed_trainings path. activities.executed_training_id holds its
            // _id, and the CLEAN_EXECUTED_TRAININGS call uses that link to find rows no activity
            // refers to.
            db.execSQL("CREATE TABLE executed_training_plans ( _id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, training_id  INTEGER NOT NULL, session_number  INTEGER NOT NULL, is_ended  INTEGER NOT NULL, start_date  INTEGER NOT NULL, end_date  INTEGER NOT NULL, notes TEXT, details TEXT NOT NULL );");

            //aggiungo la tabella impostazioni extra
            Log.d(TAG, "Eseguo script creazione DATABASE EXTRA_SETTINGS: CREATE TABLE extra_settings ( _id INTEGER PRIMARY KEY AUTOINCREMENT, settings TEXT );");
            db.execSQL("CREATE TABLE extra_settings ( _id INTEGER PRIMARY KEY AUTOINCREMENT, settings TEXT );");


            //aggiungo indexes
            String[] indexesQueries = "CREATE INDEX activity_type_idx ON activities (type); CREATE INDEX activity_start_datetime_idx ON activities (start_datetime); CREATE INDEX activity_executed_training_id_idx ON activities (executed_training_id); CREATE INDEX activity_is_ended_idx ON activities (is_ended); ".split(";");
            // Splitting on ';' gives one statement per element. For 'A; B; ' the array is ['A', '
            // B', ' ']. Trimming turns the last element into '', and the isEmpty check skips it so
            // execSQL is never handed an empty statement. Each index needs its own execSQL call
            // because that method runs a single SQL statement.
            for (int u = 0; u < indexesQueries.length; u++) {
                String query = indexesQueries[u].trim();
                if (!TextUtils.isEmpty(query)) {
                    Log.d(TAG, "creo indice activity: " + query);
                    db.execSQL(query);
                }
            }
            // Same split-and-skip loop, for a string holding one statement: it yields 'CREATE
            // INDEX …' and a blank element that is skipped.
            indexesQueries = "CREATE INDEX positions_activity_id_idx ON positions (activity_id); ".split(";");
            for (int u = 0; u < indexesQueries.length; u++) {
                String query = indexesQueries[u].trim();
                if (!TextUtils.isEmpty(query)) {
                    Log.d(TAG, "creo indice position: " + query);
                    db.execSQL(query);
                }
            }
            // Two indexes on executed_training_plans: is_ended and training_id, the column that
            // links a run of a plan to its training_plans row.
            indexesQueries = "CREATE INDEX executed_training_is_ended_idx ON executed_training_plans (is_ended); CREATE INDEX executed_training_training_id_idx ON executed_training_plans (training_id); ".split(";");
            for (int u = 0; u < indexesQueries.length; u++) {
                String query = indexesQueries[u].trim();
                if (!TextUtils.isEmpty(query)) {
                    Log.d(TAG, "creo indice executed trainings: " + query);
                    db.execSQL(query);
                }
            }

            // Later schema steps, in the order onUpgrade applies them. The order matters:
            // addIndoorAndEquipments indexes training_sessions and training_plans, which must
            // already exist. addStepsColumns and addCaloriesColumn alter targets, so createTargets
            // must run before them.
            addIndoorAndEquipments(db);
            createTargets(db);
            createSettingsProfiles(db);
            addStepsColumns(db);
            createGeopointsAndTracks(db);
            addCadenceColumn(db);
            addCaloriesColumn(db);
            createRunningActivity(db);

        }

        /**
         * Each branch starts at the step that follows the stored version and runs every later step
         * to the end of the chain, so the result matches what onCreate builds. For example,
         * oldVersion 5 runs createGeopointsAndTracks, addCadenceColumn, addCaloriesColumn and
         * createRunningActivity. An oldVersion outside 1 to 8 only logs and changes nothing. A new
         * schema step has to be appended to onCreate and to every branch here, and the version
         * passed in the provider's onCreate raised to match.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);


            // A version 1 file needs every step, starting with addIndoorAndEquipments.
            if (oldVersion == 1) {
                addIndoorAndEquipments(db);
                createTargets(db);
                createSettingsProfiles(db);
                addStepsColumns(db);
                createGeopointsAndTracks(db);
                addCadenceColumn(db);
                addCaloriesColumn(db);
                createRunningActivity(db);
            } else if (oldVersion == 2) {
                createTargets(db);
                createSettingsProfiles(db);
                addStepsColumns(db);
                createGeopointsAndTracks(db);
                addCadenceColumn(db);
                addCaloriesColumn(db);
                createRunningActivity(db);
            } else if (oldVersion == 3) {
                createSettingsProfiles(db);
                addStepsColumns(db);
                createGeopointsAndTracks(db);
                addCadenceColumn(db);
                addCaloriesColumn(db);
                createRunningActivity(db);
            } else if (oldVersion == 4) {
                addStepsColumns(db);
                createGeopointsAndTracks(db);
                addCadenceColumn(db);
                addCaloriesColumn(db);
                createRunningActivity(db);
            } else if (oldVersion == 5) {
                createGeopointsAndTracks(db);
                addCadenceColumn(db);
                addCaloriesColumn(db);
                createRunningActivity(db);
            } else if (oldVersion == 6) {
                addCadenceColumn(db);
                addCaloriesColumn(db);
                createRunningActivity(db);
            } else if (oldVersion == 7) {
                addCaloriesColumn(db);
                createRunningActivity(db);
            } else if (oldVersion == 8) {
                createRunningActivity(db);
            }


        }

        /**
         * Applied only to version 1 files and to new files, since every later branch of onUpgrade
         * skips it. It adds is_indoor, two name indexes and the equipments table.
         */
        private void addIndoorAndEquipments(SQLiteDatabase db) {
            //aggiungo colonna indoor ad attività
            Log.d(TAG, "aggiungo colonna is indoor per attività: ALTER TABLE activities ADD COLUMN `is_indoor` INTEGER;");
            // No default is given, so activities that existed before this step hold NULL in
            // is_indoor, and code reading the column must accept NULL.
            db.execSQL("ALTER TABLE activities ADD COLUMN `is_indoor` INTEGER;");
            //aggiungo indice su indoor ad attività
            Log.d(TAG, "creo indice su attività indoor: CREATE INDEX activity_is_indoor_idx ON activities (is_indoor); ");
            db.execSQL("CREATE INDEX activity_is_indoor_idx ON activities (is_indoor); ");

            //creo indici su sessioni e piani allenamento
            Log.d(TAG, "creo indice su nome sessione di allenamento: CREATE INDEX training_session_name_idx ON training_sessions (name); ");
            // Needs training_sessions and training_plans, which are created in the version 1 part
            // of onCreate, so this step can't run before them.
            db.execSQL("CREATE INDEX training_session_name_idx ON training_sessions (name); ");
            Log.d(TAG, "creo indice su nome piano di allenamento: CREATE INDEX training_plan_name_idx ON training_plans (name); ");
            db.execSQL("CREATE INDEX training_plan_name_idx ON training_plans (name); ");

            //creo tabella attrezzature
            Log.d(TAG, "creo tabella attrezzature: CREATE TABLE equipments ( _id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, description TEXT, distance_used INTEGER, time_used INTEGER, is_active INTEGER NOT NULL, extra_data TEXT );");
            // name and is_active are NOT NULL with no default. An insert lacking either fails,
            // db.insert returns -1, and the provider reports an error.
            db.execSQL("CREATE TABLE equipments ( _id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, description TEXT, distance_used INTEGER, time_used INTEGER, is_active INTEGER NOT NULL, extra_data TEXT );");
            //creo indici attrezzature
            String[] indexesQueries = "CREATE INDEX equipment_name_idx ON equipments (name); CREATE INDEX equipment_is_active_idx ON equipments (is_active); ".split(";");
            for (int u = 0; u < indexesQueries.length; u++) {
                String query = indexesQueries[u].trim();
                if (!TextUtils.isEmpty(query)) {
                    Log.d(TAG, "creo indice equipment: " + query);
                    db.execSQL(query);
                }
            }
        }

        /**
         * Applied to files at version 2 or lower and to new files.
         */
        private void createTargets(SQLiteDatabase db) {
            //creo tabella target
            Log.d(TAG, "creo tabella obiettivi: CREATE TABLE targets ( _id INTEGER PRIMARY KEY AUTOINCREMENT, activity INTEGER NOT NULL, typology INTEGER NOT NULL, schedule INTEGER NOT NULL, start_date INTEGER NOT NULL, end_date INTEGER, is_active INTEGER NOT NULL, distance INTEGER, time INTEGER, number_of_workouts INTEGER, extra_data TEXT );");
            // activity, typology, schedule, start_date and is_active are NOT NULL without
            // defaults, so an insert lacking any of them fails. steps and calories are appended
            // later by addStepsColumns and addCaloriesColumn.
            db.execSQL("CREATE TABLE targets ( _id INTEGER PRIMARY KEY AUTOINCREMENT, activity INTEGER NOT NULL, typology INTEGER NOT NULL, schedule INTEGER NOT NULL, start_date INTEGER NOT NULL, end_date INTEGER, is_active INTEGER NOT NULL, distance INTEGER, time INTEGER, number_of_workouts INTEGER, extra_data TEXT );");
            //creo indici target
            String[] indexesQueries = "CREATE INDEX target_is_active_idx ON targets (is_active); ".split(";");
            for (int u = 0; u < indexesQueries.length; u++) {
                String query = indexesQueries[u].trim();
                if (!TextUtils.isEmpty(query)) {
                    Log.d(TAG, "creo indice target: " + query);
                    db.execSQL(query);
                }
            }
        }

        /**
         * Applied to files at version 3 or lower and to new files.
         */
        private void createSettingsProfiles(SQLiteDatabase db) {
            //creazione tabella profili impostazioni
            Log.d(TAG, "creo tabella profili impostazioni: CREATE TABLE settings_profiles ( _id INTEGER PRIMARY KEY AUTOINCREMENT, activity INTEGER NOT NULL, mode INTEGER NOT NULL, settings TEXT, UNIQUE (activity, mode ) ON CONFLICT FAIL );");
            // ON CONFLICT FAIL on the (activity, mode) pair makes a second row with the same pair
            // fail. SQLiteDatabase.insert reports that as -1, so insert() logs it, sends the query
            // error broadcast and returns null. Changing the settings of an existing pair
            // therefore needs update on SETTINGS_PROFILES_URI, not a second insert.
            db.execSQL("CREATE TABLE settings_profiles ( _id INTEGER PRIMARY KEY AUTOINCREMENT, activity INTEGER NOT NULL, mode INTEGER NOT NULL, settings TEXT, UNIQUE (activity, mode ) ON CONFLICT FAIL );");
        }

        /**
         * Applied to files at version 4 or lower. It alters targets, so createTargets must already
         * have run; existing rows of all three tables get NULL steps.
         */
        private void addStepsColumns(SQLiteDatabase db) {
            //inserimento campo passi nelle varie tabelle
            Log.d(TAG, "aggiungo passi a tabella posizioni: ALTER TABLE positions ADD COLUMN steps INTEGER");
            db.execSQL("ALTER TABLE positions ADD COLUMN steps INTEGER");
            Log.d(TAG, "aggiungo passi a tabella attivita': ALTER TABLE activities ADD COLUMN steps INTEGER");
            db.execSQL("ALTER TABLE activities ADD COLUMN steps INTEGER");
            Log.d(TAG, "aggiungo passi a tabella target: ALTER TABLE targets ADD COLUMN steps INTEGER");
            db.execSQL("ALTER TABLE targets ADD COLUMN steps INTEGER");
        }

        /**
         * Applied to files at version 5 or lower. It creates geopoints, tracks and offline_maps,
         * each followed by its indexes through the same split-and-skip loop.
         */
        private void createGeopointsAndTracks(SQLiteDatabase db) {
            //creazione tabella geopoint
            Log.d(TAG, "creao tabella geopoints: CREATE TABLE geopoints ( _id INTEGER PRIMARY KEY AUTOINCREMENT, track_id INTEGER NOT NULL, type INTEGER NOT NULL, datetime INTEGER, latitude TEXT NOT NULL, longitude TEXT NOT NULL, altitude TEXT, distance TEXT, name TEXT, description TEXT, extra_details TEXT);");
            // Rows behind POINTS_URI: the URI path is 'points' but the table is geopoints.
            // track_id ties a point to a tracks row and is indexed together with type.
            db.execSQL("CREATE TABLE geopoints ( _id INTEGER PRIMARY KEY AUTOINCREMENT, track_id INTEGER NOT NULL, type INTEGER NOT NULL, datetime INTEGER, latitude TEXT NOT NULL, longitude TEXT NOT NULL, altitude TEXT, distance TEXT, name TEXT, description TEXT, extra_details TEXT);");
            //creo indici geopoint
            String[] indexesQueries = "CREATE INDEX geopoints_track_id_idx ON geopoints (track_id); CREATE INDEX geopoints_type_idx ON geopoints (type);".split(";");
            for (int u = 0; u < indexesQueries.length; u++) {
                String query = indexesQueries[u].trim();
                if (!TextUtils.isEmpty(query)) {
                    Log.d(TAG, "creo indice geopoints: " + query);
                    db.execSQL(query);
                }
            }

            //creazione tabella percorsi
            Log.d(TAG, "creo tabella percorsi: CREATE TABLE tracks ( _id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, is_active INTEGER NOT NULL, distance REAL NOT NULL, details TEXT );");
            // distance here is REAL NOT NULL, unlike the INTEGER distance columns of activities
            // and positions.
            db.execSQL("CREATE TABLE tracks ( _id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, is_active INTEGER NOT NULL, distance REAL NOT NULL, details TEXT );");
            //creo indici percorsi
            indexesQueries = "CREATE INDEX track_name_idx ON tracks (name); CREATE INDEX track_is_active_idx ON tracks (is_active); ".split(";");
            for (int u = 0; u < indexesQueries.length; u++) {
                String query = indexesQueries[u].trim();
                if (!TextUtils.isEmpty(query)) {
                    Log.d(TAG, "creo indice percorso: " + query);
                    db.execSQL(query);
                }
            }

            //creazione tabella mappe offline
            Log.d(TAG, "creo tabella mappe offline: CREATE TABLE offline_maps ( _id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, is_active INTEGER NOT NULL, details TEXT );");
            // Table behind OFFLINE_MAPS_URI. name and is_active are required, and details is free
            // text.
            db.execSQL("CREATE TABLE offline_maps ( _id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, is_active INTEGER NOT NULL, details TEXT );");
            //creo indici mappe offline
            indexesQueries = "CREATE INDEX offline_maps_name_idx ON offline_maps (name); CREATE INDEX offline_maps_is_active_idx ON offline_maps (is_active); ".split(";");
            for (int u = 0; u < indexesQueries.length; u++) {
                String query = indexesQueries[u].trim();
                if (!TextUtils.isEmpty(query)) {
                    Log.d(TAG, "creo indice mappe offline: " + query);
                    db.execSQL(query);
                }
            }

        }

        /**
         * Applied to files at version 6 or lower. Existing positions rows get NULL cadence.
         */
        private void addCadenceColumn(SQLiteDatabase db) {
            //inserimento campo cadenza a posizioni
            Log.d(TAG, "aggiungo cadenza a tabella posizioni: ALTER TABLE positions ADD COLUMN cadence INTEGER");
            db.execSQL("ALTER TABLE positions ADD COLUMN cadence INTEGER");
        }

        /**
         * Applied to files at version 7 or lower. It runs after addStepsColumns, so targets gains
         * steps before calories in column order.
         */
        private void addCaloriesColumn(SQLiteDatabase db) {
            //inserimento campo calories a targets
            Log.d(TAG, "aggiungo calorie a tabella obiettivi: ALTER TABLE targets ADD COLUMN calories INTEGER");
            db.execSQL("ALTER TABLE targets ADD COLUMN calories INTEGER");
        }

        /**
         * Final step, run by every onUpgrade branch from 1 to 8 and by onCreate.
         */
        private void createRunningActivity(SQLiteDatabase db) {
            Log.d(TAG, "creo tabella running data: CREATE TABLE running_activity ( _id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT, version INTEGER NOT NULL, UNIQUE (version) ON CONFLICT REPLACE );");
            // UNIQUE(version) ON CONFLICT REPLACE keeps at most one row per version value.
            // Inserting a second row with version 3 deletes the old version 3 row and stores the
            // new one under a fresh _id, because AUTOINCREMENT does not reuse ids.
            db.execSQL("CREATE TABLE running_activity ( _id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT, version INTEGER NOT NULL, UNIQUE (version) ON CONFLICT REPLACE );");
        }

    }


    /**
     * Builds the database path from AppState's storage path and db path, asks
     * TrackerUtils.createDirectory for that folder, and gets the helper for rungpstracker.db with
     * schema version 9. It returns false when getStoragePath gives null, which leaves
     * databaseHelper null. The file itself is not opened here: SQLiteOpenHelper waits for the
     * first getWritableDatabase call, and the helper's onCreate or onUpgrade run at that point.
     */
    @Override
    public boolean onCreate() {

        Context context = getContext();

        //recupero il path dove salvare il db
        String path = null;
        AppState appState = AppState.getInstance();
        String storage = appState.getStoragePath(context);
        if (storage != null) {
            // getDbPath is appended straight to the storage path, and the file name straight to
            // the result. The concatenation names a file inside the folder only if each part ends
            // with a separator. The BACKUPDB call rebuilds the same string the same way.
            path = storage + appState.getDbPath();
            TrackerUtils.createDirectory(path, true);
            // Passing a full path as the helper's name makes SQLiteOpenHelper open that file
            // instead of one in the app's private databases folder. The 9 passed below is compared
            // with the file's stored version to choose onCreate or onUpgrade.
            String dbLocation = path + "rungpstracker.db";
            //creo il gestore del db al path indicato
            databaseHelper = DatabaseHelper
                    .getInstance(context, dbLocation, null, 9);

            if (databaseHelper != null) {
                Log.d(TAG, "create content provider OK");
                return true;
            }

            Log.w(TAG, "create content provider KO con storage OK");
            return false;
        }

        // Without a storage path the helper is never created, and the data methods later fail in
        // their catch blocks.
        Log.w(TAG, "create content provider KO");
        return false;
    }

    /**
     * Maps the matcher code to the table's MIME string, and both forms of a path share one string.
     * An unregistered URI throws IllegalArgumentException instead of returning null.
     */
    @Override
    public String getType(Uri uri) {
        switch (URI_MATCHER.match(uri)) {
            case POSITIONS_ID_URI_INDICAOR:
                return POSITIONS_MIME_TYPE;
            case POSITIONS_URI_INDICAOR:
                return POSITIONS_MIME_TYPE;
            case ACTIVITIES_URI_INDICAOR:
                return ACTIVITIES_MIME_TYPE;
            case ACTIVITIES_ID_URI_INDICAOR:
                return ACTIVITIES_MIME_TYPE;
            case RUNNING_DATA_URI_INDICAOR:
                return RUNNING_DATA_MIME_TYPE;
            case RUNNING_DATA_ID_URI_INDICAOR:
                return RUNNING_DATA_MIME_TYPE;
            case OFFLINE_MAPS_URI_INDICAOR:
                return OFFLINE_MAP_MIME_TYPE;
            case OFFLINE_MAPS_ID_URI_INDICAOR:
                return OFFLINE_MAP_MIME_TYPE;
            case TRACKS_URI_INDICAOR:
                return TRACKS_MIME_TYPE;
            case TRACKS_ID_URI_INDICAOR:
                return TRACKS_MIME_TYPE;
            case POINTS_URI_INDICAOR:
                return POINTS_MIME_TYPE;
            case POINTS_ID_URI_INDICAOR:
                return POINTS_MIME_TYPE;
            case TRAININGS_URI_INDICAOR:
                return TRAININGS_MIME_TYPE;
            case TRAININGS_ID_URI_INDICAOR:
                return TRAININGS_MIME_TYPE;
            case TRAINING_SESSIONS_URI_INDICAOR:
                return TRAINING_SESSIONS_MIME_TYPE;
            case TRAINING_SESSIONS_ID_URI_INDICAOR:
                return TRAINING_SESSIONS_MIME_TYPE;
            case EXECUTED_TRAINING_ID_URI_INDICAOR:
                return EXECUTED_TRAINING_MIME_TYPE;
            case EXECUTED_TRAINING_URI_INDICAOR:
                return EXECUTED_TRAINING_MIME_TYPE;
            case CALL_URI_INDICAOR:
                return CALL_MIME_TYPE;
            case EXTRA_SETTINGS_ID_URI_INDICAOR:
                return EXTRA_SETTINGS_MIME_TYPE;
            case EXTRA_SETTINGS_URI_INDICAOR:
                return EXTRA_SETTINGS_MIME_TYPE;
            case EQUIPMENTS_ID_URI_INDICAOR:
                return EQUIPMENTS_MIME_TYPE;
            case EQUIPMENTS_URI_INDICAOR:
                return EQUIPMENTS_MIME_TYPE;
            case TARGETS_ID_URI_INDICAOR:
                return TARGETS_MIME_TYPE;
            case TARGETS_URI_INDICAOR:
                return TARGETS_MIME_TYPE;
            case SETTINGS_PROFILES_ID_URI_INDICAOR:
                return SETTINGS_PROFILES_MIME_TYPE;
            case SETTINGS_PROFILES_URI_INDICAOR:
                return SETTINGS_PROFILES_MIME_TYPE;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    /**
     * Custom operations reached through ContentResolver.call: 'VACUUM', 'CLEAN_EXECUTED_TRAININGS'
     * and 'BACKUPDB'; arg and extras are not read. The first two return null whether they succeed
     * or fail, and a failure shows only through the QueryErrorIntent broadcast. BACKUPDB returns a
     * Bundle with a boolean under 'Result'. Any other method name returns null, and a null method
     * throws NullPointerException at the first equals.
     */
    @Override
    public synchronized Bundle call(String method, String arg, Bundle extras) {
        SQLiteDatabase db;

        if (method.equals("VACUUM")) {

            try {
                db = databaseHelper.getWritableDatabase();
                //eseguo vacuum per ridurre le dimensioni del db
                Log.d(TAG, "inizio vacuum");
                // VACUUM rewrites the whole file to release free pages. SQLite refuses it while a
                // transaction is open, and that failure, like any other, lands in the catch below.
                db.execSQL("VACUUM");
                Log.d(TAG, "fine vacuum");

            } catch (Exception e) {
                Log.w(TAG, "eccezione vacuum: " + e.getMessage());
                notifyQueryError();
                return null;
            }


        } else if (method.equals("CLEAN_EXECUTED_TRAININGS")) {

            try {
                db = databaseHelper.getWritableDatabase();
                //eseguo cancellazione allenamenti non usati nel db
                String query = "DELETE FROM executed_training_plans WHERE _id NOT IN (SELECT executed_training_id FROM activities WHERE executed_training_id is not null);";
                Log.d(TAG, "eseguo sql: " + query);
                db.execSQL(query);
                Log.d(TAG, "sql eseguito");

            } catch (Exception e) {
                Log.w(TAG, "eccezione clean executed trainings: " + e.getMessage());
                notifyQueryError();
                return null;
            }

        }else if (method.equals("BACKUPDB")) {

            //faccio il backup del db in una cartella locale

            Bundle result = new Bundle();

            // Any exception in the backup becomes Result=false instead of escaping from the
            // provider call.
            try {
                Context context = getContext();
                if (context != null) {

                    //recupero il path del db attuale
                    AppState appState = AppState.getInstance();
                    // Rebuilt the same way as in onCreate, so it names the file the helper opened
                    // as long as AppState returns the same storage path now.
                    String oldPath = appState.getStoragePath(context) + appState.getDbPath() + "rungpstracker.db";

                    //cartella dell'app nello storage esterno
                    File directory = Environment
                            .getExternalStorageDirectory();
                    // The backup goes into a folder named after the app_name string resource,
                    // under the external storage root, not in the database's own folder.
                    File folder = new File(directory, context.getString(R.string.app_name));
                    String path = folder.getAbsolutePath();

                    //lo faccio nella cartella app, ma dentro una cartella backup di tipo db
                    TrackerUtils.createDirectory(path + "/backup/db/", true);
                    // Fixed name, so each backup overwrites the previous one unless the rename
                    // below moves that one aside first.
                    String newLocation = path + "/backup/db/rungpstracker.db";

                    //se esiste già un backup lo rinomino
                    try {
                        File oldFile = new File(newLocation);
                        if (oldFile.exists()) {
                            // Example: '<storage>/<app>/backup/db/rungpstracker.db' becomes
                            // '<storage>/<app>/backup/db/rungpstracker_old.db'.
                            String oldName = newLocation.replace(".db", "_old.db");
                            Log.d(TAG, "rinomino backup precedente in: " + oldName);
                            File oldTrack = new File(oldName);
                            // A failed rename is only logged and the copy below still goes ahead.
                            // scanMediaFile is called on the renamed file only when the rename
                            // succeeded.
                            boolean renamed = oldFile.renameTo(oldTrack);
                            if (renamed)
                                TrackerUtils.scanMediaFile(context, oldName);
                            else
                                Log.w(TAG, "errore rinomina vecchio file di backup");
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "eccezione rinomina vecchio backup: " + e.getMessage());
                    }

                    Log.d(TAG, "inizio copia db da path: " + oldPath + " a path: " + newLocation);
                    AppUtils.copyFile(oldPath, newLocation);
                    Log.d(TAG, "copia db terminata");
                    //indico al sistema di rendere visibile il file
                    TrackerUtils.scanMediaFile(context, newLocation);

                    // Result is true once copyFile and scanMediaFile return without throwing.
                    // Callers read the boolean under the key 'Result'.
                    result.putBoolean("Result", true);
                } else {
                    Log.w(TAG, "context null, impossibile effettuare il backup!");
                    result.putBoolean("Result", false);
                }
            } catch (Exception e) {
                Log.w(TAG, "eccezione backup db: " + e.getMessage());
                result.putBoolean("Result", false);
            }

            return result;

        }

        // Reached after VACUUM or CLEAN_EXECUTED_TRAININGS succeed and for any unrecognised method
        // name.
        return null;
    }

    /**
     * Inserts values into the table picked by the URI and returns the new row's URI: the
     * collection path plus the row id. Only collection URIs are accepted; a single-row URI or
     * CALL_URI throws IllegalArgumentException. If the database can't be opened or the insert
     * fails, the method sends the query error broadcast and returns null. Observers are notified
     * only on success.
     */
    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db;

        try {
            // The first open can run the helper's onCreate or onUpgrade, so schema errors also
            // surface in this catch, here and in the other data methods.
            db = databaseHelper.getWritableDatabase();
        } catch (Exception e) {
            Log.w(TAG, "eccezione insert: " + e.getMessage());
            notifyQueryError();
            return null;
        }

        long rowId;
        switch (URI_MATCHER.match(uri)) {
            case POSITIONS_URI_INDICAOR:

                // SQLiteDatabase.insert catches SQL errors such as a NOT NULL violation and
                // returns -1. A failed insert therefore reaches the log and break below instead of
                // throwing.
                rowId = db.insert("positions", null, values);

                // AUTOINCREMENT ids start at 1, so any value above 0 is a stored row and -1 means
                // failure. The same test is used for every table.
                if (rowId > 0) {
                    Log.d(TAG, "Nuova posizione inserita nel db, rowID: " + rowId);
                    // Example: rowId 42 gives the positions path plus '/42', the single-row form
                    // that query accepts.
                    Uri rowUri = Uri.parse("content://it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider/positions/"
                            + rowId);
                    // Notifies the collection URI that was passed in, not the new row's URI.
                    notifyDataChanged(uri);
                    return rowUri;
                }

                Log.w(TAG, "errore inserimento posizione nel db");

                // Each failure break in this switch leads to the shared notifyQueryError and null
                // return after the switch.
                break;
            case ACTIVITIES_URI_INDICAOR:

                rowId = db.insert("activities", null, values);

                if (rowId > 0) {
                    Log.d(TAG, "Nuova attivita' inserita nel db, rowID: " + rowId);
                    Uri rowUri = Uri.parse("content://it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider/activities/"
                            + rowId);
                    notifyDataChanged(uri);
                    return rowUri;
                }

                Log.w(TAG, "errore inserimento attivita' nel db");

                break;
            case TRAININGS_URI_INDICAOR:

                rowId = db.insert("training_plans", null, values);

                if (rowId > 0) {
                    Log.d(TAG, "Nuovo allenamento inserito nel db, rowID: " + rowId);
                    Uri rowUri = Uri.parse("content://it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider/trainings/"
                            + rowId);
                    notifyDataChanged(uri);
                    return rowUri;
                }

                Log.w(TAG, "errore inserimento allenamento nel db");

                break;
            case TRAINING_SESSIONS_URI_INDICAOR:

                rowId = db.insert("training_sessions", null, values);

                if (rowId > 0) {
                    Log.d(TAG, "Nuova sessione di allenamento inserita nel db, rowID: " + rowId);
                    Uri rowUri = Uri.parse("content://it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider/training_sessions/"
                            + rowId);
                    notifyDataChanged(uri);
                    return rowUri;
                }

                Log.w(TAG, "errore inserimento allenamento nel db");

                break;
            case EXECUTED_TRAINING_URI_INDICAOR:

                rowId = db.insert("executed_training_plans", null, values);

                if (rowId > 0) {
                    Log.d(TAG, "Nuovo piano di allenamento eseguito inserita nel db, rowID: " + rowId);
                    Uri rowUri = Uri.parse("content://it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider/executed_trainings/"
                            + rowId);
                    notifyDataChanged(uri);
                    return rowUri;
                }

                Log.w(TAG, "errore inserimento piano di allenamento eseguito nel db");

                break;
            case EXTRA_SETTINGS_URI_INDICAOR:

                rowId = db.insert("extra_settings", null, values);

                if (rowId > 0) {
                    Log.d(TAG, "Nuovo settings inserito nel db, rowID: " + rowId);
                    Uri rowUri = Uri.parse("content://it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider/extra_settings/"
                            + rowId);
                    notifyDataChanged(uri);
                    return rowUri;
                }

                Log.w(TAG, "errore inserimento piano di allenamento eseguito nel db");

                break;
            case EQUIPMENTS_URI_INDICAOR:

                rowId = db.insert("equipments", null, values);

                if (rowId > 0) {
                    Log.d(TAG, "Nuovo equipment inserito nel db, rowID: " + rowId);
                    Uri rowUri = Uri.parse("content://it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider/equipments/"
                            + rowId);
                    notifyDataChanged(uri);
                    return rowUri;
                }

                Log.w(TAG, "errore inserimento piano di allenamento eseguito nel db");

                break;
            case TARGETS_URI_INDICAOR:

                rowId = db.insert("targets", null, values);

                if (rowId > 0) {
                    Log.d(TAG, "Nuovo target inserito nel db, rowID: " + rowId);
                    Uri rowUri = Uri.parse("content://it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider/targets/"
                            + rowId);
                    notifyDataChanged(uri);
                    return rowUri;
                }

                Log.w(TAG, "errore inserimento piano di allenamento eseguito nel db");

                break;
            case SETTINGS_PROFILES_URI_INDICAOR:

                // A duplicate (activity, mode) pair ends here with rowId -1 because of the table's
                // ON CONFLICT FAIL constraint.
                rowId = db.insert("settings_profiles", null, values);

                if (rowId > 0) {
                    Log.d(TAG, "Nuovo settings_profiles inserito nel db, rowID: " + rowId);
                    Uri rowUri = Uri.parse("content://it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider/settings_profiles/"
                            + rowId);
                    notifyDataChanged(uri);
                    return rowUri;
                }

                Log.w(TAG, "errore inserimento piano di allenamento eseguito nel db");

                break;
            case TRACKS_URI_INDICAOR:

                rowId = db.insert("tracks", null, values);

                if (rowId > 0) {
                    Log.d(TAG, "Nuovo track inserito nel db, rowID: " + rowId);
                    Uri rowUri = Uri.parse("content://it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider/tracks/"
                            + rowId);
                    notifyDataChanged(uri);
                    return rowUri;
                }

                Log.w(TAG, "errore inserimento percorso nel db");

                break;
            case OFFLINE_MAPS_URI_INDICAOR:

                rowId = db.insert("offline_maps", null, values);

                if (rowId > 0) {
                    Log.d(TAG, "Nuova mappa offline inserita nel db, rowID: " + rowId);
                    Uri rowUri = Uri.parse("content://it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider/offline_maps/"
                            + rowId);
                    notifyDataChanged(uri);
                    return rowUri;
                }

                Log.w(TAG, "errore inserimento mappa offline nel db");

                break;
            case POINTS_URI_INDICAOR:

                // The 'points' path writes to the geopoints table, and the returned URI uses the
                // points path.
                rowId = db.insert("geopoints", null, values);

                if (rowId > 0) {
                    Uri rowUri = Uri.parse("content://it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider/points/"
                            + rowId);
                    notifyDataChanged(uri);
                    return rowUri;
                }

                Log.w(TAG, "errore inserimento punto nel db");

                break;
            case RUNNING_DATA_URI_INDICAOR:

                // CONFLICT_REPLACE deletes an existing row with the same version before inserting.
                // The returned id is new even when a version is saved again, so an id kept from an
                // earlier insert can stop matching any row.
                rowId = db.insertWithOnConflict("running_activity", null, values, SQLiteDatabase.CONFLICT_REPLACE);

                if (rowId > 0) {
                    Uri rowUri = Uri.parse("content://it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider/running_data/"
                            + rowId);
                    notifyDataChanged(uri);
                    return rowUri;
                }

                Log.w(TAG, "errore inserimento punto nel db");

                break;
            default:
                // Single-row URIs, CALL_URI and unknown URIs end here. The exception is thrown
                // before any notification or error broadcast.
                throw new IllegalArgumentException("Unsupported URI for this query type: " + uri);
        }

        notifyQueryError();

        return null;
    }

    /**
     * Deletes rows from the table picked by a collection URI, passing the caller's where and
     * whereArgs unchanged; single-row URIs throw IllegalArgumentException. It returns the number
     * of rows removed, or 0 after the error broadcast when the database can't be opened. An
     * exception from the delete statement itself is not caught here and reaches the caller.
     */
    @Override
    public synchronized int delete(Uri uri, String where, String[] whereArgs) {

        SQLiteDatabase db;

        int deleteCount;

        try {
            db = databaseHelper.getWritableDatabase();
        } catch (Exception e) {
            Log.w(TAG, "eccezione delete: " + e.getMessage());
            notifyQueryError();
            return 0;
        }

        switch (URI_MATCHER.match(uri)) {
            case POSITIONS_URI_INDICAOR:

                // With a null where, SQLiteDatabase.delete removes every row of the table and
                // returns that count. whereArgs fill the '?' placeholders of where in order.
                deleteCount = db.delete("positions", where, whereArgs);

                Log.d(TAG, "Numero di posizioni cancellate: " + deleteCount);

                break;
            case ACTIVITIES_URI_INDICAOR:

                deleteCount = db.delete("activities", where, whereArgs);

                Log.d(TAG, "Numero di activities cancellate: " + deleteCount);

                break;
            case TRAININGS_URI_INDICAOR:

                deleteCount = db.delete("training_plans", where, whereArgs);

                Log.d(TAG, "Numero di piani di allenamento cancellati: " + deleteCount);

                break;
            case TRAINING_SESSIONS_URI_INDICAOR:

                deleteCount = db.delete("training_sessions", where, whereArgs);

                Log.d(TAG, "Numero di sessioni di allenamento cancellate: " + deleteCount);

                break;
            case EXECUTED_TRAINING_URI_INDICAOR:

                deleteCount = db.delete("executed_training_plans", where, whereArgs);

                Log.d(TAG, "Numero di piani di allenamento eseguiti cancellati: " + deleteCount);

                break;
            case EXTRA_SETTINGS_URI_INDICAOR:

                deleteCount = db.delete("extra_settings", where, whereArgs);

                Log.d(TAG, "Numero di settings cancellati: " + deleteCount);

                break;
            case EQUIPMENTS_URI_INDICAOR:

                deleteCount = db.delete("equipments", where, whereArgs);

                Log.d(TAG, "Numero di equipments cancellati: " + deleteCount);

                break;
            case TARGETS_URI_INDICAOR:

                deleteCount = db.delete("targets", where, whereArgs);

                Log.d(TAG, "Numero di obiettivi cancellati: " + deleteCount);

                break;
            case SETTINGS_PROFILES_URI_INDICAOR:

                deleteCount = db.delete("settings_profiles", where, whereArgs);

                Log.d(TAG, "Numero di settings profiles cancellati: " + deleteCount);

                break;
            case TRACKS_URI_INDICAOR:

                deleteCount = db.delete("tracks", where, whereArgs);

                Log.d(TAG, "Numero di percorsi cancellati: " + deleteCount);

                break;
            case OFFLINE_MAPS_URI_INDICAOR:

                deleteCount = db.delete("offline_maps", where, whereArgs);

                Log.d(TAG, "Numero di mappe offline cancellate: " + deleteCount);

                break;
            case POINTS_URI_INDICAOR:

                deleteCount = db.delete("geopoints", where, whereArgs);

                Log.d(TAG, "Numero di punti cancellati: " + deleteCount);

                break;
            case RUNNING_DATA_URI_INDICAOR:

                deleteCount = db.delete("running_activity", where, whereArgs);

                Log.d(TAG, "Numero di running activity cancellate: " + deleteCount);

                break;
            default:
                throw new IllegalArgumentException("Unsupported URI for this query type: " + uri);
        }

        // Observers of the collection URI are notified after every delete that returns, even when
        // deleteCount is 0.
        notifyDataChanged(uri);

        return deleteCount;
    }

    /**
     * Builds a SELECT for the table picked by the URI. A single-row URI restricts it to that _id
     * and uses the caller's sortOrder or none. A collection URI uses the caller's sortOrder or a
     * default for that table. projection, where and whereArgs pass through unchanged, with no
     * grouping or limit. It returns null after the error broadcast if the database can't be opened
     * or the query throws; otherwise it returns a cursor registered on the requested URI.
     */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String where, String[] whereArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        // Stays null only for a single-row URI without a sortOrder; every other case sets it in
        // the switch.
        String orderBy = null; // sort by default

        switch (URI_MATCHER.match(uri)) {
            case ACTIVITIES_ID_URI_INDICAOR:
                qb.setTables("activities");
                // The id is taken from the second path segment, which the '#' pattern limits to
                // digits. SQLiteQueryBuilder joins this with the caller's where using AND, so
                // 'activities/7' with where 'is_ended=1' returns row 7 only if it is ended.
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                if (TextUtils.isEmpty(sortOrder))
                    orderBy = null;
                else
                    orderBy = sortOrder;
                break;
            case ACTIVITIES_URI_INDICAOR:

                qb.setTables("activities");
                // The default ascending _id is insertion order, because AUTOINCREMENT ids only
                // grow.
                if (TextUtils.isEmpty(sortOrder))
                    orderBy = "_id";
                else
                    orderBy = sortOrder;
                break;
            case RUNNING_DATA_ID_URI_INDICAOR:
                qb.setTables("running_activity");
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                if (TextUtils.isEmpty(sortOrder))
                    orderBy = null;
                else
                    orderBy = sortOrder;
                break;
            case RUNNING_DATA_URI_INDICAOR:
                qb.setTables("running_activity");
                // Newest row first by default, so the first row of the cursor is the latest
                // running data saved.
                if (TextUtils.isEmpty(sortOrder))
                    orderBy = "_id DESC";
                else
                    orderBy = sortOrder;
                break;
            case OFFLINE_MAPS_ID_URI_INDICAOR:
                qb.setTables("offline_maps");
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                if (TextUtils.isEmpty(sortOrder))
                    orderBy = null;
                else
                    orderBy = sortOrder;
                break;
            case OFFLINE_MAPS_URI_INDICAOR:

                qb.setTables("offline_maps");
                // The default puts rows with higher is_active first, then orders each group by
                // name ignoring case. tracks and equipments use the same default.
                if (TextUtils.isEmpty(sortOrder))
                    orderBy = "is_active DESC, name COLLATE NOCASE ASC";
                else
                    orderBy = sortOrder;
                break;
            case TRACKS_ID_URI_INDICAOR:
                qb.setTables("tracks");
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                if (TextUtils.isEmpty(sortOrder))
                    orderBy = null;
                else
                    orderBy = sortOrder;
                break;
            case TRACKS_URI_INDICAOR:

                qb.setTables("tracks");
                if (TextUtils.isEmpty(sortOrder))
                    orderBy = "is_active DESC, name COLLATE NOCASE ASC";
                else
                    orderBy = sortOrder;
                break;
            case POINTS_ID_URI_INDICAOR:
                qb.setTables("geopoints");
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                if (TextUtils.isEmpty(sortOrder))
                    orderBy = null;
                else
                    orderBy = sortOrder;
                break;
            case POINTS_URI_INDICAOR:

                qb.setTables("geopoints");
                if (TextUtils.isEmpty(sortOrder))
                    orderBy = "_id ASC";
                else
                    orderBy = sortOrder;
                break;
            case TRAININGS_ID_URI_INDICAOR:
                qb.setTables("training_plans");
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                if (TextUtils.isEmpty(sortOrder))
                    orderBy = null;
                else
                    orderBy = sortOrder;
                break;
            case TRAININGS_URI_INDICAOR:

                qb.setTables("training_plans");
                // Case-insensitive name order, so 'easy run' sorts next to 'Easy Run'.
                if (TextUtils.isEmpty(sortOrder))
                    orderBy = "name COLLATE NOCASE ASC";
                else
                    orderBy = sortOrder;
                break;
            case TRAINING_SESSIONS_ID_URI_INDICAOR:
                qb.setTables("training_sessions");
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                if (TextUtils.isEmpty(sortOrder))
                    orderBy = null;
                else
                    orderBy = sortOrder;
                break;
            case TRAINING_SESSIONS_URI_INDICAOR:

                qb.setTables("training_sessions");
                if (TextUtils.isEmpty(sortOrder))
                    orderBy = "name COLLATE NOCASE ASC";
                else
                    orderBy = sortOrder;
                break;
            case POSITIONS_ID_URI_INDICAOR:
                qb.setTables("positions");
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                if (TextUtils.isEmpty(sortOrder))
                    orderBy = null;
                else
                    orderBy = sortOrder;
                break;
            case POSITIONS_URI_INDICAOR:

                qb.setTables("positions");
                if (TextUtils.isEmpty(sortOrder))
                    orderBy = "_id";
                else
                    orderBy = sortOrder;
                break;
            case EXECUTED_TRAINING_ID_URI_INDICAOR:
                qb.setTables("executed_training_plans");
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                if (TextUtils.isEmpty(sortOrder))
                    orderBy = null;
                else
                    orderBy = sortOrder;
                break;
            case EXECUTED_TRAINING_URI_INDICAOR:

                qb.setTables("executed_training_plans");
                if (TextUtils.isEmpty(sortOrder))
                    orderBy = "_id";
                else
                    orderBy = sortOrder;
                break;
            case EXTRA_SETTINGS_ID_URI_INDICAOR:
                qb.setTables("extra_settings");
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                if (TextUtils.isEmpty(sortOrder))
                    orderBy = null;
                else
                    orderBy = sortOrder;
                break;
            case EXTRA_SETTINGS_URI_INDICAOR:

                qb.setTables("extra_settings");
                if (TextUtils.isEmpty(sortOrder))
                    orderBy = "_id";
                else
                    orderBy = sortOrder;
                break;

            case EQUIPMENTS_ID_URI_INDICAOR:
                qb.setTables("equipments");
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                if (TextUtils.isEmpty(sortOrder))
                    orderBy = null;
                else
                    orderBy = sortOrder;
                break;
            case EQUIPMENTS_URI_INDICAOR:

                qb.setTables("equipments");
                if (TextUtils.isEmpty(sortOrder))
                    orderBy = "is_active DESC, name COLLATE NOCASE ASC";
                else
                    orderBy = sortOrder;
                break;
            case TARGETS_ID_URI_INDICAOR:
                qb.setTables("targets");
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                if (TextUtils.isEmpty(sortOrder))
                    orderBy = null;
                else
                    orderBy = sortOrder;
                break;
            case TARGETS_URI_INDICAOR:

                // Targets default to higher is_active first, then newest first by _id.
                qb.setTables("targets");
                if (TextUtils.isEmpty(sortOrder))
                    orderBy = "is_active DESC, _id DESC";
                else
                    orderBy = sortOrder;
                break;
            case SETTINGS_PROFILES_ID_URI_INDICAOR:
                qb.setTables("settings_profiles");
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                if (TextUtils.isEmpty(sortOrder))
                    orderBy = null;
                else
                    orderBy = sortOrder;
                break;
            case SETTINGS_PROFILES_URI_INDICAOR:

                // Settings profiles default to newest first.
                qb.setTables("settings_profiles");
                if (TextUtils.isEmpty(sortOrder))
                    orderBy = "_id DESC";
                else
                    orderBy = sortOrder;
                break;
            default:
                // CALL_URI and unknown URIs throw here, before the database is opened.
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        SQLiteDatabase db;

        Cursor cursor;

        try {
            // A writable handle is asked for even for reads. The first query can therefore be
            // where the helper creates or upgrades the schema.
            db = databaseHelper.getWritableDatabase();

            // A bad column or expression in projection, where or orderBy throws here. The catch
            // turns it into the error broadcast and a null result, so callers must check for null.
            cursor = qb.query(db, projection, where, whereArgs, null, null, orderBy, null);

        } catch (Exception e) {
            Log.w(TAG, "eccezione query: " + e.getMessage());
            notifyQueryError();
            return null;
        }

        try {


            // Registering the requested URI makes the cursor's content observers hear
            // notifyDataChanged calls for that URI. A failure here is only logged and the cursor
            // is still returned.
            if (getContext() != null) {
                ContentResolver resolver = getContext().getContentResolver();
                if (resolver != null) {
                    cursor.setNotificationUri(resolver, uri);
                } else
                    Log.w(TAG, "impossibile impostare notification uri: content resolver null");
            } else
                Log.w(TAG, "impossibile impostare notification uri: context null");
        } catch (Exception e) {
            Log.w(TAG, "impossibile impostare notification uri: " + e.getMessage());
        }

        return cursor;

    }

    /**
     * Updates rows of the table picked by a collection URI with the caller's values, where and
     * whereArgs, and returns the number of changed rows; single-row URIs throw
     * IllegalArgumentException. If the database can't be opened, it broadcasts the query error and
     * returns 0. An exception from the update statement itself reaches the caller.
     */
    @Override
    public synchronized int update(Uri uri, ContentValues values, String where, String[] whereArgs) {

        SQLiteDatabase db;

        int updateCount = 0;

        try {
            db = databaseHelper.getWritableDatabase();
        } catch (Exception e) {
            Log.w(TAG, "eccezione update: " + e.getMessage());
            notifyQueryError();
            return 0;
        }

        switch (URI_MATCHER.match(uri)) {
            case POSITIONS_URI_INDICAOR:

                // A null where updates every row in the table, here and in the other cases.
                updateCount = db.update("positions", values, where, whereArgs);

                break;
            case ACTIVITIES_URI_INDICAOR:

                updateCount = db.update("activities", values, where, whereArgs);

                break;
            case OFFLINE_MAPS_URI_INDICAOR:

                updateCount = db.update("offline_maps", values, where, whereArgs);

                break;
            case TRACKS_URI_INDICAOR:

                updateCount = db.update("tracks", values, where, whereArgs);

                break;
            case POINTS_URI_INDICAOR:

                updateCount = db.update("geopoints", values, where, whereArgs);

                break;
            case TRAININGS_URI_INDICAOR:

                updateCount = db.update("training_plans", values, where, whereArgs);

                break;
            case TRAINING_SESSIONS_URI_INDICAOR:

                updateCount = db.update("training_sessions", values, where, whereArgs);

                break;
            case EXECUTED_TRAINING_URI_INDICAOR:

                updateCount = db.update("executed_training_plans", values, where, whereArgs);

                break;
            case EXTRA_SETTINGS_URI_INDICAOR:

                updateCount = db.update("extra_settings", values, where, whereArgs);

                break;

            case EQUIPMENTS_URI_INDICAOR:

                updateCount = db.update("equipments", values, where, whereArgs);

                break;

            case TARGETS_URI_INDICAOR:

                updateCount = db.update("targets", values, where, whereArgs);

                break;
            case SETTINGS_PROFILES_URI_INDICAOR:

                updateCount = db.update("settings_profiles", values, where, whereArgs);

                break;
            case RUNNING_DATA_URI_INDICAOR:

                updateCount = db.update("running_activity", values, where, whereArgs);

                break;

            default:
                throw new IllegalArgumentException("Unsupported URI for this query type: " + uri);
        }
        // The collection URI is notified after every update that returns, including one that
        // matched no rows.
        notifyDataChanged(uri);

        return updateCount;
    }

    /**
     * Reports database failures through LocalBroadcastManager with action
     * it.brivira.rungpstracker.QueryErrorIntent and no extras. The broadcast stays inside this
     * process, and only receivers registered with the same LocalBroadcastManager get it.
     */
    private void notifyQueryError() {
        //notifico che si è verificato un errore nella query al db
        Context context = getContext();
        if (context != null) {
            Log.d(TAG, "notifica errore query");
            Intent intent = new Intent("it.brivira.rungpstracker.QueryErrorIntent");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else
            Log.w(TAG, "impossibile notificare errore query, context null");
    }

    /**
     * Wraps ContentResolver.notifyChange so that a missing context or resolver, or an Exception
     * thrown while notifying, is logged and does not fail the insert, update or delete that
     * already changed the data.
     */
    private void notifyDataChanged(Uri uri) {
        try {
            Context context = getContext();
            if (context != null) {
                ContentResolver resolver = context.getContentResolver();
                if (resolver != null) {
                    // A null observer excludes none, so every observer registered for this URI is
                    // told of the change.
                    resolver.notifyChange(uri, null);
                } else
                    Log.w(TAG, "impossibile notificare modifica db: content resolver null");
            } else
                Log.w(TAG, "impossibile notificare modifica db: context null");
        } catch (Exception e) {
            Log.w(TAG, "impossibile notificare modifica db: " + e.getMessage());
        }
    }

}
