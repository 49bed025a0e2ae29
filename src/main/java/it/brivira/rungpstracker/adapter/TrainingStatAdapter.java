/*
 * Binds one training_stat card per MetricSample, showing title, activity count, distance, elapsed
 * time, calories and, when there are any, steps. The stats list is shared with the caller and
 * refreshed in place through updateStats. unitSystem is fixed at construction and picks kilometres
 * when 0 and miles otherwise.
 */
package it.brivira.rungpstracker.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.brivira.rungpstracker.R;
import it.brivira.rungpstracker.model.TrackerUtils;
import it.brivira.rungpstracker.model3.MetricSample;

import java.util.ArrayList;

/**
 * Lista con la statistica degli allenamenti
 * - training_stat.xml
 */
public class TrainingStatAdapter extends RecyclerView.Adapter {

    private static final String TAG = "it.brivira.rungpstracker.a.g";
    private final Context context;
    private final ArrayList<MetricSample> stats;
    /**
     * 0 shows kilometres; any other value shows miles.
     */
    private final int unitSystem;

    public static class TrainingStatViewHolder extends RecyclerView.ViewHolder {

        public final TextView title;
        public final TextView activityNumber;
        public final TextView distance;
        public final TextView time;
        public final TextView calories;
        /**
         * The steps divider, label and value are always shown or hidden together.
         */
        public final View stepsDivider;
        public final TextView stepsDetails;
        public final TextView stepsLabel;

        public TrainingStatViewHolder(View itemView) {
            super(itemView);

            title = (TextView) itemView.findViewById(R.id.textViewTitle);
            activityNumber = (TextView) itemView.findViewById(R.id.textViewActivityNumberDetails);
            distance = (TextView) itemView.findViewById(R.id.textViewDistanceDetails);
            time = (TextView) itemView.findViewById(R.id.textViewTimeDetails);
            calories = (TextView) itemView.findViewById(R.id.textViewCaloriesDetails);
            stepsDivider = itemView.findViewById(R.id.dividerSteps);
            stepsLabel = (TextView) itemView.findViewById(R.id.textViewSteps);
            stepsDetails = (TextView) itemView.findViewById(R.id.textViewStepsDetails);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemViewHolder((TrainingStatAdapter.TrainingStatViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public TrainingStatAdapter(ArrayList<MetricSample> stats, int unitSystem, Context context) {
        // Kept by reference. updateStats clears and refills this same list, so the caller's list
        // changes with it, unless the same list is passed back.
        this.stats = stats;
        this.unitSystem = unitSystem;
        this.context = context;
    }

    /**
     * When the argument is the held list itself, nothing is copied, because clearing first would
     * empty the source before addAll could read it. The refresh is issued either way, so edits the
     * caller made in place also appear.
     */
    public void updateStats(ArrayList<MetricSample> stats) {
        if (this.stats != stats) {
            this.stats.clear();
            this.stats.addAll(stats);
        }
        notifyDataSetChanged();
    }

    public TrainingStatViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.training_stat, parent, false);
        return new TrainingStatAdapter.TrainingStatViewHolder(view);
    }

    public void bindItemViewHolder(TrainingStatViewHolder holder, int position) {
        MetricSample item = null;
        // Positions past the list only log a warning and leave the holder's previous texts.
        if (stats.size() > position) {
             item = stats.get(position);

            holder.title.setText(item.getTitle());

            holder.activityNumber.setText(String.valueOf(item.getActivityCount()));

            if (unitSystem == 0) {
                // Distances are in metres: 12500 m is passed to formatDecimal as 12.5, then
                // followed by the km abbreviation.
                holder.distance.setText(TrackerUtils.formatDecimal(item.getDistance() / 1000.0, false) + " " + context.getString(R.string.km_abbreviation));
            } else {
                holder.distance.setText(TrackerUtils.formatDecimal(TrackerUtils.metersToMiles(item.getDistance()), false) + " " + context.getString(R.string.mi_abbreviation));
            }

            // The duration is passed unchanged to TrackerUtils.formatElapsed.
            holder.time.setText(TrackerUtils.formatElapsed(item.getDuration(), false));
            holder.calories.setText(String.valueOf(item.getCalories()));

            // Zero or negative step counts hide the steps section. Positive counts must set it
            // visible again, because a recycled holder may have hidden it on an earlier bind.
            if (item.getSteps() > 0) {
                holder.stepsDetails.setText(String.valueOf(item.getSteps()));
                holder.stepsDivider.setVisibility(View.VISIBLE);
                holder.stepsDetails.setVisibility(View.VISIBLE);
                holder.stepsLabel.setVisibility(View.VISIBLE);
            } else {
                holder.stepsDivider.setVisibility(View.GONE);
                holder.stepsDetails.setVisibility(View.GONE);
                holder.stepsLabel.setVisibility(View.GONE);
            }
        } else {
            Log.w(TAG, "impossibile popolare la view, position: " + position + " dimensione lista: " + stats.size());
        }
    }

    @Override
    public int getItemCount() {
        return stats.size();
    }
}
