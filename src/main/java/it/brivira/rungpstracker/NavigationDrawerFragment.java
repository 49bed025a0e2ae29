package it.brivira.rungpstracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.hdodenhof.circleimageview.CircleImageView;

import it.brivira.rungpstracker.utils.AppUtils;

import java.lang.ref.WeakReference;

/**
 * Fragment per il funzionamento del navigation drawer
 */
public class NavigationDrawerFragment extends Fragment {


    /**
     * tag per logging
     */
    private final static String TAG = "it.brivira.rungpstracker.NavigationDrawerFragment";

    /**
     * Callback da chiamare in caso di selezione di un item
     */
    private NavigationDrawerCallbacks callbacks;

    /**
     * Helper Component che dialoga con drawer
     */
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Oggetto Drawer layout
     */
    private DrawerLayout drawerLayout;

    /**
     * ListView nel Drawer
     */
    private ListView drawerListView;

    /**
     * view (container) per il fragment
     */
    private View fragmentContainerView;

    /**
     * posizione corrente (selezionata) nel drawer
     */
    private int currentSelectedPosition = 0;

    /**
     * indicatore che utente ha gia' imparato ad aprire/chiudere drawer
     */
    private boolean userLearnedDrawer;

    /**
     * conterra' il percorso dell'immagine del profilo corrente
     */
    private String currentProfileUrl = null;

    /**
     * immagine del profilo
     */
    private CircleImageView profileImage = null;

    /**
     * flag per sapere da dove sono stato creato e vedere se sono stato ricreato (oppure mai creato)
     */
    private boolean fromSavedInstanceState;

    /**
     * text view pronta ad ospitare user name
     */
    private TextView userNameText = null;



