package it.brivira.rungpstracker;

import android.content.Context;

import it.brivira.rungpstracker.model3.OfflineMap;

/**
 * Static access, for the screens, to the state the app keeps in AppState: the active training
 * plan, the sensor screens in the foreground, the run parameters changed in the settings and the
 * user photo shown in the drawer.
 */
public final class ActivePlanStore {

    private static final ActivePlanStore instance = new ActivePlanStore();

    private ActivePlanStore() {
    }

    public static ActivePlanStore getInstance() {
        return instance;
    }

    private static AppState state() {
        return AppState.getInstance();
    }

    /**
     * Chooses the plan (or the single session) to follow; a null name clears the choice.
     */
    public void selectTraining(long id, String name, boolean isTrainingSession, Context context) {
        state().getTrainingPlanManager().setTrainingPlan(id, name, isTrainingSession, context);
    }

    public long getActivePlanId() {
        return state().getTrainingPlanManager().getActiveTrainingId();
    }

    // an activity is being recorded
    public static boolean isActivityRunning() {
        return state().isActivityRunning();
    }

    public static boolean isRunInProgress() {
        return state().isActivityRunning();
    }

    public static boolean isTrackingActive() {
        return state().isActivityRunning();
    }

    // cadence sensor screens in the foreground
    public static void setSensorsScreenActive(boolean value) {
        state().setSensorsScreenActive(value);
    }

    public static void setCadenceSettingsInForeground(boolean value) {
        state().setSensorsScreenActive(value);
    }

    // heart rate monitor screen in the foreground
    public static void setHeartRateScreenActive(boolean value) {
        state().setHeartRateScreenActive(value);
    }

    public static int getAntPlusCadenceState() {
        return state().getAntPlusCadenceState();
    }

    // run screen labels to build again
    public static void setRunParametersChanged(boolean value) {
        state().setRunParametersChanged(value);
    }

    // indoor run panels to reload (portrait, landscape)
    public static void setIndoorParametersChanged(boolean value) {
        state().setIndoorParametersChanged(value);
    }

    public static void setIndoorLandscapeParametersChanged(boolean value) {
        state().setIndoorLandscapeParametersChanged(value);
    }

    // user photo shown in the navigation drawer
    public static void setUserPhotoPath(String path) {
        state().setUserProfilePhoto(path);
    }

    public static int getMapType() {
        return state().getMapType();
    }

    public static int getMapProvider(Context context) {
        return state().getMapProvider(context);
    }

    public static OfflineMap getOfflineMap(Context context) {
        return state().getOfflineMap(context);
    }

    public static void reloadOfflineMap(Context context) {
        state().reloadOfflineMap(context);
    }

    // training interval choices: pace, heart zone, record and type
    public static int getPaceIndex(int position, Context context) {
        return state().getRhythmValue(position, context);
    }

    public static String getPaceLabel(int index, Context context) {
        return state().getRhythmName(index, context);
    }

    public static int parsePaceIndex(String label, Context context) {
        return state().getRhythmValueForName(label, context);
    }

    public static String getHeartZoneLabel(int position, Context context) {
        return state().getHeartRateZoneName(position, context);
    }

    public static int parseHeartZoneIndex(String label, Context context) {
        return state().getHeartRateZoneIndex(label, context);
    }

    public static String getRecordLabel(int position, Context context, int units, boolean mileFormat, boolean showKmh) {
        return state().getRecordLabel(position, context, units, mileFormat, showKmh);
    }

    public static String getTypeLabel(int position, Context context) {
        return state().getIntervalTypeTitle(position, context);
    }

    public static int parseTypeIndex(String label, Context context) {
        return state().findIntervalTypePosition(label, context);
    }
}
