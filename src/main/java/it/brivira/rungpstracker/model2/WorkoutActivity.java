/*
 * Holds one recorded workout (id, type, start wall-clock and monotonic times, duration, distance,
 * calories, steps, ended flag) plus an optional training session and extra data, and converts it
 * to and from JSON. The string constructor reads the required keys first, then the optional ones.
 * If any required key is missing or parsing fails, it calls reset, so the object falls back to
 * defaults instead of keeping a half-filled state. toJson writes the same keys the constructor
 * reads and leaves out TrainingSession and ExtraData when they are null. Distance is kept
 * non-negative both when parsed and when set.
 */
package it.brivira.rungpstracker.model2;

import android.text.TextUtils;
import android.util.Log;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Descrizione del workout svolto
 */
public class WorkoutActivity {
    private final static String logTag = "it.brivira.rungpstracker.b.a.o";

    // identificativo dell'attività
    private long activityId;

    /**
     * Stays -1 when no executed training is linked, both after reset and when the key is absent
     * from the JSON.
     */
    private long executedTrainingId; //identificativo del training eseguito quando presente

    // tipo di attività svolta
    private int activityType;

    // data e ora di inizio attività
    private Date startDateTime;

    //uptime di inizio attività
    private long startMonotonicTime;

    // durata dell'attività
    private long duration;

    // distanza coperta
    private float distance;

    // consumo calorie
    private double calories;

    // numero di passi
    private int steps;

    // indicatore di workout terminato
    private int endedFlag;

    //informazioni aggiuntive come le sessioni dettagliate dei training
    private TrainingSession trainingSession;

    // oggetto con informazioni extra
    private ActivityRecord extraData;

    /**
     * costruttore: inizializzo tutti i campi
     */
    public WorkoutActivity() {
        // Fields are given their defaults through reset so that both constructors share the same
        // starting values.
        reset();
    }

    /**
     * (re)inizializza tutti i campi
     */
    private void reset() {
        activityId = -1;
        activityType = 1;
        // A Date at millisecond zero keeps startDateTime non-null, so the getTime call in toJson
        // cannot hit a null.
        startDateTime = new Date(0);
        startMonotonicTime = 0;
        duration = 0;
        distance = 0;
        calories = 0;
        steps = 0;
        endedFlag = 0;
        trainingSession = null;
        extraData = null;
        executedTrainingId = -1;
    }

    /**
     * costruttore, quando disponibili dati serializzati
     * @param json stringa serializzata contenente i dettagli del workout
     */
    public WorkoutActivity(String json) {
        // Null or empty input skips parsing entirely and leaves the defaults in place.
        if (TextUtils.isEmpty(json)) {
            Log.w(logTag, "richiesta costruzione workout activity da stringa vuota o null");
            reset();
            return;
        }

        try {
            final JSONObject jsonObj = new JSONObject(json);
            // The keys read from here through IsEnded are required: getLong, getInt and getDouble
            // throw JSONException when a key is missing, which jumps straight to the catch block.
            setActivityId(jsonObj.getLong("Id"));
            setActivityType(jsonObj.getInt("ActivityType"));
            setStartDateTime(jsonObj.getLong("StartDateTime"));
            setStartMonotonicTime(jsonObj.getLong("StartMonotonicTime"));
            setDuration(jsonObj.getLong("Duration"));
            // The field is assigned directly rather than through setDistance, but it applies the
            // same clamp, so a stored -2.0 is read back as 0.
            distance = (float)jsonObj.getDouble("Distance");
            if (distance < 0) {
                distance = 0;
            }
            setCalories(jsonObj.getDouble("Calories"));
            endedFlag = jsonObj.getInt("IsEnded");

            // The four keys from here on are optional; a missing key gets the same default reset
            // would give (null, null, -1, 0).
            if (jsonObj.has("TrainingSession")) {
                setTrainingSession(new TrainingSession(jsonObj.getString("TrainingSession")));
            } else {
                setTrainingSession(null);
            }

            if (jsonObj.has("ExtraData")) {
                setExtraData(new ActivityRecord(jsonObj.getString("ExtraData")));
            } else {
                setExtraData(null);
            }

            if (jsonObj.has("ExecutedTrainingId")) {
                setExecutedTrainingId(jsonObj.getLong("ExecutedTrainingId"));
            } else {
                setExecutedTrainingId(-1);
            }

            if (jsonObj.has("Steps")) {
                setSteps(jsonObj.getInt("Steps"));
            } else {
                setSteps(0);
            }

        } catch (Exception ex) {
            Log.w(logTag, "eccezione get workout activity da stringa: " + ex.getMessage() + " " +json);
            // reset also discards fields already read before the failure; for example, a missing
            // Calories key turns an already parsed Id back to -1 and ActivityType back to 1.
            reset();
        }
    }

