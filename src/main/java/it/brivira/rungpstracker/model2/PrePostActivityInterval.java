/*
 * Records the start and end readings of one activity interval (times, pause total, calories,
 * distance and steps), plus running heart rate and cadence sums and counts. It derives the amounts
 * done between the start and end readings. Unset readings hold -1, and sums and counts hold 0.
 * Each getter that subtracts checks those bounds and returns 0 rather than a negative or
 * meaningless difference. The string constructor and toJson use the same thirteen keys, so
 * toJsonString output parses back through the string constructor.
 */
package it.brivira.rungpstracker.model2;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PrePostActivityInterval {

    private static final String TAG = "it.brivira.rungpstracker.b.a.i";

    private long startTime;
    private long endTime;
    private long pausedTime;
    private int startCalories;
    private int endCalories;
    private double startDistance;
    private double endDistance;
    private int heartRateNum;
    private long heartRateSum;
    private int cadenceNum;
    private long cadenceSum;
    private int startSteps;
    private int endSteps;

    public PrePostActivityInterval() {
        reset();
    }

    /**
     * Empty or null input gives the reset state. StartDateTime, EndDateTime and PausedTime are
     * required, and the other keys fall back to the reset defaults when absent.
     */
    public PrePostActivityInterval(String value) {
        if(TextUtils.isEmpty(value)) {
            reset();
            return;
        }

        try {
            JSONObject jObject = new JSONObject(value);
            startTime = jObject.getLong("StartDateTime");
            endTime = jObject.getLong("EndDateTime");
            pausedTime = jObject.getLong("PausedTime");

            if(jObject.has("StartCalories")) startCalories = jObject.getInt("StartCalories");
            else startCalories = -1;
            if(jObject.has("EndCalories")) endCalories = jObject.getInt("EndCalories");
            else endCalories = -1;

            if(jObject.has("StartDistance")) startDistance = jObject.getDouble("StartDistance");
            else startDistance = -1;
            if(jObject.has("EndDistance")) endDistance = jObject.getDouble("EndDistance");
            else endDistance = -1;

            if(jObject.has("HeartRateNum")) heartRateNum = jObject.getInt("HeartRateNum");
            else heartRateNum = 0;
            if(jObject.has("HeartRateSum")) heartRateSum = jObject.getLong("HeartRateSum");
            else heartRateSum = 0;

            // Cadence keys are written in snake case here and in toJson, unlike the others, so
            // both sides must change together.
            if(jObject.has("cadence_num")) cadenceNum = jObject.getInt("cadence_num");
            else cadenceNum = 0;
            if(jObject.has("cadence_sum")) cadenceSum = jObject.getLong("cadence_sum");
            else cadenceSum = 0;

            if(jObject.has("StartSteps")) startSteps = jObject.getInt("StartSteps");
            else startSteps = -1;
            if(jObject.has("EndSteps")) endSteps = jObject.getInt("EndSteps");
            else endSteps = -1;
        }
        catch (Exception ex) {
            // Any failure, such as a missing required key or text that isn't JSON, discards the
            // fields already read and goes back to the reset state.
            Log.w(TAG, "eccezione get pre post activity interval da stringa: " + ex.getMessage() + " " + value);
            reset();
        }
    }

    /**
     * -1 marks an unset reading, and the heart rate and cadence sums and counts start at 0.
     */
    private void reset() {
        startTime = -1;
        endTime = -1;
        pausedTime = -1;
        startCalories = -1;
        endCalories = -1;
        startDistance = -1;
        endDistance = -1;
        heartRateSum = 0;
        heartRateNum = 0;
        startSteps = -1;
        endSteps = -1;
        cadenceSum = 0;
        cadenceNum = 0;
    }

    public boolean hasValidTimes() {
        // The pause may be 0, but the end must be strictly after the start.
        return (startTime >= 0 && endTime > startTime && pausedTime >= 0);
    }

    public boolean isComplete() {
        // Distance must grow strictly, while calories may stay equal: start 100 and end 100 passes
        // here, though getCaloriesBurned then returns 0.
        return (hasValidTimes() && startDistance >= 0 && endDistance > startDistance && startCalories >= 0 && endCalories >= startCalories);
    }

    public boolean hasHeartRateData() {
        // Both the count and the sum must be positive; either one at 0 means no readings.
        return (heartRateNum > 0 && heartRateSum > 0);
    }

    public float getDistance() {
        // Example: start 1.5 and end 4.0 give 2.5, while an unset start of -1 gives 0.
        if(startDistance >= 0 && endDistance > startDistance) return (float)(endDistance - startDistance);
        return 0;
    }

    public long getActiveTime() {
        if(startTime >= 0 && endTime > startTime) {
            // Paused time is taken off the elapsed span: start 1000, end 5000 and paused 1500 give
            // 2500, while a pause of 4500 would give -500, clamped to 0.
            long diff = endTime - startTime - pausedTime;
            if(diff > 0) return diff;
            else return 0;
        }
        return 0;
    }

    public int getCaloriesBurned() {
        if(startCalories >=0 && endCalories > startCalories) return (endCalories - startCalories);
        return 0;
    }

    public int getStepsTaken() {
        // Steps follow the same rule as calories: end 1200 over start 1000 gives 200, and an unset
        // end of -1 gives 0.
        if(startSteps >=0 && endSteps > startSteps) return (endSteps - startSteps);
        return 0;
    }

    //region serializing
    public JSONObject toJson() throws JSONException {
        // Unset values are written as they are (-1 or 0), so the string constructor restores them
        // unchanged instead of falling back to defaults.
        JSONObject jObject = new JSONObject();
        jObject.put("StartDateTime", startTime);
        jObject.put("EndDateTime", endTime);
        jObject.put("PausedTime", pausedTime);
        jObject.put("StartCalories", startCalories);
        jObject.put("EndCalories", endCalories);
        jObject.put("StartDistance", startDistance);
        jObject.put("EndDistance", endDistance);
        jObject.put("HeartRateSum", heartRateSum);
        jObject.put("HeartRateNum", heartRateNum);
        jObject.put("StartSteps", startSteps);
        jObject.put("EndSteps", endSteps);
        jObject.put("cadence_sum", cadenceSum);
        jObject.put("cadence_num", cadenceNum);
        return jObject;
    }

    public String toJsonString() {
        try {
            return toJson().toString();
        }
        catch (Exception ex) {
            Log.w(TAG, "eccezione serializzazione oggetto come stringa: " + ex.getMessage());
            // Null on failure, which toString passes on.
            return null;
        }
    }
    //endregion serializing

    //region accessors

    public long getStartDateTime() {
        return startTime;
    }

    public long getEndDateTime() {
        return endTime;
    }

    public long getPausedTime() {
        return pausedTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setPausedTime(long pausedTime) {
        this.pausedTime = pausedTime;
    }

    public void setStartCalories(int startCalories) {
        this.startCalories = startCalories;
    }

    public void setEndCalories(int endCalories) {
        this.endCalories = endCalories;
    }

    /**
     * The float argument widens into the double field.
     */
    public void setStartDistance(float startDistance) {
        this.startDistance = startDistance;
    }

    public void setEndDistance(float endDistance) {
        this.endDistance = endDistance;
    }

    public void setCadenceNum(int cadenceNum) {
        this.cadenceNum = cadenceNum;
    }

    public int getCadenceNum() {
        return cadenceNum;
    }

    public void setCadenceSum(long cadenceSum) {
        this.cadenceSum = cadenceSum;
    }

    public long getCadenceSum() {
        return cadenceSum;
    }

    public void setHeartRateNum(int heartRateNum) {
        this.heartRateNum = heartRateNum;
    }

    public int getHeartRateNum() {
        return heartRateNum;
    }

    public void setHeartRateSum(long heartRateSum) {
        this.heartRateSum = heartRateSum;
    }

    public long getHeartRateSum() {
        return heartRateSum;
    }

    public void setStartSteps(int startSteps) {
        this.startSteps = startSteps;
    }

    public void setEndSteps(int endSteps) {
        this.endSteps = endSteps;
    }

    //endregion accessors

    @Override
    public String toString() {
        return toJsonString();
    }
}
