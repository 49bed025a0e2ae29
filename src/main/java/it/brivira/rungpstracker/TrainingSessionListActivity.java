package it.brivira.rungpstracker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Hosts TrainingsFragment so a session can be chosen for the day passed as DayId. The choice is
 * returned to the caller with that DayId attached.
 */
public class TrainingSessionListActivity extends BaseRunGpsActivity implements TrainingsFragment.OnTrainingsFragmentInteractionListener {

    private final static String TAG = TrainingSessionListActivity.class.getCanonicalName();
    private int dayId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_training_session_list);
        setTitle(R.string.select_training_session);

        // The fragment is added only on first creation. After recreation the fragment manager
        // restores the existing one, and adding again would stack a duplicate.
        if (savedInstanceState == null) {
            //inserisco il fragment con la lista delle sessioni
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, TrainingsFragment.newInstance(1,
                            1)).commit();
        }
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();

        //recupero eventuale day id passato da precedente schermata
        Intent intent = getIntent();
        Bundle extras = null;
        if (intent != null) {
            extras = intent.getExtras();
        } else {
            Log.w(TAG, "intent null, impossibile ottenere extra");
        }

        if (extras != null && extras.containsKey("DayId")) {
            // DayId is re-read on every resume and falls back to -1 when absent.
            dayId = extras.getInt("DayId");
            Log.d(TAG, "richiesto training period per day con id: " + dayId);
        } else {
            Log.d(TAG, "nessun training for dayId richiesto");
            dayId = -1;
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d(TAG, "onActivityResult, requestCode: " + requestCode);

        // On success the child's result intent is forwarded with DayId added. Any other outcome
        // also closes this screen.
        if (requestCode == 1005 && resultCode == RESULT_OK) {
            Log.d(TAG, "activity result ok per select training");
            intent.putExtra("DayId", dayId);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            //altrimenti inoltro il risultato come annullato e chiudo
            super.onActivityResult(requestCode, Activity.RESULT_CANCELED, intent);
            finish();
        }
    }
}
