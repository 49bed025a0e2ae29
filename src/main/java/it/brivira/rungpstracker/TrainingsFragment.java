/*
 * Shows one of three training screens chosen by the section_number argument: user-defined sessions
 * (1), training plans (2), or fixed included workouts (any other value). Sections 1 and 2 each
 * fill a ListView through a SimpleCursorAdapter and a CursorLoader whose id is the section number;
 * the loader callbacks pick the adapter by re-reading the arguments. A positive read_only_details
 * value turns the lists into pickers that return results to the host activity and can offer a "no
 * training" choice. Included workouts launch an activity with a numeric workout id.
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
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Showa l'elenco degli allenamenti configurati
 */
public class TrainingsFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = "it.brivira.rungpstracker.n";

    /**
     * Id of the loader built by onCreateLoader, or -1 when none is recorded. onDestroy destroys
     * the loader only when this is non-negative.
     */
    private int loaderId;

    /**
     * The host activity, cast to the callback interface in onAttach and cleared in onDetach. The
     * interface has no methods, so the cast only checks the host's type.
     */
    private OnTrainingsFragmentInteractionListener listener;

    /**
     * Only the current section's adapter is created; the other stays null, and the loader
     * callbacks check for that before swapping.
     */
    private SimpleCursorAdapter trainingsAdapter = null;
    private SimpleCursorAdapter sessionsAdapter = null;
    private ListView plansList;
    private ListView sessionsList;

    /**
     * Both projections include _id because CursorAdapter needs it for item ids; name is the only
     * column bound to the rows.
     */
    private final String[] planColumns = new String[]{
            "_id",
            "name",
    };
    private final String[] sessionColumns = new String[]{
            "_id",
            "name",
    };
    /**
     * Limits the session list to rows whose user_defined column is 1; the plan query uses no
     * filter.
     */
    private final String sessionSelection = "user_defined=1";

    public interface OnTrainingsFragmentInteractionListener {
    }

    public TrainingsFragment() {
        loaderId = -1;
    }

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static TrainingsFragment newInstance(int sectionNumber, int readOnlyMode) {
        // Both values go into the arguments, which survive fragment recreation. The same bundle is
        // later handed to the loader, which reads section_number from it.
        TrainingsFragment fragment = new TrainingsFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        args.putInt("read_only_details", readOnlyMode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset on each creation, so a restored instance starts with no recorded loader.
        loaderId = -1;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = null;
        Bundle bundle = getArguments();
        // Without arguments, the defaults are section 1 and editable mode 0.
        int sectionNumber = 1;
        if (bundle != null && bundle.containsKey("section_number")) {
            sectionNumber = bundle.getInt("section_number", 1);
        }
        int readOnlyMode = 0;
        if (bundle != null && bundle.containsKey("read_only_details")) {
            readOnlyMode = bundle.getInt("read_only_details", 0);
        }


        if (sectionNumber == 1) {
            v = inflater.inflate(R.layout.fragment_training_sessions,
                    container, false);
            // Created without a cursor; rows appear once onLoadFinished swaps in the loaded one.
            // Only the name column is bound, to the platform's single-line text row.
            sessionsAdapter = new SimpleCursorAdapter(getActivity(),
                    android.R.layout.simple_list_item_1, null,
                    new String[] {"name" },
                    new int[]{android.R.id.text1}, 0);
            sessionsList = (ListView) v.findViewById(R.id.listview);
            sessionsList.setAdapter(sessionsAdapter);
            // Copied into a final local so the anonymous listener can capture it.
            final int readOnly = readOnlyMode;
            sessionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1,
                                        int position, long id) {
                    Log.d(TAG, "training session click, id: " + id);
                    Intent intent = new Intent(getActivity(),
                            TrainingSessionActivity.class);
                    intent.putExtra("ElementId", id);
                    // In read-only mode, the detail activity is started through the host activity
                    // with request code 1005. The result therefore arrives in the activity's
                    // onActivityResult, not in this fragment.
                    if (readOnly > 0) {
                        intent.putExtra("ReadOnlyMode", readOnly);
                        getActivity().startActivityForResult(intent,
                                1005);
                    } else {
                        // Editable mode opens the detail without asking for a result.
                        startActivity(intent);
                    }
                }
            });
            TextView textViewInfo = (TextView) v.findViewById(R.id.textViewInfoSelectTraining);
            Button buttonAdd = (Button) v.findViewById(R.id.button_add_training_session);
            TextView textView = (TextView) v.findViewById(R.id.textViewNoTraining);
            View viewNoTraining = v.findViewById(R.id.view_no_training);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "no training session click");
                    // Passes -1 and null to the training plan manager, with true for the session
                    // list (the plan list passes false), then closes the host activity.
                    AppState.getInstance()
                            .getTrainingPlanManager()
                            .setSelectedTraining(-1L, null, true, getActivity());
                    getActivity().finish();
                }
            });
            // Mode 0 is editable: the add button shows and the hints are hidden. Mode 1 shows the
            // select hint without the no-training option. Any other positive mode shows the choose
            // hint together with the no-training option.
            if (readOnlyMode > 0) {
                buttonAdd.setVisibility(View.GONE);
                if (readOnlyMode == 1) {
                    textViewInfo.setText(R.string.select_training_info);
                    textView.setVisibility(View.GONE);
                    viewNoTraining.setVisibility(View.GONE);
                } else {
                    textViewInfo.setText(R.string.choose_training_info);
                    textView.setVisibility(View.VISIBLE);
                    viewNoTraining.setVisibility(View.VISIBLE);
                }
                textViewInfo.setVisibility(View.VISIBLE);


            } else {
                buttonAdd.setVisibility(View.VISIBLE);
                textViewInfo.setVisibility(View.GONE);
                textView.setVisibility(View.GONE);
                viewNoTraining.setVisibility(View.GONE);
            }

            // Starts the session activity without an ElementId extra, unlike the item click.
            buttonAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(),
                            TrainingSessionActivity.class);
                    startActivity(intent);
                }
            });
        } else if (sectionNumber == 2) {
            // schemi
            v = inflater.inflate(R.layout.fragment_training_plans,
                    container, false);
            // Same setup as the session list: starts without a cursor and binds only the name
            // column.
            trainingsAdapter = new SimpleCursorAdapter(getActivity(),
                    android.R.layout.simple_list_item_1, null,
                    new String[] {"name" },
                    new int[]{android.R.id.text1}, 0);
            plansList = (ListView) v.findViewById(R.id.listview);
            plansList.setAdapter(trainingsAdapter);
            final int readOnly = readOnlyMode;
            plansList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1,
                                        int position, long id) {
                    Log.d(TAG, "training plan click, id: " + id);
                    Intent intent = new Intent(getActivity(),
                            TrainingPlansActivity.class);
                    intent.putExtra("ElementId", id);
                    // Same read-only pattern as sessions, but with request code 1007, so the host
                    // can tell the two kinds of result apart.
                    if (readOnly > 0) {
                        intent.putExtra("ReadOnlyMode", readOnly);
                        getActivity().startActivityForResult(intent,
                                1007);
                    } else {
                        startActivity(intent);
                    }
                }
            });
            TextView textViewInfo = (TextView) v.findViewById(R.id.textViewInfoSelectTrainingPlan);
            Button buttonAdd = (Button) v.findViewById(R.id.button_add_training_plan);
            TextView textView = (TextView) v.findViewById(R.id.textViewNoTraining);
            View viewNoTraining = v.findViewById(R.id.view_no_training);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "no training plan click");
                    // Same as the session option, except false is passed to mark the plan list.
                    AppState.getInstance()
                            .getTrainingPlanManager()
                            .setSelectedTraining(-1L, null, false, getActivity());
                    getActivity().finish();
                }
            });
            // Unlike sessions, every positive mode shows both the hint and the no-training option
            // here; modes 1 and 2 are not told apart.
            if (readOnlyMode > 0) {
                textViewInfo.setVisibility(View.VISIBLE);
                buttonAdd.setVisibility(View.GONE);
                textView.setVisibility(View.VISIBLE);
                viewNoTraining.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.GONE);
                viewNoTraining.setVisibility(View.GONE);
                textViewInfo.setVisibility(View.GONE);
                buttonAdd.setVisibility(View.VISIBLE);
            }
            buttonAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(),
                            TrainingPlansActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            // included
            v = inflater.inflate(R.layout.fragment_trainings_included,
                    container, false);
            // Each of the seven buttons opens AppWorkoutsActivity with its own WorkoutId, 1
            // through 7. This section uses no loader.
            Button buttonAddBeginner1 = (Button) v.findViewById(R.id.button_add_beginner1);
            Button buttonAddBeginner2 = (Button) v.findViewById(R.id.button_add_beginner2);
            Button buttonAddBeginner3 = (Button) v.findViewById(R.id.button_add_beginner3);
            Button buttonAddBeginner4 = (Button) v.findViewById(R.id.button_add_beginner4);
            Button buttonAddBeginner5 = (Button) v.findViewById(R.id.button_add_beginner5);
            Button buttonAddBeginner6 = (Button) v.findViewById(R.id.button_add_beginner6);
            Button buttonAddBeginner7 = (Button) v.findViewById(R.id.button_add_beginner7);

            buttonAddBeginner1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(),
                            AppWorkoutsActivity.class);
                    intent.putExtra("WorkoutId", 1);
                    startActivity(intent);
                }
            });
            buttonAddBeginner2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(),
                            AppWorkoutsActivity.class);
                    intent.putExtra("WorkoutId", 2);
                    startActivity(intent);
                }
            });
            buttonAddBeginner3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(),
                            AppWorkoutsActivity.class);
                    intent.putExtra("WorkoutId", 3);
                    startActivity(intent);
                }
            });
            buttonAddBeginner4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(),
                            AppWorkoutsActivity.class);
                    intent.putExtra("WorkoutId", 4);
                    startActivity(intent);
                }
            });
            buttonAddBeginner5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(),
                            AppWorkoutsActivity.class);
                    intent.putExtra("WorkoutId", 5);
                    startActivity(intent);
                }
            });
            buttonAddBeginner6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(),
                            AppWorkoutsActivity.class);
                    intent.putExtra("WorkoutId", 6);
                    startActivity(intent);
                }
            });
            buttonAddBeginner7.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(),
                            AppWorkoutsActivity.class);
                    intent.putExtra("WorkoutId", 7);
                    startActivity(intent);
                }
            });
        }

        // Cleared before initLoader, and onCreateLoader sets it again only when a new loader is
        // built. If initLoader reuses an existing loader with this id, onCreateLoader is not
        // called and the field stays -1.
        loaderId = -1;
        // The loader id equals the section number, so sections 1 and 2 use separate loaders.
        // Section 3 or higher gets none.
        if (sectionNumber <= 2) {
            getLoaderManager().initLoader(sectionNumber, bundle, this);
        }
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "on destroy");
        // Skipped when no loader id is recorded; any failure while destroying is only logged.
        if (loaderId >= 0) {
            try {
                Log.d(TAG, "destroy cursor loader id: " + loaderId);
                getLoaderManager().destroyLoader(loaderId);
            } catch (Exception ex) {
                Log.w(TAG, "eccezione destroy loader: " + ex.getMessage());
            }
        }
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Recorded for onDestroy.
        loaderId = id;
        int sectionNumber = 1;
        // The section is read from the bundle passed to initLoader, which is the fragment's
        // arguments.
        if (bundle != null && bundle.containsKey(("section_number"))) {
            sectionNumber = bundle.getInt("section_number", 1);
        }
        Log.d(TAG, "creo loader per section number: " + sectionNumber +
                " adapter trainings: " + trainingsAdapter +
                " adapter sessions: " + sessionsAdapter +
                " id: " + id);
        if (sectionNumber == 1) {
            // Sessions use the user_defined filter. Neither query sorts, and both use the
            // application context so the loader holds no activity reference.
            return new CursorLoader(getActivity().getApplicationContext(),
                    RunGpsContentProvider.TRAINING_SESSIONS_URI, sessionColumns,
                    sessionSelection, null, null);

        } else if (sectionNumber == 2) {
            return new CursorLoader(getActivity().getApplicationContext(),
                    RunGpsContentProvider.TRAININGS_URI, planColumns,
                    null, null, null);

        }
        // Only reached for a section without a list; onCreateView starts no loader for sections
        // above 2.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Bundle bundle = getArguments();
        int sectionNumber = 1;
        if (bundle != null && bundle.containsKey("section_number")) {
            sectionNumber = bundle.getInt("section_number", 1);
        }
        int loaderId = loader.getId();
        Log.d(TAG, "loader finished per section number: " + sectionNumber +
                " adapter trainings: " + trainingsAdapter +
                " adapter sessions: " + sessionsAdapter +
                " loaderId: " + loaderId);
        // The adapter is chosen from the arguments, not from loader.getId(), which is only logged.
        // The two agree because the loader id is the section number.
        if (sectionNumber == 1) {
            // Null only if this section's list view was never created, in which case the cursor is
            // not shown.
            if (sessionsAdapter != null) {
                sessionsAdapter.swapCursor(cursor);
            } else {
                Log.w(TAG, "adapter training sessions null!");
            }
        } else if (sectionNumber == 2) {
            if (trainingsAdapter != null) {
                trainingsAdapter.swapCursor(cursor);
            } else {
                Log.w(TAG, "adapter trainings null!");
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Bundle bundle = getArguments();
        int sectionNumber = 1;
        if (bundle != null && bundle.containsKey("section_number")) {
            sectionNumber = bundle.getInt("section_number", 1);
        }
        int loaderId = loader.getId();
        Log.d(TAG, "loader reset per section number: " + sectionNumber +
                " adapter trainings: " + trainingsAdapter +
                " adapter sessions: " + sessionsAdapter +
                " loaderId: " + loaderId);
        // Detaches the cursor from the section's adapter before the loader closes it, so the list
        // never reads a closed cursor.
        if (sectionNumber == 1) {
            if (sessionsAdapter != null) {
                sessionsAdapter.swapCursor(null);
            } else {
                Log.w(TAG, "adapter training sessions null!");
            }
        } else if (sectionNumber == 2) {
            if (trainingsAdapter != null) {
                trainingsAdapter.swapCursor(null);
            } else {
                Log.w(TAG, "adapter trainings null!");
            }
        }
    }

    /**
     * Verifica l'interfaccia di callback
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Fails at once with a message naming the host when the host does not implement the
            // interface.
            listener = (OnTrainingsFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnTrainingsFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so the detached fragment does not keep the activity.
        listener = null;
    }
}
