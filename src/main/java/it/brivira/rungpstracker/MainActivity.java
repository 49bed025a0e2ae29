/*
 * Runs the main screen of a workout tracker. It binds to RunGpsService through the inherited
 * service listener, receives the service's local broadcasts in GenericEventReceiver, and mirrors
 * the run state held in settings and controller onto the run panel, the interval texts, the
 * start/stop/pause controls and a map drawn with either Google Maps or a mapsforge offline map.
 * Button listeners, drawer selections, lifecycle callbacks and broadcasts often end in
 * updateLayoutVisibility, which decides what is shown from selectedPosition, from whether an
 * activity is running or indoor, and from stored preferences. The map fields are shared state:
 * they are built when drawer position 0 is shown and dropped when another section or the indoor
 * fragment replaces it. The started flag gates fragment transactions, and the receiver registered
 * in onResume is removed again in onPause.
 */
package it.brivira.rungpstracker;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import it.brivira.rungpstracker.model.TrackerUtils;
import it.brivira.rungpstracker.model2.Equipment;
import it.brivira.rungpstracker.model2.ProfileSettings;
import it.brivira.rungpstracker.model2.TrainingDetails;
import it.brivira.rungpstracker.model2.TrainingInterval;
import it.brivira.rungpstracker.model3.MapOptions;
import it.brivira.rungpstracker.model3.OfflineMap;
import it.brivira.rungpstracker.model3.RunDataPanel;
import it.brivira.rungpstracker.model3.TrackPoint;
import it.brivira.rungpstracker.utils.AppUtils;
import it.brivira.rungpstracker.utils.SwipeTouchListener;
import it.brivira.rungpstracker.utils.map.MapFragment;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * The screen hosting the drawer sections, the map and the run controls. It is the
 * OnMapReadyCallback passed to getMapAsync and the listener for drawer, journal and trainings
 * callbacks. The fields service, settings, controller, landscape and currentPhotoPath are used
 * here without being declared, so they come from the parent activity chain.
 */
