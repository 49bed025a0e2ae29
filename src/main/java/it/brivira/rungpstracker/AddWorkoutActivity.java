/*
 * Edits one workout entry, either a new one built with defaults or an existing one read from the
 * content provider, and hands it to TaskIntentService for saving. A new entry is set up directly
 * in onCreate. An existing one is filled in asynchronously: loader 1 reads the activities row, and
 * loader 2 reads the positions when the record has no heart rate. After that, initActivity draws
 * the fields and binds the row listeners. Each row opens a nested DialogFragment whose OK handler
 * calls a private setter on the host; the setter changes the shared workout object, redraws its
 * text and, for type, duration and distance, reruns the calorie estimate while autoCalcCalories is
 * set. Saving validates the values, diffs the current equipment against the equipment loaded at
 * start, and closes only when a local broadcast reports the result.
 */
package it.brivira.rungpstracker;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import it.brivira.rungpstracker.model.TrackerUtils;
import it.brivira.rungpstracker.model2.ActivityRecord;
import it.brivira.rungpstracker.model2.AppPreferences;
import it.brivira.rungpstracker.model2.Equipment;
import it.brivira.rungpstracker.model2.ProfileSettings;
import it.brivira.rungpstracker.model2.WorkoutActivity;
import it.brivira.rungpstracker.utils.AppUtils;
import it.brivira.rungpstracker.utils.RangeInputFilter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;

import org.json.JSONArray;

/**
 * Implements LoaderCallbacks so that this one activity receives both cursor loads; onCreateLoader
 * builds queries only for ids 1 and 2.
 */
