/*
 * Drives the app's settings screens under Robolectric the way a user would, then checks that each
 * choice reaches the place that uses it. The checks cover the distance unit in the journal and run
 * panel, weight and age, heart-rate zones in the provider, run screen fields in the stored JSON,
 * settings profiles, the voice coach distance, and the name and photo shown in the drawer. Clicks
 * go through the real views, and dialogs are found by their fragment tags. Queued background work
 * is replayed by hand through TaskIntentService, and the main looper is drained after each step so
 * that posted work and fragment commits take effect. Before each test, setUp empties the
 * extra-settings and profile tables and the work queue, so stored rows and toasts come only from
 * that test.
 */
package it.brivira.rungpstracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.preference.EditTextPreference;
import android.widget.Spinner;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;

import it.brivira.rungpstracker.model.RecordManager;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;

import it.brivira.rungpstracker.model2.AppPreferences;
import it.brivira.rungpstracker.model2.ExtraSettings;
import it.brivira.rungpstracker.model3.RunDataPanel;
import it.brivira.rungpstracker.utils.AppUtils;

/** Settings, profile, heart-rate zones, run screen fields and settings profiles. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {


    /**
     * Application context shared by every test and helper, used to build intents, read strings and
     * query the content provider.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test so that state left in the provider tables or in the static work queue
     * by an earlier test cannot change counts or results.
     */
    @Before
    public void setUp() {
        // the screens bind the run service; these settings jobs do not need it
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(ctx, RunGpsService.class));
        // the provider's tables outlive a test
        ctx.getContentResolver().delete(RunGpsContentProvider.EXTRA_SETTINGS_URI, null, null);
        // The profile list test later expects exactly one row, and the second save in the rules
        // test must be the one that is refused, so both rely on this table being empty.
        ctx.getContentResolver().delete(RunGpsContentProvider.SETTINGS_PROFILES_URI, null, null);
        // A static list outlives each test, so without clearing it runWork would replay work
        // queued by an earlier test.
        QueuedTaskWork.work.clear();
    }

    @Test
    public void settingsReachRunScreenZonesAndProfiles() throws Exception {
        ActivityController<SettingsActivity> sc = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(ctx, SettingsActivity.class)).setup();
        SettingsActivity settings = sc.get();
        // The preference fragment is looked up by the tag SettingsActivity gives it; next() uses
        // the same lookup.
        PreferenceFragmentCompat f = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentByTag("settingsFragment");

        // units to miles
        ((ListPreference) f.findPreference("pref_unity_of_measure_distance")).setValue("1");
        assertEquals("Miles", f.findPreference("pref_unity_of_measure_distance").getSummary());
        // a stored 5 km activity, opened as the journal opens it, shows in miles
        ContentValues run5k = new ContentValues();
        run5k.put("type", 1);
        run5k.put("start_datetime", System.currentTimeMillis());
        run5k.put("start_monotonic_time", 0);
        run5k.put("duration", 1800000);
        run5k.put("calories", 300);
        run5k.put("is_ended", 1);
        run5k.put("distance", 5000);
        // The row id parsed from the inserted URI is passed as "ElementId" so the journal screen
        // opens this stored activity.
        long stored = ContentUris.parseId(ctx.getContentResolver().insert(RunGpsContentProvider.ACTIVITIES_URI, run5k));
        AddWorkoutActivity journal = Robolectric.buildActivity(AddWorkoutActivity.class,
                new Intent(ctx, AddWorkoutActivity.class).putExtra("ElementId", stored)).setup().get();
        TextView distance = journal.findViewById(R.id.textViewActivityDistance);
        // The distance text appears only after the activity has loaded, so the loop sleeps and
        // drains the main looper up to 50 times, about one second, before asserting.
        for (int i = 0; i < 50 && !distance.getText().toString().endsWith("mi"); i++) {
            Thread.sleep(20);
            idle();
        }
        // 5000 m / 1609.344 is about 3.107 miles, which shows with two decimals as 3.11.
        assertEquals("3.11 mi", distance.getText().toString());

        AppPreferences prefs = new AppPreferences(ctx);
        // a weight stored with two decimals, as an import writes it, opens the dialog at 72.2
        prefs.setWeight("72.25");
        f.findPreference("pref_personal_weight").performClick();
        AlertDialog imported = dialog(settings, ctx.getString(R.string.pref_personal_weight));
        // 72.25 splits into 72 on the integer picker and 2 on the decimal picker, so the dialog
        // opens at 72.2 and the second decimal does not show.
        assertEquals(72, ((NumberPicker) imported.findViewById(R.id.numberPickerIntegers)).getValue());
        assertEquals(2, ((NumberPicker) imported.findViewById(R.id.numberPickerDecimals)).getValue());
        imported.dismiss();
        // a stored weight of 0 or empty is refused: the dialog opens at the 80 kg default
        for (String refused : new String[] {"0", ""}) {
            prefs.setWeight(refused);
            f.findPreference("pref_personal_weight").performClick();
            AlertDialog weight = dialog(settings, ctx.getString(R.string.pref_personal_weight));
            assertEquals(80, ((NumberPicker) weight.findViewById(R.id.numberPickerIntegers)).getValue());
            weight.dismiss();
        }
        // weight 70 kg through its dialog
        f.findPreference("pref_personal_weight").performClick();
        AlertDialog weight = dialog(settings, ctx.getString(R.string.pref_personal_weight));
        NumberPicker kg = weight.findViewById(R.id.numberPickerIntegers);
        kg.setValue(70);
        weight.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The summary shows the chosen value as a whole number of kilograms because only the
        // integer picker was changed.
        assertEquals("70 Kg", f.findPreference("pref_personal_weight").getSummary());

        // birth date 30 years ago: age 30, zones set from it (max 208 - 0.7 * 30 = 187)
        f.findPreference("pref_personal_age").performClick();
        // The age preference opens a plain DatePickerDialog, not a tagged fragment, so it is taken
        // as the most recent dialog shown.
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar birth = Calendar.getInstance();
        birth.add(Calendar.YEAR, -30);
        // Going back ten more days keeps this year's birthday already past, so the computed age is
        // exactly 30 on any run date.
        birth.add(Calendar.DAY_OF_MONTH, -10);
        date.updateDate(birth.get(Calendar.YEAR), birth.get(Calendar.MONTH), birth.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // prefs was created before the date was saved, so the age is reloaded before it is read.
        prefs.loadPersonalAge();
        assertEquals(30, prefs.getAgeYears());
        // 90 % of 187 is 168.3, which the stored anaerobic limit holds as 168.
        assertEquals(168, storedZones().getAnaerobicMax());

        // heart-rate zones from a maximum of 190: 60/70/80/90 %, the red line first
        HeartRateZonesActivity zones = Robolectric.buildActivity(HeartRateZonesActivity.class,
                next(settings, "pref_heart_rate_zones")).setup().get();
        // An empty value for the first zone is rejected with the invalid-value toast. The dialog
        // tags "1" to "4" name the zones from fat burning up to the red line.
        enterZone(zones, R.id.textViewFatBurning, "1", "");
        assertEquals(ctx.getString(R.string.heart_rate_zone_value_invalid), ShadowToast.getTextOfLatestToast());
        enterZone(zones, R.id.textViewRedLine, "4", "171");
        enterZone(zones, R.id.textViewAnaerobic, "3", "152");
        enterZone(zones, R.id.textViewAerobic, "2", "133");
        enterZone(zones, R.id.textViewFatBurning, "1", "114");
        ExtraSettings hr = storedZones();
        // 171, the red line entered, is 90 % of 190, and 114, 133 and 152 are its 60, 70 and 80 %,
        // matching the stored maximum and limits below.
        assertEquals(190, hr.getEstimatedMaxHeartRate());
        assertEquals(114, hr.getHeartRateEasyMax());
        assertEquals(133, hr.getFatBurningMax());
        assertEquals(152, hr.getAerobicMax());
        assertEquals(ctx.getString(R.string.heart_rate_zone_red_line, "171"),
                ((TextView) zones.findViewById(R.id.textViewRedLine)).getText().toString());

        // three fields for the outdoor run screen
        ActivityController<CustomizeRunParametersActivity> rc = Robolectric.buildActivity(
                CustomizeRunParametersActivity.class, next(settings, "pref_activity_parameters")).setup();
        pickField(rc.get(), R.id.linearLayoutRow1Pos1, 1);  // distance
        pickField(rc.get(), R.id.linearLayoutRow2Pos1, 0);  // time
        pickField(rc.get(), R.id.linearLayoutRow2Pos2, 6);  // average pace
        // The screen goes through its teardown before the stored fields are read back.
        rc.pause().stop().destroy();
        // Both values are reloaded because prefs was loaded before the unit and the fields were
        // changed.
        prefs.loadDistanceUnit();
        prefs.loadActivityParameters();
        JSONObject fields = new JSONObject(prefs.getActivityParameters());
        assertEquals("Distance", fields.getString("Row1Pos1"));
        assertEquals("Time", fields.getString("Row2Pos1"));
        assertEquals("AveragePace", fields.getString("Row2Pos2"));
        // the run screen's panel, built from the same settings, shows a 5 km distance in miles
        LinearLayout run = (LinearLayout) View.inflate(settings, R.layout.activity_customize_run_parameters_layout, null)
                .findViewById(R.id.linearLayoutRun);
        // The panel gets the same unit and field JSON the settings stored, so its labels and
        // values follow the miles choice and the chosen cells.
        RunDataPanel panel = new RunDataPanel(run, prefs.getDistanceUnit(), settings, prefs.getActivityParameters());
        panel.setDistance(5000);
        // The expected text is formatted with the default locale, so its decimal separator matches
        // the panel's own formatting in any locale.
        assertEquals(String.format("%.2f", 3.11) + " mi", ((TextView) run.findViewById(R.id.textViewRow1Pos1)).getText().toString());
        assertEquals(ctx.getString(R.string.activity_average_rate_mi),
                ((TextView) run.findViewById(R.id.textViewRow2Pos2Label)).getText().toString());

        // save a settings profile for running and load it back from the list
        SettingsProfileListActivity list = Robolectric.buildActivity(SettingsProfileListActivity.class,
                next(settings, "pref_profiles_settings")).setup().get();
        // The add button starts ProfileSettingsActivity; the intent it started is built into a
        // real activity just below.
        list.onAddProfileClicked(null);
        ActivityController<ProfileSettingsActivity> pc = Robolectric.buildActivity(ProfileSettingsActivity.class,
                shadowOf(list).getNextStartedActivity()).setup();
        ProfileSettingsActivity profile = pc.get();
        ((View) profile.findViewById(R.id.textViewChosenActivity).getParent()).performClick();
        idle();
        pickItem(dialog(profile, ctx.getString(R.string.choose_activity)), 2);  // "any" first: 2 is running
        // Only the work queued by this save is left in the queue, so runWork replays just the
        // save.
        QueuedTaskWork.work.clear();
        profile.onSaveClicked(null);
        runWork();
        // A finishing screen means the save was accepted; a refused save leaves it open, as the
        // rules test shows.
        assertTrue(profile.isFinishing());

        ActivityController<SettingsProfileListActivity> lc = Robolectric.buildActivity(
                SettingsProfileListActivity.class, next(settings, "pref_profiles_settings")).setup();
        ListView rows = lc.get().findViewById(R.id.listview);
        // The profile rows load in the background, so the list is polled before its single row is
        // counted and clicked.
        waitFor(rows);
        assertEquals(1, rows.getAdapter().getCount());
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, rows.getAdapter().getItemId(0));
        ProfileSettingsActivity loaded = Robolectric.buildActivity(ProfileSettingsActivity.class,
                shadowOf(lc.get()).getNextStartedActivity()).setup().get();
        TextView chosen = loaded.findViewById(R.id.textViewChosenActivity);
        // The loaded profile fills in its activity name after an asynchronous load, so the text is
        // polled until it is not empty.
        for (int i = 0; i < 50 && chosen.getText().length() == 0; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals("Running", chosen.getText().toString());
    }

    @Test
    public void zoneLimitsUnitSummariesAndProfileRules() {
        // zone limits: 60/70/80/90 % of the maximum, which past 40 years is 208 - 0.5 * age
        AppUtils.resetHeartRateZones(50, ctx);
        ExtraSettings hr = storedZones();
        assertEquals("[109, 128, 146, 164]", java.util.Arrays.toString(new int[] {hr.getHeartRateEasyMax(),
                hr.getFatBurningMax(), hr.getAerobicMax(), hr.getAnaerobicMax()}));

        // voice coach summaries follow the distance unit; distances under 0.2 are refused
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(ctx, SettingsActivity.class)).setup().get();
        PreferenceFragmentCompat f = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentByTag("settingsFragment");
        ((ListPreference) f.findPreference("pref_unity_of_measure_distance")).setValue("1");
        VocalTrainerPreferenceActivity voice = Robolectric.buildActivity(VocalTrainerPreferenceActivity.class,
                next(settings, "pref_vocal_trainer_settings")).setup().get();
        PreferenceFragmentCompat vf = (PreferenceFragmentCompat) voice.getSupportFragmentManager().getFragments().get(0);
        // 0.1 is under the 0.2 floor and shows the error toast. 2.5 is accepted, and because the
        // error toast is still the latest afterwards, an accepted value shows no toast of its own.
        for (String typed : new String[] {"0.1", "2.5"}) {
            vf.findPreference("pref_vocal_notify_custom_distance").performClick();
            AlertDialog d = dialog(voice, ctx.getString(R.string.pref_vocal_notify_custom_distance));
            ((EditText) d.findViewById(R.id.editTextDistance)).setText(typed);
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        assertEquals(ctx.getString(R.string.set_custom_notify_distance_error), ShadowToast.getTextOfLatestToast());
        // The summary says "mi" because the distance unit was set to miles just above.
        assertEquals("2.5 mi", vf.findPreference("pref_vocal_notify_custom_distance").getSummary());

        // profiles: a second "any activity" outdoor profile is refused and its screen stays open
        for (int i = 0; i < 2; i++) {
            ProfileSettingsActivity p = Robolectric.buildActivity(ProfileSettingsActivity.class,
                    new Intent(ctx, ProfileSettingsActivity.class)).setup().get();
            QueuedTaskWork.work.clear();
            p.onSaveClicked(null);
            runWork();
            assertEquals(i == 0, p.isFinishing());
        }
        assertEquals(ctx.getString(R.string.settings_profile_save_ko), ShadowToast.getTextOfLatestToast());
    }

    /** The name and photo set in the settings show in the drawer after a restart. */
    @Test
    public void drawerKeepsNameAndPhotoAfterRestart() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(ctx, SettingsActivity.class)).setup().get();
        PreferenceFragmentCompat f = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentByTag("settingsFragment");
        ((EditTextPreference) f.findPreference("pref_personal_name")).setText("Mario Rossi");
        // A 20 by 20 PNG is written so the drawer image can later be recognised by its width of
        // 20.
        File png = new File(ctx.getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        UserPhotoActivity photo = Robolectric.buildActivity(UserPhotoActivity.class,
                next(settings, "pref_user_profile_photo")).setup().get();
        ((Spinner) photo.findViewById(R.id.add_media_spinner)).setSelection(1);  // gallery
        photo.findViewById(R.id.image_add).performClick();
        shadowOf(photo).receiveResult(shadowOf(photo).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(png)));

        // a new process: the app's singletons are gone
        FreshAppState.clear(AppState.class, RecordManager.class);
        MainActivity main = StartJobTest.startApp();
        CircleImageView image = main.findViewById(R.id.profile_image);
        // The drawer photo is decoded asynchronously, so the loop waits until the drawable's
        // bitmap has the PNG's width.
        for (int i = 0; i < 50 && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() != 20; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals("Mario Rossi", ((TextView) main.findViewById(R.id.textViewUserText)).getText().toString());
        assertEquals(20, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    /**
     * Runs every task queued on the main looper. Clicks, dialog fragment commits and background
     * results posted back to the UI take effect only after this.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * DialogFragment.show commits asynchronously, so the looper is drained before the tag lookup.
     * The assertion names the tag when no dialog was shown.
     */
    private static AlertDialog dialog(AppCompatActivity a, String tag) {
        idle();
        DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, d);
        return (AlertDialog) d.getDialog();
    }

    /**
     * Clicks the list row at the given position, passing the position as its id, then drains the
     * looper so the dialog's choice is applied.
     */
    private static void pickItem(AlertDialog d, int position) {
        ListView lv = d.getListView();
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
        idle();
    }

    /**
     * Clicks the preference with this key and returns the intent it started, so the caller can
     * build the target screen as the settings would open it.
     */
    private Intent next(SettingsActivity settings, String key) {
        PreferenceFragmentCompat f = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentByTag("settingsFragment");
        f.findPreference(key).performClick();
        return shadowOf(settings).getNextStartedActivity();
    }

    /**
     * Opens a zone's dialog by clicking its label, enters the value and presses OK. The tag
     * identifies which zone dialog to look up.
     */
    private void enterZone(HeartRateZonesActivity a, int label, String tag, String value) {
        a.findViewById(label).performClick();
        AlertDialog d = dialog(a, tag);
        ((EditText) d.findViewById(R.id.editTextHeartZone)).setText(value);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Opens the parameter picker for one cell of the run screen and chooses the field at the given
     * list position.
     */
    private void pickField(CustomizeRunParametersActivity a, int cell, int field) {
        a.findViewById(cell).performClick();
        pickItem(dialog(a, ctx.getString(R.string.pick_parameter)), field);
    }

    /**
     * Reads the "settings" column of the first extra-settings row and parses it. The assertion
     * fails the test when the zones were never stored, and the cursor is closed by
     * try-with-resources.
     */
    private ExtraSettings storedZones() {
        try (Cursor c = ctx.getContentResolver().query(RunGpsContentProvider.EXTRA_SETTINGS_URI,
                new String[] {"settings"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            return new ExtraSettings(c.getString(0));
        }
    }

    private void runWork() {
        TaskIntentService service = Robolectric.setupService(TaskIntentService.class);
        // Iterates over a copy of the queue, so work queued while a task is handled is not run in
        // this pass and does not change the loop.
        for (Intent w : new ArrayList<>(QueuedTaskWork.work)) {
            service.onHandleWork(w);
        }
        idle();
    }

    /**
     * Polls up to 50 times, about one second, and returns quietly if the list is still empty,
     * leaving the caller's count assertion to report the failure.
     */
    private static void waitFor(ListView rows) throws InterruptedException {
        for (int i = 0; i < 50 && (rows.getAdapter().getCount() == 0); i++) {
            Thread.sleep(20);
            idle();
        }
    }
}
