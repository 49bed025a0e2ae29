package it.brivira.rungpstracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Landscape run screen of an indoor activity: the indoor panel in its landscape form, fed by the
 * service's stats broadcasts. The rotate item of RunActivity's menu turns it to reverse landscape
 * or goes back to the run screen.
 */
public class IndoorRunLandscapeActivity extends RunActivity {

    private final BroadcastReceiver statsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            IndoorFragment run = (IndoorFragment) getSupportFragmentManager().findFragmentByTag("IndoorFragmentTag");
            if (run != null) {
                run.updateFromIntent(intent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        landscape = true;
        // 2 is the reverse landscape chosen with the rotate item
        setRequestedOrientation(settings.getIndoorOrientation() == 2
                ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_indoor_run_landscape);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.indoor_landscape_container, IndoorFragment.newInstance(true), "IndoorFragmentTag")
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(statsReceiver,
                new IntentFilter("it.brivira.rungpstracker.UpdateActivityStats"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statsReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        updateSensorMenuIcons(menu);
        MenuItem rotateItem = menu.findItem(R.id.action_rotate_layout);
        if (rotateItem != null) {
            rotateItem.setVisible(true);
        }
        return true;
    }
}
