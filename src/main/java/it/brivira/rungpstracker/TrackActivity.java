/*
 * Shows one stored track so its name and active flag can be edited, saved or deleted, and draws
 * that track on either a Google map or an offline map. Setup is a chain: onCreate starts loader 1
 * for the track row, whose result fills a TrackModel and the form and then calls showMapFragment.
 * For the Google provider, showMapFragment starts loader 2 for the points; once they arrive,
 * getMapAsync leads to onMapReady, and the map-loaded callback draws the line and markers. Save
 * and delete go to a background service, and the outcome comes back as a local broadcast handled
 * by TrackSavedReceiver. The active flag, the two query-done flags and the stored zoom are shared
 * across these callbacks and decide what each step may do.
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
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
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
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import it.brivira.rungpstracker.model.TrackerUtils;
import it.brivira.rungpstracker.model2.AppPreferences;
import it.brivira.rungpstracker.model3.MapOptions;
import it.brivira.rungpstracker.model3.OfflineMap;
import it.brivira.rungpstracker.model3.TrackModel;
import it.brivira.rungpstracker.model3.TrackPoint;
import it.brivira.rungpstracker.model3.Waypoint;
import it.brivira.rungpstracker.utils.AppUtils;
import it.brivira.rungpstracker.utils.MapTouchFragment;
import it.brivira.rungpstracker.utils.map.MapFragment;

import java.util.ArrayList;

/**
 * Track detail screen, acting as its own loader callback for both cursors and its own ready
 * callback for the Google map.
 */
public class TrackActivity extends BaseRunGpsActivity implements LoaderManager.LoaderCallbacks<Cursor>, OnMapReadyCallback {

    private static final String TAG = TrackActivity.class.getName();

    /**
     * Id of the shown track, read from the ElementId extra; -1 means none was passed, and onCreate
     * then finishes the activity.
     */
    private long trackId;
    /**
     * Editable copy of the track row, built when loader 1 delivers or rebuilt from saved state;
     * onLoadFinished closes the screen whenever it is still null after a delivery.
     */
    private TrackModel trackModel;
    /**
     * Column order matters because onQueryComplete reads the track cursor by index: 0 is the id, 1
     * the name, 2 the active flag and 3 the distance.
     */
    private final String[] trackProjection = {"_id", "name", "is_active", "distance"};
    /**
     * Read by index in onQueryComplete: 0 id, 1 latitude, 2 longitude, 3 type (0 for a track
     * point, otherwise a waypoint), 4 optional name, 5 optional distance.
     */
    private final String[] trackPointsProjection = {"_id", "latitude", "longitude", "type", "name", "distance"};
    /**
     * Points of type 0 in cursor order, which drawTrack joins into the line; refilled from scratch
     * each time loader 2 delivers.
     */
    private ArrayList<TrackPoint> trackPoints;
    /**
     * Points of any non-zero type, shown as markers only at zoom 13 or closer.
     */
    private ArrayList<Waypoint> wayPoints;
    /**
     * False between onStop or onSaveInstanceState and the next start, resume or restore;
     * showMapFragment refuses to commit fragment transactions while it is false.
     */
    private boolean active = true;
    /**
     * Set once the track row has been read; before that showMapFragment shows nothing and the map
     * gestures menu item stays hidden.
     */
    private boolean dbQueryDone = false;
    /**
     * Set after loader 2 delivers, even with no rows; onResume asks for the Google map again only
     * when this is set and there are track points.
     */
    private boolean pointsQueryDone = false;
    /**
     * Registered in onResume and unregistered in onPause, so save and delete outcomes are handled
     * only while the screen is in the foreground.
     */
    private TrackSavedReceiver trackSavedReceiver;
    /**
     * Registered only for the Google provider, because map types apply only to that map.
     */
    private MapTypeChangeReceiver mapTypeReceiver;
    /**
     * Offline map fragment, created on first need in showMapFragment and reused on later calls.
     */
    private MapFragment mapsForgeFragment = null;
    /**
     * Google map fragment, created on first need and reused; its touch listener decides whether
     * the surrounding scroll view may take touches.
     */
    private MapTouchFragment googleMapFragment = null;
    /**
     * Set in onMapReady and cleared in onPause and at the start of onResume; the drawing methods
     * return early while it is null.
     */
    private GoogleMap googleMap = null;
    /**
     * When true the map fills the screen, the track details are hidden, the scroll view is kept
     * from taking map touches, and Back leaves this mode before it leaves the screen.
     */
    private boolean mapGesturesEnabled = false;
    private ScrollView scrollView;
    /**
     * 0 selects the Google map; any other value takes the offline branch in showMapFragment, and
     * the value 1 also makes onCreate load offlineMap.
     */
    private int mapProvider;
    /**
     * 0 shows distances in kilometres, any other value in miles.
     */
    private int units = 0;
    /**
     * Handle of the drawn line, kept so onPause can remove it when there is no map handle to
     * clear.
     */
    private Polyline trackPolyline = null;
    /**
     * Offline map settings read in onCreate; its map and style paths configure the offline
     * fragment.
     */
    private OfflineMap offlineMap = null;