public class MainActivity extends RunActivity
        implements OnMapReadyCallback, NavigationDrawerFragment.NavigationDrawerCallbacks,
        JournalFragment.SampleFragment.OnDateSelectedListener,
        JournalFragment.ActivityPickerFragment.OnActivitySelectedListener,
        TrainingsFragment.OnTrainingsFragmentInteractionListener {

    /**
     * Shared by the activity and by every nested static dialog and fragment class below, which log
     * through it because they have no tag of their own.
     */
    private static final String logTag = "it.brivira.rungpstracker.MainActivity";

    /**
     * A fresh instance is created and registered in each onResume and is unregistered and set to
     * null in onPause, so broadcasts reach the screen only while it is resumed.
     */
    private GenericEventReceiver eventReceiver;

    /**
     * Looked up by id in onCreate. Setup, the options menu (isDrawerOpen) and onBackPressed
     * (selectItem(0)) use it afterwards, so the layout must contain the navigation_drawer
     * fragment.
     */
    private NavigationDrawerFragment NavigationDrawer;
    /**
     * The pattern "#.##" together with the minimum of two fraction digits set in onCreate gives
     * exactly two decimals: 3.5 formats as "3.50" and 3.456 as "3.46".
     */
    private final DecimalFormat df = new DecimalFormat("#.##");

    /**
     * Created in onCreate and used only by checkLocationSettings to ask Play services whether
     * high-accuracy location is satisfied.
     */
    private SettingsClient locationClient;

    // play service
    private boolean resolvingError = false;

    /**
     * Set by onSectionAttached and onBackPressed. It reaches the screen only when
     * onCreateOptionsMenu runs updateActionBarTitle, which is why callers invalidate the options
     * menu after changing it.
     */
    private CharSequence sectionTitle;

    /**
     * Kept while drawer position 0 shows the Google map, so showMapFragment can reuse it. It is
     * set back to null whenever another section or the indoor fragment replaces the container.
     */
    private SupportMapFragment googleMapFragment = null;
    /**
     * Null until onMapReady delivers the map for position 0. Every drawing method checks it before
     * touching the map.
     */
    private GoogleMap googleMap = null;

    /**
     * Static, so the chosen drawer position survives recreation of the activity inside the same
     * process. It is also saved in the instance state. It stays -1 until the first drawer
     * selection, and onResume treats -1 like 0.
     */
    private static int selectedPosition = -1;
    /**
     * The route, active-track and start-marker handles all belong to the current googleMap. They
     * are set to null whenever googleMap.clear() runs or the map is dropped, because a handle kept
     * after clear no longer draws anything.
     */
    private Polyline routePolyline = null;
    private Polyline activeTrackPolyline = null;
    private Marker startMarker = null;

    /**
     * The camera zoom used each time updateMapLocation recentres the Google map on a new fix.
     */
    private final float defaultZoom = 17.0f;
    /**
     * The style actually applied to googleMap, changed only when setMapStyle reports success.
     * updateLayoutVisibility compares it with the wanted night mode to decide whether to
     * reconfigure the map.
     */
    private boolean mapNightMode = false;
    /**
     * While true, the map camera stops following the runner and, on phones, the run panel is
     * rebuilt with one row. It is set by map gestures through enableMapInteraction and cleared by
     * back, my-location, hide-map and activity start or end. Each change flags
     * setRunParametersChanged(true) so the labels get rebuilt.
     */
    private boolean mapInteractionEnabled = false;
    /**
     * True between onCreate/onStart/onResume and onStop/onSaveInstanceState. showMapFragment and
     * onNavigationDrawerItemSelected refuse to commit fragment transactions while it is false,
     * because committing after the state is saved throws IllegalStateException.
     */
    private boolean started = true;

    /**
     * Owns the grid of live run values inside linearLayoutRun. It is built in onCreate from the
     * distance unit and activity parameters, released in onDestroy, and fed by handleStatsIntent.
     */
    private RunDataPanel runLayoutModel;

    /**
     * Maps an activity value to its display label in resource order. getSelectedActivity searches
     * it by label and setActivityChoice looks up a label by value.
     */
    private final LinkedHashMap<Integer,String> activityOptions = new LinkedHashMap<>();

    // 0 = google maps, 1 = mapsforge
    private int mapProvider;
    /**
     * Loaded only when mapProvider is 1. Its map and style paths go into the mapsforge MapOptions;
     * when it is null the fragment is created without paths.
     */
    private OfflineMap offlineMapModel = null;
    private MapFragment mapsForgeFragment = null;
    /**
     * Limits the storage permission request made in onResume to once per activity instance.
     * Without it, a denial would return to onResume and ask again in a loop.
     */
    private boolean permissionRequested = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(logTag, "onCreate");
        // Set before any fragment work in onCreate so that transactions triggered during creation
        // are not rejected by the started guard.
        started = true;
        setContentView(R.layout.activity_main);
        setTitle(R.string.app_name);
        landscape = false;
        permissionRequested = false;
        googleMapFragment = null;
        mapsForgeFragment = null;

        // Runs once the service binding is established: the service is moved to background mode
        // and location updates start. The map, training label and sensor icons are refreshed from
        // the last stored location, and a photo captured while the service was not bound is
        // attached to the activity.
        setServiceListener(new BaseRunGpsActivity.ServiceListener() {
            @Override
            public void onConnected() {
                // The callback can fire when the binder is already gone, so it does nothing
                // without a service.
                if(service==null) return;
                Log.d(logTag, "on service connected");
                // onPause calls moveToForeground and this callback and onResume call
                // moveToBackground, so the service is only in foreground mode while this screen is
                // not visible.
                service.moveToBackground();
                service.startLocationUpdates();

                Location location=settings.getLastLocation();
                updateMapLocation(location);
                updateTrainingLabel();
                updateSensorIcons();
                // onActivityResult keeps currentPhotoPath when the service is null. This branch
                // attaches that pending photo and clears the path so it is not added a second
                // time.
                if(currentPhotoPath != null) {
                    Log.d(logTag, "associo immagine precedentemente catturata ad attività in corso: " + currentPhotoPath);
                    service.addActivityImage(currentPhotoPath);
                    currentPhotoPath = null;
                }
            }
            @Override
            public void onDisconnected() {
                Log.d(logTag, "service disconnected");
            }
            @Override
            public void onUnbind() {
                // Location updates are stopped before the binding is released so the service does
                // not keep polling for a screen that is going away.
                if(service==null) return;
                Log.d(logTag, "before unbind");
                service.stopLocationUpdates();
            }
        });

        routePolyline = null;
        activeTrackPolyline = null;
        // The provider is read only here, so a changed provider takes effect when the activity is
        // created again; the map code branches on 0 for Google Maps and 1 for the offline map.
        mapProvider = settings.getMapProvider(this);
        if(mapProvider == 1) {
            offlineMapModel = settings.getOfflineMap(this);
            settings.initOfflineMaps(this);
        }
        locationClient = LocationServices.getSettingsClient(this);
        df.setMinimumFractionDigits(2);
        // The controller loads every preference group before the run panel is built, because the
        // RunDataPanel constructor and the settings copies below read the distance unit, activity
        // parameters, indoor mode and BLE state from it.
        controller.loadSensorSettings();
        controller.loadBleSettings();
        settings.reloadRhythms(this);
        controller.loadGeneralSettings();
        controller.loadDistanceUnit();
        controller.loadActivityParameters();
        // the drawer's user name and photo, kept from an earlier session
        controller.loadPersonalName();
        controller.loadUserProfilePhoto();
        settings.setUserName(controller.getPersonalName());
        ActivePlanStore.setUserPhotoPath(controller.getUserProfilePhoto());

        mapNightMode = false;
        mapInteractionEnabled = false;
        LinearLayout rLayout = findViewById(R.id.linearLayoutRun);
        // The panel starts with its cells disabled and the change flag cleared, so the first
        // updateLayoutVisibility only refreshes labels unless something sets
        // setRunParametersChanged(true).
        runLayoutModel = new RunDataPanel(rLayout, controller.getDistanceUnit(), this, controller.getActivityParameters());
        runLayoutModel.setCellsEnabled(false);
        settings.setRunParametersChanged(false);
        settings.setIndoorMode(controller.isIndoorMode());
        settings.setBleAvailable(controller.isBleAvailable());
        // The device's step sensors: AppState answers hasStepCounter/hasStepDetector (and whether
        // steps can be tracked at all) from these two flags.
        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        settings.setStepCounterSensorAvailable(sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null);
        settings.setStepDetectorSensorAvailable(sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR) != null);

        // Restores the flag so a Play services error dialog already on screen before recreation is
        // not shown again by checkPlayServices in onResume.
        resolvingError = savedInstanceState != null
                && savedInstanceState.getBoolean("resolving_error", false);

        // Rebuilds the value-to-label map from two parallel string arrays, entry i of
        // activities_options paired with the value derived from activities_values at i. A repeated
        // value keeps its first position but takes the later label.
        activityOptions.clear();
        String[] strings = getResources().getStringArray(R.array.activities_options);
        String[] intStrings = getResources().getStringArray(R.array.activities_values);
        for(int i=0; i<strings.length;i++) {
            activityOptions.put(TrackerUtils.activityOptionValue(intStrings,i),strings[i]);
        }

        NavigationDrawer = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        sectionTitle = getTitle();

        // Set up the drawer.
        NavigationDrawer.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));

        // Starts the tracking service only when settings report it is not running, turning
        // altitude on first. Binding is done through the inherited service listener.
        if(!settings.isServiceRunning()) {
            settings.setAltitudeEnabled(true);
            Intent intent = new Intent(getApplicationContext(), RunGpsService.class);
            startService(intent);
        }

        // equipment layout
        final LinearLayout equipmentLayout = findViewById(R.id.linearLayoutEquipment);
        // Passes the currently chosen activity to EquipmentDialog so the dialog preselects the
        // equipment of that activity's profile. The layout stays hidden until
        // updateLayoutVisibility or an EquipmentReloadIntent finds at least one item.
        equipmentLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.d(logTag,"equipment clicked");
                EquipmentDialog dlg = new EquipmentDialog();

                Bundle args = new Bundle();
                args.putInt("activity", getSelectedActivity());
                dlg.setArguments(args);
                AppUtils.showDialogSafely(dlg,getString(R.string.equipment_dialog_title),MainActivity.this);
            }
        });
        equipmentLayout.setVisibility(View.GONE);

        // activity layout
        MainActivity.this.findViewById(R.id.linearLayoutActivity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(logTag,"activity click");
                DialogFragment dlg = new ActivityChoiceDialog();
                AppUtils.showDialogSafely(dlg, getString(R.string.choose_activity), MainActivity.this);
            }
        });

        ImageButton workoutInfoButton = findViewById(R.id.button_workout_info);
        // Not every layout variant contains this button, so the listener is attached only when it
        // exists.
        if(workoutInfoButton != null)
        {
            workoutInfoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    Log.d(logTag,"workout info clicked");
                    Intent intent = new Intent(v.getContext(), WorkoutInfoActivity.class);
                    MainActivity.this.startActivity(intent);
                }
            });
        }

        // training layout
        MainActivity.this.findViewById(R.id.linearLayoutTraining).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(logTag,"training click");
                // se il piano di allenamento attuale ha gia' sessioni eseguite chiedo conferma prima di cambiarlo
                JSONObject runningTraining = settings.getTrainingPlanManager().getTrainingPlan();

                if(runningTraining != null)
                {
                    int sessionCount = AppUtils.getExecutedSessionCount(MainActivity.this, runningTraining);
                    if(sessionCount > 0)
                    {
                        Log.d(logTag, "precedente training plan selezionato, notifico utente");
                        AppUtils.showDialogSafely(new ChangeTrainingDialog(),getString(R.string.confirmation_required),MainActivity.this);
                    }
                    else
                    {
                        Log.d(logTag,"training plan precedente non ha sessioni attive: " + sessionCount);
                        Intent intent = new Intent(v.getContext(), TrainingsActivity.class);
                        MainActivity.this.startActivity(intent);
                    }
                }
                else
                {
                    Intent intent = new Intent(v.getContext(), TrainingsActivity.class);
                    MainActivity.this.startActivity(intent);
                }
            }
        });

        // start button
        Button startButton = MainActivity.this.findViewById(R.id.button_start_activity);
        // Start flow, in order: reload indoor mode; force indoor when the current session has an
        // open-ended interval; outdoors without location permission show GpsPermissionDialog;
        // outdoors with GPS off show GpsDisabledDialog; outdoors with a missing fix or poor
        // accuracy show LowGpsDialog; otherwise call startWithCountdown. Indoors only the first
        // two steps apply before startWithCountdown.
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(logTag,"start activity clicked");
                // carico la corretta modalita' indoor
                boolean indoorMode;
                // The indoor preference is re-read on each click because onLocationSwitchClicked
                // and other screens may have changed it since onCreate.
                if(controller!=null) {
                    controller.loadIndoorMode();
                    indoorMode = controller.isIndoorMode();
                }
                else {
                    Log.w(logTag,"impossibile caricare indoor mode, provo ad usare il valore da global settings");
                    indoorMode = settings.isIndoorMode();
                }

                // una sessione di allenamento con giri manuali viene sempre eseguita in modalita' indoor
                if(!indoorMode)
                {
                    TrainingDetails details = AppUtils.getCurrentTrainingSession(view.getContext());
                    if(details != null && details.hasOpenEndedInterval())
                    {
                        Log.d(logTag,"attuale sessione di allenamento ha giri manuali, imposto indoor mode a true");
                        indoorMode = true;
                    }
                }

                if(!indoorMode && ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED)
                {
                    DialogFragment gpsPermissionDialog = new GpsPermissionDialog();
                    gpsPermissionDialog.setCancelable(false);
                    AppUtils.showDialogSafely(gpsPermissionDialog,getString(R.string.gps_permission_title),MainActivity.this);
                }
                else {
                    // controllo se gps abilitato nelle impostazioni di android
                    if (isGpsEnabled() || indoorMode) {
                        if(!indoorMode) {
                            // controllo precisione gps
                            Location currentLocation = settings.getLastLocation();
                            // getAccuracy is a radius in metres: a fix with 30 m accuracy, or no
                            // fix at all, asks for confirmation through LowGpsDialog, while 10 m
                            // starts at once.
                            if (currentLocation == null || currentLocation.getAccuracy() > 25f) {
                                Log.d(logTag, "precisione gps bassa, mostro dialog di conferma");
                                DialogFragment dlg = new LowGpsDialog();
                                AppUtils.showDialogSafely(dlg, getString(R.string.confirmation_required), MainActivity.this);
                            } else {
                                startWithCountdown();
                            }
                        } else {
                            startWithCountdown();
                        }
                    } else {
                        Log.d(logTag, "gps non abilitato mostro dialog di avviso");
                        DialogFragment gpsDisabledDialog = new GpsDisabledDialog();
                        gpsDisabledDialog.setCancelable(false);
                        AppUtils.showDialogSafely(gpsDisabledDialog,getString(R.string.gps_disabled_title),MainActivity.this);
                    }
                }
            }
        });

        // stop button
        Button stopButton = this.findViewById(R.id.button_stop_activity);
        // Asks for confirmation through showStopConfirm when the preference is on or there is no
        // controller; otherwise stopRun(false) ends the activity directly.
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(logTag,"stop activity clicked");
                // isConfirmStop holds pref_confirm_stop: when set (or with no controller)
                // the stop asks for confirmation first.
                boolean askConfirmation=true;
                if(controller!=null) {
                    controller.loadConfirmationSettings();
                    askConfirmation = controller.isConfirmStop();
                }
                if(askConfirmation) {
                    showStopConfirm();
                } else {
                    stopRun(false);
                }
            }
        });

        // pause button
        Button pauseButton = (Button)findViewById(R.id.button_pause_activity);
        // The stored paused state picks resume or pause. When confirmation is required both
        // directions go through showPauseConfirm, so that dialog must itself handle resuming as
        // well as pausing.
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(logTag,"pause activity clicked");

                // askConfirmation holds pref_confirm_stop (true with no controller): when set, pause
                // and resume ask for confirmation first.
                boolean askConfirmation=true;
                if(controller!=null) {
                    controller.loadConfirmationSettings();
                    askConfirmation = controller.isConfirmStop();
                }

                if(settings.isActivityPaused()) {
                    if(askConfirmation) {
                        showPauseConfirm();
                    } else {
                        resumeActivity();
                    }
                } else {
                    if(askConfirmation) {
                        showPauseConfirm();
                    } else {
                        pauseActivity();
                    }
                }
            }
        });

        // new lap button
        Button newLapButton = findViewById(R.id.button_new_lap);
        if(newLapButton != null)
        {
            // Closes the current lap with newLap(0), behind the same confirmation preference as
            // stop and pause. updateLayoutVisibility and updateIntervalTexts show the button only
            // during type 3 intervals.
            newLapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(logTag,"new lap clicked");

                    boolean askConfirmation=true;
                    if(controller!=null) {
                        controller.loadConfirmationSettings();
                        askConfirmation = controller.isConfirmStop();
                    }

                    if(askConfirmation)
                    {
                        showEndLapConfirm();
                    }
                    else
                    {
                        newLap(0);
                    }
                }
            });
        }

        LinearLayout rd = (LinearLayout) MainActivity.this.findViewById(R.id.linearLayoutRunDetails);
        // On phones a swipe right on the run details brings the map back by clearing the
        // map-hidden flag and re-running the layout. On tablets map and details are shown
        // together, so the swipe is ignored.
        rd.setOnTouchListener(new SwipeTouchListener(MainActivity.this) {
            @Override
            public void onSwipeRight() {
                if(!settings.isTablet()) {
                    Log.d(logTag,"runDetails swipe right");
                    settings.setMapHidden(false);
                    updateLayoutVisibility();
                }
                else {
                    Log.d(logTag,"sono su un tablet ignore swipe right");
                }
            }
        });

        ImageButton hideMapButton = (ImageButton)findViewById(R.id.hide_map_button);
        hideMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(settings.isTablet()) {
                    Log.d(logTag,"ignoro hide map su tablet");
                } else {
                    Log.d(logTag,"hide map clicked");
                    // The map can be hidden only while there is a current interval, because only
                    // then does updateLayoutVisibility have run details to show in its place.
                    // Gesture mode is switched off first so the panel is rebuilt with zero extra
                    // rows.
                    if(settings.getActualInterval()!=null) {
                        if(mapInteractionEnabled) {
                            mapInteractionEnabled = false;
                            settings.setRunParametersChanged(true);
                        }
                        settings.setMapHidden(true);
                        updateLayoutVisibility();
                    }
                }

            }
        });

        ImageButton typeButton = (ImageButton)findViewById(R.id.change_map_type_button);
        typeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(logTag,"change map type pressed");
                DialogFragment mapTypeDialog = new BaseRunGpsActivity.MapTypeDialog();
                AppUtils.showDialogSafely(mapTypeDialog,getString(R.string.map_type),MainActivity.this);
            }
        });

        ImageButton locationButton = (ImageButton)findViewById(R.id.my_location_button);
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(logTag,"my location click");
                // Acts only for the mapsforge map; the Google map uses its own my-location button,
                // wired in configureGoogleMap. Recentring also ends gesture mode during a running
                // activity, the same as that button does.
                if(mapProvider == 1 && mapsForgeFragment != null)
                {
                    mapsForgeFragment.updateLocation(settings.getLastLocation(), true);
                    if(mapInteractionEnabled && settings.isActivityRunning())
                    {
                        Log.d(logTag, "disabilito interazione mappa per click su mylocation");
                        mapInteractionEnabled = false;
                        AppUtils.showToast(getApplicationContext(),getString(R.string.map_gestures_disabled), Toast.LENGTH_SHORT);
                        settings.setRunParametersChanged(true);
                        updateLayoutVisibility();
                    }
                }
            }
        });

        ImageButton takePhotoButton = findViewById(R.id.take_photo_button);
        takePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(logTag,"take photo button pressed");
                // Without storage permission the photo is postponed: either the rationale dialog
                // is shown or the permission is requested with code 202, whose grant in
                // onRequestPermissionsResult launches the camera.
                if(ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                {
                    if(ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        DialogFragment readStoragePermissionDialog = new BaseRunGpsActivity.ReadStoragePermissionDialog();
                        readStoragePermissionDialog.setCancelable(false);
                        AppUtils.showDialogSafely(readStoragePermissionDialog,getString(R.string.read_storage_permission_title),MainActivity.this);
                    } else {
                        ActivityCompat.requestPermissions(MainActivity.this,
                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                202);
                    }
                }
                else {
                    dispatchTakePhotoIntent();
                }
            }
        });
    }

    /**
     * Toggles indoor mode in both the controller and settings, starting from the settings value,
     * and swaps the switch icon. Going outdoors also runs checkLocationSettings. Any exception,
     * such as a view that is not an ImageButton, is logged and the mode stays as far as it got.
     */
    public void onLocationSwitchClicked(View view) {
        Log.d(logTag,"location on/off clicked");
        try
        {
            if(controller!=null) {
                boolean newState = !settings.isIndoorMode();
                controller.setIndoorMode(newState);
                settings.setIndoorMode(newState);
                if(newState) {
                    ((ImageButton) view).setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_location_off));
                } else {
                    ((ImageButton) view).setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_location_on));
                    checkLocationSettings();
                }
            }
            // The activity and equipment labels are refreshed even when there is no controller and
            // the mode did not change.
            updateActivityLabel();
            updateEquipmentLabel(true);
        }
        catch(Exception ex) {
            Log.w(logTag,"impossibile cambiare modalita': " + ex.getMessage());
        }
    }

    /**
     * Called when the activity is no longer visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.d(logTag,"onStop");
        // Cleared here as well as in onSaveInstanceState so fragment transactions are refused from
        // the moment the activity stops.
        started = false;
    }

    /** Called when the activity becomes visible. */
    @Override
    protected void onStart() {
        super.onStart();
        Log.d(logTag,"onStart");
        started = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(logTag,"onDestroy");
        // Releases the run panel built in onCreate; the panel must not be used after this.
        runLayoutModel.release();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(logTag,"save instance state");
        started = false;
        // Both values are read back in onRestoreInstanceState, and resolving_error is also read
        // directly in onCreate.
        outState.putBoolean("resolving_error", resolvingError);
        outState.putInt("selectedPosition",selectedPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.d(logTag,"restore saved instance state");
        super.onRestoreInstanceState(savedInstanceState);
        // Marks transactions as allowed again after restore; selectedPosition is reset from the
        // bundle, overriding the static value only when a bundle exists.
        started = true;
        if(savedInstanceState!=null) {
            resolvingError = savedInstanceState.getBoolean("resolving_error");
            selectedPosition = savedInstanceState.getInt("selectedPosition");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(logTag, "onResume");
        // Re-enables fragment transactions. The tablet flag is derived from whether the inflated
        // layout contains viewTablet, so it follows the layout resource chosen for the current
        // configuration.
        started = true;
        // inizializzo layout correttamente per tablet
        settings.setTabletLayout(findViewById(R.id.viewTablet)!=null);
        // riabilito ricezione broadcast
        IntentFilter mIntentFilter = new IntentFilter();
        // Every action that GenericEventReceiver handles is registered here; an action added there
        // must also be added to this filter or it is never delivered.
        mIntentFilter.addAction("it.brivira.rungpstracker.LocationChanged");
        mIntentFilter.addAction("it.brivira.rungpstracker.StartFitnessActivity");
        mIntentFilter.addAction("it.brivira.rungpstracker.UpdateActivityStats");
        mIntentFilter.addAction("it.brivira.rungpstracker.TrainingIntervalChangedIntent");
        mIntentFilter.addAction("it.brivira.rungpstracker.TrainingPlanChangedIntent");
        mIntentFilter.addAction("it.brivira.rungpstracker.EquipmentReloadIntent");
        mIntentFilter.addAction("it.brivira.rungpstracker.ChangeMapTypeIntent");
        mIntentFilter.addAction("it.brivira.rungpstracker.ActiveTrackChangedIntent");
        eventReceiver = new GenericEventReceiver();
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(eventReceiver, mIntentFilter);
        // Position -1 (nothing chosen yet) and position 0 both mean the map screen, so location
        // tracking is marked as started.
        if(selectedPosition<=0) {
            Log.d(logTag,"attivo mappa su resume, position: " + selectedPosition);
            settings.setLocationStarted(true,this);
        }
        // Adds one to turn a drawer position into a section number: position 0 gives 1 and the run
        // title, while -1 gives 0, which leaves the current title unchanged.
        onSectionAttached(selectedPosition+1);
        checkPlayServices();
        // The binding may not be connected yet at this point; in that case onConnected later does
        // the same background switch, location start and map recentre.
        if(service!=null) {
            service.moveToBackground();
            service.startLocationUpdates();
            Location location=settings.getLastLocation();
            updateMapLocation(location);
        }
        updateTrainingLabel();
        // le mappe offline richiedono l'accesso allo storage
        if(mapProvider == 1 && ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && !permissionRequested)
        {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    204);
            permissionRequested = true;
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        Log.d(logTag,"onResume fragments");
        updateLayoutVisibility();
        checkLocationSettings();
        // Restores the stored activity choice into the label; without a controller it falls back
        // to position 1.
        int activityType = getStoredActivityType();
        setActivityChoice(activityType);

        // A running indoor activity with a saved indoor orientation greater than 0, viewed on the
        // run screen, is handed over to IndoorRunLandscapeActivity. Outdoors the location
        // permission is requested instead.
        if(settings.isIndoorActivity() && settings.getIndoorOrientation()>0 && selectedPosition==0) {
            Intent intent = new Intent(this, IndoorRunLandscapeActivity.class);
            this.startActivity(intent);
        }
        else if(!settings.isIndoorMode()) {
            requestLocationPermission();
        }
    }

    /**
     * Returns the controller's activity type, or 1 when there is no controller.
     */
    private int getStoredActivityType() {
        // The stored value is a position in the activity list, the same index setActivityChoice
        // saves through controller.setActivityType.
        return controller!=null?controller.getActivityType():1;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(logTag, "onPause");
        // smetto di ricevere broadcast
        if (eventReceiver != null) {
            LocalBroadcastManager.getInstance(this)
                    .unregisterReceiver(eventReceiver);
        }
        eventReceiver = null;
        // Tells settings that location is no longer wanted for the map while the screen is hidden.
        if(settings!=null) {
            settings.setLocationStarted(false,this);
        }
        // dico al servizio di tornare in foreground
        if(service!=null) {
            service.moveToForeground();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes are matched with their requesters here: 201 location
        // (requestLocationPermission, GpsPermissionDialog), 202 storage for photos (take-photo
        // button), 203 storage for GPX import, 204 storage for offline maps (onResume), 205
        // storage before showing the offline map. A request cancelled by the system delivers empty
        // arrays, which counts as denied.
        switch (requestCode) {
            case 201:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(logTag, "permesso di accedere al gps consentito");
                    // Location updates start right after the grant, if the service is bound;
                    // otherwise onConnected starts them later.
                    if(service!=null) service.startLocationUpdates();
                }
                else {
                    Log.d(logTag, "permesso di accedere al gps non consentito");
                }
                break;
            case 202:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(logTag, "permesso di accedere alla fotocamera consentito");
                    dispatchTakePhotoIntent();
                }
                else {
                    Log.d(logTag, "permesso di accedere alla fotocamera non consentito");
                }
                break;
            case 203:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(logTag, "permesso di accedere allo storage per gpx import consentito");
                    // The tag is the one given to TracksFragment when drawer position 7 is
                    // selected; if the user has left that section, the grant is only logged.
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag("TracksFragmentTag");
                    if(fragment!=null) {
                        Log.d(logTag,"apro scelta GPX");
                        ((TracksFragment) fragment).openFileChooser();
                    }
                    else {
                        Log.d(logTag, "track fragment null, impossibile propagare concessione permesso");
                    }
                }
                else {
                    Log.d(logTag, "permesso di accedere allo storage per gpx import non consentito");
                }
                break;
            case 204:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(logTag, "permesso di accedere allo storage per map import consentito");
                    // Matches the tag given to OfflineMapsFragment at drawer position 8. When the
                    // request came from onResume that fragment is usually absent, so the grant
                    // only reaches the log.
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag("OfflineMapFragmentTag");
                    if(fragment!=null) {
                        Log.d(logTag,"apro scelta mappa");
                        ((OfflineMapsFragment) fragment).showFileChooser();
                    }
                    else {
                        Log.d(logTag,"offline maps fragment null, impossibile propagare concessione permesso");
                    }
                }
                else {
                    Log.d(logTag, "permesso di accedere allo storage per map import non consentito");
                }
                break;
            case 205:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(logTag, "permesso di accedere allo storage per offline map consentito");
                    // Once storage access is granted the map fragment is attempted again;
                    // showMapFragment itself returns early when the activity is not started.
                    showMapFragment();
                }
                else {
                    Log.d(logTag, "permesso per attivare mappe offline non concesso");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing when fine location is already granted. Otherwise it shows the explanation
     * dialog when the system asks for a rationale, and requests directly with code 201 when it
     * does not.
     */
    private void requestLocationPermission() {
        if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                DialogFragment gpsPermissionDialog = new GpsPermissionDialog();
                gpsPermissionDialog.setCancelable(false);
                AppUtils.showDialogSafely(gpsPermissionDialog,getString(R.string.gps_permission_title),MainActivity.this);

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        201);
            }
        }
    }

    /**
     * Returns whether GPS can be used.
     */
    private boolean isGpsEnabled() {
        // controllo se gps abilitato nelle impostazioni di android
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The result only counts modes that use the GPS sensor. If reading LOCATION_MODE
            // throws, GPS is assumed to be enabled so the user is not blocked.
            int locationMode=Settings.Secure.LOCATION_MODE_OFF;
            try  {
                locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
                Log.d(logTag,"location mode abilitato: " + locationMode);
            } catch (Exception ex) {
                Log.w(logTag,"eccezione get stato gps post kitkat: " + ex.getMessage());
                return true;
            }
            // Worked cases: LOCATION_MODE_HIGH_ACCURACY or LOCATION_MODE_SENSORS_ONLY returns
            // true, while LOCATION_MODE_BATTERY_SAVING (network only) and LOCATION_MODE_OFF return
            // false and lead to GpsDisabledDialog.
            return locationMode!=Settings.Secure.LOCATION_MODE_OFF && (locationMode==Settings.Secure.LOCATION_MODE_HIGH_ACCURACY || locationMode==Settings.Secure.LOCATION_MODE_SENSORS_ONLY);
        }
        else {
            try {
                // Before KitKat the GPS provider flag is read directly; an exception again counts
                // as enabled.
                boolean result = Settings.Secure.isLocationProviderEnabled(getContentResolver(),LocationManager.GPS_PROVIDER);
                Log.d(logTag,"provider gps abilitato? " + result);
                return result;
            }
            catch (Exception ex) {
                Log.w(logTag,"eccezione get stato gps pre kitkat: " + ex.getMessage());
                // in caso di eccezione considero il gps abilitato
                return true;
            }
        }
    }

    // aggiorna l'etichetta del piano di allenamento attivo
    private void updateTrainingLabel() {
        // Shows the active plan's "Name" field, or no_training when there is no plan or the field
        // cannot be read. The workout-info button is visible only when a name was shown. The outer
        // catch keeps a missing view from breaking callers such as onConnected and broadcast
        // handling.
        try {
            TextView trainingView = (TextView)findViewById(R.id.textViewChosenTraining);
            ImageButton iButton = findViewById(R.id.button_workout_info);
            boolean displayIButton;

            // imposto allenamento attivo (se presente)
            JSONObject activeTraining = settings.getTrainingPlanManager().getTrainingPlan();

            if(activeTraining == null) {
                trainingView.setText(R.string.no_training);
                displayIButton = false;
            }
            else {
                try {
                    String trainingName = activeTraining.getString("Name");
                    trainingView.setText(trainingName);
                    displayIButton = true;
                }
                catch (Exception ex)
                {
                    Log.w(logTag,"eccezione impostazione training scelto: " + ex.getMessage());
                    trainingView.setText(R.string.no_training);
                    displayIButton = false;
                }
            }

            if(iButton != null)
            {
                iButton.setVisibility(displayIButton ? View.VISIBLE : View.GONE);
            }
        }
        catch (Exception ex)
        {
            Log.w(logTag,"eccezione aggiornamento piano di allenamento attivo: " + ex.getMessage());
        }
    }

    /**
     * Forwards extra countdown time to the service; without a bound service the call has no
     * effect.
     */
    public void addCountdownTime(long timeDiff) {
        if(service!=null) {
            service.addCountdownTime(timeDiff);
        }
    }

    /**
     * Returns whether the stop reached a bound service, so callers can tell whether the countdown
     * was actually stopped.
     */
    public boolean stopCountDownTimer() {
        if(service!=null) {
            service.stopCountdown();
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * With the countdown enabled (the default when there is no controller), the training is
     * started with false and the countdown and TimeoutDialogFragment follow only if startTraining
     * returns true. With it disabled, startTraining gets true. Without a bound service nothing
     * starts and only a warning is logged.
     */
    private void startWithCountdown() {
        boolean countdownEnabled=true;
        if(controller!=null) {
            controller.loadCountdownSettings();
            countdownEnabled = controller.isCountdownEnabled();
        }
        if(service!=null) {
            if(countdownEnabled) {
                Log.d(logTag,"initial countdown abilitato");
                if(service.startTraining(getSelectedActivity(),false)) {
                    service.startCountdown(0L);
                    DialogFragment timeoutDlg = new TimeoutDialogFragment();
                    AppUtils.showDialogSafely(timeoutDlg, getString(R.string.start), MainActivity.this);
                }
            }
            else {
                Log.d(logTag,"initial countdown non abilitato, avvio attivita'");
                service.startTraining(getSelectedActivity(),true);
            }
        }
        else {
            Log.w(logTag,"service binder null, impossibile avviare start timeout dialog");
        }
    }

    /**
     * Maps the label currently shown in textViewChosenActivity back to its activity value by
     * scanning activityOptions. An empty or unknown label gives 1, and if two values share a label
     * the last one in order wins.
     */
    private int getSelectedActivity() {
        TextView chosenActivity = (TextView)MainActivity.this.findViewById(R.id.textViewChosenActivity);
        String selected = chosenActivity.getText().toString();
        int result = 1; // attivita' di default se il testo non corrisponde a nessuna opzione
        for(Map.Entry<Integer,String> entry:activityOptions.entrySet()) {
            if(entry.getValue().equals(selected)) {
                result = entry.getKey();
            }
        }
        return result;
    }

    /**
     * Starts the workout at once, skipping the countdown: any running countdown is stopped,
     * startTraining is called with true, and the labels and layout are reset. With no service
     * bound the user only sees an error toast.
     */
    public void startQuickWorkout() {
        if(service!=null) {
            service.stopCountdown();
            final int activity = getSelectedActivity();
            service.startTraining(activity,true);
            resetRunningLabels();
            updateLayoutVisibility();
        }
        else {
            AppUtils.showToast(this,getString(R.string.activity_start_error),Toast.LENGTH_LONG);
        }
    }

    private void updateIntervalView(int units) {
        if(service==null) return;
        // The service returns loosely typed maps: remaining info carries "Text" and
        // "NeedAttention", pace info carries "Text", "IsOk" and "NoTarget". The Boolean values are
        // unboxed directly, so the service has to supply them whenever these keys are read.
        HashMap<String,Object> result = service.getRemainingInfo(units);
        String text = (String)result.get("Text");
        boolean attention = (Boolean)result.get("NeedAttention");
        HashMap<String,Object> paceInfo = service.getPaceInfo(units);
        TextView tv = findViewById(R.id.textViewIntervalRemaining);
        if(text==null) text = "---";

        // During an indoor activity the values go to IndoorFragment instead of the views here, and
        // the method stops after delegating.
        if(settings.isIndoorActivity()) {
            IndoorFragment run = (IndoorFragment) getSupportFragmentManager().findFragmentByTag("IndoorFragmentTag");
            if (run != null) {
                run.updateIntervalStats(paceInfo, text, attention);
            } else {
                Log.w(logTag, "indoorFragment null, impossibile aggiornare statistiche intervallo");
            }
            return;
        }
        tv.setText(text);
        // NeedAttention highlights the remaining field: dark_background_attention in night mode,
        // my_yellow otherwise; without attention the background is removed.
        if(!attention) {
            tv.setBackground(null);
        }
        else {
            if(runLayoutModel!=null && runLayoutModel.isNightMode()) {
                tv.setBackgroundResource(R.color.dark_background_attention);
            }
            else {
                tv.setBackgroundResource(R.color.my_yellow);
            }
        }

        String paceText = (String)paceInfo.get("Text");
        // With no target the pace goes into the plain pace row; with a target it goes into the
        // target row, coloured my_green when IsOk is true and my_red when it is false. Which of
        // the two rows is visible is decided in updateIntervalTexts.
        if(paceText!=null) {
            boolean isPaceOK = (Boolean)paceInfo.get("IsOk");
            boolean noTarget = (Boolean)paceInfo.get("NoTarget");
            if(noTarget) {
                tv = findViewById(R.id.textViewActualIntervalPace);
                tv.setText(paceText);
            }
            else {
                tv = findViewById(R.id.textViewActualIntervalTarget);
                tv.setText(paceText);

                if(isPaceOK) {
                    tv.setBackgroundResource(R.color.my_green);
                }
                else {
                    tv.setBackgroundResource(R.color.my_red);
                }
            }
        }
    }

    private void updateIntervalTexts() {
        // aggiorno i nomi dell'attuale intervallo e del prossimo
        TrainingInterval actual = settings.getActualInterval();
        // Units fall back to 0 when there is no controller, the same default used in
        // updateLayoutVisibility and handleStatsIntent.
        int units = 0;
        if(controller!=null) {
            controller.loadDistanceUnit();
            units = controller.getDistanceUnit();
        }

        // nascondo bottone new lap e poi lo rendo visibile se necessario
        Button nlButton = findViewById(R.id.button_new_lap);

        // Indoors, IndoorFragment redraws its own static details. The only thing decided here is
        // the new-lap button, which is visible only for an interval of type 3.
        if(settings.isIndoorActivity())
        {
            IndoorFragment run = (IndoorFragment)getSupportFragmentManager().findFragmentByTag("IndoorFragmentTag");
            if(run != null)
            {
                Log.d(logTag,"aggiono static run details per indoor fragment");
                run.refreshRunDetails(units);
            }
            else
            {
                Log.w(logTag, "indoorFragment null, impossibile aggiornare dettagli statici attivita'");
            }

            if(actual != null && actual.getType() == 3)
            {
                if(nlButton != null) nlButton.setVisibility(View.VISIBLE);
            }
            else
            {
                if(nlButton != null) nlButton.setVisibility(View.GONE);
            }

            return;
        }

        // Outdoors the new-lap button stays hidden and the interval views are cleared before they
        // are filled, so nothing from the previous interval remains on screen.
        if(nlButton != null) nlButton.setVisibility(View.GONE);

        clearIntervalTexts();

        TrainingInterval next = settings.getNextInterval();
        TextView txt;

        LinearLayout tLayout = findViewById(R.id.linearLayoutActualIntervalTarget);
        LinearLayout pLayout = findViewById(R.id.linearLayoutActualIntervalPace);

        if(actual!=null) {
            Log.d(logTag,"imposto testo per actual interval");
            txt = findViewById(R.id.textViewActualIntervalDescription);
            // The description is the interval's stats text plus a space and the repetition
            // progress when that is not empty, for example a text T and progress P become "T P"; a
            // null or empty progress leaves T alone.
            String tempText = actual.statsText(this,units,false,true);
            String extra = actual.repetitionProgress();
            String fullText = extra != null && !extra.isEmpty() ? tempText + " " + extra : tempText;
            txt.setText(fullText);

            int type = actual.getRhythm();
            // Rhythms 4 (custom pace) and 5 (heart-rate zone), and 6 (record) on a manual-laps
            // interval (type 3), show the target row. Every other rhythm shows the pace row.
            if(type==4 || type==5 || (type == 6 && actual.getType() == 3))
            {
                tLayout.setVisibility(View.VISIBLE);
                pLayout.setVisibility(View.GONE);
            }
            else {
                tLayout.setVisibility(View.GONE);
                pLayout.setVisibility(View.VISIBLE);
            }

            TextView remaining = findViewById(R.id.textViewIntervalRemaining);
            // Rhythm 6 (record) on a manual-laps interval hides the remaining field, the same rule as in
            // updateLayoutVisibility.
            if(type == 6 && actual.getType() == 3)
            {
                remaining.setVisibility(View.GONE);
            }
            else
            {
                remaining.setVisibility(View.VISIBLE);
            }
        }
        else {
            // Without a current interval the screen shows the extra_workout text and hides the
            // target, pace, remaining and hide-map views, since none of them has anything to show.
            tLayout.setVisibility(View.GONE);
            txt = findViewById(R.id.textViewActualIntervalDescription);
            txt.setText(R.string.extra_workout);
            TextView remaining = findViewById(R.id.textViewIntervalRemaining);
            remaining.setVisibility(View.GONE);
            pLayout.setVisibility(View.GONE);
            LinearLayout hideMapLayout = (LinearLayout) findViewById(R.id.hide_map_layout);
            if(hideMapLayout!=null) {
                hideMapLayout.setVisibility(View.GONE);
            }
        }

        txt = findViewById(R.id.textViewNextIntervalDescription);
        // The next-interval line shows "---" when there is no following interval.
        if(next!=null) {
            Log.d(logTag,"imposto testo per next interval");
            txt.setText(next.statsText(this,units,false,true));
        }
        else {
            txt.setText("---");
        }
    }

    /**
     * Empties the five interval views and removes the attention and target backgrounds set by
     * updateIntervalView, so a later interval starts without old colours.
     */
    private void clearIntervalTexts() {
        TextView actualDescriptionView = findViewById(R.id.textViewActualIntervalDescription);
        TextView remainingView = findViewById(R.id.textViewIntervalRemaining);
        TextView nextDescriptionView = findViewById(R.id.textViewNextIntervalDescription);
        TextView targetView = findViewById(R.id.textViewActualIntervalTarget);
        TextView paceView = findViewById(R.id.textViewActualIntervalPace);
        actualDescriptionView.setText("");
        remainingView.setText("");
        remainingView.setBackground(null);
        nextDescriptionView.setText("");
        targetView.setText("");
        targetView.setBackground(null);
        paceView.setText("");
    }

    /**
     * Clears the outdoor run panel and interval views and, when it exists, IndoorFragment's
     * labels, so both layouts start blank for the next activity.
     */
    private void resetRunningLabels() {
        Log.d(logTag,"reset running labels");
        runLayoutModel.resetValues();
        clearIntervalTexts();

        IndoorFragment run = (IndoorFragment)getSupportFragmentManager().findFragmentByTag("IndoorFragmentTag");
        if(run != null)
        {
            run.resetRunningLabels();
        }
        else
        {
            Log.w(logTag, "indoorFragment null, impossibile aggiornare le statitiche");
        }
    }

    /**
     * Indoor mode shows the indoor_activity caption in white on the info background; outdoors the
     * plain caption is grey without a background.
     */
    private void updateActivityLabel() {
        TextView tv = findViewById(R.id.textViewActivity);
        if(tv!=null) {
            if(settings.isIndoorMode()) {
                tv.setText(R.string.indoor_activity);
                Resources resources = getResources();
                tv.setBackground(ResourcesCompat.getDrawable(resources,R.drawable.info_background_low_padding,null));
                tv.setTextColor(ContextCompat.getColor(this,R.color.white));
            }
            else {
                tv.setText(R.string.activity);
                tv.setBackground(null);
                tv.setTextColor(ContextCompat.getColor(this,R.color.my_grey));
            }
        }
    }

    /**
     * Central layout pass. It reloads preferences from the controller, rebuilds or refreshes the
     * run panel, applies the in-activity screen and night overrides, then sets visibility for
     * three cases: another drawer section, a running indoor activity, or the map screen running or
     * idle. Along the way it may create the map or indoor fragment and restyle the map, and it
     * finishes by setting the keep-screen-on flag.
     */
    private void updateLayoutVisibility() {
        Log.d(logTag,"modifico visibilita' layout");
        boolean nightMode = false;
        boolean screenOn = false;
        boolean autoPauseEnabled = false;
        int units = 0;
        if(controller!=null) {
            controller.loadDistanceUnit();
            controller.loadKeepScreenOn();
            controller.loadAutoPauseSettings();
            controller.loadIndoorMode();
            controller.loadNightMode();
            units = controller.getDistanceUnit();
            screenOn = controller.isKeepScreenOn();
            // The auto-pause setting decides the pause button's visibility below.
            autoPauseEnabled = controller.isAutoPauseActive();
            boolean nightModeFromController = controller.isNightMode();
            settings.setIndoorMode(controller.isIndoorMode());
            if(runLayoutModel != null)
            {
                // A full rebuild happens only when settings report that labels need reloading, for
                // example after gesture mode changed; otherwise the panel just takes the current
                // units and refreshes its labels.
                if(settings.isLabelsReloadRequired()) {
                    settings.setRunParametersChanged(false);
                    controller.loadActivityParameters();
                    String parameters = controller.getActivityParameters();
                    // On phones gesture mode shrinks the panel to one row so more map is visible;
                    // tablets and non-gesture mode pass 0, the panel's normal layout.
                    int numRows = mapInteractionEnabled && !settings.isTablet() ? 1 : 0;
                    runLayoutModel.update(parameters, units, numRows);
                }
                else {
                    runLayoutModel.setUnits(units);
                    runLayoutModel.refreshLabels();
                }

            }
            nightMode = nightModeFromController;
        }

        // durante l'attivita' le impostazioni utente possono forzare schermo acceso e tema notturno
        if(settings.isActivityRunning() || settings.isIndoorActivity()) {
            // While an activity runs, settings can override the user preferences: 0 forces the
            // option off, 1 forces it on, and any other value keeps the controller's choice. For
            // example night theme mode 1 gives night colours even when the preference is off.
            int keepOn = settings.getKeepScreenOnMode();
            if(keepOn==0) screenOn = false;
            else if(keepOn==1) screenOn = true;

            int nightTheme = settings.getNightThemeMode();
            if(nightTheme==0) nightMode = false;
            else if(nightTheme==1) nightMode = true;
        }
        // Rebuilding the options menu also updates the action bar title and sensor icons through
        // onCreateOptionsMenu.
        supportInvalidateOptionsMenu();
        LinearLayout rLayout = findViewById(R.id.linearLayoutRun);
        LinearLayout startLayout = findViewById(R.id.linearLayoutStartRun);
        LinearLayout stopLayout = findViewById(R.id.linearLayoutStopRun);
        ScrollView rd = findViewById(R.id.scrollViewRunDetails);
        LinearLayout hideMapLayout = findViewById(R.id.hide_map_layout);
        LinearLayout takePhotoLayout = findViewById(R.id.take_photo_layout);
        LinearLayout locationLayout = findViewById(R.id.location_on_off_layout);
        LinearLayout mapLayersLayout = findViewById(R.id.map_layers_layout);
        LinearLayout myLocationLayout = findViewById(R.id.my_location_layout);
        FrameLayout pane = findViewById(R.id.main_frame_container);
        FrameLayout mainContainer = findViewById(R.id.container);
        Button newLapButton = findViewById(R.id.button_new_lap);

        if(newLapButton != null)
        {
            // The new-lap button starts hidden on every pass; only the indoor branch here, or
            // updateIntervalTexts for type 3 intervals, shows it again.
            newLapButton.setVisibility(View.GONE);
        }

        if(selectedPosition==0) {
            updateActivityLabel();
        }

        // All ten containers are required; if any is missing, nothing is changed except the final
        // screen-on step.
        if(rLayout!=null && startLayout!=null && stopLayout != null && rd!=null && hideMapLayout!=null && pane!=null && mapLayersLayout!=null && takePhotoLayout != null && locationLayout!=null && myLocationLayout!=null) {
            if(mainContainer != null)
            {
                if(nightMode && selectedPosition==0 && (settings.isActivityRunning() || settings.isIndoorActivity())) mainContainer.setBackgroundResource(R.color.dark_background);
                else mainContainer.setBackground(null);
            }
            // On any section other than the run screen only the content pane stays visible. The
            // early return leaves the keep-screen-on state as it was.
            if(selectedPosition!=0) {
                Log.d(logTag,"selected drawer position diversa da zero");
                rLayout.setVisibility(View.GONE);
                startLayout.setVisibility(View.GONE);
                stopLayout.setVisibility(View.GONE);
                rd.setVisibility(View.GONE);
                hideMapLayout.setVisibility(View.GONE);
                myLocationLayout.setVisibility(View.GONE);
                pane.setVisibility(View.VISIBLE);
                mapLayersLayout.setVisibility(View.GONE);
                takePhotoLayout.setVisibility(View.GONE);
                locationLayout.setVisibility(View.GONE);
                return;
            }
            else
            {
                // An indoor activity replaces the map with IndoorFragment and shows only the stop
                // row. The pause button stays visible regardless of auto-pause and shows resume in
                // green when paused, pause in blue otherwise. This branch sets screen-on itself
                // because it returns before the end of the method.
                if(settings.isIndoorActivity())
                {
                    Log.d(logTag, "indoor mode attivo");
                    Fragment run = getSupportFragmentManager().findFragmentByTag("IndoorFragmentTag");
                    if(run == null)
                    {
                        Log.d(logTag, "indoor fragment null, lo attivo");
                        showIndoorFragment();
                    }
                    Button pauseButton = findViewById(R.id.button_pause_activity);
                    TextView autoPause = findViewById(R.id.textViewAutoPause);
                    rLayout.setVisibility(View.GONE);
                    startLayout.setVisibility(View.GONE);
                    stopLayout.setVisibility(View.VISIBLE);
                    rd.setVisibility(View.GONE);
                    hideMapLayout.setVisibility(View.GONE);
                    takePhotoLayout.setVisibility(View.GONE);
                    mapLayersLayout.setVisibility(View.GONE);
                    myLocationLayout.setVisibility(View.GONE);
                    pane.setVisibility(View.VISIBLE);
                    pauseButton.setVisibility(View.VISIBLE);
                    autoPause.setVisibility(View.GONE);
                    locationLayout.setVisibility(View.GONE);
                    if(settings.isActivityPaused()) {
                        pauseButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_green, null));
                        pauseButton.setText(R.string.resume);
                    }
                    else {
                        pauseButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_blue, null));
                        pauseButton.setText(R.string.pause);
                    }
                    setScreenOn(screenOn);

                    TrainingInterval interval = settings.getActualInterval();
                    if(interval != null && interval.getType() == 3)
                    {
                        if(newLapButton != null) newLapButton.setVisibility(View.VISIBLE);
                    }

                    return;
                }
                else
                {
                    if(runLayoutModel!=null) {
                        runLayoutModel.setNightMode(nightMode);
                    }
                    else {
                        Log.w(logTag,"run layout model null, impossibile impostare night mode");
                    }
                    // decido se mostrare google o maps forge map
                    if(mapProvider == 0)
                    {
                        myLocationLayout.setVisibility(View.GONE);

                        if(googleMapFragment == null) {
                            Log.d(logTag,"mapfragment null, lo attivo");
                            showMapFragment();
                        }
                        else if(googleMap != null && ((mapNightMode && !nightMode) || (nightMode && !mapNightMode))) {
                            Log.d(logTag,"necessario modificare stile mappa, mapNightMode? " + mapNightMode + " nightMode? " + nightMode);
                            configureGoogleMap();
                        }
                    }
                    else
                    {
                        myLocationLayout.setVisibility(View.VISIBLE);

                        // The mapsforge map reports its own night state, so it is compared
                        // directly and applyMapsForgeNightMode runs only on a difference.
                        if(mapsForgeFragment == null)
                        {
                            Log.d(logTag, "maps forge fragment null, lo attivo");
                            showMapFragment();
                        }
                        else if(mapsForgeFragment.isNightMode() != nightMode)
                        {
                            Log.d(logTag,"necessario modificare stile mappa mapsforge, mapNightMode? " + mapsForgeFragment.isNightMode() + " nightMode? " + nightMode);
                            applyMapsForgeNightMode();
                        }
                    }
                }
            }

            if(settings.isActivityRunning()) {
                Log.d(logTag,"imposto layout corsa visibile");
                rLayout.setVisibility(View.VISIBLE);
                startLayout.setVisibility(View.GONE);
                stopLayout.setVisibility(View.VISIBLE);
                locationLayout.setVisibility(View.GONE);
                Button pauseButton = findViewById(R.id.button_pause_activity);
                TextView autoPause = findViewById(R.id.textViewAutoPause);
                View lLine = findViewById(R.id.dividerUnscaled);
                View dLine = findViewById(R.id.dividerUnscaledDark);
                LinearLayout indicatorLayout = findViewById(R.id.linearLayoutDotIndicators);
                // With auto-pause on, the manual pause button is hidden and the auto-pause label
                // appears only while the activity is paused.
                if(autoPauseEnabled) {
                    pauseButton.setVisibility(View.GONE);
                    if(settings.isActivityPaused())
                        autoPause.setVisibility(View.VISIBLE);
                    else
                        autoPause.setVisibility(View.GONE);
                }
                else {
                    pauseButton.setVisibility(View.VISIBLE);
                    autoPause.setVisibility(View.GONE);

                        if (settings.isActivityPaused()) {
                            pauseButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_green, null));
                            pauseButton.setText(R.string.resume);
                        } else {
                            pauseButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_blue, null));
                            pauseButton.setText(R.string.pause);
                        }

                }

                TrainingInterval actual = settings.getActualInterval();

                boolean shouldAdjustPane;
                // Shows the map instead of run details when there is no current interval, or when
                // details are not requested on a phone. Tablets with an interval always take the
                // details path, which keeps the map visible beside them.
                if((!settings.isRunDetailsShown() && !settings.isTablet()) || actual == null) {
                    Log.d(logTag, "non necessario visualizzare dettagli corsa");
                    pane.setVisibility(View.VISIBLE);
                    if(mapProvider == 0) {
                        mapLayersLayout.setVisibility(View.VISIBLE);
                    }
                    else {
                        mapLayersLayout.setVisibility(View.GONE);
                    }
                    takePhotoLayout.setVisibility(View.VISIBLE);
                    // The hide-map icon is offered only on phones with an interval, because the
                    // hide-map listener does nothing on tablets and nothing without an interval.
                    if(actual!=null && !settings.isTablet()) {
                        Log.d(logTag, "actual interval diverso da null e non sono su tablet, visualizzo icona per nascondere mappa");
                        hideMapLayout.setVisibility(View.VISIBLE);
                    }
                    else {
                        Log.d(logTag, "actual interval null o sono su tablet, non visualizzo icona per nascondere mappa");
                        hideMapLayout.setVisibility(View.GONE);
                    }
                    rd.setVisibility(View.GONE);
                    shouldAdjustPane = true;
                }
                else {
                    Log.d(logTag, "visualizzo dettagli corsa");
                    LinearLayout tLayout = findViewById(R.id.linearLayoutActualIntervalTarget);
                    hideMapLayout.setVisibility(View.GONE);
                    if (settings.isTablet()) {
                        pane.setVisibility(View.VISIBLE);
                        if(mapProvider == 0) {
                            mapLayersLayout.setVisibility(View.VISIBLE);
                        }
                        else {
                            mapLayersLayout.setVisibility(View.GONE);
                        }
                        takePhotoLayout.setVisibility(View.VISIBLE);
                    } else {
                        // On phones the details replace the map; INVISIBLE keeps the pane's space
                        // in the layout instead of collapsing it, and the photo button goes away
                        // with the map.
                        pane.setVisibility(View.INVISIBLE);
                        takePhotoLayout.setVisibility(View.GONE);
                    }
                    rd.setVisibility(View.VISIBLE);
                    int type = actual.getRhythm();
                    tLayout.setVisibility(View.VISIBLE);
                    TextView remaining = findViewById(R.id.textViewIntervalRemaining);
                    // Here the target row is made visible for every rhythm; updateIntervalTexts,
                    // called at the end of this branch, switches to the pace row where its rules
                    // require.
                    if(type == 6 && actual.getType() == 3)
                    {
                        remaining.setVisibility(View.GONE);
                    }
                    else
                    {
                        remaining.setVisibility(View.VISIBLE);
                    }

                    updateIntervalView(units);
                    // Only tablets reset the bottom margin in the details case; phones showing
                    // details keep their margin.
                    shouldAdjustPane = settings.isTablet();
                }

                // Dividers are shown and dot indicators hidden unless a phone is showing details
                // for an interval. Worked cases: phone with details shown and an interval hides
                // both dividers and shows the indicators; a tablet, or a phone with details
                // hidden, shows the divider that matches night mode.
                if(!(settings.isRunDetailsShown() && !settings.isTablet()) || actual==null) {
                    if (nightMode) {
                        if (dLine != null) dLine.setVisibility(View.VISIBLE);
                        if (lLine != null) lLine.setVisibility(View.GONE);
                    } else {
                        if (lLine != null) lLine.setVisibility(View.VISIBLE);
                        if (dLine != null) dLine.setVisibility(View.GONE);
                    }

                    if(indicatorLayout != null)
                    {
                        indicatorLayout.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if(lLine != null) lLine.setVisibility(View.GONE);
                    if(dLine != null) dLine.setVisibility(View.GONE);

                    if(indicatorLayout != null)
                    {
                        indicatorLayout.setVisibility(View.VISIBLE);
                    }
                }

                if(shouldAdjustPane) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rLayout.getLayoutParams();
                    params.bottomMargin = 0;
                    rLayout.setLayoutParams(params);
                }

                // Runs last so interval texts and row visibility are based on the panels set
                // above.
                updateIntervalTexts();

            }
            else {
                Log.d(logTag,"disabilito layout corsa");
                rLayout.setVisibility(View.GONE);
                startLayout.setVisibility(View.VISIBLE);
                stopLayout.setVisibility(View.GONE);
                rd.setVisibility(View.GONE);
                hideMapLayout.setVisibility(View.GONE);
                pane.setVisibility(View.VISIBLE);
                if(mapProvider == 0) {
                    mapLayersLayout.setVisibility(View.VISIBLE);
                }
                else {
                    mapLayersLayout.setVisibility(View.GONE);
                }
                takePhotoLayout.setVisibility(View.GONE);

                LinearLayout equipmentLayout = (LinearLayout) findViewById(R.id.linearLayoutEquipment);
                LinearLayout secondLineLayout = (LinearLayout) findViewById(R.id.linearLayoutSecondLine);

                if(equipmentLayout!=null && secondLineLayout!=null) {
                    // When idle, the equipment line and the second line appear only when at least
                    // one equipment item exists.
                    int equipmentCount = settings.getEquipmentCount();
                    if(equipmentCount>0) {
                        equipmentLayout.setVisibility(View.VISIBLE);
                        secondLineLayout.setVisibility(View.VISIBLE);
                        updateEquipmentLabel(true);
                    }
                    else {
                        equipmentLayout.setVisibility(View.GONE);
                        secondLineLayout.setVisibility(View.GONE);
                    }
                }

                // vedo se devo modificare l'immagine del pulsante indoor mode
                ImageButton lSwitch = (ImageButton) findViewById(R.id.location_switch);
                // The indoor switch icon is synced with the stored mode because the mode may have
                // changed on another screen.
                if(lSwitch!=null) {
                    if(settings.isIndoorMode()) {
                        lSwitch.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_location_off));
                    }
                    else {
                        lSwitch.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_location_on));
                    }
                }

                locationLayout.setVisibility(View.VISIBLE);

            }
        }
        else {
            Log.w(logTag,"layout null, impossibile impostare visibility");
        }
        // Keep-screen-on applies only during a running outdoor activity; an idle map screen always
        // allows the screen to turn off.
        if(settings.isActivityRunning()) {
            setScreenOn(screenOn);
        }
        else {
            setScreenOn(false);
        }
    }


    /**
     * Returns whether Play services are available. On an error it shows the resolution dialog only
     * when none is already pending; the flag is cleared by onErrorDialogDismissed or by the 1001
     * result in onActivityResult.
     */
    private boolean checkPlayServices() {
        int errorCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (errorCode == ConnectionResult.SUCCESS) {
            Log.d(logTag,"google play service OK");
            return true;
        }
        else {
            Log.d(logTag,"errore google play service, provo a mostrare dialog di risoluzione errore");
            if (!resolvingError) {
                showPlayServicesError(errorCode);
                resolvingError = true;
            }
            else {
                Log.d(logTag, "risoluzione errore in corso, non mostro un nuovo dialog");
            }
            return false;
        }
    }

    // verifica che le impostazioni di localizzazione consentano l'alta precisione
    void checkLocationSettings() {
        // Runs only while settings have not been checked and the activity is outdoors. The
        // check-started flag is set before the asynchronous check returns.
        if(!settings.isLocationSettingsChecked() && !settings.isIndoorMode()) {
            Log.d(logTag,"controllo location settings");
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // The flag is set before the asynchronous request returns so that onResumeFragments
            // and the location switch do not send a second request while the first is still
            // running.
            settings.setLocationSettingsCheckStarted();

            // creo una location setting request in modo da controllare lo stato delle impostazioni gps
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(locationRequest);

            // setAlwaysShow(false) leaves the resolution dialog with its default "never" option,
            // so the user may decline it.
            builder.setAlwaysShow(false);

            LocationSettingsRequest requestToExecute = builder.build();

            locationClient.checkLocationSettings(requestToExecute).addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
                @Override
                public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                    Log.d(logTag,"location settings ok");
                }
            }).addOnFailureListener(this, new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    // Both known failure kinds arrive as an ApiException. RESOLUTION_REQUIRED
                    // opens the system dialog with code 1016, handled in onActivityResult, while
                    // SETTINGS_CHANGE_UNAVAILABLE and other codes are only logged.
                    int statusCode = ((ApiException) e).getStatusCode();
                    switch (statusCode) {
                        case CommonStatusCodes.RESOLUTION_REQUIRED:
                            // Location settings are not satisfied, but this can be fixed
                            // by showing the user a dialog.
                            Log.d(logTag,"location settings non configurati correttamente");
                            try {
                                // Show the dialog by calling startResolutionForResult(),
                                // and check the result in onActivityResult().
                                ResolvableApiException resolvable = (ResolvableApiException) e;
                                resolvable.startResolutionForResult(MainActivity.this,
                                        1016);
                            } catch (IntentSender.SendIntentException sendEx) {
                                // Ignore the error.
                                Log.w(logTag,"PendingIntent unable to execute request.");
                            }

                            break;
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            // Location settings are not satisfied. However, we have no way
                            // to fix the settings so we won't show the dialog.
                            Log.w(logTag,"impostazioni gps non modificabili!");
                            break;
                        default:
                            Log.w(logTag,"status code non gestito per impostazioni gps non corrette: " + statusCode);
                            break;
                    }
                }
            });
        }
    }

    /**
     * The error code travels in the arguments under "dialog_error" so PlayServicesErrorDialog can
     * rebuild the right system dialog after recreation.
     */
    private void showPlayServicesError(int errorCode) {
        DialogFragment dialog = new PlayServicesErrorDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("dialog_error", errorCode);
        dialog.setArguments(bundle);
        AppUtils.showDialogSafely(dialog,"dialog_error",MainActivity.this);
    }

    /**
     * Reached from PlayServicesErrorDialog.onDismiss; clearing the flag lets checkPlayServices
     * show a new dialog on a later check.
     */
    private void onErrorDialogDismissed() {
        Log.d(logTag, "dialog di errore google play dismesso");
        resolvingError = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(logTag,"onActivityResult, requestCode: " + requestCode);
        // 1001 is the code given to GoogleApiAvailability.getErrorDialog. The pending-dialog flag
        // is cleared in every case, and location updates restart only on success with a bound
        // service.
        if(requestCode==1001) {
            resolvingError = false;
            if(resultCode==RESULT_OK && service!=null) {
                service.startLocationUpdates();
            }
        }
        else if(requestCode==1008) {
            if(resultCode==RESULT_OK) {
                Log.d(logTag,"bluetooth correttamente abilitato");
                Intent intent = new Intent(this,ManageBluetoothLEActivity.class);
                startActivity(intent);
            }
            else {
                Log.w(logTag,"bluetooth non abilitato");
                AppUtils.showToast(this,getString(R.string.no_bluetooth_error_heart_rate_monitor),Toast.LENGTH_LONG);
            }
        }
        else if(requestCode == 1017) {
            if(resultCode==RESULT_OK) {
                Log.d(logTag,"bluetooth correttamente abilitato");
                Intent intent = new Intent(this, ManageBleCadenceSensorActivity.class);
                startActivity(intent);
            }
            else {
                Log.w(logTag,"bluetooth non abilitato");
                AppUtils.showToast(this,getString(R.string.no_bluetooth_error_cadence),Toast.LENGTH_LONG);
            }
        }
        else if(requestCode==1009 && resultCode==RESULT_OK) {
            // foto catturata
            if(currentPhotoPath == null) return;
            Log.d(logTag,"immagine catturata, path: " + currentPhotoPath);
            File f = new File(currentPhotoPath);
            if(!f.exists()) {
                Log.w(logTag,"file immagine non esiste");
                currentPhotoPath = null;
                return;
            }
            TrackerUtils.scanMediaFile(this,currentPhotoPath);
            if(service!=null) {
                service.addActivityImage(currentPhotoPath);
                currentPhotoPath = null;
            }
        }
        else if(requestCode == 1016) {
            if(resultCode == RESULT_OK) {
                Log.d(logTag,"abilito location update dopo modifica impostazioni gps");
                if(service!=null) service.startLocationUpdates();
            }
            else {
                Log.d(logTag,"impostazioni gps non modificate");
            }
        }
    }

    /**
     * Replaces the main container with IndoorFragment and stops map location tracking. All map
     * references are dropped because the replaced map fragment is destroyed, so returning to
     * outdoors creates a new map through showMapFragment.
     */
    private void showIndoorFragment() {
        if(settings!=null) settings.setLocationStarted(false,this);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_container, IndoorFragment.newInstance(false), "IndoorFragmentTag");
        if(googleMapFragment!=null) {
            googleMapFragment = null;
            googleMap = null;
            routePolyline = null;
            activeTrackPolyline = null;
            startMarker = null;
            Log.d(logTag,"map fragment annullato dopo attivazione indoor fragment");
        }
        if(mapsForgeFragment != null)
        {
            mapsForgeFragment = null;
            Log.d(logTag, "maps forge fragment annullato dopo attivazione indoor fragment");
        }
        transaction.commit();
    }

    /**
     * Attiva il fragment della mappa (google maps o mapsforge)
     * */
    private void showMapFragment() {
        // Skips the transaction when the state may already be saved; the next
        // updateLayoutVisibility pass finds the map fragment still null and tries again.
        if(!started) {
            Log.d(logTag,"impossibile fare commit transazioni, non attivo map fragment");
            return;
        }

        // controllo se il permesso necessario e' stato concesso
        if(mapProvider == 1 && ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            Log.w(logTag, "permesso per accedere allo storage non concesso, impossibile caricare mappa offline");
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_container);
            if(fragment != null)
            {
                Log.d(logTag, "rimuovo fragment precedentemente caricato");
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.remove(fragment);
                transaction.commit();
            }
            else
            {
                Log.d(logTag, "nessun fragment precedentemente caricato da rimuovere");
            }
            onSectionAttached(1);
            return;
        }

        // Location tracking for the map starts before the fragment is attached so the first fixes
        // can be drawn.
        if(settings!=null) settings.setLocationStarted(true,this);
        if(mapProvider == 0)
        {
            // A new SupportMapFragment is built only when none is kept; googleMap is reset with it
            // because the old map object belongs to the previous fragment.
            if(googleMapFragment == null) {
                Log.d(logTag,"creo map fragment");

                GoogleMapOptions options = new GoogleMapOptions();
                options.mapType(GoogleMap.MAP_TYPE_NORMAL)
                        .rotateGesturesEnabled(true)
                        .tiltGesturesEnabled(true)
                        .zoomControlsEnabled(false);

                googleMap = null;
                googleMapFragment = SupportMapFragment.newInstance(options);
            } else {
                Log.d(logTag,"riutilizzo istanza mappa precedentememte creata");
            }

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.main_container, googleMapFragment);
            transaction.commit();

            // A new fragment delivers its map later through onMapReady, which calls
            // configureGoogleMap; a reused fragment with a known map is reconfigured at once.
            if(googleMap==null) {
                Log.d(logTag,"richiedo mappa in maniera asincrona");
                googleMapFragment.getMapAsync(this);
            }
            else {
                Log.d(logTag,"riconfiguro istanza di mappa precedentemente ricavata");
                configureGoogleMap();
            }
        }
        else
        {
            Log.d(logTag, "attivo map forge fragment");
            if(mapsForgeFragment == null)
            {
                Log.d(logTag, "creo nuovo maps forge fragment");
                MapOptions mapOptions = new MapOptions();
                if(offlineMapModel != null) {
                    mapOptions.setMapPath(offlineMapModel.getDetails().getMapPath());
                    mapOptions.setStylePath(offlineMapModel.getDetails().getStylePath());
                }
                else
                {
                    Log.w(logTag, "offline map model null, impossibile impostare path per mappa mapsforge");
                }
                mapOptions.setZoomToMapBounds(false);
                mapOptions.setZoomToBoundingBox(false);
                mapOptions.setUseExternalCoordinates(false);
                mapOptions.setFollowLocation(true);
                mapsForgeFragment = MapFragment.newInstance(mapOptions);
                // The end of a user gesture on the offline map turns gesture mode on, the same
                // effect map clicks and camera gestures have on the Google map.
                mapsForgeFragment.setInteractionListener(new MapFragment.MapInteractionListener()
                {
                    @Override
                    public void onUserInteractionEnd() {
                        enableMapInteraction();
                    }

                    @Override
                    public void onUserInteractionStart() {

                    }
                });
                // Night styling, overlays and location need a ready map, so they wait for the
                // ready callback on a new fragment, while an existing fragment is restyled
                // directly.
                mapsForgeFragment.setReadyListener(new MapFragment.MapReadyListener()
                {
                    @Override
                    public void onMapReady()
                    {
                        Log.d(logTag, "mappa maps forge creata");
                        applyMapsForgeNightMode();
                    }
                });
            }
            else
            {
                applyMapsForgeNightMode();
            }

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.main_container, mapsForgeFragment);
            transaction.commit();
        }

        // Any successful map attach marks the run section as current for the action bar title.
        onSectionAttached(1);
    }

    /*
     * Called by the NavigationDrawerFragment to actually change the view
     */
    @Override
    public boolean onNavigationDrawerItemSelected(int position) {
        Log.d(logTag,"drawer item selected: " + position);
        // Returning false rejects the selection while the state is saved, and selectedPosition
        // stays unchanged.
        if(!started) {
            Log.d(logTag,"impossibile fare commit transazioni, navigation drawer select ignorato");
            return false;
        }

        // Position 9 opens InAppPurchaseActivity without replacing any fragment, so
        // selectedPosition and the current section stay as they were.
        if(position == 9)
        {
            Intent intent = new Intent(this, InAppPurchaseActivity.class);
            startActivity(intent);
            return true;
        }

        // The run screen hides the ad view and shows the indoor fragment during an indoor
        // activity, the map otherwise.
        if(position == 0) {
            hideAdView();
            if(settings!=null && settings.isIndoorActivity()) {
                showIndoorFragment();
            }
            else {
                showMapFragment();
            }
        }
        else {
            // Leaving the map ends gesture mode and location tracking for the map. configureAds
            // runs only when coming from position 0, so moving between two other sections does not
            // reconfigure ads.
            mapInteractionEnabled = false;
            if(settings!=null) settings.setLocationStarted(false,this);
            if(selectedPosition==0) configureAds();
            // update the main content by replacing fragments
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            // Positions 3, 7 and 8 attach their fragments with tags, because
            // onRequestPermissionsResult and the journal callbacks look them up by those tags.
            if(position==3) {
                transaction.replace(R.id.main_container, JournalFragment.newInstance(-1L,-1),"JournalFragmentTag");
            }
            else if(position==4) {
                transaction.replace(R.id.main_container, ExecutedPlansFragment.newInstance());
            }
            else if(position==6) {
                transaction.replace(R.id.main_container, EquipmentFragment.newInstance());
            }
            else if(position==2) {
                transaction.replace(R.id.main_container, TargetsFragment.newInstance());
            }
            else if(position==7) {
                transaction.replace(R.id.main_container, TracksFragment.newInstance(),"TracksFragmentTag");
            }
            else if(position==8) {
                transaction.replace(R.id.main_container, OfflineMapsFragment.newInstance(), "OfflineMapFragmentTag");
            }
            else {
                transaction.replace(R.id.main_container,
                        SectionFragment.newInstance(position + 1));
            }
            // Replacing the container destroys the map fragment, so every map reference is
            // dropped; the next visit to position 0 builds a fresh map.
            if(googleMapFragment!=null) {
                googleMapFragment = null;
                googleMap = null;
                routePolyline = null;
                activeTrackPolyline = null;
                startMarker = null;
                Log.d(logTag,"map fragment rimosso");
            }

            if(mapsForgeFragment != null)
            {
                mapsForgeFragment = null;
                Log.d(logTag, "maps forge fragment rimosso");
            }

            transaction.commit();
        }

        // Stored before updateLayoutVisibility because that pass reads selectedPosition to decide
        // which panels to show.
        selectedPosition=position;
        updateLayoutVisibility();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back works in three steps: from any other section it returns to the run screen; on the
        // run screen with gesture mode on during an activity it only ends gesture mode; otherwise
        // the default back handling runs.
        if(selectedPosition!=0) {

            Log.d(logTag,"selected drawer position: " + selectedPosition + " torno indietro alla schermata principale");
            // Going through the drawer's selectItem(0) is expected to end in
            // onNavigationDrawerItemSelected(0), which rebuilds the map or indoor screen.
            NavigationDrawer.selectItem(0);
            sectionTitle = getString(R.string.title_section_run);
            supportInvalidateOptionsMenu();
        }
        else if(mapInteractionEnabled && settings.isActivityRunning()) {
            Log.d(logTag, "disabilito interazione mappa");
            mapInteractionEnabled = false;
            AppUtils.showToast(getApplicationContext(), getString(R.string.map_gestures_disabled), Toast.LENGTH_SHORT);
            settings.setRunParametersChanged(true);
            updateLayoutVisibility();
        }
        else {
            Log.d(logTag,"gestione indietro con super");
            super.onBackPressed();
        }
    }

    /**
     * Sets the section title. Numbers are drawer position + 1, and any
     * number without a case leaves the title unchanged (0 or 10, for example).
     */
    public void onSectionAttached(int number) {
        switch (number) {
            case 1:
                sectionTitle = getString(R.string.title_section_run);
                break;
            case 2:
                sectionTitle = getString(R.string.title_section_trainings);
                break;
            case 3:
                sectionTitle = getString(R.string.title_section_targets);
                break;
            case 4:
                sectionTitle = getString(R.string.title_section_journal);
                break;
            case 5:
                sectionTitle = getString(R.string.title_section_executed_workout_plans);
                break;
            case 6:
                sectionTitle = getString(R.string.title_section_statistics);
                break;
            case 7:
                sectionTitle = getString(R.string.title_section_equipments);
                break;
            case 8:
                sectionTitle = getString(R.string.title_section_tracks);
                break;

            case 9:
                sectionTitle = getString(R.string.title_section_offline_maps);
        }
    }

    /**
     * Pushes sectionTitle to the support action bar. Failures are caught and logged so that
     * building the options menu is not interrupted.
     */
    private void updateActionBarTitle() {
        try {
            ActionBar actionBar = getSupportActionBar();
            if(actionBar!=null) {
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setTitle(sectionTitle);
            }
        }
        catch(Exception ex) {
            Log.w(logTag,"impossibile ripristinare action bar: " + ex.getMessage());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The main menu, title and sensor icons are set only while the drawer is closed; with the
        // drawer open the default menu handling is used.
        if (!NavigationDrawer.isDrawerOpen()) {
            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.
            getMenuInflater().inflate(R.menu.main, menu);
            updateActionBarTitle();
            updateSensorMenuIcons(menu);

            MenuItem rotateItem = menu.findItem(R.id.action_rotate_layout);
            if(rotateItem != null)
            {
                // The rotate-layout item is offered only on the run screen during an indoor
                // activity, the case that onResumeFragments sends to the landscape activity.
                rotateItem.setVisible(settings.isIndoorActivity() && selectedPosition == 0); // rotazione layout disponibile solo in modalita' indoor
            }

            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Does nothing until the mapsforge map reports ready. Then the map's night mode follows the
     * run panel's night mode, the live overlays are redrawn and the view is centred on the last
     * location. Styling errors are logged and the redraw still happens.
     */
    private void applyMapsForgeNightMode()
    {
        if(mapsForgeFragment != null && mapsForgeFragment.isMapReady())
        {
            try
            {
                if(runLayoutModel != null)
                {
                    if(runLayoutModel.isNightMode())
                    {
                        Log.d(logTag,"imposto night mode per maps forge fragment");
                        mapsForgeFragment.setNightMode(true);
                    }
                    else
                    {
                        Log.d(logTag,"rimuovo night mode per maps forge fragment");
                        mapsForgeFragment.setNightMode(false);
                    }
                }
                else
                {
                    Log.w(logTag,"run layout model null, impossibile modificare night mode");
                }
            }
            catch (Exception ex)
            {
                Log.w(logTag,"impossibile impostare mappa in night mode: " + ex.getMessage());
            }

            redrawRunOverlays();

            updateMapLocation(settings.getLastLocation());
        }
    }

    /**
     * Metodo che imposta i parametri necessari alla mappa google
     * */
    private void configureGoogleMap() {
        if(googleMap!=null) {
            Log.d(logTag,"configuro mappa");
            // Stored map types 2, 3 and 4 select satellite, hybrid and terrain; any other value,
            // including 1 or 0, gives the normal map.
            int mapType = settings.getMapType();
            if(mapType==2)
                googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            else if(mapType==3)
                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            else if(mapType==4)
                googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            else
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

            // The blue location dot and its button are enabled only with fine location permission;
            // without it the map shows no own-position marker.
            if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
                googleMap.setMyLocationEnabled(true);
                googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                    @Override
                    public boolean onMyLocationButtonClick() {
                        // utilizzo click su locationbutton per disabilitare interazione utente con mappa
                        if(mapInteractionEnabled && settings.isActivityRunning()) {
                            Log.d(logTag, "disabilito interazione mappa per click su mylocation");
                            mapInteractionEnabled = false;
                            AppUtils.showToast(getApplicationContext(),getString(R.string.map_gestures_disabled), Toast.LENGTH_SHORT);
                            settings.setRunParametersChanged(true);
                            updateLayoutVisibility();
                        }
                        // Returning false keeps the map's default behaviour of moving the camera
                        // to the current position after gesture mode has been turned off.
                        return false;
                    }
                });
            }

            try
            {
                // stile mappa night mode
                if(runLayoutModel!=null) {
                    boolean success;
                    // The night style comes from the raw map_style_json resource and the day style
                    // is cleared with null. mapNightMode changes only when setMapStyle succeeds,
                    // so a failed style leaves the mismatch for the next layout pass to retry.
                    if(runLayoutModel.isNightMode())
                    {
                        success = googleMap.setMapStyle(
                                MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style_json));
                        if(success)
                        {
                            mapNightMode = true;
                        }
                    }
                    else
                    {
                        success = googleMap.setMapStyle((MapStyleOptions) null);
                        if(success)
                        {
                            mapNightMode = false;
                        }
                    }
                    if(!success)
                    {
                        Log.w(logTag,"impossibile parsare stile per mappa!");
                    }
                }
            }
            catch (Exception ex)
            {
                Log.w(logTag,"impossibile impostare mappa in night mode: " + ex.getMessage());
            }

            // Styling does not redraw overlays, so the route, active track and start marker are
            // rebuilt and the camera recentred after each configuration.
            redrawRunOverlays();

            updateMapLocation(settings.getLastLocation());
        }
        else {
            Log.w(logTag,"mappa null, impossibile configurarla");
        }
    }

    /**
     * Draws the selected active track. On Google Maps the previous polyline is removed before a
     * new one is added, so repeated calls never stack copies. The colour follows mapNightMode and
     * the width is 14 against the route's 12. The mapsforge fragment draws the track itself.
     */
    private void drawActiveTrack()
    {
        if(googleMap!=null && mapProvider == 0) {
            if (activeTrackPolyline != null) {
                activeTrackPolyline.remove();
                activeTrackPolyline = null;
            }

            ArrayList<LatLng> items = new ArrayList<>();

            for(TrackPoint point:settings.getActiveTrackPoints())
            {
                items.add(new LatLng(point.getLatitude(),point.getLongitude()));
            }

            // An empty track list draws nothing and leaves activeTrackPolyline null.
            if(items.size()>0) {
                Log.d(logTag, "inizializzo percorso attivo, night mode: " + mapNightMode + " punti: " + items.size());
                int color = mapNightMode?ContextCompat.getColor(this,R.color.active_track_polyline_night):ContextCompat.getColor(this,R.color.active_track_polyline_normal);
                activeTrackPolyline = googleMap.addPolyline(new PolylineOptions()
                .color(color)
                .width(14.0F)
                .addAll(items));
            }
        }
        else if(mapsForgeFragment != null && mapProvider == 1)
        {
            mapsForgeFragment.initActiveTrack();
        }
    }

    private void redrawRunOverlays() {
        if(googleMap!=null && mapProvider == 0) {
            routePolyline = null;
            startMarker = null;
            // clear() removes every shape on the map, so the handles are nulled first and all
            // overlays are added again in order: active track, then route, then start marker.
            googleMap.clear();
            drawActiveTrack();
            // percorso dell'attivita' in corso
            ArrayList<LatLng> items = settings.getRoute((Location) null);
            routePolyline = googleMap.addPolyline(new PolylineOptions()
                    .color(Color.MAGENTA)
                    .width(12.0F)
                    .addAll(items));
            // The start marker sits on the first route point with hue 30 and the marker_start
            // title; an empty route gets no marker until updateMapLocation adds one.
            if(items.size()>0) {
                startMarker = googleMap.addMarker(new MarkerOptions()
                        .position(items.get(0))
                        .icon(BitmapDescriptorFactory.defaultMarker(30.0F))
                        .title(getString(R.string.marker_start)));
            }
        }
        else if(mapsForgeFragment != null && mapProvider == 1) {
            drawActiveTrack();
            mapsForgeFragment.initLiveRoute();
        }
    }

    /**
     * Treats position as an index into the activity list. When it is within range, it shows that
     * entry's label, stores the same index through controller.setActivityType and refreshes the
     * equipment label; an index at or beyond the list size clears the label. For example with four
     * options, position 5 leaves the text empty.
     */
    private void setActivityChoice(int position) {
        TextView chosenActivity = findViewById(R.id.textViewChosenActivity);
        if(activityOptions.size() > position) {
            int value = TrackerUtils.activityOptionValue(getResources().getStringArray(R.array.activities_values),
                    position);
            chosenActivity.setText(activityOptions.get(value).toString());
            if(controller != null) {
                controller.setActivityType(position);
            }
            updateEquipmentLabel(true);
        }
        else {
            chosenActivity.setText("");
        }
    }

    private void updateMapLocation(Location location) {
        // A null location is ignored, which happens before the first fix is stored.
        if(location == null) {
            Log.d(logTag,"location null impossibile effettuare zoom su mappa");
            return;
        }
        if(googleMap != null && mapProvider == 0) {
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            // The camera jumps to the new fix at defaultZoom only while gesture mode is off, so a
            // user exploring the map is not pulled back.
            if(!mapInteractionEnabled) {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, defaultZoom));
            }
            // During a running activity the route polyline is replaced with the route ending at
            // this location. The start marker is added once if redrawRunOverlays found no points
            // earlier. When the activity is not running, the route is left as it was.
            if(routePolyline != null) {
                if(settings.isActivityRunning()) {
                    ArrayList<LatLng> points = settings.getRoute(location);
                    routePolyline.setPoints(points);
                    if(startMarker == null) {
                        ArrayList<LatLng> allPoints = settings.getRoute((Location) null);
                        if(allPoints.size() > 0) {
                            startMarker = googleMap.addMarker(new MarkerOptions()
                                    .position(allPoints.get(0))
                                    .icon(BitmapDescriptorFactory.defaultMarker(30.0F))
                                    .title(getString(R.string.marker_start)));
                        }
                    }
                }
            }
            else {
                Log.w(logTag,"impossibile aggiornare percorso, polyline null");
            }
        }
        else if(mapsForgeFragment != null && mapProvider == 1) {
            // The mapsforge fragment receives the same follow rule through its second argument: it
            // recentres only while gesture mode is off.
            mapsForgeFragment.updateLocation(location, !mapInteractionEnabled);
        }
        else {
            Log.w(logTag,"mappa null, impossibile aggiornare location: " + location.toString() + " provider: " + mapProvider);
        }
    }

    /**
     * With useProfile true, the selected activity's profile describes its own equipment; with
     * false, or with no profile for that activity, the names of the current selection are shown.
     * An empty result shows equipment_none_selected.
     */
    private void updateEquipmentLabel(boolean useProfile) {
        TextView equipmentView = findViewById(R.id.textViewChosenEquipments);
        if(equipmentView != null) {
            ProfileSettings profile = null;
            if(useProfile) {
                profile = settings.getProfileForActivity(getSelectedActivity());
            }
            String text;
            if(profile != null) {
                text = profile.getEquipmentDescription(this, settings.copyEquipment(), getString(R.string.equipment_none_selected));
            }
            else {
                text = settings.getSelectedEquipmentNames();
            }
            if(TextUtils.isEmpty(text)) {
                equipmentView.setText(R.string.equipment_none_selected);
            }
            else {
                equipmentView.setText(text);
            }
        }
    }

    /**
     * Receives list positions chosen in EquipmentDialog and stores them as the selection. The
     * profile of the selected activity is saved through TaskIntentService only when its equipment
     * ids differ from the new selection, which avoids needless writes.
     */
    public void saveEquipmentSelection(ArrayList<Integer> selectedItems) {
        try {
            settings.setSelectedEquipments(selectedItems, this);
            ProfileSettings profile = settings.getProfileForActivity(getSelectedActivity());
            if(profile != null) {
                if(!profile.getEquipmentIds().equals(settings.getSelectedEquipmentIds())) {
                    Log.d(logTag,"necessario aggiornare attrezzature per profilo");
                    profile.setEquipmentIds(settings.getSelectedEquipmentIds());
                    TaskIntentService.saveProfile(this, profile, false);
                }
                else {
                    Log.d(logTag,"attrezzature selezionate corrispondono con quelle del profilo, non necessario salvare profilo");
                }
            }
            // The label is built from the selection rather than the profile because the profile
            // save runs asynchronously and may not be finished yet.
            updateEquipmentLabel(false);
        }
        catch (Exception ex) {
            Log.w(logTag,"eccezione aggiornamento attrezzature: " + ex.getMessage());
        }
    }

    /**
     * Turns gesture mode on only during a running activity on the run screen and only if it is
     * off, so repeated gestures show the toast once. The change flag makes the next layout pass
     * rebuild the panel with one row on phones.
     */
    private void enableMapInteraction() {
        try {
            if(!mapInteractionEnabled && settings.isActivityRunning() && selectedPosition==0) {
                Log.d(logTag, "abilito interazione mappa");
                mapInteractionEnabled = true;
                AppUtils.showToast(getApplicationContext(), getString(R.string.map_gestures_enabled), Toast.LENGTH_SHORT);
                settings.setRunParametersChanged(true);
                updateLayoutVisibility();
            }
        }
        catch (Exception ex) {
            Log.w(logTag,"impossibile gestire iterazione mappa: " + ex.getMessage());
        }
    }

    /**
     * Evento che recepisce google map quando caricata in maniera asincrona.
     * */
    @Override
    public void onMapReady(GoogleMap map) {
        if(map!=null) {
            // A map delivered after the user has left the run screen is ignored. googleMap stays
            // null and showMapFragment requests it again on return.
            if(selectedPosition==0) {
                Log.d(logTag,"ricevuta mappa su map ready callback");
                googleMap = map;
                googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        // l'utente cliccando sulla mappa abilita l'interaction
                        enableMapInteraction();
                    }
                });
                googleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                    @Override
                    public void onMapLongClick(LatLng latLng) {
                        // l'utente cliccando sulla mappa abilita l'interaction
                        enableMapInteraction();
                    }
                });
                googleMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
                    @Override
                    public void onCameraMoveStarted(int i) {
                        // Only camera moves started by a user gesture turn on gesture mode; moves
                        // made by moveCamera in updateMapLocation do not, so the follow mode does
                        // not switch itself off.
                        if(i==GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) { // movimento causato da un gesto dell'utente
                            enableMapInteraction();
                        }
                    }
                });
                configureGoogleMap();
            }
            else {
                Log.w(logTag,"selected drawer position diverso da zero su map ready callback");
            }
        }
        else {
            Log.w(logTag,"google map null su map ready callback");
        }
    }


    private void handleStatsIntent(Intent intent) {

        // An activity end clears the route from both map kinds, ends gesture mode and rebuilds
        // layout, running labels, training label and menu for the idle state.
        if(intent.hasExtra("activityEnded")) {

            Log.d(logTag,"activity end received");
            if(googleMap!=null && mapProvider == 0) {
                Log.d(logTag,"pulisco mappa su activity end");
                googleMap.clear();
                routePolyline = null;
                startMarker = null;
            }

            if(mapsForgeFragment != null && mapProvider == 1)
            {
                mapsForgeFragment.clearLiveRoute();
            }

            if(mapInteractionEnabled) {
                settings.setRunParametersChanged(true);
                mapInteractionEnabled = false;
            }

            updateLayoutVisibility();
            resetRunningLabels();
            updateTrainingLabel();
            supportInvalidateOptionsMenu();
        }
        else {
            // A stats broadcast can also ask for a layout pass through resetRunningLayout before
            // values are applied.
            if(intent.hasExtra("resetRunningLayout")) {
                updateLayoutVisibility();
            }

            int units = 0;
            if(controller!=null) {
                units = controller.getDistanceUnit();
            }

            // Indoors the whole intent goes to IndoorFragment and only the interval view is
            // refreshed here, so no outdoor panel value is touched.
            if(settings.isIndoorActivity())
            {
                // delego al fragment indoor l'aggiornamento della ui
                IndoorFragment run = (IndoorFragment)getSupportFragmentManager().findFragmentByTag("IndoorFragmentTag");
                if(run != null)
                {
                    run.updateFromIntent(intent);
                }
                else
                {
                    Log.w(logTag, "indoorFragment null, impossibile aggiornare le statitiche");
                }

                updateIntervalView(units);
                return;
            }


            // Each statistic is applied only when its extra is present, so a broadcast carrying a
            // subset leaves the other cells unchanged. The extra types must match the getters
            // used: distance and speeds as float, time, altitude and averages as long, the rest as
            // int, steps_per_minute as String.
            if(intent.hasExtra("timeDiff")) {
                long timeDiff = intent.getLongExtra("timeDiff", 0L);
                runLayoutModel.setTime(timeDiff);
            }

            if(intent.hasExtra("distance")) {
                float distance = intent.getFloatExtra("distance", 0f);
                runLayoutModel.setDistance(distance);
            }

            if(intent.hasExtra("calories")) {
                int calories = intent.getIntExtra("calories", 0);
                runLayoutModel.setCalories(calories);
            }

            if(intent.hasExtra("heartbeat")) {
                int hr = intent.getIntExtra("heartbeat", 0);
                runLayoutModel.setHeartRate(hr);
            }

            if(intent.hasExtra("average_heartrate")) {
                long hr = intent.getLongExtra("average_heartrate", 0L);
                runLayoutModel.setAverageHeartRate(hr);
            }

            if(intent.hasExtra("interval_average_heartrate")) {
                long hr = intent.getLongExtra("interval_average_heartrate", 0L);
                runLayoutModel.setIntervalAverageHeartRate(hr);
            }

            if(intent.hasExtra("actualSpeed")) {
                float actualSpeed = intent.getFloatExtra("actualSpeed", 0f);
                runLayoutModel.setActualSpeedAndPace(actualSpeed);
            }

            if(intent.hasExtra("averageSpeed")) {
                float averageSpeed = intent.getFloatExtra("averageSpeed", 0f);
                runLayoutModel.setAverageSpeedAndPace(averageSpeed);
            }

            if(intent.hasExtra("steps")) {
                int steps = intent.getIntExtra("steps", 0);
                runLayoutModel.setSteps(steps);
            }

            if(intent.hasExtra("steps_per_minute")) {
                String spm = intent.getStringExtra("steps_per_minute");
                runLayoutModel.setStepsPerMinute(spm);
            }

            if(intent.hasExtra("altitude")) {
                long altitude = intent.getLongExtra("altitude", 0L);
                runLayoutModel.setAltitude(altitude);
            }

            if(intent.hasExtra("cadence")) {
                int cadence = intent.getIntExtra("cadence", 0);
                runLayoutModel.setCadence(cadence);
            }

            if(intent.hasExtra("average_cadence")) {
                long cadence = intent.getLongExtra("average_cadence", 0L);
                runLayoutModel.setAverageCadence(cadence);
            }

            if(intent.hasExtra("interval_average_cadence")) {
                long cadence = intent.getLongExtra("interval_average_cadence", 0L);
                runLayoutModel.setIntervalAverageCadence(cadence);
            }

            if(intent.hasExtra("heartrate_hr_max")) {
                int hrMax = intent.getIntExtra("heartrate_hr_max", 0);
                runLayoutModel.setHeartRateHrMax(hrMax);
            }

            if(intent.hasExtra("hr_average_hr_max")) {
                int hrMax = intent.getIntExtra("hr_average_hr_max", 0);
                runLayoutModel.setAverageHeartRateHrMax(hrMax);
            }

            if(intent.hasExtra("hr_interval_average_hr_max")) {
                int hrMax = intent.getIntExtra("hr_interval_average_hr_max", 0);
                runLayoutModel.setIntervalAverageHeartRateHrMax(hrMax);
            }

            if(intent.hasExtra("lap_time")) {
                long lapTime = intent.getLongExtra("lap_time", 0L);
                runLayoutModel.setLapTime(lapTime);
            }

            // The panel clock is updated after each stats broadcast, whichever values it carried.
            runLayoutModel.updateClock();
            updateIntervalView(units);
        }
    }

    @Override
    public void onActivitySelected(int value) {
        // Journal filter callbacks are forwarded to the fragment tagged JournalFragmentTag by
        // drawer position 3; if the journal is no longer attached, only a warning is logged.
        JournalFragment jf = (JournalFragment)getSupportFragmentManager().findFragmentByTag("JournalFragmentTag");
        if(jf != null)
        {
            jf.setActivityFilter(value);
        }
        else
        {
            Log.w(logTag,"journal fragment null, impossibile impostare activity per filtro");
        }
    }

    @Override
    public void onStartDateSelected(int year, int monthOfYear, int dayOfMonth) {
        Log.d(logTag, "start date selected, year: " + year + " month: " + monthOfYear + " day: " + dayOfMonth);
        JournalFragment jf = (JournalFragment)getSupportFragmentManager().findFragmentByTag("JournalFragmentTag");
        if(jf != null)
        {
            jf.onStartDateSelected(year, monthOfYear, dayOfMonth);
        }
        else
        {
            Log.w(logTag,"journal fragment null, impossibile impostare start date per filtro");
        }
    }

    @Override
    public void onEndDateSelected(int year, int monthOfYear, int dayOfMonth) {
        Log.d(logTag, "end date selected, year: " + year + " month: " + monthOfYear + " day: " + dayOfMonth);
        JournalFragment jf = (JournalFragment)getSupportFragmentManager().findFragmentByTag("JournalFragmentTag");
        if(jf != null)
        {
            jf.onEndDateSelected(year, monthOfYear, dayOfMonth);
        }
        else
        {
            Log.w(logTag,"journal fragment null, impossibile impostare end date per filtro");
        }
    }

    /**
     * Hides the ad banner on the run screen; a layout without adView is left alone.
     */
    private void hideAdView() {
        AdView adView = findViewById(R.id.adView);
        if(adView!=null) {
            adView.setVisibility(View.GONE);
        }
    }

    /**
     * Dispatches the local broadcasts registered in onResume by action string. Location changes
     * move the map, activity start resets labels, layout and overlays, stats go to
     * handleStatsIntent, and interval, plan, equipment, map type and active track changes refresh
     * their own parts.
     */
    private class GenericEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A location broadcast may also ask for a layout pass, which runs before the map
            // update so the map exists in its final state.
            if(action.equals("it.brivira.rungpstracker.LocationChanged")) {
                if(intent.hasExtra("resetRunningLayout")) {
                    updateLayoutVisibility();
                }
                if(intent.hasExtra("location")) {
                    Location location = intent.getParcelableExtra("location");
                    updateMapLocation(location);
                }
            }
            else if(action.equals("it.brivira.rungpstracker.StartFitnessActivity")) {
                Log.d(logTag,"activity start received");
                // A new activity starts with gesture mode off and the change flag set, so the run
                // panel is rebuilt at full size and the overlays are redrawn from the new, empty
                // route.
                mapInteractionEnabled = false;
                settings.setRunParametersChanged(true);
                resetRunningLabels();
                updateLayoutVisibility();
                supportInvalidateOptionsMenu();
                redrawRunOverlays();
            }
            else if(action.equals("it.brivira.rungpstracker.UpdateActivityStats")) {
                handleStatsIntent(intent);
            }
            else if(action.equals("it.brivira.rungpstracker.TrainingIntervalChangedIntent")) {
                Log.d(logTag,"activity interval changed");
                updateIntervalTexts();
            }
            else if(action.equals("it.brivira.rungpstracker.EquipmentReloadIntent")) {
                // aggiorno solo se e' visibile la schermata principale
                if(selectedPosition!=0) return;

                LinearLayout equipLayout = findViewById(R.id.linearLayoutEquipment);
                LinearLayout secondLayout = findViewById(R.id.linearLayoutSecondLine);

                int equipSize = 0;
                if(intent.hasExtra("listSize")) {
                    equipSize = intent.getIntExtra("listSize",0);
                }

                if(equipLayout!=null) {
                    if(equipSize>0) {
                        secondLayout.setVisibility(View.VISIBLE);
                        equipLayout.setVisibility(View.VISIBLE);
                        updateEquipmentLabel(true);
                    }
                    else {
                        secondLayout.setVisibility(View.GONE);
                        equipLayout.setVisibility(View.GONE);
                    }
                }
            }
            else if(action.equals("it.brivira.rungpstracker.TrainingPlanChangedIntent")) {
                Log.d(logTag,"active training plan changed");
                updateTrainingLabel();
            }
            // gestione cambio mappa
            else if(action.equals("it.brivira.rungpstracker.ChangeMapTypeIntent")) {
                // Applies the newly chosen map type to the Google map through the inherited
                // configureMapType; googleMap may be null when the offline provider or another
                // section is active.
                configureMapType(googleMap);
            }
            else if(action.equals("it.brivira.rungpstracker.ActiveTrackChangedIntent"))
            {
                // The active track is redrawn only while the run screen is shown, because the map
                // references are null on other sections.
                if(selectedPosition == 0)
                {
                    Log.d(logTag,"inizializzo active track su modifica");
                    drawActiveTrack();
                }
                else
                {
                    Log.d(logTag,"mappa non visibile: " + selectedPosition + " non necessario inizializzare active track su modifica");
                }
            }
            else {
                Log.w(logTag,"action non gestita su generic event receiver: " + action);
            }
        }
    }


    /**
     * Fragment con le schede di allenamenti e statistiche
     * */
    public static class SectionFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static SectionFragment newInstance(int sectionNumber) {
            // The section number is stored in the arguments so a fragment recreated by the system
            // keeps its section.
            SectionFragment fragment = new SectionFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView=null;
            // Section 2 (drawer position 1) shows the trainings pager; every other number shows
            // the statistics pager, which drawer position 5 uses as section 6.
            if(getArguments().getInt(ARG_SECTION_NUMBER)==2) {
                rootView = inflater.inflate(R.layout.activity_trainings, container, false);
                ViewPager pager = (ViewPager)rootView.findViewById(R.id.pager);
                TrainingsPagerAdapter adapter = new TrainingsPagerAdapter(getChildFragmentManager());
                pager.setAdapter(adapter);
            }
            else {
                rootView = inflater.inflate( R.layout.fragment_statistics, container, false);
                ViewPager pager = (ViewPager)rootView.findViewById(R.id.pager);
                StatsPagerAdapter adapter = new StatsPagerAdapter(getChildFragmentManager());
                pager.setAdapter(adapter);
            }

            return rootView;
        }

        @Override
        public void onAttach(android.content.Context context) {
            super.onAttach(context);
            // Reports the section number to the host so the action bar title matches. A host that
            // is not MainActivity, or missing arguments, only produces a log warning.
            try {
                ((MainActivity) context).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
            }
            catch (Exception ex) {
                Log.w(logTag,"errore on attach: " + ex.getMessage());
            }
        }

        /**
         * Four statistics pages; page positions 0 to 3 are passed to StatsFragment as 1 to 4 and
         * titled weekly, monthly, yearly and records in upper case for the default locale.
         */
        public class StatsPagerAdapter extends FragmentPagerAdapter {
            public StatsPagerAdapter(FragmentManager fm) {
                super(fm);
            }

            @Override
            public Fragment getItem(int position) {
                return StatsFragment.newInstance(position + 1);
            }

            @Override
            public int getCount() {
                return 4;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                Locale l = Locale.getDefault();
                switch (position) {
                    case 0:
                        return getString(R.string.stats_weekly).toUpperCase(l);
                    case 1:
                        return getString(R.string.stats_monthly).toUpperCase(l);
                    case 2:
                        return getString(R.string.stats_yearly).toUpperCase(l);
                    case 3:
                        return getString(R.string.stats_records).toUpperCase(l);
                }
                return null;
            }
        }

        /**
         * Three training pages; positions 0 to 2 become TrainingsFragment numbers 1 to 3, each
         * created with 0 as its second argument.
         */
        public class TrainingsPagerAdapter extends FragmentPagerAdapter {
            public TrainingsPagerAdapter(FragmentManager fm) {
                super(fm);
            }

            @Override
            public Fragment getItem(int position) {
                return TrainingsFragment.newInstance(position + 1, 0);
            }

            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                Locale l = Locale.getDefault();
                switch (position) {
                    case 0:
                        return getString(R.string.training_sessions).toUpperCase(l);
                    case 1:
                        return getString(R.string.training_plans).toUpperCase(l);
                    case 2:
                        return getString(R.string.trainings_included).toUpperCase(l);
                }
                return null;
            }
        }
    }


    /**
     * Multi-choice dialog over the app's equipment list. On OK it hands the checked list
     * positions, not equipment ids, to saveEquipmentSelection.
     */
    public static class EquipmentDialog extends DialogFragment
    {
        /**
         * Holds positions in the list returned by copyEquipment. It is rebuilt each time the
         * dialog is created, so the checked state follows the saved data again after recreation.
         */
        private ArrayList<Integer> selectedItems;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            selectedItems = new ArrayList<>();
            AppState t = AppState.getInstance();
            // se e' stata associata una activity ad attuale dialog uso le attrezzature del suo profilo
            ArrayList<Long> selectedEquipments;
            Bundle args = getArguments();
            // With an activity in the arguments, that activity's profile chooses the checked
            // items; without a profile, or with no activity argument, the current global selection
            // is used.
            if(args != null && args.containsKey("activity"))
            {
                int activity = args.getInt("activity");
                ProfileSettings profile = t.getProfileForActivity(activity);

                if(profile != null)
                {
                    selectedEquipments = profile.getEquipmentIds();
                }
                else
                {
                    selectedEquipments = t.getSelectedEquipmentIds();
                }
            }
            else
            {
                selectedEquipments = t.getSelectedEquipmentIds();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // lista equipment
            ArrayList<String> names = new ArrayList<>();
            ArrayList<Boolean> selected = new ArrayList<>();

            int i = 0;

            // Position i in names, selected and selectedItems refers to the same equipment entry,
            // which keeps the checkbox index and the saved index in step.
            for(Equipment e : t.copyEquipment())
            {
                names.add(e.getName());
                if(selectedEquipments.contains(e.getId()))
                {
                    selectedItems.add(i);
                    selected.add(true);
                }
                else
                {
                    selected.add(false);
                }
                i++;
            }

            // setMultiChoiceItems needs a primitive boolean array, so the Boolean list is copied
            // into one.
            boolean[] array = new boolean[selected.size()];
            for(i = 0; i < selected.size(); ++i)
            {
                array[i] = selected.get(i);
            }

            builder.setTitle(R.string.equipment_dialog_title)
                    .setMultiChoiceItems(names.toArray(new CharSequence[names.size()]), array,
                            new DialogInterface.OnMultiChoiceClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which,
                                                    boolean isChecked) {
                                    Log.d(logTag,"item position i: " + which + " checked: " + isChecked);

                                    // ArrayList.remove(int) would remove by index, so the position
                                    // is boxed with Integer.valueOf to remove the matching value
                                    // instead; checking twice cannot add a duplicate because the
                                    // dialog reports only real state changes.
                                    if (isChecked) {
                                        selectedItems.add(which);
                                    } else if (selectedItems.contains(which)) {
                                        selectedItems.remove(Integer.valueOf(which));
                                    }
                                }
                            })
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Cancel passes no listener, so only OK saves, and the saved list
                            // reflects every toggle made while the dialog was open.
                            Log.d(logTag,"equipment selezionati: " + selectedItems.size());
                            ((MainActivity) getActivity()).saveEquipmentSelection(selectedItems);
                        }
                    })
                    .setNegativeButton(R.string.cancel, null);
            return builder.create();
        }
    }

    public static class ActivityChoiceDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.choose_activity)
                    .setItems(R.array.activities_options, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The 'which' argument contains the index position
                            // of the selected item
                            try {
                                // The tapped row index of activities_options is passed to
                                // setActivityChoice, which treats it as a position in
                                // activityOptions; both come from the same resource array, so they
                                // line up.
                                Log.d(logTag,"activity scelta: " + which);
                                ((MainActivity) getActivity()).setActivityChoice(which);
                            }
                            catch(Exception ex) {
                                Log.w(logTag,"impossibile gestire scelta attivita': " + ex.getMessage());
                            }
                        }
                    });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    public static class LowGpsDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.confirmation_required);
            builder.setMessage(R.string.confirm_inaccurate_gps);
            // Confirming starts the run despite the inaccurate fix; declining only closes the
            // dialog, leaving the user on the start screen.
            builder.setPositiveButton(R.string.confirm_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        ((MainActivity)getActivity()).startWithCountdown();
                        dialog.dismiss();
                    }
                    catch(Exception ex) {
                        Log.w(logTag,"impossibile gestire confirm low gps: " + ex.getMessage());
                    }
                }
            });
            builder.setNegativeButton(R.string.confirm_ko, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        dialog.dismiss();
                    }
                    catch(Exception ex) {
                        Log.w(logTag,"impossibile dismettere low gps dialog: " + ex.getMessage());
                    }
                }
            });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    public static class GpsPermissionDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.gps_permission_title);
            builder.setMessage(R.string.gps_permission_message);
            // OK requests fine location with code 201, the same code requestLocationPermission
            // uses, so both paths end in the same permission result branch.
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // req permesso per accedere al gps
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                            201);
                }
            });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    public static class GpsDisabledDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.gps_disabled_title);
            builder.setMessage(R.string.gps_disabled_message);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Opens the system location source settings; the start button checks GPS again
                    // on its next click.
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                    dialog.dismiss();
                }
            });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    public static class ChangeTrainingDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.confirmation_required);
            builder.setMessage(R.string.change_training_warning);
            builder.setPositiveButton(R.string.confirm_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // accedo direttamente a schermata trainings
                    Intent intent = new Intent(getActivity(), TrainingsActivity.class);
                    startActivity(intent);
                    try {
                        dialog.dismiss();
                    }
                    catch(Exception ex) {
                        Log.w(logTag,"eccezione dismiss dialog change training " + ex.getMessage());
                    }
                }
            });
            builder.setNegativeButton(R.string.confirm_ko, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        dialog.dismiss();
                    }
                    catch(Exception ex) {
                        Log.w(logTag,"eccezione dismiss dialog change training " + ex.getMessage());
                    }
                }
            });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }


    /**
     * Dialog di risoluzione dell'errore dei servizi google play
     * */
    public static class PlayServicesErrorDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Get the error code and retrieve the appropriate dialog
            int errorCode = getArguments().getInt("dialog_error");
            // Builds the standard Play services error dialog for the stored code, with 1001 as the
            // request code that onActivityResult handles.
            return GoogleApiAvailability.getInstance()
                    .getErrorDialog(getActivity(),errorCode,1001);
        }


        @Override
        public void onDismiss(DialogInterface dialog) {
            // Dismissing the error dialog clears the pending-dialog flag in the host and then
            // finishes the host activity, so the main screen closes once the user leaves the
            // resolution dialog.
            try {
                ((MainActivity)getActivity()).onErrorDialogDismissed();
            }
            catch(Exception ex) {
                Log.w(logTag,"impossibile gestire dialog dismissed: " + ex.getMessage());
            }
            try {
                getActivity().finish();
            }
            catch(Exception ex) {
                Log.w(logTag,"impossibile  terminare activity su dialog dismissed: " + ex.getMessage());
            }
        }
    }

}
