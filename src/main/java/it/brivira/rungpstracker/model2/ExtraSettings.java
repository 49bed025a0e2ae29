/*
 * Stores four heart-rate zone upper bounds plus an estimated maximum heart rate derived from the
 * highest zone, and round-trips the bounds as JSON under a heart_rate_zones object. Both
 * constructors start from the defaults 110/130/150/170 when they have nothing usable. The string
 * constructor also records whether it had to fall back, which isUsingDefaults reports. The
 * estimate is recomputed in resetToDefaults and after parsing. It is not serialized, so on load it
 * is always rebuilt from anaerobicMax.
 */
package it.brivira.rungpstracker.model2;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ExtraSettings {
    private static final String TAG = "it.brivira.rungpstracker.b.a.f";

    /**
     * Derived from anaerobicMax and never written to JSON.
     */
    private int estimatedMaxHeartRate; //max frequenza cardiaca stimata

    //indica se sto usando un'istanza dei valori di default o meno..
    private boolean usingDefaults;

    private int heartRateEasyMax; // di default 110
    private int fatBurningMax; //di default 130
    private int aerobicMax; //di default 150
    private int anaerobicMax; // di default 170


    //costruttore vuoto utilizza i valori di default
    public ExtraSettings() {
        //reimposto i valori di default
        resetToDefaults();
        usingDefaults = false;
    }

    //costruttore (deserializzatore)
    public ExtraSettings(String jsonString) {

        if (TextUtils.isEmpty(jsonString)) {
            Log.w(TAG, "richiesta costruzione extra settings da stringa vuota o null");
            resetToDefaults();
            // Marks this instance as built from defaults, so isUsingDefaults returns true.
            usingDefaults = true;
        } else {
            try {
                JSONObject json = new JSONObject(jsonString);
                // All four keys must be present as integers inside heart_rate_zones. A missing
                // object or key throws, and every zone then falls back to its default.
                JSONObject zonesJson =  json.getJSONObject("heart_rate_zones");

                heartRateEasyMax = zonesJson.getInt("heart_rate_easy_max");
                fatBurningMax = zonesJson.getInt("heart_rate_fat_burning_max");
                aerobicMax = zonesJson.getInt("heart_rate_aerobic_max");
                anaerobicMax = zonesJson.getInt("heart_rate_anaerobic_max");
                // Runs only after all four bounds are read, because the estimate depends on
                // anaerobicMax.
                computeEstimatedMaxHeartRate();
                usingDefaults = false;

            } catch (Exception e) {
                //in caso di problemi istanzio i valori di default
                Log.w(TAG, "eccezione get extra settings da stringa: " + e.getMessage() + " " + jsonString);
                resetToDefaults();
                usingDefaults = true;
            }
        }
    }

    //inizializza i campi con i valori di default
    private void resetToDefaults() {
        heartRateEasyMax = 110;
        fatBurningMax = 130;
        aerobicMax = 150;
        anaerobicMax = 170;
        // Must come after anaerobicMax is set. With the default 170: 170 * 100 / 90 = 188.9, which
        // rounds to 189.
        computeEstimatedMaxHeartRate();
    }


    //calcola la max frequenza cardiaca stimata
    private void computeEstimatedMaxHeartRate() {
        //anaerobic max corrisponde al 90% del massimo
        estimatedMaxHeartRate = (int)Math.round(anaerobicMax * 100.0 / 90.0);
    }

    /**
     * Writes only the four zone bounds, nested under heart_rate_zones, in exactly the shape the
     * string constructor reads back.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        JSONObject heartRateZonesJson = new JSONObject();
        heartRateZonesJson.put("heart_rate_easy_max", heartRateEasyMax);
        heartRateZonesJson.put("heart_rate_fat_burning_max", fatBurningMax);
        heartRateZonesJson.put("heart_rate_aerobic_max", aerobicMax);
        heartRateZonesJson.put("heart_rate_anaerobic_max", anaerobicMax);

        json.put("heart_rate_zones", heartRateZonesJson);

        return json;
    }


    public String toJsonString() {
        try {
            return toJson().toString();
        } catch (Exception e) {
            Log.w(TAG, "eccezione serializzazione oggetto come stringa: " + e.getMessage());
            // Returns null rather than throwing, and toString passes that null on.
            return null;
        }
    }

    public int getHeartRateEasyMax() {
        return heartRateEasyMax;
    }


    public int getFatBurningMax() {
        return fatBurningMax;
    }


    public int getAerobicMax() {
        return aerobicMax;
    }


    public int getAnaerobicMax() {
        return anaerobicMax;
    }

    public int getEstimatedMaxHeartRate() {
        return estimatedMaxHeartRate;
    }

    public void setHeartRateEasyMax(int easyMax) {
        heartRateEasyMax = easyMax;
    }

    public void setFatBurningMax(int fatBurningMax) {
        this.fatBurningMax = fatBurningMax;
    }

    public void setAerobicMax(int aerobicMax) {
        this.aerobicMax = aerobicMax;
    }

    public void setAnaerobicMax(int anaerobicMax) {
        this.anaerobicMax = anaerobicMax;
    }

    public boolean isUsingDefaults() {
        return usingDefaults;
    }

    @Override
    public String toString() {
        return toJsonString();
    }

}