    /**
     * Restituisce il tag per il logging
     */
    static String getLogTag() {
        return TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //controlla se esiste una condivisione di preferenze sull'app per vedere se user ha "imparato" a usare la cosa
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Same key that onDrawerOpened writes. The false default means a fresh install has not yet
        // learned the drawer.
        userLearnedDrawer = sp.getBoolean("navigation_drawer_learned", false);

        if (savedInstanceState != null) {
            // The key must match onSaveInstanceState. This runs before the view exists, so the
            // restored position only reaches the list through setItemChecked in onCreateView.
            currentSelectedPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
            //mi e' stato passato un savedInstanceState
            fromSavedInstanceState = true;
        }

        // seleziona l'item
        selectPosition(currentSelectedPosition, true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //recupera view content che contiene nav drawer
        View view = inflater.inflate(R.layout.custom_navigation_drawer, container, false);

        //recupera il nav drawer view (listview)
        drawerListView = (ListView) view.findViewById(R.id.drawer_listview);

        //gestisci la caso selezione
        drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectPosition(position, false);
            }

        });

        //imposta lista con adattatore
        NavigationDrawerAdapter navigationDrawerAdapter = new NavigationDrawerAdapter();
        drawerListView.setAdapter(navigationDrawerAdapter);
        // Applies the position chosen in onCreate. When selectPosition ran there, drawerListView
        // was still null.
        drawerListView.setItemChecked(currentSelectedPosition, true);

        //trova l'immagine del profilo
        profileImage = (CircleImageView) view.findViewById(R.id.profile_image);

        //trova il testo nella parte superiore
        userNameText = (TextView) view.findViewById(R.id.textViewUserText);

        return view;
    }

    public boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(fragmentContainerView);
    }

    /**
     * Setup of navigation drawer for this activity.
     *
     * @param fragmentId   The android:id di this fragment nel layout
     * @param drawerLayout controller del DrawerLayout
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        //container entro il quale vive fragment drawer layout
        fragmentContainerView = getActivity().findViewById(fragmentId);

        this.drawerLayout = drawerLayout;
        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // abilita il pulsante home nella action bar
        try {

            // A non-AppCompat activity throws ClassCastException and a missing action bar throws
            // NullPointerException. Both only get logged.
            ActionBar actionBarSupport = getActionBar();
            actionBarSupport.setDisplayHomeAsUpEnabled(true);
            actionBarSupport.setHomeButtonEnabled(true);

        } catch (Exception e) {
            Log.w(TAG, "imposssibile impostare impostare action bar: " + e.getMessage());
        }

        // The toggle only exists after setUp. onConfigurationChanged and onOptionsItemSelected
        // dereference it, so setUp must run before either is called.
        drawerToggle = new ActionBarDrawerToggle(getActivity(), this.drawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Drawer events can arrive after the fragment is detached, when getActivity would
                // return null.
                if (!isAdded()) {
                    return;
                }

                // Rebuilds the options menu so the global menu shows only while the drawer is
                // open.
                getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                //ogni volta aprendo il drawer controlla se cambiato profile image
                updateProfile();

                if (!isAdded()) {
                    return;
                }

                // Written once. apply saves in the background, and the field is set first so later
                // openings skip the write.
                if (!userLearnedDrawer) {
                    userLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean("navigation_drawer_learned", true).apply();
                }

                getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }
        };

        // se l'utente non ha ancora imparato ad aprire il drawer, ed essendo la prima volta che apro il drawer layout, lo mostro
        if (!userLearnedDrawer && !fromSavedInstanceState) {
            // Reached only while the drawer was never opened and the fragment is not restored from
            // saved state, so a rotation does not repeat it.
            this.drawerLayout.openDrawer(fragmentContainerView);
        }

        //sincronizza lo stato del toggle dopo il setup
        this.drawerLayout.post(new Runnable() {
            // Posted so syncState runs on a later pass of the UI thread, after the drawer layout
            // has settled its state.
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });

        this.drawerLayout.addDrawerListener(drawerToggle);

        //ricerca user profile image
        updateProfile();
    }

    /**
     * Funzione per selezionare l'item di una determinata posizione
     *
     * @param position       posizione dell'item da selezionare
     * @param fromInitialize true se chiamata in inizializzazione, false in caso di evento utente
     */
    private void selectPosition(int position, boolean fromInitialize) {
        // qualcuno sta ascoltando
        if (callbacks != null) {
            // A user click the activity reports as unhandled changes nothing here: no stored
            // position, no check, no drawer change. During initialization the position is kept
            // whatever the callback returns.
            if (!callbacks.onNavigationDrawerItemSelected(position) && !fromInitialize) {
                Log.d(TAG, "activity non ha gestito la selezione e non initial, non salvo selezione");
                return;
            }
        }
        //posizione a parte la 9 che e' quella delle purchases
        if (position != 9) {
            // Index 9 is the purchase entry, the last one in sectionTitles. It is passed to the
            // callback but never stored, so the previously checked item stays checked and is what
            // onSaveInstanceState saves.
            currentSelectedPosition = position;
        }
        if (drawerListView != null) {
            drawerListView.setItemChecked(currentSelectedPosition, true);
        }
        if (drawerLayout != null) {
            //chiude drawer layout
            drawerLayout.closeDrawer(fragmentContainerView);
        }
    }

    /**
     * Aggiornamento dell'immagine del profilo
     */
    private void updateProfile() {
        //se la view non e' ancora stata creata
        if (profileImage == null) {
            Log.w(TAG, "profile image view null, impossibile proseguire");
            return;
        }
        AppState appState = AppState.getInstance();

        String profileUrl = appState.getUserProfilePhoto();

        // Returning here also skips the user name update below.
        if (profileUrl == null) {
            //profilo non esiste, setta immagine di default
            Log.d(TAG,"actual profile image null");
            profileImage.setImageResource(R.drawable.user_profile_default);
            return;
        } else {
            //profilo presente, se diverso dall'ultimo caricato va decodificato
            if ((currentProfileUrl == null) || !currentProfileUrl.equals(profileUrl)) {
                // Saved before decoding starts. A path whose decode fails is not retried until the
                // path changes.
                currentProfileUrl = profileUrl;
                // The serial executor runs tasks one at a time in submit order, so the latest path
                // is the last one drawn.
                new ProfileImageTask(profileImage, currentProfileUrl).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);
            }
        }

        if(userNameText != null){
            userNameText.setText(appState.getPersonalName());
        }

    }

    /**
     * Selezione manuale di un item
     * @param position posizione dell'item da selezionare
     */
    public void selectItem(int position) {
        //se passi per fuori imposto come no init
        selectPosition(position, false);
    }

    /**
     * Gestione interfacce
     *
     * @param context activity che implementa le callback
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(TAG, "onAttach");
        try {
            // onAttach runs before onCreate, so the selection made in onCreate already reaches the
            // activity.
            callbacks = (NavigationDrawerCallbacks) context; //context activity
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, selectPosition stores positions without consulting the activity.
        callbacks = null;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        //conservo posizione dell'oggetto selezionato
        outState.putInt("selected_navigation_drawer_position", currentSelectedPosition);

        //chiama il parent
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Relies on setUp having created drawerToggle.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        //se drawerlayout esiste ed drawer aperto, mostro menu "globale"
        if (drawerLayout != null && isDrawerOpen()) {
            inflater.inflate(R.menu.global, menu);
            //mostra titolo app invece di titolo section
            showGlobalContextActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toggle consumes the home button tap that opens and closes the drawer.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }


        //altrimenti gestione del parent
        return super.onOptionsItemSelected(item);
    }


    /**
     * Mostro action bar globale
     */
    private void showGlobalContextActionBar() {
        //mostro titolo app
        try {

            ActionBar actionBarSupport = getActionBar();

            //action bar con titolo
            actionBarSupport.setDisplayShowTitleEnabled(true);
            actionBarSupport.setTitle(R.string.app_name);

        } catch (Exception e) {
            Log.w(TAG, "impossibile impostare action bar: " + e.getMessage());
        }

    }

    /**
     * restituisce la support action bar dell'activity
     */
    private ActionBar getActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }


    /**
     * Interfaccia per accesso callback
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Callback per selezione item
         *
         * @param position posizione dell'item selezionato
         * @return true se la selezione e' stata gestita, false altrimenti
         */
        boolean onNavigationDrawerItemSelected(int position);
    }


    /**
     * Classe locale per adapter degli elementi nella lista
     */
    private class NavigationDrawerAdapter extends BaseAdapter {

        /**
         * Array order defines the list positions the activity receives. Index 9 must stay the
         * purchase entry for the check in selectPosition. getString requires the fragment to be
         * attached when the adapter is built.
         */
        private final String[] sectionTitles = new String[]{
                getString(R.string.title_section_run),
                getString(R.string.title_section_trainings),
                getString(R.string.title_section_targets),
                getString(R.string.title_section_journal),
                getString(R.string.title_section_executed_workout_plans),
                getString(R.string.title_section_statistics),
                getString(R.string.title_section_equipments),
                getString(R.string.title_section_tracks),
                getString(R.string.title_section_offline_maps),
                getString(R.string.in_app_purchase_title)

        };

        /**
         * Accesso alla nth posizione di item
         * @param position posizione dell'item
         * @return titolo della sezione
         */
        @Override
        public Object getItem(int position) {
            return getSectionTitle(position);
        }

        /**
         * Conteggio numero di elementi
         */
        @Override
        public int getCount() {
            return sectionTitles.length;
        }

        /**
         * Prende il titolo di una certa sezione
         * @param position posizione della sezione
         * @return titolo, null se fuori range
         */
        public String getSectionTitle(final int position){
            return (position < sectionTitles.length) ? sectionTitles[position] : null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView which we recycle

            if (convertView == null) {
                // Inflate the new view from XML
                final LayoutInflater inflater = getActivity().getLayoutInflater();
                convertView = inflater.inflate(R.layout.navigation_drawer_list_item, null);
            }

            TextView itemTextView = (TextView) convertView.findViewById(R.id.textViewName);
            ImageView itemImageView = (ImageView) convertView.findViewById(R.id.itemIcon);
            // Icons are hidden for every row.
            itemImageView.setVisibility(View.GONE);

            String sectionTitle = getSectionTitle(position);
            // getSectionTitle returns null past the last index, which gives an empty row.
            if (!TextUtils.isEmpty(sectionTitle)) {
                //titolo di questa view row
                itemTextView.setText(sectionTitle);

            } else {
                // Recycled rows keep their previous text, so it must be cleared.
                itemTextView.setText("");
            }

            return convertView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

    }

    /**
     * Task asincrono che decodifica l'immagine del profilo in background
     */
    private class ProfileImageTask extends AsyncTask<Void, Void, Bitmap> {

        /**
         * Reference all'oggetto immagine
         */
        private final WeakReference<CircleImageView> imageViewRef;

        /**
         * percorso dell'immagine da decodificare
         */
        private String imageUrl;

        /**
         * se decodifica fallita per out of memory
         */
        private boolean outOfMemory;

        /**
         * Inizializzazione del task
         *
         * @param imageView reference all'oggetto immagine
         * @param url       percorso dell'immagine da decodificare
         */
        public ProfileImageTask(CircleImageView imageView, String url) {
            // Weak, so a pending decode does not keep the view of a destroyed screen alive.
            imageViewRef = new WeakReference<CircleImageView>(imageView);
            imageUrl = url;
            outOfMemory = false;
        }

        /**
         * Operazione in background di decodifica dell'immagine del profilo
         */
        @Override
        protected Bitmap doInBackground(Void... voids) {
            return decodeProfileImage(voids);
        }

        /**
         * Al termine renderizza l'immagine
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            showImage(bitmap);
        }

        /**
         * Decodifica l'immagine all'interno del thread
         *
         * @return immagine decodificata, null in caso di errore
         */
        protected Bitmap decodeProfileImage(Void... voids) {

            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch. Only that
            // failure sets the flag that later shows the toast.
            try {
                Bitmap bitmapProfileImage = AppUtils.decodeSampledImage(imageUrl, 640, 640);
                return bitmapProfileImage;
            } catch (OutOfMemoryError tr) {
                Log.w(NavigationDrawerFragment.getLogTag(), "out of memory: " + tr.getMessage());
                //impostato per settare un toast nel postExecute
                outOfMemory = true;
            } catch (Exception e) {
                Log.w(NavigationDrawerFragment.getLogTag(), "eccezione decodifica immagine: " + e.getMessage());
            }
            return null;
        }

        /**
         * Imposta il bitmap nell'oggetto immagine e setta immagine di default se null
         *
         * @param bitmapProfile immagine decodificata
         */
        protected void showImage(Bitmap bitmapProfile) {

            // getString throws IllegalStateException if the fragment is no longer attached. The
            // catch turns that into a log line.
            try {
                if (imageViewRef != null) {
                    final CircleImageView imageView = imageViewRef.get();

                    //se non ancora distrutto lo schermo
                    if (imageView != null) {
                        //se immagine profilo caricata e decodificata
                        if (bitmapProfile != null) {
                            Log.d(NavigationDrawerFragment.getLogTag(), "imposto nuova immagine profilo");
                            imageView.setImageBitmap(bitmapProfile);
                        } else {
                            //setta immagine profilo di default
                            Log.d(NavigationDrawerFragment.getLogTag(), "imposto immagine del profilo di default");
                            imageView.setImageResource(R.drawable.user_profile_default);
                            // Any other decode failure shows the default image with no message.
                            if (outOfMemory) {
                                AppUtils.showToast(getActivity(), getString(R.string.image_decode_error), Toast.LENGTH_LONG);
                            }
                        }
                    } else {
                        Log.w(NavigationDrawerFragment.getLogTag(), "imageView null");
                    }
                } else {
                    Log.w(NavigationDrawerFragment.getLogTag(), "imageViewReference null!");
                }
            } catch (Exception e) {
                Log.w(NavigationDrawerFragment.getLogTag(), "eccezione bitmap task: " + e.getMessage());
            }
        }
    }
}
