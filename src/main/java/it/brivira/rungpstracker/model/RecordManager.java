/*
 * Keeps one shared instance that holds the personal best for distance, time, calories, average
 * speed and steps, each with the epoch-millisecond time it was set, along with an indoor flag,
 * heart-rate zones, interval rhythms, a profile photo string and a gender code. Each check method
 * compares a new value with the stored best and replaces it only when the new value is strictly
 * greater. getRecords hands out a detached copy, or null while both distance and time are still
 * zero. getRecordLabels formats that copy into five localized strings in a fixed order, and
 * getRecordLabel picks one of them by index. Zone and rhythm lookups are passed on to the held
 * objects, whose data comes from the reload methods given a Context.
 */
package it.brivira.rungpstracker.model;

import android.content.Context;

import it.brivira.rungpstracker.R;

import it.brivira.rungpstracker.model2.WorkoutRecords;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class RecordManager {

    private static final String tag = BleUuids.class.getName();

    /**
     * Not final because resetRecords swaps in a fresh object, so copies already returned by
     * getRecords keep the old values.
     */
    private WorkoutRecords records;
    /**
     * Atomic so that isIndoorActivity and setIndoorActivity work without taking the instance lock.
     */
    private final AtomicBoolean indoorActivity;
    private final HeartRateZones heartRateZones;
    private final IntervalRhythms rhythms;

    /**
     * userProfilePhoto starts empty and personalGender starts at -1 until they are set. This
     * class only stores and returns them.
     */
    private String userProfilePhoto;
    private int personalGender;

    /**
     * Created lazily on the first getInstance call and then kept for the life of the process.
     */
    private static RecordManager instance;

    private RecordManager(){

        super();
        records = new WorkoutRecords();

        indoorActivity = new AtomicBoolean(false);
        heartRateZones = new HeartRateZones();
        rhythms = new IntervalRhythms();

        userProfilePhoto="" ;
        personalGender = -1;
    }

    /**
     * Synchronized on the class, so two threads making the first call cannot each build a separate
     * instance.
     */
    public static synchronized RecordManager getInstance(){
        if (instance==null)
            instance = new RecordManager();
        return instance;
    }

    /**ritorna una copia del record locale, che puo essere utilizzata per confronto
     * in successivi update*/
    public synchronized WorkoutRecords getRecords(){

        // A record counts as unset only when distance and time are both zero. For example,
        // distance 0 with time 1200000 still returns a copy whose distance is 0.
        if (records.getMaxDistance()==0 && records.getMaxTime()==0) {
            //record ancora non inizializzato
            return null;
        }

        // The copy is built field by field, so later check calls that change records do not change
        // what a caller is holding for comparison.
        WorkoutRecords newRecord = new WorkoutRecords();

        newRecord.setMaxAverageSpeed(records.getMaxAverageSpeed());
        newRecord.setMaxAverageSpeedDate(records.getMaxAverageSpeedDate());

        newRecord.setMaxCalories(records.getMaxCalories());
        newRecord.setMaxCaloriesDate(records.getMaxCaloriesDate());

        newRecord.setMaxDistance(records.getMaxDistance());
        newRecord.setMaxDistanceDate(records.getMaxDistanceDate());

        newRecord.setMaxTime(records.getMaxTime());
        newRecord.setMaxTimeDate(records.getMaxTimeDate());

        newRecord.setMaxSteps(records.getMaxSteps());
        newRecord.setMaxStepsDate(records.getMaxStepsDate());

        return newRecord;
    }

    /**
     * Drops every best value and date at once. After this, getRecords returns null until a
     * distance or time record is set.
     */
    public synchronized void resetRecords() {

        records = new WorkoutRecords();
    }

    /**
     * The comparison is strictly greater than, so an equal value keeps the older date. For
     * example, with 5000 stored, 5000 returns false and 5000.5 replaces it. The date is read only
     * when the record is beaten, and it is stored as getTime milliseconds.
     */
    public boolean checkDistanceRecord(float distance, Date date){

        if (distance > records.getMaxDistance()) {
            records.setMaxDistance(distance);
            records.setMaxDistanceDate(date.getTime());
            return true;
        }
        return false;
    }

    /**
     * time is in milliseconds, because getRecordLabels divides getMaxTime by 1000 to get seconds.
     */
    public boolean checkDurationRecord(long time, Date date){

        if (time > records.getMaxTime()) {
            records.setMaxTime(time);
            records.setMaxTimeDate(date.getTime());
            return true;
        }
        return false;
    }

    public boolean checkCaloriesRecord(int calories, Date date){

        if (calories > records.getMaxCalories()) {
            records.setMaxCalories(calories);
            records.setMaxCaloriesDate(date.getTime());
            return true;
        }
        return false;
    }

    /**
     * speed is compared in metres per second, the unit that getRecordLabels later converts to km/h
     * or mph and to pace.
     */
    public boolean checkSpeedRecord(float speed, Date date){

        if (speed > records.getMaxAverageSpeed()) {
            records.setMaxAverageSpeed(speed);
            records.setMaxAverageSpeedDate(date.getTime());
            return true;
        }
        return false;
    }

    public boolean checkStepsRecord(int steps, Date date){

        if (steps > records.getMaxSteps()) {
            records.setMaxSteps(steps);
            records.setMaxStepsDate(date.getTime());
            return true;
        }
        return false;
    }

    /**ritorna la stringa del record alla posizione indicata, oppure la prima se l'indice e fuori lista
     * @param index livello del record
     * @param distanceUnit 0 per calcolo in km, altrimenti in miglia
     * @param extendedFormat true per il testo esteso, false per il formato abbreviato
     * @param showKmh true mostra anche la velocita (km/h o mph) oltre al passo, nel formato abbreviato
     */
    public String getRecordLabel(int index, Context context, int distanceUnit, boolean extendedFormat, boolean showKmh) {
        
        // The index follows getRecordLabels order: 0 distance, 1 time, 2 calories, 3 speed, 4 steps.
        // Any index past the end falls back to the distance line.
        final ArrayList<String> labels = getRecordLabels(context, distanceUnit, extendedFormat, showKmh);
                
        if (labels==null || labels.size() == 0)
            return null;
        if (labels.size() > index)
            return labels.get(index);
            
        return labels.get(0);    
    }
    
    public ArrayList<String> getRecordLabels(Context context, int distanceUnit, boolean extendedFormat, boolean showKmh) {

        final ArrayList<String> labels = new ArrayList<>();

        // Works on the snapshot from getRecords, so the labels stay consistent even if a check
        // call changes records during formatting.
        final WorkoutRecords record = getRecords();

        if (record == null) {

            // With no record yet, the extended format shows only the five titles, while the
            // abbreviated format adds " -" as a placeholder value.
            if (extendedFormat) {

                labels.add(context.getString(R.string.record_choice_distance));
                labels.add(context.getString(R.string.record_choice_time));
                labels.add(context.getString(R.string.record_choice_calories));
                labels.add(context.getString(R.string.record_choice_speed));
                labels.add(context.getString(R.string.record_choice_steps));
            } else {

                labels.add(context.getString(R.string.record_choice_distance) + " -");
                labels.add(context.getString(R.string.record_choice_time) + " -");
                labels.add(context.getString(R.string.record_choice_calories) + " -");
                labels.add(context.getString(R.string.record_choice_speed) + " -");
                labels.add(context.getString(R.string.record_choice_steps) + " -");
            }
        }
        else {

            String time;
            if (extendedFormat) {

                time = "";

                // For example, 3725000 ms gives 3725 s, which is 1 hour, 2 minutes and 5 seconds.
                // Any part that is zero is left out, so 3600000 ms gives only the hour text
                // followed by a space.
                long secondsFromTime = record.getMaxTime() / 1000;

                int hour = (int) (secondsFromTime / 3600);
                int minute = (int) ((secondsFromTime % 3600) / 60);

                int seconds = (int) secondsFromTime % 60;

                if (hour > 0) {
                    time += context.getResources().getQuantityString(
                            R.plurals.commonNumberOfHours, hour, hour);
                    time += " ";
                }
                if (minute > 0) {
                    time += context.getResources().getQuantityString(
                            R.plurals.commonNumberOfMinutes, minute, minute);
                    time += " ";
                }
                if (seconds > 0)
                    time += context.getResources().getQuantityString(
                            R.plurals.commonNumberOfSeconds, seconds, seconds);
            } else
                time = TrackerUtils.formatElapsed(record.getMaxTime(), false);

            // Calories and steps are shown as raw integers, with no unit and no locale formatting.
            String calories = "" + record.getMaxCalories();
            String steps = "" + record.getMaxSteps();

            String distance;
            String speed;
            
            // distanceUnit 0 selects kilometres. Any other value selects miles.
            if (distanceUnit == 0) {

                // The stored distance is in metres, so dividing by 1000.0 gives kilometres, for
                // example 5230 becomes 5.23.
                double km = record.getMaxDistance() / 1000.0;
                float runningPace = TrackerUtils.paceSecPerKm(record.getMaxAverageSpeed());
                
                if (extendedFormat) {
                    // The cast applies to runningPace before the division. A pace of 330.6 s/km
                    // gives 330/60 = 5 minutes, and the seconds are round(330.6 % 60) = 31.
                    int minute = (int) runningPace / (60);
                    int seconds = Math.round(runningPace % 60);

                    distance = TrackerUtils.formatDecimal(km, true) + " " + context.getString(R.string.common_kms);

                    speed = "";
                    if (minute > 0)
                        speed += context.getResources().getQuantityString(
                                R.plurals.commonNumberOfMinutes, minute, minute);
                    if (seconds > 0) {
                        // The seconds part is joined with " , " only when it is nonzero. The text
                        // ends with the kilometre plural at quantity 1, which is used as the "per
                        // km" unit.
                        speed += " , ";
                        speed += context.getResources().getQuantityString(
                                R.plurals.commonNumberOfSeconds, seconds, seconds);
                    }
                    speed += " " + context.getResources().getQuantityString(
                            R.plurals.commonNumberOfKilometers, 1, 1);
                } else {
                    distance = TrackerUtils.formatDecimal(km, true) + " " + context.getString(R.string.common_km_abbreviation);
                    // formatDuration receives the rounded pace in milliseconds, so 330.4 s becomes
                    // 330000.
                    speed = TrackerUtils.formatDuration(Math.round(runningPace) * 1000L)
                            + " "
                            + context.getString(R.string.common_minutes_abbreviation_km);
                    // The extra km/h value appears only in the abbreviated format, and the
                    // extended format ignores showKmh.
                    if (showKmh)
                        speed += " (" + TrackerUtils.formatDecimal(TrackerUtils.metersPerSecondToKmh(record.getMaxAverageSpeed()), false) + " " + context.getString(R.string.common_kmh) + ")";
                }
            } else {

                    //mode miles
                    double miles = TrackerUtils.metersToMiles(record.getMaxDistance());
                    // The miles branch mirrors the kilometre branch, using miles converted from
                    // metres and pace in seconds per mile.
                    float runningPace = TrackerUtils.paceSecPerMile(record.getMaxAverageSpeed());

                    if (extendedFormat) {

                        distance = TrackerUtils.formatDecimal(miles, true) + " " + context.getString(R.string.common_mis);

                        // Same split as for kilometres, for example a pace of 545.2 s/mile gives 9
                        // minutes and 5 seconds.
                        int minute = (int) runningPace / (60);
                        int seconds = Math.round(runningPace % 60);

                        speed = "";
                        if (minute > 0)
                            speed += context.getResources().getQuantityString(
                                    R.plurals.commonNumberOfMinutes, minute, minute);
                        if (seconds > 0) {
                            speed += " , ";
                            speed += context.getResources().getQuantityString(
                                    R.plurals.commonNumberOfSeconds, seconds, seconds);
                        }
                        speed += " " + context.getResources().getQuantityString(
                                R.plurals.commonNumberOfMiles, 1, 1);

                    } else {
                        distance = TrackerUtils.formatDecimal(miles, true) + " " + context.getString(R.string.common_mi_abbreviation);
                        speed = TrackerUtils.formatDuration(Math.round(runningPace) * 1000L)
                                + " "
                                + context.getString(R.string.common_minutes_abbreviation_miles);
                        // As in the kilometre branch, the mph value appears only in the
                        // abbreviated format.
                        if (showKmh)
                            speed += " (" + TrackerUtils.formatDecimal(TrackerUtils.metersPerSecondToMph(record.getMaxAverageSpeed()), false) + " " + context.getString(R.string.common_mph) + ")";
                    }
            }

            // This order fixes the indices that getRecordLabel uses. The no-record branch adds the
            // titles in the same order, so indices mean the same thing in both cases.
            labels.add(context.getString(R.string.record_choice_distance) + " " + distance);
            labels.add(context.getString(R.string.record_choice_time) + " " + time);
            labels.add(context.getString(R.string.record_choice_calories) + " " + calories);
            labels.add(context.getString(R.string.record_choice_speed) + " " + speed);
            labels.add(context.getString(R.string.record_choice_steps) + " " + steps);
        }
        
        return labels;
    }

    /**
     * Reads the atomic flag without the instance lock, so it does not wait on synchronized calls
     * such as getRecords.
     */
    public boolean isIndoorActivity() {

        return indoorActivity.get();
    }


    public void setIndoorActivity(boolean indoorActivity) {

        this.indoorActivity.set(indoorActivity);
    }


    /**
     * Zone names and indices come from data loaded here, so call this again after the zone
     * settings change.
     */
    public void reloadHeartRateZones(Context context) {

        heartRateZones.reloadZones(context);
    }

    //returns label for label id
    public String getHeartRateZoneName(int id, Context context) {
        // Passes the lookup on to the held HeartRateZones object, with no checking of the id here.
        return heartRateZones.getZoneName(id, context);
    }

    /**ritorna il valore del label id per una determinata label
     * @param label valore del labels
     * */
    public int getHeartRateZoneIndex(String label, Context context) {
        // The reverse of getHeartRateZoneName, also passed on to the held HeartRateZones object.
        return heartRateZones.getZoneIndex(label, context);
    }

    /**
     * All rhythm methods pass their calls on to the single IntervalRhythms object created in the
     * constructor.
     */
    public int getRhythmValue(int rhythmIntId, Context context) {
        return rhythms.getRhythmValue(rhythmIntId, context);
    }

    public String getRhythmName(int rhythmIntId, Context context) {
        return rhythms.getRhythmName(rhythmIntId, context);
    }

    public int getRhythmValueForName(String name, Context context) {
        return rhythms.getRhythmValueForName(name,context);
    }

    public Collection<String> getRhythmNames(Context context) {
        return rhythms.getRhythmNames(context);
    }

    /**
     * Reloads the rhythm data so that later name and value lookups reflect the current settings.
     */
    public void reloadRhythms(Context context) {
        rhythms.reloadRhythms(context);
    }

    /**
     * Returns the stored string as it is. The setter does no checking, so this can return null if
     * null was set.
     */
    public String getUserProfilePhoto() {
        return userProfilePhoto;
    }

    public void setUserProfilePhoto(String userProfilePhoto) {
        this.userProfilePhoto=userProfilePhoto;
    }

    /**
     * No range check: any int is stored, and -1 stays the value until something is set.
     */
    public void setPersonalGender(int personalGender) {
        this.personalGender = personalGender;
    }

    public int getPersonalGender() {
        return personalGender;
    }
}
