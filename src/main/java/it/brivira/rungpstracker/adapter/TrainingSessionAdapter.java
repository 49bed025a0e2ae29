/*
 * Shows one training session in a RecyclerView as a header row, one row per interval, and a footer
 * row. Adapter position 0 is the header, positions 1 to n are the n intervals, and n+1 is the
 * footer. So each interval position is its index in the TrainingDetails list plus one. The header
 * and footer inputs write user edits straight back into the adapter's trainingName and
 * TrainingDetails state. Button and row clicks go to the Listener. The host calls the add, update,
 * remove and move methods to change intervals, and each of them sends the matching RecyclerView
 * notification.
 */
package it.brivira.rungpstracker.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.brivira.rungpstracker.R;
import it.brivira.rungpstracker.model.TrackerUtils;
import it.brivira.rungpstracker.model2.AppPreferences;
import it.brivira.rungpstracker.model2.TrainingDetails;
import it.brivira.rungpstracker.model2.TrainingInterval;
import it.brivira.rungpstracker.model2.TrainingSession;

import java.util.ArrayList;

public class TrainingSessionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    private static final String TAG = "it.brivira.rungpstracker.a.i";

    /**
     * Used to read the distance unit preference, to load drawables, and to build the strings shown
     * in the header and interval rows.
     */
    private final Context context;

    /**
     * Kept in step with the header's name field by its TextWatcher and never null. The constructor
     * and updateSession turn an empty or null name into "".
     */
    private String trainingName;
    /**
     * Shown as the name field's error when not empty. It is cleared when the user changes the
     * name, and when a challenge is shown.
     */
    private String nameError;

    /**
     * The TrainingDetails being edited. The footer watchers write warm-up, cool-down, repetitions
     * and manual-stop changes into it directly.
     */
    private TrainingDetails session;
    /**
     * A value above zero switches the header to challenge mode, which replaces the training name
     * with the challenge string.
     */
    private int challengeId;
    /**
     * A value above zero makes the whole screen read-only and shows the select button instead of
     * the add-interval button.
     */
    private int selectedSessionId;
    private final long trainingId;
    /**
     * Distance unit read once in the constructor and passed to TrainingInterval.statsText for
     * every interval row.
     */
    private final int unit;


    /**
     * When it contains a positive trainingId, that training is read-only: editing is locked and
     * the header shows its info text.
     */
    private final ArrayList<Long> usedTrainingIds;

    /**
     * Null until setListener is called. Each click handler checks for null and logs instead of
     * throwing.
     */
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks for the header, interval-row and footer buttons. The adapter only forwards these
     * clicks and changes no data itself.
     */
    public interface Listener {
        void onAddIntervalClick();

        void onIntervalClick(View view);

        /**
         * position is the adapter position from getAdapterPosition, so the header offset is
         * included. The interval index is position - 1.
         */
        void onCopyIntervalClick(int position);

        void onSelectSessionClick();

        void onSaveClick();

        void onDeleteClick();
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public final TextView infoText;
        public final Button addIntervalButton;
        public final Button selectButton;
        public final EditText trainingNameInput;
        public final View selectView;

        public HeaderViewHolder(View v) {
            super(v);
            infoText = (TextView) v.findViewById(R.id.textViewInfoTrainingSession);
            selectButton = (Button) v.findViewById(R.id.button_select_training);
            selectView = v.findViewById(R.id.view_select_training);
            trainingNameInput = (EditText) v.findViewById(R.id.editTextTrainingName);
            addIntervalButton = (Button) v.findViewById(R.id.button_add_training_interval);
        }
    }

    public static class IntervalViewHolder extends RecyclerView.ViewHolder {
        public final TextView intervalText;
        public final LinearLayout intervalLayout;
        public final ImageButton copyButton;

        public IntervalViewHolder(View v) {
            super(v);
            intervalText = (TextView) v.findViewById(R.id.textViewIntervalText);
            intervalLayout = (LinearLayout) v.findViewById(R.id.intervalLayout);
            copyButton = (ImageButton) v.findViewById(R.id.button_workout_copy);
        }
    }

    public static class FooterViewHolder extends RecyclerView.ViewHolder {
        public final Button saveButton;
        public final Button deleteButton;
        public final EditText warmUpInput;
        public final EditText coolDownInput;
        public final EditText repetitionsInput;
        public final CheckBox stopManuallyCheckBox;

        public FooterViewHolder(View v) {
            super(v);
            warmUpInput = (EditText) v.findViewById(R.id.editTextWarmUp);
            coolDownInput = (EditText) v.findViewById(R.id.editTextCoolDown);
            repetitionsInput = (EditText) v.findViewById(R.id.editTextRepetitions);
            saveButton = (Button) v.findViewById(R.id.button_save_training);
            deleteButton = (Button) v.findViewById(R.id.button_delete_training);
            stopManuallyCheckBox = (CheckBox) v.findViewById(R.id.checkBoxStopManually);
        }
    }

    /**
     * Replaces null details with a new TrainingDetails, an empty name with "", and null
     * usedTrainingIds with an empty list. This lets the other methods use them without null
     * checks.
     */
    public TrainingSessionAdapter(String trainingName,
                                  String nameError,
                                  int selectedSessionId,
                                  int challengeId,
                                  TrainingDetails details,
                                  long trainingId,
                                  ArrayList<Long> usedTrainingIds,
                                  Context context){
        if(details == null){
            this.session = new TrainingDetails();
        } else {
            this.session = details;
        }
        if(TextUtils.isEmpty(trainingName)){
            this.trainingName = "";
        } else{
            this.trainingName = trainingName;
        }
        this.context = context;
        this.trainingId = trainingId;

        // The preferences object is released right after the unit is read, so the unit does not
        // follow later preference changes made while this adapter lives.
        AppPreferences prefs = new AppPreferences(this.context);
        prefs.loadDistanceUnit();
        unit = prefs.getDistanceUnit();
        prefs.release();

        this.selectedSessionId = selectedSessionId;
        this.challengeId = challengeId;
        if(usedTrainingIds != null){
            this.usedTrainingIds = usedTrainingIds;
        } else{
            this.usedTrainingIds = new ArrayList<>();
        }

        this.nameError = nameError;

        listener = null;
    }

    /**
     * Wraps the current state into a TrainingSession: the fixed trainingId, the latest name typed
     * into the header, and the session details edited through the footer.
     */
    public TrainingSession createSession(){
        TrainingSession ts = new TrainingSession();
        ts.setElementId(trainingId);
        ts.setPeriodName(trainingName);
        ts.setDetails(session);

        return ts;
    }

    public TrainingDetails getSession() {
        return session;
    }

    /**
     * notifyDataSetChanged is used because the new details may hold any number of intervals, so no
     * finer notification would match.
     */
    private void setSession(TrainingDetails details){
        if(details != null){
            session = details;
        } else {
            session = new TrainingDetails();
        }
        notifyDataSetChanged();
    }

    public void updateSession(TrainingDetails details, String name){
        if(TextUtils.isEmpty(name)){
            trainingName = "";
        } else{
            trainingName = name;
        }
        setSession(details);
    }

    /**
     * position is an index in the interval list, so the inserted row is at adapter position + 1
     * because of the header.
     */
    public void addIntervalAt(TrainingInterval interval, int position){
        session.addInterval(interval, position);
        notifyItemInserted(position + 1);
    }

    /**
     * Appends by passing -1 as the index. The count read afterwards is the new last interval's
     * adapter position: with 2 intervals, adding one gives count 3 and row 3, and the footer moves
     * to 4.
     */
    public void addInterval(TrainingInterval interval){
        session.addInterval(interval, -1);

        int position = getIntervalCount();
        Log.d(TAG, "notifico inserimento elemento in posizione: " + position);
        notifyItemInserted(position);
    }

    /**
     * Removes the interval by its object id first, then adds it back at the same index unless it
     * is flagged deleted. The returned index decides whether the row is changed, inserted or
     * removed.
     */
    public void updateInterval(TrainingInterval interval){
        int index = session.removeInterval(interval.getObjId());

        if(!interval.isDeleted()){
            session.addInterval(interval, index);
            // A non-negative index means the interval was already in the list. Its row at index +
            // 1 is redrawn in place: index 0 is row 1.
            if(index >= 0){
                int position = index + 1;
                Log.w(TAG, "notifico modifica elemento per posizione: " + position);
                notifyItemChanged(position);
            } else {
                int position = getIntervalCount();
                Log.d(TAG, "notifico inserimento elemento in posizione: " + position);
                notifyItemInserted(position);
            }
        } else{
            if(index >= 0){
                int position = index + 1;
                Log.d(TAG, "notifico rimozione elemento in posizione: " + position);
                notifyItemRemoved(position);
            } else{
                Log.w(TAG, "nulla da notificare, intervallo non eliminato e non aggiunto");
            }
        }
    }

    /**
     * Sends a notification only when the error really changes, null included, so the header is not
     * rebound for nothing. Rebinding the header resets its text and error.
     */
    public void setNameError(String error){
        boolean notify = false;

        if(nameError != null){
            if(!nameError.equals(error)){
                notify = true;
            }
        } else{
            if(error != null){
                notify = true;
            }
        }

        if(notify){
            nameError = error;
            Log.d(TAG, "errore nome impostato a: " + nameError);
            notifyItemChanged(getHeaderPosition());
        }

    }

    public String getNameError(){
        return nameError;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.d(TAG, "create viewHolder, viewType: " + viewType);
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Three view types: header 0, footer 2, and interval 1 for every other row. All listeners
        // are attached here once per holder rather than in onBindViewHolder.
        if(viewType == getHeaderTypeViewId()){
            View v = inflater.inflate(R.layout.training_session_header, parent, false);
            final HeaderViewHolder viewHolder = new HeaderViewHolder(v);

            viewHolder.addIntervalButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(listener != null){
                        listener.onAddIntervalClick();
                    } else {
                        Log.w(TAG, "listener null, impossibile propagare add training interval click event");
                    }
                }
            });

            viewHolder.selectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null){
                        listener.onSelectSessionClick();
                    } else {
                        Log.w(TAG, "listener null, impossibile propagare select training click event");
                    }
                }
            });

            // Stores the trimmed text as the training name and clears the name error when it
            // differs from the stored name. No notification is sent, so a shown error stays
            // visible until the header is bound again.
            viewHolder.trainingNameInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    String currValue = s.toString().trim();

                    if(!trainingName.equals(currValue)){
                        Log.d(TAG, "training name changed: " + s);
                        trainingName = currValue;
                        nameError = null;
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            return viewHolder;
        } else if(viewType == getFooterTypeViewId()){
            View v = inflater.inflate(R.layout.training_session_footer, parent, false);
            final FooterViewHolder viewHolder = new FooterViewHolder(v);

            viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(listener != null){
                        listener.onDeleteClick();
                    } else {
                        Log.w(TAG, "listener null, impossibile propagare delete click event");
                    }
                }
            });

            viewHolder.saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(listener != null){
                        listener.onSaveClick();
                    } else {
                        Log.w(TAG, "listener null, impossibile propagare save click event");
                    }
                }
            });

            // The warm-up, cool-down and repetitions watchers each parse the field and write the
            // result to the session only when it differs. onBindViewHolder's setText also triggers
            // them, which writes back the value just shown.
            viewHolder.warmUpInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    int currValue = TrackerUtils.parseIntOrZero(s.toString().trim());

                    if(session.getWarmUp() != currValue){
                        session.setWarmUp(currValue);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            viewHolder.coolDownInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    int currValue = TrackerUtils.parseIntOrZero(s.toString().trim());

                    if(session.getCoolDown() != currValue){
                        session.setCoolDown(currValue);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            viewHolder.repetitionsInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    int currValue = TrackerUtils.parseIntOrZero(s.toString().trim());

                    if(session.getRepetitions() != currValue){
                        session.setRepetitions(currValue);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // Also fires when onBindViewHolder calls setChecked with a different value. The
            // equality check then skips the redundant write.
            viewHolder.stopManuallyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                    Log.d(TAG, "checkbox manually stop changed, abilitato? " + state);

                    if(session.isManuallyStop() != state){
                        session.setManuallyStop(state);
                    }
                }
            });

            return viewHolder;
        } else {
            View v = inflater.inflate(R.layout.training_interval, parent, false);
            final IntervalViewHolder viewHolder = new IntervalViewHolder(v);

            // Whether interval rows are clickable, highlighted and show a copy button is decided
            // once, when the holder is created. Holders already built or recycled keep that state
            // even if isEditable would now give another answer.
            if(isEditable()){
                viewHolder.intervalLayout.setClickable(true);
                viewHolder.intervalLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.layout_background_pressed));

                viewHolder.intervalLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(listener != null){
                            listener.onIntervalClick(v);
                        } else {
                            Log.w(TAG, "listener null, impossibile propagare item click event");
                        }
                    }
                });

                viewHolder.copyButton.setVisibility(View.VISIBLE);

                viewHolder.copyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(listener != null){
                            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while layout
                            // is pending. Any exception the listener throws while copying is
                            // caught and logged here.
                            try{
                                Log.d(TAG, "adapter position: " + viewHolder.getAdapterPosition());
                                listener.onCopyIntervalClick(viewHolder.getAdapterPosition());
                            }catch (Exception e){
                                Log.w(TAG, "impossibile copiare elemento: " + e.getMessage());
                            }
                        } else {
                            Log.w(TAG, "listener null, impossibile propagare copy click event");
                        }
                    }
                });

            } else{
                viewHolder.intervalLayout.setClickable(false);
                viewHolder.intervalLayout.setOnClickListener(null);
                viewHolder.intervalLayout.setBackground(null);

                viewHolder.copyButton.setOnClickListener(null);
                viewHolder.copyButton.setVisibility(View.GONE);
            }

            return viewHolder;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof IntervalViewHolder){
            IntervalViewHolder viewHolder = (IntervalViewHolder)holder;
            // Interval rows start after the header, so adapter position 1 maps to list index 0.
            int realPos = position - 1;

            // The size check skips binding when the row's index is past the end of the interval
            // list, for example while a removal has not yet been laid out.
            if(session != null && session.getIntervals() != null && session.getIntervals().size() > realPos){
                TrainingInterval interval = session.getIntervals().get(realPos);
                viewHolder.intervalText.setText(interval.statsText(context, unit, true, false));
            } else {
                Log.w(TAG, "impossibile effettuare bind item, dettagli sessione null");
            }
        } else if(holder instanceof HeaderViewHolder
                && position == getHeaderPosition()){
            HeaderViewHolder viewHolder = (HeaderViewHolder)holder;

            // In challenge mode the stored name is overwritten on every header bind. createSession
            // then uses the challenge string as the period name.
            if(challengeId > 0){
                trainingName =  context.getString(R.string.challenge);
                nameError = null;
                viewHolder.selectButton.setText(context.getString(R.string.activate_challenge));
            } else{
                viewHolder.selectButton.setText(context.getString(R.string.select_training_session));
            }

            // Three header states: a selected session shows only the select controls; a training
            // whose id is in usedTrainingIds locks the name and shows the info text; otherwise the
            // name and add-interval button are live.
            if(selectedSessionId > 0){
                viewHolder.addIntervalButton.setVisibility(View.GONE);
                viewHolder.selectButton.setVisibility(View.VISIBLE);
                viewHolder.selectView.setVisibility(View.VISIBLE);

                viewHolder.trainingNameInput.setEnabled(false);
                viewHolder.infoText.setVisibility(View.GONE);
            } else{
                if(trainingId > 0 && usedTrainingIds.contains(trainingId)){
                    viewHolder.addIntervalButton.setVisibility(View.GONE);
                    viewHolder.trainingNameInput.setEnabled(false);
                    viewHolder.infoText.setVisibility(View.VISIBLE);
                } else{
                    viewHolder.addIntervalButton.setVisibility(View.VISIBLE);
                    viewHolder.trainingNameInput.setEnabled(true);
                    viewHolder.infoText.setVisibility(View.GONE);
                }

                viewHolder.selectButton.setVisibility(View.GONE);
                viewHolder.selectView.setVisibility(View.GONE);
            }

            // setText triggers the name TextWatcher. It is a no-op when the text equals
            // trainingName, but in challenge mode it has already set the name.
            viewHolder.trainingNameInput.setText(trainingName);

            if(TextUtils.isEmpty(nameError)){
                viewHolder.trainingNameInput.setError(null);
            } else {
                viewHolder.trainingNameInput.setError(nameError);
            }
        } else if(holder instanceof FooterViewHolder
                && position == getFooterPosition()){
            FooterViewHolder viewHolder = (FooterViewHolder)holder;

            // Uses the same condition as isEditable, negated: locked footers disable every input
            // and hide save and delete.
            if(selectedSessionId > 0
                    || (trainingId > 0 && usedTrainingIds.contains(trainingId))){
                viewHolder.warmUpInput.setEnabled(false);
                viewHolder.coolDownInput.setEnabled(false);
                viewHolder.repetitionsInput.setEnabled(false);
                viewHolder.stopManuallyCheckBox.setEnabled(false);

                viewHolder.deleteButton.setVisibility(View.GONE);
                viewHolder.saveButton.setVisibility(View.GONE);
            } else {
                viewHolder.warmUpInput.setEnabled(true);
                viewHolder.coolDownInput.setEnabled(true);
                viewHolder.repetitionsInput.setEnabled(true);
                viewHolder.stopManuallyCheckBox.setEnabled(true);

                // Delete is offered only for a training with a positive id. A new, unsaved
                // training (id 0 or less) can only be saved.
                if(trainingId > 0){
                    viewHolder.deleteButton.setVisibility(View.VISIBLE);
                } else{
                    viewHolder.deleteButton.setVisibility(View.GONE);
                }

                viewHolder.saveButton.setVisibility(View.VISIBLE);
            }

            if(session != null){
                // A value of zero or less is shown as an empty field rather than "0". The same
                // rule holds for cool-down and repetitions.
                if(session.getWarmUp() > 0){
                    viewHolder.warmUpInput.setText(String.valueOf(session.getWarmUp()));
                } else{
                    viewHolder.warmUpInput.setText("");
                }

                if(session.getCoolDown() > 0){
                    viewHolder.coolDownInput.setText(String.valueOf(session.getCoolDown()));
                } else{
                    viewHolder.coolDownInput.setText("");
                }

                if(session.getRepetitions() > 0){
                    viewHolder.repetitionsInput.setText(String.valueOf(session.getRepetitions()));
                } else{
                    viewHolder.repetitionsInput.setText("");
                }

                viewHolder.stopManuallyCheckBox.setChecked(session.isManuallyStop());
            } else{
                viewHolder.warmUpInput.setText("");
                viewHolder.coolDownInput.setText("");
                viewHolder.repetitionsInput.setText("");
                viewHolder.stopManuallyCheckBox.setChecked(false);
            }

        }
    }

    /**
     * Example with no intervals: position 0 is the header and position 1 is the footer, so no
     * interval view type is returned. With 3 intervals the footer is at 4.
     */
    @Override
    public int getItemViewType(int position) {
        if(position == getHeaderPosition()) {
            return getHeaderTypeViewId();
        } else if(position == getFooterPosition()){
            return getFooterTypeViewId();
        } else{
            return 1;
        }
    }

    @Override
    public int getItemCount() {
        // The two extra rows are the header and the footer, so the list always has at least two
        // rows.
        return getIntervalCount() + 2;
    }

    private int getIntervalCount(){
        // Treats a null session or a null interval list as zero intervals, so positions stay valid
        // whatever the session holds.
        return session != null && session.getIntervals() != null ? session.getIntervals().size() : 0;
    }

    public int getHeaderPosition(){
        return 0;
    }

    private int getHeaderTypeViewId(){
        return 0;
    }

    public int getFooterPosition(){
        return getIntervalCount() + 1;
    }

    private int getFooterTypeViewId(){
        return 2;
    }

    /**
     * Editable only when no session is selected and the training is either new (id 0 or less) or
     * not listed in usedTrainingIds.
     */
    public boolean isEditable(){
        return (selectedSessionId == 0 && (trainingId <=0 || !usedTrainingIds.contains(trainingId)));
    }

    /**
     * position is an adapter position. Header and footer positions are ignored, and the interval
     * at position - 1 is removed by its object id.
     */
    public void removeIntervalAt(int position){
        Log.d(TAG, "item dismissed, position: " + position);

        if(position == getHeaderPosition()){
            return;
        } else if(position == getFooterPosition()){
            return;
        } else {
            int pos = position - 1;

            // Nothing is removed or notified when the position is past the end of the interval
            // list.
            if(session != null && session.getIntervals() != null && session.getIntervals().size() > pos) {
                TrainingInterval interval = session.getIntervals().get(pos);
                session.removeInterval(interval.getObjId());
                notifyItemRemoved(position);
            }
        }
    }

    /**
     * Returns true only when both positions are interval rows inside the list and the swap was
     * done. This reports to the caller whether the row moved.
     */
    public boolean moveInterval(int fromPosition, int toPosition){
        boolean result = false;

        if(fromPosition == getHeaderPosition()){
            return result;
        } else if(fromPosition == getFooterPosition()){
            return result;
        }

        if(toPosition == getHeaderPosition()){
            return result;
        } else if(toPosition == getFooterPosition()){
            return result;
        }

        int size = getIntervalCount();
        int rFromPosition = fromPosition - 1;
        int rToPosition = toPosition - 1;

        Log.d(TAG, "item moved from position: " + fromPosition + " to position: " + toPosition
                + " item size: " + size + " real from position: " + rFromPosition
                + " real to position: " + rToPosition);

        // Example: from 1 to 3 with 3 intervals gives indices 0 and 2, both below 3, so intervals
        // 0 and 2 are swapped and rows 1 and 3 are reported as moved.
        if(rFromPosition < size && rToPosition < size) {
            if(session != null && session.getIntervals() != null) {
                session.swapIntervals(rFromPosition, rToPosition);

                notifyItemMoved(fromPosition, toPosition);
                result = true;
            }
        }

        return result;
    }
}
