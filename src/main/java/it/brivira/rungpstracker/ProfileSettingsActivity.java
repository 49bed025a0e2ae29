/*
 * Edits one settings profile (activity, indoor mode, screen-on, night mode, step tracking,
 * equipment, extra weight and vocal announcements) held in a ProfileSettings model. A positive
 * ElementId extra loads the stored row through a CursorLoader. Otherwise a new model is filled
 * from the current app preferences, and saved instance state, when present, rebuilds the model
 * from its JSON instead. Views are redrawn from the model, and each picker dialog hands its choice
 * back to a private setter on the hosting activity, which updates the model and the matching
 * summary. Checkbox states reach the model only when state is saved or the profile is saved. Save
 * and delete run in TaskIntentService, whose local broadcast reports the outcome and closes the
 * screen on success.
 */
package it.brivira.rungpstracker;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import it.brivira.rungpstracker.model.TrackerUtils;
import it.brivira.rungpstracker.model2.AppPreferences;
import it.brivira.rungpstracker.model2.Equipment;
import it.brivira.rungpstracker.model2.ProfileSettings;
import it.brivira.rungpstracker.utils.AppUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class ProfileSettingsActivity extends BaseRunGpsActivity implements LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * Fully qualified class name, built from package plus simple name, used as the log tag here
     * and inside every nested dialog.
     */
    private final static String TAG = ProfileSettingsActivity.class.getPackage().getName() + "." + ProfileSettingsActivity.class.getSimpleName();

    /**
     * Maps each activity value to its label, with -1 for "any" inserted first. LinkedHashMap keeps
     * insertion order, so an entry's position equals the row of its label in ActivityChoiceDialog.
     * chooseActivity relies on that order to turn a tapped row back into a key.
     */
    private final LinkedHashMap<Integer, String> activityChoices = new LinkedHashMap<>();

    /**
     * Model being edited. It is null while a stored profile is still loading or after a failed
     * load, so setters and most view updates check it first.
     */
    private ProfileSettings profileModel;

    // colonne lette dal content provider: id, attivita', modalita', impostazioni
    private final String[] PROJECTION = { "_id", "activity", "mode", "settings" };

    /**
     * Row id from the ElementId extra, -1 when the extra is absent. Values of 0 or less mean a
     * new, unsaved profile. The same value selects the row in onCreateLoader, controls the delete
     * button and filters the save/delete broadcasts.
     */
    private long elementId;

    /**
     * Preferences used to seed new profiles and to supply unit names for summaries. It is released
     * and set to null in onDestroy, which is why onResume and some summaries check it for null.
     */
    private AppPreferences appSettings;

    /**
     * Registered in onResume and unregistered in onPause, so a result broadcast through
     * LocalBroadcastManager while the activity is paused never reaches it.
     */
    private TaskResultReceiver resultReceiver;

    // ##############################################################################
    // ##############################################################################

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_settings);

        this.configureAds();

        appSettings = new AppPreferences(this);

        final Intent intent = this.getIntent();
        Bundle extras = null;

        if (intent != null)
            extras = intent.getExtras();
        else
            Log.w(TAG, "intent null, impossibile ottenere extra");

        // -1 is the default for a new profile. Only a positive value from the extra makes
        // initActivity start a database load.
        elementId = -1;
        if (extras != null && extras.containsKey("ElementId"))
            elementId = extras.getLong("ElementId");

        // popolo map attivita' scelte possibili
        activityChoices.clear();
        // The "any" entry with key -1 must be first. A new profile starts with activity -1, and
        // updateActivityLabel's check (size > activity + 1) passes for it whenever the map has any
        // entry.
        activityChoices.put(-1, getString(R.string.any));
        final String[] options = getResources().getStringArray(R.array.activities_options);
        final String[] values = getResources().getStringArray(R.array.activities_values);
        // Rebuilt on every creation, including after rotation, so the map is ready before
        // restoreState or the loader calls refreshViews, and row positions stay aligned with
        // chooseActivity.
        for (int i = 0; i < options.length; i++)
        {
            activityChoices.put(TrackerUtils.activityOptionValue(values, i), options[i]);
        }

        // gestione inizializzazione component se necessario
        if (savedInstanceState != null)
        {
            // A saved bundle takes priority over reloading from preferences or the database, so
            // unsaved edits survive a configuration change.
            Log.d(TAG, "ripristino stato salvato");
            this.restoreState(savedInstanceState);
        }
        else
        {
            Log.d(TAG, "nessuno stato salvato, inizializzo activity, id: " + elementId);
            this.initActivity();
        }
    }

    /**
     * Richiede reload impostazioni profilo se necessario.
     */
    private void initActivity()
    {
        // With elementId 0 or below, a fresh model is built and drawn at once. Otherwise the form
        // is hidden behind the loading text and onLoadFinished fills the model. Example: no extra
        // gives -1, so the model is created with activity -1 (any), mode 0 and id -1.
        if (elementId <= 0)
        {
            // The constructor arguments are activity, mode, id and settings JSON, the same order
            // used by restoreState and loadFromCursor. A null JSON leaves the remaining fields to
            // be set by initProfileFromPreferences.
            profileModel = new ProfileSettings(-1, 0, elementId, null);
            initProfileFromPreferences();
            refreshViews();
        }
        else
        {
            // resetto profile model per ricaricare tutto
            profileModel = null;
            this.showLoading();
            // Loader id 1 is what onCreateLoader and onLoadFinished receive. initLoader reconnects
            // to a live loader with that id instead of creating a second one.
            getSupportLoaderManager().initLoader(1, null, this);
        }
    }

    /**
     * Shows the loading text and hides the form. refreshViews undoes this through hideLoading once
     * a model has been drawn.
     */
    private void showLoading()
    {
        final TextView text = (TextView) findViewById(R.id.textViewLoading);
        final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);

        text.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);
    }

    private void hideLoading()
    {
        final TextView text = (TextView) findViewById(R.id.textViewLoading);
        final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);;

        text.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
    }

    /**
     * Copies the current app preferences into profileModel, which must already be non-null. Each
     * enabled announcement becomes an integer code equal to the position of its label in
     * R.array.vocal_notify_options. VocalNotifyDialog checks row i when the list contains i, so
     * codes and rows must stay in the same order.
     */
    private void initProfileFromPreferences()
    {
        appSettings.loadAllPreferences();

        appSettings.loadIndoorMode();
        appSettings.loadKeepScreenOn();
        appSettings.loadNightMode();
        appSettings.loadCustomDistance();

        // inietto impostazioni correnti nel model
        final ArrayList<Long> gears = new ArrayList<>();
        // Equipment selected in the inherited settings object is stored by id, not by list
        // position. EquipmentDialog later matches these ids back to rows.
        for (Equipment equipment : settings.getSelectedEquipment())
            gears.add(equipment.getId());
        profileModel.setEquipmentIds(gears);

        // Mode 1 stands for indoor, the same value updateIndoorModeView checks and
        // updateModelFromCheckBoxes writes.
        if (appSettings.isIndoorMode())
            profileModel.setMode(1);
        else
            profileModel.setMode(0);
        // New profiles always start with step tracking off, whatever the device supports.
        profileModel.setTrackSteps(false);

        profileModel.setKeepScreenOn(appSettings.isKeepScreenOn());
        profileModel.setNightMode(appSettings.isNightMode());

        profileModel.setDistanceNotify(appSettings.getEachDistance());
        profileModel.setTimeNotify(appSettings.getEachTime());
        profileModel.setCustomVocalDistance(appSettings.getCustomDistance());

        // The adds run in ascending code order. For example, with only distance and time enabled
        // the list is [0, 1], and with distance, speed and clock it is [0, 3, 8].
        final ArrayList<Integer> vocalNotifies = new ArrayList<>();
        if (appSettings.isNotifyDistance())
            vocalNotifies.add(0);
        if (appSettings.isNotifyTime())
            vocalNotifies.add(1);
        if (appSettings.isNotifyRhythm())
            vocalNotifies.add(2);
        if (appSettings.isNotifySpeed())
            vocalNotifies.add(3);
        if (appSettings.isNotifyCalories())
            vocalNotifies.add(4);
        if (appSettings.isNotifyHeartbeat())
            vocalNotifies.add(5);
        if (appSettings.isNotifyActualHeartbeat())
            vocalNotifies.add(6);
        if (appSettings.isNotifyRecords())
            vocalNotifies.add(7);
        if (appSettings.isNotifyClock())
            vocalNotifies.add(8);
        if (appSettings.isNotifyNextInterval())
            vocalNotifies.add(9);
        if (appSettings.isRemainingInterval())
            vocalNotifies.add(10);
        // The steps announcement (code 11) is kept only when the device has a step sensor, whatever
        // the preference says.
        if (appSettings.isNotifySteps() && settings.hasStepSensor())
            vocalNotifies.add(11);
        if (appSettings.isNotifyAltitude())
            vocalNotifies.add(12);
        if (appSettings.isNotifyIntervalRhythm())
            vocalNotifies.add(13);
        if (appSettings.isNotifyIntervalSpeed())
            vocalNotifies.add(14);
        if (appSettings.isNotifyWarnCoolRhythm())
            vocalNotifies.add(15);
        if (appSettings.isNotifyWarnCoolSpeed())
            vocalNotifies.add(16);
        if (appSettings.isNotifyOutOfHeartZone())
            vocalNotifies.add(17);
        if (appSettings.isNotifyCadence())
            vocalNotifies.add(18);
        if (appSettings.isNotifyActualCadence())
            vocalNotifies.add(19);
        if (appSettings.isNotifyHeartbeatHrMax())
            vocalNotifies.add(20);
        if (appSettings.isNotifyActualHeartbeatHrMax())
            vocalNotifies.add(21);
        profileModel.setVocalNotifies(vocalNotifies);
    }

    /**
     * Pushes the whole model into the views and hides the loading text. It is called after a model
     * is built from preferences, restored from state or loaded from the cursor, so every update
     * method runs with the model already set.
     */
    private void refreshViews()
    {
        this.updateActivityLabel();
        this.updateIndoorModeView();
        this.updateScreenOnView();
        this.updateNightModeView();
        this.updateStepsView();

        this.updateGearsSummary();
        this.updateExtraWeightSummary();

        this.updateEachDistanceSummary();
        this.updateCustomDistanceSummary();
        this.updateEachTimeSummary();
        this.updateVoiceSummary();

        final Button deleteButton = (Button) findViewById(R.id.button_delete);
        // Only a profile with a positive id has a row to delete. deleteSettingsProfile checks the
        // model id again before starting the service.
        if (elementId > 0)
            deleteButton.setVisibility(View.VISIBLE);
        else
            deleteButton.setVisibility(View.GONE);

        this.hideLoading();
    }

    /**
     * Checkbox toggles are not written to the model as they happen. This method copies them in and
     * is called before serializing instance state and before saving. A missing view leaves its
     * default: mode 0, and keep-screen-on, night mode and step tracking false.
     */
    private void updateModelFromCheckBoxes()
    {
        final CheckBox checkBoxIM = (CheckBox) findViewById(R.id.checkBoxIndoorMode);
        final CheckBox checkBoxSO = (CheckBox) findViewById(R.id.checkBoxScreenOn);
        final CheckBox checkBoxNM = (CheckBox) findViewById(R.id.checkBoxNightMode);
        final CheckBox checkBoxSteps = (CheckBox) findViewById(R.id.checkBoxSteps);

        int mode = 0;
        boolean keepScreenOn = false, nightMode = false, trackSteps = false;
        if (checkBoxIM != null)
        {
            if (checkBoxIM.isChecked())
                mode = 1;
        }
        if (checkBoxSO != null)
            keepScreenOn = checkBoxSO.isChecked();
        if (checkBoxNM != null)
            nightMode = checkBoxNM.isChecked();
        // The steps flag is read from the checkbox only when the device has a step sensor.
        // Otherwise it is stored as false.
        if (checkBoxSteps != null)
        {
            // Without a step sensor, trackSteps stays false even if the checkbox is checked.
            if (settings.hasStepSensor())
                trackSteps = checkBoxSteps.isChecked();
        }
        if (profileModel != null)
        {
            profileModel.setMode(mode);
            profileModel.setKeepScreenOn(keepScreenOn);
            profileModel.setNightMode(nightMode);
            profileModel.setTrackSteps(trackSteps);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        Log.d(TAG, "salvo instance state");
        // If the model is still null, for example while loading, nothing is stored. restoreState
        // then finds no Settings key and calls initActivity, which starts the load again.
        if (profileModel != null)
        {
            // Syncs the checkboxes first, so toggles made since the last redraw are part of the
            // serialized JSON.
            updateModelFromCheckBoxes();
            // Activity, mode and id go in separate keys because the ProfileSettings constructor
            // takes them apart from the JSON string.
            outState.putString("Settings", profileModel.toJsonString(false));
            outState.putInt("Activity", profileModel.getActivity());
            outState.putInt("Mode", profileModel.getMode());
            // Stored under the same key name as the launch extra. onCreate still reads elementId
            // from the intent extras, not from this bundle.
            outState.putLong("ElementId", profileModel.getId());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Rebuilds the model from the four keys written in onSaveInstanceState and redraws. When this
     * path is taken, no loader is started.
     */
    private void restoreState(final Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            if (savedInstanceState.containsKey("Settings"))
            {
                final String settings = savedInstanceState.getString("Settings");
                final int activity = savedInstanceState.getInt("Activity");
                final int mode = savedInstanceState.getInt("Mode");
                final long id = savedInstanceState.getLong("ElementId");
                // Argument order here is activity, mode, id and settings JSON, matching the
                // new-profile construction and loadFromCursor.
                profileModel = new ProfileSettings(activity, mode, id, settings);
                this.refreshViews();
            }
            else
                this.initActivity();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // rilascio appsettings
        appSettings.release();
        // Set to null after release, so onResume and the summaries skip it instead of using a
        // released object.
        appSettings = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // recupero unita' di misura attuali
        if (appSettings != null)
        {
            // Units are reloaded on every resume, so summaries drawn afterwards use the units
            // currently chosen.
            appSettings.loadWeightUnit();
            appSettings.loadDistanceUnit();
        }

        final IntentFilter filterReceiver = new IntentFilter();

        filterReceiver.addAction("it.brivira.rungpstracker.NotifySettingsProfileSavedIntent");
        // A new receiver is created on each resume. onPause unregisters it and drops the reference
        // so it is not registered twice.
        resultReceiver = new TaskResultReceiver();

        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, filterReceiver);
    }

    @Override protected void onPause()
    {
        super.onPause();

        if (resultReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);

        resultReceiver = null;
    }

    public void onChooseNotifyCustomDistanceClicked(final View v)
    {
        // Opens CustomDistanceDialog seeded with the model's custom distance. The dialog leaves
        // its field empty when that value is 0 or less.
        Log.d(TAG, "custom distance clicked");

        final DialogFragment dialog = new CustomDistanceDialog();
        Bundle args = new Bundle();
        args.putFloat("distance", profileModel.getCustomVocalDistance());
        dialog.setArguments(args);

        AppUtils.showDialogSafely(dialog, getString(R.string.pref_vocal_notify_custom_distance), this);
    }

    public void onChooseActivityClicked(final View v)
    {
        // Labels are passed in map order. The row index the dialog returns therefore maps back to
        // an activity key in chooseActivity.
        Log.d(TAG, "activity clicked");

        final DialogFragment dialog = new ActivityChoiceDialog();
        Bundle args = new Bundle();

        final Collection<String> choices = activityChoices.values();
        final CharSequence[] choicesArray = choices.toArray(new CharSequence[choices.size()]);
        args.putCharSequenceArray("choices", choicesArray);
        dialog.setArguments(args);

        AppUtils.showDialogSafely(dialog, getString(R.string.choose_activity), this);
    }

    public void onChooseGearsClicked(final View v)
    {
        // The dialog receives the ids of selected equipment and turns them into checked rows. On
        // OK it returns row positions, which setGears converts back to ids.
        Log.d(TAG, "gears clicked");

        DialogFragment dialog = new EquipmentDialog();
        if (profileModel != null && profileModel.getEquipmentIds() != null)
        {
            Bundle args = new Bundle();
            args.putSerializable("SelectedEquipments", profileModel.getEquipmentIds());
            dialog.setArguments(args);
        }

        AppUtils.showDialogSafely(dialog, getString(R.string.equipment_dialog_title), this);
    }

    public void onChooseExtraWeightClicked(final View v)
    {
        // Without a model the dialog opens at weight 0.
        DialogFragment dialog = new WeightDialog();
        Bundle args = new Bundle();
        if (profileModel != null)
            args.putFloat("weight", profileModel.getExtraWeight());
        else
            args.putFloat("weight", 0);
        dialog.setArguments(args);

        AppUtils.showDialogSafely(dialog, getString(R.string.pref_extra_weight), this);
    }

    public void onChooseNotifyDistanceClicked(final View v)
    {
        // The stored distance is turned into a row index by matching its string form against the
        // values array, and the dialog preselects that row. onChooseNotifyDistanceClicked has no
        // null check on profileModel, unlike the other handlers.
        DialogFragment dialog = new EachDistanceDialog();
        Bundle args = new Bundle();
        final String[] values = getResources().getStringArray(R.array.pref_vocal_notify_each_distance_values);
        args.putInt("selection", TrackerUtils.indexOfDistanceOption(values, String.valueOf(profileModel.getDistanceNotify())));
        dialog.setArguments(args);

        AppUtils.showDialogSafely(dialog, getString(R.string.pref_vocal_notify_distance), this);
    }

    public void onChooseNotifyTimeClicked(final View v)
    {
        // The stored time setting is itself a row index into the time options, so it goes straight
        // to the dialog as the preselected row.
        DialogFragment dialog = new EachTimeDialog();
        Bundle args = new Bundle();
        if (profileModel != null)
            args.putInt("selection", profileModel.getTimeNotify());
        else
            args.putInt("selection", 0);
        dialog.setArguments(args);

        AppUtils.showDialogSafely(dialog, getString(R.string.pref_vocal_notify_time), this);
    }

    public void onChooseVocalNotifiesClicked(final View v)
    {
        // The stored codes already equal row positions in VocalNotifyDialog, so the list is passed
        // unchanged.
        DialogFragment dialog = new VocalNotifyDialog();
        if (profileModel != null && profileModel.getVocalNotifies() != null)
        {
            Bundle args = new Bundle();
            args.putSerializable("SelectedVocalNotifies", profileModel.getVocalNotifies());
            dialog.setArguments(args);
        }

        AppUtils.showDialogSafely(dialog, getString(R.string.pref_vocal_announcements), this);
    }

    public void onSaveClicked(final View v)
    {
        // Saving is asynchronous. The activity stays open until TaskResultReceiver gets the result
        // broadcast, and it finishes only on success.
        Log.d(TAG, "save clicked");

        if (profileModel != null)
        {
            this.updateModelFromCheckBoxes();
            // The boolean false asks the service to save. deleteSettingsProfile passes true to
            // delete the same model.
            TaskIntentService.startSaveSettingsProfile(this, profileModel, false);
        }
    }

    /**
     * Deletes only a stored profile, with an id above 0. The outcome arrives through
     * TaskResultReceiver, like a save.
     */
    private void deleteSettingsProfile()
    {
        if (profileModel != null && profileModel.getId() > 0L)
        {
            TaskIntentService.startSaveSettingsProfile(this, profileModel, true);
        }
    }

    public void onDeleteClicked(final View v)
    {
        // Nothing is deleted here. Deletion starts only from the positive button of
        // DeleteConfirmDialog.
        Log.d(TAG, "delete clicked");

        DialogFragment newFragment = new DeleteConfirmDialog();
        newFragment.setCancelable(true);
        newFragment.show(getSupportFragmentManager(), "Confirm target deletion");
    }

    /**
     * Static nested dialog, so the fragment manager can re-create it without an outer instance. It
     * reaches the activity only through getActivity().
     */
    public static class DeleteConfirmDialog extends DialogFragment
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.confirmation_required).setMessage(R.string.confirm_settings_profile_deletion)
                .setPositiveButton(R.string.confirm_ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        Log.d(TAG, "confermata cancellazione");
                        try
                        {
                            // If the host is not a ProfileSettingsActivity or is detached, the
                            // cast or call throws. The catch turns that into the delete-failure
                            // toast, but only when an activity is still attached to show it.
                            ProfileSettingsActivity pa = (ProfileSettingsActivity) getActivity();
                            pa.deleteSettingsProfile();
                        }
                        catch (Exception ex)
                        {
                            Log.w(TAG, "eccezione cancellazione target: " + ex.getMessage());
                            if (getActivity() != null)
                                AppUtils.showToast(getActivity(), getString(R.string.settings_profile_delete_ko), Toast.LENGTH_LONG);
                        }
                    }
                }).setNegativeButton(R.string.confirm_ko, null);
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    // imposta distanza per record di notifiche riferito a distanza personalizzata
    private void setCustomDistance(float customDistance)
    {
        // CustomDistanceDialog reaches this only with values of at least 0.2. The value is ignored
        // while no model exists.
        if (profileModel != null)
        {
            profileModel.setCustomVocalDistance(customDistance);
            this.updateCustomDistanceSummary();
        }
    }

    // imposta distanza per record di notifiche riferite ad un determinato spazio
    private void setEachDistance(int each)
    {
        if (profileModel != null)
        {
            // Receives the distance value produced by AppUtils.getVocalNotifyDistance, not the
            // dialog row. onChooseNotifyDistanceClicked converts it back to a row when the dialog
            // is reopened.
            profileModel.setDistanceNotify(each);
            this.updateEachDistanceSummary();
        }
    }

    // imposta intervallo di tempo per notifiche
    private void setEachTime(int each)
    {
        if (profileModel != null)
        {
            // Receives the row index from EachTimeDialog, which updateEachTimeSummary uses to pick
            // the label.
            profileModel.setTimeNotify(each);
            this.updateEachTimeSummary();
        }
    }

    // rileva attivita' scelta
    private void chooseActivity(final int selected)
    {
        // selected is a row in ActivityChoiceDialog, and rows beyond the map's size are ignored.
        // The loop walks entries in insertion order up to that row. For example, row 0 gives key
        // -1 (any), and row 2 gives the key of the second activity option.
        if (profileModel == null || activityChoices.size() <= selected)
            return;

        int i = 0;
        for (Map.Entry<Integer, String> entry : activityChoices.entrySet())
        {
            if (i == selected)
            {
                profileModel.setActivity(entry.getKey());
                Log.d(TAG, "profile activity impostata a: " + profileModel.getActivity());
                break;
            }
            ++i;
        }
        this.updateActivityLabel();
    }

    // imposta peso aggiuntivo rispetto a utente
    private void setExtraWeight(float newWeight)
    {
        if (profileModel != null)
        {
            profileModel.setExtraWeight(newWeight);
            this.updateExtraWeightSummary();
        }
    }

    // ##############################################################################
    // ##############################################################################

    private void updateActivityLabel()
    {
        // The activity value is used as a map key. The size check compares the map size with
        // activity + 1: with five entries, activity 3 passes (5 > 4), while activity 4 does not
        // and leaves the label empty.
        final TextView text = (TextView) findViewById(R.id.textViewChosenActivity);
        if (profileModel != null && activityChoices.size() > profileModel.getActivity() + 1)
            text.setText(activityChoices.get(profileModel.getActivity()).toString());
        else
            text.setText("");
    }

    private void updateIndoorModeView()
    {
        // Mode 1 checks the indoor box. Any other mode unchecks it.
        if (profileModel != null)
            ((CheckBox) findViewById(R.id.checkBoxIndoorMode)).setChecked(profileModel.getMode() == 1);
    }

    private void updateScreenOnView()
    {
        if (profileModel != null)
            ((CheckBox) findViewById(R.id.checkBoxScreenOn)).setChecked(profileModel.isKeepScreenOn());
    }

    private void updateNightModeView()
    {
        if (profileModel != null)
            ((CheckBox) findViewById(R.id.checkBoxNightMode)).setChecked(profileModel.isNightMode());
    }

    private void updateStepsView()
    {
        final LinearLayout stepsLayout = (LinearLayout) findViewById(R.id.linearLayoutSteps);
        final View dividerSteps = findViewById(R.id.dividerSteps);
        // The steps row and its divider are hidden when the device has neither a step counter nor
        // a step detector, and in that case the checkbox is not updated from the model.
        if (!settings.isStepCounterSensorAvailable() && !settings.isStepDetectorSensorAvailable())
        {
            stepsLayout.setVisibility(View.GONE);
            dividerSteps.setVisibility(View.GONE);
        }
        else
        {
            stepsLayout.setVisibility(View.VISIBLE);
            dividerSteps.setVisibility(View.VISIBLE);

            if (profileModel != null)
                ((CheckBox) findViewById(R.id.checkBoxSteps)).setChecked(profileModel.isTrackSteps());
        }
    }

    private void updateVoiceSummary()
    {
        if (profileModel != null)
        {
            // The option labels and whether a step sensor exists are both passed in. The model
            // builds the announcement summary from its own codes.
            final String summary = profileModel.getVocalNotifiesText(this, getResources().getStringArray(R.array.vocal_notify_options),
                settings.hasStepSensor());
            final TextView text = (TextView) findViewById(R.id.textViewVoiceAnnouncementsSummary);
            text.setText(summary);
        }
    }

    /**
     * The stored time setting indexes the options array directly. An index outside the array, or a
     * null model, throws inside the try and leaves the label empty.
     */
    private void updateEachTimeSummary()
    {
        final String[] values = getResources().getStringArray(R.array.pref_vocal_notify_each_time_options);
        final TextView text = (TextView) findViewById(R.id.textViewNotifyEachTimeSummary);

        try
        {
            text.setText(values[profileModel.getTimeNotify()]);
        }
        catch (Exception ex)
        {
            Log.w(TAG, "impssibile impostare valore selezionato per notifica distanza: " + ex.getMessage());
            text.setText("");
        }
    }

    private void updateCustomDistanceSummary()
    {
        final TextView text = (TextView) findViewById(R.id.textViewNotifyCustomDistanceSummary);
        // Only a positive custom distance is shown, followed by the distance unit abbreviation.
        // Zero or less clears the label.
        if (profileModel.getCustomVocalDistance() > 0f)
            text.setText(TrackerUtils.formatDecimal(profileModel.getCustomVocalDistance(), false) + " " + appSettings.getDistanceUnitAbbreviation());
        else
            text.setText("");
    }

    /**
     * Finds the row of the stored distance and shows its label. The unit abbreviation is appended
     * only when the distance is positive, the row is not 1 and appSettings is still set. Example:
     * distance 0 shows the bare label. A null model or a row outside the options array is caught
     * and clears the text.
     */
    private void updateEachDistanceSummary()
    {
        final String[] options = getResources().getStringArray(R.array.pref_vocal_notify_each_distance_options);
        final TextView text = (TextView) findViewById(R.id.textViewNotifyEachDistanceSummary);
        try
        {
            final String[] values = getResources().getStringArray(R.array.pref_vocal_notify_each_distance_values);
            final int idx = TrackerUtils.indexOfDistanceOption(values, String.valueOf(profileModel.getDistanceNotify()));
            String selectedValue = options[idx];
            if (profileModel.getDistanceNotify() > 0 && idx != 1 && appSettings != null)
                selectedValue += " " + appSettings.getDistanceUnitAbbreviation();
            text.setText(selectedValue);
        }
        catch (Exception ex)
        {
            Log.w(TAG, "impssibile impostare valore selezionato per notifica distanza: " + ex.getMessage());
            text.setText("");
        }
    }

    /**
     * Shows "---" without a model or when the extra weight is 0 or less. Otherwise the weight is
     * formatted with one decimal, e.g. 12.34 becomes "12.3", followed by the weight unit name when
     * preferences are available.
     */
    private void updateExtraWeightSummary()
    {
        String extraWeightSummary = "---";
        if (profileModel != null && profileModel.getExtraWeight() > 0)
        {
            DecimalFormat df = new DecimalFormat("0.0");
            extraWeightSummary = "" + df.format(profileModel.getExtraWeight());
            if (appSettings != null)
            {
                final String[] choices = getResources().getStringArray(R.array.pref_unity_of_measure_weight_options);
                extraWeightSummary += " " + appSettings.getWeightUnitName(choices);
            }
        }

        final TextView text = (TextView) findViewById(R.id.textViewExtraWeightSummary);
        text.setText(extraWeightSummary);
    }

    private void updateGearsSummary()
    {
        if (profileModel != null)
        {
            // Describes the model's equipment ids against a copy of all equipment. The
            // none-selected string is passed so the model can use it when no equipment matches.
            final String summary = profileModel.getEquipmentDescription(this,
                    settings.copyEquipment(),
                    getString(R.string.equipment_none_selected));
            final TextView text = (TextView) findViewById(R.id.textViewGearsSummary);
            text.setText(summary);
        }
    }

    // imposta lista ID di notifiche attive
    private void setVocalNotifies(ArrayList<Integer> vocalNotifies)
    {
        // Receives the list built in VocalNotifyDialog, whose codes are row positions in the
        // announcement options.
        if (profileModel != null)
        {
            profileModel.setVocalNotifies(vocalNotifies);
            this.updateVoiceSummary();
        }
    }

    // imposta lista equipment in base a indici
    private void setGears(final ArrayList<Integer> selectedIndices)
    {
        // selectedIndices are row positions in EquipmentDialog's list. getEquipmentIdsAt maps them
        // to ids by position, so that list and the inherited settings object must list equipment
        // in the same order.
        if (profileModel != null)
        {
            profileModel.setEquipmentIds(settings.getEquipmentIdsAt(selectedIndices));
            this.updateGearsSummary();
        }
    }

    // ##############################################################################
    // ##############################################################################

    // dialog scelta distanza per notifiche vocali
    public static class EachDistanceDialog extends DialogFragment
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // Use the Builder class for convenient dialog construction
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // leggo intent per vedere se e' stata passata l'opzione precedentemente utilizzata
            int selected = -1;

            // Temporary preferences are created only to put the distance unit in the title, then
            // released once the title is built.
            AppPreferences appSettings = new AppPreferences(getActivity());
            appSettings.loadDistanceUnit();

            final Bundle args = getArguments();
            // -1 preselects no row when no selection was passed.
            if (args != null && args.containsKey("selection"))
                selected = args.getInt("selection");

            builder.setTitle(getString(R.string.pref_vocal_notify_each_distance) + " (" + appSettings.getDistanceUnitAbbreviation() + ")");

            appSettings.release();

            builder.setSingleChoiceItems(R.array.pref_vocal_notify_each_distance_options,
                selected,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        try
                        {
                            // Converts the tapped row into the stored distance value. The dialog
                            // has no OK button, so one tap both applies the choice and cancels the
                            // dialog.
                            final int selectedNotify = AppUtils.getVocalNotifyDistance(getContext(), which);
                            Log.d(TAG, "notifica basata su distanza scelta: " + which + " value: " + selectedNotify);

                            ProfileSettingsActivity pa = (ProfileSettingsActivity) getActivity();
                            pa.setEachDistance(selectedNotify);

                            EachDistanceDialog.this.getDialog().cancel();
                        }
                        catch (Exception ex)
                        {
                            Log.w(TAG, "impossibile gestire scelta notifica per distanza: " + ex.getMessage());
                        }
                    }
                }
            );
            builder.setNegativeButton(R.string.cancel, null);

            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    // dialog scelta intervallo di tempo per notifiche vocali
    public static class EachTimeDialog extends DialogFragment
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // Use the Builder class for convenient dialog construction
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // leggo intent per vedere se e' stata passata l'opzione precedentemente utilizzata
            int selected = -1;
            final Bundle args = getArguments();
            if (args != null && args.containsKey("selection"))
                selected = args.getInt("selection");

            builder.setTitle(getString(R.string.pref_vocal_notify_each_time));

            builder.setSingleChoiceItems(R.array.pref_vocal_notify_each_time_options,
                selected,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        try
                        {
                            // The tapped row is passed as-is to setEachTime, then the dialog is
                            // cancelled. No conversion happens here.
                            Log.d(TAG, "notifica basata su distanza scelta: " + which);

                            ProfileSettingsActivity pa = (ProfileSettingsActivity) getActivity();
                            pa.setEachTime(which);

                            EachTimeDialog.this.getDialog().cancel();
                        }
                        catch (Exception ex)
                        {
                            Log.w(TAG, "impossibile gestire scelta notifica per tempo: " + ex.getMessage());
                        }
                    }
                }
            );
            builder.setNegativeButton(R.string.cancel, null);

            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    // dialog scelta distanza personalizzata
    public static class CustomDistanceDialog extends DialogFragment
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // Stays 0 when no distance argument was passed, which leaves the text field empty.
            float runnerTargetDistance = 0;

            final Bundle args = getArguments();
            if (args != null)
            {
                if (args.containsKey("distance"))
                    runnerTargetDistance = args.getFloat("distance");
            }

            final AppPreferences appSettings = new AppPreferences(getActivity());
            appSettings.loadDistanceUnit();
            final int distanceUnit = appSettings.getDistanceUnit();
            appSettings.release();

            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.pref_vocal_notify_custom_distance);

            // Get the layout inflater
            final LayoutInflater inflater = getActivity().getLayoutInflater();

            // reperisco i campi e vi imposto i valori passati come parametri
            final View view = inflater.inflate(R.layout.dialog_distance, null);
            final EditText editTextTargetDistance = (EditText) view.findViewById(R.id.editTextDistance);
            final TextView distanceUnitView = (TextView) view.findViewById(R.id.textViewUnityDistance);

            // Unit 0 labels the field with the kilometre abbreviation. Any other unit gets the
            // mile abbreviation.
            if (distanceUnit == 0)
                distanceUnitView.setText(R.string.km_abbreviation);
            else
                distanceUnitView.setText(R.string.mi_abbreviation);

            // imposto valori passati come parametri
            if (runnerTargetDistance > 0)
                editTextTargetDistance.setText(String.valueOf(runnerTargetDistance));

            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            builder.setView(view);
            // aggiungo pulsanti
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(final DialogInterface dialog, final int id)
                {
                    try
                    {
                        // recupero distanza inserita
                        final Dialog f = CustomDistanceDialog.this.getDialog();
                        // Reads the field from the live dialog at click time, so the value typed
                        // by the user is used.
                        final EditText editTextTargetDistance = (EditText) f.findViewById(R.id.editTextDistance);
                        final float newDistance = AppUtils.parseFloatSafe(editTextTargetDistance.getText().toString());

                        Log.d(TAG, "distanza di notifica personalizzata: " + newDistance);
                        // Values below 0.2 are rejected with a toast and the model is unchanged.
                        // For example, "0.1" shows the error, while "0.2" or "5" reaches
                        // setCustomDistance.
                        if (newDistance >= 0.2f)
                        {
                            ProfileSettingsActivity pra = (ProfileSettingsActivity) CustomDistanceDialog.this.getActivity();
                            pra.setCustomDistance(newDistance);
                        }
                        else
                        {
                            AppUtils.showToast(f.getContext(), CustomDistanceDialog.this.getString(R.string.set_custom_notify_distance_error), Toast.LENGTH_LONG);
                        }
                    }
                    catch (final Exception ex)
                    {
                        Log.w(TAG, "eccezione impostazione distanza personalizzata: " + ex.getMessage());
                    }
                }
            });

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(final DialogInterface dialog, final int id)
                {
                    try
                    {
                        CustomDistanceDialog.this.getDialog().cancel();
                    }
                    catch(final Exception ex)
                    {
                        Log.w(TAG, "impossibile cancellare dialog: " + ex.getMessage());
                    }
                }
            });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    // dialog scelta peso
    public static class WeightDialog extends DialogFragment
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // Use the Builder class for convenient dialog construction
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final AppPreferences appSettings = new AppPreferences(getActivity());

            // leggo intent per vedere se e' stata passata l'opzione precedentemente utilizzata
            appSettings.loadWeightUnit();
            final int unitOfMeasure = appSettings.getWeightUnit();

            float runnerWeight = 0;
            final Bundle args = getArguments();
            if (args != null)
            {
                // getFloat returns 0 when the key is missing, so the dialog then opens at 0.0.
                runnerWeight = args.getFloat("weight");
            }

            final String[] unitsChoices = getResources().getStringArray(R.array.pref_unity_of_measure_weight_options);
            builder.setTitle(getString(R.string.pref_extra_weight) + " (" + appSettings.getWeightUnitName(unitsChoices).toLowerCase() + ")");

            // Get the layout inflater
            final LayoutInflater inflater = getActivity().getLayoutInflater();

            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            final View view = inflater.inflate(R.layout.dialog_weight, null);
            final NumberPicker numberPickerInt = (NumberPicker) view.findViewById(R.id.numberPickerIntegers);
            final NumberPicker numberPickerDec = (NumberPicker) view.findViewById(R.id.numberPickerDecimals);
            numberPickerDec.setMinValue(0);
            numberPickerDec.setMaxValue(9);

            int kg = 0;
            // Casting truncates toward zero, e.g. 12.3 becomes 12. The integer picker also uses
            // this value.
            int defaultKg = (int) runnerWeight;
            // Weight unit 0 allows 0 to 50 whole units, and any other unit allows 0 to 110. A
            // whole part outside the range leaves the integer picker at 0, while the decimal below
            // is still taken from the passed weight.
            if (unitOfMeasure == 0)
            {
                numberPickerInt.setMinValue(0);
                numberPickerInt.setMaxValue(50);
                if (defaultKg <= 50 && defaultKg >= 0)
                    kg = defaultKg;
            }
            else
            {
                numberPickerInt.setMinValue(0);
                numberPickerInt.setMaxValue(110);
                if (defaultKg <= 110 && defaultKg >= 0)
                    kg = defaultKg;
            }

            // imposto valori passati come parametri
            numberPickerInt.setValue(kg);

            numberPickerDec.setValue(0);

            // imposto parte decimale
            try
            {
                // Takes the fraction and rounds it to tenths. For 12.3, the remainder is about
                // 0.3, giving 3. For 12.96, the remainder rounds to 10, which is outside 1..9, so
                // the picker stays at 0 and the dialog shows 12.0.
                float baseWeight = runnerWeight - defaultKg;
                int dec = Math.round(baseWeight * 10);
                if (dec > 0 && dec <= 9)
                    numberPickerDec.setValue(dec);
            }
            catch (Exception ex)
            {
                Log.w(TAG, "eccezione impostazioni valori decimali peso: " + ex.getMessage());
                numberPickerDec.setValue(0);
            }

            // rilascio unita' di misura
            appSettings.release();

            // aggiungo pulsanti
            builder.setView(view).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(final DialogInterface dialog, final int id)
                {
                    try
                    {
                        final Dialog f = WeightDialog.this.getDialog();
                        final NumberPicker numberPickerInt = (NumberPicker) f.findViewById(R.id.numberPickerIntegers);
                        final NumberPicker numberPickerDec = (NumberPicker) f.findViewById(R.id.numberPickerDecimals);

                        // Recombines the two pickers, e.g. 12 and 3 give 12 + 0.3 = 12.3.
                        final float newExtraWeight = numberPickerInt.getValue() + (numberPickerDec.getValue() / 10f);

                        Log.d(TAG, "nuovo peso extra impostato: " + newExtraWeight);
                        final ProfileSettingsActivity pa = (ProfileSettingsActivity) WeightDialog.this.getActivity();
                        pa.setExtraWeight(newExtraWeight);
                    }
                    catch(final Exception ex)
                    {
                        Log.w(TAG, "eccezione gestione click su dialog peso: " + ex.getMessage());
                    }
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    try
                    {
                        WeightDialog.this.getDialog().cancel();
                    }
                    catch(final Exception ex)
                    {
                        Log.w(TAG, "impossibile cancellare dialog: " + ex.getMessage());
                    }
                }
            });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    // dialog scelta equipments
    public static class EquipmentDialog extends DialogFragment
    {
        /**
         * Positions of checked rows, rebuilt from the arguments each time the dialog is created
         * and then kept in step with every tap.
         */
        private ArrayList<Integer> selectedIndices;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // Use the Builder class for convenient dialog construction
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            selectedIndices = new ArrayList<>();

            // metto in una lista tutto l'equipment dell'app a disposizione
            final AppState appState = AppState.getInstance();
            final ArrayList<String> choices = new ArrayList<>();
            final ArrayList<Boolean> checkedItems = new ArrayList<>();
            // Works on a copy of the app's equipment list. The row order here is what setGears
            // maps back to ids.
            final ArrayList<Equipment> equipments = appState.copyEquipment();

            // recupero ID di equipment gia' selezionato se esistente
            ArrayList<Long> selectedEquipments = new ArrayList<>();

            final Bundle args = getArguments();
            if (args != null)
                selectedEquipments = (ArrayList<Long>) args.getSerializable("SelectedEquipments");

            // inietto nelle liste dati da visualizzare/selezionare
            int i = 0;
            for (Equipment equipment: equipments)
            {
                choices.add(equipment.getName());

                // controllo gli ID dell'equipment recuperato e dell'ID di equipment selezionato
                if (selectedEquipments != null && selectedEquipments.contains(equipment.getId()))
                {
                    selectedIndices.add(i);
                    checkedItems.add(true);
                }
                else
                    checkedItems.add(false);
                i++;
            }

            // setMultiChoiceItems needs a primitive boolean array, so the Boolean list is unboxed
            // here in row order.
            boolean defaultChecked[] = new boolean[checkedItems.size()];
            for (i = 0; i < checkedItems.size(); i++)
            {
                defaultChecked[i] = checkedItems.get(i);
            }

            builder.setTitle(R.string.equipment_dialog_title)
                .setMultiChoiceItems(choices.toArray(new CharSequence[choices.size()]),
                        defaultChecked,
                        new DialogInterface.OnMultiChoiceClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int i, boolean isChecked)
                            {
                                Log.d(TAG, "item position i: " + i + " checked: " + isChecked);
                                if (isChecked)
                                {
                                    // The contains check keeps each position at most once if the
                                    // same row reports checked twice.
                                    if (!selectedIndices.contains(i))
                                        selectedIndices.add(i);
                                }
                                else
                                {
                                    if (selectedIndices.contains(i))
                                        selectedIndices.remove((Integer) i);
                                }
                            }
                        }
                )
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Only the OK button passes the positions to the activity. Cancel discards
                        // all toggles made in the dialog.
                        Log.d(TAG, "equipment selezionati: " + selectedIndices.size());
                        final ProfileSettingsActivity pa = (ProfileSettingsActivity) getActivity();
                        pa.setGears(selectedIndices);
                    }
                })
                .setNegativeButton(R.string.cancel, null);
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    // dialog scelta notifiche vocali
    public static class VocalNotifyDialog extends DialogFragment
    {
        private ArrayList<Integer> selectedNotifies;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // Reset on each creation so the list always comes from the current arguments, or
            // starts empty when none were passed.
            selectedNotifies = null;

            // Use the Builder class for convenient dialog construction
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.pref_vocal_announcements);

            // leggo intent e recupero flag notifiche vocali da impostare
            final Bundle args = getArguments();
            if (args != null && args.containsKey("SelectedVocalNotifies"))
                selectedNotifies = args.getIntegerArrayList("SelectedVocalNotifies");

            if (selectedNotifies == null)
                selectedNotifies = new ArrayList<>();

            // recupero le stringhe ed i valori
            final String values[] = getResources().getStringArray(R.array.vocal_notify_options);
            final boolean settingsValues[] = new boolean[values.length];
            // Row i is checked when its position is one of the stored codes. For example, codes
            // [0, 3] check the first and fourth rows.
            for (int i = 0; i < values.length; i++)
                settingsValues[i] = selectedNotifies.contains(i);

            builder.setMultiChoiceItems(values, settingsValues, new DialogInterface.OnMultiChoiceClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int i, boolean isChecked)
                {
                    Log.d(TAG, "item position i: " + i + " checked: " + isChecked);
                    if (isChecked)
                    {
                        if (!selectedNotifies.contains(i))
                            selectedNotifies.add(i);
                    }
                    else
                    {
                        if (selectedNotifies.contains(i))
                            selectedNotifies.remove((Integer) i);
                    }
                }
            });
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    final ProfileSettingsActivity pa = (ProfileSettingsActivity) getActivity();
                    // Hands over the edited code list. Cancel leaves the model's announcements
                    // unchanged.
                    pa.setVocalNotifies(selectedNotifies);
                }
            });
            builder.setNegativeButton(R.string.cancel, null);

            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    // dialog scelta attivita
    public static class ActivityChoiceDialog extends DialogFragment
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // Use the Builder class for convenient dialog construction
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final Bundle args = getArguments();
            // Labels come from the activity in activityChoices order, so the tapped row maps to a
            // key in chooseActivity. setItems closes the dialog after a tap.
            if (args != null && args.containsKey("choices"))
            {
                builder.setTitle(R.string.choose_activity)
                        .setItems(args.getCharSequenceArray("choices"),
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(final DialogInterface dialog, int which)
                                    {
                                        try
                                        {
                                            Log.d(TAG, "activity scelta: " + which);

                                            ProfileSettingsActivity pa = (ProfileSettingsActivity) getActivity();
                                            pa.chooseActivity(which);
                                        }
                                        catch (Exception ex)
                                        {
                                            Log.w(TAG, "impossibile gestire scelta attivita': " + ex.getMessage());
                                        }
                                    }
                                }
                );
            }
            else
            {
                Log.w(TAG, "attivita' da scegliere non passate");
                // Without arguments, the raw activity labels are shown with no listener, so a tap
                // only closes the dialog and the model is unchanged.
                builder.setTitle(R.string.choose_activity).setItems(R.array.activities_options, null);
            }
            return builder.create();
        }
    }

    // ##############################################################################
    // ##############################################################################

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        Log.d(TAG, "creo loader id: " + id);

        // Queries SETTINGS_PROFILES_URI for the row whose _id equals elementId, returning the
        // PROJECTION columns. The id is a long appended to the selection, and no selection
        // arguments or sort order are given.
        CursorLoader loader = new CursorLoader(getApplicationContext(), RunGpsContentProvider.SETTINGS_PROFILES_URI, PROJECTION, "_id=" + elementId, null, null);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        int id = loader.getId();
        Log.d(TAG, "loader finished, id: " + id);
        try
        {
            // Builds the model from the first row and redraws. An exception here drops any model
            // so the check below closes the screen.
            this.loadFromCursor(id, data);
        }
        catch (Exception ex)
        {
            Log.w(TAG, "eccezione async query completed: " + ex.getMessage());

            // resetto profile model per far finire la activity
            profileModel = null;
        }

        // se ho rilevato un errore chiudo la view corrente
        if (profileModel == null)
        {
            Log.w(TAG, "impossibile ricavare profile settings model, termino activity");
            finish();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // No cursor is kept after loadFromCursor, so there is nothing to release here.
        Log.d(TAG, "loader reset! id: " + loader.getId());
    }

    /**
     * Reads the first row by column position in PROJECTION order: 0 is _id, 1 activity, 2 mode and
     * 3 the settings JSON. A null or empty cursor leaves the model unchanged, null on the first
     * load, so onLoadFinished finishes the activity.
     */
    private void loadFromCursor(int token, Cursor cursor)
    {
        Log.d(TAG, "async query completed, token: " + token);
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                long id = cursor.getLong(0);
                int activity = cursor.getInt(1);
                int mode = cursor.getInt(2);
                String settings = cursor.getString(3);
                this.profileModel = new ProfileSettings(activity, mode, id, settings);

                // aggiorno l'interfaccia grafica
                this.refreshViews();
            }
        }
    }

    // ##############################################################################
    // ##############################################################################

    // receiver per intercettare intent relativi a Task in esecuzione
    private class TaskResultReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Results are ignored until a model exists, for example while the profile is still
            // loading.
            if (profileModel == null)
            {
                Log.w(TAG, "profile settings models null, ignoro task result receiver");
                return;
            }
            if (action.equals("it.brivira.rungpstracker.NotifySettingsProfileSavedIntent"))
            {
                // A missing Result extra defaults to 0 and is treated as failure. A missing Id
                // defaults to -1, which matches a new profile opened without the ElementId extra.
                int result = intent.getIntExtra("Result", 0);
                boolean isDeleted = intent.getBooleanExtra("IsDeleted", false);
                long id = intent.getLongExtra("Id", -1);

                // intercetto solo intent relativi al profilo aperto
                if (id == ProfileSettingsActivity.this.elementId)
                {
                    Log.d(TAG, "notifica esecuzione task, result: " + result + " isDeletion?" + isDeleted);
                    // Success shows a short toast for save or delete and finishes. Failure shows a
                    // long toast and keeps the activity open, so the user can try again.
                    if (result > 0)
                    {
                        // salvataggio effettuato, chiudo activity
                        if (isDeleted)
                            AppUtils.showToast(context, getString(R.string.settings_profile_delete_ok), Toast.LENGTH_SHORT);
                        else
                            AppUtils.showToast(context, getString(R.string.settings_profile_save_ok), Toast.LENGTH_SHORT);
                        ProfileSettingsActivity.this.finish();
                    }
                    else
                    {
                        // errore esecuzione task
                        if (isDeleted)
                            AppUtils.showToast(context, getString(R.string.settings_profile_delete_ko), Toast.LENGTH_LONG);
                        else
                            AppUtils.showToast(context, getString(R.string.settings_profile_save_ko), Toast.LENGTH_LONG);
                    }
                }
                else
                    Log.w(TAG, "ignoro aggiornamento per profilo impostazioni con id non riconosciuto: " + id + " id valido: " + ProfileSettingsActivity.this.elementId);

                // Runs for every broadcast with this action that arrives while a model exists,
                // whether or not its id matches the open profile.
                TaskIntentService.startSendWearSettings(context, 5);
            }
        }
    }
}
