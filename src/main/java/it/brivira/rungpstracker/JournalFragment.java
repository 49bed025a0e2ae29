/*
 * Shows the list of finished workouts from RunGpsContentProvider, newest first, grouped under
 * month headers that carry each month's count, distance, duration and calories. A collapsible
 * filter panel holds a start date, an end date and an activity type. Each change rebuilds the SQL
 * selection in reloadCursor and restarts loader 0, and onLoadFinished swaps the new cursor into
 * JournalAdapter. When elementId is positive the list works as a selection for comparison: that
 * workout is left out, rows whose metadata does not match activityType are tagged as not
 * clickable, and a tapped row opens the detail screen through the host activity's
 * startActivityForResult. Two nested dialogs gather dates and activity choices and report them to
 * the host activity through their listener interfaces.
 */
package it.brivira.rungpstracker;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import it.brivira.rungpstracker.model2.AppPreferences;
import it.brivira.rungpstracker.model.TrackerUtils;
import it.brivira.rungpstracker.utils.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Keeps the filter state in fields. reloadCursor turns those fields into filterSelection, and
 * onCreateLoader reads it, so the field must be set before every restartLoader call.
 */
public class JournalFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private final static String TAG = "it.brivira.rungpstracker.g";

	/**
	 * The list and its adapter are created in onCreateView and are null until that runs.
	 */
	private ListView listView;
	private CursorAdapter adapter;
	/**
	 * Receives its SQL WHERE text only from reloadCursor. The loader gets no selection args, so
	 * the filter values are written into this string.
	 */
	private String filterSelection;
	/**
	 * Maps an option value from activities_values to its display name from activities_options, in
	 * resource order. Keys are option values, not list positions.
	 */
	private final LinkedHashMap<Integer, String> activityNames = new LinkedHashMap<Integer, String>();
	/**
	 * Holds the distance unit read from preferences in onCreate. 0 shows kilometres and any other
	 * value shows miles.
	 */
	private int unitSystem;
	/**
	 * The workout being compared. A value of 0 or less means the plain journal. A positive value
	 * hides that row, hides the add button and turns on comparison selection.
	 */
	private long elementId;
	/**
	 * Written by onLoadFinished and read inside the Runnable that updateNoResultsView posts to the
	 * UI thread.
	 */
	private final AtomicInteger resultCount = new AtomicInteger(0);
	/**
	 * Passed to restartLoader. onCreateLoader ignores its args parameter and reads filterSelection
	 * instead.
	 */
	private Bundle filterArgs = null;

	/**
	 * The column order fixes the indexes bindView reads: 1 type, 2 start_datetime, 3 distance, 4
	 * duration, 5 extra_datas, 6 calories.
	 */
	private final String[] projection = new String[] { "_id", "type",
						"start_datetime", "distance",
						"duration", "extra_datas",
						"calories" };

	// variabili per il filtro
	private boolean filterCollapsed = true;
	/**
	 * Epoch milliseconds. 0 means no lower bound. onStartDateSelected sets it to local midnight so
	 * the >= comparison includes the whole first day.
	 */
	private long startDate = 0L;
	/**
	 * Epoch milliseconds. 0 means no upper bound. onEndDateSelected sets it to 23:59:59.999 so the
	 * <= comparison includes the whole last day.
	 */
	private long endDate = 0L;
	/**
	 * An option value, not a dialog position. -1 turns the type filter off.
	 */
	private int activityFilter = -1;
	/**
	 * -1 turns selection mode off. Any value 0 or more is matched against is_indoor in SQL and
	 * against the metadata "type" in bindView.
	 */
	private int activityType = -1;



	/**
	 * Uses the same "ElementId" and "type" keys that onSaveInstanceState writes and
	 * onActivityCreated reads back, so arguments and saved state share one format.
	 */
	public static JournalFragment newInstance(long activityId, int type) {
		JournalFragment fragment = new JournalFragment();
		Bundle args = new Bundle();
		args.putLong("ElementId", activityId);
		args.putInt("type", type);

		fragment.setArguments(args);
		return fragment;
	}


	/**
	 * Usare questo metodo per riutilizzare il fragment per due scopi differenti:
	 * visualizzare il diario in via generale (activityId <= 0) oppure visualizzare
	 * il diario in modalità selezione per il confronto, tenendo in considerazione
	 * il type di allenamento indicato (activityType = -1 per nessun filtro)
	 */
	public void setActivity(long activityId, int activityType) {

		// Returns early on an unchanged id and type, so the user's current filters are not wiped
		// and the loader is not restarted without need.
		if( activityId == this.elementId && activityType == this.activityType ) {
			Log.d(TAG, "activityId e type da impostare uguali a quelli attuali, id: " + this.elementId
					+ " type: " + this.activityType);
			return;
		}

		// A new target resets the date and activity filters, because the old filters belonged to
		// the previous selection context.
		this.elementId = activityId;
		this.activityType = activityType;
		this.startDate = 0L;
		this.endDate = 0L;
		this.activityFilter = -1;

		// Collapsing the panel also decides whether the add button shows, and
		// updateFilterVisibility uses the new elementId for that.
		filterCollapsed = true;
		reloadCursor();
		updateFilterVisibility();

		Log.d(TAG, "activityId reimpostata a: " + this.elementId + " activityType: "
				+ this.activityType);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without arguments, elementId and activityType keep their field defaults of 0 and -1,
		// which gives the plain journal with no selection mode.
		if (getArguments() != null) {
			elementId = getArguments().getLong("ElementId");
			activityType = getArguments().getInt("type");

			Log.d(TAG, "activityId impostato a: " + elementId + " activity type: " + activityType);
		}

		// Reads the unit once per fragment instance. A preference change shows only after the
		// fragment is created again.
		AppPreferences prefs = new AppPreferences(getActivity());
		prefs.loadDistanceUnit();
		this.unitSystem = prefs.getDistanceUnit();
		prefs.release();

		// Cleared first so the map matches the two resource arrays even if onCreate runs again.
		// The arrays are assumed to have the same length, because values are indexed by the names
		// loop.
		activityNames.clear();
		String[] activityNameArray = getResources().getStringArray(R.array.activities_options);
		String[] activityValuesArray = getResources().getStringArray(R.array.activities_values);

		for( int i = 0; i < activityNameArray.length; i++ ) {
			activityNames.put(TrackerUtils.activityOptionValue(activityValuesArray, i),
					activityNameArray[i]);
		}
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {

		// Saves the filter fields and the target id and type so a recreated fragment can restore
		// them in onActivityCreated.
		outState.putBoolean("filterCollapsed", filterCollapsed);
		outState.putLong("StartDate", startDate);
		outState.putLong("EndDate", endDate);
		outState.putInt("ActivityIndex", activityFilter);
		outState.putLong("ElementId", this.elementId);
		outState.putInt("type", this.activityType);

		super.onSaveInstanceState(outState);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");

		// salvo in filterArgs l'attuale bundle, in modo da utilizzarlo per il riavvio del loader quando necessario.
		filterArgs = getArguments();
		// A baseline selection that keeps only finished workouts. The reloadCursor call below
		// rebuilds it from the current filter fields anyway.
		filterSelection = "is_ended=1";

		// The filter panel state is applied here from filterCollapsed before any saved state is
		// restored. onResume calls updateFilterVisibility again and corrects the panel after a
		// restore.
		final View view = inflater.inflate(R.layout.fragment_journal, container, false);

		// crea il listview
		this.listView = (ListView) view.findViewById(R.id.listview);
		// Removes the list dividers.
		listView.setDivider(null);
		listView.setDividerHeight(0);
		// Starts with no cursor. Rows appear once onLoadFinished swaps one in.
		adapter = new JournalAdapter(getActivity(), null, 0);
		listView.setAdapter(adapter);

		// Starts loader 0 with the current filters. onActivityCreated restarts it again when there
		// is saved state, because the restored fields arrive after this call.
		reloadCursor();

		// The id argument is the row's _id, because CursorAdapter takes ids from the "_id" column
		// in the projection.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.d(TAG, "on click, position: " + position + " id: " + id);

				// controlla se la view è abilitata, se è settato il tag non si può cliccare
				if( view.getTag() != null ) {
					// bindView sets a tag only on rows that fail the comparison checks, so those
					// rows cannot be picked.
					Log.d(TAG, "tag impostato su view, ignoro click");
					return;
				}

				final Intent intent = new Intent(getActivity(), JournalDetailActivity.class);
				intent.putExtra("ElementId", id);

				// In comparison mode the host activity starts the detail screen for a result. The
				// result therefore goes to the activity's onActivityResult, not to this
				// fragment's.
				if (elementId > 0L) {
					// in questo caso riceviamo il risultato della comparison activity quando termina

					intent.putExtra("is_comparison_select", true);
					getActivity().startActivityForResult(intent, 1014);

				} else {
					// In the plain journal the detail screen opens with no result expected.
					startActivity(intent);
				}
			}
		});


		// listener sul floating action button, per aggiungere un'attività manualmente
		FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.addActivity);
		// The add button is visible only in the plain journal with the filter panel collapsed, as
		// updateFilterVisibility decides.
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Log.d(TAG, "add activity clicked");

				final Intent intent = new Intent(getActivity(), AddWorkoutActivity.class);
				startActivity(intent);
			}
		});


		// impostazione filtro di ricerca

		final LinearLayout filterLayout =  (LinearLayout) view.findViewById(R.id.linearLayoutFilterDetails);
		final TextView tvFilterText = (TextView) view.findViewById(R.id.textViewFilter);
		// Sets the panel state and the add or remove icon to match filterCollapsed as it is now.
		if( filterCollapsed ) {
			filterLayout.setVisibility(View.GONE);
			tvFilterText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_add_white_24dp, 0, 0, 0);
		} else {
			filterLayout.setVisibility(View.VISIBLE);
			tvFilterText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_del_white_24dp, 0, 0, 0);
		}

		// Toggling only changes visibility. The loader is not restarted, because the filter values
		// stay the same.
		tvFilterText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				filterCollapsed = !filterCollapsed;
				updateFilterVisibility();
			}
		});


		final EditText tvStartDate = (EditText) view.findViewById(R.id.editTextStartDate);
		final EditText tvEndDate = (EditText) view.findViewById(R.id.editTextEndDate);
		final EditText tvActivity = (EditText) view.findViewById(R.id.editTextActivity);

		// The picker gets year, month and day as separate ints. Month is the zero-based
		// Calendar.MONTH value that DatePickerDialog expects.
		tvStartDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SampleFragment picker = new SampleFragment();

				Bundle bundle = new Bundle();
				Calendar cal = Calendar.getInstance();
				// With no start date set, the picker opens 30 days back: 30 × 24 × 60 × 60 × 1000
				// = 2,592,000,000 ms before now.
				if( startDate == 0L ) {
					cal.setTime(new Date(System.currentTimeMillis() - 30L * 24L * 60L * 60L * 1000L));
				} else {
					// se pre-impostato mostro l'ultima data selezionata
					cal.setTime(new Date(startDate));
				}
				// Only the date parts are passed. onStartDateSelected rebuilds the time of day as
				// midnight.
				bundle.putInt("year", cal.get(Calendar.YEAR));
				bundle.putInt("month", cal.get(Calendar.MONTH));
				bundle.putInt("day", cal.get(Calendar.DAY_OF_MONTH));
				// DateType 0 tells SampleFragment.onDateSet to call onStartDateSelected. Any other
				// value calls onEndDateSelected.
				bundle.putInt("DateType", 0);

				picker.setArguments(bundle);
				picker.show(getActivity().getSupportFragmentManager(), "Date picker start");
			}
		});


		// With no end date set, the Calendar keeps the current date and the picker opens on today.
		tvEndDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SampleFragment picker = new SampleFragment();

				Bundle bundle = new Bundle();
				Calendar cal = Calendar.getInstance();
				if( endDate > 0L ) {
					// se pre-impostato mostro l'ultima data selezionata
					cal.setTime(new Date(endDate));
				}
				bundle.putInt("year", cal.get(Calendar.YEAR));
				bundle.putInt("month", cal.get(Calendar.MONTH));
				bundle.putInt("day", cal.get(Calendar.DAY_OF_MONTH));
				// DateType 1 sends the chosen date to onEndDateSelected.
				bundle.putInt("DateType", 1);

				picker.setArguments(bundle);
				picker.show(getActivity().getSupportFragmentManager(), "Date picker end");
			}
		});

		// The dialog reports the tapped list position to the host activity. setActivityFilter
		// turns that position into an option value.
		tvActivity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityPickerFragment picker = new ActivityPickerFragment();

				picker.show(getActivity().getSupportFragmentManager(), "Filter activity");
			}
		});


		final ImageView tvClearStart = (ImageView) view.findViewById(R.id.clearStartDate);
		final ImageView tvClearEnd = (ImageView) view.findViewById(R.id.clearEndDate);
		final ImageView tvClearActivity = (ImageView) view.findViewById(R.id.clearActivity);

		// Each clear button resets one field to its "off" value, redraws that field and reloads.
		// The other filters are kept.
		tvClearStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 0 is the value that makes reloadCursor skip the start_datetime lower bound and
				// hides the clear button.
				startDate = 0L;
				updateStartDateView();
				reloadCursor();
			}
		});
		tvClearEnd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				endDate = 0L;
				updateEndDateView();
				reloadCursor();
			}
		});
		// -1 is the value that makes reloadCursor skip the type clause.
		tvClearActivity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activityFilter = -1;
				updateActivityView();
				reloadCursor();
			}
		});


		return view;
	}

	/**
	 * Questo metodo si occupa di recuperare i valori del filtro salvati, se e' presente il bundle
	 * dell'istanza salvata, e di ricaricare il cursor.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		Log.d(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);

		// Saved state wins over the arguments for each key it contains. Any key it lacks leaves
		// the value already set in onCreate or the field default.
		if( savedInstanceState != null ) {

			// Each key is checked separately, so a bundle that holds only some keys restores only
			// those keys.
			if( savedInstanceState.containsKey("filterCollapsed") )
				filterCollapsed = savedInstanceState.getBoolean("filterCollapsed");
			if( savedInstanceState.containsKey("StartDate") )
				startDate = savedInstanceState.getLong("StartDate");
			if( savedInstanceState.containsKey("EndDate") )
				endDate = savedInstanceState.getLong("EndDate");
			if( savedInstanceState.containsKey("ActivityIndex") )
				activityFilter = savedInstanceState.getInt("ActivityIndex");
			// The target id is restored too, because setActivity may have changed it after the
			// fragment was created from its arguments.
			if( savedInstanceState.containsKey("ElementId") )
				elementId = savedInstanceState.getLong("ElementId");
			// "type" is written by onSaveInstanceState. If the bundle does not carry it, the
			// value from the arguments stays.
			if( savedInstanceState.containsKey("type") )
				activityType = savedInstanceState.getInt("type");

			// The loader started in onCreateView used the filter values from before restore. The
			// reload below makes the list match the restored filters.
			Log.d(TAG, "valori ottentuti dall'istanza salvata, startDate: " + startDate
					+ " endDate: " + endDate + " activityIndex: " + activityFilter
							+ " filter collapsed: " + filterCollapsed + " activityId: " + elementId
							+ " activityType: " + activityType);

			// si deve ricaricare il cursor
			reloadCursor();
		}
	}


	@Override
	public void onResume() {
		// The view exists here, so the filter fields, clear buttons and panel visibility are drawn
		// from the current state, including state restored after onCreateView.
		Log.d(TAG, "onResume");
		super.onResume();

		updateStartDateView();
		updateEndDateView();
		updateActivityView();
		updateFilterVisibility();
	}


	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
	}


	/**
	 * Can run from setActivity before or after the view exists. Without a view it does nothing,
	 * and onResume applies the state later.
	 */
	private void updateFilterVisibility() {
		final View view = getView();
		if( view == null ) {
			Log.w(TAG, "impossibile ottenere view su manage collapsed");
			return;
		}

		TextView tvFilterText = (TextView) view.findViewById(R.id.textViewFilter);
		LinearLayout filterLayout =  (LinearLayout) view.findViewById(R.id.linearLayoutFilterDetails);
		FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.addActivity);

		// Collapsed panel: the add button shows only in the plain journal. Open panel: the add
		// button is always hidden.
		if( filterCollapsed ) {
			if( filterLayout != null )
				filterLayout.setVisibility(View.GONE);
			else
				Log.d(TAG, "filter layout null, impossibile impostare visibilita'");

			if( fab != null ) {
				// In comparison mode (elementId > 0) workouts cannot be added from this screen.
				if (elementId <= 0L) {
					fab.setVisibility(View.VISIBLE);
				} else {
					fab.setVisibility(View.GONE);
				}
			}


			tvFilterText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_add_white_24dp, 0, 0, 0);
		} else {
			if( filterLayout != null )
				filterLayout.setVisibility(View.VISIBLE);
			else
				Log.d(TAG, "filter layout null, impossibile impostare visibilita'");

			if( fab != null ) {
				fab.setVisibility(View.GONE);
			}

			tvFilterText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_del_white_24dp, 0, 0, 0);
		}
	}


	/**
	 * Toggles the empty-list label from resultCount, so resultCount must be set before this is
	 * called, as onLoadFinished does.
	 */
	private void updateNoResultsView() {

		if( getActivity() == null ) {
			Log.w(TAG, "nessuna activity associata al fragment, impossibile impostare visibilità tvNoResults");
			return;
		}

		// Posts to the UI thread. By the time the Runnable runs the view may be gone, so it checks
		// again and catches exceptions.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					final View view = getView();
					if( view == null ) {
						Log.w(TAG, "eccezione impostazione visibilità tvNoResults: getView() null");
						return;
					}

					final TextView tvNoResults = (TextView) view.findViewById(R.id.textViewNoResults);
					if( tvNoResults == null ) {
						Log.w(TAG, "tvNoResults null, impossibile impostarne la visbilità");
						return;
					}

					// An empty result shows the label. Any rows hide it.
					if( resultCount.get() == 0 ) {
						tvNoResults.setVisibility(View.VISIBLE);
					} else {
						tvNoResults.setVisibility(View.GONE);
					}
				} catch(Exception ex) {
					Log.w(TAG, "eccezione impostazione visibilità tvNoResults: " + ex.getMessage());
				}
			}
		});
	}


	/**
	 * Questo metodo va chiamato quando si aggiorna uno dei filtri per ricaricare il cursore
	 */
	private void reloadCursor() {

		// Rebuilt from scratch on every call, so clauses from earlier filters do not pile up.
		filterSelection = "is_ended=1";
		// Example: startDate set, activityFilter 2 and elementId 5 give "is_ended=1 AND
		// start_datetime >= <startDate> AND type = 2 AND _id != 5".
		if( startDate > 0L ) {
			filterSelection += " AND start_datetime >= " + startDate;
		}
		// Uses <=, which together with the 23:59:59.999 time from onEndDateSelected includes
		// workouts started at any time on the end day.
		if( endDate > 0L ) {
			filterSelection += " AND start_datetime <= " + endDate;
		}
		// activityFilter is compared with the type column directly, so it must hold an option
		// value and not a dialog position.
		if( activityFilter >= 0 ) {
			filterSelection += " AND type = " + activityFilter;
		}
		// Leaves out the workout being compared, so it cannot be picked against itself.
		if( elementId > 0L ) {
			filterSelection += " AND _id != " + elementId;
		}
		// Example: activityType 1 adds "AND ( is_indoor is NULL OR is_indoor = 1 )", which keeps
		// rows whose is_indoor has no value.
		if( activityType >= 0 ) {
			// sono incluse anche le tracce con is_indoor NULL
			filterSelection += " AND ( is_indoor is NULL OR is_indoor = " + activityType + " )";
		}

		// restartLoader drops the old loader and calls onCreateLoader again, which reads the
		// filterSelection just built.
		getLoaderManager().restartLoader(0, filterArgs, this);
	}


	/**
	 * Reads the filterSelection field instead of args. The descending start_datetime order keeps
	 * each month's rows together, and the month headers in bindView rely on that.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Log.d(TAG, "creo loader, id: " + id);

		// crea un nuovo cursor loader, settare ordinamento decrescente per data
		return new CursorLoader(getActivity().getApplicationContext(), RunGpsContentProvider.CONTENT_URI,
						projection, filterSelection, null, "start_datetime DESC");
	}


	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

		// A null cursor counts as zero results, so the empty-list label shows.
		final int count = data != null ? data.getCount() : 0;
		resultCount.set(count);
		Log.d(TAG, "loader finished, numero di risultati: " + count + " threadId: " + Thread.currentThread().getId());

		// swapCursor does not close the old cursor. The loader manages the cursors it delivered.
		adapter.swapCursor(data);

		// notice: il metodo updateNoResultsView necessita per funzionare del risultato resultCount quindi
		// questa chiamata non può essere cambiata di posto
		updateNoResultsView();
	}


	/**
	 * Drops the adapter's reference to the old cursor so the list no longer reads from a cursor
	 * the loader is releasing.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		Log.d(TAG, "loader reset");
		// svuota il vecchio cursore
		adapter.swapCursor(null);
	}



	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// Only a MainActivity host is told which section is attached. Other hosts only log.
		if (context instanceof MainActivity) {
			((MainActivity) context).onSectionAttached(4);
		} else {
			Log.d(TAG, "journal fragment attached ad activity differente da MainActivity");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}


	/**
	 * Shows the formatted start date and its clear button when a bound is set, or an empty field
	 * with the button hidden when startDate is 0.
	 */
	private void updateStartDateView() {

		Log.d(TAG, "nuova startDate impostata: " + startDate);

		final View view = getView();
		if( view == null ) {
			Log.w(TAG, "view null, impossibile proseguire");
			return;
		}

		final EditText tvStartDate = (EditText) view.findViewById(R.id.editTextStartDate);
		final ImageView tvClearStart = (ImageView) view.findViewById(R.id.clearStartDate);

		// A positive value means a bound is set. 0 is the "no bound" value used throughout.
		if( startDate > 0L ) {
			final String date = AppUtils.formatDate(getActivity(), startDate);
			tvStartDate.setText(date);
			tvClearStart.setVisibility(View.VISIBLE);
		} else {
			tvStartDate.setText("");
			tvClearStart.setVisibility(View.GONE);
		}
	}


	/**
	 * Same as updateStartDateView, for endDate and its clear button.
	 */
	private void updateEndDateView() {

		Log.d(TAG, "nuova endDate impostata: " + endDate);

		final View view = getView();
		if( view == null ) {
			Log.w(TAG, "view null, impossibile proseguire");
			return;
		}

		final EditText tvEndDate = (EditText) view.findViewById(R.id.editTextEndDate);
		final ImageView tvClearEnd = (ImageView) view.findViewById(R.id.clearEndDate);

		// A positive value means a bound is set. 0 is the "no bound" value used throughout.
		if( endDate > 0L ) {
			final String date = AppUtils.formatDate(getActivity(), endDate);
			tvEndDate.setText(date);
			tvClearEnd.setVisibility(View.VISIBLE);
		} else {
			tvEndDate.setText("");
			tvClearEnd.setVisibility(View.GONE);
		}
	}


	/**
	 * Looks up activityFilter in activityNames. An unset filter, or a value that is not in the
	 * map, shows an empty field and hides the clear button.
	 */
	private void updateActivityView() {

		final View view = getView();
		if( view == null ) {
			Log.w(TAG, "view null, impossibile proseguire");
			return;
		}

		final EditText tvActivity = (EditText) view.findViewById(R.id.editTextActivity);
		final ImageView tvClearActivity = (ImageView) view.findViewById(R.id.clearActivity);

		// activityNames is keyed by option value, and activityFilter holds an option value, not a
		// list position.
		if( activityFilter >= 0 && activityNames.containsKey(activityFilter) ) {
			// The containsKey check above keeps get from returning null here.
			tvActivity.setText(activityNames.get(activityFilter).toString());
			tvClearActivity.setVisibility(View.VISIBLE);
		} else {
			tvActivity.setText("");
			tvClearActivity.setVisibility(View.GONE);
		}
	}


	/**
	 * Public and not called in this file. Its signature matches
	 * SampleFragment.OnDateSelectedListener, whose callbacks the dialog delivers to the host
	 * activity.
	 */
	public void onStartDateSelected(int year, int month, int day) {

		Log.d(TAG, "setStartDateSelected, year: " + year + " month: " + month + " day: " + day);

		final Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.DAY_OF_MONTH, day);
		// Sets the time to local midnight, so the >= bound includes the whole chosen day. Without
		// this the current time of day would drop earlier workouts on that day.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		// The field is set before the view update and the reload below, because both read it.
		startDate = cal.getTimeInMillis();

		updateStartDateView();

		reloadCursor();
	}


	/**
	 * Public and not called in this file. It pairs with onStartDateSelected for the end of the
	 * range.
	 */
	public void onEndDateSelected(int year, int month, int day) {

		Log.d(TAG, "setEndDateSelected, year: " + year + " month: " + month + " day: " + day);

		final Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.DAY_OF_MONTH, day);
		// 23:59:59.999 is the last millisecond of the chosen local day, so the <= bound includes
		// any workout started on that day.
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);

		endDate = cal.getTimeInMillis();

		updateEndDateView();

		reloadCursor();
	}


	/**
	 * The argument is the position tapped in ActivityPickerFragment's activities_options list.
	 */
	public void setActivityFilter(int activityOption) {
		Log.d(TAG, "set activity filter: " + activityOption);

		final String[] activityValues = getResources().getStringArray(R.array.activities_values);
		// Converts the position to an option value with the same helper onCreate uses to key
		// activityNames, so the lookup in updateActivityView and the SQL type clause agree.
		activityFilter = TrackerUtils.activityOptionValue(activityValues, activityOption);
		Log.d(TAG, "activity index impostato: " + activityFilter);

		updateActivityView();

		reloadCursor();
	}


	/**
	 * DialogFragment che mostra il DatePickerDialog con la data passata nel Bundle (year, month, day).
	 * Il valore "DateType" indica se la data selezionata è quella di inizio (0) o di fine.
	 */
	public static class SampleFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

		/**
		 * Set in onAttach to the host activity and cleared in onDetach. onDateSet checks it for
		 * null before use.
		 */
		OnDateSelectedListener listener;


		@Override
		public void onAttach(Context context) {
			super.onAttach(context);
			try {
				// The listener is the host activity, not JournalFragment. The host must implement
				// the interface, or attaching throws.
				listener = (OnDateSelectedListener) context;
			} catch(ClassCastException ex) {
				throw new ClassCastException(context.toString() + " must implement OnDateSelectedListener");
			}
		}


		@Override
		public void onDetach() {
			super.onDetach();
			// Dropping the reference stops callbacks to a detached activity and lets it be
			// collected.
			listener = null;
		}


		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			// These start values are replaced at once by today's date, and then by any values
			// present in the arguments.
			int year = 0;
			int month = 0;
			int day = 0;

			// Today's date is the fallback for any of year, month or day missing from the
			// arguments.
			Calendar cal = Calendar.getInstance();
			year = cal.get(Calendar.YEAR);
			month = cal.get(Calendar.MONTH);
			day = cal.get(Calendar.DAY_OF_MONTH);

			// si leggono i valori passati come argomenti
			Bundle args = getArguments();
			// Each of year, month and day is read only if present, so a partial bundle falls back
			// per field.
			if( args != null ) {
				if( args.containsKey("year") )
					year = args.getInt("year", cal.get(Calendar.YEAR));
				if( args.containsKey("month") )
					month = args.getInt("month", cal.get(Calendar.MONTH));
				if( args.containsKey("day") )
					day = args.getInt("day", cal.get(Calendar.DAY_OF_MONTH));
			}

			Log.d(TAG, "avvio date picker, year: " + year + " month: " + month + " day: " + day);

			Context context = getActivity();
			// When this AppUtils check is true, the dialog is built with the platform Holo light
			// dialog theme instead of the activity's own theme.
			if( AppUtils.isSamsungLollipop() ) {
				context = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog) ;
			}

			// usa il DatePickerDialog di default
			return new DatePickerDialog(context, this, year, month, day);
		}


		@Override
		public void onDateSet(DatePicker datePicker, int year, int month, int day) {

			// notifica il fragment dell'avvenuta selezione della data
			if( listener != null ) {

				// A missing DateType counts as 0, so the date is treated as a start date.
				final Bundle args = getArguments();
				int dateType = 0;
				if( args != null && args.containsKey("DateType")) {
					dateType = args.getInt("DateType");
				}

				Log.d(TAG, "data impostata, anno: " + year + " mese: " + month + " day: " + day);
				// Any DateType other than 0 is treated as an end date.
				if( dateType == 0 )
					listener.onStartDateSelected(year, month, day);
				else
					listener.onEndDateSelected(year, month, day);

			} else {
				Log.w(TAG, "listener null su selezione data");
			}
		}


		/**
		 * Must be implemented by any activity that hosts SampleFragment. month is zero-based, as
		 * DatePicker reports it.
		 */
		public interface OnDateSelectedListener {
			public void onStartDateSelected(int year, int month, int day);
			public void onEndDateSelected(int year, int month, int day);
		}

	}


	/**
	 * Shows activities_options as a plain list and reports the tapped position, not the option
	 * value, to the host activity.
	 */
	public static class ActivityPickerFragment extends DialogFragment {

		/**
		 * Set in onAttach to the host activity and cleared in onDetach.
		 */
		OnActivitySelectedListener listener;


		@Override
		public void onAttach(Context context) {
			super.onAttach(context);
			try {
				// The host activity must implement OnActivitySelectedListener, or attaching
				// throws.
				listener = (OnActivitySelectedListener) context;
			} catch(ClassCastException ex) {
				throw new ClassCastException(context.toString() + " must implement OnActivitySelectedListener");
			}
		}


		@Override
		public void onDetach() {
			super.onDetach();
			listener = null;
		}


		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			// The dialog has no buttons. Tapping an item picks it, and the list dialog then
			// closes.
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			return builder.setTitle(R.string.choose_activity)
					.setItems(R.array.activities_options,
							new DialogInterface.OnClickListener() {
			           @Override
			           public void onClick(DialogInterface dialog, int which) {

								   try {
									   // Exceptions thrown by the listener are caught and logged
									   // so a failed selection does not crash the dialog callback.
									   Log.d(TAG, "activity scelta: " + which);
									   if( listener != null )
										   listener.onActivitySelected(which);
								   } catch(Exception ex) {
									   Log.w(TAG, "impossibile gestire scelta attivita': " + ex.getMessage());
								   }
			           }
			    	}).create();
		}


		/**
		 * value is the list position from the dialog. Callers convert it with
		 * TrackerUtils.activityOptionValue before using it as a type.
		 */
		public interface OnActivitySelectedListener {
			public void onActivitySelected(int value);
		}
	}



	/**
	 * Classe che viene utilizzata per "iniettare" i record del cursor nella listview con una classe particolare.
	 */
	private class JournalAdapter extends CursorAdapter {

		/**
		 * The formatters use the default locale. "MMMM" gives the full month name for the header
		 * title.
		 */
		private final SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM");
		/**
		 * Month and year together, so the same month in different years counts as a different
		 * group.
		 */
		private final SimpleDateFormat monthYearFormat = new SimpleDateFormat("MMyyyy");
		private final SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
		private final LayoutInflater inflater;


		/**
		 * The inflater is taken once here and reused by newView for every row.
		 */
		public JournalAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}


		@Override
		public void bindView(final View view, Context context, Cursor cursor) {

			// leggo i valori della riga attuale
			int type = cursor.getInt(1);
			// Column indexes follow the projection array order. Changing that array means changing
			// these reads too.
			long startTime = cursor.getLong(2);
			float distance = cursor.getFloat(3);
			long duration = cursor.getLong(4);
			String extraData = cursor.getString(5);
			int calories = cursor.getInt(6);

			// The position is kept because the header logic moves the cursor, and the row must be
			// read back at this position later.
			int position = cursor.getPosition();
			boolean showHeader = false;

			// Because rows are sorted by start time descending, a row starts a new month header
			// when it is first or its month-year differs from the row before it.
			if( position == 0 ) {
				showHeader = true;
			} else if( !cursor.isFirst() && cursor.moveToPrevious() ) {
				// Reads the previous row's start. If the months match, the cursor stays one row
				// back and the restore after the header logic moves it to the saved position.
				long previousStart = cursor.getLong(2);

				final String previousMonth = monthYearFormat.format(previousStart);
				final String currentMonth = monthYearFormat.format(startTime);
				if( !previousMonth.equals(currentMonth) ) {
					// Moves back to the current row so that the loop below starts counting from
					// the rows after it.
					if( !cursor.moveToNext() ) {
						Log.w(TAG, "impossibile riportarsi alla posizione attuale!");
					}
					showHeader = true;
				}
			}

			LinearLayout headerLayout = (LinearLayout) view.findViewById(R.id.linearLayoutHeader);

			if( showHeader ) {

				// aggiorno header con i totali del mese/anno
				TextView tvTitle = (TextView) view.findViewById(R.id.textViewHeaderTitle);
				TextView tvDetails = (TextView) view.findViewById(R.id.textViewHeaderTitleDetails);
				TextView tvDistanceTime = (TextView) view.findViewById(R.id.textViewHeaderDistanceTime);
				TextView tvCalories = (TextView) view.findViewById(R.id.textViewHeaderCalories);

				// The totals start from the current row, and the loop adds each later row in the
				// same month. Example: three rows in one month give counter 3 with their summed
				// distance, duration and calories.
				int counter = 1;
				float monthDistance = distance;
				// durata mensile: la durata di ciascuna riga viene arrotondata al secondo
				// prima di essere sommata
				long monthDuration = (Math.round(duration / 1000.0)) * 1000L;
				int monthCalories = calories;

				// scorro i dati finché non trovo un mese/anno nuovi, aggiornando i totali
				while( cursor.moveToNext() ){
					// The loop stops at the first row from another month. Because of the
					// descending order, all rows of this month come before it.
					long rowTime = cursor.getLong(2);

					final String newMonth = monthYearFormat.format(rowTime);
					final String currentMonth = monthYearFormat.format(startTime);

					// The loop compares against startTime, the header row's start, so every row
					// added belongs to the header's month and year.
					if( !newMonth.equals(currentMonth) ) {
						break;
					}
					counter++;
					monthDistance += cursor.getFloat(3) ;
					// durata della riga arrotondata al secondo
					monthDuration += (Math.round(cursor.getLong(4) / 1000.0)) * 1000L;
					monthCalories += cursor.getInt(6);
				}

				// The first argument of number_of_activities is the count of rows in the month,
				// passed as a string.
				final String details = getString(R.string.number_of_activities, String.valueOf(counter));
				String distanceTime;
				// Distance is stored in metres. It is divided by 1000 for kilometres, or converted
				// with TrackerUtils.metersToMiles for miles.
				if( unitSystem == 0 ) {
					distanceTime = TrackerUtils.formatDecimal(monthDistance / 1000.0, false)
							+ " " + getString(R.string.km_abbreviation);
				} else {
					distanceTime = TrackerUtils.formatDecimal(TrackerUtils.metersToMiles(monthDistance), false)
							+ " " + getString(R.string.mi_abbreviation);
				}
				distanceTime += " - " + TrackerUtils.formatDuration(monthDuration);
				final String cal = String.valueOf(monthCalories) + " " + getString(R.string.KCal);
				// The month name is capitalized with AppUtils.capitalize because some locales
				// format month names in lower case.
				String month = AppUtils.capitalize(monthFormat.format(startTime));
				final String year = yearFormat.format(startTime);
				final String currentYear = yearFormat.format(System.currentTimeMillis());

				// The year is added to the title only for months outside the current year.
				if( !year.equals(currentYear) ) {
					month += " " + year;
				}

				tvTitle.setText(month);
				tvDetails.setText(details);
				tvDistanceTime.setText(distanceTime);
				tvCalories.setText(cal);

				// Views are recycled, so the header is shown or hidden explicitly on every bind.
				headerLayout.setVisibility(View.VISIBLE);
			} else {
				headerLayout.setVisibility(View.GONE);
			}

			// se si è mossa la posizione del cursor la rimetto dove era originalmente
			if( cursor.getPosition() != position && !cursor.moveToPosition(position) ) {
				// The cursor is moved back only if the header logic left it elsewhere. Later reads
				// must not come from a neighbouring row.
				Log.w(TAG, "impossibile reimpostare cursor alla posizione originale: " + position);
			}


			// These defaults apply when extra_datas is null or cannot be parsed: type 0, sensor
			// data counted as present, no laps.
			int extraType = 0;
			// Only a metadata type of 1 can turn this false, so rows of other types always pass
			// the sensor check in selection mode.
			boolean sensorDataPresent = true;
			int executedLaps = 0;

			// extra_datas holds a JSON object. A parse error is logged, and the defaults stay for
			// any fields not read before it.
			if( extraData != null ) {
				// lettura dei meta dati della traccia (type, sensori, giri)
				try {
					// The metadata's "type" drives the row text and the selection check. It is
					// separate from the type column, which chooses the icon.
					final JSONObject metaData = new JSONObject(extraData);

					// The "type" key is optional. Without it extraType stays 0.
					if( metaData.has("type") ) {
						extraType = metaData.getInt("type");
					}

					// controllo se la traccia indoor contiene informazioni dei sensori
					if( extraType == 1 ) {

						// For metadata type 1, a heart rate of 30 or more, or any cadence above 0,
						// counts as sensor data. Example: average_heartrate 25 with no cadence
						// gives false.
						final boolean heartRate = metaData.has("average_heartrate")
								&& metaData.getInt("average_heartrate") >= 30;
						final boolean cadence = metaData.has("average_cadence")
								&& metaData.getInt("average_cadence") > 0;
						sensorDataPresent = cadence || heartRate;
					}

					// The "ExecutedLaps" key is optional. Without it the row shows no lap count.
					if( metaData.has("ExecutedLaps") )
						executedLaps = metaData.getInt("ExecutedLaps");

				} catch (Exception ex) {
					Log.w(TAG, "eccezione get type da extra data: " + ex.getMessage());
				}
			}

			// setto l'icon view
			ImageView ivIcon = (ImageView) view.findViewById(R.id.activityIcon);
			// The type column chooses the icon drawable. 0, 1, 2 and 4 have their own drawables,
			// and every other value shares the default one.
			if( type == 0 ) {
				ivIcon.setImageDrawable(ContextCompat.getDrawable(context,
									R.drawable.ic_directions_walk_black_48dp));
			} else if( type == 1 ) {
				ivIcon.setImageDrawable(ContextCompat.getDrawable(context,
									R.drawable.ic_directions_run_black_48dp));
			} else if( type == 2 ) {
				ivIcon.setImageDrawable(ContextCompat.getDrawable(context,
									R.drawable.ic_directions_bike_black_48dp));
			} else if ( type == 4 ) {
				ivIcon.setImageDrawable(ContextCompat.getDrawable(context,
									R.drawable.ic_hand_bicycle_48dp));
			} else {
				ivIcon.setImageDrawable(ContextCompat.getDrawable(context,
									R.drawable.ic_person_pin_circle_black_48dp));
			}


			// These strings are built once and used by whichever text layout the metadata type
			// selects below.
			String time = TrackerUtils.formatDuration(duration);
			String gpsDistance = "";
			if( unitSystem == 0 ) {
				gpsDistance += TrackerUtils.formatDecimal(distance / 1000.0, false)
						+ " " + getString(R.string.km_abbreviation);
			} else {
				gpsDistance += TrackerUtils.formatDecimal(TrackerUtils.metersToMiles(distance), false)
						+ " " + getString(R.string.mi_abbreviation);
			}
			String cal = String.valueOf(calories) + " " + getString(R.string.KCal);

			TextView tvTitle = (TextView) view.findViewById(R.id.textViewTitle);
			TextView tvDistanceTime = (TextView) view.findViewById(R.id.textViewDetails1);
			TextView tvDetails = (TextView) view.findViewById(R.id.textViewDetails2);

			// Metadata type 1 shows the duration with the indoor label, then distance and
			// calories. Types 3 and 4 show the duration with the no-GPS label. Other types show
			// distance as the title.
			if( extraType == 1 ) {
				tvTitle.setText(time + " - " + getString(R.string.indoor_mode));
				tvDistanceTime.setText(gpsDistance + " - " + cal);

			} else if( extraType == 3 || extraType == 4 ) {

				// For types 3 and 4 the details give distance only when it is above 0, always give
				// the lap count, and give calories only when they are above 0. Example: distance
				// 0, 3 laps and 0 calories show only the lap text.
				tvTitle.setText(time + " - " + getString(R.string.no_gps_mode));

				// Starts empty so the separator is added only when the distance was included.
				String details = "";
				if( distance > 0 ) {
					details += gpsDistance;
				}

				if( !TextUtils.isEmpty(details) )
					details += " - ";
				// The plurals resource takes executedLaps both to choose the quantity form and as
				// the format argument.
				details += getResources().getQuantityString(R.plurals.numberOfLaps, executedLaps, executedLaps);

				if( calories > 0 ) {
					details += " - " + cal;
				}

				tvDistanceTime.setText(details);

			} else {
				// gpsDistance always holds the distance text at this point, so the separator is
				// always added before a lap count above 0.
				if( executedLaps > 0 ) {
					if( !TextUtils.isEmpty(gpsDistance) )
						gpsDistance += " - ";
					gpsDistance += getResources().getQuantityString(R.plurals.numberOfLaps, executedLaps, executedLaps);
				}
				tvTitle.setText(gpsDistance);
				tvDistanceTime.setText(time + " - " + cal);
			}


			// The third line shows the workout's start time, formatted from start_datetime.
			tvDetails.setText(TrackerUtils.formatClockTime(context, startTime));

			// il tag impostato indica una view non selezionabile in onItemClick
			LinearLayout linearLayoutInfo = (LinearLayout) view.findViewById(R.id.linearLayoutInfo);

			// The tag is cleared first because recycled views may carry tag 1 from an earlier
			// disabled row.
			view.setTag(null);

			// nessuna modalità di selezione dell'attività
			if( activityType == -1) {
				// With no selection mode, every row stays clickable and the info layout stays
				// hidden.
				linearLayoutInfo.setVisibility(View.GONE);

			} else if( sensorDataPresent && extraType == activityType ) {
				// giusto type, abilito la view
				linearLayoutInfo.setVisibility(View.GONE);
				view.setTag(null);

			} else {
				// il type o i dati sensore non sono corretti
				linearLayoutInfo.setVisibility(View.VISIBLE);
				// Rows whose metadata type differs from activityType, or whose type-1 metadata
				// lacks sensor data, show the info layout and get a non-null tag, so onItemClick
				// ignores them.
				view.setTag(1);
			}
		}


		/**
		 * newView only inflates the row. bindView fills every field on each bind, so recycled rows
		 * show no stale data.
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// inflate la layout desiderata
			return inflater.inflate(R.layout.journal_item, parent, false);
		}

	}
}
