/*
 * Deletes the stored user-guide file on a background thread as soon as the screen opens, then
 * closes itself. The path comes from the AppState singleton. A missing file or any exception only
 * adds a log line, so the activity finishes in every case.
 */
package it.brivira.rungpstracker;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.io.File;

/**
 * Gestisce la pulizia dello spazio su disco se l'applicazione 
 * è chiamata dalle impostazioni del sistema. 
 */

public class ManageSpaceActivity extends AppCompatActivity {

    private static final String logTag = ManageSpaceActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_manage_space);

        // The serial executor runs this task one at a time with other tasks on it. The null
        // varargs array is passed because the task takes no parameters.
        new DiskCleanupTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[])null);
    }

    private class DiskCleanupTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            Log.d(logTag, "inizio pulizia disco, richiamato da impostazioni di sistema");

            AppState appState = AppState.getInstance();

            try {
                File userGuide = new File(appState.getUserGuidePath());
                if (userGuide.exists()) {
                    Log.d(logTag, "cancello manuale utente");
                    boolean deleted = userGuide.delete();
                    Log.d(logTag, "manuale utente cancellato? " + deleted);
                } else {
                    Log.d(logTag, "manuale utente non esiste, nulla da cancellare");
                }
            } catch (Exception err) {
                Log.w(logTag, "eccezione cancellazione user guide: " + err.getMessage());
            }

            Log.d(logTag, "fine pulizia disco, richiamato da impostazioni di sistema");
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Log.d(logTag, "pulizia disco richiamata da impostazioni di sistema terminata, esco");
            try {
                finish();
            } catch (Exception err) {
                Log.w(logTag, "eccezione chiusura activity gestione spazio disco: " + err.getMessage());
            }
        }
    }

}