    /**
     * Last zoom seen by onZoomChanged; -1 means none yet, so the first real zoom of 13 or more
     * counts as crossing the marker threshold.
     */
    private float currentZoom = -1;
    /**
     * Waypoint markers are shown only at this zoom level or closer.
     */
    private static final int MAP_MIN_ZOOM_TO_SHOW_MARKERS = 13;

    /**
     * Keeps onResume from asking for storage permission more than once per activity instance.
     */
    private boolean permissionRequested = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        active = true;
        setContentView(R.layout.activity_track);

        configureAds();

        // All map, permission, zoom and model state starts unset; trackId stays -1 unless the
        // ElementId extra supplies it.
        mapsForgeFragment = null;
        googleMapFragment = null;
        permissionRequested = false;
        googleMap = null;
        currentZoom = -1;
        trackId = -1;
        trackModel = null;
        offlineMap = null;

        trackPoints = new ArrayList<>();
        wayPoints = new ArrayList<>();

        Intent intent = getIntent();
        Bundle extras = null;
        if (intent != null) {
            extras = intent.getExtras();
        } else {
            Log.w(TAG, "intent null, impossibile ottenere extra");
        }

        TextView textViewLoading = findViewById(R.id.textViewLoading);
        scrollView = findViewById(R.id.scrollView);

