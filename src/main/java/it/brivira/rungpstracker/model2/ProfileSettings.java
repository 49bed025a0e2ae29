/*
 * Keeps the settings of one profile: activity, mode and id, screen and night flags, step tracking,
 * notify intervals, extra weight, a custom vocal distance, the chosen vocal notification codes and
 * the equipment ids. The constructors fill it from JSON through parseSettings, which falls back to
 * reset on any failure. toJson writes the same keys back, so toJson(true) output can be fed to the
 * one-argument constructor and toJson(false) output to the four-argument one, which takes
 * activity, mode and id as arguments instead. The isNotify checks and the two text builders read
 * the vocalNotifies and gears lists.
 */
package it.brivira.rungpstracker.model2;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import it.brivira.rungpstracker.model.TrackerUtils;

public class ProfileSettings {

    private static final String TAG = "it.brivira.rungpstracker.b.a.j";

    private int activity;
    private int mode;
    private long id;
    private boolean keepScreenOn;
    private boolean nightMode;
    private int distanceNotify;
    private int timeNotify;
    private float customVocalDistance;
    /**
     * Codes of the enabled vocal notifications; each isNotify method and getVocalNotifiesText test
     * membership by code.
     */
    private ArrayList<Integer> vocalNotifies;
    /**
     * Equipment ids, exposed through setEquipmentIds and getEquipmentIds and matched against
     * Equipment.getId in getEquipmentDescription.
     */
    private ArrayList<Long> gears;
    private float extraWeight;
    private boolean trackSteps;

    /**
     * ctor da stringa json
     * @param value stringa json
     */
    public ProfileSettings(String value) {
        // reset leaves activity and mode alone, so they get their defaults here, and id comes out
        // as -1.
        if(TextUtils.isEmpty(value)) {
            reset();
            activity = -1;
            mode = 0;
            return;
        }
        // true makes the parser also read Activity, Mode and Id.
        parseSettings(value, true);
    }

    /**
     * ctor per impostare direttamente
     * @param activity valore attività
     * @param mode valore modalità
     * @param value stringa json
     */
    public ProfileSettings(int activity, int mode, long id, String value) {
        // Activity, mode and id are set before parsing, so parseSettings with false keeps them.
        // reset() sets id to -1, so on an empty value or a parse failure the id passed in is
        // set again afterwards.
        this.activity = activity;
        this.mode = mode;
        this.id = id;
        if(TextUtils.isEmpty(value)) {
            reset();
            this.id = id;
            return;
        }

        parseSettings(value, false);
    }

    /**
     * TimeNotify, DistanceNotify, ExtraWeight, KeepScreenOn, VocalNotifies and Gears must be
     * present. NightMode, pref_track_steps and pref_vocal_notify_custom_distance default to false,
     * false and 0 when absent.
     */
    private void parseSettings(String value, boolean includeActivityMode) {
        try {
            JSONObject jObject = new JSONObject(value);

            if(includeActivityMode) {
                // These keys are required only in this mode, and a missing one sends the whole
                // parse to the catch block.
                activity = jObject.getInt("Activity");
                mode = jObject.getInt("Mode");
                id = jObject.getLong("Id");
            }

            timeNotify = jObject.getInt("TimeNotify");
            distanceNotify = jObject.getInt("DistanceNotify");
            // Read as a double and narrowed to the float field.
            extraWeight = (float)jObject.getDouble("ExtraWeight");
            keepScreenOn = jObject.getBoolean("KeepScreenOn");
            if(jObject.has("NightMode")) nightMode = jObject.getBoolean("NightMode");
            else nightMode = false;
            if(jObject.has("pref_track_steps")) trackSteps = jObject.getBoolean("pref_track_steps");
            else trackSteps = false;
            if(jObject.has("pref_vocal_notify_custom_distance")) customVocalDistance = (float)jObject.getDouble("pref_vocal_notify_custom_distance");
            else customVocalDistance = 0;

            // Fresh lists are made before the arrays are read, so an empty JSON array leaves an
            // empty list, never null.
            vocalNotifies = new ArrayList<>();
            gears = new ArrayList<>();
            JSONArray jVocalNotifies = jObject.getJSONArray("VocalNotifies");
            JSONArray jGears = jObject.getJSONArray("Gears");

            for(int i = 0; i < jVocalNotifies.length(); i++) {
                vocalNotifies.add(jVocalNotifies.getInt(i));
            }
            for(int i = 0; i < jGears.length(); i++) {
                gears.add(jGears.getLong(i));
            }
        }
        catch (Exception ex) {
            Log.w(TAG, "eccezione get profile settings da stringa: " + ex.getMessage() + " " + value);
            // Saved first because reset overwrites id with -1.
            long keptId = id;
            reset();
            // Activity, mode and id get defaults only when they were expected from the JSON. Values
            // given to the four-argument constructor stay.
            if(includeActivityMode) {
                activity = -1;
                mode = 0;
            }
            else id = keptId;
        }
    }

