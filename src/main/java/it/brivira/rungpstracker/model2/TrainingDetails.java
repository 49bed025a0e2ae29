package it.brivira.rungpstracker.model2;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import it.brivira.rungpstracker.model.TrackerUtils;

/**
 * Descrive i dettagli dell'allenamento: riscaldamento, defaticamento, ripetizioni e intervalli
 */
public class TrainingDetails {
    private final static String logTag = "it.brivira.rungpstracker.b.a.n";

    // valore riscaldamento
    private int warmUp;

    // valore defaticamento
    private int coolDown;

    // numero giri ripetute dell'intero pacchetto
    private int repetitions;

    // indice ripetizione
    private int repetitionIndex;

    // record personali per questo training
    private WorkoutRecords workoutRecords;

    // valore registrato warmup
    private PrePostActivityInterval executedWarmUp;

    // valore registrato cooldown
    private PrePostActivityInterval executedCoolDown;

    // intervalli del training
    private final ArrayList<TrainingInterval> intervals;

    // indicatore unita di misura da utilizzare per registrare valori (-1 se non impostato)
    private int unityOfDistance;

    // flag di interruzione manuale
    private boolean manuallyStop;

    /**
     * costruttore vuoto
     */
    public TrainingDetails() {
        // The final list is created once and never replaced. reset() only clears it, so it must
        // exist before reset() runs.
        intervals = new ArrayList<>();
        reset();
    }