        // The form stays hidden behind the loading text until loader 1 returns the track row.
        textViewLoading.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);

        AppPreferences appPreferences;
        if (extras != null && extras.containsKey("ElementId")) {
            trackId = extras.getLong("ElementId");
        }
        // Without an id nothing can be queried, so the screen closes and no loader is started.
        if (trackId == -1) {
            Log.w(TAG, "elementId non passato, termino activity");
            finish();
        } else {
            mapProvider = ActivePlanStore.getMapProvider(this);
            // Provider 1 is the offline map. Its data is read once and the store is reset, so
            // offlineMap comes only from this first read.
            if (mapProvider == 1) {
                offlineMap = ActivePlanStore.getOfflineMap(this);
                ActivePlanStore.reloadOfflineMap(this);
            }

            Log.d(TAG, "id percorso da caricare: " + trackId);

            // The distance unit is read once here and used by the form, the offline map options
            // and the waypoint snippets.
            appPreferences = new AppPreferences(this);
            appPreferences.loadDistanceUnit();
            units = appPreferences.getDistanceUnit();
            appPreferences.release();

            // Loader 1 reads the single track row; its result arrives in onLoadFinished and drives
            // the rest of the setup.
            getSupportLoaderManager().initLoader(1, null, this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
        // Stops showMapFragment from committing transactions until onStart sets the flag again.
        active = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
        active = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        active = true;

        // Google provider: onPause dropped the map handle, so the handle and the zoom state are
        // reset before the map is requested again.
        if (mapProvider == 0) {
            googleMap = null;
            currentZoom = -1;

            //monitoraggio cambio tipo mappa
            IntentFilter filter = new IntentFilter("it.brivira.rungpstracker.ChangeMapTypeIntent");
            mapTypeReceiver = new MapTypeChangeReceiver();
            // Lets a map type chosen while this screen is shown be applied to the live map.
            LocalBroadcastManager.getInstance(this).registerReceiver(mapTypeReceiver, filter);

            // On the first resume the fragment does not exist yet and the loader path requests the
            // map; on later resumes the points are already loaded, so the map is requested here
            // and onMapReady attaches its listeners again.
            if (googleMapFragment != null) {
                if (pointsQueryDone && trackPoints.size() > 0) {
                    googleMapFragment.getMapAsync(this);
                }
            }
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (!permissionRequested) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 202);
                permissionRequested = true;
            }
        }

        //monitoraggio salvataggio percorso
        IntentFilter filter = new IntentFilter();
        filter.addAction("it.brivira.rungpstracker.NotifyTrackSavedIntent");

        // Registered for every provider, so the outcome of any save or delete request is seen
        // while resumed.
        trackSavedReceiver = new TrackSavedReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(trackSavedReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the map removes the line and every marker; without a map handle, only the
        // stored line can be removed.
        if (googleMap != null) {
            googleMap.clear();
        } else if (trackPolyline != null) {
            trackPolyline.remove();
        }
        trackPolyline = null;
        googleMap = null;
        // Resetting the zoom to -1 makes the next draw count as a fresh crossing, so waypoint
        // markers come back if the fitted zoom is 13 or more.
        currentZoom = -1;

        if (trackSavedReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(trackSavedReceiver);
        }
        trackSavedReceiver = null;

        // mapTypeReceiver stays null for the offline provider, so each receiver is unregistered
        // only when onResume registered it.
        if (mapTypeReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mapTypeReceiver);
        }
        mapTypeReceiver = null;
    }

    @Override
    public void onBackPressed() {
        // The first Back leaves full-screen map mode, restoring the layout and the menu title;
        // only a later Back leaves the screen.
        if (mapGesturesEnabled) {
            mapGesturesEnabled = false;

            Log.d(TAG, "interazione mappa abilitata su indietro, cambio modalita'");
            setMapNormal();
            supportInvalidateOptionsMenu();
            AppUtils.showToast(this, getString(R.string.map_gestures_disabled), Toast.LENGTH_SHORT);
        } else {
            Log.d(TAG, "gestione indietro con super");
            super.onBackPressed();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.

        Log.d(TAG, "salvo instance state");

        // Cleared before the state is saved. showMapFragment can still be reached
        // later from loader or permission callbacks, and this makes it refuse to commit fragment
        // transactions from this point on.
        active = false;
        // The model is refreshed from the form first, so text typed but not yet saved survives
        // recreation. Before loader 1 delivers there is no model, and only the flags are stored.
        if (trackModel != null) {
            updateModelFromForm();

            savedInstanceState.putString("TrackModel", trackModel.toJsonString());
        }
        savedInstanceState.putBoolean("mapGesturesEnabled", mapGesturesEnabled);
        savedInstanceState.putInt("MapProvider", mapProvider);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        active = true;

        if (savedInstanceState != null) {
            Log.d(TAG, "restore saved instance state");
            // A failure to rebuild the model from its JSON string is only logged. The gesture flag
            // is read in its own try, so it is restored even when the model is not.
            try {
                mapProvider = savedInstanceState.getInt("MapProvider");
                trackModel = new TrackModel(savedInstanceState.getString("TrackModel"));
                updateFormFromModel();
            } catch (Exception e) {
                Log.w(TAG, "eccezione restore saved instance state: " + e.getMessage());
            }

            try {
                mapGesturesEnabled = savedInstanceState.getBoolean("mapGesturesEnabled");
            } catch (Exception e) {
                Log.w(TAG, "eccezione caricamento savedInstanceState per map gestures: " + e.getMessage());
            }
        }

        // The layout size is not saved, so it is set again from the restored gesture flag.
        if (mapGesturesEnabled) {
            setMapFullScreen();
        } else {
            setMapNormal();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        // Code 202 is the storage request made in onResume for the offline map.
        switch (requestCode) {
            case 202: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Log.d(TAG, "permesso di accedere allo storage consentito");
                    // This still needs the track row; if loader 1 has not delivered yet, its own
                    // call to showMapFragment shows the map later.
                    showMapFragment();

                } else {
                    // Without storage access the offline map cannot load, so the screen closes
                    // instead of staying open without a map.
                    Log.d(TAG, "permesso di accedere allo storage non consentito, termino activity");
                    finish();
                }
            }

            default:
                break;
        }
    }

    /**
     * Applies a newly chosen map type to the current map handle, which is null until onMapReady
     * and again after onPause.
     */
    private class MapTypeChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            configureMapType(googleMap);
        }
    }

    /**
     * Handles the service's reply to a save or delete. A Result above 0 means success and closes
     * the screen; anything else shows an error toast and leaves the user on the screen to try
     * again.
     */
    private class TrackSavedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("it.brivira.rungpstracker.NotifyTrackSavedIntent")) {
                int result = intent.getIntExtra("Result", 0);
                boolean isDeletion = intent.getBooleanExtra("IsDeleted", false);
                long receivedId = intent.getLongExtra("Id", -1);

                // The broadcast carries the id of the changed track; a reply for any other id is
                // only logged.
                if (receivedId == trackId) {
                    // Result defaults to 0 when absent, so a reply without it counts as a failure.
                    if (result > 0) {
                        Log.d(TAG, "percorso modificato correttamente, id: " + receivedId + " isDeletion?" + isDeletion);

                        if (isDeletion) {
                            AppUtils.showToast(context, getString(R.string.track_deleted_ok), Toast.LENGTH_SHORT);
                        } else {
                            AppUtils.showToast(context, getString(R.string.track_saved_ok), Toast.LENGTH_SHORT);
                        }

                        finish();
                    } else {
                        Log.d(TAG, "errore modifica percorso, id: " + receivedId + " isDeletion?" + isDeletion);

                        if (isDeletion) {
                            AppUtils.showToast(context, getString(R.string.track_deleted_ko), Toast.LENGTH_LONG);
                        } else {
                            AppUtils.showToast(context, getString(R.string.track_saved_ko), Toast.LENGTH_LONG);
                        }
                    }
                } else {
                    Log.d(TAG, "modificato percorso diverso dal mio, la ignoro, mio id: " + trackId);
                }
            }
        }
    }

    /**
     * Copies the editable fields into trackModel: the typed name, and the checkbox as 1 or 0.
     * trackModel must already be set.
     */
    private void updateModelFromForm() {
        TextInputEditText trackNameEditText = findViewById(R.id.editTextTrackName);
        CheckBox isActiveCheckBox = findViewById(R.id.checkBoxIsActive);

        trackModel.setName(trackNameEditText.getEditableText().toString());
        if (isActiveCheckBox.isChecked()) {
            trackModel.setIsActive(1);
        } else {
            trackModel.setIsActive(0);
        }
    }

    /**
     * Saving is asynchronous: the service writes the model with the delete flag false and reports
     * back through the broadcast that TrackSavedReceiver handles.
     */
    public void onSaveClicked(View sender) {
        Log.d(TAG, "save clicked");

        updateModelFromForm();
        //chiedo al servizio di procedere al salvataggio delle modifiche, appena fatto segnala tramite intent con esito
        TaskIntentService.startSaveTrack(sender.getContext(), trackModel, false);
    }

    /**
     * Deletion is requested only after the user confirms in DeleteConfirmDialog.
     */
    public void onDeleteClicked(View sender) {
        Log.d(TAG, "delete clicked");
        DeleteConfirmDialog fragment = new DeleteConfirmDialog();
        fragment.setCancelable(true);
        AppUtils.showDialogSafely(fragment, "Confirm track deletion", this);
    }

    /**
     * Kept static, as the framework needs to recreate dialog fragments; it reaches the track only
     * through its host activity.
     */
    public static class DeleteConfirmDialog extends DialogFragment {

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.confirmation_required);

            builder.setMessage(R.string.confirm_track_deletion);

            builder.setPositiveButton(R.string.confirm_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Log.d(TAG, "confermata cancellazione");
                    // The cast and call are wrapped so that a missing or different host activity,
                    // or a failing request, shows the deletion error toast instead of crashing.
                    try {
                        ((TrackActivity) getActivity()).deleteTrack();
                    } catch (Exception e) {
                        Log.w(TAG, "eccezione cancellazione percorso: " + e.getMessage());
                        if (getActivity() != null) {
                            AppUtils.showToast(getActivity(), getString(R.string.track_deleted_ko), Toast.LENGTH_LONG);
                        }
                    }
                }
            });
            // A null listener means the negative button only dismisses the dialog.
            builder.setNegativeButton(R.string.confirm_ko, null);

            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    /**
     * Same service call as saving, but with the delete flag true; the reply arrives with IsDeleted
     * set, so TrackSavedReceiver shows the deletion toast.
     */
    public void deleteTrack() {
        //chiedo al servizio di procedere alla cancellazione, appena fatto segnala tramite intent con esito
        TaskIntentService.startSaveTrack(this, trackModel, true);
    }

    /**
     * Reached from loader 1's result and from the storage permission grant. The checks below make
     * an early call harmless, because the other route calls again later.
     */
    private void showMapFragment() {
        // Fragment transactions cannot be committed after state has been saved, so the call is
        // dropped while the screen is inactive.
        if (!active) {
            Log.d(TAG, "impossibile fare commit transazioni, non attivo map fragment");
            return;
        }

        if (!dbQueryDone) {
            Log.d(TAG, "query al db non ancora completata, impossibile attivare map fragment");
        } else {
            // Google provider: the fragment is reused if present and placed in the container. Only
            // then are the points queried, because the map is requested only after they arrive.
            if (mapProvider == 0) {
                if (googleMapFragment == null) {
                    googleMapFragment = MapTouchFragment.newInstance();
                    // While gestures are enabled the scroll view is told not to intercept, so
                    // drags pan the map instead of scrolling the page.
                    googleMapFragment.setListener(new MapTouchFragment.TouchListener() {
                        @Override
                        public void onTouch() {
                            Log.d(TAG, "on map touch");
                            scrollView.requestDisallowInterceptTouchEvent(mapGesturesEnabled);
                        }
                    });
                }
                Log.d(TAG, "attivo google map fragment");
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.map_container, googleMapFragment);
                transaction.commit();

                Log.d(TAG, "effettuo query per punti per poter attivare la mappa");
                // initLoader reuses an existing loader with the same id, so repeated calls do not
                // start a second points query.
                getSupportLoaderManager().initLoader(2, null, this);

            } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                Log.w(TAG, "permesso per accedere allo storage non concesso, impossibile caricare mappa offline");
            } else {

                if (mapsForgeFragment == null) {
                    Log.d(TAG, "creo nuovo maps forge fragment");
                    // The offline fragment is given only the track id and draws the track itself,
                    // zooming to its bounding box without following the user's location.
                    MapOptions mapOptions = new MapOptions();
                    mapOptions.setMapPath(offlineMap.getDetails().getMapPath());
                    mapOptions.setStylePath(offlineMap.getDetails().getStylePath());
                    mapOptions.setFollowLocation(false);
                    mapOptions.setZoomToBoundingBox(true);
                    mapOptions.setTrackId(trackId);
                    mapOptions.setUnityOfDistance(units);
                    mapsForgeFragment = MapFragment.newInstance(mapOptions);
                    mapsForgeFragment.setInteractionListener(new MapFragment.MapInteractionListener() {
                        @Override
                        public void onUserInteractionStart() {
                            Log.d(TAG, "on map touch");
                            scrollView.requestDisallowInterceptTouchEvent(mapGesturesEnabled);
                        }

                        @Override
                        public void onUserInteractionEnd() {
                            enableMapGestures();
                        }
                    });
                }
                Log.d(TAG, "attivo map forge fragment");

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.map_container, mapsForgeFragment);
                transaction.commit();

            }
        }
    }

    /**
     * Fills the form from trackModel. Distance is stored in metres: with km units, 5230 m becomes
     * 5230 / 1000 = 5.23 before formatting; otherwise it is converted to miles.
     */
    private void updateFormFromModel() {
        TextInputEditText trackNameEditText = findViewById(R.id.editTextTrackName);
        CheckBox isActiveCheckBox = findViewById(R.id.checkBoxIsActive);
        TextView distanceTextView = findViewById(R.id.textViewEstimatedDistance);

        trackNameEditText.setText(trackModel.getName());
        // Any positive active value checks the box.
        isActiveCheckBox.setChecked(trackModel.getIsActive() > 0);
        distanceTextView.setText(getString(R.string.estimated_distance, (units == 0 ?
                TrackerUtils.formatDecimal((trackModel.getDistance() / 1000.0f), false) + " " + getString(R.string.km_abbreviation) :
                TrackerUtils.formatDecimal(TrackerUtils.metersToMiles(trackModel.getDistance()), false) + " " + getString(R.string.mi_abbreviation))));
    }

    /**
     * Token 1 is the track row and token 2 the points; each case acts only when the cursor has at
     * least one row.
     */
    private void onQueryComplete(int token, Cursor cursor) {
        Log.d(TAG, "async query completed, token: " + token);

        switch (token) {
            case 1:

                // An empty cursor leaves trackModel null, which makes onLoadFinished close the
                // screen.
                if (cursor != null && cursor.moveToFirst()) {
                    TextView textViewLoading = findViewById(R.id.textViewLoading);
                    ScrollView scrollView = findViewById(R.id.scrollView);

                    textViewLoading.setVisibility(View.GONE);
                    scrollView.setVisibility(View.VISIBLE);

                    trackModel = new TrackModel();
                    trackModel.setId(cursor.getLong(0));
                    trackModel.setName(cursor.getString(1));
                    trackModel.setIsActive(cursor.getInt(2));
                    trackModel.setDistance(cursor.getFloat(3));

                    Log.d(TAG, "imposto db query a completata");
                    dbQueryDone = true;
                    // Rebuilds the menu so the map gestures item becomes visible now that
                    // dbQueryDone is set.
                    supportInvalidateOptionsMenu();
                    updateFormFromModel();
                    showMapFragment();
                }

                break;

            case 2:


                // Both lists are emptied before refilling, because a loader can deliver again and
                // the points would otherwise be added twice.
                if (cursor != null && cursor.moveToFirst()) {
                    if (trackPoints == null) {
                        trackPoints = new ArrayList<>();
                    }
                    trackPoints.clear();

                    if (wayPoints == null) {
                        wayPoints = new ArrayList<>();
                    }
                    wayPoints.clear();

                    do {
                        long id = cursor.getLong(0);
                        double lat = cursor.getDouble(1);
                        double lng = cursor.getDouble(2);
                        int type = cursor.getInt(3);
                        // The name and distance columns may be null; they default to an empty name
                        // and 0 metres.
                        String name = "";
                        if (!cursor.isNull(4)) {
                            name = cursor.getString(4);
                        }
                        float pointDistance = 0.0f;
                        if (!cursor.isNull(5)) {
                            pointDistance = cursor.getFloat(5);
                        }

                        // tipo 0: punto del tracciato, altrimenti wayPoint
                        if (type == 0) {
                            TrackPoint trackPoint = new TrackPoint();
                            trackPoint.setTrackId(trackId);
                            trackPoint.setPointId(id);
                            trackPoint.setLatitude(lat);
                            trackPoint.setLongitude(lng);
                            trackPoint.setDistance(pointDistance);
                            trackPoints.add(trackPoint);
                        } else {
                            Waypoint wayPoint = new Waypoint();
                            wayPoint.setTrackId(trackId);
                            wayPoint.setPointId(id);
                            wayPoint.setLatitude(lat);
                            wayPoint.setLongitude(lng);
                            wayPoint.setName(name);
                            wayPoint.setDistance(pointDistance);
                            wayPoints.add(wayPoint);
                        }

                    } while (cursor.moveToNext());
                }

                // Set even when no rows came back. With no track points the map is never requested
                // and the Google map shows no drawing.
                pointsQueryDone = true;
                if (trackPoints.size() > 0 && googleMapFragment != null) {
                    Log.d(TAG, "get map async dopo caricamento punti dal db, coordinate ricavate: " + trackPoints.size() +
                            " wayPoints: " + wayPoints.size());
                    googleMapFragment.getMapAsync(this);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Applies the stored map type and installs the listeners; drawing is left to the map-loaded
     * callback.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.d(TAG, "mappa pronta");
        this.googleMap = googleMap;

        // Stored type 2 gives satellite, 3 hybrid and 4 terrain; any other value gives the normal
        // map.
        int mapType = ActivePlanStore.getMapType();
        if (mapType == 2) {
            this.googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        } else if (mapType == 3) {
            this.googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        } else if (mapType == 4) {
            this.googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
        } else {
            this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }

        // The maps library requires location permission for this call, so it is made only when
        // granted; the location layer stays off in both cases.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            this.googleMap.setMyLocationEnabled(false);
        }
        this.googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                Log.d(TAG, "mappa caricata, threadId: " + Thread.currentThread().getId());
                // Drawing waits for the loaded callback because fitting the camera to the track
                // bounds needs a map that has been laid out.
                drawTrack(true);
            }
        });

        // A tap or a long press on the map switches to full-screen gesture mode.
        this.googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                enableMapGestures();
            }
        });

        this.googleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                enableMapGestures();
            }
        });

        // The zoom listener only shows or hides waypoint markers, so it is installed only when
        // there are waypoints.
        if (wayPoints.size() > 0) {
            this.googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                @Override
                public void onCameraIdle() {
                    // onPause nulls the map handle, so an idle event that arrives after that is
                    // ignored.
                    if (TrackActivity.this.googleMap == null) return;
                    try {
                        float zoom = TrackActivity.this.googleMap.getCameraPosition().zoom;
                        onZoomChanged(zoom);
                    } catch (Exception e) {
                        Log.w(TAG, "eccezione get zoom level: " + e.getMessage());
                    }
                }
            });
        }
    }

    private void drawTrack(boolean moveToBounds) {
        try {
            if (this.googleMap == null) {
                Log.w(TAG, "mappa nulla, impossibile disegnare percorso");
                return;
            }

            // The bounds builder cannot build from zero points, so an empty track returns before
            // any drawing.
            if (trackPoints == null || trackPoints.size() == 0) {
                Log.w(TAG, "non ci sono coordinate da disegnare sulla mappa");
                return;
            }

            PolylineOptions polylineOptions = new PolylineOptions();
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

            LatLng trackStart = null;
            LatLng trackEnd = null;

            // trackStart keeps the first point, and trackEnd ends on the last.
            for (TrackPoint point : trackPoints) {
                trackEnd = new LatLng(point.getLatitude(), point.getLongitude());
                polylineOptions.add(trackEnd);
                boundsBuilder.include(trackEnd);
                if (trackStart == null) {
                    trackStart = trackEnd;
                }
            }

            // The handle is kept so onPause can remove the line when the map handle is gone.
            trackPolyline = this.googleMap.addPolyline(polylineOptions.color(Color.MAGENTA).width(12.0f));

            boolean isStartVicinityEnd = false;
            // Location.distanceTo gives metres. A start and end closer than 30 m, such as a loop
            // that ends 12 m from where it began, get one combined start/end marker instead of
            // two.
            if (trackStart != null && trackEnd != null) {
                Location startLocation = new Location("FAKE_PROVIDER");
                startLocation.setLatitude(trackStart.latitude);
                startLocation.setLongitude(trackStart.longitude);

                Location endLocation = new Location("FAKE_PROVIDER");
                endLocation.setLatitude(trackEnd.latitude);
                endLocation.setLongitude(trackEnd.longitude);

                if (startLocation.distanceTo(endLocation) < 30.0f) {
                    isStartVicinityEnd = true;
                }
            }

            if (isStartVicinityEnd) {
                this.googleMap.addMarker(new MarkerOptions()
                        .position(trackStart)
                        .icon(BitmapDescriptorFactory.defaultMarker(30.0f))
                        .title(getString(R.string.marker_start_end)));
            } else {
                // Start markers use hue 30 and end markers hue 120 on the default marker colour
                // wheel.
                if (trackStart != null) {
                    this.googleMap.addMarker(new MarkerOptions()
                            .position(trackStart)
                            .icon(BitmapDescriptorFactory.defaultMarker(30.0f))
                            .title(getString(R.string.marker_start)));
                }
                if (trackEnd != null) {
                    this.googleMap.addMarker(new MarkerOptions()
                            .position(trackEnd)
                            .icon(BitmapDescriptorFactory.defaultMarker(120.0f))
                            .title(getString(R.string.marker_end)));
                }
            }

            // Only the draw after the map loads moves the camera; redraws after zooming out keep
            // the user's current view.
            if (moveToBounds) {
                //controllo che tutti i punti del percorso stiano nei bound
                //imposto una dimensione del padding di 90 px
                this.googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 90));
                //mi salvo il livello di zoom attuale se cambia su una successiva chiamata lo controllo
                float zoom = this.googleMap.getCameraPosition().zoom;
                Log.d(TAG, "zoom level su creazione mappa: " + zoom);
                // Example: a fitted zoom of 14.5 with the stored zoom still -1 crosses the
                // threshold, so waypoint markers appear straight away.
                onZoomChanged(zoom);
            }

        } catch (Exception e) {
            Log.w(TAG, "eccezione disegno percorso su mappa: " + e.getMessage());
        }
    }

    /**
     * Adds one marker per waypoint with hue 210, titled with its name when it has one. The snippet
     * is its distance along the track, in the same units as the form. Markers are removed only by
     * clearing the whole map.
     */
    private void addWayPointMarkers() {
        try {
            if (this.googleMap == null) {
                Log.w(TAG, "mappa nulla, impossibile aggiungere wayPoints");
                return;
            }

            if (wayPoints == null || wayPoints.size() == 0) {
                Log.w(TAG, "non ci sono coordinate da disegnare sulla mappa");
                return;
            }

            LatLng wayPointLatLng;
            for (Waypoint wayPoint : wayPoints) {
                wayPointLatLng = new LatLng(wayPoint.getLatitude(), wayPoint.getLongitude());

                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(wayPointLatLng);
                if (!TextUtils.isEmpty(wayPoint.getName())) {
                    markerOptions.title(wayPoint.getName());
                }
                // Example with km units: a waypoint at 2500 m gives 2500 / 1000 = 2.5, followed by
                // the km abbreviation.
                final String distance = units == 0 ?
                        TrackerUtils.formatDecimal((wayPoint.getDistance() / 1000.0f), false) + " " + getString(R.string.km_abbreviation) :
                        TrackerUtils.formatDecimal(TrackerUtils.metersToMiles(wayPoint.getDistance()), false) + " " + getString(R.string.mi_abbreviation);
                markerOptions.snippet(distance);
                markerOptions.icon(BitmapDescriptorFactory.defaultMarker(210.0f));
                this.googleMap.addMarker(markerOptions);
            }
        } catch (Exception e) {
            Log.w(TAG, "eccezione aggiunta wayPoint a mappa: " + e.getMessage());
        }
    }

    /**
     * Acts only when the zoom crosses level 13, and remembers the new zoom either way. Rising from
     * 12 to 14 adds waypoint markers. Falling from 14 to 12 clears the map, which also removes the
     * line and start/end markers, so the track is redrawn without moving the camera. Moving from
     * 13.5 to 15 does nothing.
     */
    private void onZoomChanged(float currentZoom) {
        if (currentZoom != this.currentZoom) {
            Log.d(TAG, "zoom level changed, actual: " + currentZoom + " previous: " + this.currentZoom + " threadId: " +
                    Thread.currentThread().getId());

            if (this.currentZoom < MAP_MIN_ZOOM_TO_SHOW_MARKERS && currentZoom >= MAP_MIN_ZOOM_TO_SHOW_MARKERS) {
                addWayPointMarkers();
            } else if (this.currentZoom >= MAP_MIN_ZOOM_TO_SHOW_MARKERS && currentZoom < MAP_MIN_ZOOM_TO_SHOW_MARKERS) {
                if (googleMap != null) {
                    googleMap.clear();
                }
                // drawTrack(false) skips the camera fit and never calls back into this method, so
                // there is no recursion.
                drawTrack(false);
            }
            this.currentZoom = currentZoom;
        }
    }

    /**
     * Switches into full-screen gesture mode only when not already in it, so repeated taps show
     * the toast once.
     */
    private void enableMapGestures() {
        try {
            if (!mapGesturesEnabled) {
                mapGesturesEnabled = true;
                //iniziamo a navigare sulla mappa, gestiamo l'interfaccia per renderla piu' fruibile
                setMapFullScreen();

                AppUtils.showToast(this, getString(R.string.map_gestures_enabled), Toast.LENGTH_SHORT);
                // Refreshes the menu so the gestures item shows the disable title.
                supportInvalidateOptionsMenu();
            }
        } catch (Exception e) {
            Log.w(TAG, "impossibile abilitare map scroll: " + e.getMessage());
        }
    }

    /**
     * Grows the map container to fill its parent and hides the details panel; setMapNormal
     * reverses both. Layout failures are only logged.
     */
    private void setMapFullScreen() {
        try {
            LinearLayout trackDetails = findViewById(R.id.track_details);
            FrameLayout mapContainer = findViewById(R.id.map_container);
            ViewGroup.LayoutParams params = mapContainer.getLayoutParams();
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mapContainer.setLayoutParams(params);
            //nascondiamo i dettagli del percorso
            trackDetails.setVisibility(View.GONE);
        } catch (Exception e) {
            Log.w(TAG, "impossibile impostare mappa a schermo intero: " + e.getMessage());
        }

    }

    /**
     * Restores the 300 dp map height and shows the track details again, undoing setMapFullScreen.
     */
    private void setMapNormal() {
        try {
            LinearLayout trackDetails = findViewById(R.id.track_details);
            FrameLayout mapContainer = findViewById(R.id.map_container);
            ViewGroup.LayoutParams params = mapContainer.getLayoutParams();
            params.height = (int) AppUtils.dpToPx(300.0f, this);
            mapContainer.setLayoutParams(params);
            //visualizzo i dettagli del percorso
            trackDetails.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Log.w(TAG, "impossibile ridurre mappa da schermo intero: " + e.getMessage());
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_track, menu);

        // Runs again after each supportInvalidateOptionsMenu, so the gestures title follows
        // mapGesturesEnabled and the item appears once the track row is loaded.
        MenuItem mapGesturesMenuItem = menu.findItem(R.id.action_map_gestures);
        MenuItem mapStyleMenuItem = menu.findItem(R.id.action_map_type);
        if (mapGesturesMenuItem != null) {
            if (mapGesturesEnabled) {
                mapGesturesMenuItem.setTitle(R.string.action_disable_map_gestures);
            } else {
                mapGesturesMenuItem.setTitle(R.string.action_enable_map_gestures);
            }

            if (dbQueryDone) {
                mapGesturesMenuItem.setVisible(true);
            } else {
                mapGesturesMenuItem.setVisible(false);
            }
        }
        if (mapStyleMenuItem != null) {
            // Map types exist only for the Google map, so the item is hidden for the offline
            // provider.
            mapStyleMenuItem.setVisible(mapProvider == 0);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_map_gestures) {
            // The menu item toggles both ways, unlike a map tap, which only turns gesture mode on.
            mapGesturesEnabled = !mapGesturesEnabled;
            if (mapGesturesEnabled) {
                setMapFullScreen();
                AppUtils.showToast(this, getString(R.string.map_gestures_enabled), Toast.LENGTH_SHORT);
            } else {
                setMapNormal();
                AppUtils.showToast(this, getString(R.string.map_gestures_disabled), Toast.LENGTH_SHORT);
            }
            supportInvalidateOptionsMenu();
            return true;
        } else if (id == R.id.action_map_type && mapProvider == 0) {
            DialogFragment fragment = new MapTypeDialog();
            AppUtils.showDialogSafely(fragment, getString(R.string.map_type), this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.d(TAG, "creo loader id: " + id);
        // Only ids 1 and 2 are started in this class. Id 1 queries the track by _id; any other id
        // queries the points whose track_id matches, with no sort order.
        if (id != 1) {
            //PUNTI
            return new CursorLoader(
                    this.getApplicationContext(),
                    RunGpsContentProvider.POINTS_URI,
                    trackPointsProjection,
                    "track_id=" + trackId,
                    null,
                    null
            );
        } else {
            //TRACCIATO
            return new CursorLoader(
                    this.getApplicationContext(),
                    RunGpsContentProvider.TRACKS_URI,
                    trackProjection,
                    "_id=" + trackId,
                    null,
                    null
            );
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The loader id doubles as the token for onQueryComplete.
        int id = loader.getId();
        Log.d(TAG, "loader finished, id: " + id);

        // A failure while reading either cursor discards the model, so the check below closes the
        // screen instead of showing half-loaded data.
        try {
            onQueryComplete(id, cursor);
        } catch (Exception e) {
            Log.w(TAG, "eccezione async query completed: " + e.getMessage());
            trackModel = null;
        }

        // This runs after every delivery, including the points; once loader 1 has set the model,
        // only an exception clears it again.
        if (trackModel == null) {
            Log.w(TAG, "impossibile ricavare track model, termino activity");
            finish();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Nothing needs releasing here, because the cursor values are copied into model objects
        // and no cursor is kept.
        Log.d(TAG, "loader reset! id: " + loader.getId());
    }
}
