package it.brivira.rungpstracker.model2;

import android.text.TextUtils;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Descrive i dettagli relativi ai record
 */
public class WorkoutRecords {
    private final static String logTag = "it.brivira.rungpstracker.b.a.p";

    // migliore distanza coperta, memorizzata come bit di un float
    private AtomicInteger maxDistance;

    // indica il timestamp di quando avvenuto
    private AtomicLong maxDistanceDate;

    // migliore tempo
    private AtomicLong maxTime;

    // indica il timestamp di quando avvenuto
    private AtomicLong maxTimeDate;

    // migliore calorie consumate
    private AtomicInteger maxCalories;

    // indica il timestamp di quando avvenuto
    private AtomicLong maxCaloriesDate;

    // migliore velocità media, memorizzata come bit di un float
    private AtomicInteger maxAverageSpeed;

    // indica il timestamp di quando avvenuto
    private AtomicLong maxAverageSpeedDate;

    // migliore passi
    private AtomicInteger maxSteps;

    // indica il timestamp di quando avvenuto
    private AtomicLong maxStepsDate;

    //indica l'invalidita di questo oggetto valutata in fase di creazione
    private AtomicBoolean invalid;

    /**
     * costruttore vuoto
     */
    public WorkoutRecords() {
        // reset() does not touch invalid, so every constructor must assign it after calling
        // reset().
        reset();
        invalid = new AtomicBoolean(false);
    }

    /**
     * costruttore, quando disponibili dati serializzati
     * @param json stringa serializzata contenente i record
     */
    public WorkoutRecords(String json) {
        // Empty input gives zeroed records flagged invalid. TrainingDetails drops records flagged
        // this way.
        if (TextUtils.isEmpty(json)) {
            Log.w(logTag, "richiesta costruzione di training interval da stringa vuota o null");
            reset();
            invalid = new AtomicBoolean(true);
            return;
        }

        try {
            // The distance, time, calories and average-speed keys, and their dates, are required.
            // If one is missing, all fields reset and the object is flagged invalid. MaxSteps and
            // MaxStepsDate are optional and default to 0.
            final JSONObject jsonObj = new JSONObject(json);

            //record distanza
            maxDistance = new AtomicInteger(Float.floatToIntBits((float)jsonObj.getDouble("MaxDistance")));
            // Float records are held as raw int bits inside an AtomicInteger. The JSON double is
            // first narrowed to float, so any precision beyond float is lost.
            maxDistanceDate = new AtomicLong(jsonObj.getLong("MaxDistanceDate"));

            //record tempo/durata
            maxTime = new AtomicLong(jsonObj.getLong("MaxTime"));
            maxTimeDate = new AtomicLong(jsonObj.getLong("MaxTimeDate"));

            //record calorie
            maxCalories = new AtomicInteger(jsonObj.getInt("MaxCalories"));
            maxCaloriesDate = new AtomicLong(jsonObj.getLong("MaxCaloriesDate"));

            //record velocita'
            maxAverageSpeed = new AtomicInteger(Float.floatToIntBits((float)jsonObj.getDouble("MaxAverageSpeed")));
            maxAverageSpeedDate = new AtomicLong(jsonObj.getLong("MaxAverageSpeedDate"));

            //record steps
            if (jsonObj.has("MaxSteps")) {
                maxSteps = new AtomicInteger(jsonObj.getInt("MaxSteps"));
            } else {
                maxSteps = new AtomicInteger(0);
            }

            if (jsonObj.has("MaxStepsDate")) {
                maxStepsDate = new AtomicLong(jsonObj.getLong("MaxStepsDate"));
            } else {
                maxStepsDate = new AtomicLong(0);
            }

            //arrivati qui l'oggetto e' valido (ma i campi possono essere vuoti)
            invalid = new AtomicBoolean(false);
        } catch (Exception ex) {
            Log.w(logTag, "eccezione get workout record da stringa: " + ex.getMessage() + " " +json);
            reset();
            invalid = new AtomicBoolean(true);
        }
    }

