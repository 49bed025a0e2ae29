package it.brivira.rungpstracker;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import it.brivira.rungpstracker.adapter.ItemSwipeCallback;
import it.brivira.rungpstracker.adapter.TrainingSessionAdapter;
import it.brivira.rungpstracker.model2.TrainingDetails;
import it.brivira.rungpstracker.model2.TrainingInterval;
import it.brivira.rungpstracker.model2.TrainingSession;
import it.brivira.rungpstracker.utils.AppUtils;

import org.json.JSONObject;

/**
 * Screen to view, edit, select or activate one training session. Opened with an ElementId it loads
 * that session from the content provider. Opened with only Details it edits an unsaved copy.
 * ReadOnlyMode and challenge_mode change what the buttons and menu allow.
 */
public class TrainingSessionActivity extends BaseRunGpsActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private final static String TAG = TrainingSessionActivity.class.getCanonicalName();
    private long trainingId;
    private SessionChangeReceiver receiver;
    private TrainingSessionAdapter adapter;
    private RecyclerView recyclerView;

    /**
     * Next objId to give a new or copied interval. It must stay above every id already in the
     * session, because updateInterval matches intervals by objId. It is raised in onLoadFinished
     * and saved across recreation.
     */
    private int objId = 1; //usato per identificare uniformemente gli elementi intervallo
    private ItemTouchHelper itemTouchHelper;
    private int readOnlyMode = 0;
    private int challengeMode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_training_session);

        configureAds();

        recyclerView = (RecyclerView) findViewById(R.id.recyclerLayout);
        TextView txtLoading = (TextView) findViewById(R.id.textViewLoading);
        trainingId = -1;
        readOnlyMode = 0;
        TrainingDetails trainingDetails;

        Intent intent = getIntent();
        Bundle extras = null;
        if (intent != null) {
            extras = intent.getExtras();
        } else {
            Log.w(TAG, "intent null, impossibile ottenere extra");
        }

        if (extras != null && extras.containsKey("ReadOnlyMode")) {
            readOnlyMode = extras.getInt("ReadOnlyMode", 0);
        }

        if (extras != null && extras.containsKey("ElementId")) {
            txtLoading.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            trainingId = extras.getLong("ElementId");
            Log.d(TAG, "training id da visualizzare: " + trainingId);

            // A missing or non-positive id cannot be loaded, so the screen closes instead of
            // showing an empty session.
            if (trainingId <= 0) {
                Log.w(TAG, "sessione di allenamento da caricare non valida: " + trainingId);
                finish();
                return;
            }

            // The load runs only on first creation. After recreation the edited session comes back
            // from the saved state, and reloading would overwrite unsaved edits with the stored
            // row.
            if (savedInstanceState == null) {
                //se stato salvato non è nullo, training session recuperate da saved instance state
                getSupportLoaderManager().initLoader(1, null, this);
            } else {
                txtLoading.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        } else {
            txtLoading.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }

        if (extras != null && extras.containsKey("Details")) {
            String coded = extras.getString("Details");
            trainingDetails = new TrainingDetails(coded);
            for(TrainingInterval interval : trainingDetails.getIntervals()) {
                if(interval.getObjId() >= objId) {
                    objId = interval.getObjId() + 1;
                }
            }
        } else {
            trainingDetails = null;
        }

        if (extras != null && extras.containsKey("challenge_mode")) {
            challengeMode = extras.getInt("challenge_mode", 0);
        }

        String initialName = "";
        String initialError = null;
        // Saved state takes priority over the extras. trainingId, name, details and modes all come
        // from the session JSON saved in onSaveInstanceState, replacing any Details extra.
        if (savedInstanceState != null) {
            objId = savedInstanceState.getInt("ObjId");
            readOnlyMode = savedInstanceState.getInt("ReadOnlyMode");
            challengeMode = savedInstanceState.getInt("challenge_mode");
            initialError = savedInstanceState.getString("EdtNameError");
            TrainingSession savedSession = new TrainingSession(savedInstanceState.getString("PeriodName")); //da training session estraggo il dettaglio
            trainingId = savedSession.getElementId();
            initialName= savedSession.getPeriodName();
            trainingDetails = savedSession.getDetails();
            Log.d(TAG, "valori ripristinati da saved instance state, objId: " + objId + " isTrainingSelect: " + readOnlyMode +
                " isChallenge: " + challengeMode + " trainingId: " + trainingId + " trainingName: " + initialName);
        }

        adapter = new TrainingSessionAdapter(initialName, initialError, readOnlyMode, challengeMode, trainingDetails, trainingId,
                settings.getTrainingPlanManager().getActivePlanSessionIds(), this);

        ItemTouchHelper.Callback callback = new ItemSwipeCallback(adapter);
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        adapter.setListener(new TrainingSessionAdapter.Listener() {
            @Override
            public void onAddIntervalClick() {
                Log.d(TAG, "on add training interval click");
                Intent intent = new Intent(TrainingSessionActivity.this, ManageTrainingIntervalActivity.class);
                startActivityForResult(intent, 1002);
            }

            @Override
            public void onSelectSessionClick() {
                Log.d(TAG, "select training click");
                TrainingSession session = adapter.createSession();
                // In challenge mode the session is activated through TaskIntentService instead of
                // being returned. The result comes back as a NotifyActivateChallenge broadcast,
                // which SessionChangeReceiver handles.
                if(challengeMode > 0) {
                    //controllo se per caso precedente training plan selezionato
                    JSONObject previous = settings.getTrainingPlanManager().getSelectedTrainingPlan();
                    boolean notify = false;
                    if(previous != null) {
                        //controllo se ha sessioni eseguite, altrimenti no problem
                        int executed = AppUtils.getExecutedSessionCount(getApplicationContext(), previous);
                        // The user is asked first only when the previous plan already has executed
                        // sessions. On confirm, ChangeTrainingConfirmDialog starts the activation
                        // itself, so it must not also start here.
                        if(executed > 0) {
                            Log.d(TAG, "precedente training plan selezionato, notifico utente");
                            notify = true;
                            //mostro popup notifica
                            AppUtils.showDialogSafely(new ChangeTrainingConfirmDialog(), getString(R.string.confirmation_required),
                                    TrainingSessionActivity.this);
                        } else {
                            Log.d(TAG, "training plan precedente non ha sessioni attive: " + executed);
                        }
                    }

                    if(!notify) {
                        //se precedente training plan non selezionato posso attivare direttamente
                        TaskIntentService.startActivateChallenge(getApplicationContext(), session);
                    }
                } else {
                    //se modo training "manuale" ritorno direttamente
                    Intent retIntent = new Intent();
                    // Uses the same PeriodName key as the challenge branch in
                    // SessionChangeReceiver, so the caller reads one result format.
                    retIntent.putExtra("PeriodName", session.toJsonString());
                    setResult(Activity.RESULT_OK, retIntent);
                    finish();
                }
            }

            @Override
            public void onSaveClick() {
                Log.d(TAG, "save clicked");
                TrainingSession session = adapter.createSession();
                // Checks run in this order and stop at the first failure: name, at least one
                // interval, numeric custom laps, valid undefined laps.
                if(TextUtils.isEmpty(session.getPeriodName())) {
                    adapter.setNameError(getString(R.string.mandatory_field));
                } else {
                    //ok nome non nullo, continuo controlli
                    if(session.getDetails().getIntervals().size() == 0) {
                        AppUtils.showToast(TrainingSessionActivity.this, getString(R.string.saving_training_session_error),
                                Toast.LENGTH_LONG);
                        return;
                    }

                    if(!session.getDetails().hasValidCustomLaps()) {
                        //errore intervallo con lap custom non numerici
                        AppUtils.showToast(getApplicationContext(), getString(R.string.invalid_custom_lap_training_session),
                                Toast.LENGTH_LONG);
                        return;
                    }

                    if(!session.getDetails().areUndefinedLapsValid()) {
                        //errore intervallo con lap non definiti
                        AppUtils.showToast(getApplicationContext(), getString(R.string.invalid_undefined_lap_training_session),
                                Toast.LENGTH_LONG);
                        return;
                    }

                    //modifica effettiva
                    TaskIntentService.startModifyTrainingSession(getApplicationContext(), session, false);
                }
            }

            @Override
            public void onDeleteClick() {
                Log.d(TAG, "delete clicked");
                AppUtils.showDialogSafely(new DeleteSessionDialog(), "dialog_delete_training_session",
                        TrainingSessionActivity.this);
            }

            @Override
            public void onIntervalClick(View view) {
                Log.d(TAG, "onItem click");
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
                if(holder != null && holder instanceof TrainingSessionAdapter.IntervalViewHolder) {
                    // Adapter positions are one ahead of session interval indexes. For example,
                    // adapter position 3 is interval index 2.
                    int position = holder.getAdapterPosition() - 1;
                    TrainingInterval interval = adapter.getSession().getInterval(position);
                    if(interval != null) {
                        Log.d(TAG, "training interval trovato, id: " + interval.getObjId());
                        //devo aprire la nuova activity di modifica, se non ci sono inizializzare valori
                        //metto valore correnti dentro intent
                        Intent intent = new Intent(TrainingSessionActivity.this, ManageTrainingIntervalActivity.class);
                        intent.putExtra("Interval", interval.toJsonString());
                        startActivityForResult(intent, 1003);
                    } else {
                        Log.w(TAG, "impossibile trovare training interval at index: " + position);
                    }
                }
            }

            @Override
            public void onCopyIntervalClick(int position) {
                Log.d(TAG, "onItem copy, position: " + position);
                int index = position - 1;
                TrainingInterval interval = adapter.getSession().getInterval(index);
                if(interval != null) {
                    Log.d(TAG, "training interval da copiare trovato, real position: " + index + " obj id: " + objId);
                    //alla copia del training interval assegno un nuovo obj id e metto subito in riga successiva
                    TrainingInterval newInterval = new TrainingInterval(interval.toJsonString());
                    // The copy gets a fresh objId. Otherwise a later edit of either row would also
                    // match the other in updateInterval.
                    newInterval.setObjId(objId);
                    objId = objId + 1;
                    // The copy is inserted at the clicked adapter position. That is one past the
                    // original's index, so it lands right after it.
                    adapter.addIntervalAt(newInterval, position);
                } else {
                    Log.w(TAG, "impossibile trovare training interval da copiare, index: " + index);
                }
            }
        });

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void onResume() {
        Log.d(TAG, "on resume");
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("it.brivira.rungpstracker.NotifyActivateChallenge");
        filter.addAction("it.brivira.rungpstracker.NotifyUpdateTrainingSession");
        receiver = new SessionChangeReceiver();
        // The receiver is live only between onResume and onPause. Save or activation results
        // broadcast while the screen is paused are not received.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "on pause");
        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }
        receiver = null;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "on destroy");
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        //salvo i valori dei dettagli della sessione
        Log.d(TAG, "salvo instance state");
        outState.putInt("ObjId", objId);
        outState.putInt("ReadOnlyMode", readOnlyMode);
        outState.putInt("challenge_mode", challengeMode);
        outState.putString("EdtNameError", adapter.getNameError());
        //salvo sessione invece di dettaglio corrente
        outState.putString("PeriodName", adapter.createSession().toJsonString());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 1002 adds a new interval and 1003 replaces an edited one. A null data intent or
        // unparsable JSON is logged and the list is left unchanged.
        if (requestCode == 1002) {
            //gestione aggiunta training interval
            if (resultCode == RESULT_OK) {
                //ok, aggiungo training interval
                Log.d(TAG, "result ok per add interval");
                try {
                    String jsonInv = data.getStringExtra("Interval");
                    TrainingInterval intv = new TrainingInterval(jsonInv);
                    // The new interval takes the next objId and the counter moves on, so ids stay
                    // unique within the session.
                    intv.setObjId(objId);
                    objId = objId + 1;
                    adapter.addInterval(intv);
                } catch(Exception e) {
                    Log.w(TAG, "eccezione get interval: " + e.getMessage());
                }
            } else {
                Log.d(TAG, "result canceled per add interval");
            }
        } else if(requestCode == 1003) {
            if (resultCode == RESULT_OK) {
                //ok, aggiorno training details
                try {
                    String jsonInv = data.getStringExtra("Interval");
                    // The edited interval keeps the objId it had when sent in the Interval extra.
                    // That id is how updateInterval finds the row to replace.
                    TrainingInterval intv = new TrainingInterval(jsonInv);
                    Log.d(TAG, "aggiorno training interval modificato, id: " + intv.getObjId());
                    adapter.updateInterval(intv);
                } catch(Exception e) {
                    Log.w(TAG, "eccezione get interval: " + e.getMessage());
                }
            } else {
                Log.d(TAG, "result canceled per update interval");
            }
        }
    }


    /**
     * Returns the current trainingId. DeleteSessionDialog uses it to build its delete selection.
     */
    private long getTrainingId() {
        return trainingId;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        Log.d(TAG, "creo loader id: " + id);
        String[] projection = {
                "_id",
                "name",
                "user_defined",
                "details"
        };

        Uri uri;
        // The single row for trainingId. Column order in projection defines the indexes read in
        // onLoadFinished: 0 is _id, 1 is name, 3 is details.
        uri = Uri.parse("content://it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider/training_sessions/" + trainingId);
        return new CursorLoader(
                getApplicationContext(),   // Application context
                uri,        // Table to query
                projection,     // Projection to return
                null,            // No selection clause
                null,            // No selection arguments
                null             // Default sort order
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int loaderId = loader.getId();
        Log.d(TAG, "loader finished, id: " + loaderId);
        RecyclerView rv = (RecyclerView) findViewById(R.id.recyclerLayout);
        TextView tv = (TextView) findViewById(R.id.textViewLoading);

        try {
            // An empty cursor means the session no longer exists, so the screen closes. A parse
            // failure closes it too.
            if (data != null && data.moveToFirst()) {
                trainingId = data.getLong(0);
                String elementName = data.getString(1);
                String coded = data.getString(3);
                TrainingDetails details = new TrainingDetails(coded);
                //update objId map in base agli oggetti corrent
                for(TrainingInterval interval : details.getIntervals()) {
                    // Moves objId past the highest loaded id. For example, ids 1, 4 and 2 leave
                    // objId at 5.
                    if(interval.getObjId() >= objId) {
                        objId = interval.getObjId() + 1;
                    }
                }

                tv.setVisibility(View.GONE);
                rv.setVisibility(View.VISIBLE);
                adapter.updateSession(details, elementName);
            } else {
                //training details non esistenti, chiudo la activity
                Log.w(TAG, "nessun risultato trovato, chiudo activity!");
                finish();
            }
        } catch (Exception ex) {
            Log.w(TAG, "eccezione gestione risultati loader: " + ex.getMessage());
            finish();
        } finally {
            getSupportLoaderManager().destroyLoader(1);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.d(TAG, "loader reset! id: " + loader.getId());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_training_sessions, menu);

        MenuItem item = menu.findItem(R.id.action_copy);
        if (item != null) {
            // Copy is offered only for an editable, already stored session outside challenge mode.
            // onOptionsItemSelected repeats the same test.
            if (readOnlyMode == 0 && trainingId > 0 && challengeMode == 0) {
                item.setVisible(true);
            } else {
                item.setVisible(false);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_copy) {

            if (readOnlyMode == 0 && trainingId > 0 && challengeMode == 0) {
                Log.d(TAG, "copy item click");
                try {
                    TrainingDetails details = adapter.getSession();
                    // The new instance gets only Details and no ElementId. It therefore starts
                    // with trainingId -1 and saves as a new session. This screen closes so the
                    // copy replaces it.
                    Intent intent = new Intent(TrainingSessionActivity.this, TrainingSessionActivity.class);
                    intent.putExtra("Details", details.toJsonString());
                    startActivity(intent);
                    finish();
                } catch(Exception e) {
                    Log.w(TAG, "impossibile copiare sessione di allenamento: " + e.getMessage());
                }
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * The host must be a TrainingSessionActivity, because the confirm handler casts getActivity()
     * to read the id.
     */
    public static class DeleteSessionDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.confirmation_required);
            builder.setMessage(R.string.training_session_delete_confirmation);

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    ContentResolver cr = getActivity().getContentResolver();
                    int deleted = cr.delete(RunGpsContentProvider.TRAINING_SESSIONS_URI,
                            "_id=" + ((TrainingSessionActivity) getActivity()).getTrainingId(),
                            null);

                    // The screen closes only if at least one row was removed. Otherwise it stays
                    // open with an error toast.
                    if (deleted > 0) {
                        AppUtils.showToast(getActivity(), getString(R.string.delete_training_session_ok), Toast.LENGTH_SHORT);
                        getActivity().finish();
                    } else {
                        AppUtils.showToast(getActivity(), getString(R.string.generic_delete_error), Toast.LENGTH_LONG);
                    }
                }
            });

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //distruggo solamente la finestra dialog senza altre operazioni
                    try {
                        getDialog().cancel();
                    } catch (Exception ex) {
                        Log.w(TAG, "errore chiusura dialog cancellazione: " + ex.getMessage());
                    }
                }
            });

            return builder.create();
        }

    }//classe DeleteSessionDialog

    /**
     * Shown only when switching away from a plan with executed sessions. Confirming starts the
     * activation that onSelectSessionClick skipped.
     */
    public static class ChangeTrainingConfirmDialog extends DialogFragment {
        @Override
    	public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.confirmation_required);
            builder.setMessage(R.string.change_training_warning);

            builder.setPositiveButton(R.string.confirm_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Sends the session as currently edited in the adapter, not the stored
                        // one. The host must be a TrainingSessionActivity.
                        TrainingSession currSession = ((TrainingSessionActivity) getActivity()).adapter.createSession();
                        TaskIntentService.startActivateChallenge(getActivity(), currSession);
                        dialog.dismiss();
                    } catch (Exception ex) {
                        Log.w(TAG, "eccezione dismiss dialog change training " + ex.getMessage());
                    }
                }
            });

            builder.setNegativeButton(R.string.confirm_ko, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //distruggo solamente la finestra dialog senza altre operazioni
                    try {
                        dialog.dismiss();
                    } catch (Exception ex) {
                        Log.w(TAG, "eccezione dismiss dialog change training " + ex.getMessage());
                    }
                }
            });

            return builder.create();
    	}
    }//classe ChangeTrainingConfirmDialog


    private class SessionChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if(action.equals("it.brivira.rungpstracker.NotifyActivateChallenge")) {
                boolean activateResult = intent.getBooleanExtra("Result", false);
                long trainingId = intent.getLongExtra("Id", -1);
                Log.d(TAG, "ricevuto risultato attivazione sfifa, result: " + activateResult + " trainingId: " + trainingId);
                if(activateResult) {
                    TrainingSession sess = adapter.createSession();
                    //controllo se è una sfida, altrimenti ignoro
                    String trainingName = sess.getPeriodName();
                    // A successful activation is returned only when the session name equals the
                    // challenge string. The id sent in the broadcast is stored on the session
                    // before it goes back to the caller.
                    if(trainingName != null && trainingName.equals(getString(R.string.challenge))) {
                        //setto training id e ritorno
                        sess.setElementId(trainingId);
                        Intent retIntent = new Intent();
                        retIntent.putExtra("PeriodName", sess.toJsonString());
                        TrainingSessionActivity.this.setResult(Activity.RESULT_OK, retIntent);
                        finish();
                    } else {
                        Log.w(TAG, "ignoro esito attivazione sfida, trainingName non corrisponde: " + trainingName);
                    }
                } else {
                    AppUtils.showToast(context, getString(R.string.activate_challenge_error), Toast.LENGTH_LONG);
                }
            } else if(action.equals("it.brivira.rungpstracker.NotifyUpdateTrainingSession")) {
                int updateResult = intent.getIntExtra("Result", 0);
                boolean isDeletion = intent.getBooleanExtra("IsDeleted", false);
                long sessionId = intent.getLongExtra("Id", -1);
                Log.d(TAG, "completata modifica training session, result: " + updateResult + " is deletion? " + isDeletion +
                    " trainingSessionId: " + sessionId);

                //se aggiornamento non è per sessione corrente ignoro notifica!
                if(sessionId == trainingId) {

                    //controllo sessione aggiornato e notifico all'utente
                    if (isDeletion) {
                        //gestione caso cancellazione avvenuta
                        if (updateResult > 0) {
                            AppUtils.showToast(context, getString(R.string.delete_training_session_ok), Toast.LENGTH_SHORT);
                            //chiudo schermata corrente in quanto cancellato
                            finish();
                        } else {
                            AppUtils.showToast(context, getString(R.string.generic_delete_error), Toast.LENGTH_LONG);
                        }
                    } else {
                        if (updateResult > 0) {
                            // Result codes: 2 means a new session was inserted, any other positive
                            // value means an update. -1 means duplicate name, and any other value
                            // of 0 or below means a generic failure.
                            if(updateResult == 2) {
                                //inserimento nuova sessione
                                AppUtils.showToast(context, getString(R.string.saving_training_session_ok), Toast.LENGTH_SHORT);
                            } else {
                                //aggiornamento quello di default
                                AppUtils.showToast(context, getString(R.string.update_training_session_ok), Toast.LENGTH_SHORT);
                            }
                            //chiudo activity attuale in quanto aggiornato
                            finish();
                        } else {
                            if(updateResult == -1) {
                                adapter.setNameError(getString(R.string.duplicate_name_error));
                                AppUtils.showToast(TrainingSessionActivity.this, getString(R.string.duplicate_training_session_error),
                                        Toast.LENGTH_LONG);
                            } else {
                                // Clears a duplicate-name error left by an earlier attempt, since
                                // this failure is not about the name.
                                adapter.setNameError(null);
                                AppUtils.showToast(context, getString(R.string.generic_insert_update_error), Toast.LENGTH_LONG);
                            }
                        }
                    }
                } else {
                    Log.w(TAG, "ignoro modifica training session diversa da quello attuale: " + sessionId + " " + trainingId);
                }
            }
        }//onReceive
    }//classe SessionChangeReceiver
}
