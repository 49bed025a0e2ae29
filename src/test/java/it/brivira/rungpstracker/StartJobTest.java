package it.brivira.rungpstracker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

    private static MainActivity startApp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        RunGpsService svc = Robolectric.buildService(RunGpsService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RunGpsService.class),
                svc.onBind(new Intent(app, RunGpsService.class)));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /** Job 1: the drawer lists the sections and each entry opens its own. */
    @Test
    public void drawerOpensEverySection() {
        MainActivity main = startApp();
        ListView drawer = main.findViewById(R.id.drawer_listview);
        assertEquals(10, drawer.getAdapter().getCount());
        Class<?>[] expected = {SupportMapFragment.class, MainActivity.SectionFragment.class,
                TargetsFragment.class, JournalFragment.class, ExecutedPlansFragment.class,
                MainActivity.SectionFragment.class, EquipmentFragment.class, TracksFragment.class,
                OfflineMapsFragment.class};
        for (int position = 8; position >= 0; position--) {
            drawer.performItemClick(null, position, position);
            shadowOf(Looper.getMainLooper()).idle();
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.main_container);
            assertEquals(expected[position], shown.getClass());
        }
        drawer.performItemClick(null, 9, 9);
        assertEquals(InAppPurchaseActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
