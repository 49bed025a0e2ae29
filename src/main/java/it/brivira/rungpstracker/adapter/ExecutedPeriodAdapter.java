/*
 * Feeds a RecyclerView with one header row followed by one row per training period. Each period
 * row lists the planned days with their interval breakdown, then the executed workouts that fall
 * into that period. The header texts, the period list and the workout list are held in fields, and
 * updateHeader and updateData replace them and trigger the matching refresh. No field links a
 * workout to a period. Instead the workout list is cut into consecutive slices: each period takes
 * trainingsPerWeek times weekNumber entries after those taken by the periods before it. Tapping a
 * workout row opens its journal detail screen.
 */
package it.brivira.rungpstracker.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.brivira.rungpstracker.JournalDetailActivity;
import it.brivira.rungpstracker.R;
import it.brivira.rungpstracker.model.TrackerUtils;
import it.brivira.rungpstracker.model2.TrainingDetails;
import it.brivira.rungpstracker.model2.TrainingInterval;
import it.brivira.rungpstracker.model2.TrainingSession;
import it.brivira.rungpstracker.model2.WorkoutActivity;
import it.brivira.rungpstracker.model3.TrainingPeriod;

import java.util.ArrayList;

public class ExecutedPeriodAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "it.brivira.rungpstracker.a.d";

    /**
     * Kept by reference and read on every bind; the workout slicing in onBindViewHolder depends on
     * this list's order matching the period order.
     */
    private ArrayList<TrainingPeriod> periods; // può anche non essere popolato
    /**
     * Kept by reference; treated as one flat sequence that the periods consume in order, so its
     * order decides which period each workout is shown under.
     */
    private ArrayList<WorkoutActivity> workouts; // può anche non essere popolato
    private final Context context;
    /**
     * 0 shows distances in kilometres; any other value shows them in miles.
     */
    private final int unitSystem;
    /**
     * Never null after construction or updateHeader, because null or empty input is stored as an
     * empty string; setText on the header always receives a string.
     */
    private String headerTitle;
    private String headerSubtitle;

    /**
     * Normalizes both texts the same way as the constructor, then refreshes only adapter position
     * 0, which getItemViewType always maps to the header.
     */
    public void updateHeader(String title, String subtitle) {
        if (TextUtils.isEmpty(title)) {
            headerTitle = "";
        } else {
            headerTitle = title;
        }
        if (TextUtils.isEmpty(subtitle)) {
            headerSubtitle = "";
        } else {
            headerSubtitle = subtitle;
        }
        notifyItemChanged(0);
    }

    /**
     * A non-null list replaces the held reference. A null list clears the list currently held
     * instead, and that may be a list the caller passed in earlier. A full refresh follows because
     * every period row depends on both lists through the workout slicing.
     */
    public void updateData(ArrayList<TrainingPeriod> periods, ArrayList<WorkoutActivity> workouts) {
        if (periods != null) {
            this.periods = periods;
        } else {
            this.periods.clear();
        }
        if (workouts != null) {
            this.workouts = workouts;
        } else {
            this.workouts.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Holds the views of executed_period_item. On every bind, daysContainer and workoutsContainer
     * are emptied first and then refilled with inflated children, because a recycled holder still
     * carries the children of the period it showed before.
     */
    public static class PeriodViewHolder extends RecyclerView.ViewHolder {
        public final TextView periodTitle;
        public final TextView trainingForWeek;
        public final TextView trainingWeeks;
        public final LinearLayout daysContainer;
        public final TextView workoutsTitle;
        public final LinearLayout workoutsContainer;

        public PeriodViewHolder(View view) {
            super(view);
            periodTitle = (TextView) view.findViewById(R.id.textViewTrainingPeriodTitle);
            trainingForWeek = (TextView) view.findViewById(R.id.textViewTrainingForWeek);
            trainingWeeks = (TextView) view.findViewById(R.id.textViewTrainingWeeks);
            daysContainer = (LinearLayout) view.findViewById(R.id.linearLayoutTrainingDays);
            workoutsTitle = (TextView) view.findViewById(R.id.textViewTitleWorkouts);
            workoutsContainer = (LinearLayout) view.findViewById(R.id.linearLayoutExecutedWorkouts);
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        /**
         * Fa parte del layout: executed_period_header.xml
         */
        public final TextView headerTitle;
        public final TextView headerSubtitle;

        public HeaderViewHolder(View view) {
            super(view);
            headerTitle = (TextView) view.findViewById(R.id.textViewTitle);
            headerSubtitle = (TextView) view.findViewById(R.id.textViewDetails);
        }
    }

    /**
     * Null lists become new empty lists and empty header texts become empty strings, so later code
     * can call size and setText without null checks.
     */
    public ExecutedPeriodAdapter(ArrayList<TrainingPeriod> periods, String headerTitle, String headerSubtitle, int unitSystem, ArrayList<WorkoutActivity> workouts, Context context) {
        /**
         * periods e workouts possono anche contenere 0 elementi
         */

        if (periods == null) {
            this.periods = new ArrayList<>();
        } else {
            this.periods = periods;
        }

        if (TextUtils.isEmpty(headerTitle)) {
            this.headerTitle = "";
        } else {
            this.headerTitle = headerTitle;
        }

        if (TextUtils.isEmpty(headerSubtitle)) {
            this.headerSubtitle = "";
        } else {
            this.headerSubtitle = headerSubtitle;
        }

        this.unitSystem = unitSystem;
        this.context = context;

        if (workouts == null) {
            this.workouts = new ArrayList<>();
        } else {
            this.workouts = workouts;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View view;
        // Type 0 is the header; any other viewType value builds a period row.
        if (viewType == 0) {
            view = inflater.inflate(R.layout.executed_period_header, parent, false);
            return new HeaderViewHolder(view);

        } else {
            // viewType == 1
            view = inflater.inflate(R.layout.executed_period_item, parent, false);
            return new PeriodViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof PeriodViewHolder) {
            PeriodViewHolder periodHolder = (PeriodViewHolder) holder;
            // Adapter position p maps to periods index p - 1, because position 0 is the header.
            int index = position - 1;
            // Becomes the index in workouts of this period's first executed workout.
            int startWorkout = 0;

            // Reset
            periodHolder.daysContainer.removeAllViews();
            periodHolder.workoutsContainer.removeAllViews();

            // A position past the period list leaves the row with its containers emptied and its
            // texts unchanged.
            if (periods.size() > index) {
                // Sums the workout quota of every earlier period. For example, with a first period
                // of 3 per week over 2 weeks, the second period gets startWorkout = 3 * 2 = 6.
                for (int i = 0; i < index; i++) {
                    TrainingPeriod p = periods.get(i);
                    startWorkout += p.getTrainingsPerWeek() * p.getWeekNumber();
                }

                LayoutInflater inflater = LayoutInflater.from(context);
                TrainingPeriod period = periods.get(index);
                periodHolder.periodTitle.setText(String.format("%s: \"%s\"", context.getString(R.string.workout_period), period.getPeriodName()));
                periodHolder.trainingForWeek.setText(String.format("%s: %d", context.getString(R.string.trainings_for_week), period.getTrainingsPerWeek()));
                periodHolder.trainingWeeks.setText(String.format("%s: %d", context.getString(R.string.trainings_number_of_weeks), period.getWeekNumber()));

                // Without a day association no day views are added. Otherwise days 1 to
                // getDayCount are walked, and only days that have a session get a view.
                int numberOfDays = period.getDayAssociation() == null ? 0 : period.getDayAssociation().getDayCount();

                for (int day = 1; day <= numberOfDays; day++) {
                    // Inflated with a null parent, so the root's layout params from the XML are
                    // dropped and the LinearLayout applies its defaults when the view is added.
                    View workoutDayDetails = inflater.inflate(R.layout.workout_day_details, null);
                    TextView textViewDayNumber = (TextView) workoutDayDetails.findViewById(R.id.textViewDayNumber);
                    LinearLayout linearLayout = (LinearLayout) workoutDayDetails.findViewById(R.id.linearLayoutTrainingIntervals);
                    linearLayout.removeAllViews();

                    TrainingSession session = null;
                    if (period.getDayAssociation() != null) {
                        session = period.getDayAssociation().getDay(day);
                    }

                    textViewDayNumber.setText(getDayName(day));

                    // Within a day the rows come in this order: intervals, then a repetitions row
                    // when repetitions exceed 1, then warm-up, then cool-down. Each branch hides
                    // its divider when no later row follows, so the last row of a day never shows
                    // one.
                    if (session != null) {
                        TrainingDetails sessionDetails = session.getDetails();
                        int repetitions = sessionDetails.getRepetitions();

                        int intervalNumber = 1;
                        for (TrainingInterval interval : sessionDetails.getIntervals()) {
                            View workoutIntervalDetails = inflater.inflate(R.layout.workout_interval_details, null);
                            TextView intervalName = (TextView) workoutIntervalDetails.findViewById(R.id.textViewIntervalText);
                            intervalName.setText(interval.statsText(context, unitSystem, true, false));

                            // Example: a session with one repetition, three intervals and no
                            // warm-up or cool-down hides the divider only on the third interval.
                            if (repetitions <= 1 && intervalNumber == sessionDetails.getIntervals().size() && sessionDetails.getCoolDown() == 0 && sessionDetails.getWarmUp() == 0) {
                                View divider = workoutIntervalDetails.findViewById(R.id.divider);
                                divider.setVisibility(View.GONE);
                            }

                            linearLayout.addView(workoutIntervalDetails);
                            intervalNumber++;
                        }

                        // The repetitions row appears only for counts above 1; it hides its
                        // divider when neither warm-up nor cool-down follows.
                        if (repetitions > 1) {
                            String details = context.getString(R.string.training_repetitions) + ": " + repetitions;
                            View workoutIntervalDetails = inflater.inflate(R.layout.workout_interval_details, null);
                            TextView intervalName = (TextView) workoutIntervalDetails.findViewById(R.id.textViewIntervalText);
                            intervalName.setText(details);

                            if (sessionDetails.getCoolDown() == 0 && sessionDetails.getWarmUp() == 0) {
                                View divider = workoutIntervalDetails.findViewById(R.id.divider);
                                divider.setVisibility(View.GONE);
                            }

                            linearLayout.addView(workoutIntervalDetails);
                        }

                        // Warm-up and cool-down values are passed as plain number strings into the
                        // stats_warm_up and stats_cool_down format strings.
                        if (sessionDetails.getWarmUp() > 0) {
                            View workoutIntervalDetails = inflater.inflate(R.layout.workout_interval_details, null);
                            TextView textViewWarmUp = (TextView) workoutIntervalDetails.findViewById(R.id.textViewIntervalText);
                            textViewWarmUp.setText(context.getString(R.string.stats_warm_up, String.valueOf(sessionDetails.getWarmUp())));

                            if (sessionDetails.getCoolDown() == 0) {
                                View divider = workoutIntervalDetails.findViewById(R.id.divider);
                                divider.setVisibility(View.GONE);
                            }

                            linearLayout.addView(workoutIntervalDetails);
                        }

                        if (sessionDetails.getCoolDown() > 0) {
                            View workoutIntervalDetails = inflater.inflate(R.layout.workout_interval_details, null);
                            TextView textViewCoolDown = (TextView) workoutIntervalDetails.findViewById(R.id.textViewIntervalText);
                            textViewCoolDown.setText(context.getString(R.string.stats_cool_down, String.valueOf(sessionDetails.getCoolDown())));
                            // Cool-down is always the last row of a day, so its divider is hidden
                            // without any condition.
                            View divider = workoutIntervalDetails.findViewById(R.id.divider);
                            divider.setVisibility(View.GONE);
                            linearLayout.addView(workoutIntervalDetails);
                        }

                        // A day without a session adds nothing, so not even its name row appears.
                        periodHolder.daysContainer.addView(workoutDayDetails);
                    }
                }

                // The slice end is clamped to the workout count. In the example above, if the
                // second period asks for 8 workouts and there are 10, the end 6 + 8 = 14 becomes
                // 10, so workouts 6 to 9 are shown. If startWorkout is already past the end, the
                // loop runs zero times.
                int expectedNumberOfWorkouts = period.getTrainingsPerWeek() * period.getWeekNumber();
                int endWorkout = startWorkout + expectedNumberOfWorkouts;
                if (endWorkout > workouts.size()) {
                    endWorkout = workouts.size();
                }

                Log.d(TAG, "numero di sessioni attese: " + expectedNumberOfWorkouts + " start loop: " + startWorkout + " end loop: " + endWorkout + " numero di workouts: " + workouts.size());
                periodHolder.workoutsContainer.removeAllViews();

                // index is reused from here on to count the workout rows added; the count drives
                // both the first-row divider and the visibility of the workout section.
                index = 0;
                for (int i = startWorkout; i < endWorkout; i++) {
                    WorkoutActivity workout = workouts.get(i);
                    View workoutView = inflater.inflate(R.layout.executed_workout_item, null);
                    // The first workout row of the slice hides its divider.
                    if (index == 0) {
                        workoutView.findViewById(R.id.divider).setVisibility(View.GONE);
                    }

                    TextView title = (TextView) workoutView.findViewById(R.id.textViewTitle);
                    TextView details = (TextView) workoutView.findViewById(R.id.textViewDetails);
                    title.setText(TrackerUtils.formatDateTimeLong(context, workout.getStartDateTime().getTime()));
                    String duration = TrackerUtils.formatElapsed(workout.getDuration(), false);
                    String distance = "";
                    // Distances are in metres. With unit system 0 the value is divided by 1000 for
                    // kilometres; otherwise TrackerUtils.metersToMiles converts it. Non-positive
                    // distances print a formatted zero. For example, 5234 m in kilometres is
                    // passed on as 5.234.
                    if (workout.getDistance() > 0.0F) {
                        if (unitSystem == 0) {
                            distance = distance + TrackerUtils.formatDecimal(workout.getDistance() / 1000.0F, false);
                        } else {
                            distance = distance + TrackerUtils.formatDecimal(TrackerUtils.metersToMiles(workout.getDistance()), false);
                        }
                    } else {
                        distance = distance + TrackerUtils.formatDecimal(0.0, false);
                    }

                    distance = distance + " ";
                    if (unitSystem == 0) {
                        distance = distance + context.getString(R.string.km_abbreviation);
                    } else {
                        distance = distance + context.getString(R.string.mi_abbreviation);
                    }

                    details.setText(distance + " - " + duration);

                    // The activity id rides on the row's tag, so the click code reads it from
                    // whichever view was clicked and unboxes it again when building the intent.
                    workoutView.setTag(Long.valueOf(workout.getActivityId()));

                    workoutView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            // Opens JournalDetailActivity through the adapter's context, with the
                            // activity id under the ElementId extra.
                            Intent intent = new Intent(context, JournalDetailActivity.class);
                            intent.putExtra("ElementId", ((Long) view.getTag()).longValue());
                            context.startActivity(intent);
                        }
                    });

                    periodHolder.workoutsContainer.addView(workoutView);
                    index++;
                }

                // An empty slice hides the workouts title and container. Otherwise both are set
                // visible again, because an earlier bind of this recycled holder may have hidden
                // them.
                if (index == 0) {
                    periodHolder.workoutsTitle.setVisibility(View.GONE);
                    periodHolder.workoutsContainer.setVisibility(View.GONE);
                } else {
                    periodHolder.workoutsTitle.setVisibility(View.VISIBLE);
                    periodHolder.workoutsContainer.setVisibility(View.VISIBLE);
                }
            }

        } else if (holder instanceof HeaderViewHolder && position == 0) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.headerTitle.setText(headerTitle);
            headerHolder.headerSubtitle.setText(headerSubtitle);

        } else {
            Log.w(TAG, "bind view holder non gestito, position: " + position);
            // non può accadere
        }
    }

    @Override
    public int getItemCount() {
        return periods.size() + 1; // +1 perché aggiungo sempre l'header
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the header, so the header row exists even when the period list is
        // empty.
        if (position == 0) {
            // header
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Maps day numbers 1 to 7 to their string resources; any other number, such as an eighth day
     * reported by getDayCount, gives an empty label.
     */
    private String getDayName(int id) {
        if (id == 1) {
            return context.getString(R.string.training_day1);
        } else if (id == 2) {
            return context.getString(R.string.training_day2);
        } else if (id == 3) {
            return context.getString(R.string.training_day3);
        } else if (id == 4) {
            return context.getString(R.string.training_day4);
        } else if (id == 5) {
            return context.getString(R.string.training_day5);
        } else if (id == 6) {
            return context.getString(R.string.training_day6);
        } else if (id == 7) {
            return context.getString(R.string.training_day7);
        } else {
            return "";
        }
    }
}
