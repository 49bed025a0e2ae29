package it.brivira.rungpstracker.model2;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * classe che descrive una workout repetition realizzata quando si prevedono ripetizioni multiple
 */
public class WorkoutRepetition {
    private final static String logTag = "it.brivira.rungpstracker.b.a.q";

    // indica il numero di ripetizione
    private int repetitionNumber;

    // data e ora di quando completata una certa ripetizione
    private long repetitionEndDateTime;

    // eventuale tempo di pausa tra le ripetizioni
    private long repetitionPausedTime;

    //indica l'invalidita di questo oggetto valutata in fase di creazione
    private boolean invalid;

    /**
     * costruttore vuoto
     */
    public WorkoutRepetition() {
        // A default-constructed repetition is valid. Only the JSON constructor can produce an
        // invalid one.
        reset();
        invalid = false;
    }

    /**
     * costruttore, quando disponibili dati serializzati
     * @param json stringa serializzata contenente i dettagli della ripetizione
     */
    public WorkoutRepetition(String json) {
        // Null or empty input keeps the default values but flags the object invalid.
        if (TextUtils.isEmpty(json)) {
            Log.w(logTag, "richiesta costruzione di workout repetition da stringa vuota o null");
            reset();
            invalid = true;
            return;
        }

        try {
            final JSONObject jsonObj = new JSONObject(json);

            // RepetitionNumber and RepetitionEndDateTime are required. If either is missing, the
            // object resets and is flagged invalid.
            setRepetitionNumber(jsonObj.getInt("RepetitionNumber"));
            setRepetitionEndDateTime(jsonObj.getLong("RepetitionEndDateTime"));
            if (jsonObj.has("RepetitionPausedTime")) {
                setRepetitionPausedTime(jsonObj.getLong("RepetitionPausedTime"));
            } else {
                // -1 means no paused time was recorded. reset() uses the same value.
                setRepetitionPausedTime(-1);
            }

            //arrivati qui l'oggetto e' valido (ma i campi possono essere vuoti)
            invalid = false;
        } catch (Exception ex) {
            Log.w(logTag, "eccezione get workout repetition da stringa: " + ex.getMessage() + " " +json);
            reset();
            invalid = true;
        }
    }

    /**
     * resetta tutti i campi a default
     */
    private void reset() {
        // Defaults: repetition 0, end time 0, paused time -1. The invalid flag is left to the
        // caller.
        setRepetitionNumber(0);
        setRepetitionEndDateTime(0);
        setRepetitionPausedTime(-1);
    }

    /**
     * crea la versione json dell'oggetto
     * @return json obj con i dati dell'oggetto
     * @throws JSONException in caso di errori in scrittura dati
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jObj = new JSONObject();

        jObj.put("RepetitionNumber", getRepetitionNumber());
        jObj.put("RepetitionEndDateTime", getRepetitionEndDateTime());
        // Paused time is always written, even when it is -1. Both a -1 value and a missing key
        // parse back to -1.
        jObj.put("RepetitionPausedTime", repetitionPausedTime);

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

    /**
     * fornisce l'indice di ripetizione
     * @return indice della ripetizione
     */
    public int getRepetitionNumber() {
        return repetitionNumber;
    }

    /**
     * fornisce la data di completamento della ripetizione
     * @return la data di completamento della ripetizione
     */
    public long getRepetitionEndDateTime() {
        return repetitionEndDateTime;
    }

    /**
     * imposta l'indice di ripetizione
     * @param repetitionNumber indice della ripetizione
     */
    public void setRepetitionNumber(int repetitionNumber) {
        this.repetitionNumber = repetitionNumber;
    }

    /**
     * imposta la data di completamento della ripetizione
     * @param repetitionEndDateTime data di completamento della ripetizione
     */
    public void setRepetitionEndDateTime(long repetitionEndDateTime) {
        this.repetitionEndDateTime = repetitionEndDateTime;
    }

    /**
     * imposta il tempo di pausa della ripetizione
     * @param repetitionPausedTime tempo di pausa
     */
    public void setRepetitionPausedTime(long repetitionPausedTime) {
        this.repetitionPausedTime = repetitionPausedTime;
    }

    /**
     * indica se l'oggetto sia stato correttamente valorizzato
     * @return true invalido, false valido
     */
    public boolean isInvalid() {
        // Only the constructors set this flag. No setter clears it, even after every field has
        // been assigned.
        return invalid;
    }

    /**
     * override toString()
     * @return rappresentazione json dell'oggetto
     */
    @Override
    public String toString() {
        // This returns null if serialization fails.
        return toJsonString();
    }
}
