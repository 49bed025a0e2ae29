package it.brivira.rungpstracker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;

import org.json.JSONObject;

public class TrainingsActivity extends BaseRunGpsActivity implements TrainingsFragment.OnTrainingsFragmentInteractionListener {

    private static final String logTag = TrainingsActivity.class.getCanonicalName();
    private TrainingsPagerAdapter pagerAdapter;
    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trainings);

        pagerAdapter = new TrainingsPagerAdapter(getSupportFragmentManager());
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
    }

    /**
     * callback attivazione "select training session" / "select training plan"
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        Log.d(logTag, "onActivityResult, requestCode: " + requestCode);
        // A training session result carries a JSON object in the "PeriodName" extra, with
        // "ElementId" and "PeriodName" fields; selectTraining gets true here and false for a
        // training plan.
        if (requestCode == 1005) {

            if (resultCode == Activity.RESULT_OK) {

                Log.d(logTag, "activity result ok per select training session: " + returnIntent.getStringExtra("PeriodName"));

                try {

                    // A missing extra or malformed JSON lands in the catch below, so the session
                    // is not selected but the activity still finishes.
                    JSONObject json = new JSONObject(returnIntent.getStringExtra("PeriodName"));
                    ActivePlanStore.getInstance().selectTraining(json.getLong("ElementId"), json.getString("PeriodName"), true, this);

                } catch (Exception e) {
                    Log.w(logTag, "eccezione selezione training session scelto: "+e.getMessage());
                }

                // Finishing on any RESULT_OK, even after a failed selection, means the return to
                // the caller happens only on success results.
                finish();
                return;
            }

        }
        else if (requestCode == 1007) {
            if (resultCode == Activity.RESULT_OK) {

                // A missing "ElementId" reads as 0, which the check below rejects, so only
                // positive ids are selected.
                long elementId = returnIntent.getLongExtra("ElementId", 0);
                Log.d(logTag, "activity result ok per select training plan: " + returnIntent.getStringExtra("Name")+" "+elementId);

                if (elementId > 0)
                    ActivePlanStore.getInstance().selectTraining(elementId, returnIntent.getStringExtra("Name"), false, this);
                else
                    Log.w(logTag, "element id non valido: "+elementId+" impossibile selezionare piano di allenamento scelto");

                finish();
                return;
            }
        }

        // Reached only for unhandled request codes or non-OK results; the super call always
        // receives 0 as resultCode, not the value that arrived.
        super.onActivityResult(requestCode, Activity.RESULT_CANCELED /* resultCode non ok */, returnIntent);
    }

    /**
     * pager adapter
     */
    public class TrainingsPagerAdapter extends FragmentPagerAdapter {

        public TrainingsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0 and 1 become 1 and 2, so the fragment receives a one-based index and 2
            // as its second argument.
            return TrainingsFragment.newInstance(position + 1, 2);
        }

        @Override
        public int getCount() {
            // Two pages; must stay in step with the two titles below and the value passed to
            // newInstance.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Generate title based on item position
            switch (position) {
                case 0:
                    return getString(R.string.training_sessions);
                case 1:
                    return getString(R.string.training_plans);
                default:
                    // Any position beyond the two pages has no title.
                    return null;
            }
        }
    }
}