    /**
     * costruttore, quando disponibili dati serializzati
     * @param json stringa serializzata contenente i dettagli del workout
     */
    public TrainingDetails(String json) {
        // The list is created outside the try so that reset() in the catch can clear it.
        intervals = new ArrayList<>();
        try {
            //costruisco gli oggetti
            final JSONObject jsonObject = new JSONObject(json);

            if (jsonObject.has("WarmUp")) {
                setWarmUp(TrackerUtils.parseIntOrZero(jsonObject.getString("WarmUp")));
            } else {
                setWarmUp(0);
            }

            if (jsonObject.has("CoolDown")) {
                setCoolDown(TrackerUtils.parseIntOrZero(jsonObject.getString("CoolDown")));
            } else {
                setCoolDown(0);
            }

            if (jsonObject.has("ExecutedWarmUp")) {
                setExecutedWarmUp(new PrePostActivityInterval(jsonObject.getString("ExecutedWarmUp")));
                // An executed warm-up without valid times is dropped to null. toJson then leaves
                // the key out.
                if (!executedWarmUp.hasValidTimes()) {
                    executedWarmUp = null;
                }
            } else {
                executedWarmUp = null;
            }

            if (jsonObject.has("ExecutedCoolDown")) {
                setExecutedCoolDown(new PrePostActivityInterval(jsonObject.getString("ExecutedCoolDown")));
                if (!executedCoolDown.hasValidTimes()) {
                    executedCoolDown = null;
                }
            } else {
                executedCoolDown = null;
            }

            // Repetitions and TrainingIntervals are required. If either is missing, the whole
            // object resets, including the warm-up and cool-down already read.
            setRepetitions(TrackerUtils.parseIntOrZero(jsonObject.getString("Repetitions")));

            intervals.clear();
            final JSONArray arr = jsonObject.getJSONArray("TrainingIntervals");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                // Each element is turned back into a string and parsed again by TrainingInterval,
                // so every stored interval is its own object.
                intervals.add(new TrainingInterval(obj.toString()));
            }

            //legge record
            if (jsonObject.has("WorkoutRecords")) {
                workoutRecords = new WorkoutRecords(jsonObject.getString("WorkoutRecords"));
                // Records that parse as invalid are kept as null, so toJson leaves them out.
                if (workoutRecords.isInvalid()) {
                    workoutRecords = null;
                }
            } else {
                workoutRecords = null;
            }

            if (jsonObject.has("UnityOfDistance")) {
                setUnityOfDistance(jsonObject.getInt("UnityOfDistance"));
            } else {
                // -1 means no unit is set. toJson writes UnityOfDistance only when it is 0 or
                // more.
                setUnityOfDistance(-1);
            }

            if (jsonObject.has("ManuallyStop")) {
                setManuallyStop(jsonObject.getBoolean("ManuallyStop"));
            } else {
                setManuallyStop(false);
            }

            //predispongo le variabili aggiuntive
            setRepetitionIndex(0);
        } catch (Exception ex) {
            Log.w(logTag, "eccezione popolamento dettagli: " + ex.getMessage());
            // After any exception the object is empty, and intervals parsed before the failure are
            // cleared.
            reset();
        }
    }

    private void reset() {
        setWarmUp(0);
        setCoolDown(0);
        setRepetitions(0);
        setRepetitionIndex(0);
        intervals.clear();
        workoutRecords = null;
        executedCoolDown = null;
        executedWarmUp = null;
        unityOfDistance = -1;
        manuallyStop = false;
    }

    /**
     * repetitionIndex is not serialized, so every parsed object starts again at repetition 0.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jObj = new JSONObject();

        jObj.put("WarmUp", getWarmUp());
        jObj.put("CoolDown", getCoolDown());
        jObj.put("Repetitions", getRepetitions());
        jObj.put("ManuallyStop", manuallyStop);

        JSONArray arr = new JSONArray();
        for (TrainingInterval tr: intervals) {
            arr.put(tr.toJson());
        }
        jObj.put("TrainingIntervals", arr);

        //record personali dell'allenamento
        if (workoutRecords != null) {
            jObj.put("WorkoutRecords", workoutRecords.toJson());
        }

        //warmup e cooldown dell'allenamento
        if (executedWarmUp != null) {
            jObj.put("ExecutedWarmUp", executedWarmUp.toJson());
        }
        if (executedCoolDown != null) {
            jObj.put("ExecutedCoolDown", executedCoolDown.toJson());
        }

        //unita di misura della distanza
        if (unityOfDistance >= 0) {
            jObj.put("UnityOfDistance", unityOfDistance);
        }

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
    public int getWarmUp() {
        return warmUp;
    }

    public int getCoolDown() {
        return coolDown;
    }

    public int getRepetitions() {
        return repetitions;
    }

    //setter
    public void setWarmUp(int warmUp) {
        this.warmUp = warmUp;
    }

    public void setCoolDown(int coolDown) {
        this.coolDown = coolDown;
    }

    public void setRepetitions(int reps) {
        repetitions = reps;
    }

    public int getRepetitionIndex() {
        return repetitionIndex;
    }

    public void setRepetitionIndex(int repetitionIndex) {
        this.repetitionIndex = repetitionIndex;
    }

    public void setWorkoutRecords(WorkoutRecords workoutRecords) {
        if (workoutRecords != null && !workoutRecords.isInvalid()) {
            this.workoutRecords = workoutRecords;
        }
    }

    public void setExecutedWarmUp(PrePostActivityInterval executedWarmUp) {
        this.executedWarmUp = executedWarmUp;
    }

    public void setExecutedCoolDown(PrePostActivityInterval executedCoolDown) {
        this.executedCoolDown = executedCoolDown;
    }

    public PrePostActivityInterval getExecutedWarmUp() {
        return executedWarmUp;
    }

    public PrePostActivityInterval getExecutedCoolDown() {
        return executedCoolDown;
    }

    public void setManuallyStop(boolean manuallyStop) {
        this.manuallyStop = manuallyStop;
    }

    public boolean isManuallyStop() {
        return manuallyStop;
    }

    public void setUnityOfDistance(int _unityOfDistance) {
        unityOfDistance = _unityOfDistance;
    }

    public int getUnityOfDistance() {
        return unityOfDistance;
    }

    //funzioni utili
    //-------------------------------------

    /**
     * fornisce l'intervallo all'indice richiesto
     * @param index indice dell'intervallo
     * @return intervallo oppure null se l'indice non e' valido
     */
    public TrainingInterval getInterval(int index) {
        // A negative or too-large index returns null instead of throwing.
        if (intervals != null && intervals.size() > index && index >= 0) {
            return intervals.get(index);
        }
        return null;
    }

    /**
     * indica se esiste un intervallo con open ended
     * @return true se esiste un intervallo con open ended
     */
    public boolean hasOpenEndedInterval() {
        if (intervals != null) {
            for (TrainingInterval interval : intervals) {
                if ((interval.getType() == 3) && //  è un work
                    (interval.getLaps() == 0)){ //e i giri sono open ended
                    return true;
                }
            }
        }
        //non trovato intervallo open ended
        return false;
    }

    /**
     * indica se i giri degli intervalli a giri (tipi 2 e 3) sono numeri validi: da 0 (giri
     * non definiti) a 1000, il limite del dialog dei giri
     * @return true se tutti gli intervalli a giri hanno un numero di giri valido
     */
    public boolean hasValidCustomLaps() {
        for (TrainingInterval interval : intervals) {
            final int type = interval.getType();
            if ((type == 2 || type == 3) && (interval.getLaps() < 0 || interval.getLaps() > 1000)) {
                return false;
            }
        }
        return true;
    }

    /**
     * indica se esiste almeno un intervallo di tipo lavoro
     * @return true se esiste almeno un intervallo di tipo lavoro
     */
    public boolean hasWorkInterval() {
        if (intervals != null) {
            for (TrainingInterval interval : intervals) {
                if (interval.getType() == 3) {
                    return true;
                }
            }
        }
        //non ha intervallo di lavoro
        return false;
    }

    /**
     * fornisce gli intervalli
     * @return gli intervalli del training
     */
    /**
     * indica se l'allenamento non chiede distanze, e quindi puo' essere svolto senza GPS
     * @return true se nessun intervallo ha una distanza
     */
    public boolean isNoGpsTraining() {
        for (TrainingInterval interval : intervals) {
            if (interval.getDistance() > 0) {
                return false;
            }
        }
        return true;
    }

    public ArrayList<TrainingInterval> getIntervals() {
        // This returns the live list, not a copy. Callers that add or remove items change this
        // object.
        return intervals;
    }

    /**
     * calcola la distanza totale degli intervalli di lavoro, una per ogni lap eseguito
     * @return la distanza totale di lavoro
     */
    public float getTotalWorkDistance() {
        float result = 0f;

        for (TrainingInterval interval: intervals) {
            if (interval.getType() == 3) {
                for (LapInterval lap : interval.getExecutedLaps()) {
                    // Only type 3 intervals count. The interval's own distance is added once per
                    // executed lap, not the lap's measured value. For example, 3 executed laps
                    // where getDistanceInUnit returns 400 add 1200.
                    result += interval.getDistanceInUnit(unityOfDistance);
                }
            }
        }

        return result;
    }

    /**
     * fornisce il totale effettivo di record di tipo work + recovery, cioè il totale di lap
     * @return totale effettivo di record
     */
    public int getRecordCount() {
        int count = 0;
        for (TrainingInterval interval: intervals) {
            final int type = interval.getType();
            // Only types 2 and 3 are counted, as executed laps. Intervals of other types add
            // nothing.
            if ((type == 2) ||
                    (type == 3)) {
                count += interval.getExecutedLaps().size();
            }
        }

        return count;
    }

    /**
     * crea la lista degli intervalli espansi, un elemento per ogni lap
     * @return lista degli intervalli espansi
     */
    public ArrayList<TrainingInterval> expandRepetitions() {
        final ArrayList<TrainingInterval> result = new ArrayList<>();

        for (TrainingInterval interval: intervals) {
            final int type = interval.getType();
            if ((type == 2) ||
                    (type == 3)) {
                // Types 2 and 3 become one copy per lap. Every other type is added as the same
                // instance, not a copy.
                int laps = interval.getLaps();

                //se open-ended il numero di laps viene dedotto dall'effettiva registrazione
                if ( (laps == 0) && (interval.getExecutedLaps() != null) ) {
                    // Zero planned laps means the executed lap count is used instead. If there is
                    // no executed list, laps stays 0 and the interval adds nothing.
                    laps = interval.getExecutedLaps().size();
                }

                //intervallo da ripetere
                for (int i = 0; i < laps; i++) {
                    // Copies go through JSON so that setting the lap does not touch the original.
                    // Lap numbers are 1-based: 3 laps give copies at lap 1, 2 and 3.
                    TrainingInterval newInt = new TrainingInterval(interval.toJsonString());
                    newInt.setCurrentLap(i+1);
                    result.add(newInt);
                }
            } else {
                //intervallo singolo
                result.add(interval);
            }
        }

        return result;
    }

    /**
     * controlla che ci siano intervalli di lavoro e di recupero
     * @return true se manca almeno uno dei due tipi di intervalli
     */
    public boolean isIncomplete() {
        // An empty list counts as complete and returns false.
        boolean result = false;

        if ((intervals != null) && (intervals.size() > 0)) {
            boolean hasWork = false;
            boolean hasRecovery = false;

            for (TrainingInterval interval: intervals) {
                int currType = interval.getType();
                // Type 3 sets the work flag. Types 2 and 0 set the recovery flag. Any other type
                // sets neither.
                if (currType == 3) {
                    hasWork = true;
                    continue;
                }

                if ((currType == 2) ||
                        (currType == 0)) {
                    hasRecovery = true;
                }
            }

            //incompleto se manca almeno uno dei due tipi di intervalli
            return !hasWork || !hasRecovery;
        }

        return result;
    }

    /**
     * controlla che i giri non definiti (lavoro open ended) siano validi
     * @return true se manca un lavoro open ended oppure se e' l'unico elemento del training
     */
    public boolean areUndefinedLapsValid() {
        // An empty list returns false.
        boolean result = false;

        if ((intervals != null) && (intervals.size() > 0)) {
            boolean multipleWork = intervals.size() > 1;
            boolean hasOpenEndedWork = false;
            boolean hasWarmupCooldown = (repetitions > 1) || (warmUp > 0) || (coolDown > 0) || multipleWork;

            for (TrainingInterval interval: intervals) {
                int currType = interval.getType();
                if (currType == 3 && interval.getLaps() == 0) {
                    hasOpenEndedWork = true;
                    continue;
                }
                hasWarmupCooldown = true;
            }

            return !hasOpenEndedWork || !hasWarmupCooldown;
        }

        return result;
    }

    /**
     * indica se l'intervallo indicato e' l'ultimo della lista e risulta completato
     * @return true lo e', false non lo e'
     */
    public boolean isLastIntervalFinished(TrainingInterval liveInterval) {
        // Only the last interval is checked. A matching interval earlier in the list gives false
        // even when it is complete.
        if (intervals.size() > 0) {
            int index = intervals.size()-1;
            TrainingInterval currInterval = intervals.get(index);

            if (currInterval.matches(liveInterval)) {
                return currInterval.isComplete();
            }
        }

        return false;
    }

    /**
     * sceglie l'opportuno intervallo di riferimento
     * @param prevInterval ultimo intervallo, oppure null per partire dall'inizio
     * @param nextStep indica se andare in avanti o solo un'anteprima
     * @return intervallo corretto, se nullo si va alla fine
     */
    public TrainingInterval nextInterval(TrainingInterval prevInterval, boolean nextStep) {
        // With a null prevInterval this returns the first interval. Otherwise it returns the
        // matching interval while it still has laps to do, or the interval after it.
        boolean jumpNextElement = false;
        for (TrainingInterval interval: intervals) {
            if (prevInterval == null || jumpNextElement) {
                //nessun potenziale elemento, torno quello che trovo
                return interval;
            } else if (interval.matches(prevInterval)) {
                if (nextStep) {
                    if (!interval.isComplete()) {
                        return interval;
                    }
                } else {
                    //cerca di vedere cosa seguirebbe
                    TrainingInterval fake = new TrainingInterval(interval.toJsonString());
                    fake.addLap(new LapInterval());

                    if (!fake.isComplete()) {
                        return fake;
                    }
                }

                //passo avanti all'elemento successivo a quello corrente
                jumpNextElement = true;
            }
        }

        //ripetizioni se previste
        if (repetitions > 1) {
            // This is reached when the match was last in the list or nothing matched. The index
            // stays advanced only when nextStep is true, and a preview undoes the increment.
            // Example: with 3 repetitions at index 1, a step moves to 2 and restarts at the first
            // interval. At index 2 the next step leaves the index at 3 and returns null.
            ++repetitionIndex;
            // An empty list returns null even when repetitions remain.
            if ( (repetitionIndex < repetitions) && (intervals.size() > 0)) {
                if (!nextStep) {
                    --repetitionIndex;
                }

                return intervals.get(0);
            } else {
                if (!nextStep) {
                    --repetitionIndex;
                }
            }
        }

        return null;
    }

    /**
     * inserisce un nuovo intervallo
     * @param newInterval intervallo da inserire alla lista
     * @param position indice in posizione (fuori intervallo in coda altrimenti in posizione)
     */
    public void addInterval(TrainingInterval newInterval, int position) {
        // A position equal to size appends at the end. A negative or larger position also appends
        // instead of throwing.
        if ((position >= 0) && (position <= intervals.size())) {
            Log.d(logTag, "aggiungo nuovo intervallo ad indice: "+position);
            intervals.add(position, newInterval);
        } else {
            intervals.add(newInterval);
        }

        Log.d(logTag, "nuovo training interval aggiunto, numero: " + intervals.size() + " index: " + position);
    }

    /**
     * rimuove l'intervallo richiesto
     * @param objId id dell'intervallo da rimuovere
     * @return indice dell'intervallo rimosso oppure -1 se non trovato
     */
    public int removeInterval(int objId) {
        Iterator<TrainingInterval> iterator = intervals.iterator();
        int counter = 0;
        while (iterator.hasNext()) {
            // Only the first interval with this id is removed. The returned index is its position
            // before removal.
            if (iterator.next().getObjId() == objId) {
                iterator.remove();
                Log.d(logTag, "rimosso interval con id: " + objId + " counter: " + counter);
                return counter;
            }
            ++counter;
        }

        return -1;
    }

    /**
     * swap degli intervalli (x->y e y->x)
     * @param index1 intervallo 1 da switchare
     * @param index2 intervallo 2 da switchare
     */
    public void swapIntervals(int index1, int index2) {
        Log.d(logTag, "swap intervalli da indice: " + index1 + " a indice: " + index2);

        if ((intervals != null) &&  (index1 >= 0) && (index2 >= 0)){
            final int currIntervalsSize = intervals.size();
            // Equal indices or an index out of range leave the list unchanged, with nothing
            // reported.
            if (currIntervalsSize > index1 && currIntervalsSize > index2 && index1 != index2) {
                Collections.swap(intervals, index1, index2);
            }
        }
    }

    //----------------------------------
    // override funzioni base
    //----------------------------------
    @Override
    public String toString() {
        return toJsonString();
    }
}
