/*
 * Round trip of the app's storage through RunGpsContentProvider's URIs, with a content resolver
 * taken from the Robolectric application: an activity and its three positions are inserted,
 * updated, counted and deleted, an equipment row is added and read back, and then the provider's
 * BACKUPDB call is made and the copied database file is opened directly. Every query after the
 * inserts filters on the inserted activity's id, so rows other tests leave in the activity and
 * position tables do not change the counts.
 */
package it.brivira.rungpstracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * By use: the app's storage through the provider as the manifest registers it (an
 * activity with positions, an equipment row) and the database backup read back from its copy.
 * The GPX/TCX export of a stored activity is ShareJobTest's.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageJobTest {

    private static final long START = 1700000000000L;

    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
    }

    /**
     * Inserts one finished activity of 400 m over 2 min (120000 ms), then three positions tied to
     * it by activity_id, and returns the new activity's id parsed from the URI the insert returns.
     */
    private long insertActivityWithPositions() {
        ContentValues activity = new ContentValues();
        activity.put("type", 1);
        activity.put("start_datetime", START);
        activity.put("start_monotonic_time", 0);
        activity.put("duration", 120000);
        activity.put("calories", 30);
        activity.put("is_ended", 1);
        activity.put("distance", 400);
        activity.put("extra_datas", "{}");
        Uri uri = resolver.insert(RunGpsContentProvider.ACTIVITIES_URI, activity);
        assertNotNull(uri);
        // parseId reads the last path segment of the returned URI as the row's id.
        long id = ContentUris.parseId(uri);
        for (int i = 0; i < 3; i++) {
            ContentValues position = new ContentValues();
            position.put("activity_id", id);
            // Positions are 60 s apart from START, and their distance field grows 0, 200, 400,
            // ending at the activity's 400 m.
            position.put("datetime", START + i * 60000L);
            // Coordinates are given as strings: 45.1, 45.101 and 45.102 for the three points.
            position.put("latitude", String.valueOf(45.1 + i * 0.001));
            position.put("longitude", "9.2");
            position.put("altitude", "120");
            position.put("bearing", "0");
            position.put("accuracy", "5");
            position.put("gps_speed", "3.3");
            position.put("distance", i * 200);
            assertNotNull(resolver.insert(RunGpsContentProvider.POSITIONS_URI, position));
        }
        return id;
    }

    /**
     * Closes the cursor in finally, so it is released even if getCount throws.
     */
    private static int count(Cursor c) {
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    @Test
    public void providerStoresActivityPositionsAndEquipmentAndBacksUp() {
        long id = insertActivityWithPositions();

        assertEquals(3, count(resolver.query(RunGpsContentProvider.POSITIONS_URI, null,
                "activity_id=" + id, null, null)));

        ContentValues values = new ContentValues();
        values.put("calories", 45);
        // Exactly one row matches the _id filter, so the update reports 1.
        assertEquals(1, resolver.update(RunGpsContentProvider.ACTIVITIES_URI, values, "_id=" + id, null));
        // Reading back through the id URI with a two-column projection checks that only calories
        // changed (30 to 45) and that distance stays 400.
        Cursor c = resolver.query(ContentUris.withAppendedId(RunGpsContentProvider.ACTIVITIES_URI, id),
                new String[]{"calories", "distance"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(45, c.getInt(0));
        assertEquals(400, c.getInt(1));
        c.close();

        // Deleting the positions first reports all three rows; the activity row is deleted
        // separately.
        assertEquals(3, resolver.delete(RunGpsContentProvider.POSITIONS_URI, "activity_id=" + id, null));
        assertEquals(1, resolver.delete(RunGpsContentProvider.ACTIVITIES_URI, "_id=" + id, null));
        // CONTENT_URI is queried with the same _id filter and finds nothing after the delete.
        assertEquals(0, count(resolver.query(RunGpsContentProvider.CONTENT_URI, null, "_id=" + id, null, null)));

        ContentValues shoe = new ContentValues();
        shoe.put("name", "Road shoes");
        shoe.put("is_active", 1);
        shoe.put("distance_used", 0);
        assertNotNull(resolver.insert(RunGpsContentProvider.EQUIPMENTS_URI, shoe));
        Cursor eq = resolver.query(RunGpsContentProvider.EQUIPMENTS_URI, new String[]{"name"},
                "is_active > 0", null, null);
        assertTrue(eq.moveToFirst());
        assertEquals("Road shoes", eq.getString(0));
        eq.close();

        // The backup is a provider call on CALL_URI; its result is a Bundle whose "Result" flag
        // has to be true.
        Bundle backup = resolver.call(RunGpsContentProvider.CALL_URI, "BACKUPDB", null, null);
        assertTrue(backup.getBoolean("Result"));
        // The copy is looked for under the app name's folder on external storage, at
        // backup/db/rungpstracker.db.
        File copy = new File(Environment.getExternalStorageDirectory(),
                context.getString(R.string.app_name) + "/backup/db/rungpstracker.db");
        // Opened read-only and queried directly with SQL, without the provider, so finding "Road
        // shoes" shows the copy holds the row inserted just before the call.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor saved = db.rawQuery("SELECT name FROM equipments", null);
        assertTrue(saved.moveToFirst());
        assertEquals("Road shoes", saved.getString(0));
        saved.close();
        db.close();
    }
}
