/*
 * Shows one training plan as a list whose first row is a header and whose other rows are its
 * periods, and lets the user edit, save, delete or copy it, or pick it and hand it back to the
 * caller. The plan comes from one of three places: a JSON copy in the launching intent, the
 * content provider through a loader when an id is given, or saved state after recreation. From
 * then on the adapter holds the plan, and every edit goes through adapter.getPlan(). Periods are
 * created or edited in ManageTrainingPeriodActivity and come back as JSON through
 * onActivityResult. Saving is passed to TaskIntentService, and its outcome arrives as a local
 * broadcast that is only received between onResume and onPause.
 */
package it.brivira.rungpstracker;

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
import android.widget.Toast;

import it.brivira.rungpstracker.adapter.PeriodSwipeCallback;
import it.brivira.rungpstracker.adapter.TrainingPlanAdapter;
import it.brivira.rungpstracker.model2.AppPreferences;
import it.brivira.rungpstracker.model3.TrainingPeriod;
import it.brivira.rungpstracker.model3.TrainingPlan;
import it.brivira.rungpstracker.utils.AppUtils;

/**
 * Activity di visualizzazione, editing e salvataggio dei piani di allenamento
 */
public class TrainingPlansActivity extends BaseRunGpsActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = TrainingPlansActivity.class.getName();

    /**
     * Created again on each onResume and set to null in onPause, so it is non-null only while the
     * activity is in the foreground.
     */
    private PlanUpdateReceiver updateReceiver;

    private TrainingPlanAdapter adapter;

    private long elementId;             // indica id del plan da caricare (0 se nuovo plan)
    /**
     * Taken from the "ReadOnlyMode" extra or from saved state. updateTitle treats any value above
     * zero as select mode, while the copy menu requires exactly zero.
     */
    private int selectMode = 0;         // se diverso da 0 indica la modalità di selezione del piano

    private RecyclerView recyclerView;
    /**
     * Attaches the swipe callback that wraps the adapter to the list, so swipes act on the rows of
     * the adapter's plan.
     */
    private ItemTouchHelper itemTouchHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_training_plans);
        configureAds();

        // cerco di ottenere extra esterni
        Intent intent = getIntent();
        // Stays null when there is no intent, and every later extras check tests for that.
        Bundle extras = null;
        if (intent != null) {
            extras = intent.getExtras();
        } else { Log.w(TAG, "intent null, impossibile ottenere extra"); }

        // check della modalità di selezione del piano
        if (extras != null && extras.containsKey("ReadOnlyMode")) {
            // sono in modalità select
            selectMode = extras.getInt("ReadOnlyMode", 0);
            Log.d(TAG, "select plan impostato a: "+selectMode);
        }

        // ottengo id del training (se presente sono attesi i dati dal db)
        TrainingPlan model = new TrainingPlan();
        if (extras != null && extras.containsKey("ElementId")) {
            elementId = extras.getLong("ElementId");
            Log.d(TAG, "training plan id da visualizzare: "+elementId);

            // A zero or negative id ends the activity at once, and the return keeps the views from
            // being built for it.
            if (elementId <= 0) {
                Log.w(TAG, "elementId non valido: "+elementId);
                finish();
                return;
            }
            else {
                // elementId valido, confermo id e se sono in prima generazione avvio query
                if (savedInstanceState == null) {
                    // Until the loader delivers, the adapter shows this empty placeholder plan
                    // carrying only the id. If a "name" extra is also present, the JSON copy below
                    // replaces this model.
                    model.setId(elementId);
                    // Loader id 1 is the only id that onCreateLoader and onTrainingPlanLoaded
                    // handle.
                    getSupportLoaderManager().initLoader(1, null, this);
                } else {
                    // On recreation the plan comes from the saved JSON instead. The loader was
                    // already destroyed after its first result, so nothing is queried again.
                    Log.d(TAG, "saved instance non null, non effettuo query");
                }
            }
        }

        // ottengo json del training plan (se popolato è una copia e inizializzo il model)
        if (extras != null && extras.containsKey("name")) {
            // Despite the key, the value is the whole plan as JSON, the same form that
            // onSaveInstanceState and the copy action write under "name".
            model = new TrainingPlan(extras.getString("name"));
        }

        recyclerView = (RecyclerView)findViewById(R.id.recyclerLayout);

        // carico l'unità di misura della distanza
        AppPreferences pref = new AppPreferences(this);
        // The unit must be loaded before it is read, and the preferences are released right after.
        pref.loadDistanceUnit();
        int distanceUnit = pref.getDistanceUnit();
        pref.release();

        // gestione delle variabili interne del layout
        String nameError = null;
        // Saved state takes priority over the intent: the plan, the name error and selectMode from
        // the extras are all overwritten here.
        if (savedInstanceState != null) {
            Log.d(TAG, "restore savedInstanceState");

            // ottengo il modello dalla instance state
            model = new TrainingPlan(savedInstanceState.getString("name"));
            // ripristino anche l'errore se presente
            nameError = savedInstanceState.getString("EdtNameError");
            // ripristino select mode
            selectMode = savedInstanceState.getInt("IsSelectPlan");
        }

        // nameError is the error text for the name field, null when there is none.
        adapter = new TrainingPlanAdapter(model, selectMode, distanceUnit, nameError, this);
        // The adapter is fully built before the callback wraps it.
        PeriodSwipeCallback callback = new PeriodSwipeCallback(adapter);
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // impostazione listener
        adapter.setListener(new TrainingPlanAdapter.TrainingPlanListener() {
            @Override
            public void onAddPeriodClick() {
                Log.d(TAG, "add period click");

                // apro activity di creazione di un nuovo periodo
                Intent intent = new Intent(TrainingPlansActivity.this, ManageTrainingPeriodActivity.class);
                // Request code 1004 tells onActivityResult to append the returned period as a new
                // one.
                startActivityForResult(intent, 1004);
            }

            @Override
            public void onSelectTrainingClick() {
                Log.d(TAG, "select plan click");

                // Only the name and id go back to the caller, so a caller in select mode gets an
                // identifier rather than the whole plan.
                Intent result = new Intent();

                TrainingPlan current = adapter.getPlan();
                result.putExtra("Name", current.getName());
                result.putExtra("ElementId", current.getId());

                setResult(TrainingPlansActivity.RESULT_OK, result);
                finish();
            }

            @Override
            public void onSaveClick() {
                Log.d(TAG, "save plan click");

                // The name is checked first and then the period count. Only a plan that passes
                // both goes to TaskIntentService. The outcome is reported through
                // PlanUpdateReceiver, so the activity stays open until that broadcast arrives.
                TrainingPlan current = adapter.getPlan();

                // se piano non valido non salvo
                if (TextUtils.isEmpty(current.getName())) {
                    // controllo nome vuoto
                    adapter.setNameError(getString(R.string.mandatory_field));

                    // An empty name sets the error shown on the name field and shows a toast, and
                    // nothing is sent.
                    AppUtils.showToast(TrainingPlansActivity.this, getString(R.string.invalid_training_plan), Toast.LENGTH_LONG);
                } else if (current.getPeriodCount() == 0) {
                    // controllo numero di periodi
                    Log.w(TAG, "training plan da salvare non valido, nessun periodo definito");
                    // A named plan with zero periods is rejected with the same toast but with no
                    // field error.
                    AppUtils.showToast(TrainingPlansActivity.this, getString(R.string.invalid_training_plan), Toast.LENGTH_LONG);
                } else {
                    // attivo servizio di salvataggio
                    TaskIntentService.startModifyTrainingPlan(TrainingPlansActivity.this, adapter.getPlan(), false);
                }
            }

            @Override
            public void onDeleteClick() {
                Log.d(TAG, "delete plan click");
                // The dialog reads the plan id from this activity's adapter when it is confirmed,
                // so it must be hosted by this activity.
                AppUtils.showDialogSafely(new DeleteConfirmationDialog(), "dialog_delete_training_plan", TrainingPlansActivity.this);

            }

            @Override
            public void onPeriodClick(View view) {
                Log.d(TAG, "onItem click");

                // ottengo la posizione relativa tramite il view holder associato (la prima riga è l'intestazione)
                RecyclerView.ViewHolder vh = recyclerView.getChildViewHolder(view);
                if (vh != null && vh instanceof TrainingPlanAdapter.PeriodViewHolder) {
                    // Adapter position 0 is the header row, so one is subtracted. For example, a
                    // tap on adapter position 2 selects the period at index 1.
                    int pos = vh.getAdapterPosition() - 1;

                    // ottengo periodo
                    TrainingPeriod period = adapter.getPlan().getPeriod(pos);
                    // When no period is found for the index, the tap is only logged.
                    if (period != null) {
                        Log.d(TAG, "click position: "+pos);

                        // lancio activity di editing del periodo di allenamento
                        Intent intent = new Intent(TrainingPlansActivity.this, ManageTrainingPeriodActivity.class);
                        // The period travels as JSON under "PeriodName". The edited version comes
                        // back under the same key with request code 1006.
                        intent.putExtra("PeriodName", period.toJsonString());
                        startActivityForResult(intent, 1006);
                    } else { Log.w(TAG, "impossibile trovare training period model at index: "+pos); }
                }
            }
        });

        recyclerView.setAdapter(adapter);
        // updateTitle is called only after this point because it reads the adapter's plan. When a
        // loader is pending, the title is computed again once the data arrives.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // aggiorno il titolo
        updateTitle();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "on resume");

        super.onResume();

        // elaborazione intent aggiornamento training training plan model
        IntentFilter statusIntentFilter = new IntentFilter();
        // The action string has to match the one PlanUpdateReceiver tests in onReceive.
        statusIntentFilter.addAction("it.brivira.rungpstracker.NotifyUpdateTrainingPlan");

        updateReceiver = new PlanUpdateReceiver();
        // LocalBroadcastManager does not queue broadcasts for receivers that are not registered,
        // so a save result sent while the activity is paused never reaches it.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, statusIntentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "on pause");

        // tolgo il receiver di aggiornamento training plan
        if (updateReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        // Cleared so that the next onResume starts from a fresh receiver.
        updateReceiver = null;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "on destroy");

        super.onDestroy();
    }

    /**
     * Salvataggio dello stato della activity
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "salvo instance state");

        // The plan, including unsaved edits, is stored as JSON under "name", the key onCreate
        // reads back.
        outState.putString("name", adapter.getPlan().toJsonString());
        outState.putInt("IsSelectPlan", selectMode);
        // The error may be null when the name field shows no error, and onCreate passes it to the
        // adapter as it is.
        outState.putString("EdtNameError", adapter.getNameError());

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent dataResult) {
        Log.d(TAG,"onActivityResult, requestCode: "+requestCode);

        if (requestCode == 1004) {
            // aggiungi nuovo elemento training period
            if (resultCode == RESULT_OK) {
                // The new period is expected as JSON under "PeriodName". Without it, nothing is
                // added and only a warning is logged.
                if (dataResult.hasExtra("PeriodName")) {
                    Log.d(TAG, "aggiunto nuovo training period");
                    adapter.getPlan().addPeriodFromJson(dataResult.getStringExtra("PeriodName"));
                } else { Log.w(TAG, "impossibile aggiungere training period, non contiene la chiave "+"period_name"); }

                // The views are refreshed on every OK result, whether or not a period was added.
                adapter.refreshViews();
            }
        } else if (requestCode == 1006) {
            // periodo modificato
            if (resultCode == RESULT_OK) {
                Log.d(TAG, "aggiornato training period");

                if (dataResult.hasExtra("PeriodName")) {
                    String name = dataResult.getStringExtra("PeriodName");
                    // The edited period JSON is passed to the plan's updatePeriod, and the list is
                    // redrawn only when the extra was present.
                    adapter.getPlan().updatePeriod(name);
                    adapter.refreshViews();
                } else { Log.w(TAG, "impossibile aggiornare training period, non contiene la chiave "+"period_name"); }

            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_training_plans, menu);

        // show/hide delle voci menù
        MenuItem itemCopy = menu.findItem(R.id.action_copy);
        if (itemCopy != null) {
            // Copying is offered only outside select mode and only for a plan opened by a database
            // id. New plans and copies have elementId 0, so the item stays hidden for them.
            if (selectMode == 0 && elementId > 0) {
                itemCopy.setVisible(true);
            } else { itemCopy.setVisible(false); }
        }

        return true;
    }

    /**
     * Implementazione comportamento action bar menu item selected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_copy) {
            // se in modalità solo visualizzazione salto clonazione
            if (selectMode == 0 && elementId > 0) {
                Log.d(TAG, "copy item click");

                try {
                    TrainingPlan plan = adapter.getPlan();
                    // These changes alter the adapter's own plan in place before it is serialised:
                    // id -1, an empty name and user-defined 1. The new activity gets only the
                    // "name" extra, so it starts no loader, and the empty name has to be filled in
                    // before the save checks pass.
                    plan.setId(-1);
                    plan.setName("");
                    plan.setUserDefined(1);

                    // riavvio activity corrente
                    Intent intent = new Intent(this, TrainingPlansActivity.class);
                    intent.putExtra("name", plan.toJsonString());
                    startActivity(intent);
                    // The current screen closes, so only the copy stays on the back stack.
                    finish();
                } catch (Exception ex) {
                    Log.w(TAG, "impossibile copiare training plan: "+ex.getMessage());
                }
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Aggiorna il titolo in base alla modalità di selezione e al piano attivo
     */
    private void updateTitle() {
        // Select mode has its own title whatever plan is shown.
        if (selectMode > 0) {
            setTitle(R.string.choose_training_plan);
        } else {
            // aggiorno titolo
            TrainingPlan plan = adapter.getPlan();
            // The active-plan title needs a positive id equal to the id kept in ActivePlanStore. A
            // plan with id 0 or -1 always gets the default title.
            if (plan.getId() > 0 && ActivePlanStore.getInstance().getActivePlanId() == plan.getId()) {
                setTitle(getString(R.string.active_workout_plan));
            } else {
                setTitle(R.string.title_activity_training_plans);
            }
        }
    }

    // -------------------------------- LOADER PER AGGIORNAMENTO DATI MODEL DA DB --------------------------------

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        Log.d(TAG, "creo loader id: "+i);

        // crea uri id ottenuto
        if (i == 1) {
            // With no positive id the method returns null and no query is made.
            if (elementId > 0) {
                // query database non bloccante
                String[] projection = {
                        "_id",
                        "name",
                        "user_defined",
                        "details",
                };
                // The URI ends with the plan id. The projection order sets the column indexes 0 to
                // 3 that onTrainingPlanLoaded reads.
                Uri trainingsUri = Uri.parse("content://it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider/trainings/"+elementId);
                CursorLoader cursorLoader = new CursorLoader(getApplicationContext(), trainingsUri, projection, null, null, null);
                return cursorLoader;
            }

        } else { Log.w(TAG, "loaderId non gestito! "+i); }

        return null;
    }

    /**
     * Termine e lettura loader
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        int loaderID = loader.getId();
        Log.d(TAG, "loader finished, id: "+loaderID);

        try {
            // Any exception from reading the cursor is only logged, and the activity stays on the
            // plan it already shows.
            onTrainingPlanLoaded(loaderID, cursor);
        } catch (Exception ex) {
            Log.w(TAG, "eccezione async query completed: "+ex.getMessage());
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.d(TAG, "loader reset! id: "+loader.getId());
    }

    /**
     * Gestione del training plan caricato dal loader
     * @param token     id della query di recupero
     * @param cursor    risultato della query (se non vuoto il primo record contiene il training plan)
     */
    public void onTrainingPlanLoaded(int token, Cursor cursor) {
        Log.d(TAG, "risposta query asincrona training plan, token: "+token);

        // gestisco contenuto caricato
        if (token == 1) {
            // carico dallo store
            TrainingPlan model = null;

            // An empty or null cursor means the plan was not found, and the activity closes.
            if (cursor != null && cursor.moveToFirst()) {
                long id = cursor.getLong(0);
                String name = cursor.getString(1);
                int userDefined = cursor.getInt(2);
                String details = cursor.getString(3);

                // The constructor takes name, id, details and userDefined, which is a different
                // order from the cursor columns.
                model = new TrainingPlan(name, id, details, userDefined);
                // updateTitle runs before setPlan, so it reads the placeholder plan that onCreate
                // gave the same id.
                Log.d(TAG, "training id ricavato dal db: " + model.getId());

                // aggiorno il titolo
                updateTitle();

                adapter.setPlan(model);
            } else {
                Log.w(TAG, "impossibile ricavare training plan dal db");
                finish();
            }

            // Destroying loader 1 after the first result stops further deliveries, such as a
            // reload after a content change, from replacing the plan being edited.
            getSupportLoaderManager().destroyLoader(1);     // distruggo il loader
        }
    }

    // -------------------------------- DIALOG DI CONFERMA CANCELLAZIONE --------------------------------

    public static class DeleteConfirmationDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The builder uses the host activity, which the positive button later casts to
            // TrainingPlansActivity.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.confirmation_required);
            builder.setMessage(R.string.training_plan_delete_confirmation);

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        // eseguo la query di cancellazione
                        ContentResolver resolver = getActivity().getContentResolver();

                        // cancello da training table
                        long planId = ((TrainingPlansActivity)getActivity()).adapter.getPlan().getId();
                        // The row is deleted directly through the content resolver on the UI
                        // thread, with the id built into the selection. Unlike a save, this does
                        // not go through TaskIntentService or the receiver.
                        int rowsDeleted = resolver.delete(RunGpsContentProvider.TRAINING_PLAN_URI, "_id=" + planId, null);

                        // Only a positive row count closes the host activity. Zero deleted rows
                        // leaves the plan on screen and shows an error toast.
                        if (rowsDeleted > 0) {
                            AppUtils.showToast(getActivity(), getString(R.string.delete_training_plan_ok), Toast.LENGTH_SHORT);
                            getActivity().finish();
                        } else {
                            AppUtils.showToast(getActivity(), getString(R.string.generic_delete_error), Toast.LENGTH_LONG);
                        }


                    } catch (Exception ex) {
                        // A failure is only logged, and the plan stays on screen.
                        Log.w(TAG,"eccezione cancellazione piano di allenamento: " + ex.getMessage());
                    }
                }
            });

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Cancel only closes the dialog and leaves the plan untouched.
                    try {
                        // chiudi dialog
                        getDialog().cancel();
                    } catch (Exception ex) { Log.w(TAG, "eccezione chiusura dialog: "+ex.getMessage()); }
                }
            });

            return builder.create();
        }
    }

    //-------------------------- RECEIVER --------------------------------------------------------
    private class PlanUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Other actions are ignored, although the filter registered in onResume only lets this
            // one through.
            if (intent.getAction().equals("it.brivira.rungpstracker.NotifyUpdateTrainingPlan")) {
                int result = intent.getIntExtra("Result", 0);
                boolean isDeletion = intent.getBooleanExtra("IsDeleted", false);
                // A missing Id extra yields -1.
                long planId = intent.getLongExtra("Id", -1);
                Log.d(TAG, "completata modifica training plan, result: "+result+" is deletion? "+isDeletion+" trainingPlanId: "+planId);

                // verifico che i parametri siano verificati
                TrainingPlan plan = adapter.getPlan();
                if (plan != null) {
                    // Results for any other plan id are ignored, so only the plan on screen can
                    // close this activity.
                    if (planId == plan.getId()) {
                        if (isDeletion) {
                            // For a deletion, a positive result closes the screen, and anything
                            // else shows the generic delete error.
                            if (result > 0) {
                                AppUtils.showToast(context, getString(R.string.delete_training_plan_ok), Toast.LENGTH_SHORT);
                                finish();
                            } else {
                                AppUtils.showToast(context, getString(R.string.generic_delete_error), Toast.LENGTH_LONG);
                            }
                        } else {
                            // After a save, a positive result means success and closes the screen,
                            // -1 marks a duplicate name, and any other value is a generic failure.
                            if (result > 0) {
                                // messaggio di salvataggio ok
                                AppUtils.showToast(context, getString(R.string.saving_training_plan_ok), Toast.LENGTH_SHORT);
                                // chiudi la activity
                                finish();
                            } else {
                                // messaggi di errore
                                if (result == -1) {
                                    // duplicazione
                                    adapter.setNameError(getString(R.string.duplicate_name_error));
                                    // The duplicate case also puts the error on the name field, so
                                    // it survives rotation through "EdtNameError".
                                    AppUtils.showToast(context, getString(R.string.duplicate_training_plan), Toast.LENGTH_LONG);

                                } else {
                                    // generico
                                    adapter.setNameError((String) null);
                                    // In the generic case any field error is cleared first, so
                                    // only the toast reports the failure.
                                    AppUtils.showToast(context, getString(R.string.invalid_training_plan), Toast.LENGTH_LONG);
                                }
                            }
                        }
                    } else { Log.w(TAG, "ignoro modifica training plan diverso da quello attuale: "+plan.getId()); }
                } else { Log.w(TAG, "training plan model null, ignoro evento"); }
            }
        }
    }

}
