/*
 * Lists executed training plans from the content provider, sorted by _id descending, and opens
 * ExecutedTrainingPlanActivity for the tapped row. A CursorLoader feeds PlanAdapter;
 * onLoadFinished stores the row count in resultCount and then calls updateNoResultsView, which
 * posts to the UI thread to toggle an empty-list message. Each row shows the plan's start and end
 * dates. For ended plans, it also compares the sessions executed with the total planned sessions
 * parsed from the details JSON.
 */
package it.brivira.rungpstracker;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.brivira.rungpstracker.model.TrackerUtils;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExecutedPlansFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = "it.brivira.rungpstracker.d";

    public static ExecutedPlansFragment newInstance() {
        return new ExecutedPlansFragment();
    }
    
    private ListView listView;
    private CursorAdapter adapter;

    /**
     * Row count of the latest load; it is set before the UI update is posted and read inside the
     * posted Runnable.
     */
    private final AtomicInteger resultCount = new AtomicInteger(0);

    /**
     * The column order fixes the indexes used in PlanAdapter.bindView, so the two must change
     * together.
     */
    private final String[] projection = new String[]{
            "_id",
            "name",
            "details",
            "start_date",
            "end_date",
            "is_ended",
            "session_number"
    };

    public ExecutedPlansFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle b = getArguments();
        //referenza al layout
        View v = inflater.inflate(R.layout.fragment_executed_plans, container, false);

        listView = (ListView) v.findViewById(R.id.listview);
        
        // Create an empty adapter we will use to display the loaded data.
        adapter = new PlanAdapter(getActivity(), null, 0);
        // Loader id 0 with the fragment arguments; initLoader reuses an existing loader when the
        // view is created again and delivers its current cursor.
        getLoaderManager().initLoader(0, b, this);
        
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "on click, position: "+position+" id: "+id);
                Intent intent = new Intent(getActivity(), ExecutedTrainingPlanActivity.class);
                intent.putExtra("ElementId", id);
                startActivity(intent);
            }
        });
        return v;
    }

    /**
     * Returns early when detached, since there is no activity to post to. The view may also be
     * gone by the time the Runnable runs, so getView() is checked again there.
     */
    private void updateNoResultsView() {
        if (getActivity() == null) {
            Log.w(TAG, "nessuna activity associata al fragmente, impossibile impostare visibilità tvNoResults");
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    View view = getView();
                    if (view != null) {
                        TextView tv = (TextView)view.findViewById(R.id.textViewNoResults);
                        if (tv != null) {
                            // Zero rows, including a null cursor, show the no-results message.
                            if(resultCount.get() == 0) {
                                tv.setVisibility(View.VISIBLE);
                            } else {
                                tv.setVisibility(View.GONE);
                            }
                        } else {
                            Log.w(TAG, "tvNoResults null, impossibile impostarne la visbilità");
                        }
                    } else {
                        Log.w(TAG, "eccezione impostazione visibilità tvNoResults: getView() null");
                    }
                } catch (Exception e) {
                    Log.w(TAG, "eccezione impostazione visibilità tvNoResults: "+e.getMessage());
                }
            }
        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.d(TAG, "creo loader");
        // Sorting by _id descending puts rows with higher ids first.
        return new CursorLoader(getActivity().getApplicationContext(),
                RunGpsContentProvider.EXECUTED_PLANS_CONTENT_URI,
                projection,
                null,
                null,
                "_id DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int c = 0;
        if (data != null) {
            c = data.getCount();
        }
        // The count is stored before the update is posted, so the Runnable reads the value from
        // this load.
        resultCount.set(c);
        Log.d(TAG, "loader finished, numero di risultati: "+c);
        // Swap the new cursor in. (The framework will take care of closing the
        // old cursor once we return.)
        adapter.swapCursor(data);
        updateNoResultsView();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.d(TAG, "loader reset");
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no
        // longer using it.
        adapter.swapCursor(null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            MainActivity main = (MainActivity) context;
            // Reports this section to the host; a context that is not a MainActivity throws
            // ClassCastException, which is caught and only logged.
            main.onSectionAttached(5);
        } catch (Exception e) {
            Log.w(TAG, "eccezione attach context: " + e.getMessage());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Inflates executed_plan_item in newView and sets every field in bindView, including the
     * status visibility, so a recycled row never keeps another plan's state.
     */
    private class PlanAdapter extends CursorAdapter {
        private final LayoutInflater inflater;

        public PlanAdapter(Context cxt, Cursor c, int flags) {
            super(cxt, c, flags);
            inflater = (LayoutInflater) cxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return inflater.inflate(R.layout.executed_plan_item, parent, false);
        }

        /**
         Field            Type                Type
         0)    _id	        INTEGER database    ID
         1)    name	        TEXT                nome piano
         2)    details	    mediumtext          dettagli sessioni (json)
         3)    start_date	INTEGER             Data e ora inizio piano
         4)    end_date	    INTEGER             Data e ora fine piano
         5)    is_ended	    tinyint             terminato?
         6)    session_number	INTEGER             numero sessioni eseguite
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            String name = cursor.getString(1);
            String details = cursor.getString(2);
            // Both dates are epoch values read as long and formatted by
            // TrackerUtils.formatDateTimeLong.
            long startDate = cursor.getLong(3);
            long endDate = cursor.getLong(4);
            int ended = cursor.getInt(5);
            int completed = cursor.getInt(6);
            //data inizio
            String startDateTimeStr = TrackerUtils.formatDateTimeLong(context, startDate);
            // end_date is shown only when is_ended is positive; otherwise the in-progress label
            // takes its place.
            String endDateTimeStr = getString(R.string.in_progress);
            //data fine
            if (ended > 0) {
                endDateTimeStr = TrackerUtils.formatDateTimeLong(context, endDate);
            }
            String dates = String.format("%s - %s", startDateTimeStr, endDateTimeStr);
            //referenze per accesso veloce agli elementi
            TextView tvTitle = (TextView) view.findViewById(R.id.textViewTitle);
            TextView tvDetails = (TextView) view.findViewById(R.id.textViewDetails);
            ImageView statusImage = (ImageView) view.findViewById(R.id.statusIcon);
            TextView tvOkKo = (TextView) view.findViewById(R.id.textViewOkKo);
            //titolo
            tvTitle.setText(name);
            tvDetails.setText(dates);
            //stato
            if (ended == 0) {
                tvOkKo.setVisibility(View.GONE);
                statusImage.setVisibility(View.GONE);
            } else {
                // Planned sessions are the sum of NumberOfWeek times NumberOfTrainingForWeek over
                // each details entry: entries 4x3 and 2x5 give 12 + 10 = 22. If parsing fails
                // partway, the sum so far is kept and a warning is logged.
                int totalSessions = 0;
                try {
                    JSONArray ar = new JSONArray(details);
                    for (int i = 0; i < ar.length(); i++) {
                        JSONObject obj = ar.getJSONObject(i);
                        totalSessions += obj.getInt("NumberOfWeek") * obj.getInt("NumberOfTrainingForWeek");
                    }
                } catch (Exception e) {
                    Log.w(TAG, "eccezione calcolo numero sessioni da eseguire: "+e.getMessage());
                }

                tvOkKo.setVisibility(View.VISIBLE);
                statusImage.setVisibility(View.VISIBLE);
                // Fewer executed than planned sessions shows the warning icon and the
                // not-completed text; an equal or higher count shows completed. With totalSessions
                // at 0, from empty or unparsable details, every ended plan shows as completed.
                if (completed < totalSessions) {
                    statusImage.setImageResource(R.drawable.ic_warning);
                    tvOkKo.setText(getString(R.string.not_completed));
                } else {
                    statusImage.setImageResource(R.drawable.ic_check_black_36dp);
                    tvOkKo.setText(getString(R.string.completed));
                }
            }
        }
    }
}