    /**
     * resetta tutti i campi a default
     */
    private void reset() {
        //record distanza
        maxDistance = new AtomicInteger(Float.floatToIntBits(0f));
        maxDistanceDate = new AtomicLong(0);

        //record tempo/durata
        maxTime = new AtomicLong(0);
        maxTimeDate = new AtomicLong(0);

        //record calorie
        maxCalories = new AtomicInteger(0);
        maxCaloriesDate = new AtomicLong(0);

        //record velocita'
        maxAverageSpeed = new AtomicInteger(Float.floatToIntBits(0f));
        maxAverageSpeedDate = new AtomicLong(0);

        //record steps
        maxSteps = new AtomicInteger(0);
        maxStepsDate = new AtomicLong(0);
    }

    /**
     * crea la versione json dell'oggetto
     * @return json obj con i dati dell'oggetto
     * @throws JSONException in caso di errori in scrittura dati
     */
    public JSONObject toJson() throws JSONException {
        // All ten keys are always written, so this output parses back as valid.
        JSONObject jObj = new JSONObject();

        //distanza, velocita' e calorie
        jObj.put("MaxDistance",Float.intBitsToFloat(maxDistance.get()));
        jObj.put("MaxAverageSpeed",Float.intBitsToFloat(maxAverageSpeed.get()));
        jObj.put("MaxCalories", maxCalories.get());

        //tempo/durata
        jObj.put("MaxTime", maxTime.get());

        //date associate
        jObj.put("MaxDistanceDate", maxDistanceDate.get());
        jObj.put("MaxAverageSpeedDate", maxAverageSpeedDate.get());
        jObj.put("MaxCaloriesDate", maxCaloriesDate.get());
        jObj.put("MaxTimeDate", maxTimeDate.get());

        //steps
        jObj.put("MaxSteps", maxSteps.get());
        jObj.put("MaxStepsDate", maxStepsDate.get());

        return jObj;
    }

    /**
     * crea la versione stringa del json
     * @return stringa con json oppure null in caso di errori
     */
    public String toJsonString() {
        try {
            return toJson().toString();
        } catch (Exception ex) {
            Log.w(logTag, "eccezione serializzazione oggetto come stringa: " + ex.getMessage());
            return null;
        }
    }

    //getter
    //------------------------------------------------
    public float getMaxDistance() {
        // The stored bits convert back exactly. For example, setMaxDistance(1.5f) followed by this
        // getter returns 1.5f.
        return Float.intBitsToFloat(maxDistance.get());
    }

    public long getMaxDistanceDate() {
        return maxDistanceDate.get();
    }

    public long getMaxTime() {
        return maxTime.get();
    }

    public long getMaxTimeDate() {
        return maxTimeDate.get();
    }

    public int getMaxCalories() {
        return maxCalories.get();
    }

    public long getMaxCaloriesDate() {
        return maxCaloriesDate.get();
    }

    public float getMaxAverageSpeed() {
        return Float.intBitsToFloat(maxAverageSpeed.get());
    }

    public long getMaxAverageSpeedDate() {
        return maxAverageSpeedDate.get();
    }

    public int getMaxSteps() {
        return maxSteps.get();
    }

    public long getMaxStepsDate() {
        return maxStepsDate.get();
    }

    /**
     * Validity is fixed by the constructor. No setter changes it.
     */
    public boolean isInvalid() {
        return invalid.get();
    }
    //------------------------------------------------

    //setter
    public void setMaxDistance(float maxDistance) {
        // Each setter replaces the value inside the existing atomic. A record and its date are
        // separate fields, so they are not updated together atomically.
        this.maxDistance.set(Float.floatToIntBits(maxDistance));
    }

    public void setMaxDistanceDate(long date) {
        maxDistanceDate.set(date);
    }

    public void setMaxTime(long maxTime) {
        this.maxTime.set(maxTime);
    }

    public void setMaxTimeDate(long date) {
        maxTimeDate.set(date);
    }

    public void setMaxCalories(int maxCalories) {
        this.maxCalories.set(maxCalories);
    }

    public void setMaxCaloriesDate(long date) {
        maxCaloriesDate.set(date);
    }

    public void setMaxAverageSpeed(float maxAverageSpeed) {
        this.maxAverageSpeed.set(Float.floatToIntBits(maxAverageSpeed));
    }

    public void setMaxAverageSpeedDate(long date) {
        maxAverageSpeedDate.set(date);
    }

    public void setMaxSteps(int maxSteps) {
        this.maxSteps.set(maxSteps);
    }

    public void setMaxStepsDate(long date) {
        maxStepsDate.set(date);
    }

    //----------------------------------
    // override funzioni base
    //----------------------------------
    @Override
    public String toString() {
        return toJsonString();
    }
}