    /**
     * crea la versione json dell'oggetto
     * @return json obj con i dati dell'oggetto
     * @throws JSONException in caso di errori in scrittura dati
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jObj = new JSONObject();

        jObj.put("Id", getActivityId());
        jObj.put("ActivityType", getActivityType());
        // The start is written as milliseconds since the epoch, the form the constructor passes
        // back to setStartDateTime(long).
        jObj.put("StartDateTime", getStartDateTime().getTime());
        jObj.put("StartMonotonicTime", getStartMonotonicTime());
        jObj.put("Duration", getDuration());
        // org.json rejects NaN or infinite numbers in put, so an infinite distance or calorie
        // value makes toJson throw JSONException.
        jObj.put("Distance", getDistance());
        jObj.put("Calories", getCalories());
        jObj.put("IsEnded", endedFlag);
        jObj.put("ExecutedTrainingId", executedTrainingId);
        jObj.put("Steps", steps);

        // Null session or extra data are left out of the JSON, and the constructor treats their
        // absence as null.
        if (trainingSession != null) {
            jObj.put("TrainingSession", trainingSession.toJson());
        }

        if (extraData != null) {
            jObj.put("ExtraData", extraData.toJson());
        }

        return jObj;
    }

    /**
     * crea la versione stringa del json
     * @return stringa con json oppure null in caso di errori
     */
    public String toJsonString() {
        // Any serialization failure is logged and turned into a null return, so callers must check
        // for null.
        try {
            return toJson().toString();
        } catch (Exception ex) {
            Log.w(logTag, "eccezione serializzazione oggetto come stringa: " + ex.getMessage());
            return null;
        }
    }

    //getter
    public long getActivityId() {
        return activityId;
    }

    public long getExecutedTrainingId() {
        return executedTrainingId;
    }

    public int getActivityType() {
        return activityType;
    }

    public Date getStartDateTime() {
        return startDateTime;
    }

    public long getStartMonotonicTime() {
        return startMonotonicTime;
    }

    public long getDuration() {
        return duration;
    }

    public float getDistance() {
        return distance;
    }

    public double getCalories() {
        return calories;
    }

    public int getSteps() {
        return steps;
    }

    public TrainingSession getTrainingSession() {
        return trainingSession;
    }

    public ActivityRecord getExtraData() {
        return extraData;
    }

    //setter
    public void setActivityId(long activityId) {
        this.activityId = activityId;
    }

    public void setExecutedTrainingId(long executedTrainingId) {
        this.executedTrainingId = executedTrainingId;
    }

    public void setActivityType(int activityType) {
        this.activityType = activityType;
    }

    /**
     * A new Date is built from the epoch milliseconds each time; the field never shares an
     * instance with the caller.
     */
    public void setStartDateTime(long startDateTime) {
        this.startDateTime = new Date(startDateTime);
    }

    public void setStartMonotonicTime(long startMonotonicTime) {
        this.startMonotonicTime = startMonotonicTime;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setDistance(float distance) {
        // Negative values and NaN both fail this test and are stored as 0, e.g. -3.5 becomes 0.
        if (distance >= 0) {
            this.distance = distance;
        } else {
            this.distance = 0;
        }
    }

    public void setCalories(double calories) {
        this.calories = calories;
    }

    public void setSteps(int rSteps) {
        steps = rSteps;
    }

    public void setTrainingSession(TrainingSession trainingSession) {
        this.trainingSession = trainingSession;
    }

    public void setExtraData(ActivityRecord extraData) {
        this.extraData = extraData;
    }
}
