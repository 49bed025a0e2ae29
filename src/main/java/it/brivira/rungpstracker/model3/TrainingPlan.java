/*
 * Models a training plan made of ordered training periods, built from and written back to JSON,
 * and works out which session the user should run next. Constructors parse the plan fields and the
 * "details" array into TrainingPeriod objects, each stamped with an increasing object id from
 * periodIndex. The add, remove, swap and update methods edit that list in place, and updatePeriod
 * finds its target by object id. getNextSession reads the latest unfinished executed-training
 * record from the content provider and walks the periods to map the executed count onto a day
 * session.
 */
package it.brivira.rungpstracker.model3;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import it.brivira.rungpstracker.RunGpsContentProvider;
import it.brivira.rungpstracker.model2.TrainingSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrainingPlan {
    private String name;
    /**
     * Ordered periods of the plan. Every path that builds a plan sets it to a list, and the null
     * checks in the methods only guard direct use before that.
     */
    private ArrayList<TrainingPeriod> periods = null;
    /**
     * Next object id to hand out. It starts at 1 and only grows, so ids stay unique within a plan
     * even after a removal.
     */
    private int periodIndex;
    private long id;
    private int userDefined;

    private static final String TAG = "it.brivira.rungpstracker.c.t";

    public TrainingPlan() {
        resetDefaults();
    }

    /**
     * A null or empty string, or any parse failure, leaves the plan at the defaults of
     * resetDefaults. Missing keys keep the local defaults: empty name and details, id -1,
     * userDefined 1. The keys are case-sensitive and match those that toJson writes.
     */
    public TrainingPlan(String jsonStr) {
        if (TextUtils.isEmpty(jsonStr)) {
            Log.w(TAG, "richiesta costruzione di training interval da stringa vuota o null");
            resetDefaults();
            return;
        }

        try {
            JSONObject jObj = new JSONObject(jsonStr);
            String name = "";
            String details = "";
            long id = -1;
            int userDefined = 1;

            if (jObj.has("name"))
                name = jObj.getString("name");
            if (jObj.has("details"))
                details = jObj.getString("details");
            if (jObj.has("Id"))
                id = jObj.getLong("Id");
            if (jObj.has("IsUserDefined"))
                userDefined = jObj.getInt("IsUserDefined");

            initialize(name, id, details, userDefined);

        } catch (Exception e) {
            Log.w(TAG, "eccezione get training plan model da stringa: " + e.getMessage() + " " + jsonStr);
            resetDefaults();
        }
    }

    public TrainingPlan(String name, long id, String details, int userDefined) {
        initialize(name, id, details, userDefined);
    }

    /**
     * Parses the details JSON array into periods and gives them object ids 1, 2, 3 in array order.
     * If any element fails to parse, the whole list is cleared, so a half-built plan is never
     * kept. periodIndex then points at the next free id.
     */
    private void initialize(String name, long id, String details, int userDefined) {
        periodIndex = 1;

        this.name = name;
        this.id = id;
        this.userDefined = userDefined;

        periods = new ArrayList<TrainingPeriod>();

        if (TextUtils.isEmpty(details)) {
            Log.w(TAG, "richiesta costruzione dettagli training plan con stringa vuota, ignoro");
            return;
        }

        try {
            JSONArray jArr = new JSONArray(details);

            for (int i = 0; i < jArr.length(); i++) {
                JSONObject jObj = jArr.getJSONObject(i);
                TrainingPeriod toAdd = new TrainingPeriod(jObj.toString());
                toAdd.setObjId(periodIndex);
                periods.add(toAdd);
                periodIndex++;
            }
        } catch (Exception e) {
            Log.w(TAG, "eccezione costruzione dettagli training plan da stringa: " + e.getMessage() + " " + details);
            periods.clear();
        }
    }

    /**
     * Periods are written as a JSON array under "details", built by periodsToJson.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jObj = new JSONObject();
        jObj.put("name", name);
        jObj.put("IsUserDefined", userDefined);
        jObj.put("details", periodsToJson());
        jObj.put("Id", id);

        return jObj;
    }

    /**
     * Returns null instead of throwing when serialization fails, so callers must handle null.
     */
    public String toJsonString() {
        try {
            return toJson().toString();
        } catch (Exception e) {
            Log.w(TAG, "eccezione serializzazione oggetto come stringa: " + e.getMessage());
            return null;
        }
    }

    /**
     * A period whose own toJson throws is logged and left out of the array, so the output can have
     * fewer entries than getPeriodCount.
     */
    private JSONArray periodsToJson() {
        JSONArray jArr = new JSONArray();
        if (periods != null) {
            for (TrainingPeriod item : periods) {
                try {
                    jArr.put(item.toJson());
                } catch (Exception e) {
                    Log.w(TAG, "eccezione get oggetto json da period model: " + e.getMessage());
                }
            }
        }
        return jArr;
    }

    public String periodsToString() {
        return periodsToJson().toString();
    }

    private void resetDefaults() {
        name = "";
        periods = new ArrayList<TrainingPeriod>();
        periodIndex = 1;
        id = -1;
        userDefined = 1;
    }

    public void setUserDefined(int userDefined) {
        this.userDefined = userDefined;
    }

    public int getUserDefined() {
        return this.userDefined;
    }

    public String getName() {
        return name;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Returns the live list, not a copy, so changes the caller makes show up in the plan.
     */
    public ArrayList<TrainingPeriod> getPeriods() {
        return periods;
    }

    public int getPeriodCount() {
        if (periods == null)
            return 0;
        else
            return periods.size();
    }

    /**
     * Overwrites whatever object id the period carried with the next one from periodIndex. Adding
     * three periods to a new plan therefore gives them ids 1, 2 and 3.
     */
    public void addPeriod(TrainingPeriod val) {
        if (periods == null)
            periods = new ArrayList<TrainingPeriod>();
        val.setObjId(periodIndex);
        periods.add(val);
        periodIndex++;
        Log.d(TAG, "aggiunto nuovo trainining period, object id: " + val.getObjId());
    }

    /**
     * If the period cannot be built from the string, the exception is logged and nothing is added.
     */
    public void addPeriodFromJson(String jsonStr) {
        if (periods == null)
            periods = new ArrayList<TrainingPeriod>();
        try {
            TrainingPeriod val = new TrainingPeriod(jsonStr);
            addPeriod(val);
        } catch (Exception e) {
            Log.d(TAG, "eccezione aggiunta training period: " + e.getMessage() + " stringa: " + jsonStr);
        }
    }

    public TrainingPeriod getPeriod(int index) {
        if (periods == null)
            return null;

        // Out-of-range or negative indexes return null instead of throwing.
        if (periods.size() <= index || index < 0)
            return null;

        return periods.get(index);
    }

    public void removePeriod(int index) {
        if (periods == null)
            return;

        if (periods.size() <= index || index < 0)
            return;

        periods.remove(index);
    }

    /**
     * Invalid, negative or equal indexes are ignored without any error being raised.
     */
    public void swapPeriods(int index1, int index2) {
        Log.d(TAG, "swap periodi da indice: " + index1 + " a indice: " + index2);

        if (periods == null)
            return;

        if (index1 < 0 || index2 < 0)
            return;

        if (index1 == index2)
            return;

        int count = periods.size();

        if (count <= index1 || count <= index2)
            return;

        Collections.swap(periods, index1, index2);
    }

    /**
     * Replaces the period whose object id matches the one parsed from jsonStr, and keeps its
     * position in the list. If the parsed period is flagged deleted, the old one is only removed.
     */
    public void updatePeriod(String jsonStr) {
        if (periods == null) {
            Log.d(TAG, "impossibile aggiornare training period null");
            return;
        }

        TrainingPeriod val = new TrainingPeriod(jsonStr);
        Iterator<TrainingPeriod> iter = periods.iterator();

        // i counts the periods before the match. When nothing matches it ends up equal to the list
        // size, so a non-deleted period is appended at the end.
        int i = 0;
        boolean found = false;
        while (iter.hasNext()) {
            TrainingPeriod curObj = iter.next();
            if (curObj.getObjId() == val.getObjId()) {
                Log.d(TAG, "rimuovo training period model con id: " + val.getObjId());
                iter.remove();
                found = true;
                break;
            }
            i++;
        }

        if (!found)
            Log.w(TAG, "training period da rimuovere con id: " + val.getObjId() + " non trovato");

        if (!val.getIsDeleted()) {
            Log.d(TAG, "aggiungo training period modificato, index: " + i);
            periods.add(i, val);
        } else
            Log.d(TAG, "training period eliminato, non lo aggiungo");
    }

    public void setName(String val) {
        name = val;
    }

    /**
     * The session of this plan to run now (see getNextSession).
     */
    public TrainingSession getCurrentSession(Context context) {
        return getNextSession(context);
    }

    /**
     * Returns the session for the next training day, or null when it cannot be found, and tags it
     * with the id of the latest unfinished executed-training record. If no such record exists, the
     * count is 0 and the id is -1, so the first day of the first period is chosen.
     */
    public TrainingSession getNextSession(Context context) {
        TrainingSession restVal = null;

        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        long lastRecord_id = -1;
        int executedTrainingsCount = 0;
        int requiredTrainings = 0;
        int TrainingDayNumber = 0;
        int prevTmpValue = 0;

        String[] projection = {"_id", "session_number"};
        // Only records for this plan that are not ended count. The sort order plus LIMIT 1 picks
        // the newest one, and its session_number is used as the number of sessions already done.
        String criteria = "training_id=" + id + " AND is_ended=0";

        try {
            cursor = cr.query(RunGpsContentProvider.EXECUTED_TRAININGS_URI, projection,
                    criteria, null, "_id DESC LIMIT 1");

            if (cursor != null && cursor.moveToFirst()) {
                lastRecord_id = cursor.getLong(0);
                executedTrainingsCount = cursor.getInt(1);
                Log.d(TAG, "numero di sessioni gia' eseguite per questo piano di allenamento: " + executedTrainingsCount + " id: " + lastRecord_id);
            } else
                Log.w(TAG, "nessun record trovato per gli allenamenti gia' eseguiti");
        }
        finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }

        Iterator<TrainingPeriod> iterator = periods.iterator();

        while(iterator.hasNext()) {
            TrainingPeriod curPeriod = iterator.next();
            // requiredTrainings is the running total of sessions through this period. For example,
            // a period of 3 per week for 4 weeks followed by one of 2 per week for 2 weeks gives
            // totals of 12 and then 16.
            requiredTrainings = prevTmpValue + (curPeriod.getTrainingsPerWeek() * curPeriod.getWeekNumber());
            Log.d(TAG, "numero di sessioni necessarie per completare periodo: " + curPeriod.getPeriodName());

            // verifico se ho già eseguito tutti i allenamenti del periodo
            if(executedTrainingsCount >= requiredTrainings) {
                prevTmpValue = requiredTrainings;
                continue;
            } else {
                // ho trovato il periodo di allenamento
                Log.d(TAG, "trovato training period, name: " + curPeriod.getPeriodName());
            }

            // devo selezionare la sessione corretta
            TrainingDayNumber = ((executedTrainingsCount - prevTmpValue) % curPeriod.getTrainingsPerWeek()) + 1;
            TrainingDays curDays = curPeriod.getDayAssociation();

            if(curDays == null) {
                Log.w(TAG, "training days null, impossibile ricavare la sessione di allenamento successiva");
                // Breaking here makes the method return null: the executed count is below
                // requiredTrainings, so the restart branch below is skipped.
                prevTmpValue = requiredTrainings;
                break;
            }

            if(TrainingDayNumber == 1)
                restVal = curDays.getDay1Session();
            else if(TrainingDayNumber == 2)
                restVal = curDays.getDay2Session();
            else if(TrainingDayNumber == 3)
                restVal = curDays.getDay3Session();
            else if(TrainingDayNumber == 4)
                restVal = curDays.getDay4Session();
            else if(TrainingDayNumber == 5)
                restVal = curDays.getDay5Session();
            else if(TrainingDayNumber == 6)
                restVal = curDays.getDay6Session();
            else if(TrainingDayNumber == 7)
                restVal = curDays.getDay7Session();
            else
                Log.w(TAG, "impossibile ricavare sessione di allenemanto, trainingDay: " + TrainingDayNumber + " allenamenti per settimana: " + curPeriod.getTrainingsPerWeek());

            if(restVal != null)
                restVal.setLocalId(lastRecord_id);

            return restVal;
        }

        // Reached when every period is already complete, for example 16 sessions done against a
        // total of 16. The plan then starts over with day 1 of the first period.
        if(executedTrainingsCount >= prevTmpValue) {
            Log.d(TAG, "piano di allenamento terminato, ricomincio da capo");
            if(periods.size() > 0) {
                TrainingPeriod curPeriod = periods.get(0);
                TrainingDays curDays = curPeriod.getDayAssociation();

                if(curDays == null) {
                    Log.w(TAG, "training days null, impossibile ricavare la sessione di allenamento successiva");
                    return restVal;
                }
                // devo selezionare la sessione corretta
                restVal = curDays.getDay1Session();
                if(restVal != null)
                    restVal.setLocalId(lastRecord_id);
            }
        }

        return restVal;
    }

    @Override
    public String toString() {
        return toJsonString();
    }
}
