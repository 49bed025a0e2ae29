/*
 * Robolectric tests that drive the app's training screens as a user would, then check what the
 * content provider stored and what the screens show. start() builds and sets up an activity and
 * idles the main looper. child(), returnResult() and handBack() stand in for the system's
 * start-for-result round trip: they read the intent the parent's shadow recorded and feed the
 * child's result code and intent back to the parent. waitFor() polls a condition while idling, so
 * loaders and provider answers running off the main thread can arrive. runQueuedWork() runs
 * whatever the screens put in QueuedTaskWork.work through TaskIntentService, and the @Before
 * method clears that queue and binds RunGpsService.
 */
package it.brivira.rungpstracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import it.brivira.rungpstracker.model2.TrainingDetails;
import it.brivira.rungpstracker.model2.TrainingInterval;
import it.brivira.rungpstracker.model3.TrainingPeriod;
import it.brivira.rungpstracker.model3.TrainingPlan;

/**
 * A session of 10 min warm-up, 4 x (1 km fast, 2 min slow), 5 min cool-down built and saved
 * on its screens, found in the list and the provider; a two-week plan with it on two days; the
 * plan selected as the current workout. Then the checks the screens make.
 */
@RunWith(RobolectricTestRunner.class)
public class TrainingJobTest {


    @Test
    public void sessionPlanAndSelection() throws Exception {
        // session, opened as the sessions list's add button opens it
        TrainingSessionActivity session = start(TrainingSessionActivity.class, new Intent(ctx(), TrainingSessionActivity.class));
        // Text is set straight on the EditText, with no key events; the name is what the provider
        // query below looks the session up by.
        text(session, R.id.editTextTrainingName, "Ripetute");
        text(session, R.id.editTextWarmUp, "10");
        text(session, R.id.editTextCoolDown, "5");
        text(session, R.id.editTextRepetitions, "4");
        // 1 km fast: the default interval is 1 km of distance
        ManageTrainingIntervalActivity interval = child(session, R.id.button_add_training_interval, ManageTrainingIntervalActivity.class);
        // Opens the pace chooser and picks its third entry, which the expected text below reads
        // back as "Fast".
        click(interval, R.id.linearLayoutIntervalPace);
        pick(2);
        // Saving finishes the interval screen, and its result is handed to the session screen; the
        // saved details below hold it as interval 0.
        returnResult(session, interval, R.id.button_save_interval);
        // 2 min slow
        interval = child(session, R.id.button_add_training_interval, ManageTrainingIntervalActivity.class);
        // The type chooser's second entry switches the interval from distance to time, so the
        // length dialog offers a minutes field.
        click(interval, R.id.linearLayoutIntervalType);
        pick(1);
        click(interval, R.id.linearLayoutIntervalLength);
        // The length dialog is taken as the most recently shown dialog, so no other dialog may
        // open between the click and this line.
        AlertDialog duration = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) duration.findViewById(R.id.editTextMinutes)).setText("2");
        duration.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the positive button's handler run before the interval is saved.
        idle();
        returnResult(session, interval, R.id.button_save_interval);
        // Saving the session puts work in the queue; runQueuedWork runs it so the row exists
        // before the query below.
        click(session, R.id.button_save_training);
        runQueuedWork();
        assertTrue(session.isFinishing());

        // The details column holds the JSON text that TrainingDetails parses back.
        Cursor c = ctx().getContentResolver().query(RunGpsContentProvider.TRAINING_SESSIONS_URI,
                new String[]{"_id", "details"}, "name=?", new String[]{"Ripetute"}, null);
        assertTrue(c.moveToFirst());
        final long sessionId = c.getLong(0);
        TrainingDetails d = new TrainingDetails(c.getString(1));
        c.close();
        // Traced: warm-up 10, cool-down 5, 4 repetitions, then statsText of each interval: 1.0 km
        // at the picked pace Fast, and 2:00 min at the pace left unpicked, shown as Slow.
        assertEquals("10 5 4 1.0 km - Fast|2:00 min - Slow", d.getWarmUp() + " " + d.getCoolDown() + " " + d.getRepetitions() + " "
                + d.getInterval(0).statsText(ctx(), 0, true, false) + "|" + d.getInterval(1).statsText(ctx(), 0, true, false));

        // found in the sessions list of the trainings screen
        TrainingsActivity trainings = start(TrainingsActivity.class, new Intent(ctx(), TrainingsActivity.class));
        // Section 1 of the trainings screen is the sessions list; its first row's item id is the
        // provider id of the new session.
        final ListView sessions = list(trainings, 1);
        assertEquals(sessionId, sessions.getAdapter().getItemId(0));

        // plan: one period of two weeks, two trainings a week, the session on both days
        TrainingPlansActivity plan = start(TrainingPlansActivity.class, new Intent(ctx(), TrainingPlansActivity.class));
        text(plan, R.id.editTextTrainingName, "Due settimane");
        ManageTrainingPeriodActivity period = child(plan, R.id.button_add_training_period, ManageTrainingPeriodActivity.class);
        ((EditText) period.findViewById(R.id.editTextTrainingPeriodName)).setText("Base");
        ((EditText) period.findViewById(R.id.editTextNumberOfWeeks)).setText("2");
        // The first entry of the trainings-per-week chooser gives two trainings a week, read back
        // as the second 2 in "2x2".
        click(period, R.id.selectTrainingsForWeekLayout);
        pick(0);
        // Day 1 and day 2 get the same session, each picked through the session list screen.
        pickSession(period, R.id.LayoutDay1Id);
        pickSession(period, R.id.LayoutDay2Id);
        returnResult(plan, period, R.id.button_save_period);
        // As with the session, the plan is written by queued work, so runQueuedWork must run
        // before the query.
        click(plan, R.id.button_save_training_plan);
        runQueuedWork();
        assertTrue(plan.isFinishing());

        // The first row is the plan just saved, since it is the only plan this test saves.
        c = ctx().getContentResolver().query(RunGpsContentProvider.TRAININGS_URI,
                new String[]{"_id", "name", "details"}, null, null, null);
        assertTrue(c.moveToFirst());
        final long planId = c.getLong(0);
        TrainingPlan saved = new TrainingPlan(c.getString(1), planId, c.getString(2), 1);
        c.close();
        TrainingPeriod weeks = saved.getPeriod(0);
        // Expected: one period, 2 weeks x 2 trainings a week, day 1 referring to the session's
        // provider id and day 2 carrying the session name as its period name.
        assertEquals("1 2x2 " + sessionId + " Ripetute", saved.getPeriodCount() + " " + weeks.getWeekNumber() + "x"
                + weeks.getTrainingsPerWeek() + " " + weeks.getDayAssociation().getDay1Session().getElementId() + " "
                + weeks.getDayAssociation().getDay2Session().getPeriodName());

        // the plan selected as current workout from the trainings screen
        trainings = start(TrainingsActivity.class, new Intent(ctx(), TrainingsActivity.class));
        // Section 2 is the plans list; clicking its first row starts the plan screen for a result.
        ListView plans = list(trainings, 2);
        plans.performItemClick(null, 0, plans.getAdapter().getItemId(0));
        Intent open = shadowOf(trainings).getNextStartedActivityForResult().intent;
        final TrainingPlansActivity chosen = start(TrainingPlansActivity.class, open);
        // The plan screen fills its fields from the provider off the main thread; selecting before
        // the name shows would act on an empty plan.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return view(chosen, R.id.editTextTrainingName) != null
                        && ((TextView) view(chosen, R.id.editTextTrainingName)).getText().length() > 0;
            }
        }, chosen);
        // The original request intent is passed so the result matches what the trainings screen
        // asked for.
        returnResult(trainings, chosen, R.id.button_select_training, open);
        assertEquals(planId, AppState.getInstance().getTrainingPlanManager().getCurrentTrainingPlanId());
        // what a run started now follows (MainActivity and RunGpsService read it so)
        assertEquals(d.toJsonString(), it.brivira.rungpstracker.utils.AppUtils.getCurrentTrainingSession(ctx()).toJsonString());
        assertTrue(trainings.isFinishing());
    }

    @Test
    public void intervalAndSessionChecks() throws Exception {
        // an interval with no length is refused, in its dialog and at save
        TrainingInterval empty = new TrainingInterval();
        // With the default distance type, a zero distance leaves the interval without a length.
        empty.setDistance(0);
        ManageTrainingIntervalActivity interval = start(ManageTrainingIntervalActivity.class,
                new Intent(ctx(), ManageTrainingIntervalActivity.class).putExtra("Interval", empty.toJsonString()));
        // Save keeps the screen open and shows the distance error toast instead.
        click(interval, R.id.button_save_interval);
        assertFalse(interval.isFinishing());
        assertEquals(ctx().getString(R.string.interval_distance_set_error), ShadowToast.getTextOfLatestToast());

        // a session needs a name, then at least one interval
        TrainingSessionActivity session = start(TrainingSessionActivity.class, new Intent(ctx(), TrainingSessionActivity.class));
        // With an empty name, saving sets the mandatory-field error on the name field.
        click(session, R.id.button_save_training);
        assertEquals(ctx().getString(R.string.mandatory_field),
                ((EditText) session.findViewById(R.id.editTextTrainingName)).getError().toString());
        text(session, R.id.editTextTrainingName, "Vuota");
        // With a name but no interval, saving is refused with a toast.
        click(session, R.id.button_save_training);
        assertEquals(ctx().getString(R.string.saving_training_session_error), ShadowToast.getTextOfLatestToast());

        // descriptions of the intervals and the repetitions, as the period screen shows a day
        TrainingDetails details = new TrainingDetails();
        TrainingInterval fast = new TrainingInterval();
        fast.setRhythm(2);
        TrainingInterval slow = new TrainingInterval();
        slow.setType(1);
        slow.setMinutes(2);
        details.addInterval(fast, 0);
        details.addInterval(slow, 1);
        details.setRepetitions(4);
        details.setWarmUp(10);
        details.setCoolDown(5);
        TrainingPeriod period = new TrainingPeriod();
        period.setTrainingsPerWeek(2);
        period.getDayAssociation().setDay1Session(session("A", details));
        period.getDayAssociation().setDay2Session(session("B", details));
        ManageTrainingPeriodActivity periodScreen = start(ManageTrainingPeriodActivity.class,
                new Intent(ctx(), ManageTrainingPeriodActivity.class).putExtra("PeriodName", period.toJsonString()));
        // texts() collects visible TextViews in layout order: day label, quoted workout name, each
        // interval's stats, repetitions, warm-up and cool-down.
        assertEquals("[Day 1, Workout: \"A\", 1.0 km - Fast, 2:00 min - Slow, Repetitions: 4, Warm-up 10 min, Cool-down 5 min]",
                texts(periodScreen.findViewById(R.id.LayoutDay1Id)).toString());

        // open-ended manual laps stand only alone in a session
        TrainingInterval manual = new TrainingInterval();
        // Type 3 with 0 laps is an open-ended manual-lap interval: valid as the only interval,
        // refused once added as a third after the two others.
        manual.setType(3);
        manual.setLaps(0);
        TrainingDetails alone = new TrainingDetails();
        alone.addInterval(manual, 0);
        assertTrue(alone.areUndefinedLapsValid());
        details.addInterval(manual, 2);
        assertFalse(details.areUndefinedLapsValid());

        // the plan's schedule: two weeks of days A and B, then again from the start
        period.setWeekNumber(2);
        period.setPeriodName("Base");
        // The plan's details are a JSON array holding the one period; id 7 matches the training_id
        // of the executed rows below.
        TrainingPlan plan = new TrainingPlan("P", 7, "[" + period.toJsonString() + "]", 1);
        String next = "";
        android.net.Uri executed = null;
        // Five executed rows are inserted one at a time, with session_number 0 to 4, and the next
        // session is read after each. Two weeks of two days hold 4 slots, so the answers run A, B,
        // A, B and the fifth wraps back to A.
        for (int done = 0; done <= 4; done++) {
            android.content.ContentValues row = new android.content.ContentValues();
            row.put("name", "P");
            row.put("training_id", 7);
            row.put("session_number", done);
            row.put("is_ended", 0);
            row.put("start_date", 0);
            row.put("end_date", 0);
            row.put("details", "[" + period.toJsonString() + "]");
            // Keeps the last inserted row's uri, whose id is used below as the executed plan.
            executed = ctx().getContentResolver().insert(RunGpsContentProvider.EXECUTED_TRAININGS_URI, row);
            next += plan.getNextSession(ctx()).getPeriodName();
        }
        assertEquals("ABABA", next);

        // an executed plan: its period and the workouts done for it
        for (int km = 5; km <= 6; km++) {
            android.content.ContentValues run = new android.content.ContentValues();
            // Columns the assertions do not read are set to 1.
            for (String col : new String[]{"type", "start_monotonic_time", "calories", "is_ended"}) {
                run.put(col, 1);
            }
            run.put("start_datetime", km * 86400000L);
            // 1800000 ms is 30 minutes, which the screen shows as "30m 00s".
            run.put("duration", 1800000L);
            run.put("distance", km * 1000);
            run.put("executed_training_id", android.content.ContentUris.parseId(executed));
            ctx().getContentResolver().insert(RunGpsContentProvider.ACTIVITIES_URI, run);
        }
        ExecutedTrainingPlanActivity done = start(ExecutedTrainingPlanActivity.class, new Intent(ctx(), ExecutedTrainingPlanActivity.class)
                .putExtra("ElementId", android.content.ContentUris.parseId(executed)));
        // view() lays out the recycler so that all its rows are bound before texts() walks them.
        view(done, R.id.recyclerLayout);
        List<String> shown = texts(done.findViewById(R.id.recyclerLayout));
        // The assertion message is the full list of shown texts, so a failure shows what the
        // screen held.
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("Period: \"Base\"", "5 km - 30m 00s", "6 km - 30m 00s")));
    }

    /** Two built-in plans imported one after the other each keep their own sessions. */
    @Test
    public void importedPlansKeepTheirOwnSessions() {
        // AsyncTasks run on the calling thread, so each import has finished when click() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Built-in workouts 1 and 2 are imported, each from its own screen.
        for (int workout = 1; workout <= 2; workout++) {
            click(start(AppWorkoutsActivity.class, new Intent(ctx(), AppWorkoutsActivity.class).putExtra("WorkoutId", workout)),
                    R.id.button_import);
        }
        // user_defined=0 selects only the sessions that came from imports.
        try (Cursor sessions = ctx().getContentResolver().query(RunGpsContentProvider.TRAINING_SESSIONS_URI,
                new String[] {"_id"}, "user_defined=0", null, null)) {
            // The sum of the two plans' session counts: the second import neither reused nor
            // replaced the first one's sessions.
            assertEquals(36 + 21, sessions.getCount());
        }
    }

    /**
     * A session model with a name, stored as its period name, and details, in the form the period
     * screen's day entries take.
     */
    private static it.brivira.rungpstracker.model2.TrainingSession session(String name, TrainingDetails details) {
        it.brivira.rungpstracker.model2.TrainingSession s = new it.brivira.rungpstracker.model2.TrainingSession();
        s.setPeriodName(name);
        s.setDetails(details);
        return s;
    }

    /**
     * Depth-first in child order. Only a TextView's own visibility is checked, so a hidden
     * ViewGroup is still walked.
     */
    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            out.add(((TextView) v).getText().toString());
        } else if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                out.addAll(texts(g.getChildAt(i)));
            }
        }
        return out;
    }

    // ---- the app's screens driven as a user would

    private static android.content.Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    /** The screens bind RunGpsService, as on a device; queued work starts empty. */
    @Before
    public void bindService() {
        // Binding RunGpsService returns the binder of a set-up service instance, so screens that
        // bind it get connected.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(ctx(), RunGpsService.class), Robolectric.setupService(RunGpsService.class).onBind(null));
        // The queue is static and outlives a test, so it is emptied before each one.
        QueuedTaskWork.work.clear();
    }

    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup() drives the activity through create, start and resume; idle() then runs what
        // those steps posted.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays out the screen's list so every row is bound, then finds the view. */
    private static View view(Activity activity, int id) {
        // Idles first so pending work is done. A 480-wide by 20000-tall exact size lets the
        // RecyclerView bind rows far below a screen's height, so views inside them can be found by
        // id.
        idle();
        RecyclerView rv = (RecyclerView) activity.findViewById(R.id.recyclerLayout);
        if (rv != null) {
            rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
            rv.layout(0, 0, 480, 20000);
        }
        // On screens without a recycler this is a plain lookup; an id not found gives null, and
        // click() then fails with a NullPointerException.
        return activity.findViewById(id);
    }

    private static void click(Activity activity, int id) {
        view(activity, id).performClick();
        idle();
    }

    private static void text(Activity activity, int id, String value) {
        ((EditText) view(activity, id)).setText(value);
    }

    /** Picks an entry of the list dialog just shown. */
    private static void pick(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((AlertDialog) d).getListView().performItemClick(null, which, which);
        idle();
    }

    /** Clicks the view that starts a screen for a result and builds that screen from its intent. */
    private static <T extends Activity> T child(Activity parent, int id, Class<T> cls) {
        click(parent, id);
        // The intent comes from the parent's shadow record of its start-for-result calls.
        return start(cls, shadowOf(parent).getNextStartedActivityForResult().intent);
    }

    private static void returnResult(Activity parent, Activity child, int buttonId) {
        // When no other request is given, the child's own intent stands for the parent's request.
        returnResult(parent, child, buttonId, child.getIntent());
    }

    /** Clicks the child's button and hands its result back to the parent, as the system does. */
    private static void returnResult(Activity parent, Activity child, int buttonId, Intent request) {
        click(child, buttonId);
        handBack(parent, child, request);
    }

    private static void handBack(Activity parent, Activity child, Intent request) {
        // A child that did not finish has set no final result, so the test fails here.
        assertTrue(child.isFinishing());
        // Delivers the child's result code and intent as the answer to the given request intent.
        shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    /** A day of the period: the session list, the session opened read-only, then select. */
    private static void pickSession(ManageTrainingPeriodActivity period, int dayId) throws Exception {
        TrainingSessionListActivity sessions = child(period, dayId, TrainingSessionListActivity.class);
        ListView list = list(sessions, 1);
        // Clicking the first row starts the session screen, read-only, for a result.
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        Intent open = shadowOf(sessions).getNextStartedActivityForResult().intent;
        final TrainingSessionActivity session = start(TrainingSessionActivity.class, open);
        // Waits for the session's name to load before selecting it.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                View name = view(session, R.id.editTextTrainingName);
                return name != null && ((TextView) name).getText().length() > 0;
            }
        }, session);
        // Select hands the session back to the list screen, which finishes, and its result goes on
        // to the period screen.
        returnResult(sessions, session, R.id.button_select_training, open);
        handBack(period, sessions, sessions.getIntent());
    }

    /** The list of a TrainingsFragment of the screen, once its loader has filled it. */
    private static ListView list(final FragmentActivity activity, final int section) throws Exception {
        // A one-element array holds the found view, since the anonymous Callable cannot assign to
        // a local variable.
        final ListView[] found = new ListView[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                    // A fragment matches on its "section_number" argument, and only once its view
                    // exists.
                    if (f.getArguments() != null && f.getArguments().getInt("section_number") == section && f.getView() != null) {
                        found[0] = (ListView) f.getView().findViewById(R.id.listview);
                    }
                }
                // Waits until the adapter has rows, not only until the list exists.
                return found[0] != null && found[0].getAdapter().getCount() > 0;
            }
        }, activity);
        return found[0];
    }

    /** Loaders and the provider answer on background threads: idle the main thread until done. */
    private static void waitFor(Callable<Boolean> done, Activity activity) throws Exception {
        // Up to 300 polls 10 ms apart, about 3 s of sleep plus idling time.
        for (int i = 0; i < 300; i++) {
            idle();
            if (done.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("not reached on " + activity);
    }

    /** Hands the work the screens queued to TaskIntentService, as the job scheduler would. */
    private static void runQueuedWork() {
        // Items are taken first in, first out, and anything a run queues is handled by the same
        // loop.
        while (!QueuedTaskWork.work.isEmpty()) {
            Intent work = QueuedTaskWork.work.remove(0);
            // A new service instance is set up for each item.
            Robolectric.setupService(TaskIntentService.class).onHandleWork(work);
            idle();
        }
    }
}
