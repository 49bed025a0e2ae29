/*
 * Lists the stored recording profiles, highest id first, using a CursorLoader on the
 * settings-profiles content URI and a CursorAdapter that shows each row's activity label and
 * indoor or outdoor mode. onCreate builds the label map the adapter reads and then starts the
 * loader. onLoadFinished swaps in the cursor, records its row count and shows or hides the
 * empty-list text. Tapping a row opens ProfileSettingsActivity with that row's id, while the add
 * button opens it with no id.
 */
package it.brivira.rungpstracker;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import it.brivira.rungpstracker.model.TrackerUtils;

import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Activity che mostra la lista dei profili di registrazioni.
 */
public class SettingsProfileListActivity extends BaseRunGpsActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String LOG_TAG = SettingsProfileListActivity.class.getName();

    // adapter per il caricamento dati
    private CursorAdapter adapter;

    // variabili su cui si basa il loader
    private final AtomicInteger cursorCount = new AtomicInteger(0);
    /**
     * Column order matters: bindView reads activity at index 1 and mode at index 2, and
     * CursorAdapter needs the _id column.
     */
    private final String[] projection = {"_id", "activity", "mode"};
    /**
     * Maps an activity value to its display label, with -1 mapped first to the "any" string.
     */
    private final LinkedHashMap<Integer, String> activityLabels = new LinkedHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_profile_list);
        configureAds();

        // Rebuilt from resources here, before the adapter that reads the map is attached.
        activityLabels.clear();
        activityLabels.put(-1, getString(R.string.any));

        String[] activitiesOptions = getResources().getStringArray(R.array.activities_options);
        String[] activitiesValues = getResources().getStringArray(R.array.activities_values);

        // The options array length drives the loop; each key is whatever
        // TrackerUtils.activityOptionValue derives from the values array at the same index.
        for (int index = 0; index < activitiesOptions.length; index++)
            activityLabels.put(TrackerUtils.activityOptionValue(activitiesValues, index), activitiesOptions[index]);

        // inizializzazione adapter
        adapter = new ProfileCursorAdapter(this, null, 0);

        ListView listView = (ListView) findViewById(R.id.listview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
                // id is the row's _id column, supplied by CursorAdapter and passed on as the
                // ElementId extra.
                Log.d(LOG_TAG, "on click, position: " + position + " id: " + id);

                // mostra l'activity di dettaglio
                Intent intent = new Intent(SettingsProfileListActivity.this, ProfileSettingsActivity.class);
                intent.putExtra("ElementId", id);
                SettingsProfileListActivity.this.startActivity(intent);
            }
        });

        // caricamento del loader
        getSupportLoaderManager().initLoader(0, null, this);
    }

    /**
     * Gestito il click al pulsante di aggiunta profilo.
     *
     * @param view view
     */
    public void onAddProfileClicked(View view) {
        // mostra l'activity di dettaglio
        Intent intent = new Intent(this, ProfileSettingsActivity.class);
        // No ElementId extra is set, unlike a row click.
        startActivity(intent);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loader 0 queries every profile (no selection) with the projection above, sorted by _id
        // descending.
        Log.d(LOG_TAG, "creo loader, id: " + id);

        // creazione loader sulla tabella profili
        return new CursorLoader(
                getApplicationContext(),
                RunGpsContentProvider.SETTINGS_PROFILES_URI,
                projection,   // projection
                null,                   // selection columns
                null,                   // selection args
                "_id DESC"  // sort order
        );
    }

    /**
     * Runs on the UI thread and reads cursorCount when it executes, so the no-results text is
     * shown exactly when the last loaded cursor had zero rows. A missing view or any exception is
     * only logged.
     */
    private void updateNoResultsVisibility() {
        // aggiorno la visibilità sul thread della ui
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    TextView tvNoResults = (TextView) findViewById(R.id.textViewNoResults);

                    if (tvNoResults != null) {
                        if (cursorCount.get() == 0)
                            tvNoResults.setVisibility(View.VISIBLE);
                        else
                            tvNoResults.setVisibility(View.GONE);
                    } else {
                        Log.w(LOG_TAG, "tvNoResults null, impossibile impostarne la visbilità");
                    }
                } catch (Exception e) {
                    Log.w(LOG_TAG, "eccezione impostazione visibilità tvNoResults: " + e.getMessage());
                }
            }
        });
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cur) {
        // A null cursor counts as zero rows, so the empty-list text appears.
        int counter = cur != null ? cur.getCount() : 0;

        cursorCount.set(counter);

        Log.d(LOG_TAG, "loader finished, numero di risultati: " + counter + " threadId: " + Thread.currentThread().getId());

        // swapCursor does not close the previous cursor; the loader owns it.
        adapter.swapCursor(cur);

        updateNoResultsVisibility();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.d(LOG_TAG, "loader reset");

        // Drops the adapter's cursor reference; cursorCount and the empty-list text are left
        // unchanged.
        adapter.swapCursor(null);
    }

    /**
     * Adapter che permette di mostrare i singoli elementi in una ListView.
     */
    private class ProfileCursorAdapter extends CursorAdapter {
        private final LayoutInflater inflater;

        public ProfileCursorAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Indexes follow the projection order: 1 is activity, 2 is mode.
            int activityType = cursor.getInt(1);
            int mode = cursor.getInt(2);

            TextView textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
            TextView textViewSummary = (TextView) view.findViewById(R.id.textViewSummary);

            String title = getString(R.string.activity);

            // A label is appended only when the map size exceeds activityType + 1. Example: -1
            // plus three options gives size 4, so types -1 to 2 get a label, while type 3 or
            // higher shows the bare title.
            if (activityLabels.size() > activityType + 1)
                title += " " + activityLabels.get(activityType).toString();

            textViewTitle.setText(title);

            // Mode 1 shows as indoor; every other value, including 0, shows as outdoor.
            if (mode == 1)
                textViewSummary.setText(getString(R.string.pref_indoor_mode));
            else
                textViewSummary.setText(getString(R.string.outdoor_mode));
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return inflater.inflate(R.layout.profile_settings_item, parent, false);
        }
    }
}
