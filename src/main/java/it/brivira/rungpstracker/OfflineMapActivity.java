/*
 * Shows and edits one offline map record whose row id arrives in the ElementId extra. A
 * CursorLoader reads its name, active flag and details string from the content provider, fills the
 * form, and then attaches a map fragment once storage permission is granted and the activity is
 * visible. Save and delete do not write directly: they hand the model to TaskIntentService and
 * wait for a local broadcast whose Id matches elementId, finishing on success. The flags
 * isVisible, queryCompleted and mapGesturesEnabled are shared across lifecycle callbacks.
 * attachMapFragment needs all of its preconditions to hold, and the gesture flag decides whether
 * the map fills the screen or sits at 300 dp above the details form.
 */
package it.brivira.rungpstracker;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.obsez.android.lib.filechooser.ChooserDialog;

import it.brivira.rungpstracker.model.TrackerUtils;
import it.brivira.rungpstracker.model3.MapOptions;
import it.brivira.rungpstracker.model3.OfflineMap;
import it.brivira.rungpstracker.model3.OfflineMapDetails;
import it.brivira.rungpstracker.utils.AppUtils;
import it.brivira.rungpstracker.utils.map.MapFragment;

import java.io.File;

public class OfflineMapActivity extends BaseRunGpsActivity implements
        LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = OfflineMapActivity.class.getCanonicalName();

    /**
     * Created lazily by attachMapFragment and kept afterwards, so later calls reuse the same
     * instance and only re-run the replace transaction. It is null until the first successful
     * attach.
     */
    private MapFragment mapFragment;

    /**
     * Row id of the map being edited. -1 means no id was passed, and onCreate then finishes the
     * activity. It is also used in the loader selection and to filter save broadcasts.
     */
    private long elementId;
    /**
     * Built from the loaded row or restored from saved state, and null until then. onLoadFinished
     * finishes the activity if it is still null after loading.
     */
    private OfflineMap mapModel;

    /**
     * Column order matters because loadModelFromCursor reads these columns by index 0 to 3. Adding
     * or reordering columns here must be mirrored there.
     */
    private final String [] projection = new String[]{
            "_id",
            "name",
            "is_active",
            "details"
    };

    // per gestire broadcast che notifica modifiche
    private MapSavedReceiver receiver;
    private ScrollView scrollView;

    /**
     * False between onStop or onSaveInstanceState and the next start. attachMapFragment skips the
     * fragment commit while it is false, since committing a transaction after state is saved
     * throws.
     */
    private boolean isVisible = true;
    /**
     * Set once the loader has delivered a row, or restored from saved state. It gates both the map
     * fragment and the visibility of the gestures menu item.
     */
    private boolean queryCompleted = false;

    /**
     * True while the map is expanded to full screen and keeps its own touch gestures. It is
     * toggled from the menu, set when a map interaction ends, cleared by Back, and saved across
     * recreation.
     */
    private boolean mapGesturesEnabled = false;
    /**
     * Limits the storage permission request to at most once per onCreate, instead of once on every
     * onResume.
     */
    private boolean permissionRequested = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isVisible = true;
        setContentView(R.layout.activity_offline_map);

        configureAds();

        mapFragment = null;
        permissionRequested = false;

        settings.initOfflineMaps(this);

        Intent startIntent = getIntent();
        Bundle extras = null;
        if (startIntent != null) {
            extras = startIntent.getExtras();
        } else {
            Log.w(TAG, "intent null, impossibile ottenere extra");
        }

        elementId = -1;
        mapModel = null;

        // abilita caricamento
        TextView loadingView = (TextView) findViewById(R.id.textViewLoading);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        // The loading text stays up and the form stays hidden until loadModelFromCursor finds the
        // row.
        loadingView.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);

        if (extras != null && extras.containsKey("ElementId")) {
            elementId = extras.getLong("ElementId");
        }

        // Without a valid id there is nothing to load. Otherwise loader 1 runs the query built in
        // onCreateLoader, and onLoadFinished receives the row.
        if (elementId == -1) {
            Log.w(TAG, "elementId non passato, termino activity");
            finish();
        } else {
            getSupportLoaderManager().initLoader(1, null, this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isVisible = true;

        // The answer arrives in onRequestPermissionsResult with request code 202, which attaches
        // the map or finishes. When permission is already granted, the map is attached from
        // loadModelFromCursor instead.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && !permissionRequested) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    202);
            permissionRequested = true;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("it.brivira.rungpstracker.NotifyOfflineMapSavedIntent");

        // A new receiver is registered on every resume and unregistered in onPause, so save and
        // delete results are handled only while the activity is in the foreground.
        receiver = new MapSavedReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause offline map activity");

        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }
        receiver = null;
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop offline map activity");

        isVisible = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart offline map activity");

        isVisible = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // 202 matches the code used in onResume; results for any other request code are ignored
        // here.
        if (requestCode == 202) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "permesso di accedere allo storage consentito");
                // attachMapFragment still returns early if the query has not completed. In that
                // case loadModelFromCursor attaches the map later.
                attachMapFragment();
            } else {
                // permission denied, boo!
                Log.d(TAG, "permesso di accedere allo storage non consentito, termino activity");
                finish();
            }
        }
    }

    public void onSaveClicked(View v) {
        Log.d(TAG, "save clicked");

        // Copies the edited name and active checkbox into mapModel first, so the service receives
        // the current form values. The style path is already in the model from the chooser or the
        // clear button. The outcome comes back through MapSavedReceiver.
        updateModelFromForm();

        TaskIntentService.startOfflineMapUpdate(v.getContext(), mapModel, false);
    }

    public void onDeleteClicked(View v) {
        Log.d(TAG, "delete clicked");

        // dialog di conferma
        DeleteMapDialogFragment dialogFragment = new DeleteMapDialogFragment();
        dialogFragment.setCancelable(true);
        // Confirming in this dialog calls deleteMap on this activity.
        AppUtils.showDialogSafely(dialogFragment, "Confirm map deletion", this);
    }

    public void onClearMapStyle(View v) {
        Log.d(TAG, "clear map style clicked");
        if (mapModel != null && mapModel.getDetails() != null) {
            // An empty path means no style. updateForm then shows --- and hides the clear icon.
            mapModel.getDetails().setStylePath("");
            updateForm();
        }
    }

    /**
     * Static, so the framework can recreate it on its own. It reaches the activity through
     * getActivity() rather than holding a reference to it.
     */
    public static class DeleteMapDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.confirmation_required)
                    .setMessage(R.string.confirm_map_deletion)
                    .setPositiveButton(R.string.confirm_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Log.d(TAG, "confermata cancellazione");

                            // Any exception here, such as the activity being detached or of
                            // another type, is caught. The user then gets the delete-failed toast
                            // if an activity is still attached.
                            try {
                                OfflineMapActivity activity = (OfflineMapActivity) getActivity();
                                activity.deleteMap();
                            } catch (Exception ex) {
                                Log.w(TAG, "eccezione cancellazione mapp: " + ex.getMessage());

                                if (getActivity() != null) {
                                    AppUtils.showToast(getActivity(), getString(R.string.map_deleted_ko), Toast.LENGTH_LONG);
                                }
                            }
                        }
                    })
                    .setNegativeButton(R.string.confirm_ko, null);

            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    // avvia la cancellazione della mappa
    public void deleteMap() {
        // The last argument true requests deletion instead of the save that onSaveClicked requests
        // with false. The outcome arrives as a broadcast handled by MapSavedReceiver.
        TaskIntentService.startOfflineMapUpdate(this, mapModel, true);
    }

    public void onChooseMapStyleClick(View v) {
        Log.d(TAG, "choose map style click");

        try {
            // Only xml files are offered. The chosen path goes into the model details and is shown
            // by updateForm, but it is not persisted until Save is pressed.
            String[] possibleFileExtensions = new String[]{"xml"};

            new ChooserDialog()
                    .with(v.getContext())
                    .withFilter(false, false, possibleFileExtensions)
                    .withStartFile((String) null)
                    .withIcon(R.drawable.ic_launcher)
                    .withChosenListener(new ChooserDialog.Result() {
                        @Override
                        public void onChoosePath(String filePath, File file) {
                            Log.d(TAG, "file per stile mappa scelto: " + filePath);
                            if (mapModel != null && mapModel.getDetails() != null) {
                                mapModel.getDetails().setStylePath(filePath);
                                updateForm();
                            }
                        }
                    })
                    .build().show();



        } catch (Exception ex) {
            Log.w(TAG, "eccezione apertura file chooser: " + ex.getMessage());
        }
    }


    /**
     * Writes the form back into mapModel. The checkbox maps to status 1 when checked and 0
     * otherwise, which matches updateForm treating any status above 0 as active. Requires a
     * non-null mapModel.
     */
    private void updateModelFromForm() {
        TextInputEditText editTextMapName = (TextInputEditText)findViewById(R.id.editTextMapName);
        CheckBox checkBoxActive = (CheckBox) findViewById(R.id.checkBoxIsActive);

        mapModel.setName(editTextMapName.getEditableText().toString());
        if (checkBoxActive.isChecked()) {
            mapModel.setStatus(1);
        } else {
            mapModel.setStatus(0);
        }
    }

    /**
     * Each guard returns without effect. The activity must be visible, the row loaded and storage
     * permission granted, so the map gets attached by whichever of loadModelFromCursor or
     * onRequestPermissionsResult completes the last condition.
     */
    private void attachMapFragment() {
        if (!isVisible) {
            Log.d(TAG, "impossibile fare commit transazioni, non attivo map fragment");
            return;
        }

        if (!queryCompleted) {
            Log.d(TAG, "query al db non ancora completata, impossibile attivare map fragment");
            return;
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "permesso per accedere allo storage non concesso, impossibile caricare mappa offline");
            return;
        }

        // recreate
        if (mapFragment == null) {
            Log.d(TAG, "creo nuovo map fragment");
            // The map and style paths are read from the model details only when the fragment is
            // created. A style chosen later does not reach an existing fragment, because that
            // fragment is reused as is.
            MapOptions options = new MapOptions();

            options.setMapPath(mapModel.getDetails().getMapPath());
            options.setStylePath(mapModel.getDetails().getStylePath());
            options.setZoomToMapBounds(true);

            mapFragment = MapFragment.newInstance(options);

            mapFragment.setInteractionListener(new MapFragment.MapInteractionListener() {
                @Override
                public void onUserInteractionStart() {
                    Log.d(TAG, "on map touch");
                    // With gestures off, the scroll view may still intercept the touch and scroll
                    // the form. With gestures on, it is told not to intercept, so the map keeps
                    // the touch stream.
                    scrollView.requestDisallowInterceptTouchEvent(mapGesturesEnabled);
                }

                @Override
                public void onUserInteractionEnd() {

                    // Ending any map interaction switches to gesture mode. enableMapGestures acts
                    // only on the first switch.
                    enableMapGestures();
                }
            });
        }

        Log.d(TAG, "attivo map fragment");
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // Uses replace rather than add, so running this again after a permission grant does not
        // stack a second map fragment in the container.
        transaction.replace(R.id.map_container, mapFragment);
        transaction.commit();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "salvo instance state");
        // Marked not visible so that nothing tries to commit a fragment transaction after state
        // has been saved.
        isVisible = false;

        if (mapModel != null) {
            // Syncs unsaved form edits into the model before it is serialized, so they survive
            // recreation.
            updateModelFromForm();
            outState.putString("OffileMapModel", mapModel.toJsonString());
        }
        outState.putBoolean("QueryCompleted", queryCompleted);

        outState.putBoolean("mapGesturesEnabled", mapGesturesEnabled);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        isVisible = true;
        if (savedInstanceState != null) {
            Log.d(TAG, "restore saved instance state");
            try {
                // If building the model from the saved string throws, the rest of this block is
                // skipped, leaving queryCompleted and the form as they were. The gesture flag is
                // restored separately so that it does not depend on the model.
                mapModel = new OfflineMap(savedInstanceState.getString("OffileMapModel"));
                queryCompleted = savedInstanceState.getBoolean("QueryCompleted");
                Log.d(TAG, "db query completed ripristinato da saved instance state: " + queryCompleted);
                updateForm();
            } catch (Exception ex) {
                Log.w(TAG, "eccezione restore saved instance state: " + ex.getMessage());
            }

            try {
                mapGesturesEnabled = savedInstanceState.getBoolean("mapGesturesEnabled");
            } catch (Exception ex) {
                Log.w(TAG, "eccezione caricamento savedInstanceState per map gestures: " + ex.getMessage());
            }
        }

        // Reapplies the container height and details visibility for the restored gesture flag,
        // since the recreated layout starts from its default sizes.
        if (mapGesturesEnabled) {
            expandMap();
        } else {
            shrinkMap();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves full-screen gesture mode. Only a second Back, with gestures off,
        // leaves the activity.
        if (mapGesturesEnabled) {
            mapGesturesEnabled = false;
            Log.d(TAG, "interazione mappa abilitata su indietro, cambio modalita'");
            shrinkMap();
            supportInvalidateOptionsMenu();
            AppUtils.showToast(this, getString(R.string.map_gestures_disabled), Toast.LENGTH_SHORT);
        } else {
            Log.d(TAG, "gestione indietro con super");
            super.onBackPressed();
        }
    }

    /**
     * Fills the form from mapModel and requires a loaded model with non-null details.
     */
    private void updateForm()
    {
        TextInputEditText editTextMapName = (TextInputEditText)findViewById(R.id.editTextMapName);
        CheckBox checkBoxActive = (CheckBox) findViewById(R.id.checkBoxIsActive);
        TextView mapStyle = (TextView) findViewById(R.id.textViewMapStyle);
        TextView dateOfUpdate = (TextView) findViewById(R.id.textViewDateOfUpdate);
        ImageView closeStyle = (ImageView) findViewById(R.id.clearMapStyle);


        editTextMapName.setText(mapModel.getName());
        checkBoxActive.setChecked(mapModel.getStatus() > 0);

        if (!TextUtils.isEmpty(mapModel.getDetails().getStylePath())) {
            mapStyle.setText(mapModel.getDetails().getStylePath());
            closeStyle.setVisibility(View.VISIBLE);
        } else {
            mapStyle.setText("---");
            closeStyle.setVisibility(View.GONE); // LA FACCIO SPARIRE
        }

        // The update date comes from the details and is formatted by TrackerUtils into the
        // date_of_update string.
        dateOfUpdate.setText(getString(R.string.date_of_update, TrackerUtils.formatDateTimeLong(this, mapModel.getDetails().getMapDate())));
    }

    /**
     * Uses only the first row. A null or empty cursor leaves mapModel unchanged, which
     * onLoadFinished treats as a failure unless a model was restored earlier.
     */
    private void loadModelFromCursor(int token, Cursor data) {
        Log.d(TAG, "async query completed, token: " + token);



        if (data != null && data.moveToFirst()) {

            // disabilita caricamento
            TextView loadingView = (TextView) findViewById(R.id.textViewLoading);
            ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
            loadingView.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);

            // Column indexes follow the projection order: id, name, is_active into status, and the
            // details string passed to the OfflineMapDetails constructor.
            mapModel = new OfflineMap();
            mapModel.setId(data.getLong(0));
            mapModel.setName(data.getString(1));
            mapModel.setStatus(data.getInt(2));
            OfflineMapDetails details = new OfflineMapDetails(data.getString(3));
            mapModel.setDetails(details);

            Log.d(TAG, "imposto db query a completata");
            // This must be set before attachMapFragment below, which returns early while
            // it is false.
            queryCompleted = true;
            // Rebuilds the menu so the gestures item, hidden until now, appears.
            supportInvalidateOptionsMenu();

            updateForm();
            attachMapFragment();
        }
    }

    /**
     * Acts only on the off-to-on transition, so repeated interaction ends do not repeat the toast,
     * the relayout or the menu rebuild. Failures are only logged.
     */
    private void enableMapGestures() {
        try {
            if (!mapGesturesEnabled) {
                mapGesturesEnabled = true;

                expandMap();
                AppUtils.showToast(this, getString(R.string.map_gestures_enabled), Toast.LENGTH_SHORT);
                supportInvalidateOptionsMenu();
            }
        } catch (Exception ex) {
            Log.w(TAG, "impossibile abilitare map scroll: " + ex.getMessage());
        }
    }

    /**
     * Full-screen mode: the map container takes all available height and the details form is
     * hidden. It is the counterpart of shrinkMap.
     */
    private void expandMap() {
        try {
            LinearLayout mapDetails = (LinearLayout) findViewById(R.id.map_details);
            FrameLayout mapContainer = (FrameLayout) findViewById(R.id.map_container);

            ViewGroup.LayoutParams params = mapContainer.getLayoutParams();
            // mappa a schermo intero
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mapContainer.setLayoutParams(params);

            mapDetails.setVisibility(View.GONE);
        } catch (Exception ex) {
            Log.w(TAG, "impossibile impostare mappa a schermo intero: " + ex.getMessage());
        }
    }

    private void shrinkMap() {
        try {
            LinearLayout mapDetails = (LinearLayout) findViewById(R.id.map_details);
            FrameLayout mapContainer = (FrameLayout) findViewById(R.id.map_container);

            ViewGroup.LayoutParams params = mapContainer.getLayoutParams();
            // mostro più piccola
            params.height = (int) AppUtils.dpToPx(300, this);
            mapContainer.setLayoutParams(params);

            mapDetails.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            Log.w(TAG, "impossibile ridurre mappa da schermo intero: " + ex.getMessage());
        }
    }

    /**
     * Runs again after each supportInvalidateOptionsMenu. The title names the action a tap would
     * take, and the item stays hidden until the row has loaded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_offline_map, menu);

        // configura voci compatibilmente con lo stato dell'activity
        MenuItem currentItem = menu.findItem(R.id.action_map_gestures);

        if (currentItem != null) {
            if (mapGesturesEnabled) {
                currentItem.setTitle(R.string.action_disable_map_gestures);
            } else {
                currentItem.setTitle(R.string.action_enable_map_gestures);
            }

            if (queryCompleted) {
                currentItem.setVisible(true);
            } else {
                currentItem.setVisible(false);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_map_gestures) {

            // This menu toggle works in both directions, unlike enableMapGestures, and it always
            // shows the toast for the new state.
            mapGesturesEnabled = !mapGesturesEnabled;

            if (mapGesturesEnabled) {
                expandMap();
                AppUtils.showToast(this, getString(R.string.map_gestures_enabled), Toast.LENGTH_SHORT);
            } else {
                shrinkMap();
                AppUtils.showToast(this, getString(R.string.map_gestures_disabled), Toast.LENGTH_SHORT);
            }
            supportInvalidateOptionsMenu();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int token = loader.getId();

        Log.d(TAG, "loader finished, id: " + token);

        try {
            // Any exception while reading the row clears mapModel, so a half-built model is not
            // kept and the activity finishes below.
            loadModelFromCursor(token, data);
        } catch (Exception ex) {
            Log.w(TAG, "eccezione async query completed: " + ex.getMessage());
            mapModel = null;
        }

        if (mapModel == null) {
            Log.w(TAG, "impossibile ricavare offline map model, termino activity");
            finish();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        int token = loader.getId();
        Log.d(TAG, "loader reset! id: " + token);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.d(TAG, "creo loader id: " + id);

        // Queries the provider for the single row whose _id equals elementId, using the columns in
        // projection. The cursor comes back in onLoadFinished.
        return new CursorLoader(this.getApplicationContext(),
                RunGpsContentProvider.OFFLINE_MAPS_URI, projection, "_id=" + elementId, null, null);
    }

    /**
     * Handles the result of a save or delete started from this screen, where a Result above 0
     * counts as success. Broadcasts carrying another map id are ignored, and a missing Id extra
     * reads as -1.
     */
    private class MapSavedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("it.brivira.rungpstracker.NotifyOfflineMapSavedIntent")) {

                int result = intent.getIntExtra("Result", 0);
                boolean isDeletion = intent.getBooleanExtra("IsDeleted", false);
                long id = intent.getLongExtra("Id", -1);

                // considero solo le notifiche relative alla mia mappa
                if (id == elementId) {
                    if (result > 0) {
                        // ok!
                        Log.d(TAG, "mappa modificata correttamente, id: " + id + " isDeletion?" + isDeletion);

                        if (isDeletion) {
                            AppUtils.showToast(context, getString(R.string.map_deleted_ok), Toast.LENGTH_SHORT);
                        } else {
                            AppUtils.showToast(context, getString(R.string.map_saved_ok), Toast.LENGTH_SHORT);
                        }
                        // Success closes the editor. A failure only shows a toast and keeps the
                        // editor open, so the user can try again.
                        finish();
                    } else {
                        Log.d(TAG, "errore modifica mappa, id: " + id + " isDeletion?" + isDeletion);

                        if (isDeletion) {
                            AppUtils.showToast(context, getString(R.string.map_deleted_ko), Toast.LENGTH_LONG);
                        } else {
                            AppUtils.showToast(context, getString(R.string.map_saved_ko), Toast.LENGTH_LONG);
                        }
                    }
                } else {
                    Log.d(TAG, "modificata mappa diversa dalla mia, la ignoro, mio id: " + elementId);
                }
            }
        }
    }
}
