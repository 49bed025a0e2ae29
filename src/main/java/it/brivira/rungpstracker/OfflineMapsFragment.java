/*
 * Lists the imported offline maps and lets the user import a new one. A CursorLoader queries
 * OFFLINE_MAPS_URI and feeds the inner CursorAdapter, which shows each row's name, an active
 * marker and the update date taken from its details; tapping a row opens OfflineMapActivity for
 * that row's id. The add button checks storage permission, opens a file chooser limited to the map
 * extension and hands the chosen path to TaskIntentService. A progress dialog stays up until a
 * local broadcast reports the result, and that broadcast is only received between onResume and
 * onPause.
 */
package it.brivira.rungpstracker;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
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
import it.brivira.rungpstracker.model3.OfflineMapDetails;
import it.brivira.rungpstracker.utils.AppUtils;

import java.io.File;

public class OfflineMapsFragment extends android.support.v4.app.Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "it.brivira.rungpstracker.h";
    /**
     * Column order matters: bindView reads name, is_active and details at indexes 1, 2 and 3, and
     * CursorAdapter needs the _id column to supply the row id passed to the click listener.
     */
    private final String[] projection = {"_id", "name",
            "is_active", "details"};
    private android.support.v4.widget.CursorAdapter adapter;
    private ListView listView;
    /**
     * Exists only while resumed; onPause unregisters it and sets it to null, so a finish broadcast
     * sent while paused is not received.
     */
    private OfflineMapsFragment.ImportFinishedReceiver importReceiver;
    /**
     * Holds at most one dialog, because showProgressDialog dismisses any previous one before
     * creating another.
     */
    private ProgressDialog progressDialog;

    public OfflineMapsFragment() {
    }

    public static OfflineMapsFragment newInstance() {
        return new OfflineMapsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_offline_maps, container, false);
        Bundle bArgs = getArguments();

        listView = (ListView) v.findViewById(R.id.listview);
        listView.setDivider(null);
        listView.setDividerHeight(0);

        // The adapter starts with no cursor; onLoadFinished swaps in the query result once the
        // loader delivers it.
        adapter = new OfflineMapsAdapter(getActivity(), null, 0);
        //aggancio al loader manager con questa call
        getLoaderManager().initLoader(0, bArgs, this);
        listView.setAdapter(adapter);
        // This is the AdapterView (our List) item selected (clicked) callback
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Log.d(TAG, "on offline map click, position: " + position + " id: " + id);

                Intent intent = new Intent(getActivity(), OfflineMapActivity.class);
                // The id is the row's _id value, so OfflineMapActivity receives the database key
                // of the tapped map under ElementId.
                intent.putExtra("ElementId", id);
                startActivity(intent);
            }
        });


        final FloatingActionButton fab = (FloatingActionButton) v.findViewById(R.id.addOfflineMap);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "add map clicked");
                requestFileChooser();
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        Context context = getContext();
        if (context != null) {
            // A new receiver is created and registered on each resume and unregistered on the
            // matching pause, keeping exactly one registration while the fragment is resumed.
            IntentFilter filter = new IntentFilter();
            filter.addAction("it.brivira.rungpstracker.NotifyMapImportFinishedIntent");
            importReceiver = new OfflineMapsFragment.ImportFinishedReceiver();
            LocalBroadcastManager.getInstance(context).registerReceiver(importReceiver, filter);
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
            LocalBroadcastManager.getInstance(context).unregisterReceiver(importReceiver);
        }
        importReceiver = null;

        // Once the receiver is gone the finish broadcast can no longer close the dialog, so it is
        // dismissed here rather than left open.
        dismissProgressDialog();
    }

    private void requestFileChooser() {
        Context context = getContext();
        FragmentActivity activity = getActivity();

        // The context is needed for the permission check and the activity for the request, so a
        // click while detached does nothing.
        if (context == null || activity == null) return;

        int permissionCheck = ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // When permission is missing the chooser is not opened; the result of the request goes to
        // the activity's permission callback under code 204.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // No write permission (WRITE_EXTERNAL_STORAGE) yet: ask for it.
            ActivityCompat.requestPermissions(activity, new String[]
                    {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 204);
        } else {
            Log.d(TAG, "apro dialog per selezione mappa da importare");
            showFileChooser();
        }
    }

    public void showFileChooser() {
        try {
            // The chooser lists only files with the map extension; on a choice the listener starts
            // the import, and any failure building or showing the dialog is logged.
            com.obsez.android.lib.filechooser.ChooserDialog selectDialog = new com.obsez.android.lib.filechooser.ChooserDialog().with(getContext())
                    .withFilter(false, false, "map")
                    .withStartFile((String) null)
                    .withIcon(R.drawable.ic_launcher)
                    .withChosenListener(new com.obsez.android.lib.filechooser.ChooserDialog.Result() {
                        @Override
                        public void onChoosePath(String filePath, File file) {
                            Log.d(TAG, "file scelto: " + filePath);
                            Context context = getContext();
                            // The import itself runs in TaskIntentService; the non-cancelable
                            // dialog stays up until the finish broadcast or onPause dismisses it.
                            if (context != null) {
                                showProgressDialog(false, getString(R.string.importing), getString(R.string.loading_message));
                                TaskIntentService.startMapImport(context, filePath);
                            }
                        }
                    })
                    .build();

            selectDialog.show();

        } catch (Exception e) {
            Log.w(TAG, "eccezione apertura file chooser: " + e.getMessage());
        }
    }

    private void dismissProgressDialog() {
        try {
            if (progressDialog != null) {
                Log.w(TAG, "dismetto dialog");
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            Log.w(TAG, "eccezione dismiss progress dialog: " + e.getMessage());
            // The field is cleared on failure too, so a dialog that cannot be dismissed is dropped
            // instead of being retried later.
            progressDialog = null;
        }
    }

    private void showProgressDialog(boolean cancelable, String title, String message) {
        // Dismissing first keeps a single dialog on screen and the field pointing at the one being
        // shown.
        dismissProgressDialog();

        try {
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setTitle(title);
            progressDialog.setMessage(message);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(cancelable);
            progressDialog.show();
        } catch (Exception e) {
            Log.w(TAG, "eccezione show loading dialog");
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.d(TAG, "creo loader");
        // Queries every offline map with no filter or sort order, so rows appear in the provider's
        // default order.
        return new CursorLoader(
                getActivity().getApplicationContext(),
                RunGpsContentProvider.OFFLINE_MAPS_URI,
                projection,
                /*where*/ null,/*args*/ null,/*sort*/ null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int iResults = 0;
        if (data != null) {
            iResults = data.getCount();
        }
        Log.d(TAG, "loader finished, numero di risultati: " + iResults);
        final TextView infoView;
        // swapCursor hands the new cursor to the adapter without closing the old one; the loader
        // owns both and closes them itself.
        adapter.swapCursor(data);

        if (getView() != null) {
            infoView = (TextView) getView().findViewById(R.id.textViewInfoOfflineMaps);
            if (infoView != null) {
                // The info text shows only when there are no rows: 0 rows, including a null
                // cursor, makes it visible and 3 rows hides it.
                if (iResults > 0) {
                    infoView.setVisibility(View.GONE);
                } else {
                    infoView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.d(TAG, "loader reset");
        // Removes the cursor the loader is about to release, so the adapter never reads a closed
        // cursor.
        adapter.swapCursor(null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host other than MainActivity makes the cast throw; the exception is logged and
        // attaching still completes.
        try {
            MainActivity activity = (MainActivity) context;
            activity.onSectionAttached(9);
        } catch (Exception e) {
            Log.w(TAG, "eccezione attach context: " + e.getMessage());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Binds one offline_map_item row per cursor row: newView inflates the row layout and bindView
     * fills it from the projection columns.
     */
    private class OfflineMapsAdapter extends android.support.v4.widget.CursorAdapter {
        private final LayoutInflater inflater;

        public OfflineMapsAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);

            inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView itemLabel = (TextView) view.findViewById(R.id.itemLabel);
            ImageView itemCheckbox = (ImageView) view.findViewById(R.id.itemCheckbox);
            TextView itemDetail = (TextView) view.findViewById(R.id.itemDetail);

            // Extract properties from cursor
            String name = cursor.getString(1);
            int isActive = cursor.getInt(2);
            String sDetails = cursor.getString(3);

            // OfflineMapDetails is built from the raw details text and supplies the map date shown
            // below the name.
            OfflineMapDetails details = new OfflineMapDetails(sDetails);

            // Populate fields with extracted properties
            itemLabel.setText(name);
            // Any positive is_active value counts as active and shows the check icon; 0 or below
            // hides it.
            if (isActive > 0) {
                itemCheckbox.setVisibility(View.VISIBLE);
            } else {
                itemCheckbox.setVisibility(View.GONE);
            }

            // A date of 0 or less leaves the detail line blank; the formatting string comes from
            // the enclosing fragment's getString, which needs the fragment attached.
            if (details.getMapDate() > 0) {
                itemDetail.setText(getString(R.string.date_of_update, TrackerUtils.formatDateTimeLong(context, details.getMapDate())));
            } else {
                itemDetail.setText("");
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return inflater.inflate(R.layout.offline_map_item, parent, false);
        }
    }

    /**
     * Closes the progress dialog and reports the import result: a Result extra above 0 means
     * success with a short toast, while 0, a negative value or a missing extra means failure with
     * a long toast.
     */
    private class ImportFinishedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked even though the filter registers only this one, so any other
            // action delivered here is ignored.
            if (intent.getAction().equals("it.brivira.rungpstracker.NotifyMapImportFinishedIntent")) {
                //update view on task finished
                dismissProgressDialog();

                if (intent.getIntExtra("Result", 0) > 0) {
                    Log.d(TAG, "mappa importata correttamente");
                    AppUtils.showToast(context, getString(R.string.import_map_ok), Toast.LENGTH_SHORT);
                } else {
                    Log.w(TAG, "errore importazione mappa");
                    AppUtils.showToast(context, getString(R.string.import_map_ko), Toast.LENGTH_LONG);
                }
            }
        }
    }
}
