/*
 * Holds a list of WorkoutActivity objects and converts it to and from a JSON object whose
 * "Activities" key holds an array of activity objects. The string constructor parses that form,
 * and both constructors leave a non-null list, empty when the input is empty or cannot be parsed.
 * addActivity replaces any entry with the same id, removeActivitiesOutsideRange filters by start
 * time, and toString returns the same text as toJsonString.
 */
package it.brivira.rungpstracker.model3;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import it.brivira.rungpstracker.model2.WorkoutActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rappresenta una lista di activity serializzabile in JSON
 */
public class ActivityList {
    private final static String TAG = "it.brivira.rungpstracker.c.n";

    /**
     * The same list instance is returned by getActivities, so changes a caller makes to it change
     * this object.
     */
    private ArrayList<WorkoutActivity> activities;

    /**
     * Costruttore con lista vuota
     */
    public ActivityList(){
        resetActivities();
    }

    public ActivityList(String data){
        if (TextUtils.isEmpty(data)){
            Log.w(TAG, "richiesta costruzione activity extra data da stringa vuota o null");

            resetActivities();

            return;
        }

        try{
            activities = new ArrayList<WorkoutActivity>();

            JSONObject jObj = new JSONObject(data);

            // A missing "Activities" key is not an error and yields an empty list.
            if (jObj.has("Activities")){
                JSONArray jArr = jObj.getJSONArray("Activities");

                for (int i = 0; i < jArr.length(); i++){
                    JSONObject jObjAct = jArr.getJSONObject(i);

                    // Each array element is turned back into text because WorkoutActivity is built
                    // from a string.
                    WorkoutActivity act = new WorkoutActivity(jObjAct.toString());

                    activities.add(act);
                }
            }
        }catch(Exception e){
            Log.w(TAG, "eccezione get target extra data da stringa: " + e.getMessage() + " " + data);

            // Any failure, including one thrown while building a single activity, discards the
            // activities already added, so parsing is all or nothing.
            resetActivities();
        }
    }

    private void resetActivities(){
        activities = new ArrayList<WorkoutActivity>();
    }

    public JSONObject toJson() throws JSONException{
        JSONObject jObj = new JSONObject();
        JSONArray jArr = new JSONArray();

        // A null or empty list still writes "Activities": [], which the string constructor reads
        // back as an empty list.
        if (activities != null && activities.size() > 0){
            for (WorkoutActivity act : activities){
                JSONObject jSubObj = act.toJson();

                jArr.put(jSubObj);
            }
        }

        jObj.put("Activities", jArr);

        return jObj;
    }

    public String toJsonString(){
        try{
            JSONObject jObj = toJson();

            return jObj.toString();
        }catch(Exception e){
            Log.w(TAG, "eccezione serializzazione oggetto come stringa: " + e.getMessage());
        }

        // Null is returned only when toJson throws, for example from an activity's own toJson.
        return null;
    }

    /**
     * Restituisce la collezione di activity
     * @return
     */
    public ArrayList<WorkoutActivity> getActivities(){
        return activities;
    }

    public void addActivity(WorkoutActivity activity){
        if (this.activities == null) this.activities = new ArrayList<>();

        // Removing first keeps at most one entry per id, and the new instance goes to the end, so
        // updating an activity moves it to the tail.
        removeActivity(activity);

        this.activities.add(activity);
    }

    /**
     * Rimuove dalla lista l'activity con lo stesso id di quella passata
     * @param activity
     * @return true se rimossa, altrimenti false
     */
    public boolean removeActivity(WorkoutActivity activity){
        boolean removed = false;

        if (activities == null) activities = new ArrayList<>();

        Iterator<WorkoutActivity> itAct = activities.iterator();

        while(itAct.hasNext()){
            WorkoutActivity act = itAct.next();

            // Ids are compared with ==, and the loop stops at the first match, so only one entry
            // is removed per call.
            if (act.getActivityId() == activity.getActivityId()){
                itAct.remove();

                removed = true;
                break;
            }
        }

        return removed;
    }

    /**
     * Rimuove activity con date fuori range
     * @param minDateTimeMs
     * @param maxDateTimeMs
     */
    public void removeActivitiesOutsideRange(long minDateTimeMs, long maxDateTimeMs){
        Iterator<WorkoutActivity> itAct = activities.iterator();

        while (itAct.hasNext()){
            WorkoutActivity act = itAct.next();

            // Both bounds are inclusive: with min 1000 and max 2000, a start of 2000 is kept and
            // 2001 is removed.
            if (act.getStartDateTime().getTime() < minDateTimeMs || act.getStartDateTime().getTime() > maxDateTimeMs){
                Log.d(TAG, "rimuovo activity out of range, id: " + act.getActivityId() + " startDate: " + act.getStartDateTime().getTime() + " minDate: " + minDateTimeMs + " maxDate: " + maxDateTimeMs);

                itAct.remove();
            }
        }
    }

    @Override
    public String toString(){
        return toJsonString();
    }
}