    /**
     * activity and mode are not touched here, so each caller sets them itself.
     */
    private void reset() {
        gears = new ArrayList<>();
        vocalNotifies = new ArrayList<>();
        extraWeight = 0;
        distanceNotify = 0;
        timeNotify = 0;
        keepScreenOn = false;
        nightMode = false;
        trackSteps = false;
        id = -1;
        customVocalDistance = 0;
    }

    //region accessors
    public int getActivity() {
        return activity;
    }

    public void setActivity(int activity) {
        this.activity = activity;
    }

    public long getId() {
        return id;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public boolean isKeepScreenOn() {
        return keepScreenOn;
    }

    public void setKeepScreenOn(boolean value) {
        keepScreenOn = value;
    }

    public boolean isNightMode() {
        return nightMode;
    }

    public void setNightMode(boolean value) {
        nightMode = value;
    }

    public void setTrackSteps(boolean value) {
        trackSteps = value;
    }

    public boolean isTrackSteps() {
        return trackSteps;
    }

    public void setVocalNotifies(ArrayList<Integer> values) {
        // The list is kept by reference, so later changes the caller makes to it show here, and
        // null becomes an empty list.
        if(values != null) vocalNotifies = values;
        else vocalNotifies = new ArrayList<Integer>();
    }

    public void setEquipmentIds(ArrayList<Long> values) {
        // Same by-reference rule as setVocalNotifies.
        if(values != null) gears = values;
        else gears = new ArrayList<Long>();
    }

    public ArrayList<Integer> getVocalNotifies() {
        return vocalNotifies;
    }

    public ArrayList<Long> getEquipmentIds() {
        return gears;
    }

    public void setExtraWeight(float value) {
        extraWeight = value;
    }

    public float getExtraWeight() {
        return extraWeight;
    }

    public float getExtraWeightInUnit(int unit) {
        // Unit 0 returns the stored value as is, and any other unit passes it through
        // TrackerUtils.poundsToKg.
        if(unit == 0) return extraWeight;
        else return TrackerUtils.poundsToKg(extraWeight);
    }

    public void setDistanceNotify(int value) {
        distanceNotify = value;
    }

    public int getDistanceNotify() {
        return distanceNotify;
    }

    public void setTimeNotify(int value) {
        timeNotify = value;
    }

    public int getTimeNotify() {
        return timeNotify;
    }

    //endregion accessors

    public JSONObject toJson(boolean includeActivityMode) throws JSONException {
        // Writes the keys parseSettings reads, with Activity, Mode and Id added only when asked,
        // matching the includeActivityMode flag of the parser.
        JSONObject jObject = new JSONObject();
        jObject.put("TimeNotify", timeNotify);
        jObject.put("DistanceNotify", distanceNotify);
        jObject.put("ExtraWeight", extraWeight);
        jObject.put("KeepScreenOn", keepScreenOn);
        jObject.put("NightMode", nightMode);
        jObject.put("pref_track_steps", trackSteps);
        jObject.put("pref_vocal_notify_custom_distance", customVocalDistance);

        JSONArray jVocalNotifies = new JSONArray();
        JSONArray jGears = new JSONArray();
        // Entries are unboxed, so a null entry throws here, and toJsonString then returns null.
        for(Integer value : vocalNotifies) jVocalNotifies.put(value.intValue());
        for(Long value : gears) jGears.put(value.longValue());

        jObject.put("VocalNotifies", jVocalNotifies);
        jObject.put("Gears", jGears);

        if(includeActivityMode) {
            jObject.put("Activity", activity);
            jObject.put("Mode", mode);
            jObject.put("Id", id);
        }

        return jObject;
    }

    public String getVocalNotifiesText(Context ctx, String[] voicesArray, boolean hasStepSensor) {
        String strRet = "";

        try {
            // Labels come out in array order, joined with commas, and codes with no index in
            // voicesArray never show. Example: codes [2, 0] with labels A, B, C give "A, C".
            for(int i = 0; i < voicesArray.length; i++) {
                // entry 11 is listed only when hasStepSensor is set
                if((i == 11 && !hasStepSensor) || !vocalNotifies.contains(i)) continue;
                if(TextUtils.isEmpty(strRet)) strRet += voicesArray[i];
                else strRet += ", " + voicesArray[i];
            }
        }
        catch (Exception ex) {
            // A failure keeps whatever text was built before it.
            Log.w(TAG, "impossibile impostare notifiche vocali: " + ex.getMessage());
        }

        // No match gives the placeholder instead of an empty string.
        if(TextUtils.isEmpty(strRet)) strRet = "---";
        return strRet;
    }

    public void setCustomVocalDistance(float value) {
        customVocalDistance = value;
    }

    public float getCustomVocalDistance() {
        return customVocalDistance;
    }

    /**
     * Names follow the order of gearsArray, not of the stored ids, and ids with no matching
     * Equipment are skipped. Example: ids [5, 2] against equipment with ids 2, 5, 7 list the name
     * of 2 and then of 5, and no match at all returns valueNo.
     */
    public String getEquipmentDescription(Context ctx, ArrayList<Equipment> gearsArray, String valueNo) {
        String strRet = "";
        if(gears != null) {
            ArrayList<Equipment> data = new ArrayList<>();
            for(Equipment equip : gearsArray) {
                if(gears.contains(equip.getId())) data.add(equip);
            }

            StringBuilder strGears = new StringBuilder();
            for(Equipment equip : data) {
                if(strGears.length() == 0) strGears.append(equip.getName());
                else {
                    strGears.append(", ");
                    strGears.append(equip.getName());
                }
            }
            strRet = strGears.toString();
        }
        if(TextUtils.isEmpty(strRet)) return valueNo;
        else return strRet;
    }

    //region check voice notifies
    public boolean isNotifyDistance() {
        // Each isNotifyX checks whether the code of X, its index in vocal_notify_options, is in
        // vocalNotifies.
        return (vocalNotifies != null && vocalNotifies.contains(0));
    }
    public boolean isNotifyTime() {
        return (vocalNotifies != null && vocalNotifies.contains(1));
    }
    public boolean isNotifyRhythm() {
        return (vocalNotifies != null && vocalNotifies.contains(2));
    }
    public boolean isNotifySpeed() {
        return (vocalNotifies != null && vocalNotifies.contains(3));
    }
    public boolean isNotifyCalories() {
        return (vocalNotifies != null && vocalNotifies.contains(4));
    }
    public boolean isNotifyHeartbeat() {
        return (vocalNotifies != null && vocalNotifies.contains(5));
    }
    public boolean isNotifyActualHeartbeat() {
        return (vocalNotifies != null && vocalNotifies.contains(6));
    }
    public boolean isNotifyRecords() {
        return (vocalNotifies != null && vocalNotifies.contains(7));
    }
    public boolean isNotifyClock() {
        return (vocalNotifies != null && vocalNotifies.contains(8));
    }
    public boolean isNotifyNextInterval() {
        return (vocalNotifies != null && vocalNotifies.contains(9));
    }
    public boolean isNotifyRemainingInterval() {
        return (vocalNotifies != null && vocalNotifies.contains(10));
    }
    public boolean isNotifySteps() {
        return (vocalNotifies != null && vocalNotifies.contains(11));
    }
    public boolean isNotifyAltitude() {
        return (vocalNotifies != null && vocalNotifies.contains(12));
    }
    public boolean isNotifyIntervalRhythm() {
        return (vocalNotifies != null && vocalNotifies.contains(13));
    }
    public boolean isNotifyIntervalSpeed() {
        return (vocalNotifies != null && vocalNotifies.contains(14));
    }
    public boolean isNotifyWarnCoolRhythm() {
        return (vocalNotifies != null && vocalNotifies.contains(15));
    }
    public boolean isNotifyWarnCoolSpeed() {
        return (vocalNotifies != null && vocalNotifies.contains(16));
    }
    public boolean isNotifyOutOfHeartZone() {
        return (vocalNotifies != null && vocalNotifies.contains(17));
    }
    public boolean isNotifyCadence() {
        return (vocalNotifies != null && vocalNotifies.contains(18));
    }
    public boolean isNotifyActualCadence() {
        return (vocalNotifies != null && vocalNotifies.contains(19));
    }
    public boolean isNotifyHeartbeatHrMax() {
        return (vocalNotifies != null && vocalNotifies.contains(20));
    }
    public boolean isNotifyActualHeartbeatHrMax() {
        return (vocalNotifies != null && vocalNotifies.contains(21));
    }
    //endregion check voice notifies

    //region serializing
    public String toJsonString(boolean includeActivityMode) {
        // Returns null when toJson throws, after logging.
        try {
            return toJson(includeActivityMode).toString();
        }
        catch (Exception ex) {
            Log.w(TAG, "eccezione serializzazione oggetto come stringa: " + ex.getMessage());
            return null;
        }
    }
    //endregion serializing

    @Override
    public String toString() {
        // Includes Activity, Mode and Id, so this text suits the one-argument constructor.
        return toJsonString(true);
    }
}
