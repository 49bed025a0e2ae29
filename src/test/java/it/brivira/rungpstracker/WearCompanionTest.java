/*
 * Robolectric tests of the watch link. Data events and messages built here by hand go to
 * DataLayerListenerService, which stores workouts through the content provider and answers with
 * data items; sentItem() reads those back from the Wearable data client. sendWorkout() packs a
 * workout and its positions as JSON, deflate-compressed, in an asset of a DataMap, and the stored
 * rows show the listener unpacks that form. Before each test the wear preference is switched on
 * and a fresh listener is created.
 */
package it.brivira.rungpstracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.zip.DeflaterOutputStream;

import it.brivira.rungpstracker.model2.WorkoutActivity;

/** Workouts come in from the watch and the app's settings go out to it. */
@RunWith(RobolectricTestRunner.class)
public class WearCompanionTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private DataLayerListenerService listener;

    @Before
    public void wearEnabled() {
        // commit() writes the preference synchronously, so the listener sees it at once.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_android_wear_enabled", true).commit();
        // create() runs onCreate before any event is delivered.
        listener = Robolectric.buildService(DataLayerListenerService.class).create().get();
    }

    @Test
    public void aWorkoutFromTheWatchIsStoredAndAcknowledged() throws Exception {
        // 77 is the workout's id on the watch; the start time is the key the stored rows are
        // looked up by.
        sendWorkout(77, 1700000000000L);

        Cursor activities = storedWorkouts(1700000000000L);
        assertTrue(activities.moveToFirst());
        // The stored distance is the 1500 that was sent.
        assertEquals(1500f, activities.getFloat(1), 0.01f);
        Cursor positions = app.getContentResolver().query(RunGpsContentProvider.POSITIONS_URI,
                new String[]{"_id"}, "activity_id = ?", new String[]{activities.getString(0)}, null);
        // Both sent points are stored under the new workout's id.
        assertEquals(2, positions.getCount());
        positions.close();
        activities.close();
        // The reply names the watch's own workout id, 77.
        assertEquals(77, sentItem("/myrunningapp/response_sync_activity").getLong("sync_activity_id"));
    }

    @Test
    public void importRules() throws Exception {
        // A workout the watch sends again is kept once, and acknowledged again.
        sendWorkout(78, 1700000100000L);
        // Same start time, new watch id: only one row is kept, and the reply carries the later id,
        // 79.
        sendWorkout(79, 1700000100000L);
        assertEquals(1, workoutsStarting(1700000100000L));
        assertEquals(79, sentItem("/myrunningapp/response_sync_activity").getLong("sync_activity_id"));

        // With the wear setting off nothing from the watch is taken.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_android_wear_enabled", false).commit();
        // With the preference off, the workout is not stored.
        sendWorkout(80, 1700000200000L);
        assertEquals(0, workoutsStarting(1700000200000L));
    }

    @Test
    public void theWatchsSyncRequestSendsTheAppSettings() throws Exception {
        // The queue is static, so it is emptied to make the settings work the first item.
        QueuedTaskWork.work.clear();
        listener.onMessageReceived(new MessageEvent() {
            public String getPath() { return "/myrunningapp/request_sync_settings"; }
            public byte[] getData() { return new byte[0]; }
            public String getSourceNodeId() { return "watch"; }
        });
        // The work it queues, as the job scheduler hands it to TaskIntentService.
        Robolectric.buildService(TaskIntentService.class).create().get().onHandleWork(QueuedTaskWork.work.get(0));

        // The sent settings carry the wear preference as currently stored, true.
        JSONObject settings = new JSONObject(sentItem("/myrunningapp/settings").getString("settings_data"));
        assertTrue(settings.getBoolean("pref_android_wear_enabled"));
        // sync_done is only checked to be positive.
        assertTrue(sentItem("/myrunningapp/response_sync_settings").getLong("sync_done") > 0);
    }

    private void sendWorkout(long watchId, long start) throws Exception {
        WorkoutActivity workout = new WorkoutActivity();
        workout.setActivityId(watchId);
        workout.setActivityType(1);
        workout.setStartDateTime(start);
        workout.setDuration(600000);
        workout.setDistance(1500f);
        JSONObject request = new JSONObject().put("Activity", workout.toJsonString())
                .put("Positions", new JSONArray().put(point(start + 1000, 1.0f)).put(point(start + 2000, 5.0f)));
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(packed);
        deflater.write(request.toString().getBytes("UTF-8"));
        // close() finishes the deflate stream; without it the packed bytes would be incomplete.
        deflater.close();
        DataMap map = new DataMap();
        map.putAsset("activity_asset", Asset.createFromBytes(packed.toByteArray()));
        // One changed event at the watch's sync-request path carries the packed map.
        listener.onDataChanged(new DataEventBuffer(Collections.singletonList(
                changed("wear://watch/myrunningapp/request_sync_activity", map.toByteArray()))));
    }

    private Cursor storedWorkouts(long start) {
        return app.getContentResolver().query(RunGpsContentProvider.ACTIVITIES_URI,
                new String[]{"_id", "distance"}, "start_datetime = ?", new String[]{String.valueOf(start)}, null);
    }

    private int workoutsStarting(long start) {
        Cursor c = storedWorkouts(start);
        int n = c.getCount();
        c.close();
        return n;
    }

    private static JSONObject point(long time, float distance) throws Exception {
        JSONObject p = new JSONObject();
        // Every listed key is filled with 0; datetime, coordinates and distance are set after.
        for (String key : new String[]{"position_id", "activity_id", "altitude", "bearing", "accuracy", "gps_speed",
                "heartbeat", "calories", "average_speed", "actual_speed", "steps", "cadence"}) {
            p.put(key, 0);
        }
        return p.put("datetime", time).put("latitude", 45.1).put("longitude", 9.2).put("distance", distance);
    }

    private static DataEvent changed(final String uri, final byte[] data) {
        // Only the item's uri and data are given, which is what a DataMap is read from here.
        final DataItem item = new DataItem() {
            public Uri getUri() { return Uri.parse(uri); }
            public byte[] getData() { return data; }
        };
        return new DataEvent() {
            public int getType() { return DataEvent.TYPE_CHANGED; }
            public DataItem getDataItem() { return item; }
        };
    }

    private DataMap sentItem(String path) throws Exception {
        // Tasks.await blocks on the data client's task; the first item whose uri path matches is
        // returned.
        for (DataItem item : Tasks.await(Wearable.getDataClient(app).getDataItems())) {
            if (path.equals(item.getUri().getPath())) {
                return DataMapItem.fromDataItem(item).getDataMap();
            }
        }
        throw new AssertionError("nothing sent on " + path);
    }
}
