package it.brivira.rungpstracker.model2;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Descrive uno speciale workout eseguito come training con intervalli dettagliati
 */
public class TrainingSession {
    /**
     * The tag string is used only for logging.
     */
    private final static String logTag = "it.brivira.rungpstracker.b.a.m";

    // nome che descrive il periodo
    private String periodName;

    // indicatore di allenamento definito dall'utente
    private int userDefined;

    // id di riferimento dell'elemento
    private long elementId;

    // id locale
    private long localId;

    // dettagli del training
    private TrainingDetails details;

    /**
     * costruttore di default: inizializza valori di default
     */
    public TrainingSession() {
        // Defaults: elementId and localId are -1, userDefined is 1, periodName is empty, and
        // details is an empty TrainingDetails.
        reset();
    }

    /**
     * costruttore, quando disponibili dati serializzati
     * @param json stringa serializzata contenente i dettagli del workout
     */
    public TrainingSession(String json) {
        // Null or empty input gives the same defaults as the no-argument constructor and does not
        // throw. Only the logged warning tells the two cases apart.
        if (TextUtils.isEmpty(json)) {
            Log.w(logTag, "richiesta costruzione di training interval da stringa vuota o null");
            reset();
            return;
        }
        try {
            final JSONObject jsonObj = new JSONObject(json);
            setPeriodName(jsonObj.getString("PeriodName"));
            setElementId(jsonObj.getLong("ElementId"));

            // A missing IsUserDefined key falls back to 1, the same value reset() uses.
            if (jsonObj.has("IsUserDefined")) {
                setUserDefined(jsonObj.getInt("IsUserDefined"));
            } else {
                setUserDefined(1);
            }

            // The nested TrainingDetails catches its own parse errors. A broken Details value
            // therefore yields empty details here instead of resetting the whole session.
            setDetails(new TrainingDetails(jsonObj.getString("Details")));
        } catch (Exception ex) {
            Log.w(logTag, "eccezione get training session da stringa: " + ex.getMessage() + " " +json);
            // If PeriodName, ElementId or Details is missing, fields already assigned are
            // discarded and every default is restored.
            reset();
        }
    }

    /**
     * crea la versione json dell'oggetto
     * @return json obj con i dati dell'oggetto
     * @throws JSONException in caso di errori in scrittura dati
     */
    public JSONObject toJson() throws JSONException {
        // localId is never written, so after a JSON round trip it is back at -1.
        JSONObject jObj = new JSONObject();

        jObj.put("PeriodName", getPeriodName());
        jObj.put("ElementId", getElementId());
        jObj.put("IsUserDefined", userDefined);
        // details is never null: reset() always creates it and setDetails ignores null.
        jObj.put("Details", details.toJson());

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
            // This returns null on failure, so toString() can return null too.
            return null;
        }
    }

    private void reset() {
        periodName = "";
        userDefined = 1;
        elementId = -1;
        localId = -1;
        details = new TrainingDetails();
    }

    //getters
    public String getPeriodName() {
        return periodName;
    }

    public long getElementId() {
        return elementId;
    }

    //setters
    public void setUserDefined(int userDefined) {
        this.userDefined = userDefined;
    }

    public void setPeriodName(String periodName) {
        this.periodName = periodName;
    }

    public void setElementId(long elementId) {
        this.elementId = elementId;
    }

    public void setDetails(TrainingDetails details) {
        // Null is ignored so that the current details stay in place.
        if (details != null) {
            this.details = details;
        }
    }

    public TrainingDetails getDetails() {
        return details;
    }

    public long getLocalId() {
        return localId;
    }

    public void setLocalId(long localId) {
        this.localId = localId;
    }

    //----------------------------------
    // override funzioni base
    //----------------------------------
    @Override
    public String toString() {
        return toJsonString();
    }

}
