/*
 * Shows one TrainingPlan in a RecyclerView as a header row, one row per training period and a
 * footer row. The header holds the plan name field and the add-period and select buttons, and the
 * footer holds the save and delete buttons. Position 0 is the header, positions 1 to n are periods
 * 0 to n-1, and n+1 is the footer. Button and row clicks go to the TrainingPlanListener given to
 * setListener, while name edits are written straight into the plan. Which controls show depends on
 * lockMode, the plan's user-defined flag and whether the plan is the current one in AppState's
 * training plan manager; swipe and drag callbacks change the plan's periods through
 * onItemDismissed and onItemMoved.
 */
package it.brivira.rungpstracker.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.brivira.rungpstracker.AppState;
import it.brivira.rungpstracker.R;
import it.brivira.rungpstracker.model2.TrainingDetails;
import it.brivira.rungpstracker.model2.TrainingInterval;
import it.brivira.rungpstracker.model2.TrainingSession;
import it.brivira.rungpstracker.model3.TrainingPeriod;
import it.brivira.rungpstracker.model3.TrainingPlan;

/**
 * Adapter usato da RecyclerView per gestire visualizzazione ed eliminazione di un opportuno
 * TrainingPlan.
 */

public class TrainingPlanAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private static final String TAG = "it.brivira.rungpstracker.a.h";
    /**
     * Shared app state, read only to get the current training plan id, which is compared with
     * plan.getId() in isEditable and when binding the header and footer.
     */
    private final AppState tracker = AppState.getInstance();

    /**
     * Never null after the constructor or setPlan, since both replace null with a new
     * TrainingPlan; its period list can still be null, which getPeriodCount handles.
     */
    private TrainingPlan plan;
    /**
     * Any value above zero hides the editing controls in the header and footer, and isEditable
     * needs exactly zero.
     */
    private final int lockMode;
    /**
     * Passed unchanged to TrainingInterval.statsText when each interval row is formatted.
     */
    private final int unitSystem;
    /**
     * Used for string resources and for the inflater that builds the day and interval views while
     * binding.
     */
    private final Context context;
    /**
     * Stays null until setListener is called; every click handler checks it and logs a warning
     * instead of forwarding.
     */
    private TrainingPlanListener listener;
    /**
     * Error text shown on the name field when the header is bound; the name TextWatcher sets it to
     * null when the trimmed text differs from the plan name.
     */
    private String nameError;


    /**
     * @param plan piano di allenamento da visualizzare, se il metodo riceve null istanzia un nuovo
     *             TrainingPlan.
     * @param lockMode modalità di blocco.
     * @param unitSystem sistema di unità di misura.
     * @param nameError nome dell'allenamento sul quale si è già verificato errore.
     */
    public TrainingPlanAdapter(TrainingPlan plan, int lockMode, int unitSystem, String nameError, Context context){

        // A null plan is replaced with an empty one, so later code can call plan methods without
        // checking for null.
        if(plan == null){
            this.plan = new TrainingPlan();
        } else {
            this.plan = plan;
        }
        this.lockMode = lockMode;
        this.unitSystem = unitSystem;
        this.context = context;
        this.nameError = nameError;

        // Clicks are only logged until a listener is set.
        this.listener = null;
    }

    /**
     * Same null rule as the constructor, followed by a full rebind, because the period count and
     * therefore the footer position can change.
     */
    public void setPlan(TrainingPlan plan){

        if(plan == null){
            this.plan = new TrainingPlan();
        } else {
            this.plan = plan;
        }
        notifyDataSetChanged();
    }

    /**
     * Rebinds every row without changing the plan, so header and footer visibility is worked out
     * again from lockMode and the current plan id.
     */
    public void refreshViews(){
        notifyDataSetChanged();
    }

    public void setListener(TrainingPlanListener listener) {
        this.listener = listener;
    }

    public TrainingPlan getPlan() {
        return plan;
    }

    /**
     * Notifies only the header, and only when the value really changes. For example, old "x" and
     * new "x" does nothing, old "x" and new null sets null and rebinds the header, and old null
     * and new null does nothing.
     */
    public void setNameError(String nameError){
        if(this.nameError != null) {

            if (!this.nameError.equals(nameError)) {
                this.nameError = nameError;
                Log.d(TAG, "errore nome impostato a: " + this.nameError);
                notifyItemChanged(getHeaderPosition()); // aggiorno errore nel campo testo
            }
        }else if(nameError != null) {
            this.nameError = nameError;
            Log.d(TAG, "errore nome impostato a: " + this.nameError);
            notifyItemChanged(getHeaderPosition()); // aggiorno errore nel campo testo
        }
    }

    public String getNameError() {
        return nameError;
    }

    /**
     * Click callbacks. onPeriodClick receives the clicked period layout view, so the receiver must
     * find the row from that view.
     */
    public interface TrainingPlanListener {
        public void onAddPeriodClick();
        public void onPeriodClick(View view);
        public void onSelectTrainingClick();
        public void onSaveClick();
        public void onDeleteClick();
    }

    /**
     * Listeners are attached once per holder here, not in onBindViewHolder, so rebinding a
     * recycled holder does not stack duplicate listeners.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        Log.d(TAG, "create viewHolder, viewType: " + viewType);

        final RecyclerView.ViewHolder viewHolder;

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View view;

        if (viewType == TYPE_HEADER) {
            view = inflater.inflate(R.layout.training_plan_header, parent, false);
            viewHolder = new HeaderViewHolder(view);

            ((HeaderViewHolder) viewHolder).nameEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // The listener reads the plan field when the text changes, so after setPlan it
                    // writes into the new plan. Trimming means typing "  Base " stores "Base", and
                    // adding a trailing space alone causes no change.
                    String newText = s.toString().trim();

                    String currentText = plan.getName();
                    if(currentText == null || !newText.equals(currentText)){
                        Log.d(TAG, "training name changed: " + s);

                        plan.setName(s.toString().trim());
                        Log.d(TAG, "new training name: " + plan.getName());

                        // Only the field is cleared; the header is not notified, so the new value
                        // is used at the header's next bind.
                        nameError = null; // non segnalo nessun errore
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            ((HeaderViewHolder) viewHolder).addPeriodButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Forward to the listener if one is set; otherwise the click is only logged.
                    if(listener != null){
                        listener.onAddPeriodClick();
                    }else{
                        Log.w(TAG, "listener null, impossibile propagare period click event");
                    }
                }
            });

            ((HeaderViewHolder) viewHolder).selectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(listener != null){
                        listener.onSelectTrainingClick();
                    }else{
                        Log.w(TAG, "listener null, impossibile propagare select training click event");
                    }
                }
            });
        }else if(viewType == TYPE_FOOTER) {

            view = inflater.inflate(R.layout.training_plan_footer, parent, false);
            viewHolder = new FooterViewHolder(view);

            ((FooterViewHolder) viewHolder).saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(listener != null){
                        listener.onSaveClick();
                    }else{
                        Log.w(TAG, "listener null, impossibile propagare save click event");
                    }
                }
            });

            ((FooterViewHolder) viewHolder).deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(listener != null){
                        listener.onDeleteClick();
                    }else{
                        Log.w(TAG, "listener null, impossibile propagare delete click event");
                    }
                }
            });

        } else {

            // Any view type other than header or footer gets a period row.
            view = inflater.inflate(R.layout.training_period, parent, false);
            viewHolder = new PeriodViewHolder(view);
            // The click listener is always attached. Clickability is set here from isEditable()
            // and set again by onBindViewHolder on every bind.
            ((PeriodViewHolder) viewHolder).periodLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (listener != null) {
                        listener.onPeriodClick(v);
                    } else {
                        Log.w(TAG, "listener null, impossibile propagare item click event");
                    }
                }
            });
            if(this.isEditable()) { // se l'adapter è editabile fornisco anche la possibilità della modifica

                ((PeriodViewHolder) viewHolder).periodLayout.setClickable(true);
            } else { // rimuovo la modalità click

                ((PeriodViewHolder) viewHolder).periodLayout.setClickable(false);
            }
        }

        return viewHolder;
    }

    /**
     * Values returned by getItemViewType and matched in onCreateViewHolder.
     */
    static final int TYPE_HEADER = 0;
    static final int TYPE_ROW = 1;
    static final int TYPE_FOOTER = 2;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Holders are matched by class; the header and footer branches also check the position.
        if(holder instanceof PeriodViewHolder) {

            PeriodViewHolder periodViewHolder = (PeriodViewHolder)holder;
            // A recycled holder still holds the day views of the period it showed before; without
            // this step the new days would be added after them.
            periodViewHolder.daysLayout.removeAllViews();
            periodViewHolder.periodLayout.setClickable(isEditable());

            // The header takes position 0, so position 1 shows period 0 and position 3 shows
            // period 2.
            int periodPos = position-1; // posizione "reale" nella lista di periodi
            // plan is never null here, but its period list can be, and the size check keeps an
            // out-of-range position from indexing the list.
            if(plan != null && plan.getPeriods() != null && plan.getPeriods().size() > periodPos) {

                LayoutInflater inflater = LayoutInflater.from(context);

                TrainingPeriod period = plan.getPeriods().get(periodPos);

                periodViewHolder.titleText.setText(context.getString(R.string.workout_period) + ": \"" + period.getPeriodName() + "\"");
                periodViewHolder.weeksText.setText(context.getString(R.string.trainings_number_of_weeks) + ": " + period.getWeekNumber());
                periodViewHolder.trainingsPerWeekText.setText(context.getString(R.string.trainings_for_week) + ": " + period.getTrainingsPerWeek());

                // The loop maps i from 1 to 7 onto the day getters. A dayCount above 7 matches no
                // branch, so ts stays null and those days produce no view.
                int dayCount = period.getDayAssociation().getDayCount();

                for(int i = 1; i <= dayCount; i++){

                    // Inflated with no parent; the view is attached only further down, and only
                    // when the day has a session.
                    View view = inflater.inflate(R.layout.workout_day_details, null);
                    TextView dayNumberText = (TextView) view.findViewById(R.id.textViewDayNumber);
                    LinearLayout intervalsLayout = (LinearLayout) view.findViewById(R.id.linearLayoutTrainingIntervals);

                    // A freshly inflated layout is cleared before the interval rows are added.
                    intervalsLayout.removeAllViews(); // nuova maschera allenamento, pulisco
                    TrainingSession ts = null;
                    TrainingDetails td = null;


                    if (i == 1) {
                        dayNumberText.setText(R.string.training_day1);
                        ts = period.getDayAssociation().getDay1Session();
                    } else if (i == 2) {
                        dayNumberText.setText(R.string.training_day2);
                        ts = period.getDayAssociation().getDay2Session();
                    } else if (i == 3) {
                        dayNumberText.setText(R.string.training_day3);
                        ts = period.getDayAssociation().getDay3Session();
                    } else if (i == 4) {
                        dayNumberText.setText(R.string.training_day4);
                        ts = period.getDayAssociation().getDay4Session();
                    } else if (i == 5) {
                        dayNumberText.setText(R.string.training_day5);
                        ts = period.getDayAssociation().getDay5Session();
                    } else if (i == 6) {
                        dayNumberText.setText(R.string.training_day6);
                        ts = period.getDayAssociation().getDay6Session();
                    } else if (i == 7) {
                        dayNumberText.setText(R.string.training_day7);
                        ts = period.getDayAssociation().getDay7Session();
                    }

                    // Rows are added in this order: each interval, then the repetitions line, then
                    // warm-up, then cool-down. The checks below hide the divider on whichever row
                    // ends up last.
                    if(ts != null) {

                        td = ts.getDetails();


                        // With repetitions 1, three intervals, and warm-up and cool-down both 0,
                        // the third interval row is last and loses its divider. With repetitions
                        // 3, every interval keeps its divider and the repetitions row is last.
                        int repetitions = td.getRepetitions();

                        int intervals = 0;

                        for(TrainingInterval interval : td.getIntervals()){

                            View intervalView = inflater.inflate(R.layout.workout_interval_details, null);
                            TextView intervalTxt = (TextView) intervalView.findViewById(R.id.textViewIntervalText);

                            String text = interval.statsText(context, unitSystem, true, false);
                            intervalTxt.setText(text);

                            intervals++;

                            // nascondo il divider se questa è l'ultima riga mostrata
                            if(repetitions <= 1 && intervals == td.getIntervals().size() &&
                                    td.getCoolDown() == 0 && td.getWarmUp() == 0){

                                View divider = intervalView.findViewById(R.id.divider);
                                divider.setVisibility(View.GONE);
                            }

                            intervalsLayout.addView(intervalView);
                        }

                        // The repetitions line appears only for counts above 1; a single
                        // repetition adds no extra row.
                        if(repetitions > 1) {

                            String text = context.getString(R.string.training_repetitions) + ": " + repetitions;

                            View intervalView = inflater.inflate(R.layout.workout_interval_details, null);
                            TextView intervalTxt = (TextView) intervalView.findViewById(R.id.textViewIntervalText);
                            intervalTxt.setText(text);

                            if(td.getCoolDown() == 0 && td.getWarmUp() == 0) {

                                View divider = intervalView.findViewById(R.id.divider);
                                divider.setVisibility(View.GONE);
                            }

                            intervalsLayout.addView(intervalView);
                        }

                        if(td.getWarmUp() > 0) {
                            View intervalView = inflater.inflate(R.layout.workout_interval_details, null);
                            TextView intervalTxt = (TextView) intervalView.findViewById(R.id.textViewIntervalText);


                            // The number is converted to a string and passed as the format
                            // argument of the warm-up string resource.
                            String text = String.valueOf(td.getWarmUp());
                            intervalTxt.setText(context.getString(R.string.stats_warm_up, text));

                            if(td.getCoolDown() == 0) {

                                View divider = intervalView.findViewById(R.id.divider);
                                divider.setVisibility(View.GONE);
                            }

                            intervalsLayout.addView(intervalView);
                        }

                        // Cool-down is the last possible row, so its divider is hidden without
                        // further checks.
                        if(td.getCoolDown() > 0){

                            View intervalView = inflater.inflate(R.layout.workout_interval_details, null);
                            TextView intervalTxt = (TextView) intervalView.findViewById(R.id.textViewIntervalText);

                            String text = String.valueOf(td.getCoolDown());
                            intervalTxt.setText(context.getString(R.string.stats_cool_down, text));

                            // rimuovo divider sull'ultima riga
                            View divider = intervalView.findViewById(R.id.divider);
                            divider.setVisibility(View.GONE);

                            intervalsLayout.addView(intervalView);
                        }


                        // The day view is attached only inside the ts != null branch, so days
                        // without a session leave no view.
                        periodViewHolder.daysLayout.addView(view);// aggiungo quella allenamento
                    }
                }
            }else{
                // Reached when the plan has fewer periods than the row position expects.
                Log.w(TAG, "no training period at position: " + position);
            }

        }else if(holder instanceof HeaderViewHolder && position == getHeaderPosition()){

            // The header shows one of three states: locked (select button shown, name disabled),
            // current plan (info text shown, name disabled) or free (name enabled, add-period
            // shown).
            HeaderViewHolder headerViewHolder = (HeaderViewHolder)holder;
            // setText runs the TextWatcher added in onCreateViewHolder. If the trimmed text
            // differs from the plan name (for example, when the name is null), the watcher writes
            // the name back and clears nameError. setError comes after it, so it reads the
            // value the watcher left.
            headerViewHolder.nameEdit.setText(plan.getName());
            headerViewHolder.nameEdit.setError(getNameError());

            if(lockMode > 0){
                headerViewHolder.nameEdit.setEnabled(false);


                headerViewHolder.selectButton.setVisibility(View.VISIBLE);
                headerViewHolder.selectView.setVisibility(View.VISIBLE);

                headerViewHolder.infoText.setVisibility(View.GONE);
                headerViewHolder.addPeriodButton.setVisibility(View.GONE);
            }else{

                // The id > 0 check means an unsaved plan is never treated as the current plan,
                // even if the manager's current id also compares equal.
                if(plan.getId() > 0 && tracker.getTrainingPlanManager().getCurrentTrainingPlanId() == plan.getId()){
                    headerViewHolder.nameEdit.setEnabled(false);

                    headerViewHolder.selectButton.setVisibility(View.GONE);
                    headerViewHolder.selectView.setVisibility(View.GONE);

                    headerViewHolder.infoText.setVisibility(View.VISIBLE);
                    headerViewHolder.addPeriodButton.setVisibility(View.GONE);
                }else{
                    headerViewHolder.nameEdit.setEnabled(true);

                    headerViewHolder.selectButton.setVisibility(View.GONE);
                    headerViewHolder.selectView.setVisibility(View.GONE);

                    headerViewHolder.infoText.setVisibility(View.GONE);
                    headerViewHolder.addPeriodButton.setVisibility(View.VISIBLE);
                }

                // Applied after the branch above, so a plan that is not user-defined, even in the
                // free state, still gets a disabled name and no add-period button.
                if(!isEditable()){
                    headerViewHolder.nameEdit.setEnabled(false);
                    headerViewHolder.addPeriodButton.setVisibility(View.GONE);
                }

            }

        }else if(holder instanceof FooterViewHolder && position == getFooterPosition()){

            // When locked, or when the plan is the current one, the footer shows neither button.
            // Otherwise delete needs a saved plan (id > 0), and save is shown unless isEditable is
            // false.
            FooterViewHolder footerViewHolder = (FooterViewHolder)holder;

            if(lockMode > 0) {
                footerViewHolder.deleteButton.setVisibility(View.GONE);
                footerViewHolder.saveButton.setVisibility(View.GONE);
            }else{

                if(plan.getId() > 0 && tracker.getTrainingPlanManager().getCurrentTrainingPlanId() == plan.getId()){ // se piano corrente

                    footerViewHolder.saveButton.setVisibility(View.GONE);
                    footerViewHolder.deleteButton.setVisibility(View.GONE);
                }else {

                    if(plan.getId() > 0) { // solo per piani già presenti sarà possibile la cancellazione
                        footerViewHolder.deleteButton.setVisibility(View.VISIBLE);
                    }else{
                        footerViewHolder.deleteButton.setVisibility(View.GONE);
                    }

                    footerViewHolder.saveButton.setVisibility(View.VISIBLE);
                }

                if(!isEditable()){
                    footerViewHolder.saveButton.setVisibility(View.GONE);
                }
            }

        } else {

            Log.w(TAG, "bind view holder non gestito, position: " + position);
        }
    }

    /**
     * The header is checked first, so with zero periods position 0 is the header and position 1 is
     * the footer.
     */
    @Override
    public int getItemViewType(int position) {

        if (isPositionHeader(position)) {
            return TYPE_HEADER;
        }
        else if(isPositionFooter(position)){
            return TYPE_FOOTER;
        }
        return TYPE_ROW;
    }

    @Override
    public int getItemCount() {

        // The two extra rows are the header and footer; an empty plan still shows both.
        return getPeriodCount() + 2;
    }

    /**
     * A null period list counts as zero periods, which keeps getItemCount and getFooterPosition
     * usable before any period exists.
     */
    private int getPeriodCount(){

        if(plan == null || plan.getPeriods() == null) {
            return 0;
        }
        else {
            return plan.getPeriods().size();
        }
    }

    private boolean isPositionHeader(int position) {
        return position == getHeaderPosition();
    }

    private boolean isPositionFooter(int position) {
        return position == getFooterPosition();
    }


    /**
     * The footer comes right after the last period; with 3 periods it sits at 4.
     */
    public int getFooterPosition() {
        return getPeriodCount()+1;
    }

    /**
     * Example: lockMode 0, user-defined 1, current id 5. A plan with id 5 gives false, id 7 gives
     * true, and an unsaved plan with id 0 gives true. Any plan whose user-defined value is not 1
     * gives false.
     */
    public boolean isEditable(){ // piano allenamento non modificabile se bloccato, se piano corrente o se non definito dall'utente
        return (lockMode == 0 && (tracker.getTrainingPlanManager().getCurrentTrainingPlanId() != plan.getId() || plan.getId() <= 0)) && plan.getUserDefined() == 1;
    }


    /**
     * Header and footer swipes are ignored. Position 2 removes period index 1 and notifies removal
     * at adapter position 2; the index is not checked against the period count.
     */
    public void onItemDismissed(int position){

        Log.d(TAG, "item dismissed, position: " + position);

        if(position == getHeaderPosition()){
            // header non rimovibile
        }else if(position == getFooterPosition()){
            // footer non rimovibile
        }else {

            position -= 1; // devo correggere la posizione in quanto header occupa posizione zero

            if(plan != null) {
                plan.removePeriod(position);
                notifyItemRemoved(position + 1);
            }
        }
    }

    /**
     * Returns false, and changes nothing, when the header or footer is the source or the target.
     * Example: with 3 periods, moving 1 to 3 swaps periods 0 and 2 in the plan and notifies a move
     * from 1 to 3. True means the move was applied.
     */
    public boolean onItemMoved(int fromPos, int toPos){

        if(fromPos == getHeaderPosition()){
            return false;
        }else if(fromPos == getFooterPosition()){
            return false;
        }else if(toPos == getHeaderPosition()){
            return false;
        }else if(toPos == getFooterPosition()){
            return false;
        }else {
           // righe ruotabili

            int size = getPeriodCount();

            // devo correggere la posizione in quanto header occupa posizione zero
            int realFromPos = fromPos-1;
            int realToPos = toPos-1;
            Log.d(TAG, "item moved from position: " + fromPos + " to position: " + toPos + " item size: " +
                    size + " real from position: " + realFromPos + " real to position: " + realToPos);

            // Both indexes are at least 0 here because position 0 was excluded above; the upper
            // check rejects positions past the last period.
            if(realFromPos < size  && realToPos < size && plan != null) { // e' possibile muovere solo elementi già presenti
                plan.swapPeriods(realFromPos, realToPos);
            }else{
                return false;
            }

            notifyItemMoved(fromPos, toPos); // aggiorno graficamente adapterview

            return true;
        }
    }


    /**
     * Fixed at 0; the minus-one and plus-one position arithmetic in binding, dismissal and moves
     * depends on it.
     */
    public int getHeaderPosition() {
        return 0;
    }

    /**
     * Holds the period row's views; daysLayout receives the day views built in onBindViewHolder,
     * and periodLayout is the view whose click reaches onPeriodClick.
     */
    public static class PeriodViewHolder extends RecyclerView.ViewHolder {

        public final TextView titleText;
        public final TextView weeksText;
        public final TextView trainingsPerWeekText;
        public final LinearLayout daysLayout;
        public final LinearLayout periodLayout;

        public PeriodViewHolder(View view) {
            super(view);

            titleText = (TextView)view.findViewById(R.id.textViewTitlePeriod);
            weeksText = (TextView)view.findViewById(R.id.textViewNumberOfWeeks);
            trainingsPerWeekText = (TextView)view.findViewById(R.id.textViewTrainingForWeek);
            daysLayout = (LinearLayout)view.findViewById(R.id.linearLayoutTrainingDays);
            periodLayout = (LinearLayout)view.findViewById(R.id.periodLayout);
        }
    }

    /**
     * Holds the header views; selectButton and selectView are always shown or hidden together when
     * binding.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder{

        public final Button addPeriodButton;
        public final EditText nameEdit;
        public final Button selectButton;
        public final View selectView;
        public final TextView infoText;

        public HeaderViewHolder(View itemView) {
            super(itemView);


            infoText = (TextView)itemView.findViewById(R.id.textViewInfoTrainingPlan);

            selectButton = (Button)itemView.findViewById(R.id.button_select_training);
            selectView = itemView.findViewById(R.id.view_select_training);

            nameEdit = (EditText)itemView.findViewById(R.id.editTextTrainingName);
            addPeriodButton = (Button)itemView.findViewById(R.id.button_add_training_period);
        }
    }

    /**
     * Holds the footer's save and delete buttons, whose visibility is set when binding and whose
     * clicks go to the listener.
     */
    public static class FooterViewHolder extends RecyclerView.ViewHolder{

        public final Button saveButton;
        public final Button deleteButton;

        public FooterViewHolder(View itemView) {
            super(itemView);


            saveButton = (Button)itemView.findViewById(R.id.button_save_training_plan);
            deleteButton = (Button)itemView.findViewById(R.id.button_delete_training_plan);
        }

    }


}
