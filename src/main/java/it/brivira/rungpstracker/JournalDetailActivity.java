/*
 * The journal detail screen, named by JournalFragment, ExecutedPeriodAdapter and RunGpsService,
 * which open it with the "ElementId" of a stored activity; no file held it. Written from those
 * callers and from what waits for it: it shows the activity with its note and photo (the photo
 * opens ActivityDisplayImage), opens AnalyzeWorkoutActivity with the extras that screen reads,
 * AddWorkoutActivity in edit mode, ShareActivity, exports GPX and TCX files through
 * TaskIntentService (telling the file's path by toast), and deletes through
 * TaskIntentService.startDeleteActivity, closing on NotifyActivityDeletedIntent. Opened by the
 * journal in selection mode ("is_comparison_select"), it hands the id back with RESULT_OK.
 */
package it.brivira.rungpstracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import it.brivira.rungpstracker.model.TrackerUtils;
import it.brivira.rungpstracker.model2.ActivityRecord;
import it.brivira.rungpstracker.model2.AppPreferences;
import it.brivira.rungpstracker.model2.Equipment;
import it.brivira.rungpstracker.model2.WorkoutActivity;
import it.brivira.rungpstracker.utils.AppUtils;

import org.json.JSONArray;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class JournalDetailActivity extends BaseRunGpsActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = JournalDetailActivity.class.getSimpleName();

    private long activityId;
    private WorkoutActivity workout;
    private String sessionName;
    private String sessionDetails;
    private boolean isIndoor;

    private final BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getLongExtra("Id", -1L) != activityId)
                return;
            if (intent.getIntExtra("Result", 0) > 0) {
                AppUtils.showToast(context, getString(R.string.activity_deleted), Toast.LENGTH_SHORT);
                finish();
            } else
                AppUtils.showToast(context, getString(R.string.generic_delete_error), Toast.LENGTH_LONG);
        }
    };

    // The result of a GPX or TCX export of this activity: the file's path, or the failure.
    private final BroadcastReceiver exportReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getLongExtra("Id", -1L) != activityId)
                return;
            if (intent.getBooleanExtra("Result", false))
                AppUtils.showToast(context, getString(R.string.export_ok, intent.getStringExtra("FilePath")), Toast.LENGTH_LONG);
            else
                AppUtils.showToast(context, getString(R.string.export_error), Toast.LENGTH_LONG);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_journal_detail);

        configureAds();

        activityId = getIntent().getLongExtra("ElementId", -1L);
        if (activityId <= 0) {
            Log.w(TAG, "activityId non valido, termino");
            finish();
            return;
        }

        // In selection mode the button confirms this workout as the one to compare with.
        View selectButton = findViewById(R.id.buttonSelect);
        if (getIntent().getBooleanExtra("is_comparison_select", false)) {
            selectButton.setVisibility(View.VISIBLE);
            selectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(RESULT_OK, new Intent().putExtra("ElementId", activityId));
                    finish();
                }
            });
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(deleteReceiver,
                new IntentFilter("it.brivira.rungpstracker.NotifyActivityDeletedIntent"));
        IntentFilter exportFilter = new IntentFilter("it.brivira.rungpstracker.NotifyGpxExport");
        exportFilter.addAction("it.brivira.rungpstracker.NotifyTcxExport");
        LocalBroadcastManager.getInstance(this).registerReceiver(exportReceiver, exportFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on each return, so an edit made in AddWorkoutActivity shows up.
        getSupportLoaderManager().restartLoader(1, null, this);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(deleteReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(exportReceiver);
        super.onDestroy();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = {"_id", "type", "start_datetime", "start_monotonic_time", "duration", "calories",
                "extra_datas", "distance", "steps", "training_session_name", "training_session_details",
                "executed_training_id", "is_indoor"};
        return new CursorLoader(getApplicationContext(), RunGpsContentProvider.ACTIVITIES_URI, projection,
                "_id=?", new String[]{String.valueOf(activityId)}, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        if (c == null || !c.moveToFirst()) {
            Log.w(TAG, "activity non trovata: " + activityId);
            finish();
            return;
        }
        workout = new WorkoutActivity();
        workout.setActivityId(c.getLong(0));
        workout.setActivityType(c.getInt(1));
        workout.setStartDateTime(c.getLong(2));
        workout.setStartMonotonicTime(c.getLong(3));
        workout.setDuration(c.getLong(4));
        workout.setCalories((double) c.getInt(5));
        workout.setExtraData(new ActivityRecord(c.getString(6)));
        workout.setDistance((float) c.getDouble(7));
        workout.setSteps(c.isNull(8) ? 0 : c.getInt(8));
        sessionName = c.getString(9);
        sessionDetails = c.getString(10);
        workout.setExecutedTrainingId(c.isNull(11) ? -1L : c.getLong(11));
        isIndoor = !c.isNull(12) && c.getInt(12) != 0;
        showWorkout();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    private void showWorkout() {
        String[] names = getResources().getStringArray(R.array.activities_options);
        int index = TrackerUtils.indexOfActivityOption(getResources().getStringArray(R.array.activities_values),
                String.valueOf(workout.getActivityType()));
        ((TextView) findViewById(R.id.textViewActivity)).setText(index >= 0 && index < names.length ? names[index] : "");
        ((TextView) findViewById(R.id.textViewDate)).setText(AppUtils.formatDate(this, workout.getStartDateTime().getTime())
                + " " + TrackerUtils.formatTime(this, workout.getStartDateTime().getTime()));
        ((TextView) findViewById(R.id.textViewDuration)).setText(TrackerUtils.formatDuration(workout.getDuration()));

        AppPreferences prefs = new AppPreferences(this);
        prefs.loadDistanceUnit();
        int unitMode = prefs.getDistanceUnit();
        prefs.release();
        String distance = unitMode == 0
                ? TrackerUtils.formatDecimal(workout.getDistance() / 1000, false) + " " + getString(R.string.km_abbreviation)
                : TrackerUtils.formatDecimal(TrackerUtils.metersToMiles(workout.getDistance()), false) + " " + getString(R.string.mi_abbreviation);
        ((TextView) findViewById(R.id.textViewDistance)).setText(distance);
        ((TextView) findViewById(R.id.textViewCalories)).setText(workout.getCalories() > 0
                ? String.valueOf((int) workout.getCalories()) : "--");

        ActivityRecord record = workout.getExtraData();
        ((TextView) findViewById(R.id.textViewNotes)).setText(record.getNotes());

        // The first photo of the activity; a tap shows it full screen.
        ImageView photo = (ImageView) findViewById(R.id.imageViewPhoto);
        if (record.getImagePaths() != null && !record.getImagePaths().isEmpty()) {
            final String imagePath = record.getImagePaths().get(0);
            photo.setImageBitmap(AppUtils.decodeSampledImage(imagePath, 400, 400));
            photo.setVisibility(View.VISIBLE);
            photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(JournalDetailActivity.this, ActivityDisplayImage.class).putExtra("ImagePath", imagePath));
                }
            });
        } else
            photo.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_journal_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (workout == null)
            return super.onOptionsItemSelected(item);
        if (id == R.id.action_analyze) {
            // The extras AnalyzeWorkoutActivity reads: "type" is the indoor flag, "IndoorType" the activity.
            Intent intent = new Intent(this, AnalyzeWorkoutActivity.class);
            intent.putExtra("ElementId", activityId);
            intent.putExtra("max_speed", workout.getExtraData().getMaxSpeed());
            if (!TextUtils.isEmpty(sessionName))
                intent.putExtra("Name", sessionName);
            if (!TextUtils.isEmpty(sessionDetails))
                intent.putExtra("Details", sessionDetails);
            intent.putExtra("type", isIndoor ? 1 : 0);
            intent.putExtra("IndoorType", workout.getActivityType());
            startActivity(intent);
            return true;
        } else if (id == R.id.action_edit) {
            startActivity(new Intent(this, AddWorkoutActivity.class).putExtra("ElementId", activityId).putExtra("ActivityEditMode", true));
            return true;
        } else if (id == R.id.action_share) {
            startActivity(new Intent(this, ShareActivity.class).putExtra("ElementId", activityId));
            return true;
        } else if (id == R.id.action_export_gpx || id == R.id.action_export_tcx) {
            // The file is named after the start time, as the uploads name theirs.
            String fileName = new SimpleDateFormat("yyyy_MM_dd'T'HH_mm_ss", Locale.US).format(workout.getStartDateTime());
            if (id == R.id.action_export_gpx)
                TaskIntentService.startGpxExport(this, fileName, activityId, true);
            else
                TaskIntentService.startTcxExport(this, fileName, activityId, true);
            return true;
        } else if (id == R.id.action_delete) {
            new AlertDialog.Builder(this).setTitle(R.string.confirmation_required)
                    .setMessage(R.string.confirm_activity_deletion)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteWorkout();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null).show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // The activity's distance is taken off the equipment it used.
    private void deleteWorkout() {
        JSONArray equipmentIds = new JSONArray();
        for (Equipment e : workout.getExtraData().getEquipments())
            equipmentIds.put(e.getId());
        TaskIntentService.startDeleteActivity(this, workout, equipmentIds);
    }
}
