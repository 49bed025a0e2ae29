/*
 * Holds the state of the activity in progress that must survive being saved and reloaded. That
 * state covers sensor addresses and types, pause bookkeeping, interval start markers, heart-rate
 * and cadence sample sums, warm-up/cool-down flags, the current TrainingInterval, attached image
 * names and a step counter. The string constructor reads back what toJson writes and falls back to
 * initDefaults on any error. reset clears only the per-activity fields, while initDefaults also
 * clears sensor settings and counterSteps. Several setters, given a non-null Context, send a local
 * SaveRunningDataIntent broadcast so a receiver can persist the new state.
 */
package it.brivira.rungpstracker.model2;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RunningData {
    private static final String LOG_TAG = "it.brivira.rungpstracker.b.a.c";

    //istanza attuale
    private long activityId;
    private long pausedTime;
    private int executedRepetitions;
    /**
     * Stored exactly as passed to setMaxSpeed; no comparison with earlier values is made here.
     */
    private float maxSpeed;

    /**
     * File names of images attached to the activity. It is never null after any constructor,
     * because reset goes through clearImages, and addImage keeps the entries unique.
     */
    private ArrayList<String> images;

    //valori campionati per heart rate
    private int heartRateNum;
    /**
     * Running sums and sample counts; averages are computed on demand as sum / count rather than
     * from stored samples.
     */
    private long heartRateSum;
    private int cadenceNum;
    private long cadenceSum;


    //salva il tempo in corso di intervallo allenamento
    //e la distanza dal completamento dell'ultima reps
    private float intervalStartDistance;

    /**
     * Start markers of the current training interval. getIntervalElapsedTime and the
     * getDistanceSinceIntervalStart method measure against them.
     */
    private long intervalStartTime;
    /**
     * Pause time accumulated since the interval began, kept separate from the whole-activity
     * pausedTime.
     */
    private long intervalPausedTime;
    private double intervalStartCal;
    private int intervalStartSteps;

    /**
     * Package-visible. Null means no training interval is in progress, which isCompleted reports.
     */
    TrainingInterval actualTrainingInterval;


    private boolean warmUpActive;
    private boolean coolDownActive;

    private long lastPauseTime;
    private boolean paused;

    //true da quando l'attivita' corrente e' partita fino al prossimo reset
    private boolean started;

    //counter steps serializzato insieme al running data
    private int counterSteps;

    //indirizzo fascia (o sensore cardiofrequenzimetrica)
    private String heartRateAddress;
    private String cadenceSensorAddress;

    /**
     * Sensor type codes, stored and serialized as plain ints; this class only stores and compares
     * them.
     */
    private int heartRateType;
    private int cadenceSensorType;

    //inizializza tutti i campi con i valori di default
    public RunningData() {
        initDefaults();
    }


    //costruttore (deserializzatore)
    public RunningData(String jsonString) {

        if (TextUtils.isEmpty(jsonString)) {
            Log.w(LOG_TAG, "richiesta costruzione activity running data da stringa vuota o null");
            initDefaults();
        } else {
            try {
                JSONObject json = new JSONObject(jsonString);

                // Every key from here down to MaxSpeed is mandatory. If any one is missing the
                // read throws, and the catch replaces everything via initDefaults. For example,
                // JSON lacking CadenceSensorAddress loads as a fresh state with empty sensor
                // addresses.
                heartRateAddress = json.getString("HeartRateAddress");
                cadenceSensorAddress = json.getString("CadenceSensorAddress");
                heartRateType = json.getInt("HeartRateType");
                cadenceSensorType = json.getInt("CadenceSensorType");

                pausedTime = json.getLong("PausedTime");
                activityId = json.getLong("ActivityID");
                intervalStartDistance = (float)json.getDouble("IntervalStartDistance");
                intervalStartTime = json.getLong("IntervalStartTime");
                intervalStartCal = json.getDouble("IntervalStartCal");
                intervalStartSteps = json.getInt("IntervalStartSteps");
                heartRateNum = json.getInt("HeartRateNum");
                heartRateSum = json.getLong("HeartRateSum");
                cadenceNum = json.getInt("CadenceNum");
                cadenceSum = json.getLong("CadenceSum");
                warmUpActive = json.getBoolean("IsWarmUpActive");
                coolDownActive = json.getBoolean("IsCoolDownActive");
                lastPauseTime = json.getLong("LastPauseTime");
                intervalPausedTime = json.getLong("IntervalPausedTime");
                paused = json.getBoolean("IsPaused");
                maxSpeed = (float)json.getDouble("MaxSpeed");

                // An absent key means no interval is in progress; toJson omits the key in exactly
                // that case.
                if (json.has("ActualTrainingInterval"))
                    actualTrainingInterval = new TrainingInterval(json.getString("ActualTrainingInterval"));
                else
                    actualTrainingInterval = null;

                // A fresh list replaces any earlier one and is filled from the array, with each
                // element converted to a string.
                images = new ArrayList<String>();
                if (json.has("Images")) {
                    JSONArray array = json.getJSONArray("Images");
                    for (int i = 0; i < array.length(); i++)
                        images.add(array.get(i).toString());
                }

                // ExecutedRepetitions and CounterSteps are optional and default to 0 when missing.
                if (json.has("ExecutedRepetitions"))
                    executedRepetitions = json.getInt("ExecutedRepetitions");
                else
                    executedRepetitions = 0;

                if (json.has("CounterSteps"))
                    counterSteps = json.getInt("CounterSteps");
                else
                    counterSteps = 0;

            } catch (Exception e) {
                //in caso di problemi istanzio i valori di default
                Log.w(LOG_TAG, "eccezione get activity running data da stringa: " + e.getMessage() + " " + jsonString);
                // initDefaults also runs reset, so a failure midway keeps no partly loaded values.
                // started is not part of the JSON and stays false on every load path, so isIdle is
                // true right after deserialization.
                initDefaults();
            }
        }
    }



    /**
     * Full reset: clears the sensor configuration and step counter, then hands the per-activity
     * fields to reset.
     */
    private void initDefaults() {

        heartRateAddress = "";
        cadenceSensorAddress = "";
        heartRateType = 0;
        cadenceSensorType = 0;
        counterSteps = 0;
        //reinizio attivita' corrente
        reset();
    }



    //resetta il running data ad un'attivita' da 0
    public void reset() {

        // Only per-activity fields are cleared here; sensor addresses, sensor types and
        // counterSteps are left untouched.
        pausedTime = 0;
        // -1 means no activity id has been assigned.
        activityId = -1;
        actualTrainingInterval = null;

        intervalPausedTime = 0;
        intervalStartDistance = 0;
        intervalStartTime = 0;
        intervalStartCal = 0;
        intervalStartSteps = 0;

        heartRateNum = 0;
        heartRateSum = 0;
        cadenceNum = 0;
        cadenceSum = 0;

        warmUpActive = false;
        coolDownActive = false;

        lastPauseTime = 0;
        maxSpeed = 0;
        paused = false;
        started = false;

        executedRepetitions = 0;

        // Goes through clearImages so the list exists even on the first call from a constructor,
        // when images is still null.
        clearImages();
    }



    //elimina le immagini dal running data
    public void clearImages() {
        // Clears in place when the list already exists, so a reference obtained earlier from
        // getImages sees the empty list.
        if (images == null)
            images = new ArrayList<String>();
        else
            images.clear();
    }

    /**
     * Empty addresses are stored as "" for JSON but reported as null, so callers need check only
     * for null.
     */
    public String getHeartRateAddress() {
        if (TextUtils.isEmpty(heartRateAddress))
            return null;
        else
            return heartRateAddress;
    }

    public String getCadenceSensorAddress() {
        if (TextUtils.isEmpty(cadenceSensorAddress))
            return null;
        else
            return cadenceSensorAddress;
    }

    public int getHeartRateType() {
        return heartRateType;
    }

    public int getCadenceSensorType() {
        return cadenceSensorType;
    }

    /**
     * Normalises null or empty input to "" and works out whether the address changed. Empty to
     * empty is no change; empty to "A" or "A" to "B" is a change; the same value again is no
     * change.
     */
    public void setHeartRateAddress(String heartRateAddress, Context context) {

        boolean changed;

        if (TextUtils.isEmpty(heartRateAddress)) {
            changed = !TextUtils.isEmpty(this.heartRateAddress);
            this.heartRateAddress = "";
        } else {
            changed = TextUtils.isEmpty(this.heartRateAddress) ||
                    !this.heartRateAddress.equals(heartRateAddress);
            this.heartRateAddress = heartRateAddress;
        }

        // The field is updated either way, but a save is broadcast only on a real change and only
        // when a Context is given.
        if (changed && (context != null)) {
            //se presente un context salva subito...
            Intent intent = new Intent("it.brivira.rungpstracker.SaveRunningDataIntent");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }


    /**
     * Same change detection and save broadcast as setHeartRateAddress, applied to the cadence
     * sensor.
     */
    public void setCadenceSensorAddress(String cadenceSensorAddress, Context context) {

        boolean changed;

        if (TextUtils.isEmpty(cadenceSensorAddress)) {
            changed = !TextUtils.isEmpty(this.cadenceSensorAddress);
            this.cadenceSensorAddress = "";
        } else {
            changed = TextUtils.isEmpty(this.cadenceSensorAddress) ||
                    !this.cadenceSensorAddress.equals(cadenceSensorAddress);
            this.cadenceSensorAddress = cadenceSensorAddress;
        }

        if (changed && (context != null)) {
            //se presente un context salva subito...
            Intent intent = new Intent("it.brivira.rungpstracker.SaveRunningDataIntent");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    public void setHeartRateType(int heartRateType) {
        this.heartRateType = heartRateType;
    }

    /**
     * Returns true only when the new type differs from the stored one; it reports the change
     * instead of broadcasting a save.
     */
    public boolean setCadenceSensorType(int cadenceSensorType) {
        boolean updated = cadenceSensorType != this.cadenceSensorType;
        this.cadenceSensorType = cadenceSensorType;
        return updated;
    }

    public long getPausedTime() {
        return pausedTime;
    }

    public void setPausedTime(long pausedTime) {
        this.pausedTime = pausedTime;
    }

    public void setActivityId(long nuovoId) {
        activityId = nuovoId;
    }

    public long getActivityId() {
        return activityId;
    }

    /**
     * Broadcasts a save whenever a Context is given, even when the same interval or null is set.
     */
    public void setTrainingInterval(TrainingInterval actualTrainingInterval, Context context) {

        this.actualTrainingInterval = actualTrainingInterval;

        if (context != null) {
            //se presente un context salva subito...
            Intent intent = new Intent("it.brivira.rungpstracker.SaveRunningDataIntent");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    //segna l'attivita' corrente come partita
    public void markStarted() {
        started = true;
    }

    //true finche' nessuna attivita' e' partita dall'ultimo reset
    public boolean isIdle() {
        // started is set only by markStarted and cleared only by reset.
        return !started;
    }

    //true quando non resta alcun intervallo di allenamento in corso
    public boolean isCompleted() {
        // Also true before any interval has been set, since null is the initial value.
        return actualTrainingInterval == null;
    }

    public TrainingInterval getActualTrainingInterval() {
        return actualTrainingInterval;
    }

    public float getIntervalStartDistance() {
        return intervalStartDistance;
    }

    public void setIntervalStartDistance(float intervalStartDistance) {
        this.intervalStartDistance = intervalStartDistance;
    }

    public long getIntervalStartTime() {
        return intervalStartTime;
    }

    public void setIntervalStartTime(long intervalStartTime) {
        this.intervalStartTime = intervalStartTime;
    }

    public double getIntervalStartCal() {
        return intervalStartCal;
    }

    public void setIntervalStartCal(double intervalStartCal) {
        this.intervalStartCal = intervalStartCal;
    }

    public int getIntervalStartSteps() {
        return intervalStartSteps;
    }

    public void setIntervalStartSteps(int intervalStartSteps) {
        this.intervalStartSteps = intervalStartSteps;
    }

    public int getHeartRateNum() {
        return heartRateNum;
    }

    public void setHeartRateNum(int heartRateNum) {
        this.heartRateNum = heartRateNum;
    }

    public long getHeartRateSum() {
        return heartRateSum;
    }

    public void setHeartRateSum(long heartRateSum) {
        this.heartRateSum = heartRateSum;
    }

    public int getCadenceNum() {
        return cadenceNum;
    }

    public void setCadenceNum(int cadenceNum) {
        this.cadenceNum = cadenceNum;
    }

    public long getCadenceSum() {
        return cadenceSum;
    }

    public void setCadenceSum(long cadenceSum) {
        this.cadenceSum = cadenceSum;
    }

    public boolean isWarmUpActive() {
        return warmUpActive;
    }

    /**
     * Warm-up and cool-down are mutually exclusive. Turning one on turns the other off; turning
     * one off leaves the other unchanged.
     */
    public void setWarmUpActive(boolean warmUpActive) {
        this.warmUpActive = warmUpActive;
        if (warmUpActive)
            coolDownActive = false;
    }

    public boolean isCoolDownActive() {
        return coolDownActive;
    }

    public void setCoolDownActive(boolean coolDownActive) {
        this.coolDownActive = coolDownActive;
        if (coolDownActive)
            warmUpActive = false;
    }

    public long getLastPauseTime() {
        return lastPauseTime;
    }

    public void setLastPauseTime(long lastPauseTime) {
        this.lastPauseTime = lastPauseTime;
    }

    public long getIntervalPausedTime() {
        return intervalPausedTime;
    }

    public void setIntervalPausedTime(long intervalPausedTime) {
        this.intervalPausedTime = intervalPausedTime;
    }

    /**
     * Adds the same pause length to the activity total and to the current interval total, keeping
     * both in step.
     */
    public void addPausedTime(long elapsed) {
        pausedTime += elapsed;
        intervalPausedTime += elapsed;
    }

    /**
     * Interval time excluding pauses. With currentTime 100000, intervalStartTime 40000 and
     * intervalPausedTime 10000, the result is 50000. currentTime must use the same clock and unit
     * as intervalStartTime.
     */
    public long getIntervalElapsedTime(long currentTime) {
        return (currentTime - intervalStartTime) - intervalPausedTime;
    }

    //ritorna la distanza dal completamento dell'ultima reps
    public float getDistanceSinceIntervalStart(float totalDistance) {
        // For example, a total of 5200 with a start mark of 4000 gives 1200.
        return totalDistance - intervalStartDistance;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Saves on every call that has a Context, whether or not the value changed.
     */
    public void setPaused(boolean value, Context context) {
        paused = value;

        //salva sempre if service context not null..
        if (context != null) {
            Intent intent = new Intent("it.brivira.rungpstracker.SaveRunningDataIntent");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    //aggiunge un'immagine ed eventualmente salva il running data..
    public void addImage(String fileName, Context context) {

        // A duplicate name is ignored and no save is broadcast for it.
        if (!images.contains(fileName)) {
            images.add(fileName);

            Log.d(LOG_TAG, "immagine: " + fileName + " aggiunta ad attività in corso");

            if (context != null) {
                //se presente un context salva subito...
                Intent intent = new Intent("it.brivira.rungpstracker.SaveRunningDataIntent");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }
    }







    public void setMaxSpeed(float maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public float getMaxSpeed() {
        return maxSpeed;
    }

    /**
     * Returns the live list; changes made through it are what toJson serializes.
     */
    public ArrayList<String> getImages() {
        return images;
    }

    /**
     * Each call adds one to the count, zero-valued samples included.
     */
    public void addHeartRateSample(long sample) {
        heartRateSum += sample;
        heartRateNum += 1;
    }


    public void addCadenceSample(long sample) {
        cadenceSum += sample;
        cadenceNum += 1;
    }


    //resetta solo la lista dei valori di heart rate e cadence
    public void resetSamples() {
        // Clears only the averaging data; interval markers and pause times are left intact.
        heartRateSum = 0;
        heartRateNum = 0;
        cadenceSum = 0;
        cadenceNum = 0;
    }

    public long getAverageHeartRate() {
        long average = 0;
        // Both sum and count must be positive, which avoids dividing by zero. For example, a sum
        // of 455 over 3 samples is 151.67, rounded to 152.
        if (heartRateSum > 0 && heartRateNum > 0)
            average = Math.round(heartRateSum / (double)heartRateNum);
        return average;
    }


    public long getAverageCadence() {
        long average = 0;
        // Same rule as the heart-rate average: 0 when there are no samples or their sum is 0.
        if (cadenceSum > 0 && cadenceNum > 0)
            average = Math.round(cadenceSum / (double)cadenceNum);
        return average;
    }

    //ritorna true se siamo in warm up o cool down
    public boolean isInWarmUpOrCoolDown() {
        return coolDownActive || warmUpActive;
    }

    public void clearWarmUpAndCoolDown() {
        warmUpActive = false;
        coolDownActive = false;
    }

    public int getExecutedRepetitions() {
        return executedRepetitions;
    }

    public void setExecutedRepetitions(int executedRepetitions) {
        this.executedRepetitions = executedRepetitions;
    }

    public int getCounterSteps() {
        return counterSteps;
    }

    public void setCounterSteps(int counterSteps, Context context) {

        //salva solo se valore cambiato
        int oldCounterSteps = this.counterSteps;

        this.counterSteps = counterSteps;

        // The old value is captured before assignment, so the broadcast fires only when the
        // counter actually changes.
        if (context != null && (oldCounterSteps != this.counterSteps)) {
            Log.d(LOG_TAG, "nuovo counter steps: " + this.counterSteps + " salvo running data");
            Intent intent = new Intent("it.brivira.rungpstracker.SaveRunningDataIntent");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }


    //serializzatore
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("HeartRateAddress", heartRateAddress);
        json.put("CadenceSensorAddress", cadenceSensorAddress);
        json.put("HeartRateType", heartRateType);
        json.put("CadenceSensorType", cadenceSensorType);

        json.put("PausedTime", pausedTime);
        json.put("ActivityID", activityId);
        json.put("IntervalStartTime", intervalStartTime);
        json.put("IntervalStartDistance", intervalStartDistance);
        json.put("IntervalStartCal", intervalStartCal);
        json.put("IntervalStartSteps", intervalStartSteps);
        json.put("HeartRateNum", heartRateNum);
        json.put("HeartRateSum", heartRateSum);

        json.put("CadenceNum", cadenceNum);
        json.put("CadenceSum", cadenceSum);

        json.put("IsWarmUpActive", warmUpActive);
        json.put("IsCoolDownActive", coolDownActive);
        json.put("LastPauseTime", lastPauseTime);
        json.put("IsPaused", paused);
        json.put("IntervalPausedTime", intervalPausedTime);
        json.put("MaxSpeed", maxSpeed);
        json.put("ExecutedRepetitions", executedRepetitions);
        json.put("CounterSteps", counterSteps);
        // The key is omitted when there is no interval, which the constructor reads back as null.
        if (actualTrainingInterval != null)
            json.put("ActualTrainingInterval", actualTrainingInterval.toJson());

        //serializza la lista delle immagini
        JSONArray imagesArray = new JSONArray();
        // The Images array is always written, empty when there are no images, so a reload always
        // gets a list.
        if (images.size() > 0) {
            for (String fileName : images) {
                imagesArray.put(fileName);
            }
        }
        json.put("Images", imagesArray);

        return json;
    }


    public String toJsonString() {
        try {
            return toJson().toString();
        } catch (Exception e) {
            Log.w(LOG_TAG, "eccezione serializzazione oggetto come stringa: " + e.getMessage());
            // Returns null on failure, and toString passes that null on.
            return null;
        }
    }

    @Override
    public String toString() {
        return toJsonString();
    }

}
