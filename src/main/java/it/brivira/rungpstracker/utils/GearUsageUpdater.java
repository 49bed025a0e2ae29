/*
 * Adds one distance to the distance_used of each listed equipment row through the app's content
 * provider, then sorts the touched items by how close they are to their limit. For each id,
 * updateGearUsage reads the row, writes back the new total unless it is negative, and turns that
 * total into a percentage of the maximum distance carried by the row's extra_data. Names at 100%
 * or more and at 90–99% are appended to two comma-separated strings. The getters return empty
 * strings until updateGearUsage has run, and a second run adds the distance again and appends the
 * names again.
 */
package it.brivira.rungpstracker.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import it.brivira.rungpstracker.RunGpsContentProvider;
import it.brivira.rungpstracker.model2.Workout;

import java.util.ArrayList;

public class GearUsageUpdater {
    private final Context context;
    private String fullyUsedNames; // nomi dell'attrezzatura con utilizzo al 100%
    private String nearlyFullNames; // nomi dell'attrezzatura con utilizzo al 90%
    private final float addedDistance; // distanza da aggiungere
    private final ArrayList<Long> gearIds; // indici attrezzatura da aggiornare

    private static final String TAG = "it.brivira.rungpstracker.utils.o";

    public GearUsageUpdater(Context context, float addedDistance, ArrayList<Long> gearIds) {
        this.context = context;
        this.addedDistance = addedDistance;
        this.gearIds = gearIds;

        fullyUsedNames = "";
        nearlyFullNames = "";
    }

    public String getNearlyFullNames() {
        return nearlyFullNames;
    }

    public String getFullyUsedNames() {
        return fullyUsedNames;
    }

    public void updateGearUsage() {
        // aggiorna utilizzo percentuale dello strumento
        ContentResolver cd = context.getContentResolver();
        // Each id is handled on its own: a missing row, a negative total or an exception skips
        // only that id, and the loop goes on.
        for (long idGear : gearIds) {
            // Indices 1, 2 and 3 below follow this projection order; when the id has no row,
            // moveToFirst is false and nothing happens.
            Cursor c = cd.query(RunGpsContentProvider.EQUIPMENTS_URI, new String[]{"_id", "distance_used", "name", "extra_data"}, "_id=" + idGear, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        float distanceUsed = c.getFloat(1); // utilizzo attuale
                        float newDistanceUsed = distanceUsed + addedDistance; // dovrebbe essere sempre positivo
                        String name = c.getString(2);
                        String extraData = c.getString(3);
                        Workout workout = new Workout(extraData);
                        // A negative total, possible only with a negative addedDistance, leaves
                        // the row and both name lists untouched.
                        if (newDistanceUsed < 0) {
                            // distanza negativa, non aggiorno
                            Log.w(TAG, "non aggiorno utilizzo attrezzatura con id: " + idGear + " vecchia distanza: " + distanceUsed + " nuova distanza: " + newDistanceUsed);
                        } else {
                            int usagePercentage = 0;
                            // Without a positive maximum distance, or with a zero total, the
                            // percentage stays 0, so the row is written but the name is never
                            // listed.
                            if ((workout.getMaxDistance() > 0) && (newDistanceUsed > 0)) {
                                // Example: 460 used of a 500 maximum gives round(92.0) = 92, a
                                // nearly full item; 995 of 1000 gives 99.5, which rounds to 100
                                // and counts as fully used.
                                usagePercentage = Math.round(100 * newDistanceUsed / workout.getMaxDistance());
                            }
                            Log.d(TAG, "aggiorno utilizzo attrezzatura con id: " + idGear + " vecchia distanza: " + distanceUsed + " nuova distanza: " + newDistanceUsed + " utilizzo percentuale: " + usagePercentage);
                            ContentValues values = new ContentValues();
                            values.put("distance_used", newDistanceUsed);
                            cd.update(RunGpsContentProvider.EQUIPMENTS_URI, values, "_id=" + idGear, null);

                            if (usagePercentage >= 100) {
                                // attrezzo al massimo
                                if (TextUtils.isEmpty(fullyUsedNames)) {
                                    fullyUsedNames = name;
                                } else {
                                    fullyUsedNames = fullyUsedNames + ", " + name;
                                }
                            } else if (usagePercentage >= 90) {
                                // attezzo quasi al massimo
                                if (TextUtils.isEmpty(nearlyFullNames)) {
                                    nearlyFullNames = name;
                                } else {
                                    nearlyFullNames = nearlyFullNames + ", " + name;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "eccezione aggiornamento utilizzo attrezzatura: " + e.getMessage());
                } finally {
                    // Closes the cursor on every path, including after a caught exception, before
                    // the next id is queried.
                    if ((c != null) && (!c.isClosed())) {
                        c.close();
                    }
                }
            }
        }
    }
}
