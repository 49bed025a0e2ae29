/*
 * Holds a typology label, price, usage start and end timestamps and a maximum distance, and
 * converts them to and from JSON. The string constructor requires all five keys; on empty input or
 * any parse error it falls back to initDefaults. Equipment nests one of these under its ExtraData
 * key.
 */
package it.brivira.rungpstracker.model2;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Workout {

    private static final String TAG = "it.brivira.rungpstracker.b.a.d";

    private String typology;
    private double price;
    private long startUsage;
    private long endUsage;
    private float maxDistance;

    public Workout() {
        initDefaults();
    }



    //costruttore (deserializzatore)
    public Workout(String jsonString) {

        if (TextUtils.isEmpty(jsonString)) {
            Log.w(TAG, "richiesta costruzione workout activity da stringa vuota o null");
            initDefaults();
        } else {
            try {
                JSONObject json = new JSONObject(jsonString);
                // A missing key throws, and the catch then resets every field, including any
                // already read.
                typology = json.getString("typology");
                price = json.getDouble("price");
                startUsage = json.getLong("start_usage");
                endUsage = json.getLong("end_usage");
                maxDistance = (float)json.getDouble("max_distance");
            } catch (Exception e) {
                //in caso di problemi istanzio i valori di default
                Log.w(TAG, "eccezione get extra data da stringa: " + e.getMessage() + " " + jsonString);
                initDefaults();
            }
        }
    }

    //inizializza i campi con i valori di default
    private void initDefaults() {
        typology = "";
        price = 0;
        // The default start is the current wall-clock time in milliseconds. Default instances made
        // at different moments therefore differ, and a failed parse stamps the time of loading.
        startUsage = java.lang.System.currentTimeMillis();
        endUsage = 0;
        maxDistance = 0;
    }


    /**
     * Writes the same five keys the constructor reads, so the output round-trips.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("typology", typology);
        json.put("price", price);
        json.put("start_usage", startUsage);
        json.put("end_usage", endUsage);
        json.put("max_distance", maxDistance);

        return json;
    }


    public String toJsonString() {
        try {
            return toJson().toString();
        } catch (Exception e) {
            Log.w(TAG, "eccezione serializzazione oggetto come stringa: " + e.getMessage());
            // Returns null on failure, and toString yields that null too.
            return null;
        }
    }

    public String getTypology() {
        return typology;
    }

    public void setTypology(String typology) {
        this.typology = typology;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public long getStartUsage() {
        return startUsage;
    }

    public void setStartUsage(long startUsage) {
        this.startUsage = startUsage;
    }

    public long getEndUsage() {
        return endUsage;
    }

    public void setEndUsage(long endUsage) {
        this.endUsage = endUsage;
    }

    public float getMaxDistance() {
        return maxDistance;
    }

    public void setMaxDistance(float maxDistance) {
        this.maxDistance = maxDistance;
    }

    @Override
    public String toString() {
        return toJsonString();
    }

}
