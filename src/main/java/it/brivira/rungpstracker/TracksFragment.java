/*
 * Lists the stored tracks and lets the user import a GPX file as a new track. A CursorLoader
 * queries the tracks content provider and hands its cursor to an inner CursorAdapter. The adapter
 * draws each row's name, active marker and distance, in kilometres or miles according to a
 * preference read at attach time. Tapping a row opens the track activity with the row id. The
 * floating button checks storage permission, opens a file chooser and starts a background import
 * under a progress dialog, which a local broadcast closes when the result arrives; the receiver
 * for it exists only between onResume and onPause.
 */
package it.brivira.rungpstracker;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import it.brivira.rungpstracker.model.TrackerUtils;
import it.brivira.rungpstracker.model2.AppPreferences;
import it.brivira.rungpstracker.utils.AppUtils;

import java.io.File;

public class TracksFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = "it.brivira.rungpstracker.m";

    private ListView listView;
    private CursorAdapter trackAdapter;
    /**
     * Projection for the track loader. bindView reads columns by position, so name, is_active and
     * distance must stay at indexes 1 to 3; _id is required because CursorAdapter takes item ids
     * from it.
     */
    private final String[] TRACK_COLUMNS = new String[]{
            "_id",
            "name",
            "is_active",
            "distance",
    };
    /**
     * Preferred distance unit: 0 shows kilometres and any other value shows miles. It is loaded in
     * onAttach and stays 0 if that fails.
     */
    private int distanceUnit = 0;
    /**
     * Set only while the fragment is resumed and null otherwise, so onPause can tell whether there
     * is a receiver to unregister.
     */
    private ImportResultReceiver importReceiver;
    /**
     * The one progress dialog currently shown for an import, or null when none is shown.
     */
    private ProgressDialog progressDialog;

    public TracksFragment() {
    }

    public static TracksFragment newInstance() {
        return new TracksFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // newInstance sets no arguments, so this bundle is normally null; it is only forwarded to
        // the loader, which does not read it.
        View v = inflater.inflate(R.layout.fragment_tracks, container, false);
        Bundle bundle = getArguments();

        listView = (ListView) v.findViewById(R.id.listview);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        // The adapter starts with no cursor, and onLoadFinished swaps the loaded one in, so the
        // list stays empty until the first query completes.
        trackAdapter = new TrackAdapter(getActivity(), null, 0);
        // Loader id 0. If a loader with this id already exists, it is reused and its last cursor
        // is delivered again instead of a new query being started.
        getLoaderManager().initLoader(0, bundle, this);
        listView.setAdapter(trackAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int position, long id) {
                Log.d(TAG, "on track click, position: " + position +
                        " id: " + id);
                Intent intent = new Intent(getActivity(),
                        TrackActivity.class);
                // id is the row's _id value supplied by the CursorAdapter, passed as a long extra.
                intent.putExtra("ElementId", id);
                startActivity(intent);
            }
        });
        FloatingActionButton fab = (FloatingActionButton) v.findViewById(R.id.addTrack);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "add track clicked");
                requestImportFile();
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        if (getContext() != null) {
            IntentFilter filter = new IntentFilter();
            // Must match the action string compared in ImportResultReceiver. Only broadcasts sent
            // through the local broadcast manager reach this receiver.
            filter.addAction("it.brivira.rungpstracker.NotifyGPXImportFinishedIntent");
            // A new receiver is created on each resume and registered in-process, so results
            // broadcast while the fragment is paused are not received here.
            importReceiver = new ImportResultReceiver();
            android.support.v4.content.LocalBroadcastManager.getInstance(getContext())
                    .registerReceiver(importReceiver, filter);
        } else {
            Log.w(TAG, "context null, impossibile registrare broadcast receiver");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        Context context = getContext();
        if (importReceiver != null && context != null) {
            android.support.v4.content.LocalBroadcastManager.getInstance(context)
                    .unregisterReceiver(importReceiver);
        }
        // Clearing the field and closing the dialog means a paused fragment leaves no import
        // dialog on screen, even while the import runs.
        importReceiver = null;
        dismissLoadingDialog();
    }

    /**
     * Richiede i permessi di scrittura sullo storage per consentire all'utente
     * di scegliere un gpx da importare
     */
    private void requestImportFile() {
        Context context = getContext();
        FragmentActivity activity = getActivity();
        // Runs from a click, but the fragment may already be detached, and both objects are needed
        // below.
        if (context == null || activity == null) {
            return;
        }
        // Without the permission, this only issues the system request with code 203, and the
        // result goes to the activity's permission callback. The chooser opens on a later tap,
        // once the permission is granted.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(getContext(),
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            android.support.v4.app.ActivityCompat.requestPermissions(activity,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    203);
        } else {
            Log.d(TAG, "apro dialog per selezione GPX da importare");
            openFileChooser();
        }
    }

    /**
     * Apre il file chooser per la scelta del file gpx da importare
     */
    public void openFileChooser() {
        try {
            // The chooser shows files with the gpx extension and reports the chosen one through
            // the listener below.
            new com.obsez.android.lib.filechooser.ChooserDialog()
                    .with(getContext())
                    .withFilter(false, false, "gpx")
                    .withStartFile((String) null)
                    .withIcon(R.drawable.ic_launcher)
                    .withChosenListener(new com.obsez.android.lib.filechooser.ChooserDialog.Result() {
                        @Override
                        public void onChoosePath(String path, File pathFile) {
                            Log.d(TAG, "file scelto: " + path);
                            // The chooser is asynchronous, so the fragment may have detached by
                            // the time a path is picked; in that case nothing is imported.
                            Context context = getContext();
                            if (context != null) {
                                // The dialog cannot be cancelled by the user; it stays up until
                                // ImportResultReceiver or onPause dismisses it.
                                showLoadingDialog(false, getString(R.string.importing),
                                        getString(R.string.loading_message));
                                // Hands the path to the intent service. The outcome comes back as
                                // the import-finished broadcast with an int Result extra.
                                TaskIntentService.startGpxImport(context, path);
                            }
                        }
                    })
                    .build()
                    .show();
        } catch (Exception ex) {
            // Any failure while building or showing the chooser is only logged, so the tap has no
            // visible effect.
            Log.w(TAG, "eccezione apertura file chooser: " + ex.getMessage());
        }
    }

    /**
     * Chiude il dialog di caricamento
     */
    private void dismissLoadingDialog() {
        try {
            // Nulling the field after dismiss makes repeated calls no-ops, so onPause, the
            // receiver and showLoadingDialog can all call this.
            if (progressDialog != null) {
                Log.w(TAG, "dismetto dialog");
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception ex) {
            Log.w(TAG, "eccezione dismiss progress dialog: " + ex.getMessage());
            // The reference is dropped even when dismiss throws, so a broken dialog is never
            // dismissed again.
            progressDialog = null;
        }
    }

    /**
     * Mostra un dialog di caricamento
     *
     * @param cancelable true per rendere possibile la cancellazione
     * @param title      stringa del titolo
     * @param loaderData stringa del testo
     */
    private void showLoadingDialog(boolean cancelable, String title, String loaderData) {
        // Closing any previous dialog first keeps at most one dialog referenced by the field.
        dismissLoadingDialog();
        try {
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setTitle(title);
            progressDialog.setMessage(loaderData);
            // No progress value is ever set, so the dialog shows a spinner until it is dismissed.
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(cancelable);
            progressDialog.show();
        } catch (Exception ex) {
            Log.w(TAG, "eccezione show loading dialog");
        }
    }


    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        Log.d(TAG, "creo loader");
        // Queries every track with no selection or sort order. It uses the application context so
        // the loader holds no reference to the activity.
        return new CursorLoader(getActivity().getApplicationContext(),
                RunGpsContentProvider.TRACKS_URI, TRACK_COLUMNS,
                null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        int numResult = 0;
        // A null cursor counts as zero results.
        if (cursor != null) {
            numResult = cursor.getCount();
        }
        Log.d(TAG, "loader finished, numero di risultati: " + numResult);
        // swapCursor does not close the previous cursor; the loader owns the cursors it delivers
        // and closes them itself.
        trackAdapter.swapCursor(cursor);
        if (getView() != null) {
            TextView textViewInfo = (TextView) getView().findViewById(R.id.textViewInfoTracks);
            if (textViewInfo != null) {
                // The info text shows only when there are no tracks. For example, an empty table
                // gives numResult 0, so the text becomes VISIBLE.
                if (numResult > 0) {
                    textViewInfo.setVisibility(View.GONE);
                } else {
                    textViewInfo.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.d(TAG, "loader reset");
        // Drops the adapter's cursor before the loader closes it, so the list never reads from a
        // closed cursor.
        trackAdapter.swapCursor(null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Any other host throws ClassCastException here; the catch only logs it, and
            // distanceUnit keeps its default of 0.
            MainActivity activity = (MainActivity) context;
            activity.onSectionAttached(8);
            AppPreferences prefs = new AppPreferences(context);
            // The preference must be loaded before getDistanceUnit is read, and release is called
            // once the value is copied.
            prefs.loadDistanceUnit();
            distanceUnit = prefs.getDistanceUnit();
            prefs.release();
        } catch (Exception ex) {
            Log.w(TAG, "eccezione attach context: " + ex.getMessage());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * A non-static inner class, so bindView can read distanceUnit and the fragment's string
     * resources.
     */
    private class TrackAdapter extends
            CursorAdapter {
        private final LayoutInflater inflater;

        public TrackAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView itemLabelTextView = (TextView) view
                    .findViewById(R.id.itemLabel);
            ImageView itemImageView = (ImageView) view.findViewById(R.id.itemCheckbox);
            TextView itemDetailTextView = (TextView) view.findViewById(R.id.itemDetail);

            String trackName = cursor.getString(1);
            int trackActive = cursor.getInt(2);
            float length = cursor.getFloat(3);
            String formattedLength;

            // Distances are stored in metres. For example, 5234 becomes 5.234 before formatting
            // and is shown with the km abbreviation.
            if (distanceUnit == 0) {
                String formattedDecimal = TrackerUtils.formatDecimal(length / 1000f, false);
                String units = TracksFragment.this.getString(R.string.km_abbreviation);
                formattedLength = formattedDecimal + " " + units;
            } else {
                // The miles branch converts the same metre value through TrackerUtils before
                // formatting.
                float lengthInMiles = TrackerUtils.metersToMiles(length);
                String formattedDecimal = TrackerUtils.formatDecimal(lengthInMiles, false);
                String units = TracksFragment.this.getString(R.string.mi_abbreviation);
                formattedLength = formattedDecimal + " " + units;
            }

            itemLabelTextView.setText(trackName);
            // The formatted value and its unit are inserted into the estimated distance string
            // resource.
            itemDetailTextView.setText(getString(R.string.estimated_distance, formattedLength));
            // Any positive is_active value shows the marker icon. Zero hides it with GONE, so the
            // row also gives up the icon's space.
            if (trackActive > 0) {
                itemImageView.setVisibility(View.VISIBLE);
            } else {
                itemImageView.setVisibility(View.GONE);
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // attachToRoot is false because the ListView adds the row to itself.
            return inflater.inflate(R.layout.track_item, parent, false);
        }
    }

    /**
     * LocalBroadcastManager delivers on the main thread, so onReceive can touch the dialog and
     * show toasts directly.
     */
    private class ImportResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction()
                    .equals("it.brivira.rungpstracker.NotifyGPXImportFinishedIntent")) {
                // The dialog closes whatever the outcome, because this broadcast marks the end of
                // the import.
                dismissLoadingDialog();
                // A missing Result extra defaults to 0 and is reported as a failure; only positive
                // values count as success.
                int result = intent.getIntExtra("Result", 0);
                if (result > 0) {
                    // import ok
                    Log.d(TAG, "gpx importato correttamente");
                    // Success gets a short toast, while failure uses a long one so the error stays
                    // visible longer.
                    AppUtils.showToast(context,
                            getString(R.string.import_gpx_ok), Toast.LENGTH_SHORT);
                } else {
                    // import ko
                    Log.w(TAG, "errore importazione gpx");
                    AppUtils.showToast(context,
                            getString(R.string.import_gpx_ko), Toast.LENGTH_LONG);
                }
            }
        }
    }
}
