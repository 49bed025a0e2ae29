/*
 * Shows one recorded activity's summary, notes and photos, and sends it to Facebook, Twitter, a
 * system share chooser, Google Fit, Strava or Runalyze, each started by a switch. Loader 1 reads
 * the activity row named by the ElementId extra; onQueryFinished fills the fields and then calls
 * initActivity, which attaches the button and switch listeners, so those controls do nothing
 * before the load. The ActivityRecord in extraData holds the images, notes and send dates, and is
 * written back to the provider in onPause and after a Google Fit insert. Strava and Runalyze
 * uploads run in TaskIntentService and report back through local broadcasts; storage permission
 * request 202 resumes the action named by pendingStorageAction.
 */
package it.brivira.rungpstracker;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.FileProvider;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import it.brivira.rungpstracker.model3.AuthTokens;
import it.brivira.rungpstracker.model.TrackerUtils;
import it.brivira.rungpstracker.model2.ActivityRecord;
import it.brivira.rungpstracker.model2.AppPreferences;
import it.brivira.rungpstracker.model2.TrainingDetails;
import it.brivira.rungpstracker.utils.AppUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class ShareActivity extends BaseRunGpsActivity implements LoaderManager.LoaderCallbacks<Cursor>
{

    private final static String LOG_TAG = ShareActivity.class.getCanonicalName();
    /**
     * -1 until the ElementId extra is read. Values of 0 or less close the screen in
     * initActivity.
     */
    private long activityId = -1;
    /**
     * 0 selects kilometres; any other value selects miles, both in buildSummary and in the
     * Facebook distance. It is read from AppPreferences only when the ElementId extra is present,
     * and it is also restored from saved state.
     */
    private int distanceUnit = 0;
    /**
     * Numeric activity type from column 1 of the activity row. buildSummary maps it to a label
     * through activities_values, and the Facebook share maps it to an Open Graph action type.
     */
    private int activityType;
    /**
     * Distance in metres: buildSummary divides it by 1000 to show kilometres.
     */
    private float distance;
    private int calories;
    /**
     * Duration in milliseconds. buildSummary computes distance * 1000 / duration to get m/s, and
     * the Facebook share divides it by 1000 to get seconds.
     */
    private long duration;
    private int steps;
    /**
     * Start time as epoch milliseconds. It is used for the upload file names, the Google Fit
     * session start and the Facebook start_time.
     */
    private long startTime;

    /**
     * True while a Google Play services resolution started with request 1013 is in progress, so
     * onConnectionFailed does not launch a second one. It is cleared when result 1013 arrives, and
     * it survives recreation through saved state.
     */
    private boolean authStatePending = false;
    /**
     * Built lazily by connectGoogleFit. It is reconnected in onStart and disconnected in onStop
     * while it exists, and stopGoogleFitClient(true, ...) discards it so the next switch toggle
     * builds a fresh client.
     */
    private GoogleApiClient googleApiClient = null;

    /**
     * Created on the first prepareServiceSettings call and reloaded on every later call, so token
     * changes made in the connection screens are seen on the next toggle.
     */
    private AppPreferences serviceSettings = null;
    /**
     * Null until loader 1 delivers the row. Many methods treat null as "not loaded": the pager
     * shows zero pages, the flipper is hidden and the sharing code uses an empty image list.
     */
    private ActivityRecord extraData = null;

    /**
     * Notes text as last loaded or saved. onPause compares it with the EditText to decide whether
     * the row must be rewritten.
     */
    private String notes;
    // azione in attesa del permesso di scrittura: 0 camera, 1 galleria, -1 strava, -2 runalyze
    private int pendingStorageAction = 0;

    /**
     * Side output of buildSummary, made from the activity label and the elapsed time. It becomes
     * the Facebook og:title, and the app name is used when it is empty.
     */
    private String shareTitle;
    private ViewPager imagePager;
    private ImagePagerAdapter imageAdapter;
    /**
     * Set once the Twitter composer has been shown. onResume then unchecks the Twitter switch,
     * because the composer hands back no result to this screen.
     */
    private boolean tweetSent;

    /**
     * Parsed from the training_session_details column when that column is not null. Its executed
     * warm-up and cool-down are subtracted from the totals whenever effectiveTime is on.
     */
    private TrainingDetails trainingSession;
    /**
     * When true and a training session exists, the warm-up and cool-down are excluded from the
     * summary, the Facebook and Google Fit payloads, and the Strava and Runalyze uploads, which
     * receive the flag.
     */
    private boolean effectiveTime;

    /**
     * Registered in onResume and unregistered in onPause, so upload results are handled only while
     * the screen is in the foreground.
     */
    private UploadResultReceiver broadcastReceiver;

    private ShareDialog facebookShareDialog;
    private CallbackManager callbackManager;

    /**
     * True from the creation of loader 2 (positions for Facebook) until onQueryFinished or
     * onLoaderReset handles it. It is saved so that a recreated screen restarts the loader and
     * onResume shows the progress dialog again.
     */
    private boolean loadingPositions;

    /**
     * At most one dialog exists at a time: showProgressDialog dismisses the previous one before it
     * creates a new one.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Resets the per-screen state, registers the Facebook callbacks, reads the intent extras and
     * starts loader 1. It also builds the image pager and the media spinner. The controls that
     * depend on the activity data are set up later by initActivity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        configureAds();

        // These resets run on every creation; only authStatePending is read back here, and the
        // other saved values are applied in onRestoreInstanceState, which runs after onCreate.
        tweetSent = false;

        effectiveTime = false;

        pendingStorageAction = 0;
        loadingPositions = false;

        extraData = null;

        progressDialog = null;

        // Restoring this flag keeps a recreated screen from starting a second Google Fit
        // resolution while the first one is still open.
        if (savedInstanceState != null)
        {
            authStatePending = savedInstanceState.getBoolean("auth_state_pending");
        }

        //callbacks per facebook sdk
        callbackManager = CallbackManager.Factory.create();
        // The share dialog reports through callbackManager, which onActivityResult feeds. All
        // three outcomes uncheck the Facebook switch, so the user can toggle it again for another
        // share.
        facebookShareDialog = new ShareDialog(this);
        facebookShareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>()
        {
            @Override
            public void onSuccess(Sharer.Result facebookShareResult)
            {
                Log.d(LOG_TAG, "facebook share result ok: " + facebookShareResult.getPostId());
                try
                {
                    AppUtils.showToast(ShareActivity.this, getString(R.string.facebook_share_ok), Toast.LENGTH_SHORT);
                    SwitchCompat chk = (SwitchCompat) findViewById(R.id.switchFacebook);
                    chk.setChecked(false);
                } catch (Exception e)
                {
                    Log.w(LOG_TAG, "eccezione facebook on success: " + e.getMessage());
                }
            }

            @Override
            public void onCancel()
            {
                Log.d(LOG_TAG, "facebook share result canceled");
                try
                {
                    SwitchCompat chk = (SwitchCompat) findViewById(R.id.switchFacebook);
                    chk.setChecked(false);
                } catch (Exception e)
                {
                    Log.w(LOG_TAG, "eccezione facebook on cancel: " + e.getMessage());
                }
            }

            @Override
            public void onError(FacebookException fe)
            {
                Log.d(LOG_TAG, "facebook share result error: " + fe.getMessage());
                try
                {
                    AppUtils.showToast(ShareActivity.this, getString(R.string.facebook_share_error), Toast.LENGTH_LONG);
                    SwitchCompat chk = (SwitchCompat) findViewById(R.id.switchFacebook);
                    chk.setChecked(false);
                } catch (Exception e)
                {
                    Log.w(LOG_TAG, "eccezione facebook on error: " + e.getMessage());
                }
            }
        });

        // A missing intent leaves extras null, so activityId stays -1 and no loader starts.
        Bundle extras = null;
        Intent intent = getIntent();
        if (intent != null)
        {
            extras = intent.getExtras();
        } else
        {
            Log.w(LOG_TAG, "intent null, impossibile ottenere extra");
        }

        // Defaults are set before the extras are read, so a screen opened without ElementId keeps
        // activityId at -1.
        notes = "";
        activityId = -1;
        trainingSession = null;
        shareTitle = "";

        // The initial effective-time choice can come from the caller; updatePagerControls later
        // copies it into the checkbox.
        if ((extras != null) && extras.containsKey("effective_time"))
        {
            effectiveTime = extras.getBoolean("effective_time");
        }

        // Loader 1 starts only when ElementId is present. Without the extra, onQueryFinished and
        // initActivity are not reached from here.
        if ((extras != null) && extras.containsKey("ElementId"))
        {
            activityId = extras.getLong("ElementId");

            // The preferences object is used only to read the distance unit, and it is released
            // right away.
            AppPreferences settings = new AppPreferences(this);
            settings.loadDistanceUnit();
            distanceUnit = settings.getDistanceUnit();
            settings.release();

            // loader 1: dati dell'attività
            getSupportLoaderManager().initLoader(1, null, this);
        }

        // Instantiate a ViewPager and a PagerAdapter.
        imagePager = (ViewPager) findViewById(R.id.imagePager);
        // The adapter is attached before any data exists; getCount returns 0 until extraData is
        // loaded, and initActivity then calls notifyDataSetChanged.
        imageAdapter = new ImagePagerAdapter(this);
        imagePager.setAdapter(imageAdapter);
        imageAdapter.notifyDataSetChanged();

        // The order of add_photo_options matters: the add-photo click handler treats the first
        // entry as the camera and any other entry as the gallery.
        Spinner spinner = (Spinner) findViewById(R.id.add_media_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.add_photo_options, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // Changing page only needs the arrow buttons updated, because each page view loads its own
        // image.
        imagePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrollStateChanged(int state)
            {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {

            }

            @Override
            public void onPageSelected(int position)
            {
                Log.d(LOG_TAG, "page selected, new position: " + position);
                updatePagerControls();
            }
        });

        // At this point extraData is null, so this call just hides the flipper until the data
        // arrives.
        updatePagerControls();
    }

    /**
     * Runs after loader 1 has filled the fields, and closes the screen when activityId is not
     * positive or buildSummary returns empty text. It then fills the notes and send-date labels
     * and attaches the listeners. Each listener is cleared before it is set, so a second call (for
     * example a reload by loader 1) replaces the handlers instead of stacking them.
     */
    private void initActivity()
    {
        Log.d(LOG_TAG, "init activity");
        //se l'activity non è valida o il summary è vuoto chiudo
        if ((activityId <= 0) || (TextUtils.isEmpty(buildSummary(false))))
        {
            Log.w(LOG_TAG, "activityId < 0 o summary vuoto, chiudo activity");
            finish();
            return;
        }

        // From here on extraData is non-null, so the image, notes and send-date code can use it
        // without loading again.
        if (extraData == null)
        {
            extraData = new ActivityRecord();
            Log.w(LOG_TAG, "extra data null, costruito usando i valori di default");
        }

        // This overwrites the EditText with the notes stored in the row.
        final EditText editTextNotes = (EditText) findViewById(R.id.editTextNotes);
        editTextNotes.setText(notes);

        imageAdapter.notifyDataSetChanged();
        updatePagerControls();

        final TextView textViewGoogleFitSend = (TextView) findViewById(R.id.textViewGoogleFitSend);
        final SwitchCompat switchGoogleFit = (SwitchCompat) findViewById(R.id.switchGoogleFit);

        // A positive send date means the activity was already sent: the date label is shown and
        // the switch is relabelled for sending again.
        if ((extraData != null) && (extraData.getGoogleFitSendDate() > 0))
        {
            String sendDateMessage = this.getString(R.string.google_fit_send_date, TrackerUtils.formatDateTimeLong(this, extraData.getGoogleFitSendDate()));

            textViewGoogleFitSend.setText(sendDateMessage);
            textViewGoogleFitSend.setVisibility(View.VISIBLE);

            switchGoogleFit.setText(R.string.re_share_google_fit);
        } else
        {
            textViewGoogleFitSend.setVisibility(View.GONE);
            switchGoogleFit.setText(R.string.share_google_fit);
        }

        final TextView textViewStravaSend = (TextView) findViewById(R.id.textViewStravaSend);
        final SwitchCompat switchStrava = (SwitchCompat) findViewById(R.id.switchStrava);

        //gestione invio a strava
        if ((extraData != null) && (extraData.getStravaSendDate() > 0))
        {
            String sendDateMessage = this.getString(R.string.strava_send_date, TrackerUtils.formatDateTimeLong(this, extraData.getStravaSendDate()));

            textViewStravaSend.setText(sendDateMessage);
            textViewStravaSend.setVisibility(View.VISIBLE);
        } else
        {
            textViewStravaSend.setVisibility(View.GONE);
        }

        final TextView textViewRunalyzeSend = (TextView) findViewById(R.id.textViewRunalyzeSend);
        final SwitchCompat switchRunalyze = (SwitchCompat) findViewById(R.id.switchRunalyze);

        //gestione invio a runalyze
        if ((extraData != null) && (extraData.getRunalyzeSendDate() > 0))
        {
            String sendDateMessage = this.getString(R.string.runalyze_send_date, TrackerUtils.formatDateTimeLong(this, extraData.getRunalyzeSendDate()));

            textViewRunalyzeSend.setText(sendDateMessage);
            textViewRunalyzeSend.setVisibility(View.VISIBLE);
        } else
        {
            textViewRunalyzeSend.setVisibility(View.GONE);
        }

        ImageButton addPhoto = (ImageButton) findViewById(R.id.image_add);
        // Remove any previous listener first
        addPhoto.setOnClickListener(null);
        // Records in pendingStorageAction whether the camera or the gallery was chosen. It then
        // either runs that choice directly or asks for write-storage permission first.
        addPhoto.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Spinner spinner = (Spinner) findViewById(R.id.add_media_spinner);

                // The spinner's text is compared with the first string of add_photo_options. For
                // example, if the first option is selected the value is 0 (camera); any other
                // option gives 1 (gallery).
                String selected = spinner.getSelectedItem().toString();

                //mi regolo per fare partire l'activity giusta
                String[] entries = getResources().getStringArray(R.array.add_photo_options);

                // With an empty options array, pendingStorageAction keeps whatever value it had
                // before.
                if (entries.length > 0)
                {
                    if (selected.equals(entries[0]))
                    {
                        pendingStorageAction = 0;
                    } else
                    {
                        pendingStorageAction = 1;
                    }
                }

                // Write-storage permission is required for both camera and gallery. Request 202 is
                // resumed in onRequestPermissionsResult using pendingStorageAction.
                int permissionCheck = ContextCompat.checkSelfPermission(ShareActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // Without the permission, nothing is dispatched here. A request goes out either
                // directly or from the rationale dialog.
                if (permissionCheck != PackageManager.PERMISSION_GRANTED)
                {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(ShareActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    {
                        //mostro dialog di attenzione per permesso accesso
                        ReadStoragePermissionDialog pmd = new ReadStoragePermissionDialog();
                        pmd.setCancelable(false);
                        AppUtils.showDialogSafely(pmd, getString(R.string.read_storage_permission_title), ShareActivity.this);
                    } else
                    {
                        // No explanation needed, we can request the permission.
                        ActivityCompat.requestPermissions(ShareActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 202);
                    }
                } else
                {

                    // The permission is already granted, so the chosen source is opened right
                    // away.
                    if (pendingStorageAction == 0)
                    {
                        Log.d(LOG_TAG, "add photo da camera");
                        dispatchTakePhotoIntent();
                    } else
                    {
                        Log.d(LOG_TAG, "add photo da gallery");
                        dispatchPickImageIntent();
                    }
                }
            }
        });

        // Toggling effective time rebuilds the on-screen summary. buildShareText reads that
        // TextView for the non-Twitter shares, so they pick up the change.
        CheckBox chkEffectiveTime = (CheckBox) findViewById(R.id.checkBoxEffectiveTime);
        // Remove any previous listener first
        chkEffectiveTime.setOnCheckedChangeListener(null);
        chkEffectiveTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked)
            {
                Log.d(LOG_TAG, "effective time changed, nuovo stato: " + checked);
                // updatePagerControls sets this checkbox from effectiveTime, so this listener may
                // run with the value the field already has; that only re-renders the same summary.
                effectiveTime = checked;
                updateSummaryText();
            }
        });

        //se siamo in un allenamento mostro checkbox per tempo effettivo
        boolean isTraining = false;

        // The option applies only when a training session exists and extraData.getType() is 0; in
        // the other cases isTraining stays false and the checkbox is hidden.
        if ((trainingSession != null) && (extraData.getType() == 0))
        {
            //defaticamento eseguito, con frequenza cardiaca valida se l'attività la ha
            boolean showForCoolDown = ((trainingSession.getExecutedCoolDown() != null) &&
                    trainingSession.getExecutedCoolDown().isComplete() &&
                    ((extraData == null) || (extraData.getAverageHeartRate() <= 30) || (trainingSession.getExecutedCoolDown().hasHeartRateData())));

            //riscaldamento eseguito, con frequenza cardiaca valida se l'attività la ha
            boolean showForWarmUp = ((trainingSession.getExecutedWarmUp() != null) &&
                    trainingSession.getExecutedWarmUp().isComplete() &&
                    ((extraData == null) || (extraData.getAverageHeartRate() <= 30) || (trainingSession.getExecutedWarmUp().hasHeartRateData())));

            // A phase counts if it is complete and, when the activity's average heart rate is
            // above 30, it also has heart-rate data. For example, with an average of 0 any
            // complete warm-up or cool-down is enough to show the checkbox.
            isTraining = showForCoolDown || showForWarmUp;
        }


        // GONE rather than INVISIBLE, so the checkbox takes no space in the layout for activities
        // that are not trainings.
        if (isTraining)
        {
            chkEffectiveTime.setVisibility(View.VISIBLE);
        } else
        {
            chkEffectiveTime.setVisibility(View.GONE);
        }

        //pulsanti per scorrere le immagini
        ImageButton btnPrevious = (ImageButton) findViewById(R.id.flipper_previous);
        ImageButton btnNext = (ImageButton) findViewById(R.id.flipper_next);

        btnPrevious.setOnClickListener(null);
        // Moves back one page only from index 1 or higher; at index 0 it just refreshes the
        // arrows.
        btnPrevious.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (imagePager != null)
                {
                    int currItem = imagePager.getCurrentItem();

                    if ((currItem > 0) && (extraData != null))
                    {
                        currItem--;
                        imagePager.setCurrentItem(currItem);
                    } else
                    {
                        Log.w(LOG_TAG, "impossibile impostare prev item, currentItem: " + currItem);
                        updatePagerControls();
                    }
                }
            }
        });

        btnNext.setOnClickListener(null);
        // Moves forward only while the next index is inside the image list. For example, with 3
        // images on index 2 the next index is 3, which is not below 3, so the page stays and the
        // arrows are refreshed.
        btnNext.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (imagePager != null)
                {
                    int currItem = imagePager.getCurrentItem();

                    if (extraData != null)
                    {
                        currItem++;

                        if (currItem >= extraData.getImagePaths().size())
                        {
                            Log.w(LOG_TAG, "impossibile impostare nextItem, supera massimo index: " + currItem);
                            updatePagerControls();
                        } else
                        {
                            imagePager.setCurrentItem(currItem);
                        }
                    }
                }
            }
        });

        //check facebook
        final SwitchCompat switchFacebook = (SwitchCompat) findViewById(R.id.switchFacebook);
        switchFacebook.setOnCheckedChangeListener(null);
        // Checking the switch starts the Facebook flow. The Open Graph content is built only when
        // loader 2 finishes, in onQueryFinished with token 2. Unchecking does nothing; the
        // callbacks and error paths reset the switch.
        switchFacebook.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked)
            {
                if (checked)
                {
                    // Notes plus the on-screen summary, with no URL and no app name. The share
                    // goes ahead if this text is non-empty or at least one image exists.
                    String testoMessaggio = buildShareText(false, false, false);

                    if (!TextUtils.isEmpty(testoMessaggio) || ((extraData != null) && (extraData.getImagePaths().size() > 0)))
                    {

                        // canShow tells whether the Facebook share dialog can present Open Graph
                        // content on this device; when it cannot, only a warning is logged.
                        if (ShareDialog.canShow(ShareOpenGraphContent.class))
                        {
                            Log.d(LOG_TAG, "richiesta condivisione tramite facebook");

                            // loader 2: posizioni, al termine viene inviato il contenuto
                            getSupportLoaderManager().initLoader(2, null, ShareActivity.this);
                        } else
                        {
                            Log.w(LOG_TAG, "impossibile condividere link con facebook");
                        }
                    } else
                    {
                        AppUtils.showToast(ShareActivity.this, getString(R.string.share_error), Toast.LENGTH_LONG);
                    }
                }
            }
        });

        /******GESTIONE CHECKBOX TWITTER**************/
        final SwitchCompat switchTwitter = (SwitchCompat) findViewById(R.id.switchTwitter);
        switchTwitter.setOnCheckedChangeListener(null);
        // Opens the Twitter composer with text built under the tweet length limits and, at most,
        // the first image. The image is shared as a FileProvider content URI so the composer can
        // read the private file.
        switchTwitter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked)
            {
                if (checked)
                {
                    // The Twitter text includes the app name but no URL, and uses
                    // buildSummary(true), which leaves out heart rate and steps.
                    String testoMessaggio = buildShareText(false, true, true);

                    if (!TextUtils.isEmpty(testoMessaggio) || ((extraData != null) && (extraData.getImagePaths().size() > 0)))
                    {

                        try
                        {
                            TweetComposer.Builder twitterComposer = new TweetComposer.Builder(ShareActivity.this)
                                    .text(testoMessaggio);

                            ArrayList<File> images;

                            if (extraData != null)
                            {
                                // Only images.get(0) is attached below, even when more images
                                // exist.
                                images = extraData.getImageFiles();
                            } else
                            {
                                images = new ArrayList<>();
                            }

                            if (images.size() > 0)
                            {
                                File toShare = images.get(0);

                                Uri uri = FileProvider.getUriForFile(ShareActivity.this,
                                        "it.brivira.rungpstracker.fileprovider",
                                        toShare);

                                twitterComposer.image(uri);
                            }

                            twitterComposer.show();

                            // The composer does not return here through onActivityResult, so this
                            // flag lets onResume reset the switch when the user comes back.
                            tweetSent = true;

                        } catch (Exception e)
                        {
                            Log.w(LOG_TAG, "impossibile inviare tweet: " + e.getMessage());
                        }
                    } else
                    {
                        AppUtils.showToast(ShareActivity.this, getString(R.string.share_error), Toast.LENGTH_LONG);
                    }
                }
            }
        });

        /****************GESTIONE GOOGLE FIT SHARE**********************/

        switchGoogleFit.setOnCheckedChangeListener(null);
        // Google Fit sharing needs the Fit app to be installed. When it is missing, the switch is
        // turned back off right away; otherwise the insert starts from onConnected once the client
        // connects.
        switchGoogleFit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked)
            {
                if (isChecked)
                {
                    // The check looks up the Fit app by package name through
                    // AppUtils.isAppInstalled.
                    if (AppUtils.isAppInstalled("com.google.android.apps.fitness", ShareActivity.this))
                    {
                        connectGoogleFit();
                    } else
                    {
                        AppUtils.showToast(ShareActivity.this, getString(R.string.google_fit_not_installed), Toast.LENGTH_LONG);
                        //devo mettere checkbox a false
                        SwitchCompat switchGoogleFit = (SwitchCompat) findViewById(R.id.switchGoogleFit);
                        switchGoogleFit.setChecked(false);
                    }
                }
            }
        });


        //controllo credenziali runalyze, se richiesto genero errore e blocco
        switchRunalyze.setOnCheckedChangeListener(null);

        // Runalyze upload needs stored OAuth parameters and write-storage permission. When either
        // is missing, the switch is reset and the user is sent to the auth dialog or the
        // permission request.
        switchRunalyze.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked)
            {
                if (isChecked)
                {
                    // Reloads the preferences so parameters saved by RunalyzeConnectionActivity
                    // since the last toggle are seen.
                    prepareServiceSettings();

                    //carico token da usare
                    String runalyzeOauthParams = serviceSettings.getRunalyzeOauthParams();

                    AuthTokens tokens = new AuthTokens(runalyzeOauthParams);

                    // Incomplete parameters open RunalyzeAuthDialog; its OK button leads to
                    // RunalyzeConnectionActivity.
                    if (tokens.isIncomplete())
                    {
                        RunalyzeAuthDialog dialog = new RunalyzeAuthDialog();
                        String message = getString(R.string.runalyze_auth_needed);

                        Bundle mArgs = new Bundle();
                        mArgs.putString("Message", message);
                        dialog.setArguments(mArgs);
                        AppUtils.showDialogSafely(dialog, "runalyze auth needed", ShareActivity.this);

                        //reset switch
                        SwitchCompat switchRunalyze = (SwitchCompat) findViewById(R.id.switchRunalyze);
                        switchRunalyze.setChecked(false);
                    } else
                    {
                        int permissionCheck = ContextCompat.checkSelfPermission(ShareActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        // When permission is missing the upload does not start now;
                        // onRequestPermissionsResult resumes it under request 202.
                        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
                        {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(ShareActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                            {
                                //mostro dialog di attenzione per permesso accesso
                                WriteStoragePermissionDialog pmd = new WriteStoragePermissionDialog();
                                pmd.setCancelable(false);
                                AppUtils.showDialogSafely(pmd, getString(R.string.write_storage_permission_title), ShareActivity.this);
                            } else
                            {
                                // No explanation needed, we can request the permission.
                                ActivityCompat.requestPermissions(ShareActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 202);
                            }

                            // Setting this after the request call is enough, because the
                            // permission result arrives later, on a separate callback.
                            pendingStorageAction = -2;

                            //reset switch
                            SwitchCompat switchRunalyze = (SwitchCompat) findViewById(R.id.switchRunalyze);
                            switchRunalyze.setChecked(false);
                        } else
                        {
                            //ok permesso concesso, faccio partire upload e attendo con progress dialog
                            uploadToRunalyze();
                        }
                    }
                }
            }
        });

        //controllo credenziali strava, se richiesto genero errore e blocco
        switchStrava.setOnCheckedChangeListener(null);

        // Same flow as Runalyze, but it checks the Strava access token, opens StravaAuthDialog,
        // and uses -1 as the pending action.
        switchStrava.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked)
            {
                if (isChecked)
                {
                    prepareServiceSettings();

                    //carico token da usare
                    String accessToken = serviceSettings.getStravaAccessToken();

                    AuthTokens token = new AuthTokens(accessToken);

                    if (token.isIncomplete())
                    {
                        StravaAuthDialog dialog = new StravaAuthDialog();
                        String message = getString(R.string.strava_auth_needed);

                        Bundle mArgs = new Bundle();
                        mArgs.putString("Message", message);
                        dialog.setArguments(mArgs);
                        AppUtils.showDialogSafely(dialog, "strava auth needed", ShareActivity.this);

                        //reset switch
                        SwitchCompat switchStrava = (SwitchCompat) findViewById(R.id.switchStrava);
                        switchStrava.setChecked(false);
                    } else
                    {

                        int permissionCheck = ContextCompat.checkSelfPermission(ShareActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
                        {

                            if (ActivityCompat.shouldShowRequestPermissionRationale(ShareActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                            {
                                //mostro dialog di attenzione per permesso accesso
                                WriteStoragePermissionDialog pmd = new WriteStoragePermissionDialog();
                                pmd.setCancelable(false);
                                AppUtils.showDialogSafely(pmd, getString(R.string.write_storage_permission_title), ShareActivity.this);
                            } else
                            {
                                // No explanation needed, we can request the permission.
                                ActivityCompat.requestPermissions(ShareActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 202);
                            }

                            // -1 routes a later grant of request 202 to uploadToStrava.
                            pendingStorageAction = -1;

                            //reset switch
                            SwitchCompat switchStrava = (SwitchCompat) findViewById(R.id.switchStrava);
                            switchStrava.setChecked(false);
                        } else
                        {
                            //ok permesso concesso, faccio partire upload e attendo con progress dialog
                            uploadToStrava();
                        }
                    }
                }
            }
        });

        /***********************CONDIVISIONE GENERICA************************/
        SwitchCompat switchGenericShare = (SwitchCompat) findViewById(R.id.switchGenericShare);
        switchGenericShare.setOnCheckedChangeListener(null);
        // Sends the text and images to any app through the system chooser. The chooser returns
        // with request 1012, which unchecks the switch.
        switchGenericShare.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked)
            {
                if (checked)
                {
                    // The generic share is the only caller that asks for both the app URL and the
                    // app name.
                    String testoMessaggio = buildShareText(true, true, false);

                    //controllo immagini
                    ArrayList<File> images;

                    if (extraData != null)
                    {
                        images = extraData.getImageFiles();
                    } else
                    {
                        images = new ArrayList<>();
                    }

                    // An empty text with no images cannot be shared, so only an error toast is
                    // shown.
                    if (TextUtils.isEmpty(testoMessaggio) && (images.size() == 0))
                    {
                        AppUtils.showToast(ShareActivity.this, getString(R.string.share_error), Toast.LENGTH_LONG);
                    } else
                    {
                        //creo intent con tipo immagine o testo
                        Intent sharingIntent = new Intent();

                        if (images.size() > 1)
                        {
                            sharingIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                            ArrayList<Uri> imageUris = new ArrayList<>();

                            for (File image : images)
                            {
                                Uri uri = FileProvider.getUriForFile(ShareActivity.this,
                                        "it.brivira.rungpstracker.fileprovider",
                                        image);

                                imageUris.add(uri);
                            }

                            sharingIntent.putExtra(Intent.EXTRA_STREAM, imageUris);
                        } else
                        {
                            sharingIntent.setAction(Intent.ACTION_SEND);

                            if (images.size() > 0)
                            {
                                Uri uri = FileProvider.getUriForFile(ShareActivity.this,
                                        "it.brivira.rungpstracker.fileprovider",
                                        images.get(0));

                                sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            }
                        }


                        // The MIME type depends only on whether there are images; text is still
                        // added as EXTRA_TEXT when images are present.
                        if (images.size() == 0)
                        {
                            sharingIntent.setType("text/plain");
                        } else
                        {
                            sharingIntent.setType("image/*");
                        }

                        if (!TextUtils.isEmpty(testoMessaggio))
                        {
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, testoMessaggio);
                        }

                        //inizializzo subject con il nome app
                        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));

                        // Wrapping the intent in a chooser makes the system list the apps that can
                        // handle it, and 1012 lets onActivityResult reset the switch whatever the
                        // outcome.
                        startActivityForResult(Intent.createChooser(sharingIntent, getString(R.string.share)), 1012);
                    }
                }
            }
        });
    }

    /**
     * Hands the upload to TaskIntentService and blocks the screen with a non-cancelable progress
     * dialog. UploadResultReceiver dismisses the dialog when the Runalyze result broadcast
     * arrives, and onPause also dismisses it.
     */
    private void uploadToRunalyze()
    {
        // The file name comes from the activity start time, formatted as
        // year_month_day'T'hour_minute_second with US digits in the device's default time zone.
        String fileName = new SimpleDateFormat("yyyy_MM_dd'T'HH_mm_ss", Locale.US).format(new Date(startTime));

        TaskIntentService.startRunalyzeUpload(this, fileName, activityId, effectiveTime);

        // The dialog is not cancelable, so the only ways out are the result broadcast or leaving
        // the screen.
        showProgressDialog(false, this.getString(R.string.sending_in_progress), this.getString(R.string.runalyze_send_message));

    }

    /**
     * Same flow as uploadToRunalyze, but it targets Strava and ends with the Strava result
     * broadcast.
     */
    private void uploadToStrava()
    {
        String fileName = new SimpleDateFormat("yyyy_MM_dd'T'HH_mm_ss", Locale.US).format(new Date(startTime));

        TaskIntentService.startStravaUpload(this, fileName, activityId, effectiveTime);

        showProgressDialog(false, this.getString(R.string.sending_in_progress), this.getString(R.string.strava_send_message));

    }

    /**
     * Saves the notes text, the ids and the flags needed to resume pending work after recreation.
     * extraData and trainingSession are not saved: they are reloaded through loader 1 because
     * onCreate reads ElementId from the intent again.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        Log.d(LOG_TAG, "salvo instance state");
        EditText editTextNotes = (EditText) findViewById(R.id.editTextNotes);
        savedInstanceState.putString("text", editTextNotes.getText().toString());
        savedInstanceState.putLong("ElementId", activityId);
        savedInstanceState.putInt("UnityOfDistance", distanceUnit);
        savedInstanceState.putBoolean("auth_state_pending", authStatePending);

        savedInstanceState.putBoolean("effectiveTime", effectiveTime);
        // Stored under LastTakePhotoType, so a permission result that arrives after recreation
        // still runs the camera, gallery, Strava or Runalyze action that was waiting.
        savedInstanceState.putInt("LastTakePhotoType", pendingStorageAction);

        savedInstanceState.putBoolean("IsLoadingPositions", loadingPositions);

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Runs after onCreate and puts back the values saved by onSaveInstanceState, then refreshes
     * the pager arrows and the summary from the restored flags.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d(LOG_TAG, "restore instance state");

        if (savedInstanceState != null)
        {
            EditText editTextNotes = (EditText) findViewById(R.id.editTextNotes);
            String text = savedInstanceState.getString("text");
            editTextNotes.setText(text);

            // Overrides the -1 set in onCreate with the saved id; loader 1 was already started in
            // onCreate using the intent's ElementId.
            activityId = savedInstanceState.getLong("ElementId");
            distanceUnit = savedInstanceState.getInt("UnityOfDistance");

            effectiveTime = savedInstanceState.getBoolean("effectiveTime");
            pendingStorageAction = savedInstanceState.getInt("LastTakePhotoType");

            loadingPositions = savedInstanceState.getBoolean("IsLoadingPositions");
        }

        updatePagerControls();
        updateSummaryText();

        // If a Facebook share was waiting for positions, initLoader(2) reattaches to the loader
        // that is still running or starts a new one, so the share still completes.
        if (loadingPositions)
        {
            Log.d(LOG_TAG, "inizializzo loader posizioni su restore instance state");
            getSupportLoaderManager().initLoader(2, null, ShareActivity.this);
        }
    }

    /**
     * Builds the text summary from the loaded fields, and with effectiveTime on it subtracts the
     * training warm-up and cool-down. It also sets shareTitle as a side effect. When isTwitter is
     * true, heart rate and steps are left out.
     */
    private String buildSummary(boolean isTwitter)
    {
        //per twitter non aggiungo frequenza cardiaca e passi
        String summary = "", activityDesc = "";

        // Working copies, so subtracting training phases never changes the stored totals.
        long effectiveDuration = duration;
        float effectiveDistance = distance;
        int effectiveCalories = calories;
        int effectiveSteps = this.steps;

        int averageHeartRate = 0;

        int heartRateNum = 0;
        long heartRateSum = 0;

        // Averages of 30 or below are treated as "no heart rate", so the bpm part is omitted.
        if ((extraData != null) && (extraData.getAverageHeartRate() > 30))
        {
            averageHeartRate = extraData.getAverageHeartRate();
        }

        // Heart-rate count and sum are reduced only while they are positive, and a new average
        // replaces the stored one only if both are still positive. For example: count 1000 and sum
        // 150000, minus a cool-down of 200/22000 and a warm-up of 100/10000, give 118000 / 700 =
        // 168.57, shown as 169.
        if (effectiveTime && (trainingSession != null))
        {
            if (extraData != null)
            {
                heartRateNum = extraData.getHeartRateNum();
                heartRateSum = extraData.getHeartRateSum();
            }

            if (trainingSession.getExecutedCoolDown() != null)
            {
                effectiveDistance -= trainingSession.getExecutedCoolDown().getDistance();
                effectiveDuration -= trainingSession.getExecutedCoolDown().getActiveTime();
                effectiveCalories -= trainingSession.getExecutedCoolDown().getCaloriesBurned();

                // The count and sum are each guarded on their own, so a zero heart-rate total
                // never goes negative.
                if (heartRateNum > 0)
                {
                    heartRateNum -= trainingSession.getExecutedCoolDown().getHeartRateNum();
                }

                if (heartRateSum > 0)
                {
                    heartRateSum -= trainingSession.getExecutedCoolDown().getHeartRateSum();
                }

                effectiveSteps -= trainingSession.getExecutedCoolDown().getStepsTaken();
            }

            if (trainingSession.getExecutedWarmUp() != null)
            {
                effectiveDistance -= trainingSession.getExecutedWarmUp().getDistance();
                effectiveDuration -= trainingSession.getExecutedWarmUp().getActiveTime();
                effectiveCalories -= trainingSession.getExecutedWarmUp().getCaloriesBurned();

                if (heartRateNum > 0)
                {
                    heartRateNum -= trainingSession.getExecutedWarmUp().getHeartRateNum();
                }

                if (heartRateSum > 0)
                {
                    heartRateSum -= trainingSession.getExecutedWarmUp().getHeartRateSum();
                }

                effectiveSteps -= trainingSession.getExecutedWarmUp().getStepsTaken();
            }

            if ((heartRateNum > 0) && (heartRateSum > 0))
            {
                //aggiorno valore da mostrare
                averageHeartRate = Math.round((heartRateSum * 1.0f) / heartRateNum);
            }
        }

        //ottengo stringhe
        String[] activityList = getResources().getStringArray(R.array.activities_options);

        // The type is looked up as text in activities_values, and the index found is used in
        // activities_options, so both arrays must stay in the same order. For example, if "3" sits
        // at index 2 of the values, options[2] is the label.
        if (activityList.length > activityType)
        {
            int activityValuesIndex = TrackerUtils.indexOfActivityOption(getResources().getStringArray(R.array.activities_values), String.valueOf(activityType));

            if ((activityValuesIndex >= 0) && (activityList.length > activityValuesIndex))
            {
                activityDesc = activityList[activityValuesIndex];
            }
        }

        float speed = 0;

        // Distance in metres times 1000, divided by duration in milliseconds, gives m/s. For
        // example, 5000 m in 1,500,000 ms gives 3.33 m/s.
        if (effectiveDuration > 0)
        {
            speed = (effectiveDistance * 1000f) / (effectiveDuration * 1f);//m/s
        }

        String distanceString = "", paceString = "";

        String elapsedTime = TrackerUtils.formatElapsed(effectiveDuration, false);

        // With zero distance both strings stay empty, so the no-distance template is used and no
        // pace is shown.
        if (effectiveDistance > 0f)
        {
            if (distanceUnit == 0)
            {
                //pace in secondi al km
                float paceSeconds = TrackerUtils.paceSecPerKm(speed);
                distanceString = TrackerUtils.formatDecimal(effectiveDistance / 1000f, true) + " " + getString(R.string.km_abbreviation);
                // TrackerUtils turns the speed into seconds per km; that value is rounded to whole
                // seconds and multiplied by 1000 to get the milliseconds passed to formatDuration.
                paceString = TrackerUtils.formatDuration((Math.round(paceSeconds)) * 1000L) + " " + getString(R.string.minutes_abbreviation_km);
            } else
            {
                //pace in secondi al miglio
                float paceSeconds = TrackerUtils.paceSecPerMile(speed);
                distanceString = TrackerUtils.formatDecimal(TrackerUtils.metersToMiles(effectiveDistance), true) + " " + getString(R.string.mi_abbreviation);
                paceString = TrackerUtils.formatDuration((Math.round(paceSeconds)) * 1000L) + " " + getString(R.string.minutes_abbreviation_miles);
            }
        }

        //ora gestisco indoor e laps
        if (extraData != null)
        {
            // Type 1 is labelled indoor mode; otherwise the isIndoor flag selects the no-GPS
            // label. Only one of the two suffixes is added.
            if (extraData.getType() == 1)
            {
                activityDesc += " - " + getString(R.string.pref_indoor_mode);
            } else if (extraData.isIndoor())
            {
                activityDesc += " - " + getString(R.string.no_gps_mode);
            }

            // Laps are appended to the distance text, so an activity with laps but zero distance
            // still uses the distance template, with an empty pace.
            if ((extraData.getExecutedLaps()) > 0)
            {
                if (!TextUtils.isEmpty(distanceString))
                {
                    distanceString += " - ";
                }

                distanceString += getResources().getQuantityString(R.plurals.numberOfLaps, extraData.getExecutedLaps(), extraData.getExecutedLaps());
            }
        }

        // The template is chosen by whether distanceString ended up empty, which includes the laps
        // text.
        if (TextUtils.isEmpty(distanceString))
        {
            //allenamento senza distanza
            summary = getString(R.string.activity_summary_no_distance, activityDesc, elapsedTime, String.valueOf(effectiveCalories));
        } else
        { //allenamento con distanza, mostro anche pace
            summary = getString(R.string.activity_summary, activityDesc, distanceString, elapsedTime, String.valueOf(effectiveCalories), paceString);
        }

        //pulisco e costruisco titolo per facebook
        shareTitle = getString(R.string.fb_share_title, activityDesc, elapsedTime);

        //aggiunte passi e frequenza cardiaca
        if ((averageHeartRate > 0) && !isTwitter)
        {
            summary += " ";
            summary += getString(R.string.average_bpm, String.valueOf(averageHeartRate));
        }

        if ((effectiveSteps > 0) && !isTwitter)
        {
            summary += " ";
            summary += getString(R.string.steps_desc, String.valueOf(effectiveSteps));
        }

        return summary;
    }

    /**
     * Refreshes the summary TextView. buildShareText reads that view for the non-Twitter shares,
     * and this call also refreshes shareTitle.
     */
    private void updateSummaryText()
    {
        TextView textViewSummary = (TextView) findViewById(R.id.textViewSummary);
        //carico summary e compongo frase
        String summary = buildSummary(false);

        textViewSummary.setText(summary);
    }

    @Override
    public void onDestroy()
    {
        Log.d(LOG_TAG, "onDestroy");
        super.onDestroy();
    }


    /**
     * Starts listening for upload results and refreshes the pager arrows and the summary. It also
     * reopens the positions progress dialog, which onPause dismissed, and resets the Twitter
     * switch after a return from the composer.
     */
    @Override
    public void onResume()
    {
        Log.d(LOG_TAG, "onResume");
        super.onResume();

        // Intent filter for incoming messages from service.
        IntentFilter filter = new IntentFilter();
        // The action strings must match the broadcasts sent by TaskIntentService;
        // UploadResultReceiver compares against the same literals.
        filter.addAction("it.brivira.rungpstracker.NotifyStravaUploadFinishedIntent");
        filter.addAction("it.brivira.rungpstracker.NotifyRunalyzeUploadFinishedIntent");

        broadcastReceiver = new UploadResultReceiver();

        // Register for the particular broadcast based on ACTION string
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);

        updatePagerControls();
        updateSummaryText();

        // onPause always dismisses the progress dialog, so a positions load that is still running
        // needs it shown again here.
        if (loadingPositions)
        {
            showProgressDialog(true, getString(R.string.loading_title), getString(R.string.loading_message));
        }

        //gestisco reset checkbox di twitter
        if (tweetSent)
        {
            // tweetSent is cleared only in onCreate, so this reset runs on every resume after the
            // first tweet; unchecking a switch that is already off changes nothing.
            try
            {
                Log.d(LOG_TAG, "necessario resettare twitter share checkbox");
                SwitchCompat chk = (SwitchCompat) findViewById(R.id.switchTwitter);
                chk.setChecked(false);
            } catch (Exception e)
            {
                Log.w(LOG_TAG, "eccezione reset twitter share checkbox: " + e.getMessage());
            }
        }
    }

    /**
     * Turns the upload-finished broadcasts into user feedback. Both branches close the progress
     * dialog, report the integer result and uncheck the matching switch, so another upload can be
     * started.
     */
    private class UploadResultReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (action.equals("it.brivira.rungpstracker.NotifyStravaUploadFinishedIntent"))
            {
                dismissProgressDialog();
                // A missing Result extra reads as 0 and is reported as a generic error.
                int result = intent.getIntExtra("Result", 0);
                Log.d(LOG_TAG, "esito condivisione: " + result);

                // 2 opens the auth dialog with the auth-error message so the user can reconnect; 3
                // shows the forbidden toast, 4 the duplicate toast, 0 the generic error and 1
                // success. Any other value shows nothing, but the switch is still reset.
                if (result == 2)
                {
                    StravaAuthDialog dialog = new StravaAuthDialog();
                    String message = getString(R.string.strava_auth_error_dialog);

                    Bundle mArgs = new Bundle();
                    mArgs.putString("Message", message);
                    dialog.setArguments(mArgs);
                    AppUtils.showDialogSafely(dialog, "strava_auth_error", ShareActivity.this);
                } else if (result == 3)
                { //avviso che non è stato possibile aggiornare strava
                    AppUtils.showToast(context, getString(R.string.strava_forbidden_error), Toast.LENGTH_LONG);
                } else if (result == 4)
                { //avviso che non è stato possibile aggiornare strava
                    AppUtils.showToast(context, getString(R.string.strava_activity_duplicate_error), Toast.LENGTH_LONG);
                } else if (result == 0)
                { //errore generico aggiornamento strava
                    AppUtils.showToast(context, getString(R.string.strava_generic_error), Toast.LENGTH_LONG);
                } else if (result == 1)
                { //aggiornamento su strava ok
                    AppUtils.showToast(context, getString(R.string.strava_upload_ok), Toast.LENGTH_SHORT);
                }

                // The switch is reset whatever the outcome; the listener only acts on checked, so
                // this does not start a new upload.
                SwitchCompat switchStrava = (SwitchCompat) findViewById(R.id.switchStrava);
                switchStrava.setChecked(false);
            } else if (action.equals("it.brivira.rungpstracker.NotifyRunalyzeUploadFinishedIntent"))
            {
                dismissProgressDialog();
                int result = intent.getIntExtra("Result", 0);
                Log.d(LOG_TAG, "esito condivisione: " + result);

                // Runalyze handles 2, 4, 0 and 1 in the same way as Strava; there is no branch for
                // 3.
                if (result == 2)
                {
                    RunalyzeAuthDialog dialog = new RunalyzeAuthDialog();
                    String message = getString(R.string.runalyze_auth_error_dialog);

                    Bundle mArgs = new Bundle();
                    mArgs.putString("Message", message);
                    dialog.setArguments(mArgs);
                    AppUtils.showDialogSafely(dialog, "runalyze_auth_error", ShareActivity.this);
                } else if (result == 4)
                { //avviso che non è stato possibile aggiornare runalyze
                    AppUtils.showToast(context, getString(R.string.runalyze_activity_duplicate_error), Toast.LENGTH_LONG);
                } else if (result == 0)
                { //errore generico aggiornamento runalyze
                    AppUtils.showToast(context, getString(R.string.runalyze_generic_error), Toast.LENGTH_LONG);
                } else if (result == 1)
                { //aggiornamento su runalyze ok
                    AppUtils.showToast(context, getString(R.string.runalyze_upload_ok), Toast.LENGTH_SHORT);
                }

                SwitchCompat switchRunalyze = (SwitchCompat) findViewById(R.id.switchRunalyze);
                switchRunalyze.setChecked(false);
            } else
            {
                Log.w(LOG_TAG, "action non gestita: " + action);
            }
        }
    }

    /**
     * Releases the progress dialog and the broadcast receiver, then writes the notes and the image
     * changes back to the activity row when something changed.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        Log.d(LOG_TAG, "onPause");

        // A dialog still showing when the activity goes away would leak its window, so it is
        // dismissed on every pause.
        dismissProgressDialog();

        // After unregistering, results that arrive while the screen is paused are not delivered to
        // this screen.
        if (broadcastReceiver != null)
        {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        }

        broadcastReceiver = null;

        EditText editTextNotes = (EditText) findViewById(R.id.editTextNotes);
        String currentText = editTextNotes.getText().toString();
        boolean shouldSave = false;

        // A save happens when extraData reports changes (isDirty) or when the EditText text
        // differs from notes. For example, unchanged notes with no image edits cause no write.
        if (((extraData != null) && extraData.isDirty()) || ((currentText != null) && ((notes == null) || (!notes.equals(currentText)))))
        {
            shouldSave = true;
        }

        if (shouldSave)
        {
            //salvo testo
            if (currentText != null)
            {
                notes = currentText;
            }

            // The write needs loaded data and a valid row id; otherwise only the in-memory notes
            // are updated.
            if ((extraData != null) && (activityId > 0))
            {
                //aggiungo nuove note al database
                extraData.setNotes(notes);
                extraData.setDirty(false);

                Log.d(LOG_TAG, "salvo nuove note o nuove immagini");
                // The whole ActivityRecord is saved as JSON into the extra_datas column of the row
                // whose _id is activityId, and the dirty flag is cleared first so the next pause
                // does not write it again.
                ContentValues updatevalues = new ContentValues();
                // Assign values for each row.
                updatevalues.put("extra_datas", extraData.toJsonString());
                //aggiorno valore per activity id
                getContentResolver().update(RunGpsContentProvider.ACTIVITIES_URI, updatevalues, "_id=" + activityId, null);
            } else
            {
                Log.w(LOG_TAG, "impossibile salvare nuove note, extra data null o activity id non valido");
            }
        }

    }

    /**
     * Disconnects the client but keeps it, so onStart can reconnect it.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        stopGoogleFitClient(false, false);
    }

    /**
     * Reconnecting runs onConnected again, which starts another insert task. The client still
     * exists only while an insert has not finished, because onInsertResult discards it.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        if (googleApiClient != null)
        {
            googleApiClient.connect();
        }
    }

    /**
     * Disconnects the Google Fit client if it is connected or connecting. resetClient drops the
     * client so the next toggle rebuilds it; reportError also shows the share error toast. With no
     * client, neither flag has any effect.
     */
    private void stopGoogleFitClient(boolean resetClient, boolean reportError)
    {
        if (googleApiClient != null)
        {
            if (googleApiClient.isConnected() || googleApiClient.isConnecting())
            {
                googleApiClient.disconnect();
            }

            if (resetClient)
            {
                googleApiClient = null;
            }

            if (reportError)
            {
                Log.w(LOG_TAG, "errore invio a google fit");
                AppUtils.showToast(this, getString(R.string.google_fit_share_error), Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Builds the share text from the trimmed notes and the summary, each followed by a blank line,
     * then the app name and the URL when asked. For Twitter it enforces length thresholds. The app
     * name and URL are added only when notes or summary gave some text.
     */
    private String buildShareText(boolean includeUrl, boolean includeAppName, boolean forTwitter)
    {
        StringBuilder shareTextBuilder = new StringBuilder("");
        EditText editTextNotes = (EditText) findViewById(R.id.editTextNotes);
        TextView textViewSummary = (TextView) findViewById(R.id.textViewSummary);

        String notes = editTextNotes.getText().toString().trim();
        String summary;

        // Outside Twitter the summary is read from the on-screen TextView, so it only matches the
        // current effective-time choice after updateSummaryText has refreshed it. Twitter
        // rebuilds it without heart rate and steps.
        if (forTwitter)
        {
            summary = buildSummary(forTwitter);
        } else
        {
            summary = textViewSummary.getText().toString().trim();
        }

        // CRLF pairs separate notes, summary and footer in the shared text.
        if (!TextUtils.isEmpty(notes))
        {
            shareTextBuilder.append(notes);
            shareTextBuilder.append("\r\n\r\n");
        }

        // For Twitter the summary is added only if it keeps the text under 140 characters. For
        // example, 40 characters of notes give 44 characters in the builder; a 100-character
        // summary makes 144, so it is skipped.
        if (!TextUtils.isEmpty(summary))
        {
            //tronco se necessario
            if (!forTwitter || ((shareTextBuilder.length() + summary.length()) < 140))
            {
                shareTextBuilder.append(summary);
                shareTextBuilder.append("\r\n\r\n");
            }
        }

        // Text made only of the app name and URL is never produced, so callers that test for empty
        // text see empty.
        if (shareTextBuilder.length() > 0)
        {
            //aggiungo nome e url app
            if (includeUrl || includeAppName)
            {
                // For Twitter the app name is added only while the builder holds fewer than 126
                // characters. Continuing the example, 44 characters pass and the app name is
                // appended.
                if (includeAppName && (!forTwitter || (shareTextBuilder.length() < 126)))
                {
                    shareTextBuilder.append(getString(R.string.app_name));
                    shareTextBuilder.append("\r\n");
                }

                // The URL threshold for Twitter is 118 characters, although the Twitter caller
                // does not ask for a URL.
                if (includeUrl && (!forTwitter || (shareTextBuilder.length() < 118)))
                {
                    shareTextBuilder.append(getString(R.string.app_url));
                }
            }
        }

        return shareTextBuilder.toString();
    }

    /**
     * Dispatches activity results by request code: 1009 camera, 1010 gallery, 1011 Twitter, 1012
     * generic chooser and 1013 Google Fit resolution. Results not taken by those branches go to
     * the Facebook callback manager. Each path ends by refreshing the pager arrows.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data)
    {
        Log.d(LOG_TAG, "onActivity result, requestCode: " + requestCode + " resultCode: " + resultCode);

        // Only a successful capture is handled here; a failed 1009 falls through to the last
        // branch, which excludes it.
        if ((requestCode == 1009) && (resultCode == Activity.RESULT_OK))
        { //salvo path per immagine catturata e mostro
            // Image captured and saved to fileUri specified in the Intent

            if (currentPhotoPath == null)
            {
                Log.w(LOG_TAG, "current photo path null!");
                return;
            }

            Log.d(LOG_TAG, "immagine catturata, path: " + currentPhotoPath);

            // The photo path must name an existing file; otherwise the result is dropped without
            // changing the pager.
            File imgFile = new File(currentPhotoPath);

            if (!imgFile.exists())
            {
                Log.w(LOG_TAG, "file immagine non esiste");
                return;
            }

            // addImagePath returns whether the path was added; only when it was does the pager
            // refresh and jump to the new last page. For example, a list that grows to 3 shows
            // index 2.
            boolean added = false;

            if ((imageAdapter != null) && (extraData != null))
            {
                added = extraData.addImagePath(currentPhotoPath);

                if (added)
                {
                    imageAdapter.notifyDataSetChanged();

                    // The new image is appended at the end of the list, so the new page index is
                    // size - 1.
                    int newItem = extraData.getImagePaths().size();

                    if (newItem > 0)
                    {
                        imagePager.setCurrentItem(newItem - 1);
                    }
                }
            }

            //segnalo il nuovo file alla galleria
            TrackerUtils.scanMediaFile(this, currentPhotoPath);
        } else if ((requestCode == 1010) && (resultCode == Activity.RESULT_OK))
        { //ho caricato immagine da galleria, salvo path e mostro
            // Gallery results carry a content URI, which AppUtils.getPathFromUri turns into a file
            // path before it is stored.
            Uri imagePath = data.getData();

            String picturePath = AppUtils.getPathFromUri(imagePath, getApplicationContext());

            Log.d(LOG_TAG, "path immagine ricavata da galleria: " + picturePath);

            boolean added = false;

            if ((imageAdapter != null) && (extraData != null))
            {
                // The image is stored by path like camera photos, so the pager and the sharing
                // code treat both sources the same way.
                added = extraData.addImagePath(picturePath);

                if (added)
                {
                    imageAdapter.notifyDataSetChanged();

                    int newItem = extraData.getImagePaths().size();

                    if (newItem > 0)
                    {
                        imagePager.setCurrentItem(newItem - 1);
                    }
                }
            }
        } else if (requestCode == 1011)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                Log.d(LOG_TAG, "tweet inviato con successo");
            } else
            {
                Log.d(LOG_TAG, "tweet non inviato");
            }

            // The Twitter switch is unchecked whatever the result, so it can be used again.
            SwitchCompat switchTwitter = (SwitchCompat) findViewById(R.id.switchTwitter);
            switchTwitter.setChecked(false);
        } else if (requestCode == 1012)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                Log.d(LOG_TAG, "generic share ok");
            } else
            {
                Log.w(LOG_TAG, "generic share failed");
            }

            // The generic switch is unchecked whatever the result, so it can be used again.
            SwitchCompat switchGenericShare = (SwitchCompat) findViewById(R.id.switchGenericShare);
            switchGenericShare.setChecked(false);
        } else if (requestCode == 1013)
        {
            // The resolution activity has closed, so onConnectionFailed may start a new resolution
            // from now on.
            authStatePending = false;
            boolean connectedOk = false;

            // A successful resolution may leave the client not yet connected; connecting it here
            // lets onConnected run the insert later.
            if (resultCode == RESULT_OK)
            {
                //ora potrei ancora non essere connesso

                if (googleApiClient != null)
                {
                    if (!googleApiClient.isConnecting() && !googleApiClient.isConnected())
                    {
                        Log.d(LOG_TAG, "provo riconnessione google client dopo auth ok");
                        googleApiClient.connect();
                    } else
                    {
                        Log.d(LOG_TAG, "google client già connesso dopo auth ok");
                    }

                    // This counts as success even though the connection is still pending; later
                    // failures come back through the connection callbacks.
                    connectedOk = true;
                } else
                {
                    Log.w(LOG_TAG, "google api client null, impossibile connettersi dopo autenticazione ok");
                }


            } else
            {
                Log.w(LOG_TAG, "autenticazione fallita per invio su google fit");
            }

            // A failed or cancelled authorisation unchecks the switch and discards the client with
            // an error toast.
            if (!connectedOk)
            {
                Log.w(LOG_TAG, "oauth non ok, mostro errore");
                //imposto a false flag condivisione
                SwitchCompat switchGoogleFit = (SwitchCompat) findViewById(R.id.switchGoogleFit);
                switchGoogleFit.setChecked(false);

                //reset del client
                stopGoogleFitClient(true, true);
            }
        } else if ((requestCode != 1010) && (requestCode != 1009))
        {
            // Only results that no branch above has handled reach the Facebook callback manager;
            // 1009 and 1010 are excluded because they reach here when their result is not OK.
            Log.d(LOG_TAG, "inoltro activityResult a callbackManager di facebook");
            if (!callbackManager.onActivityResult(requestCode, resultCode, data))
            {
                Log.w(LOG_TAG, "callbackManager facebook non ha gestito il risultato");
                SwitchCompat switchFacebook = (SwitchCompat) findViewById(R.id.switchFacebook);
                //imposto a false flag condivisione
                switchFacebook.setChecked(false);
            }
        }

        // Every result path ends here, so the arrows match the current image list after adds.
        updatePagerControls();
    }

    /**
     * Resumes, on request 202, the action that was waiting for write-storage permission. A denial
     * or a cancelled request (empty results) resumes nothing, and the Strava or Runalyze switch
     * stays off because it was already unchecked.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 202:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    Log.d(LOG_TAG, "permesso di accedere alla fotocamera consentito");
                    // pendingStorageAction records which action was waiting for the permission: 0
                    // camera, -1 Strava upload, -2 Runalyze upload. Any other value, in practice
                    // 1, opens the gallery picker.
                    if (pendingStorageAction == 0)
                    {
                        Log.d(LOG_TAG, "add photo da camera");
                        dispatchTakePhotoIntent();
                    } else if (pendingStorageAction == -1)
                    {
                        Log.d(LOG_TAG, "esporto su strava");
                        uploadToStrava();
                    } else if (pendingStorageAction == -2)
                    {
                        Log.d(LOG_TAG, "esporto su runalyze");
                        uploadToRunalyze();
                    } else
                    {
                        Log.d(LOG_TAG, "add photo da gallery");
                        dispatchPickImageIntent();
                    }
                } else
                {
                    Log.d(LOG_TAG, "permesso di accedere allo storage non consentito");
                }

                break;
            }
        }
    }

    /**
     * Syncs the flipper, the arrow buttons, the options menu and the effective-time checkbox with
     * extraData and the pager position. The flipper is hidden when there is no data or no image.
     */
    private void updatePagerControls()
    {
        LinearLayout flipperLayout = (LinearLayout) findViewById(R.id.linearLayoutFlipper);
        ImageButton btnPrevious = (ImageButton) findViewById(R.id.flipper_previous);
        ImageButton btnNext = (ImageButton) findViewById(R.id.flipper_next);
        CheckBox chkEffectiveTime = (CheckBox) findViewById(R.id.checkBoxEffectiveTime);

        // Without data the arrows and the checkbox are left as they are.
        if (extraData == null)
        {
            //se non carico extra data non ho foto e flipper non è necessario
            flipperLayout.setVisibility(View.GONE);
            return;
        }

        int currentItem = 0;

        if (imagePager != null)
        {
            currentItem = imagePager.getCurrentItem();
            Log.d(LOG_TAG, "current position per imagePager: " + currentItem);
        }

        //senza foto nascondo il flipper
        if (extraData.getImagePaths().size() == 0)
        {
            flipperLayout.setVisibility(View.GONE);
        } else
        {
            flipperLayout.setVisibility(View.VISIBLE);
        }

        // The arrows use INVISIBLE so the layout keeps its space. For example, with 3 images: at
        // index 0 only Next shows, at index 2 only Previous shows, and at index 1 both show.
        if (extraData.getImagePaths().size() > 1)
        {

            if (currentItem > 0)
            {
                btnPrevious.setVisibility(View.VISIBLE);
            } else
            {
                btnPrevious.setVisibility(View.INVISIBLE);
            }

            if (currentItem < (extraData.getImagePaths().size() - 1))
            {
                btnNext.setVisibility(View.VISIBLE);
            } else
            {
                btnNext.setVisibility(View.INVISIBLE);
            }
        } else
        {
            btnPrevious.setVisibility(View.INVISIBLE);
            btnNext.setVisibility(View.INVISIBLE);
        }

        // Invalidating the menu makes onCreateOptionsMenu run again, so the delete item follows
        // the current image count.
        supportInvalidateOptionsMenu();

        // The checkbox always mirrors effectiveTime; when the state changes, its listener copies
        // the same value back and redraws the summary.
        chkEffectiveTime.setChecked(effectiveTime);
    }

    /**
     * Opens the system image picker; the chosen image comes back as request 1010. A failure to
     * start it, such as no app handling ACTION_PICK, is shown as a toast.
     */
    private void dispatchPickImageIntent()
    {
        try
        {
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(photoPickerIntent, 1010);
        } catch (Exception e)
        {
            Log.w(LOG_TAG, "eccezione load immagine da galleria: " + e.getMessage());
            AppUtils.showToast(this, getString(R.string.gallery_image_load_error), Toast.LENGTH_LONG);
        }
    }

    /**
     * Inflates the share menu and shows the delete-image item only while images exist. With no
     * data loaded, the item keeps its visibility from the menu resource.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Init preferences
        prepareServiceSettings();

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_share, menu);

        // prepareServiceSettings above runs on every menu rebuild, so the preference values are
        // reloaded often.
        if ((extraData != null) && (extraData.getImagePaths() != null))
        {
            MenuItem menuDeleteImage = menu.findItem(R.id.action_delete_image);

            if (menuDeleteImage != null)
            {
                //mostro delete immagine solo se ho immagini
                if (extraData.getImagePaths().size() == 0)
                {
                    menuDeleteImage.setVisible(false);
                } else
                {
                    menuDeleteImage.setVisible(true);
                }
            }
        }

        return true;
    }

    /**
     * Deleting removes the path at the pager's current index and moves to the previous page. Any
     * exception, such as an index out of range, is logged and the list is left unchanged.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.action_delete_image)
        {
            if (imagePager != null)
            {
                //cancella immagine corrente e aggiorna immagine mostrata
                int currentItem = imagePager.getCurrentItem();

                if (extraData != null)
                {
                    try
                    {
                        // The current pager index is used directly as the list index, so pager
                        // order and image list order must match.
                        String pathToRemove = extraData.getImagePaths().get(currentItem);

                        // Removal is by path; if the path is not found the pager is left
                        // unchanged.
                        boolean removed = extraData.removeImagePath(pathToRemove);

                        if (removed)
                        {

                            if (imageAdapter != null)
                            {
                                imageAdapter.notifyDataSetChanged();
                            }

                            // The position steps back one unless it is already 0. For example,
                            // deleting index 2 of 3 shows index 1; deleting index 0 stays at 0,
                            // which now shows the former second image.
                            int newPosition = currentItem;

                            if (currentItem > 0)
                            {
                                newPosition--;
                            }

                            Log.d(LOG_TAG, "imposto current item a: " + newPosition + " dopo rimozione");

                            imagePager.setCurrentItem(newPosition);
                            updatePagerControls();
                        } else
                        {
                            Log.w(LOG_TAG, "immagine non presente in extra data!");
                        }

                    } catch (Exception e)
                    {
                        Log.w(LOG_TAG, "eccezione rimozione immagine: " + e.getMessage());
                    }
                }
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Dismisses and forgets the current progress dialog. If dismiss throws, for example because
     * the window is already gone, the reference is cleared anyway, so a later show starts fresh.
     */
    private void dismissProgressDialog()
    {
        //dismetto dialog
        try
        {
            if (progressDialog != null)
            {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e)
        {
            Log.w(LOG_TAG, "eccezione dismiss progress dialog: " + e.getMessage());
            progressDialog = null;
        }
    }

    /**
     * Supplies one inflated view per image path and lets the pager keep or drop views when the
     * list changes. Each view is tagged with its path, and getItemPosition maps that tag back to
     * the current index.
     */
    private class ImagePagerAdapter extends PagerAdapter
    {
        Context context;
        LayoutInflater inflater;

        /**
         * The inflater comes from the context passed in, which is the activity itself.
         */
        public ImagePagerAdapter(Context context)
        {
            this.context = context;
            inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Shows the progress spinner, then decodes the image on a background task and adds the
         * view to the container. The view itself is the page object, which is why isViewFromObject
         * compares identity.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            View itemView = inflater.inflate(R.layout.fragment_image_slide, container, false);

            ImageView imageView = (ImageView) itemView.findViewById(R.id.image_display);
            ProgressBar progress = (ProgressBar) itemView.findViewById(R.id.loadingAnimation);

            // The spinner stays visible until ImageLoadTask swaps it for the decoded image or for
            // the placeholder.
            imageView.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);

            String currentPath = "";

            if (extraData != null)
            {
                try
                {
                    // An index outside the list is caught and leaves the path as "", so the page
                    // shows the decode-failure placeholder.
                    currentPath = extraData.getImagePaths().get(position);
                    Log.d(LOG_TAG, "image path: " + currentPath + " per position: " + position);
                } catch (Exception e)
                {
                    Log.w(LOG_TAG, "eccezione get path da immagini per posizione: " + position);
                }
            } else
            {
                Log.w(LOG_TAG, "extraData null, impossibile ottenere path per immagine");
            }

            // The tag links the page to its image: getItemPosition and the full-screen click
            // handler both read it.
            itemView.setTag(currentPath);
            // SERIAL_EXECUTOR runs the decodes one at a time, so at most one full image is decoded
            // at once.
            new ImageLoadTask(itemView, currentPath).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

            container.addView(itemView);

            Log.d(LOG_TAG, "instantiateItem, item number: " + container.getChildCount());

            return itemView;
        }

        /**
         * The count follows the live image list, so callers must call notifyDataSetChanged after
         * each add or remove.
         */
        @Override
        public int getCount()
        {
            if (extraData != null)
            {
                return extraData.getImagePaths().size();
            } else
            {
                return 0;
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            try
            {
                Log.d(LOG_TAG, "destroy item, position: " + position);

                View view = (View) object;

                container.removeView(view);

                Log.d(LOG_TAG, "item number after destroy: " + container.getChildCount());
            } catch (Exception e)
            {
                Log.w(LOG_TAG, "eccezione distruzione item: " + e.getMessage());
            }
        }

        /**
         * Returns the current index of the view's path, or POSITION_NONE so the pager destroys the
         * page. For example, with [a, b, c] and b removed, c's view returns 1 and b's view returns
         * NONE.
         */
        @Override
        public int getItemPosition(Object object)
        {
            String viewPath = null;

            try
            {
                View v = (View) object;
                viewPath = (String) v.getTag();
            } catch (Exception e)
            {
                Log.w(LOG_TAG, "getItemPosition, eccezione get path: " + e.getMessage());
            }
            // null path means position none
            if (viewPath == null)
            {
                Log.w(LOG_TAG, "getItemPosition, view senza path, ritorno position NONE");
                return PagerAdapter.POSITION_NONE;
            }

            // Without data, every view is treated as stale.
            if (extraData == null)
            {
                Log.w(LOG_TAG, "getItemPosition, extra data null, ritorno position NONE");
                return PagerAdapter.POSITION_NONE;
            }

            //ora controllo se è nella lista di immagini, se lo è ritorno il suo index
            if (extraData.getImagePaths().contains(viewPath))
            {
                // indexOf returns the first match, so a path stored twice maps both views to one
                // index.
                int position = extraData.getImagePaths().indexOf(viewPath);
                Log.d(LOG_TAG, "getItemPosition, ritorno position: " + position);
                return position;
            } else
            {
                Log.w(LOG_TAG, "getItemPosition, path non contenuto tra quelli validi, ritorno position NONE");
                return PagerAdapter.POSITION_NONE;
            }
        }

        /**
         * Pages are the inflated views themselves, so identity comparison is enough.
         */
        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }

    }


    /**
     * Decodes one image path off the main thread and fills the page view, or shows the placeholder
     * and an error toast when decoding gives no bitmap.
     */
    private class ImageLoadTask extends AsyncTask<Void, Void, Bitmap>
    {

        /**
         * A weak reference lets a page destroyed by the pager be garbage-collected while its
         * decode is still running; showImage then finds null and stops.
         */
        private final WeakReference<View> imageViewRef;
        private String imagePath;
        private boolean decodeFailed;

        public ImageLoadTask(View view, String imagePath)
        {
            imageViewRef = new WeakReference<>(view);

            this.imagePath = imagePath;
            decodeFailed = false;
        }

        @Override
        protected Bitmap doInBackground(Void... params)
        {
            return decodeImage(params);
        }

        /**
         * Decoding failures give null instead of throwing, so onPostExecute always receives a
         * result it can handle.
         */
        protected Bitmap decodeImage(Void... params)
        {
            Bitmap sampledImage;

            try
            {
                // AppUtils.decodeSampledImage is asked for 640 by 640, which keeps memory use well
                // below that of decoding the full photo.
                sampledImage = AppUtils.decodeSampledImage(imagePath, 640, 640);
            } catch (OutOfMemoryError ex)
            {
                Log.w(LOG_TAG, "out of memory: " + ex.getMessage());

                sampledImage = null;

                //segnalo errore
                decodeFailed = true;
            } catch (Exception ex)
            {
                Log.w(LOG_TAG, "eccezione decodifica immagine: " + ex.getMessage());
                sampledImage = null;
            }

            return sampledImage;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            showImage(bitmap);
        }

        /**
         * Runs on the main thread after the decode. It swaps the spinner for the image and, when a
         * bitmap exists, makes the page open the image full screen.
         */
        protected void showImage(Bitmap bitmap)
        {

            try
            {
                if (imageViewRef != null)
                {
                    View view = imageViewRef.get();

                    if (view != null)
                    {
                        // Any earlier click listener is removed, so a page whose decode failed
                        // cannot open the viewer.
                        ImageView imageView = (ImageView) view.findViewById(R.id.image_display);
                        ProgressBar progress = (ProgressBar) view.findViewById(R.id.loadingAnimation);

                        // clear previous click from view
                        view.setOnClickListener(null);

                        if ((imageView != null) && (progress != null))
                        {
                            progress.setVisibility(View.GONE);
                            imageView.setVisibility(View.VISIBLE);

                            if (bitmap != null)
                            {
                                Log.d(LOG_TAG, "imposto nuova immagine, path: " + imagePath);

                                // The click handler reads the path from the view's tag when
                                // clicked, so it opens the image the page is currently tagged
                                // with.
                                imageView.setImageBitmap(bitmap);
                                //imposto click per mostrare immagine full screen
                                view.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        Log.d(LOG_TAG, "view click!");

                                        String imagePath = (String) v.getTag();

                                        if (!TextUtils.isEmpty(imagePath))
                                        {
                                            Intent intent = new Intent(ShareActivity.this, ActivityDisplayImage.class);
                                            intent.putExtra("ImagePath", imagePath);
                                            startActivity(intent);
                                        }
                                    }
                                });
                            } else
                            {
                                // A null bitmap shows the no_image placeholder plus a toast,
                                // whether decoding threw an exception or ran out of memory.
                                imageView.setImageResource(R.drawable.no_image);

                                AppUtils.showToast(view.getContext(), getString(R.string.image_decode_error), Toast.LENGTH_LONG);
                            }
                        } else
                        {
                            Log.w(LOG_TAG, "imageview o progress bar null, impossibile impostare immagine");
                        }
                    } else
                    {
                        Log.w(LOG_TAG, "view null, impossibile impostare immagine");
                    }
                } else
                {
                    Log.w(LOG_TAG, "imageViewReference null!");
                }
            } catch (Exception ex)
            {
                Log.w(LOG_TAG, "eccezione bitmap task: " + ex.getMessage());
            }
        }
    }

    /**
     * Use the serviceSettings to fill latest connection status variables.
     */
    private void prepareServiceSettings()
    {
        // Reloading on every call picks up tokens saved by other screens since the last call.
        if (serviceSettings == null)
        {
            serviceSettings = new AppPreferences(this);
        }

        serviceSettings.loadGoogleFitConnected();

        serviceSettings.loadStravaAccessToken();

        serviceSettings.loadRunalyzeOauthParams();
    }

    /**
     * connect to google fit for storing the activity created
     */
    private void connectGoogleFit()
    {
        // Builds the Google Fit client once, with the Sessions API and the activity and location
        // write scopes, then connects it if it is idle. The actual insert starts from onConnected.
        if (googleApiClient == null)
        {
            // Create the Google API Client
            Log.d(LOG_TAG, "costruisco nuovo google api client");

            // The callbacks registered here stay with the client until stopGoogleFitClient(true,
            // ...) drops it.
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(Fitness.SESSIONS_API)
                    .addScope(new Scope("https://www.googleapis.com/auth/fitness.activity.write"))
                    .addScope(new Scope("https://www.googleapis.com/auth/fitness.location.write"))
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks()
                    {
                        // Each successful connection records the Fit connection in preferences and
                        // launches a new insert task.
                        @Override
                        public void onConnected(Bundle bundle)
                        {
                            Log.d(LOG_TAG, "Connected!!!");
                            prepareServiceSettings();

                            if (serviceSettings != null)
                            {
                                // prepareServiceSettings has just assigned serviceSettings, so
                                // this guard always passes.
                                serviceSettings.markGoogleFitConnected();
                                serviceSettings.setGoogleFitConnection(true);
                            }

                            //ora che ho connessione aggiungo il dato a google fit
                            new GoogleFitInsertTask().execute();
                        }

                        // A suspended connection ends this share attempt: the switch is unchecked
                        // and the client is discarded with an error toast.
                        @Override
                        public void onConnectionSuspended(int i)
                        {
                            if (i == GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST)
                            {
                                Log.d(LOG_TAG, "Connection lost.  Cause: Network Lost.");
                            } else if (i == GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED)
                            {
                                Log.d(LOG_TAG, "Connection lost.  Reason: Service Disconnected");
                            }

                            //imposto checkbox off
                            SwitchCompat switchGoogleFit = (SwitchCompat) findViewById(R.id.switchGoogleFit);
                            switchGoogleFit.setChecked(false);
                            //eliminiamo connessione a google fit
                            stopGoogleFitClient(true, true);

                        }
                    })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener()
                    {

                        // Errors that have no resolution show the Play services error dialog and
                        // end the attempt. Errors with a resolution, typically missing
                        // authorisation, open the resolution UI under request 1013.
                        @Override
                        public void onConnectionFailed(ConnectionResult result)
                        {
                            Log.d(LOG_TAG, "Connection failed. Cause: " + result.toString());
                            // The error dialog is created with request code 0, which
                            // onActivityResult does not handle.
                            if (!result.hasResolution())
                            {
                                // Show the localized error dialog
                                GoogleApiAvailability.getInstance().getErrorDialog(ShareActivity.this, result.getErrorCode(), 0).show();
                                //imposto checkbox off
                                SwitchCompat switchGoogleFit = (SwitchCompat) findViewById(R.id.switchGoogleFit);
                                switchGoogleFit.setChecked(false);
                                //eliminiamo connessione a google fit
                                stopGoogleFitClient(true, true);
                                return;
                            }
                            // The failure has a resolution. Resolve it.
                            // Called typically when the app is not yet authorized, and an
                            // authorization dialog is displayed to the user.
                            if (!authStatePending)
                            {
                                // authStatePending is set before the resolution starts, so a
                                // repeated connection failure while the resolution UI is open does
                                // not start it twice.
                                try
                                {
                                    Log.d(LOG_TAG, "Attempting to resolve failed connection");
                                    authStatePending = true;
                                    result.startResolutionForResult(ShareActivity.this, 1013);
                                } catch (IntentSender.SendIntentException e)
                                {
                                    Log.e(LOG_TAG, "Exception while starting resolution activity", e);
                                    //imposto checkbox off
                                    SwitchCompat switchGoogleFit = (SwitchCompat) findViewById(R.id.switchGoogleFit);
                                    switchGoogleFit.setChecked(false);
                                    //eliminiamo connessione a google fit
                                    stopGoogleFitClient(true, true);
                                }
                            }
                        }
                    })
                    .build();
        } else
        {
            Log.d(LOG_TAG, "google api client precedentemente costruito");
        }

        // connect is called only when the client is neither connecting nor connected, so toggling
        // the switch again while a connection is pending does not start another.
        if (googleApiClient != null)
        {
            if (!googleApiClient.isConnecting() && !googleApiClient.isConnected())
            {
                Log.d(LOG_TAG, "provo connessione google client dopo attivazione check");
                googleApiClient.connect();
            } else
            {
                Log.d(LOG_TAG, "google client già connesso dopo auth ok");
            }
        }
    }

    /**
     * Inserts the activity as a Google Fit session on a background thread, showing a
     * non-cancelable progress dialog, then reports the result and discards the client.
     */
    private class GoogleFitInsertTask extends AsyncTask<Void, Void, Boolean>
    {

        @Override
        protected Boolean doInBackground(Void... params)
        {
            return insertInBackground(params);
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            onInsertResult(result);
        }

        @Override
        protected void onPreExecute()
        {
            showProgressDialog(false, getString(R.string.sending_in_progress), getString(R.string.google_fit_send_message));
        }

        /**
         * Builds the session request from the activity fields, waits up to one minute for the
         * insert, and records the send status in the row when the insert succeeds. It returns
         * false on failure or on any exception.
         */
        protected Boolean insertInBackground(Void... params)
        {
            // The session end is start + duration + paused time. For example, a duration of
            // 1,800,000 ms with 120,000 ms paused puts the end 1,920,000 ms after the start.
            long endTime = startTime + duration;

            long pausedTime = 0;

            if (extraData != null)
            {
                pausedTime = extraData.getPausedTime();
            }

            long effectiveDuration = duration;

            //se necessario aggiungo le pause all'end time
            if (pausedTime > 0)
            {
                // Only the end time grows by the pauses; the duration sent stays the active
                // duration.
                endTime += pausedTime;
            }

            float effectiveDistance = distance;
            int effectiveCalories = calories;
            int effectiveSteps = steps;

            // Same subtraction of warm-up and cool-down as in buildSummary, steps included; heart
            // rate is not part of the session.
            if (effectiveTime && (trainingSession != null))
            {
                if (trainingSession.getExecutedCoolDown() != null)
                {
                    effectiveDistance -= trainingSession.getExecutedCoolDown().getDistance();
                    effectiveDuration -= trainingSession.getExecutedCoolDown().getActiveTime();
                    effectiveCalories -= trainingSession.getExecutedCoolDown().getCaloriesBurned();
                    effectiveSteps -= trainingSession.getExecutedCoolDown().getStepsTaken();
                }

                if (trainingSession.getExecutedWarmUp() != null)
                {
                    effectiveDistance -= trainingSession.getExecutedWarmUp().getDistance();
                    effectiveDuration -= trainingSession.getExecutedWarmUp().getActiveTime();
                    effectiveCalories -= trainingSession.getExecutedWarmUp().getCaloriesBurned();
                    effectiveSteps -= trainingSession.getExecutedWarmUp().getStepsTaken();
                }
            }

            boolean result = false;
            //creo richiesta insert, e la inserisco
            SessionInsertRequest insertRequest = null;

            try
            {
                // The session description is the share text (notes and on-screen summary), and
                // activityId is passed to the builder with the rest.
                insertRequest = AppUtils.buildFitnessSession(ShareActivity.this,
                        startTime, endTime, activityId,
                        buildShareText(false, false, false),
                        activityType, effectiveDistance, effectiveCalories, effectiveDuration, effectiveSteps);

                // await blocks this background thread for at most one minute.
                PendingResult<com.google.android.gms.common.api.Status> pendingInsertResult = Fitness.SessionsApi.insertSession(googleApiClient, insertRequest);
                //attendo esito con timeout 1 min
                com.google.android.gms.common.api.Status insertStatus = pendingInsertResult.await(1, TimeUnit.MINUTES);

                // A failed status is only logged; the row is not changed.
                boolean success = insertStatus.isSuccess();

                if (!success)
                {
                    Log.w(LOG_TAG, "errore: " + insertStatus.getStatusMessage());
                } else
                {
                    // On success the status (3) and the send date are written to the row's
                    // extra_datas JSON, so initActivity shows the send date on the next load.
                    extraData.setGoogleFitSendStatus(3);
                    extraData.setGoogleFitSendDateToNow();

                    //salvo su database lo stato di invio a google fit
                    ContentValues updatevalues = new ContentValues();
                    // Assign values for each row.
                    updatevalues.put("extra_datas", extraData.toJsonString());
                    //aggiorno valore per activity id
                    ShareActivity.this.getContentResolver().update(RunGpsContentProvider.ACTIVITIES_URI, updatevalues, "_id=" + activityId, null);
                }

                result = success;
            } catch (Exception e)
            {
                Log.w(LOG_TAG, "errore costruzione insert request");
            }
            return result;
        }

        /**
         * Runs on the main thread: it closes the progress dialog, unchecks the switch and drops
         * the client, so each share builds a fresh client, then shows a success or error toast.
         */
        protected void onInsertResult(Boolean result)
        {
            dismissProgressDialog();

            try
            {
                //imposto checkbox off
                SwitchCompat switchGoogleFit = (SwitchCompat) findViewById(R.id.switchGoogleFit);
                switchGoogleFit.setChecked(false);

                // Passing false here because the error toast is shown below, only when the insert
                // failed.
                stopGoogleFitClient(true, false);

                if (!result)
                {
                    Log.i(LOG_TAG, "There was a problem inserting the dataset.");
                    AppUtils.showToast(ShareActivity.this, getString(R.string.google_fit_share_error), Toast.LENGTH_LONG);
                } else
                {
                    Log.i(LOG_TAG, "Data insert was successful!");
                    //metto messaggio di comunicazione ok
                    AppUtils.showToast(ShareActivity.this, getString(R.string.google_fit_share_ok), Toast.LENGTH_SHORT);
                }
            } catch (Exception e)
            {
                Log.w(LOG_TAG, "impossibile eseguire post execute activities: " + e.getMessage());
            }
        }
    }

    /**
     * Explains that Runalyze authorisation is needed, using the text in the "Message" argument. OK
     * opens RunalyzeConnectionActivity. Being public and static lets the framework recreate the
     * dialog after a configuration change.
     */
    public static class RunalyzeAuthDialog extends DialogFragment
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.runalyze_auth_title);

            Bundle args = getArguments();

            if ((args != null) && args.containsKey("Message"))
            {
                builder.setMessage(args.getString("Message"));
            }

            // Cancel only closes the dialog; the switch was already unchecked by the caller.
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    Intent intent = new Intent(getActivity(), RunalyzeConnectionActivity.class);
                    startActivity(intent);
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    /**
     * Strava version of RunalyzeAuthDialog: the same "Message" argument, with OK opening
     * StravaConnectionActivity.
     */
    public static class StravaAuthDialog extends DialogFragment
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.strava_auth_title);

            Bundle args = getArguments();

            if ((args != null) && args.containsKey("Message"))
            {
                builder.setMessage(args.getString("Message"));
            }

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    Intent intent = new Intent(getActivity(), StravaConnectionActivity.class);
                    startActivity(intent);
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    /**
     * Handles both loaders by id. Token 1 fills the activity fields and builds the UI, or closes
     * the screen when the row is missing. Token 2 builds and shows the Facebook Open Graph share,
     * then clears the positions state and destroys loader 2.
     */
    private void onQueryFinished(int token, Cursor result)
    {

        Log.d(LOG_TAG, "risposta query asincrona, token: " + token);

        // Token 1 is the activity row requested in onCreate.
        if (token == 1)
        {
            if (result != null && result.moveToFirst())
            {
                // Column indexes follow the projection order in onCreateLoader (1 type, 2
                // start_datetime, 3 distance, 4 duration, 5 calories, 6 extra_datas, 7
                // training_session_details, 8 steps); reordering the projection means updating
                // these.
                activityType = result.getInt(1);
                startTime = result.getLong(2);
                distance = result.getFloat(3);
                duration = result.getLong(4);
                calories = result.getInt(5);

                String jsonExtraData = result.getString(6);
                // The row's extra_datas JSON becomes the ActivityRecord that holds images, notes
                // and send dates.
                extraData = new ActivityRecord(jsonExtraData);

                // A null training column leaves trainingSession null, which turns off
                // effective-time handling everywhere.
                if (!result.isNull(7))
                {
                    trainingSession = new TrainingDetails(result.getString(7));
                }

                if (!result.isNull(8))
                {
                    steps = result.getInt(8);
                } else
                {
                    steps = 0;
                }

                // Notes come from the JSON; initActivity copies them into the EditText.
                notes = extraData.getNotes();

                // The UI is built only after every field above is set, because
                // initActivity closes the activity when the summary built from these
                // fields is empty.
                initActivity();

                // initActivity may already have called finish, but these refreshes still run on
                // the loaded fields.
                updatePagerControls();
                updateSummaryText();
            } else
            {
                // A null cursor or an empty result closes the screen, since there is nothing to
                // share.
                Log.w(LOG_TAG, "activity non trovata nel db");
                finish();
            }
        } else if (token == 2)
        {
            //query per posizioni, preparo la condivisione su facebook
            try
            {
                //messaggio di testo per facebook
                String shareText = buildShareText(false, false, false);

                // Warm-up and cool-down are subtracted as in buildSummary; steps and heart rate
                // are not part of the Facebook object.
                long effectiveDuration = duration;
                float effectiveDistance = distance;
                int effectiveCalories = calories;

                if (effectiveTime && (trainingSession != null))
                {

                    if (trainingSession.getExecutedCoolDown() != null)
                    {
                        effectiveDistance -= trainingSession.getExecutedCoolDown().getDistance();
                        effectiveDuration -= trainingSession.getExecutedCoolDown().getActiveTime();
                        effectiveCalories -= trainingSession.getExecutedCoolDown().getCaloriesBurned();
                    }

                    if (trainingSession.getExecutedWarmUp() != null)
                    {
                        effectiveDistance -= trainingSession.getExecutedWarmUp().getDistance();
                        effectiveDuration -= trainingSession.getExecutedWarmUp().getActiveTime();
                        effectiveCalories -= trainingSession.getExecutedWarmUp().getCaloriesBurned();
                    }
                }

                String dateFormat = "yyyy-MM-dd'T'HH:mm:ss";

                // The timestamps use this ISO-like pattern in UTC, with no zone suffix.
                SimpleDateFormat formatISO = new SimpleDateFormat(dateFormat);
                formatISO.setTimeZone(TimeZone.getTimeZone("UTC"));

                // Both values stay 0 when distance or duration is 0, and the matching properties
                // are then omitted.
                float secondsPerMeter = 0;
                float metersPerSec = 0;

                //ora calcolo pace (s/m) e velocità (m/s)
                if ((effectiveDistance > 0)
                        && (effectiveDuration > 0))
                {
                    // Duration is in ms and distance * 1000 is in mm, so the ratio is seconds per
                    // metre. For example, 1,500,000 / (5000 * 1000) = 0.3 s/m, and the inverse
                    // below is 3.33 m/s.
                    secondsPerMeter = effectiveDuration / (effectiveDistance * 1000);
                    metersPerSec = (effectiveDistance * 1000) / effectiveDuration;
                }

                // This local duration in whole seconds (1500 in the example) hides the field; the
                // end date below uses this.duration, the full duration of the field.
                int duration = effectiveDuration > 0 ? (int) (effectiveDuration / 1000L) : 0;

                //pulisco e costruisco titolo per facebook
                if (TextUtils.isEmpty(shareTitle))
                {
                    shareTitle = getString(R.string.app_name);
                }

                // The course object carries the app id, the title, the share text, the duration in
                // seconds and the calories; pace, speed and distance are added only when positive.
                ShareOpenGraphObject.Builder courseBuilder = new ShareOpenGraphObject.Builder()
                        .putString("fb:app_id", getString(R.string.facebook_app_id))
                        .putString("og:type", "fitness.course")
                        .putString("og:title", shareTitle)
                        .putString("og:description", shareText)
                        .putInt("fitness:duration", duration)
                        .putString("fitness:duration:units", "s")
                        .putInt("fitness:calories", effectiveCalories);

                if (secondsPerMeter > 0)
                {
                    courseBuilder.putDouble("fitness:pace:value", secondsPerMeter).putString("fitness:pace:units", "s/m");
                }

                //velocità effettiva: se corro a 3.6km/h ottengo un valore di 1
                if (metersPerSec > 0)
                {
                    courseBuilder.putDouble("fitness:speed:value", metersPerSec).putString("fitness:speed:units", "m/s");
                }

                // Distance follows distanceUnit: kilometres as metres / 1000 (5000 m gives 5.0
                // km), otherwise miles through TrackerUtils.metersToMiles.
                if (distanceUnit == 0)
                {
                    if (effectiveDistance > 0)
                    {
                        courseBuilder.putDouble("fitness:distance:value", (effectiveDistance / 1000)).putString("fitness:distance:units", "km");
                    }
                } else
                {
                    if (effectiveDistance > 0)
                    {
                        courseBuilder.putDouble("fitness:distance:value", TrackerUtils.metersToMiles(effectiveDistance)).putString("fitness:distance:units", "mi");
                    }
                }

                // Every stored image is shared as a FileProvider content URI; with no images, the
                // app icon bitmap is used if it loads.
                ArrayList<SharePhoto> shareable = new ArrayList<>();

                ArrayList<File> images;

                if (extraData != null)
                {
                    images = extraData.getImageFiles();
                } else
                {
                    images = new ArrayList<>();
                }

                if (images.size() > 0)
                    for (File image : images)
                    {

                        Uri uri = FileProvider.getUriForFile(ShareActivity.this,
                                "it.brivira.rungpstracker.fileprovider",
                                image);

                        SharePhoto photo = new SharePhoto.Builder()
                                .setImageUrl(uri)
                                .build();
                        shareable.add(photo);
                    }

                if (shareable.size() == 0)
                {
                    //senza foto uso l'icona dell'app
                    Bitmap sampledImage = AppUtils.loadRawBitmap(R.raw.appicon, ShareActivity.this);

                    if (sampledImage != null)
                    {
                        SharePhoto photo = new SharePhoto.Builder()
                                .setBitmap(sampledImage)
                                .build();
                        shareable.add(photo);
                    }
                }

                courseBuilder.putPhotoArrayList("og:image", shareable);

                // activityType 0 maps to walks, 2 or 4 to bikes, and any other type to runs.
                String activityOgSport = "fitness.runs";

                if (activityType == 0)
                {
                    activityOgSport = "fitness.walks";
                } else if ((activityType == 2) || (activityType == 4))
                {
                    activityOgSport = "fitness.bikes";
                }

                long startDate = startTime;
                // The end date is built as in the Google Fit insert: start plus full duration plus
                // paused time, so it does not subtract warm-up and cool-down.
                long endDate = startDate + this.duration;
                long pausedTime = 0;

                if (extraData != null)
                {
                    pausedTime = extraData.getPausedTime();
                }

                if (pausedTime > 0)
                {
                    endDate += pausedTime;
                }

                // Formatting in UTC gives the same strings wherever the device is.
                String startDateString = formatISO.format(new Date(startDate));
                String endDateString = formatISO.format(new Date(endDate));

                Log.d(LOG_TAG, "data di creazione corso: " + startDateString + " data di fine: " + endDateString);

                // The course is attached as fitness:course, which the content below also names as
                // its preview property.
                ShareOpenGraphAction activityOg = new ShareOpenGraphAction.Builder()
                        .setActionType(activityOgSport)
                        .putObject("fitness:course", courseBuilder.build())
                        .putString("fitness:start_time", startDateString)
                        .putString("fitness:end_time", endDateString)
                        .build();

                ShareOpenGraphContent content = new ShareOpenGraphContent.Builder()
                        .setPreviewPropertyName("fitness:course")
                        .setAction(activityOg)
                        .build();

                // The dialog's outcome arrives through onActivityResult to callbackManager and
                // then to the callback registered in onCreate.
                facebookShareDialog.show(content);
            } catch (Exception e)
            {
                // Any failure while building or showing the share unchecks the Facebook switch
                // with an error toast; that cleanup has its own try block.
                Log.w(LOG_TAG, "impossibile condividere tramite facebook: " + e.getMessage());

                try
                {
                    AppUtils.showToast(this, getString(R.string.facebook_share_error), Toast.LENGTH_LONG);
                    //tolgo check switch facebook
                    SwitchCompat switchFacebook = (SwitchCompat) findViewById(R.id.switchFacebook);
                    switchFacebook.setChecked(false);
                } catch (Exception ex)
                {
                    Log.w(LOG_TAG, "eccezione ripristino stato check facebook: " + ex.getMessage());
                }
            }

            // Clearing the flag stops onResume and a recreated screen from reopening the progress
            // dialog or restarting the loader.
            loadingPositions = false;

            dismissProgressDialog();

            // initLoader(2) reuses an existing loader, so destroying it here makes the next
            // Facebook toggle run a fresh query and reach this share code again.
            getSupportLoaderManager().destroyLoader(2);
        }
    }

    /**
     * Builds a CursorLoader for the activity row (id 1) or for the activity's positions (id 2).
     * Loader 2 also marks loadingPositions and shows a cancelable progress dialog. Any other id
     * returns null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        Log.d(LOG_TAG, "creo loader id: " + id);
        Loader<Cursor> loader = null;

        if (id == 1)
        {
            // The order of this projection sets the column indexes read in onQueryFinished.
            String[] projection = {
                    "_id",
                    "type",
                    "start_datetime",
                    "distance",
                    "duration",
                    "calories",
                    "extra_datas",
                    "training_session_details",
                    "steps"
            };

            // The row is addressed by appending activityId to the provider's activities path, so
            // no selection is needed.
            Uri activityUri = Uri.parse("content://it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider/activities/" + activityId);

            loader = new CursorLoader(getApplicationContext(), activityUri, projection, null, null, null);
        } else if (id == 2)
        {
            String[] projection = {
                    "_id",
                    "distance",
                    "datetime",
                    "altitude",
                    "latitude",
                    "longitude",
                    "calories"
            };

            // Positions are filtered by activity_id and sorted by datetime ascending.
            loader = new CursorLoader(getApplicationContext(),
                    RunGpsContentProvider.POSITIONS_URI,
                    projection,
                    "activity_id=" + activityId,
                    null,
                    "datetime ASC");

            // Setting the flag when the loader is created lets a screen recreated mid-load restart
            // it from onRestoreInstanceState.
            loadingPositions = true;

            showProgressDialog(true, getString(R.string.loading_title), getString(R.string.loading_message));
        } else
        {
            Log.w(LOG_TAG, "loaderId non gestito! " + id);
        }

        return loader;
    }

    /**
     * Loader ids double as the query tokens for onQueryFinished. Any exception there is logged, so
     * a bad row or a share failure does not crash the screen.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        int token = loader.getId();

        Log.d(LOG_TAG, "loader finished, id: " + token);

        try
        {
            // Exceptions thrown inside onQueryFinished stop at this catch, so its later steps for
            // that token do not run.
            onQueryFinished(token, data);
        } catch (Exception ex)
        {
            Log.w(LOG_TAG, "eccezione async query completed: " + ex.getMessage());
        }
    }

    /**
     * Only the positions loader has state to undo: its flag and the progress dialog. A reset of
     * the activity loader leaves the loaded fields in place.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        int token = loader.getId();

        Log.d(LOG_TAG, "loader reset! id: " + token);

        //token relativo a posizioni
        if (token == 2)
        {
            loadingPositions = false;

            dismissProgressDialog();
        }
    }

    /**
     * Replaces any current progress dialog with an indeterminate one. Positions loading uses a
     * cancelable dialog; the upload and Google Fit dialogs are not cancelable.
     */
    private void showProgressDialog(boolean cancelable, String title, String message)
    {
        //dismetto dialog
        dismissProgressDialog();

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);

        // A cancelable dialog only closes the dialog; the pending load or upload keeps running and
        // still delivers its result.
        progressDialog.setCancelable(cancelable);

        progressDialog.show();
    }
}
