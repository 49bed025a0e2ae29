/*
 * Records one lap of an activity: its lap and repetition numbers, start and end timestamps, paused
 * time and lap time, with JSON round-tripping. The string constructor needs all six keys. On empty
 * input or any parse error it resets every field to defaults and sets usingDefaults. The
 * no-argument constructor uses the same defaults but leaves the flag false. toJson writes the same
 * six keys the constructor reads, so its output can be fed straight back in.
 */
package it.brivira.rungpstracker.model2;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

//oggetto che rappresenta una suddivisione delle attività per lap
public class LapInterval {
    private static final String TAG = "it.brivira.rungpstracker.b.a.g";

    //indica se sto usando un'istanza dei valori di default o meno..
    private boolean usingDefaults;

    //i lap partono da 1 (numero del lap corrente)
    private int lapNumber;
    //numero ripetizione (dell'allenamento)
    private int repetitionNumber;
    /**
     * Timestamps and durations are kept as raw longs. This class does no arithmetic, conversion or
     * ordering check on them.
     */
    private long lapStartDateTime;
    private long lapEndDateTime;
    private long lapPausedTime;
    private long lapTime;


    //costruttore vuoto utilizza i valori di default
    public LapInterval() {
        //reimposto i valori di default
        resetToDefaults();
        usingDefaults = false;
    }

    //costruttore (deserializzatore)
    public LapInterval(String jsonString) {

        if (TextUtils.isEmpty(jsonString)) {
            Log.w(TAG, "richiesta costruzione di lap interval da stringa vuota o null");
            resetToDefaults();
            usingDefaults = true;
        } else {
            try {
                JSONObject json = new JSONObject(jsonString);

                // Every key is mandatory. One missing or non-numeric value throws, and all values
                // read so far are replaced by defaults.
                lapNumber = json.getInt("LapNumber");
                repetitionNumber = json.getInt("RepetitionNumber");
                lapStartDateTime = json.getLong("LapStartDateTime");
                lapEndDateTime = json.getLong("LapEndDateTime");
                lapPausedTime = json.getLong("LapPausedTime");
                lapTime = json.getLong("LapTime");
                usingDefaults = false;

            } catch (Exception e) {
                //in caso di problemi istanzio i valori di default
                Log.w(TAG, "eccezione get interval lap da stringa: " + e.getMessage() + " " + jsonString);
                resetToDefaults();
                // Lets callers tell a failed load from a real lap, since the defaults alone look
                // like a valid first lap.
                usingDefaults = true;
            }
        }
    }

    //inizializza i campi con i valori di default
    private void resetToDefaults() {
        repetitionNumber = 0;
        lapStartDateTime = 0;
        lapEndDateTime = 0;
        lapPausedTime = 0;
        // The default lap is 1, while the default repetition is 0.
        lapNumber = 1;
        lapTime = 0;
    }



    /**
     * Key order here differs from the constructor's, which does not matter because keys are looked
     * up by name.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("LapPausedTime", lapPausedTime);
        json.put("LapStartDateTime", lapStartDateTime);
        json.put("LapEndDateTime", lapEndDateTime);
        json.put("RepetitionNumber", repetitionNumber);
        json.put("LapNumber", lapNumber);
        json.put("LapTime", lapTime);

        return json;
    }


    public String toJsonString() {
        try {
            return toJson().toString();
        } catch (Exception e) {
            Log.w(TAG, "eccezione serializzazione oggetto come stringa: " + e.getMessage());
            // Returns null instead of throwing, and toString yields that null too.
            return null;
        }
    }

    public int getLapNumber() {
        return lapNumber;
    }

    public void setLapNumber(int lapNumber) {
        this.lapNumber = lapNumber;
    }

    public void setLapStartDateTime(long lapStartDateTime) {
        this.lapStartDateTime = lapStartDateTime;
    }

    public long getLapEndDateTime() {
        return lapEndDateTime;
    }

    public void setLapEndDateTime(long lapEndDateTime) {
        this.lapEndDateTime = lapEndDateTime;
    }

    public long getLapPausedTime() {
        return lapPausedTime;
    }

    public void setLapPausedTime(long lapPausedTime) {
        this.lapPausedTime = lapPausedTime;
    }

    public int getRepetitionNumber() {
        return repetitionNumber;
    }

    public void setLapTime(long lapTime) {
        this.lapTime = lapTime;
    }

    public long getLapTime() {
        return lapTime;
    }

    public void setRepetitionNumber(int repetitionNumber) {
        this.repetitionNumber = repetitionNumber;
    }

    public boolean isUsingDefaults() {
        return usingDefaults;
    }

    @Override
    public String toString() {
        return toJsonString();
    }

}
