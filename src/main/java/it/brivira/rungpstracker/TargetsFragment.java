/*
 * Lists the user's targets in a ListView backed by a CursorLoader over
 * RunGpsContentProvider.TARGETS_URI. onCreateView creates the adapter with no cursor and starts
 * loader 0. onLoadFinished swaps in the loaded cursor and shows or hides the empty-list text, and
 * onLoaderReset swaps the cursor out. For each row, the inner adapter rebuilds an ActivityTarget
 * to get its title, progress and period start. Tapping a row opens TargetDetailsActivity with the
 * row's id, and the floating button opens AddTargetActivity.
 */
package it.brivira.rungpstracker;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import it.brivira.rungpstracker.model2.AppPreferences;
import it.brivira.rungpstracker.model3.ActivityList;
import it.brivira.rungpstracker.model3.ActivityTarget;
import it.brivira.rungpstracker.utils.AppUtils;
import it.brivira.rungpstracker.utils.DonutProgress;

public class TargetsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String LOG_TAG = "it.brivira.rungpstracker.l";

    private ListView listView;
    /**
     * Created with a null cursor, so the list stays empty until the loader delivers data. bindView
     * reads columns by position, so the order of the columns array below must match its indices.
     */
    private CursorAdapter adapter;
    private int unitSystem = 0;

    // colonne DB
    private final String[] columns = new String[] {
            "_id",
            "activity",
            "typology",
            "schedule",
            "start_date",
            "end_date",
            "distance",
            "number_of_workouts",
            "time",
            "is_active",
            "extra_data",
            "steps",
            "calories"

    };

    /**
     * Lets the anonymous click listeners below use the log tag.
     */
    static String getLogTag() {
        return LOG_TAG;
    }

    public static TargetsFragment newInstance() {
        return new TargetsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // argomenti fragment
        Bundle extras = getArguments();

        // setta unita di misura
        AppPreferences ap = new AppPreferences(getActivity());
        // The unit is read each time the view is created, so a changed preference applies the next
        // time the list is built.
        ap.loadDistanceUnit();
        unitSystem = ap.getDistanceUnit();
        ap.release();

        // carica layout
        View rootView = inflater.inflate(R.layout.fragment_targets, container, false);
        // ottieni riferimento a ListView
        listView = (ListView) rootView.findViewById(R.id.listview);
        // disabilita divider
        listView.setDivider(null);
        listView.setDividerHeight(0);

        // crea adapter list view
        adapter = new TargetsCursorAdapter(getActivity(), null, 0);


        // inizializza cursor loader
        getLoaderManager().initLoader(0, extras, this);
        // initLoader reuses an existing loader with id 0 when the view is recreated, so
        // onLoadFinished can deliver data that is already loaded instead of querying again.
        listView.setAdapter(adapter);

        // imposta gestore click
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // For a CursorAdapter the id is the row's _id column, which is why that column
                // comes first in the projection. It is passed on as ElementId.
                Log.d(getLogTag(), "on click, position: " + position + " id: " + id);
                // apri activity dettags con quest id
                Intent openTargetIntent = new Intent(getActivity(), TargetDetailsActivity.class);
                openTargetIntent.putExtra("ElementId", id);
                startActivity(openTargetIntent);

            }
        });

        FloatingActionButton addTargetButton = (FloatingActionButton)rootView.findViewById(R.id.addTarget);
        // click gestore
        addTargetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(getLogTag(), "add target clicked");
                // apri activity di aggiunta target
                Intent newTargetIntent = new Intent(getActivity(), AddTargetActivity.class);
                startActivity(newTargetIntent);
            }
        });

        return rootView;
    }


    // definisce loader di cursore su DB
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.d(LOG_TAG, "creo loader");
        // No selection, arguments or sort order are given, so every target row is loaded in the
        // provider's default order.
        return new CursorLoader(getActivity().getApplicationContext(), RunGpsContentProvider.TARGETS_URI, columns, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // inserisci i dati nell'adapter
        int results = 0;
        // A null cursor counts as zero results, which shows the empty-list text.
        if (data != null) {
            results = data.getCount();
        }
        Log.d(LOG_TAG, "loader finished, numero di risultati: " + results);

        // aggiorna adapter
        adapter.swapCursor(data);

        // mostra o nasconde il testo "nessun elemento"
        if (getView() != null) {
            // trova riferimento al campo di testo
            TextView tv = (TextView) getView().findViewById(R.id.textViewInfoTargets);
            // The text view is looked up through getView(), because a load can finish when no view
            // exists, in which case the text is left unchanged.
            if (tv != null) {
                if (results > 0) {
                    tv.setVisibility(View.GONE);
                } else {
                    tv.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // swapCursor, unlike changeCursor, does not close the old cursor; the loader owns its
        // cursors and closes them itself.
        Log.d(LOG_TAG, "loader reset");
        // non abbiamo alcun dato
        adapter.swapCursor(null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Tells MainActivity that section 3 is attached. If the host is not a MainActivity, the
        // cast fails and the exception is only logged.
        try {
            ((MainActivity)context).onSectionAttached(3);
        } catch (Exception e) {
            Log.w(LOG_TAG, "eccezione attach context: " + e.getMessage());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    // classe Cursor Adapter interna
    private class TargetsCursorAdapter extends CursorAdapter {
        private final LayoutInflater layoutInflater;

        public TargetsCursorAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
            layoutInflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // ottieni riferimenti UI

            // creo target
            ActivityTarget singleTarget;
            // bindView is called for each visible row, possibly on a view that newView made for an
            // earlier row. It copies the cursor row into an ActivityTarget, and that object
            // computes the title, the progress percentage and the start of the current period.
            TextView title = (TextView)view.findViewById(R.id.textViewTitle);
            TextView details = (TextView)view.findViewById(R.id.textViewDetails);
            DonutProgress progressBar = (DonutProgress)view.findViewById(R.id.progressBar);

            // leggi proprietà dal cursore
            long id = cursor.getLong(0);
            int activity = cursor.getInt(1);
            int targetTypology = cursor.getInt(2);
            int schedule = cursor.getInt(3);
            long startDate = cursor.getLong(4);
            long endDate = cursor.getLong(5);
            float distance = cursor.getFloat(6);
            int workouts = cursor.getInt(7);
            long time = cursor.getLong(8);

            // Column 10 is passed as a string to ActivityList, which becomes the target's extra
            // data.
            String extraData = cursor.getString(10);

            ActivityList extraDataList = new ActivityList(extraData);

            // Steps and calories can be NULL in the database, and both default to 0.
            int steps = cursor.isNull(11) ? 0: cursor.getInt(11);
            int calories = cursor.isNull(12) ? 0: cursor.getInt(12);




            // setta proprietà
            singleTarget = new ActivityTarget();
            singleTarget.setTargetId(id);
            singleTarget.setActivityType(activity);
            singleTarget.setTypology(targetTypology);
            singleTarget.setSchedule(schedule);
            singleTarget.setStartDate(startDate);
            singleTarget.setEndDate(endDate);
            singleTarget.setTargetDistance(distance);
            singleTarget.setTargetWorkouts(workouts);
            singleTarget.setTargetTime(time);
            singleTarget.setTargetSteps(steps);
            singleTarget.setTargetCalories(calories);
            singleTarget.setExtraData(extraDataList);


            // titolo e details
            String targetTitleText = singleTarget.buildTitle(unitSystem, context, false);
            int progress = singleTarget.getProgressPercent();
            long currentPeriodStartDate = singleTarget.getPeriodStart();

            String detailsText;
            // A schedule of 0 shows the fixed start and end dates. Any other schedule shows only
            // the start of the current period.
            if (schedule == 0) {
                detailsText = getString (R.string.target_detail_start_end, AppUtils.formatDate(context, startDate), AppUtils.formatDate(context, endDate));
            } else {

                detailsText = getString (R.string.target_detail_start, AppUtils.formatDate(context, currentPeriodStartDate));
            }
            // The ring's maximum grows with the progress, so an overshoot still fits: for example,
            // progress 130 sets max to 130 and draws a full ring.
            int max = 100;
            // se progressione > 100 aumenta max
            if (progress > max) {
                max = progress;
            }
            progressBar.setMax(max);
            progressBar.setProgress(progress);

            // imposta i testi
            title.setText(targetTitleText);
            details.setText(detailsText);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflated without attaching to the parent, because the ListView adds the row view
            // itself; bindView then fills it.
            return layoutInflater.inflate(R.layout.target_item, parent, false);
        }
    }
}
