/*
 * The journal in selection mode, opened by AnalyzeWorkoutActivity's compare item with the
 * "ElementId" of the analysed workout and its "type". It shows JournalFragment built from those
 * two extras; a workout tapped there opens its detail screen with request 1014, and the id that
 * screen hands back becomes this screen's result for the caller. The journal pickers report to
 * the host activity, so their choices are passed on to the fragment as MainActivity does.
 */
package it.brivira.rungpstracker;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class JournalActivity extends BaseRunGpsActivity implements
        JournalFragment.SampleFragment.OnDateSelectedListener,
        JournalFragment.ActivityPickerFragment.OnActivitySelectedListener {
    private static final String TAG = JournalActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_journal);

        // A recreated activity keeps the fragment the manager restores.
        if (savedInstanceState == null) {
            final long activityId = getIntent().getLongExtra("ElementId", -1L);
            final int type = getIntent().getIntExtra("type", -1);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, JournalFragment.newInstance(activityId, type), "JournalFragmentTag")
                    .commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The chosen workout goes back to the screen that asked for it.
        if (requestCode == 1014 && resultCode == RESULT_OK && data != null) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    private JournalFragment journalFragment() {
        return (JournalFragment) getSupportFragmentManager().findFragmentByTag("JournalFragmentTag");
    }

    @Override
    public void onActivitySelected(int value) {
        final JournalFragment jf = journalFragment();
        if (jf != null) {
            jf.setActivityFilter(value);
        } else {
            Log.w(TAG, "journal fragment null, impossibile impostare activity per filtro");
        }
    }

    @Override
    public void onStartDateSelected(int year, int month, int day) {
        final JournalFragment jf = journalFragment();
        if (jf != null) {
            jf.onStartDateSelected(year, month, day);
        }
    }

    @Override
    public void onEndDateSelected(int year, int month, int day) {
        final JournalFragment jf = journalFragment();
        if (jf != null) {
            jf.onEndDateSelected(year, month, day);
        }
    }
}