public class AddWorkoutActivity extends BaseRunGpsActivity implements LoaderManager.LoaderCallbacks<Cursor>
	{
	/**
	 * Log tag, also read by the static nested dialogs and the receiver.
	 */
	private static final String TAG = "it.brivira.rungpstracker.AddWorkoutActivity";
	
	/**
	 * The single object that every setter and update method reads and writes. It is null until
	 * onCreate builds a new one or loader 1 rebuilds a stored one, and it is replaced again when
	 * instance state is restored.
	 */
	private WorkoutActivity workout = null;
	
	// id attivita' se ci troviamo in modalita' edit
	private long activityId;
	
	// distanza dell'attivita' caricata da db
	private float distance;
	
	/**
	 * Equipment attached to the workout when it was loaded in edit mode. The save handler diffs
	 * the current list against it to produce added, modified and deleted ids. It stays empty for a
	 * new workout, so every current equipment then counts as added.
	 */
	private ArrayList<Equipment> initialEquipments;
	
	// indica se siamo in modalita' modifica
	private boolean editMode;
	
	/**
	 * Registered in onResume and unregistered in onPause, so save results are only handled while
	 * the screen is in the foreground.
	 */
	private ActivityUpdateReceiver updateReceiver;
	
	/**
	 * Distance unit read once in onCreate. Value 0 formats in kilometres; any other value formats
	 * in miles.
	 */
	private int unitMode;
	
	/**
	 * Maps each numeric value from activities_values to the display name at the same position of
	 * activities_options. Insertion order follows the arrays.
	 */
	private final LinkedHashMap<Integer, String> activityNamesById = new LinkedHashMap<Integer, String>();
	
	// controlla se il valore calorie e' stato messo in modo automatico o manuale
	private boolean autoCalcCalories = false;
	
	/**
	 * Reads the unit and the activity names first, then picks a path. With an ElementId extra the
	 * workout is loaded asynchronously and onLoadFinished continues the setup; otherwise a default
	 * workout is built and drawn at once.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_workout);
		
		configureAds();
		
		distance = 0;
		
		initialEquipments = new ArrayList<Equipment>();
		
		// The preferences object is released right after the unit is read.
		AppPreferences prefs = new AppPreferences(this);
		prefs.loadDistanceUnit();
		unitMode = prefs.getDistanceUnit();
		prefs.release();
		
		activityNamesById.clear();
		String[] activityNames = getResources().getStringArray(R.array.activities_options);
		String[] activityValues = getResources().getStringArray(R.array.activities_values);
		
		// Position i of the names pairs with position i of the values, so the values array needs
		// at least as many entries as the names array.
		for (int i = 0; i < activityNames.length; i++)
			{
			int id = TrackerUtils.activityOptionValue(activityValues, i);
			activityNamesById.put(id, activityNames[i]);
			}
		
		Intent intent = getIntent();
		Bundle extras;
		if (intent != null)
			extras = intent.getExtras();
		else
			{
			Log.w(TAG, "intent null, impossibile ottenere extra");
			extras = null;
			}
		
		// di default non siamo in modalita' edit/update
		editMode = false;
		
		activityId = -1;
		workout = null;
		
		TextView tvTitle = (TextView) findViewById(R.id.textViewTitle);
		
		if (extras != null && extras.containsKey("ElementId"))
			{
			// ElementId alone opens an existing workout. Only a true ActivityEditMode extra turns
			// on edit mode, which later decides whether initialEquipments and the loaded distance
			// are kept.
			editMode = extras.containsKey("ActivityEditMode") && extras.getBoolean("ActivityEditMode");
			
			tvTitle.setVisibility(View.VISIBLE);
			
			// se un id chiave e' fornito lo uso per ricostruire l'activity da modificare, ma soltanto se > 0
			activityId = extras.getLong("ElementId");
			// Zero or negative ids close the screen before any loader starts; this includes the 0
			// that getLong returns for a non-long value.
			if (activityId <= 0)
				{
				Log.w(TAG, "activityId non valido, termino");
				finish();
				return;
				}
			
			// sara' poi onLoadFinished a completare l'inizializzazione
			getSupportLoaderManager().initLoader(1, null, this);
			}
		else
			{
			// Without an ElementId the title is hidden and activityId stays -1, which the result
			// receiver later treats as a new workout.
			tvTitle.setVisibility(View.GONE);
			
			// nuova attivita': creiamo un workout con valori di default
			workout = new WorkoutActivity();
			// The new workout starts now, and its monotonic time is stamped from the
			// elapsed-realtime clock at the same moment.
			workout.setStartDateTime(System.currentTimeMillis());
			workout.setStartMonotonicTime(SystemClock.elapsedRealtime());
			workout.setDuration(DateUtils.HOUR_IN_MILLIS); // un'ora come durata di default
			
			// carichiamo una nuova activity record vuota
			ActivityRecord record = new ActivityRecord();
			// Type 1 keeps duration and distance editable. initActivity locks them only
			// for type 0.
			record.setType(1);
			
			// cerchiamo il profilo associato al tipo di attivita'
			ProfileSettings profile = settings.getProfile(workout.getActivityType(), 1);
			// Without a profile for the default activity type, the equipment currently selected in
			// settings is attached; otherwise the profile's equipment ids are resolved to
			// equipment.
			if (profile == null)
				{
				record.setEquipments(settings.getSelectedEquipment());
				}
			else
				record.setEquipments(settings.getEquipmentByIds(profile.getEquipmentIds()));
			
			workout.setExtraData(record);
			
			// initActivity needs the record set just above, because it reads the record type to
			// decide whether the duration and distance rows are locked.
			initActivity();
			}
		}
	
	/**
	 * Copies the notes field into the record before serialising, because notes otherwise reach the
	 * record only at save time. Nothing is written while workout is still null.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
		{
		Log.d(TAG, "salvo instance state");
		
		if (workout != null)
			{
			TextInputEditText txtNotes = (TextInputEditText) findViewById(R.id.editTextNotes);
			if (txtNotes != null && workout.getExtraData() != null)
				workout.getExtraData().setNotes(txtNotes.getText().toString());
			
			savedInstanceState.putString("TrainingActivity", workout.toJsonString());
			savedInstanceState.putBoolean("AutoCalcCalories", autoCalcCalories);
			}
		
		super.onSaveInstanceState(savedInstanceState);
		}
	
	/**
	 * Rebuilds workout from its JSON and redraws every field. The anonymous row listeners read the
	 * workout field when clicked, so they act on this restored object.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
		{
		super.onRestoreInstanceState(savedInstanceState);
		
		if (savedInstanceState != null)
			{
			Log.d(TAG, "restore saved instance state");
		
			if (savedInstanceState.containsKey("TrainingActivity"))
				{
				// The calorie flag is restored before setActivityType, because that call
				// recalculates calories only while the flag is set.
				autoCalcCalories = savedInstanceState.getBoolean("AutoCalcCalories");
				this.workout = new WorkoutActivity(savedInstanceState.getString("TrainingActivity"));
				
				// impostiamo il valore della attività in modo da scatenare l'aggiornamento delle calorie se serve
				int activityType = workout.getActivityType();
				// Converts the stored type value back to its array position, because
				// setActivityType takes a position and not a value.
				setActivityType(TrackerUtils.indexOfActivityOption(getResources().getStringArray(R.array.activities_values), String.valueOf(activityType)));

				updateDurationText();
				updateDistanceText(unitMode);
				updateCaloriesText();
				updateHeartRateText();
				updateDateText();
				updateTimeText();
				updateEquipmentsText();
				updateStepsText();
				
				TextInputEditText txtNotes = (TextInputEditText) findViewById(R.id.editTextNotes);
				if (txtNotes != null && this.workout.getExtraData() != null)
					txtNotes.setText(this.workout.getExtraData().getNotes());
				}
			else
				Log.d(TAG, "activity ancora non caricata, impossibile fare il restore dello stato");
			}
		}
	
	@Override
	protected void onResume()
        {
		super.onResume();
		
		IntentFilter updateFilter = new IntentFilter();
		updateFilter.addAction("it.brivira.rungpstracker.NotifyActivityUpdatedIntent");
		
		updateReceiver = new ActivityUpdateReceiver();
		// A new receiver is created on every resume; onPause drops the reference after
		// unregistering it.
		LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, updateFilter);
        }
	
	@Override
	protected void onPause()
		{
		super.onPause();
		if (updateReceiver != null)
			LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
		
		updateReceiver = null;
		}
	
	// inizializza i campi a schermo e i listener a partire dal workout
	private void initActivity()
		{
		Log.d(TAG, "init activity");
		
		if (workout == null)
			{
			Log.w(TAG, "impossibile ottenere workout activity");
			finish();
			}
		
		// A positive stored value such as 420 keeps autoCalcCalories false, so changing type,
		// duration or distance will not overwrite it. Zero or less lets recalculateCalories fill
		// the value in.
		autoCalcCalories = workout.getCalories() <= 0;
		Log.d(TAG, "auto calc calories: " + autoCalcCalories + " calories: " + workout.getCalories());
		
		// impostiamo il valore della attività in modo da scatenare l'aggiornamento delle calorie se serve
		int activityType = workout.getActivityType();
		// Besides setting the label, this runs the calorie estimate when autoCalcCalories is set.
		setActivityType(TrackerUtils.indexOfActivityOption(getResources().getStringArray(R.array.activities_values), String.valueOf(activityType)));

		updateDurationText();
		updateDistanceText(unitMode);
		updateCaloriesText();
		updateHeartRateText();
		updateDateText();
		updateTimeText();
		updateEquipmentsText();
		updateStepsText();
		
		TextInputEditText txtNotes = (TextInputEditText) findViewById(R.id.editTextNotes);
		if (txtNotes != null && workout.getExtraData() != null)
			txtNotes.setText(workout.getExtraData().getNotes());
		
		LinearLayout llActivity = (LinearLayout) findViewById(R.id.linearLayoutActivity);
		LinearLayout llTime = (LinearLayout) findViewById(R.id.linearLayoutActivityDuration);
		LinearLayout llDistance = (LinearLayout) findViewById(R.id.linearLayoutActivityDistance);
		LinearLayout llCalories = (LinearLayout) findViewById(R.id.linearLayoutActivityCalories);
		LinearLayout llHeartRate = (LinearLayout) findViewById(R.id.linearLayoutActivityHeartRate);
		LinearLayout llDate = (LinearLayout) findViewById(R.id.linearLayoutActivityDate);
		LinearLayout llTimeOfDay = (LinearLayout) findViewById(R.id.linearLayoutActivityTime);
		LinearLayout llEquipments = (LinearLayout) findViewById(R.id.linearLayoutActivityEquipments);
		
		Button butSave = (Button) findViewById(R.id.button_save_activity);
		
		// Record type 0 makes the duration and distance rows non-clickable below.
		boolean autoMode = workout.getExtraData() != null && workout.getExtraData().getType() == 0;
		
		llActivity.setOnClickListener(null);
		llActivity.setOnClickListener(new android.view.View.OnClickListener()
		{
		@Override
		public void onClick(View v)
			{
			Log.d(TAG, "activity click");
			
			DialogFragment df = new ActivityChoiceDialog();
			AppUtils.showDialogSafely(df, getString(R.string.choose_activity), AddWorkoutActivity.this);
			}
		});

		llTime.setOnClickListener(null);
		// In auto mode the listener stays cleared and the row is not clickable, so taps do
		// nothing.
		if (autoMode)
			{
			// in auto mode durata e distanza non sono editabili
			llTime.setClickable(false);
			}
		else
			{
			llTime.setClickable(true);
			llTime.setOnClickListener(new android.view.View.OnClickListener()
			{
			@Override
			public void onClick(View v)
				{
				Log.d(TAG, "duration click");
				
				DialogFragment df = new DurationDialog();
				
				Bundle args = new Bundle();
				// The dialog receives the current duration in milliseconds and splits it into
				// hours, minutes and seconds itself.
				args.putLong("millis", workout.getDuration());
				
				df.setArguments(args);
				
				AppUtils.showDialogSafely(df, "Duration dialog", AddWorkoutActivity.this);
				}
			});
			}
		
		llDistance.setOnClickListener(null);
		if (autoMode)
			{
			llDistance.setClickable(false);
			}
		else
			{
			llDistance.setClickable(true);
			llDistance.setOnClickListener(new android.view.View.OnClickListener()
			{
			@Override
			public void onClick(View v)
				{
				Log.d(TAG, "distance click");
				
				DialogFragment df = new DistanceDialog();
				
				Bundle args = new Bundle();
				// Distance is passed in metres; DistanceDialog converts it to the user's unit.
				args.putFloat("distance", workout.getDistance());
				
				df.setArguments(args);
				
				AppUtils.showDialogSafely(df, "Distance dialog", AddWorkoutActivity.this);
				}
			});
			}
		
		llCalories.setOnClickListener(null);
		llCalories.setOnClickListener(new android.view.View.OnClickListener()
		{
		@Override
		public void onClick(View v)
			{
			Log.d(TAG, "calories click");
			
			DialogFragment df = new CaloriesDialog();
			
			Bundle args = new Bundle();
			// Calories are truncated to an int for the dialog, so 412.8 shows as 412.
			args.putInt("calories", (int) workout.getCalories());
			
			df.setArguments(args);
			
			AppUtils.showDialogSafely(df, "Calories dialog", AddWorkoutActivity.this);
			}
		});

		llHeartRate.setOnClickListener(null);
		llHeartRate.setOnClickListener(new android.view.View.OnClickListener()
		{
		@Override
		public void onClick(View v)
			{
			Log.d(TAG, "average heart rate click");
			
			DialogFragment df = new BpmDialog();
			
			// A missing record is passed as 0, which the dialog shows as an empty field.
			int averageBpm = workout.getExtraData() != null ? workout.getExtraData().getAverageHeartRate() : 0;
			
			Bundle args = new Bundle();
			args.putInt("bpm", averageBpm);
			
			df.setArguments(args);
			
			AppUtils.showDialogSafely(df, "Bpm dialog", AddWorkoutActivity.this);
			}
		});
		
		llDate.setOnClickListener(null);
		llDate.setOnClickListener(new android.view.View.OnClickListener()
		{
		@Override
		public void onClick(View v)
			{
			Log.d(TAG, "date click");
			
			DateDialog df = new DateDialog();
			
			Bundle args = new Bundle();
			
			Calendar c = Calendar.getInstance();
			c.setTime(workout.getStartDateTime());
			
			args.putInt("year", c.get(Calendar.YEAR));
			args.putInt("month", c.get(Calendar.MONTH));
			// Calendar.MONTH is zero-based, the same convention DatePickerDialog uses, so no
			// offset is applied.
			args.putInt("day", c.get(Calendar.DATE));
			
			df.setArguments(args);
			
			AppUtils.showDialogSafely(df, "Date picker", AddWorkoutActivity.this);
			}
		});
		
		llTimeOfDay.setOnClickListener(null);
		llTimeOfDay.setOnClickListener(new android.view.View.OnClickListener()
		{
		@Override
		public void onClick(View v)
			{
			Log.d(TAG, "time click");
			
			TimeDialog df = new TimeDialog();
			
			Bundle args = new Bundle();
						
			Calendar c = Calendar.getInstance();
			c.setTime(workout.getStartDateTime());
			
			// HOUR_OF_DAY gives 0 to 23, matching the 24-hour picker in TimeDialog.
			args.putInt("hour", c.get(Calendar.HOUR_OF_DAY));
			args.putInt("minute", c.get(Calendar.MINUTE));
			
			df.setArguments(args);
			
			AppUtils.showDialogSafely(df, "Time picker", AddWorkoutActivity.this);
			}
		});
		
		// in modifica le attrezzature non sono modificabili se una di quelle associate non e' piu' attiva
		boolean canEditEquipment = true;
		// In edit mode, equipment is locked when any attached equipment id is missing from
		// settings.getEquipmentIds(), or when there is no record to hold a selection. A new
		// workout always allows editing.
		if (editMode)
			{
			if (workout == null || workout.getExtraData() == null)
				Log.w(TAG, "workout activity o extra data null, impossibile controllare modificabilita' attrezzature");
			else
				{
				Log.d(TAG, "controllo se le attrezzature sono modificabili");
				if (workout.getExtraData().getEquipments().size() > 0)
					{
					ArrayList<Long> originEquipId = settings.getEquipmentIds();
							
					for (Equipment e: workout.getExtraData().getEquipments())
						{
						if (!originEquipId.contains(e.getId()))
							{
							Log.d(TAG, "attrezzature non modificabili, id non attivo: " + e.getId());
							canEditEquipment = false;
							break;
							}
						}
					}
				}
			if (workout == null || workout.getExtraData() == null)
				canEditEquipment = false;
			}
		
		llEquipments.setOnClickListener(null);
		if (canEditEquipment)
			{
			llEquipments.setFocusable(true);
			llEquipments.setClickable(true);
			// The pressed-state background is set only for an editable row; the locked branch
			// removes it.
			llEquipments.setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_pressed));
				
			llEquipments.setOnClickListener(new android.view.View.OnClickListener()
			{
			@Override
			public void onClick(View v)
				{
				Log.d(TAG, "equipments click");
				
				DialogFragment df = new EquipmentDialog();
				
				if (workout.getExtraData() != null)
					{
					Bundle args = new Bundle();
					// The current equipment is passed so the dialog can pre-check the matching
					// entries by id.
					args.putSerializable("SelectedEquipments", workout.getExtraData().getEquipments());
					df.setArguments(args);
					}
				
				AppUtils.showDialogSafely(df, getString(R.string.equipment_dialog_title), AddWorkoutActivity.this);
				}
			});
			}
		else
			{
			llEquipments.setFocusable(false);
			llEquipments.setClickable(false);
			llEquipments.setBackground(null);
			}
		
		butSave.setOnClickListener(null);
		butSave.setOnClickListener(new android.view.View.OnClickListener()
		{
		@Override
		public void onClick(View v)
			{
			Log.d(TAG, "save click");
			
			TextView textTime = (TextView) AddWorkoutActivity.this.findViewById(R.id.textViewActivityDuration);
			TextView textCalories = (TextView) AddWorkoutActivity.this.findViewById(R.id.textViewActivityCalories);
			TextView textDistance = (TextView) AddWorkoutActivity.this.findViewById(R.id.textViewActivityDistance);
			
			// Old error marks are cleared first, so only failures from this press remain visible.
			textTime.setError(null);
			textCalories.setError(null);
			textDistance.setError(null);
			
			ActivityRecord record = AddWorkoutActivity.this.workout.getExtraData();
			
			// When the record reports isAutoMode(), zero or negative calories pass validation.
			boolean autoMode = record != null ? AddWorkoutActivity.this.workout.getExtraData().isAutoMode() : false;
			
			// All three checks run before returning, so every invalid field gets its error mark
			// and toast in the same press.
			boolean error = false;
			
			if (AddWorkoutActivity.this.workout.getCalories() <= 0 && !autoMode)
				{
				Log.d(TAG, "calorie non valide: " + AddWorkoutActivity.this.workout.getCalories());
				
				textCalories.setError(AddWorkoutActivity.this.getString(R.string.activity_calories_error));				
				AppUtils.showToast(AddWorkoutActivity.this, AddWorkoutActivity.this.getString(R.string.activity_calories_error), Toast.LENGTH_LONG);
				error = true;
				}
					
			if (AddWorkoutActivity.this.workout.getDuration() <= 0)
				{
				Log.d(TAG, "durata non valida: " + AddWorkoutActivity.this.workout.getDuration());
				
				textTime.setError(AddWorkoutActivity.this.getString(R.string.activity_duration_error));
				AppUtils.showToast(AddWorkoutActivity.this, AddWorkoutActivity.this.getString(R.string.activity_duration_error), Toast.LENGTH_LONG);
				error = true;
				}
			
			// Zero distance is allowed; only negative values fail.
			if (AddWorkoutActivity.this.workout.getDistance() < 0)
				{
				Log.d(TAG, "distanza non valida: " + AddWorkoutActivity.this.workout.getDistance());
				
				textDistance.setError(AddWorkoutActivity.this.getString(R.string.activity_distance_error));
				AppUtils.showToast(AddWorkoutActivity.this, AddWorkoutActivity.this.getString(R.string.activity_distance_error), Toast.LENGTH_LONG);
				error = true;
				}
			
			if (error)
				return;
			
			JSONArray addedArray, deletedArray, modifiedArray;
			addedArray = new JSONArray();
			modifiedArray = new JSONArray();
			deletedArray = new JSONArray();
			
			// se l'aggiornamento tocca le attrezzature in uso queste sono le informazioni che servono al service per la modifica
			ArrayList<Long> addedIds, modifiedIds, deletedIds, equipmentIds;
			// equipmentIds stays empty when there is no record, and then all three JSON arrays are
			// sent empty.
			equipmentIds = new ArrayList<Long>();
			
			// se l'activity record non esiste non possiamo ricostruire un set di equipment
			if (AddWorkoutActivity.this.workout.getExtraData() != null)
				{
				// salviamo le note inserite
				TextInputEditText txtNotes = (TextInputEditText) AddWorkoutActivity.this.findViewById(R.id.editTextNotes);
				// The notes field is read only here and when saving instance state, so this copy
				// is what reaches the service.
				if (txtNotes != null && AddWorkoutActivity.this.workout.getExtraData() != null)
					AddWorkoutActivity.this.workout.getExtraData().setNotes(txtNotes.getText().toString());
				
				for (Equipment e: AddWorkoutActivity.this.workout.getExtraData().getEquipments())
					{
					Log.d(TAG, "aggiungo attrezzatura con id: " + e.getId());
					equipmentIds.add(e.getId());
					}
				
				// otteniamo l'elenco iniziale delle attrezzature e verifichiamo gli aggiornamenti tra activity a schermo e precedente
				ArrayList<Long> originalEquipIds = new ArrayList<Long>();
				if (AddWorkoutActivity.this.initialEquipments != null)
					{
					for (Equipment e: AddWorkoutActivity.this.initialEquipments)
						{
						Log.d(TAG, "aggiungo attrezzatura iniziale con id: " + e.getId());
						originalEquipIds.add(e.getId());
						}
					}
				
				modifiedIds = new ArrayList<Long>();
				deletedIds = new ArrayList<Long>();
				addedIds = new ArrayList<Long>();
				
				// la prima situazione e' quella in cui non abbiamo nessuna attrezzatura adesso, quindi TUTTE quelle iniziali sono state rimosse
				if (equipmentIds.size() == 0)
					{
					Log.d(TAG, "attrezzature rimosse coincidono con quelle iniziali");
					// Example: initial {4, 7} with nothing selected now gives deleted {4, 7}. When
					// both lists are empty, all three lists also end up empty.
					deletedIds = originalEquipIds;
					}
				// la seconda e' quella in cui non avevamo nessuna attrezzatura rilevata inizialmente, ma ora abbiamo delle nuove attrezzature
				else if (originalEquipIds.size() == 0)
					{
					Log.d(TAG, "attrezzature aggiunte coincidono con quelle attuali");
					// Example: a new workout has no initial equipment, so a current selection of
					// {3, 5} becomes added {3, 5}.
					addedIds = equipmentIds;
					}
				// in tutti gli altri casi, confrontiamo gli id correnti con quelli iniziali
				else
					{
					// iteriamo la lista attuale di equipment, per controllare id aggiunti e modificati rispetto a quelli originali
					for (Long id: equipmentIds)
						{
						// se l'id attuale e' tra quelli iniziali, devo passare al processing come modificato
						if (originalEquipIds.contains(id))
							{
							// Example for the general case: initial {1, 2} and current {2, 3} give
							// modified {2} and added {3} from this loop, and the next loop adds
							// deleted {1}. The contains checks keep each id once, even if a list
							// repeats it.
							if (!modifiedIds.contains(id))
								{
								Log.d(TAG, "attrezzatura modificata, id: " + id);
								modifiedIds.add(id);
								}
							}
						// se l'id e' tra quelli correnti ma non nella lista iniziale e' una attrezzatura aggiunta
						else
							{
							if (!addedIds.contains(id))
								{
								Log.d(TAG, "attrezzatura aggiunta, id: " + id);
								addedIds.add(id);
								}
							}
						}
	
					// per specchio con gli id originali, recuperiamo quelli presenti solo nel set iniziale (rimozioni)
					for (Long id: originalEquipIds)
						{
						// se l'id originale e' tra quelli correnti, e' una attrezzatura in modifica
						if (equipmentIds.contains(id))
							{
							// Ids already found by the first loop are skipped here, so an id kept
							// on both sides appears only once in modified.
							if (!modifiedIds.contains(id))
								{
								Log.d(TAG, "attrezzatura iniziale modificata, id: " + id);
								modifiedIds.add(id);
								}
							}
						// se l'id iniziale non esiste nella lista attuale, e' una attrezzatura rimossa
						else
							{
							if (!deletedIds.contains(id))
								{
								Log.d(TAG, "attrezzatura iniziale rimossa, id: " + id);
								deletedIds.add(id);
								}
							}
						}
					}
	
				// id delle attrezzature modificate
				for (Long id: modifiedIds)
					modifiedArray.put(id.longValue());
				
				// id delle attrezzature aggiunte
				for (Long id: addedIds)
					addedArray.put(id.longValue());
				
				// id delle attrezzature rimosse
				for (Long id: deletedIds)
					deletedArray.put(id.longValue());
				}
			
			// The service performs the write, and the screen stays open until
			// ActivityUpdateReceiver gets the result broadcast. The distance field passed here
			// holds the value loaded in edit mode, or 0 otherwise.
			TaskIntentService.startSaveActivity(AddWorkoutActivity.this, AddWorkoutActivity.this.workout, addedArray, modifiedArray, deletedArray, AddWorkoutActivity.this.distance);
			}
		});
		}
	
	/**
	 * Takes a position in activities_values, not a type value. Out-of-range positions, including a
	 * -1 from a failed lookup, blank the label and skip the calorie recalculation. Any valid
	 * position recalculates, even when the type is unchanged.
	 */
	private void setActivityType(int activityIndex) 
		{
		TextView textChosenActivity = (TextView) findViewById(R.id.textViewChosenActivity);
			
		if (activityNamesById.size() > activityIndex && activityIndex >= 0)
			{
			String[] activityValues = getResources().getStringArray(R.array.activities_values);
			// A value of -1 from activityOptionValue leaves both the label and the type as they
			// were.
			int activityVal = TrackerUtils.activityOptionValue(activityValues, activityIndex);
						
			if (activityVal != -1)
				{
				textChosenActivity.setText(activityNamesById.get(activityVal).toString());
				if (workout.getActivityType() != activityVal)
					{
					// assegnamo la nuova activity selezionata
					workout.setActivityType(activityVal);
					}
				}
			
			recalculateCalories();
			}
		else 
			textChosenActivity.setText("");
		}
	
	// aggiorna il testo con l'elenco delle attrezzature selezionate
	private void updateEquipmentsText()
		{
		// Without a record nothing is redrawn, so the label keeps its layout text.
		if (workout.getExtraData() != null)
			{
			TextView textActivityEquipments = (TextView) findViewById(R.id.textViewActivityEquipments);
			String result = workout.getExtraData().getEquipmentsDescription();
			
			if (TextUtils.isEmpty(result))
				textActivityEquipments.setText(R.string.equipment_none_selected);
			else
				textActivityEquipments.setText(result);
			}
		}
	
	// aggiorna il testo della durata
	private void updateDurationText()
		{
		TextView textTime = (TextView) findViewById(R.id.textViewActivityDuration);
		// formatDuration turns the millisecond duration into display text; setError(null) clears a
		// mark left by a failed save.
		String timeStr = TrackerUtils.formatDuration(workout.getDuration());
			
		textTime.setError(null);
		textTime.setText(timeStr);
		}

	// aggiorna il testo delle calorie
	private void updateCaloriesText() 
		{
		int calories = (int) workout.getCalories();
		TextView textCalories = (TextView) findViewById(R.id.textViewActivityCalories);
		// Zero or negative calories show as --; a value only gets this far as a positive number
		// when it was set or estimated.
		if (calories > 0)
			{
			textCalories.setText(String.valueOf(calories));
			textCalories.setError(null);
			}
		else
			textCalories.setText("--");
		}

	// aggiorna il testo del battito medio
	private void updateHeartRateText() 
		{
		TextView textBpm = (TextView) findViewById(R.id.textViewActivityHeartRate);
		ActivityRecord r = workout.getExtraData();
		int averageBpm = r != null ? r.getAverageHeartRate() : 0;
		
		// Values of 30 or below count as no reading and show as --. The same threshold filters
		// samples in handleQueryResult, and setHeartRate rejects input at or below it.
		if (averageBpm > 30)
			textBpm.setText(String.valueOf(averageBpm));
		else
			textBpm.setText("--");
		}

	// aggiorna il testo della data
	private void updateDateText() 
		{
		TextView textDate = (TextView) findViewById(R.id.textViewActivityDate);
		String m_curDate = AppUtils.formatDate(this, workout.getStartDateTime().getTime());
		
		textDate.setText(m_curDate);
		}

	// aggiorna il testo dell'ora
	private void updateTimeText()
		{
		TextView textTimeOfDay = (TextView) findViewById(R.id.textViewActivityTime);
		String timeStr = TrackerUtils.formatTime(AddWorkoutActivity.this, workout.getStartDateTime().getTime());
			
		textTimeOfDay.setText(timeStr);
		}
	
	private void updateStepsText()
		{
		View vDivider = findViewById(R.id.dividerSteps);
		LinearLayout llEntry = (LinearLayout) findViewById(R.id.linearLayoutActivitySteps);
		TextView textSteps = (TextView) findViewById(R.id.textViewActivitySteps);
		
		int steps = workout.getSteps();
		
		// vediamo se dobbiamo mostrare le informazioni legate al contapassi
		if (steps > 0) 
			{
			textSteps.setText(String.valueOf(steps));
			vDivider.setVisibility(View.VISIBLE);
			llEntry.setVisibility(View.VISIBLE);
			}
		else
			{
			vDivider.setVisibility(View.GONE);
			llEntry.setVisibility(View.GONE);
			}
		}
	
	private void setDuration(int hours, int minutes, int seconds) 
		{
		// Example: 1 h 30 min 15 s gives 3,600,000 + 1,800,000 + 15,000 = 5,415,000 ms. The
		// calorie estimate reruns because speed depends on duration.
		workout.setDuration(hours * DateUtils.HOUR_IN_MILLIS + minutes * DateUtils.MINUTE_IN_MILLIS + seconds * DateUtils.SECOND_IN_MILLIS);

		updateDurationText();
		recalculateCalories();
		}

	private void updateDistanceText(int unitMode) 
		{
		TextView textDistance = (TextView) findViewById(R.id.textViewActivityDistance);
		
		float convertedDistance = 0;
		String distance = "--";
		
		float originDistance = workout.getDistance();
		
		// Example: 5500 m with unitMode 0 is formatted from 5.5 plus the km abbreviation; other
		// modes convert through metersToMiles first.
		if (originDistance > 0)
			{
			if (unitMode == 0)
				distance = TrackerUtils.formatDecimal(originDistance / 1000, false) + " " + getString(R.string.km_abbreviation);
			else
				{
				convertedDistance = TrackerUtils.metersToMiles(originDistance);
				distance = TrackerUtils.formatDecimal(convertedDistance, false) + " " + getString(R.string.mi_abbreviation);
				}

			textDistance.setError(null);
			textDistance.setText(distance);
			}
		else
			textDistance.setText(distance);
		}
	
	/**
	 * Runs only while autoCalcCalories is set. Speed comes out in metres per second because
	 * distance is in metres and duration in milliseconds: 5000 m over 1,800,000 ms gives 5,000,000
	 * / 1,800,000 ≈ 2.78. With zero duration, speed stays 0 and the stored distance is used as it
	 * is.
	 */
	private void recalculateCalories()
		{
		if (autoCalcCalories)
			{
			float m_distance = workout.getDistance();
			long m_time = workout.getDuration();
			
			float speed = 0;
			
			if (m_time > 0)
				{
				// senza distanza la stimiamo in base a passi o durata
				if (m_distance == 0)
					{
					switch (workout.getActivityType())
						{
					case 0:
						
						// Step length in metres depends on the gender setting: for type 0, 1,000
						// steps give 600 m when it is 1 and 720 m otherwise. Without steps, the
						// estimate is duration in seconds times a fixed speed, so one hour of type
						// 0 gives 3600 × 1.39 = 5004 m.
						if (workout.getSteps() > 0)
							{
							if (settings.getPersonalGender() == 1)
								m_distance = 0.6f * workout.getSteps();
							else
								m_distance = 0.72f * workout.getSteps();
							}
						else
							m_distance = workout.getDuration() / 1000f * 1.39f;

						break;
	
					case 1:
						
						// For type 1 the step factors are 0.72 and 0.88, and the time-based speed
						// is 2.5 m/s, so one hour without steps gives 9000 m.
						if (workout.getSteps() > 0)
							{
							if (settings.getPersonalGender() == 1)
								m_distance = 0.72f * workout.getSteps();
							else
								m_distance = 0.88f * workout.getSteps();
							}
						else
							m_distance = workout.getDuration() / 1000f * 2.5f;

						break;
	
					case 2:
						
						// Type 2 and every other type use 4.16667 m/s, about 15,000 m per hour,
						// and ignore steps.
						m_distance = workout.getDuration() / 1000f * 4.16667f;
						break;
	
					default:
						m_distance = workout.getDuration() / 1000f * 4.16667f;
						break;
					}
	
					Log.d(TAG, "distanza stimata in base a tempo: " + workout.getDuration() + " " + m_distance);
					}
				speed = (m_distance * 1000) / workout.getDuration();
				}
			
			// Weight and the kcal correction factor are read fresh on each call, so changed
			// preferences apply the next time a relevant field changes.
			AppPreferences prefs = new AppPreferences(this);
			prefs.loadPersonalWeight();
			prefs.loadKcalCorrection();
			float weight = prefs.getPersonalWeightInUnit();
			
			// aggiungiamo un eventuale peso extra in base al profilo dell'attivita'
			ProfileSettings profileSetting = settings.getProfile(workout.getActivityType(), 1);
			if (profileSetting != null)
				{
				// A profile's extra weight for this activity type is added on top of the personal
				// weight before the formula runs.
				weight += profileSetting.getExtraWeight();
				Log.d(TAG, "extra weight aggiunto, peso: " + weight);
				}
			
			double calories = TrackerUtils.calculateCaloriesByActivity(workout.getActivityType(), weight, speed, m_distance, prefs.getKcalFactor());
			
			// The estimate replaces the stored calories but leaves autoCalcCalories set; only
			// setCalories turns the flag off.
			workout.setCalories(calories);
			updateCaloriesText();
			}
		}
	
	/**
	 * Takes the distance in the user's unit and stores metres, so 5.5 with unitMode 0 becomes
	 * 5500. Zero, negative or NaN input stores 0. The unit is re-read from preferences instead of
	 * taken from the field.
	 */
	private void setDistance(float distance)
		{
		AppPreferences prefs = new AppPreferences(this);
		prefs.loadDistanceUnit();
		int unitMode = prefs.getDistanceUnit();
		prefs.release();	
		
		if (distance > 0)
			{
			if (unitMode == 0)
				workout.setDistance(distance * 1000);
			else
				workout.setDistance(TrackerUtils.milesToMeters(distance));
			}
		else
			workout.setDistance(0f);
		
		updateDistanceText(unitMode);
		recalculateCalories();
		}

	/**
	 * The framework can recreate nested static fragments without outer state, so every input comes
	 * through arguments and results go back through getActivity().
	 */
	public static class DurationDialog extends DialogFragment
		{
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
			{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			
			Bundle args = getArguments();
			long millis = 0;
			if (args != null && args.containsKey("millis"))
				millis = args.getLong("millis", 0);
			
			// Get the layout inflater
			LayoutInflater inflater = getActivity().getLayoutInflater();
			
			// Inflate and set the layout for the dialog
			// Pass null as the parent view because its going in the dialog layout
			View view = inflater.inflate(R.layout.dialog_duration, null);
			
			EditText hours = (EditText) view.findViewById(R.id.editTextHours);
			// RangeInputFilter restricts each field to its range, with hours allowed from 0 to 23.
			hours.setFilters(new InputFilter[]{new RangeInputFilter(0, 23)});
			
			EditText minutes = (EditText) view.findViewById(R.id.editTextMinutes);
			minutes.setFilters(new InputFilter[]{new RangeInputFilter(0, 59)});
				
			EditText seconds = (EditText) view.findViewById(R.id.editTextSeconds);
			seconds.setFilters(new InputFilter[]{new RangeInputFilter(0, 59)});
				
			TextView durationAbbr = (TextView) view.findViewById(R.id.textViewAbbreviation);
			
			TextInputLayout totHours = (TextInputLayout) view.findViewById(R.id.textInputHours);
			totHours.setVisibility(View.VISIBLE);
			durationAbbr.setVisibility(View.GONE);
			
			if (millis > 0) 
				{
				// Example: 5,415,400 ms rounds to 5415 s, which splits into 1 h, 30 min and 15 s.
				// A zero duration leaves the fields empty.
				long totalSeconds = Math.round(millis / 1000.0);
				
				long hh = totalSeconds / 3600;
				long mm = totalSeconds % 3600 / 60;
				long ss = totalSeconds % 60;
					
				hours.setText(String.valueOf(hh));
				minutes.setText(String.valueOf(mm));
				seconds.setText(String.valueOf(ss));
				}
				
			builder.setTitle(R.string.activity_duration);
			
			// Add action buttons
			builder.setView(view)
	           .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
	           {
	           @Override
	           public void onClick(DialogInterface dialog, int id) 
	        	   {
	        	   // At OK time the fields are read from the shown dialog rather than from the
	        	   // inflated view.
	        	   Dialog tmpDlg = DurationDialog.this.getDialog();
	        			   
	        	   EditText text = (EditText) tmpDlg.findViewById(R.id.editTextHours);
    			   EditText min = (EditText) tmpDlg.findViewById(R.id.editTextMinutes);
    			   EditText sec = (EditText) tmpDlg.findViewById(R.id.editTextSeconds);
	        		   
	        	   String hh = text.getText().toString();
	        	   String mm = min.getText().toString();
	        	   String ss = sec.getText().toString();
	        		   
	        	   // parseIntOrZero turns empty fields into zero, so clearing all three sets a
	        	   // zero duration, which the save check then rejects.
	        	   Log.d(TAG, "durata selezionata, ore: " + hh + " minuti: " + mm + " secondi: " + ss);
				
	        	   // setDuration effettua anche l'aggiornamento GUI
	        	   ((AddWorkoutActivity) DurationDialog.this.getActivity()).setDuration(TrackerUtils.parseIntOrZero(hh), TrackerUtils.parseIntOrZero(mm), TrackerUtils.parseIntOrZero(ss));
	           	   }
	           })
	           .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
	           {
			   @Override
			   public void onClick(DialogInterface dialog, int id) 
			       {
			       DurationDialog.this.getDialog().cancel();
				   }
	           });      
			return builder.create();
			}
		}

	public static class DistanceDialog extends DialogFragment
		{
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
			{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			
			Bundle args = getArguments();
			float originMeters = 0;
			if (args != null && args.containsKey("distance"))
				originMeters = args.getFloat("distance", 0f);
			
			// Get the layout inflater
			LayoutInflater inflater = getActivity().getLayoutInflater();
			
			// Inflate and set the layout for the dialog
			// Pass null as the parent view because its going in the dialog layout
			View view = inflater.inflate(R.layout.dialog_distance, null);
			
			// The unit is read inside the dialog as well, so the shown value uses the same unit
			// that setDistance reads on OK.
			AppPreferences prefs = new AppPreferences(getActivity());
			prefs.loadDistanceUnit();
			int unitMode = prefs.getDistanceUnit();
			
			prefs.release();
			
			float converted = 0;
			
			EditText distanceText = (EditText) view.findViewById(R.id.editTextDistance);
			TextView unitText = (TextView) view.findViewById(R.id.textViewUnityDistance);
			
			// unitMode 0 shows kilometres (5500 m becomes 5.5); other values show miles.
			if (unitMode == 0)
				{
				converted = originMeters / 1000;
				unitText.setText(R.string.km_abbreviation);
				}
			else 
				{
				converted = TrackerUtils.metersToMiles(originMeters);
				unitText.setText(R.string.mi_abbreviation);
				}
				
			// A zero distance leaves the field empty instead of showing 0.0.
			if (converted > 0)
				distanceText.setText(String.valueOf(converted));
				
			builder.setTitle(R.string.activity_distance);
			
			// Add action buttons
			builder.setView(view)
	           .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
	           {
	           @Override
	           public void onClick(DialogInterface dialog, int id) 
	        	   {
	        	   Dialog tmpDlg = DistanceDialog.this.getDialog();
	        		    
	        	   EditText text = (EditText) tmpDlg.findViewById(R.id.editTextDistance);
	        	   String d = text.getText().toString();
	             
	        	   // Empty input leaves the distance unchanged. Anything else goes through
	        	   // parseFloatSafe and setDistance, and any exception is only logged.
	        	   if (!TextUtils.isEmpty(d))
	        		   {
	        		   try
	        			   {
	        			   // setDistance effettua anche l'aggiornamento del GUI
	        			   float distance = AppUtils.parseFloatSafe(d);
	        			   ((AddWorkoutActivity) DistanceDialog.this.getActivity()).setDistance(distance);
	        			   }
	        		   catch (Exception e)
	        			   {
	        			   Log.w(TAG, "impossibile impostare distanza: " + e.getMessage());
	        			   }
	        		   }
	        	   }
	           })
	           .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
	           {
	           @Override
	           public void onClick(DialogInterface dialog, int id) 
	        	   {
	        	   // Cancel is wrapped so a missing dialog only logs a warning.
	        	   try
	        		   {
	        		   DistanceDialog.this.getDialog().cancel();
	        		   }
	        	   catch (Exception e)
	        		   {
	        		   Log.w(TAG, "impossibile cancellare dialog: " + e.getMessage());
	        		   }
	       		   }
	           });      
			return builder.create();
			}
		}

	/**
	 * Reuses the distance layout and its field ids, hiding the unit label and switching input to
	 * whole numbers.
	 */
	public static class CaloriesDialog extends DialogFragment
		{
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
			{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			
			Bundle args = getArguments();
			int calories = 0;
			if (args != null && args.containsKey("calories"))
				calories = args.getInt("calories", 0);
			
			// Get the layout inflater
			LayoutInflater inflater = getActivity().getLayoutInflater();
			
			// Inflate and set the layout for the dialog
			// Pass null as the parent view because its going in the dialog layout
			View view = inflater.inflate(R.layout.dialog_distance, null);
			
			EditText caloriesText = (EditText) view.findViewById(R.id.editTextDistance);
			TextView unitText = (TextView) view.findViewById(R.id.textViewUnityDistance);
			unitText.setVisibility(View.GONE);
				
			caloriesText.setInputType(InputType.TYPE_CLASS_NUMBER);
				
			if (calories > 0)
				caloriesText.setText(String.valueOf(calories));
				
			builder.setTitle(R.string.activity_calories);
			
			// Add action buttons
			builder.setView(view)
	           .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
	           {
	           @Override
	           public void onClick(DialogInterface dialog, int id) 
	        	   {
	        	   Dialog tmpDlg = CaloriesDialog.this.getDialog();
	        	   EditText text = (EditText) tmpDlg.findViewById(R.id.editTextDistance);
	        		    
	        	   String calories = text.getText().toString();
	        	   // Confirming a number turns off automatic calories through setCalories. An
	        	   // empty field leaves both the value and the mode unchanged, and an unparsable
	        	   // number is only logged.
	        	   if (!TextUtils.isEmpty(calories))
	        		   {
	        		   try
	        			   {
	        			   // setCalories effettua anche l'aggiornamento GUI
	        			   ((AddWorkoutActivity) CaloriesDialog.this.getActivity()).setCalories(Integer.parseInt(calories));
	        			   }
	        		   catch (Exception e)
	        			   {
	        			   Log.w(TAG, "impossibile impostare calorie: " + e.getMessage());
	        			   }
	        		   }
	        	   }
	           })
	           .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
	           {
	           @Override
	           public void onClick(DialogInterface dialog, int id) 
	        	   {
	       			CaloriesDialog.this.getDialog().cancel();
	       		   }
	           });      
			return builder.create();
			}
		}

	private void setCalories(int calories)
		{
		// l'utente ha impostato a mano le calorie, quindi disattiviamo il calcolo automatico
		autoCalcCalories = false;
		// Any confirmed number is stored, including 0, which save then rejects unless the record
		// is in auto mode.
		workout.setCalories((double) calories);
		
		updateCaloriesText();
		}

	/**
	 * Uses the same layout as CaloriesDialog; range checks are left to setHeartRate.
	 */
	public static class BpmDialog extends DialogFragment
		{
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
			{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			
			Bundle args = getArguments();
			int hbm = 0;
			if (args != null && args.containsKey("bpm"))
				hbm = args.getInt("bpm", 0);
			
			// Get the layout inflater
			LayoutInflater inflater = getActivity().getLayoutInflater();
			
			// Inflate and set the layout for the dialog
			// Pass null as the parent view because its going in the dialog layout
			View view = inflater.inflate(R.layout.dialog_distance, null);
			
			EditText bpmText = (EditText) view.findViewById(R.id.editTextDistance);
			TextView unitText = (TextView) view.findViewById(R.id.textViewUnityDistance);
			unitText.setVisibility(View.GONE);
				
			bpmText.setInputType(InputType.TYPE_CLASS_NUMBER);
				
			if (hbm > 0)
				bpmText.setText(String.valueOf(hbm));
				
			builder.setTitle(R.string.average_heartbeat);
			
			// Add action buttons
			builder.setView(view)
	           .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
	           {
	           @Override
	           public void onClick(DialogInterface dialog, int id) 
	        	   {
	        	   try
	        		   {
	        		   Dialog tmpDlg = BpmDialog.this.getDialog();
	   	           		
	   	           	   EditText text = (EditText) tmpDlg.findViewById(R.id.editTextDistance);
	   	        		    
	   	        	   String bpmAvg = text.getText().toString();
	   	        	   if (!TextUtils.isEmpty(bpmAvg))
	   	        		   {
	   	        		   // setHeartRate effettua anche l'aggiornamento GUI
	   	        		   ((AddWorkoutActivity) BpmDialog.this.getActivity()).setHeartRate(Integer.parseInt(bpmAvg));
	   	        		   }
	        		   }
	        	   catch (Exception e)
	        		   {
	        		   Log.w(TAG, "impossibile impostare bpm: " + e.getMessage());
	        		   }
	        	   }
	           })
	           .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
	           {
	           @Override
	           public void onClick(DialogInterface dialog, int id) 
	        	   {
	        	   try
	        		   {
	        		   BpmDialog.this.getDialog().cancel();
	        		   }
	        	   catch (Exception e)
	        		   {
	        		   Log.w(TAG, "eccezione dismiss dialog: " + e.getMessage());
	        		   }
	       		   }
	           });
			return builder.create();
			}
		}

	private void setHeartRate(int bpm)
		{
		// Accepts 31 to 253; outside that range a toast is shown and nothing changes. Without a
		// record, a valid value is dropped silently.
		if (bpm > 30 && bpm < 254)
			{
			if (workout.getExtraData() != null)
				{
				workout.getExtraData().setAverageHeartRate(bpm);
				updateHeartRateText();
				}
			}
		else
			AppUtils.showToast(this, getString(R.string.invalid_heart_rate), Toast.LENGTH_LONG);
		}

	/**
	 * Item positions follow activities_options, and setActivityType reads the value at the same
	 * position of activities_values, so the two arrays must stay aligned.
	 */
	public static class ActivityChoiceDialog extends DialogFragment
		{
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
			{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			
			builder.setTitle(R.string.choose_activity)
               .setItems(R.array.activities_options, new DialogInterface.OnClickListener() 
               {  
               @Override
               public void onClick(DialogInterface dialog, int which) 
	               {
	               try
		               {
		               Log.d(TAG, "activity scelta: " + which);
		               ((AddWorkoutActivity) ActivityChoiceDialog.this.getActivity()).setActivityType(which);
		               }
	               catch (Exception e)
		               {
		               Log.w(TAG, "impossibile gestire scelta attivita': " + e.getMessage());
		               }
	               }
	           	});
			return builder.create();
			}
		}

	public static class DateDialog extends DialogFragment implements DatePickerDialog.OnDateSetListener
		{
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
			{			
			int year, month, day;
			// Starts from today and overrides each date part present in the arguments; the month
			// is zero-based throughout.
			final Calendar c = Calendar.getInstance();
			
			// Use the current date as the default date in the picker
			year = c.get(Calendar.YEAR);
			month = c.get(Calendar.MONTH);
			day = c.get(Calendar.DAY_OF_MONTH);
			
			Bundle args = getArguments();
			if (args != null)
				{
				if (args.containsKey("year"))
					year = args.getInt("year", c.get(Calendar.YEAR));
				if (args.containsKey("month"))
					month = args.getInt("month", c.get(Calendar.MONTH));
				if (args.containsKey("day"))
					day = args.getInt("day", c.get(Calendar.DATE));
				}
				
			Log.d(TAG, "avvio date picker, year: " + year + " month: " + month + " day: " + day);
			Context contextThemeWrapper = getActivity();
			
			// On devices flagged by AppUtils.isSamsungLollipop, the picker is built with the Holo
			// light dialog theme instead of the activity's own theme.
			if (AppUtils.isSamsungLollipop())
				{
				contextThemeWrapper = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog);
				}
			
			// Create a new instance of DatePickerDialog and return it
			return new DatePickerDialog(contextThemeWrapper, this, year, month, day);
			}
			
		@Override
		public void onDateSet(DatePicker view, int year, int month, int day)
			{
			Log.d(TAG, "data impostata, anno: " + year + " mese: " + month + " day: " + day);
			((AddWorkoutActivity) DateDialog.this.getActivity()).setDate(year, month, day);
			}
		}
	
	public static class TimeDialog extends DialogFragment implements TimePickerDialog.OnTimeSetListener
		{
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
			{
			Bundle args = getArguments();
			
			// Missing arguments default to 00:00; the last picker argument selects 24-hour mode.
			int hour = 0, minute = 0;
			if (args != null)
				{
				if (args.containsKey("hour"))
					hour = args.getInt("hour", 0);
				if (args.containsKey("minute"))
					minute = args.getInt("minute", 0);
				}
			
			Context contextThemeWrapper = getActivity();
			
			if (AppUtils.isSamsungLollipop())
				{
				contextThemeWrapper = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog);
				}
			
			// Create a new instance of TimePickerDialog and return it
			return new TimePickerDialog(contextThemeWrapper, this, hour, minute, true);
			}

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute)
			{
			Log.d(TAG, "impostata ora: " + hourOfDay + " minuto: " + minute);
			
			((AddWorkoutActivity) TimeDialog.this.getActivity()).setTime(hourOfDay, minute);
			}
		}

	private void setDate(int year, int month, int day)
		{
		// Only year, month and day change; the time of day, duration and calories are kept.
		Calendar c = Calendar.getInstance();
		c.setTime(workout.getStartDateTime());
		
		c.set(Calendar.YEAR, year);
		c.set(Calendar.MONTH, month);
		c.set(Calendar.DATE, day);
		
		workout.setStartDateTime(c.getTimeInMillis());
		updateDateText();
		}

	private void setTime(int hour, int minute)
		{
		Calendar c = Calendar.getInstance();
		c.setTime(workout.getStartDateTime());
		
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		// Seconds and milliseconds are zeroed, so 18:45:37 becomes 18:45:00 after picking 18:45;
		// the date is kept.
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		
		workout.setStartDateTime(c.getTimeInMillis());
		
		updateTimeText();
		}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
		{
		// al click del pulsante home chiamiamo la up navigation
		if (item.getItemId() == android.R.id.home)
			{
			Log.d(TAG, "gestisco up navigation");
			navigateUp();
			return true;
			}
		else
			return super.onOptionsItemSelected(item);
		}

	private void navigateUp()
		{
		/* Se l'activity è stata chiamata da un'altra App, deve essere creato un task stack per mantenere la navigazione gerarchica */
		final Intent upIntent = NavUtils.getParentActivityIntent(this);
        // upIntent comes from the parent declared for this activity. Nothing on screen is saved in
        // either branch.
        if (NavUtils.shouldUpRecreateTask(this, upIntent)) 
        	{
        	Log.d(TAG, "devo ricreare task");
        	// This activity is NOT part of this app's task, so create a new task when navigating up, with a synthesized back stack
            TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
        	}
        else
        	{
        	Log.d(TAG, "task ok, navigo ad up activity");
        	// This activity is part of the application's task, so simply navigate up to the hierarchical parent activity.
        	NavUtils.navigateUpTo(this, upIntent);
        	}
		}

	/**
	 * Lists every equipment from AppState.copyEquipment() and reports the checked positions, not
	 * ids.
	 */
	public static class EquipmentDialog extends DialogFragment
		{
		private ArrayList<Integer> selectedIndexes;
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
			{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			// Reset on every creation, so positions from an earlier showing do not carry over.
			selectedIndexes = new ArrayList<Integer>();
			
			AppState data = AppState.getInstance();
			
			ArrayList<CharSequence> items = new ArrayList<CharSequence>();
			ArrayList<Boolean> checked = new ArrayList<Boolean>();
			ArrayList<Equipment> availableEquip = data.copyEquipment();
			ArrayList<Long> selectedEquipIds = new ArrayList<Long>();
			ArrayList<Equipment> selectedEquipments;
			
			// controlliamo se abbiamo passato le attrezzature gia' selezionate
			Bundle args = getArguments();
			if (args != null)
				{
				selectedEquipments = (ArrayList<Equipment>) args.getSerializable("SelectedEquipments");
				if (selectedEquipments != null)
					{
					for (Equipment e: selectedEquipments)
						selectedEquipIds.add(e.getId());
					}
				}
			
			int i = 0;
			for (Equipment e: availableEquip)
				{
				items.add(e.getName());
				// controlliamo se l'ID della attrezzatura attuale e' tra quelle selezionate
				if (selectedEquipIds.contains(e.getId()))
					{
					// Pre-checked rows are seeded here, so pressing OK without any tap returns the
					// original selection.
					selectedIndexes.add(i);
					checked.add(true);
					}
				else
					checked.add(false);
				
				i++;
				}
			
			boolean[] primChecked = new boolean[checked.size()];
			int j = 0;
			for (boolean b: checked)
				primChecked[j++] = b;
			
			builder.setTitle(R.string.equipment_dialog_title)
	            .setMultiChoiceItems(items.toArray(new CharSequence[items.size()]), primChecked, new DialogInterface.OnMultiChoiceClickListener()
				            {
				            @Override
				            public void onClick(DialogInterface dialog, int which, boolean isChecked)
					            {
					    		Log.d(TAG, "item position i: " + which + " checked: " + isChecked);
					    		// Integer.valueOf makes remove drop the matching value instead of
					    		// the element at that position.
					    		if (isChecked)
					    			selectedIndexes.add(which);
					    		else if (selectedIndexes.contains(which))
					    			selectedIndexes.remove(Integer.valueOf(which));
					    		}
					    }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
					    {
					    @Override
					    public void onClick(DialogInterface dialog, int which)
						    {
							// Positions are relative to the AppState.copyEquipment() list, and
							// setEquipments resolves them with settings.getEquipmentAt, so both
							// must order equipment the same way. Cancel leaves the record
							// untouched.
							Log.d(TAG, "equipment selezionati: " + selectedIndexes.size());
							// riportiamo gli indici degli equipment checkati
							((AddWorkoutActivity) getActivity()).setEquipments(selectedIndexes);
						    }
					    }).setNegativeButton(R.string.cancel, null);

			// Create the AlertDialog object and return it
			return builder.create();
			}
		}

	/**
	 * Positions from EquipmentDialog are turned into equipment by settings.equipmentsAt. This does
	 * nothing when there is no workout or record.
	 */
	private void setEquipments(ArrayList<Integer> selectedIndexes)
		{
		if (workout != null && workout.getExtraData() != null)
			{
			// The resolved list replaces the record's equipment entirely; the diff against
			// initialEquipments only happens at save.
			ArrayList<Equipment> equipments = settings.getEquipmentAt(selectedIndexes);
			workout.getExtraData().setEquipments(equipments);
			
			updateEquipmentsText();
			}
		}
	
	/**
	 * Receives the result broadcast of saves started from this screen.
	 */
	private class ActivityUpdateReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			String action = intent.getAction();
			if (action.equals("it.brivira.rungpstracker.NotifyActivityUpdatedIntent"))
				{
				boolean result = intent.getBooleanExtra("Result", false);
				long updatedId = intent.getLongExtra("Id", -1);
						
				// For a new workout activityId stays -1, so any positive id in a result applies;
				// in edit mode only the loaded id matches. A success closes the screen, and a
				// failure keeps it open for another try.
				Log.d(TAG, "ricevuto esito modifica/aggiunta, result? " + result + " activityId: " + updatedId + " initialActivityId: " + activityId);
				// l'esito riguarda l'attivita' attuale o, per una nuova attivita', qualsiasi id valido
				if ((updatedId == activityId && updatedId > 0) || (activityId == -1 && updatedId > 0))
					{
					if (result)
						{
						AppUtils.showToast(context, getString(R.string.activity_saved), Toast.LENGTH_SHORT);
						finish();
						}
					else
						AppUtils.showToast(context, getString(R.string.generic_insert_update_error), Toast.LENGTH_LONG);
					}
				// l'oggetto in ricezione non e' l'oggetto attuale aperto dalla pagina
				else
					Log.w(TAG, "ignoro modifica workout diverso da quello attuale: " + activityId);
				}
			}
		}
	
	/**
	 * Token 1 rebuilds the workout from the activities row. Token 2 averages the heart rate from
	 * the positions of that activity. Either path finally calls initActivity to fill the
	 * screen.
	 */
	private void handleQueryResult(int token, Cursor c)
		{
		Log.d(TAG, "risposta query asincrona, token: " + token);
		
		if (token == 1)
			{
			// An empty cursor leaves workout null, which closes the screen below.
			if (c != null && c.moveToFirst())
				{
				workout = new WorkoutActivity();
				// Column indices 0 to 8 follow the projection order built in onCreateLoader, so
				// changing one means changing the other.
				workout.setActivityId(c.getLong(0));
				workout.setActivityType(c.getInt(1));
				workout.setStartDateTime(c.getLong(2));
				workout.setStartMonotonicTime(c.getLong(3));
				workout.setDuration(c.getLong(4));
				workout.setCalories((double) c.getInt(5));
				// The extra_datas string is handed to the ActivityRecord constructor, which
				// rebuilds the record including notes, equipment and heart rate.
				workout.setExtraData(new ActivityRecord(c.getString(6)));
				
				// The loaded distance is also kept in the field, because the save service receives
				// it.
				distance = (float) c.getDouble(7);
				// se la colonna steps e' null impostiamo 0
				if (!c.isNull(8))
					workout.setSteps(c.getInt(8));
				else
					workout.setSteps(0);
				
				workout.setDistance(distance);
				
				// Only edit mode records the loaded equipment as the baseline for the save diff.
				// Otherwise the distance field is reset to 0, while workout keeps the loaded
				// distance.
				if (editMode) 
					{
					if (workout.getExtraData().getEquipments() != null)
						{
						if (initialEquipments == null)
							initialEquipments = new ArrayList<Equipment>();
						else
							{
							initialEquipments.clear();

							for (Equipment e: workout.getExtraData().getEquipments())
								initialEquipments.add(e);
							}
						}
					}
				else
					distance = 0;
				}
			// A stored heart rate above 0 skips loader 2; otherwise the positions of this activity
			// are queried, and initActivity waits for that result.
			if (workout == null)
				{
				Log.w(TAG, "impossibile ricavare activity dopo query!");
				finish();
				}
			// se il battito cardiaco e' valido non devo effettuare nessuna query ulteriore sulle posizioni
			else if (workout.getExtraData() != null && workout.getExtraData().getAverageHeartRate() > 0)
				{
				Log.d(TAG, "heartrate presente in extra data, query aggiuntiva non necessaria");
				initActivity();
				}
			else
				{
				Log.d(TAG, "effettuo query per ricavare heartrate da posizioni");
				getSupportLoaderManager().initLoader(2, null, this);
				}
			}
		else if (token == 2)
			{	
			long totBpms = 0;
			int heartsCount = 0;
			
			if (c != null && c.moveToFirst())
				{
				do
					{	
					int heartRate = c.getInt(1);
	
					// Only samples above 30 count: 120, 0 and 140 give 260 / 2 = 130, with integer
					// division dropping any fraction.
					if (heartRate > 30) 
						{
						heartsCount++;
						totBpms += heartRate;
						}
					} 
				while (c.moveToNext());
				}
			
			// With no usable sample, the record's heart rate is left as it was.
			if (totBpms > 0 && heartsCount > 0)
				{
				int averageHeartRate = (int)(totBpms / heartsCount);
				if (workout != null && workout.getExtraData() != null)
					workout.getExtraData().setAverageHeartRate(averageHeartRate);
				}
			
			initActivity();
			// Loader 2 is destroyed after its single use, so its cursor is not delivered again.
			getSupportLoaderManager().destroyLoader(2);
			}
		}

	/**
	 * Both queries filter by activityId concatenated into the selection string; any other loader
	 * id returns null.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
		{
		Log.d(TAG, "creo loader id: " + id);
		
		CursorLoader result = null;
		if (id == 1)
			{
			String[] projection = new String[] {"_id", "type", "start_datetime", "start_monotonic_time", "duration", "calories", "extra_datas", "distance", "steps"};
			result = new CursorLoader(this.getApplicationContext(), RunGpsContentProvider.ACTIVITIES_URI, projection, "_id=" + activityId, null, null);
			}
		else if (id == 2)
			{
			String[] projection = new String[] {"_id", "heartbeat"};
			// Positions are ordered by datetime, although the average does not depend on order.
			result = new CursorLoader(this.getApplicationContext(), RunGpsContentProvider.POSITIONS_URI, projection, "activity_id=" + activityId, null, "datetime ASC");
			}
		else
			Log.w(TAG, "loaderId non gestito! " + id);
		
		return result;
		}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
		{
		int loaderId = loader.getId();
		Log.d(TAG, "loader finished, id: " + loaderId);
		
		// An exception while handling the activities row closes the screen; one from the positions
		// query is only logged.
		try
			{
			handleQueryResult(loaderId, data);
			}
		catch(Exception e)
			{
			Log.w(TAG, "eccezione async query completed: " + e.getMessage());
			
			if (loaderId == 1)
				finish();
			}
		}

	/**
	 * No cursor is held by this class, so there is nothing to release on reset.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader)
		{
		Log.d(TAG, "loader reset! id: " + loader.getId());
		}
	}
