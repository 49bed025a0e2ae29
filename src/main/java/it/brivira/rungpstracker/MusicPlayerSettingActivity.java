/*
 * Lists apps that can receive media button broadcasts and lets the user pick one as the music
 * player, storing its package name in AppPreferences. getMusicPlayers builds the list with an
 * automatic-selection entry first, and getStoredMusicPlayer supplies the current choice for the
 * adapter to mark. A click saves the tapped item's package and moves the adapter's selection to
 * it.
 */
package it.brivira.rungpstracker;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import it.brivira.rungpstracker.adapter.MusicPlayerAdapter;
import it.brivira.rungpstracker.model2.AppPreferences;
import it.brivira.rungpstracker.model3.MapLayerItem;

import java.util.ArrayList;
import java.util.List;

public class MusicPlayerSettingActivity extends BaseRunGpsActivity {
    private static final String LOG_TAG = MusicPlayerSettingActivity.class.getCanonicalName();
    private RecyclerView recyclerView;
    // *** ADAPTER ***
    private MusicPlayerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set up the user interface for this Activity
        setContentView(R.layout.activity_music_player_setting);

        configureAds();

        // ui

        recyclerView = (RecyclerView) findViewById(R.id.recyclerLayout);
        // The adapter gets the candidate list together with the stored package, which marks the
        // current pick.
        adapter = new MusicPlayerAdapter(getMusicPlayers(),
                getStoredMusicPlayer());

        adapter.setOnItemClickListener(new MusicPlayerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v) {
                Log.d(LOG_TAG, "on item click");
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);

                if (holder != null && holder instanceof MusicPlayerAdapter.MusicItemViewHolder) {
                    int position = holder.getAdapterPosition();
                    // NO_POSITION is returned while the item is being laid out or removed, and the
                    // click is ignored in that case.
                    if (position == RecyclerView.NO_POSITION)
                        return;
                    MapLayerItem item = adapter.getItems().get(position);

                    if (item != null) {
                        try {
                            Log.d(LOG_TAG, "music player model trovato, package name: " + item.getPackageName());

                            AppPreferences appPreferences = new AppPreferences(v.getContext());

                            // The choice is written right away. If saving throws, setSelectedId is
                            // skipped, so the highlighted item stays on the previous choice.
                            appPreferences.setMusicPlayer(item.getPackageName());
                            appPreferences.release();
                            //update adapter selection
                            adapter.setSelectedId(item.getPackageName());
                        } catch (Exception e) {
                            Log.w(LOG_TAG, "eccezione impostazione package checked: " + e.getMessage());
                        }
                    } else {
                        Log.w(LOG_TAG, "impossibile trovare music player model at index: " + position);
                    }

                }
            }
        });

        recyclerView.setAdapter(adapter);

        // Setting the layout Manager
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }


    private String getStoredMusicPlayer() {
        AppPreferences appPreferences = new AppPreferences(this);
        appPreferences.loadMusicPlayer();
        String musicPlayer = appPreferences.getMusicPlayer();
        appPreferences.release();
        return musicPlayer;
    }

    /**
     * Returns the automatic entry followed by one entry per media-button receiver's app. Null
     * entries, packages on the exclude list and repeats are skipped.
     */
    private ArrayList<MapLayerItem> getMusicPlayers() {
        //result
        final ArrayList<MapLayerItem> musicPlayers = new ArrayList<>();

        //exclude list
        ArrayList<String> excludes = new ArrayList<>();
        // Packages on this list never appear as choices, and this app's own package is one of
        // them.
        excludes.add("it.brivira.rungpstracker");
        excludes.add("com.android.chrome"); //browser
        excludes.add("com.google.android.apps.books"); //google books
        excludes.add("com.google.android.youtube"); //youtube
        excludes.add("com.endomondo.android");//endomondo
        excludes.add("org.runnerup");//runnerup

        // The automatic entry always comes first and uses the launcher icon.
        final MapLayerItem auto = new MapLayerItem("", getString(R.string.music_player_auto_selection),
                ContextCompat.getDrawable(getApplicationContext(),
                        R.drawable.ic_launcher));

        musicPlayers.add(auto);

        // Retrieve all receivers that handle media button intents
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        final PackageManager pm = getPackageManager();
        // One app can register several receivers, so the same package can come back more than
        // once. The contains check relies on MapLayerItem's equals to drop those repeats.
        List<ResolveInfo> packages = pm.queryBroadcastReceivers(intent, 0);
        for (ResolveInfo resolveInfo : packages) {
            if (resolveInfo == null)
                continue;
            final ActivityInfo activityInfo = resolveInfo.activityInfo;
            if (activityInfo == null || activityInfo.applicationInfo == null)
                continue;

            MapLayerItem item = new MapLayerItem(activityInfo.applicationInfo.packageName,
                    activityInfo.applicationInfo.loadLabel(pm).toString(),
                    activityInfo.applicationInfo.loadIcon(pm));

            if (!musicPlayers.contains(item) && !excludes.contains(item.getPackageName()))
                musicPlayers.add(item);
        }

        return musicPlayers;
    }

}
