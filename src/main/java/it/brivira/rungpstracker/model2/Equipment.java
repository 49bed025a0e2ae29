/*
 * Holds one piece of equipment's id, name, notes, accumulated distance and time, active flag and
 * an optional nested Workout record, and converts it to and from JSON. The string constructor
 * reads the fields and fills the optional ones with defaults. On any parse error it falls back to
 * the same defaults the empty constructor uses. toJson writes either the full record or, after
 * setSummaryOnly(true), only Id and name; toJsonString and toString wrap it and yield null if
 * serialization throws.
 */
package it.brivira.rungpstracker.model2;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Equipment {

    private static final String TAG = "it.brivira.rungpstracker.b.a.e";

    private long id;
    private String name;
    private String notes;
    private float distanceUsed;
    private long timeUsed;
    private boolean active;
    /**
     * Optional nested record; null means none, and toJson then leaves out the ExtraData key
     * entirely.
     */
    private Workout extraData;
    /**
     * Runtime-only switch: it is never read from or written to JSON, and every constructor path
     * sets it to false.
     */
    private boolean summaryOnly;

    public Equipment() {
        initDefaults();
    }

    //costruttore (deserializzatore)
    public Equipment(String jsonString) {

        if (TextUtils.isEmpty(jsonString)) {
            Log.w(TAG, "richiesta costruzione workout activity da stringa vuota o null");
            initDefaults();
        } else {
            try {
                JSONObject json = new JSONObject(jsonString);
                // Id and name are mandatory: if either key is missing, getLong/getString throws
                // and the catch replaces every field with defaults, so a record without Id ends
                // with id -1.
                id = json.getLong("Id");
                name = json.getString("name");

                if (json.has("notes"))
                    notes = json.getString("notes");
                else
                    notes = "";

                if (json.has("distance_used"))
                    distanceUsed = (float)json.getDouble("distance_used");
                else
                    distanceUsed = 0;

                if (json.has("time_used"))
                    timeUsed = json.getLong("time_used");
                else
                    timeUsed = 0;

                // A missing is_active counts as active, which matches initDefaults.
                if (json.has("is_active"))
                    active = json.getBoolean("is_active");
                else
                    active = true;

                // The nested Workout is built from the string form of the ExtraData value.
                // Workout's own constructor catches parse errors in that content and falls back to
                // its defaults.
                if (json.has("ExtraData"))
                    extraData = new Workout(json.getString("ExtraData"));
                else
                    extraData = null;

                summaryOnly = false;

            } catch (Exception e) {
                //in caso di problemi istanzio i valori di default
                Log.w(TAG, "eccezione get equipment da stringa: " + e.getMessage() + " " + jsonString);
                // Overwrites any fields already assigned before the failure, so a partly parsed
                // record never survives.
                initDefaults();
            }
        }
    }

    //inizializza i campi con i valori di default
    private void initDefaults() {
        // -1 marks an equipment that has no stored id.
        id = -1;
        name = "";
        notes = "";
        distanceUsed = 0;
        timeUsed = 0;
        active = true;
        extraData = null;
        summaryOnly = false;
    }


    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("Id", id);
        json.put("name", name);

        //se summary only metto solo id e name
        if (!summaryOnly) {
            json.put("notes", notes);
            json.put("distance_used", distanceUsed);
            json.put("time_used", timeUsed);
            json.put("is_active", active);

            if (extraData != null)
                json.put("ExtraData", extraData.toJson());
        }

        return json;

    }


    public String toJsonString() {
        try {
            return toJson().toString();
        } catch (Exception e) {
            Log.w(TAG, "eccezione serializzazione oggetto come stringa: " + e.getMessage());
            // Callers get null instead of an exception, and toString passes that null on.
            return null;
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public float getDistanceUsed() {
        return distanceUsed;
    }

    public void setDistanceUsed(float distanceUsed) {
        this.distanceUsed = distanceUsed;
    }

    public long getTimeUsed() {
        return timeUsed;
    }

    public void setTimeUsed(long timeUsed) {
        this.timeUsed = timeUsed;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Workout getExtraData() {
        return extraData;
    }

    public void setExtraData(Workout extraData) {
        this.extraData = extraData;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setSummaryOnly(boolean summaryOnly) {
        this.summaryOnly = summaryOnly;
    }

    @Override
    public String toString() {
        return toJsonString();
    }
}
