/*
 * Shows the equipment list from the content provider in a ListView, plus an optional banner image
 * loaded off the main thread when the preferences flag allows it. onCreateView reads the distance
 * unit and that flag from AppPreferences and, if the flag is set, starts an AdsTask. The task
 * parses a JSON metadata file and decodes an image scaled to the screen size. onCreateView then
 * starts a CursorLoader whose cursor the EquipmentAdapter renders. Each row shows a progress arc
 * of distance used against the maximum distance parsed from the row's extra_data JSON, followed by
 * type, price and cost per kilometre or mile. The adsLink field is written by AdsTask on the UI
 * thread and read by the banner's click listener.
 */
package it.brivira.rungpstracker;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.brivira.rungpstracker.model2.AppPreferences;
import it.brivira.rungpstracker.model2.Workout;
import it.brivira.rungpstracker.model.TrackerUtils;
import it.brivira.rungpstracker.utils.ArcProgress;
import it.brivira.rungpstracker.utils.AppUtils;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;

import org.json.JSONArray;
import org.json.JSONObject;

public class EquipmentFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = "it.brivira.rungpstracker.c";

    public static EquipmentFragment newInstance() {
        return new EquipmentFragment();
    }

    private ListView listView;
    private CursorAdapter adapter;
    /**
     * Link opened when the banner is tapped; it stays null until AdsTask shows a decoded bitmap,
     * so a tap before that only logs a warning.
     */
    private String adsLink;
    /**
     * 0 selects kilometres for the cost-per-distance text; any other value read from
     * AppPreferences selects miles.
     */
    private int unitMode = 0;

    /**
     * The column order here fixes the indexes used in EquipmentAdapter.bindView, so reordering it
     * means updating every getString/getFloat/getInt index there too.
     */
    private final String[] projection = new String[] {
            "_id",
            "name",
            "description",
            "distance_used",
            "time_used",
            "extra_data",
            "is_active"
    };

    public EquipmentFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle b = getArguments();
        // Preferences are loaded, copied into locals and released before any view work; unitMode
        // is captured only here, so a unit change shows only after the view is created again.
        AppPreferences appPreferences = new AppPreferences(getActivity());
        appPreferences.loadDistanceUnit();
        appPreferences.loadCoupons();
        boolean paid = appPreferences.isNotSupported();
        unitMode = appPreferences.getDistanceUnit();
        appPreferences.release();
        adsLink = null;
        View v = inflater.inflate(R.layout.fragment_equipments, container, false);

        //linker immagine
        ImageView imgCoupon = (ImageView) v.findViewById(R.id.couponCode);
        if (imgCoupon != null) {
            // Hidden by default; only AdsTask.showBitmap makes it visible, and only when a bitmap
            // was decoded.
            imgCoupon.setVisibility(View.GONE);
            if (paid) {
                // The screen size in pixels is passed as the target for sampled decoding, so the
                // bitmap is not decoded larger than the display needs.
                Display display = getActivity().getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                AppState appState = AppState.getInstance();
                String storagePath = appState.getStoragePath(getActivity());
                // Without a storage path there is no metadata file to read, so the banner stays
                // hidden.
                if (storagePath != null) {
                    String adsPath = storagePath+appState.getMetadataPath();
                    AdsTask t = new AdsTask(imgCoupon, adsPath, size.x, size.y);
                    // SERIAL_EXECUTOR runs tasks one at a time, so views created in quick
                    // succession queue their loads instead of decoding in parallel.
                    t.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);
                }
            }
            imgCoupon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // TextUtils.isEmpty covers both null and the empty string, which covers
                    // adsLink before any ad has been shown.
                    if (!TextUtils.isEmpty(adsLink)) {
                        try {
                            AppUtils.openUrl(getActivity(), adsLink);
                        } catch (Exception e) {
                            Log.w(TAG, "eccezione apertura link ads");
                        }
                    } else {
                        Log.w(TAG, "ads link vuoto, impossibile aprire url");
                    }
                }
            });
        }

        listView = (ListView) v.findViewById(R.id.listview);
        listView.setDivider(null);
        listView.setDividerHeight(0);

        // Create an empty adapter we will use to display the loaded data.
        adapter = new EquipmentAdapter(getActivity(), null, 0);
        // Loader id 0 with the fragment arguments; initLoader reuses an existing loader when the
        // view is created again and hands its current cursor to onLoadFinished.
        getLoaderManager().initLoader(0, b, this);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "on click, position: "+position+" id: "+id);
                Intent intent = new Intent(getActivity(), EquipmentActivity.class);
                // The row's _id from the cursor is passed as ElementId so EquipmentActivity opens
                // that item; the button below starts the same activity with no id.
                intent.putExtra("ElementId", id);
                startActivity(intent);
            }
        });

        FloatingActionButton fab = (FloatingActionButton) v.findViewById(R.id.addEquipment);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "add equipment clicked");
                Intent intent = new Intent(getActivity(), EquipmentActivity.class);
                startActivity(intent);
            }
        });
        return v;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.d(TAG, "creo loader");
        // The application context keeps the loader from holding the activity; with no selection
        // and no sort order, all rows arrive in the provider's default order.
        return new CursorLoader(getActivity().getApplicationContext(),
                RunGpsContentProvider.EQUIPMENTS_URI,
                projection,
                null,
                null,
                null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int c = 0;
        if (data != null) {
            c = data.getCount();
        }
        Log.d(TAG, "loader finished, numero di risultati: "+c);
        // Swap the new cursor in. (The framework will take care of closing the
        // old cursor once we return.)
        adapter.swapCursor(data);
        // getView() can be null if the load finishes before the view exists or after it is
        // destroyed, so the empty-list hint is toggled only when a view is present.
        if (getView() != null) {
            TextView tv = (TextView)getView().findViewById(R.id.textViewInfoEquipments);
            if (tv != null) {
                // The hint is shown only when the cursor is null or has zero rows.
                if(c > 0) {
                    tv.setVisibility(View.GONE);
                } else {
                    tv.setVisibility(View.VISIBLE);
                }
            }
        }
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
            // Reports this section to the host; if the context is not a MainActivity, the
            // ClassCastException is caught and only logged.
            main.onSectionAttached(7);
        } catch (Exception e) {
            Log.w(TAG, "eccezione attach context: " + e.getMessage());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Binds each cursor row into equipment_item using the indexes fixed by projection; newView
     * only inflates, and bindView sets every field each time, so a recycled row never keeps text
     * from an earlier item.
     */
    private class EquipmentAdapter extends CursorAdapter {
        private final LayoutInflater inflater;

        public EquipmentAdapter(Context cxt, Cursor c, int flags) {
            super(cxt, c, flags);
            inflater = (LayoutInflater) cxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return inflater.inflate(R.layout.equipment_item, parent, false);
        }

        /**
        Field            Type     Meaning
        0)    _id	        INTEGER  database ID
        1)    name	        TEXT     nome attrezzo
        2)    description	TEXT	 descrizione oggetto
        3)    distance_used	REAL 	 distanza totale percorsa in questo attrezzo
        4)    time_used	    REAL 	 tempo totale percorso in questo attrezzo
        5)    extra_data	    TEXT 	 Extra data (JSON string)
        6)    is_active	    tinyint  è attivo?
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView tvTitle = (TextView) view.findViewById(R.id.textViewTitle);
            TextView tvDetails = (TextView) view.findViewById(R.id.textViewDetails);

            //estrai elementi importanti
            String equipmentName = cursor.getString(1);
            float equipmentDistance = 0;
            // A NULL distance_used stays 0, which later skips both the progress percentage and the
            // cost-per-distance text.
            if (!cursor.isNull(3)) {
                equipmentDistance = cursor.getFloat(3);
            }

            // The extra_data JSON is parsed into a Workout only to read the maximum distance,
            // typology and price.
            Workout workout = new Workout(cursor.getString(5));
            // Any positive is_active counts as active; 0 appends the retired label to the name.
            boolean isActive = cursor.getInt(6) > 0;

            if (!isActive) {
                equipmentName = equipmentName+" - "+getString(R.string.equipment_retired);
            }

            ArcProgress progressBar = (ArcProgress) view.findViewById(R.id.progressBar);
            int perc = 0;
            // Progress is distance used as a percentage of the maximum: 12000 used of 800000 gives
            // 1.5, which rounds to 2. Above 100, the max is raised to the percentage so the arc
            // shows full: 880000 of 800000 gives 110 with max 110.
            if (equipmentDistance > 0 && workout.getMaxDistance() > 0) {
                float f = 100 * equipmentDistance / workout.getMaxDistance();
                perc = Math.round(f);
                if (perc > 100) {
                    progressBar.setMax(perc);
                } else {
                    progressBar.setMax(100);
                }
            }
            progressBar.setProgress(perc);

            tvTitle.setText(equipmentName);

            // "---" is shown for a missing typology or a price that is not positive.
            String type = "---";
            if (!TextUtils.isEmpty(workout.getTypology())) {
                type = workout.getTypology();
            }
            String price = "---";
            if (workout.getPrice() > 0) {
                price = NumberFormat.getCurrencyInstance().format(workout.getPrice());
            }

            String description = getString(R.string.equipment_description, type, price);

            //aggiungi eventuale costo per km/mile
            if (equipmentDistance > 0 && workout.getPrice() > 0) {
                String s = "";
                if (unitMode == 0) {
                    double cp = workout.getPrice() / (equipmentDistance / 1000.0);
                    s = NumberFormat.getCurrencyInstance().format(cp) + "/" + getString(R.string.km_abbreviation);
                } else {
                    double m = TrackerUtils.metersToMiles(equipmentDistance);
                    double cp = workout.getPrice() / m;
                    s = NumberFormat.getCurrencyInstance().format(cp) + "/" + getString(R.string.mi_abbreviation);
                }
                if (!TextUtils.isEmpty(s)) {
                    description += ". " + getString(R.string.equipment_cost_for_distance_unit, s);
                }
            }
            tvDetails.setText(description);
        }
    }

    /**
     * Reads the ad metadata in the background and, back on the UI thread, shows the chosen image
     * in the banner. The ImageView is held through a WeakReference, so a pending task does not
     * keep a destroyed view alive.
     */
    private class AdsTask extends AsyncTask<Void, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewRef;
        private int width, height;
        private String metadataPath;
        /**
         * Link of the chosen ad, written in the background and copied to adsLink only in
         * showBitmap, after a bitmap has decoded.
         */
        private String imageLink;

        public AdsTask(ImageView imageView, String metadataPath, int width, int height) {
            this.imageViewRef = new WeakReference<>(imageView);
            this.width = width;
            this.height = height;
            this.metadataPath = metadataPath;
            this.imageLink = "";
            Log.d(TAG, "cerco immagine da metadati: "+this.metadataPath+" width: " +this.width+" height: "+this.height);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return loadBitmap(params);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            showBitmap(bitmap);
        }

        protected Bitmap loadBitmap(Void... params) {
            try {
                // The file must hold an Ads array. Every entry it scans needs an AppSection, and
                // the chosen entry also needs ImagePath and ImageLink. A missing key or a parse
                // error is caught, and the method returns null.
                JSONObject obj = new JSONObject(TrackerUtils.readFileToString(metadataPath));
                JSONArray ar = obj.getJSONArray("Ads");
                // Only the first entry with AppSection 1 is used; if none matches, the result is
                // null and the banner stays hidden.
                for(int i=0; i< ar.length(); i++) {
                    JSONObject ad = ar.getJSONObject(i);
                    int appSection = ad.getInt("AppSection");
                    //sezione equipments
                    if (appSection == 1) {
                        String imagePath = ad.getString("ImagePath");
                        imageLink = ad.getString("ImageLink");
                        return AppUtils.decodeSampledImage(imagePath, width, height);
                    }
                }
                return null;
            } catch (OutOfMemoryError e) {
                Log.w(TAG, "out of memory: "+e.getMessage());
                return null;
            } catch (Exception e) {
                Log.w(TAG, "eccezione decodifica immagine: "+e.getMessage());
                return null;
            }
        }

        protected void showBitmap(Bitmap bitmap) {
            try {
                if (imageViewRef != null) {
                    // get() returns null once the view has been garbage collected, which happens
                    // if the fragment's view is gone before the task finishes.
                    ImageView imageView = imageViewRef.get();
                    if (imageView != null) {
                        if (bitmap != null) {
                            Log.d(TAG, "imposto nuova immagine ads");
                            // adsLink is set only together with a visible image, so a tap never
                            // opens the link of an ad that isn't on screen.
                            adsLink = new String(imageLink);
                            imageView.setVisibility(View.VISIBLE);
                            imageView.setImageBitmap(bitmap);
                        } else {
                            imageView.setVisibility(View.GONE);
                        }
                    } else {
                        Log.w(TAG, "view null, impossibile impostare immagine");
                    }
                } else {
                    Log.w(TAG, "imageViewReference null!");
                }
            } catch (Exception e) {
                Log.w(TAG, "eccezione bitmap task: "+e.getMessage());
            }
        }
    }
}
