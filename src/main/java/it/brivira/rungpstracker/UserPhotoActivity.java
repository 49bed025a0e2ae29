package it.brivira.rungpstracker;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import de.hdodenhof.circleimageview.CircleImageView;

import it.brivira.rungpstracker.model2.AppPreferences;
import it.brivira.rungpstracker.model.TrackerUtils;
import it.brivira.rungpstracker.utils.AppUtils;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * activity che permette di settare l'immagine profilo dell'utente
 */
public class UserPhotoActivity extends BaseRunGpsActivity {

    private static final String logTag = UserPhotoActivity.class.getCanonicalName();
    /**
     * 0 means camera, 1 means gallery; kept in instance state so the permission callback launches
     * the same source after a recreation.
     */
    private int lastPhotoSource = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_photo);

        configureAds();

        /* determina path immagine del profilo relativo apartire da dove è salvato */
        AppPreferences settings = new AppPreferences(this);
        settings.loadUserProfilePhoto();
        currentPhotoPath = settings.getUserProfilePhoto();
        settings.release();

        /* setta immagine profilo */
        loadProfileImage(currentPhotoPath, false/*storePhoto*/);

        /* spinner deciosne fotocamera/gallery */
        Spinner spinner = (Spinner) findViewById(R.id.add_media_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.add_photo_options, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        /* comportamento pulsante */
        ImageButton addImageButton = (ImageButton) findViewById(R.id.image_add);
        addImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Compares by displayed text, so the first entry of add_photo_options must be the
                // camera option.
                String selectedItem = ((Spinner) findViewById(R.id.add_media_spinner)).getSelectedItem().toString();
                String[] photoTypes = getResources().getStringArray(R.array.add_photo_options);
                // With an empty options array the previous source choice is kept.
                if (photoTypes.length > 0) {
                    if (selectedItem.equals(photoTypes[0])) {
                        /* scatta foto */
                        lastPhotoSource = 0;
                    } else {
                        /* load image da galleria */
                        lastPhotoSource = 1;
                    }
                }

                /* richiede permessi */
                if (ContextCompat.checkSelfPermission(UserPhotoActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                    if (ActivityCompat.shouldShowRequestPermissionRationale(UserPhotoActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        ReadStoragePermissionDialog dialog = new ReadStoragePermissionDialog();
                        dialog.setCancelable(false);
                        AppUtils.showDialogSafely(dialog, getString(R.string.read_storage_permission_title), UserPhotoActivity.this);
                    } else {
                        // 202 must match the request code checked in onRequestPermissionsResult,
                        // which launches the chosen source once granted.
                        ActivityCompat.requestPermissions(UserPhotoActivity.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 202);
                    }

                    // No launch here: after the system request it comes from the permission
                    // callback; after the rationale dialog nothing is launched by this click.
                    return;
                }

                if (lastPhotoSource == 0) {
                    Log.d(logTag, "add photo da camera");
                    dispatchTakePhotoIntent();
                } else {
                    Log.d(logTag, "add photo da gallery");
                    dispatchPickImageIntent();
                }
            }
        });
    }

    /**
     * load immagine da galleria
     */
    private void dispatchPickImageIntent() {
        try {

            // 1010 must match the gallery branch in onActivityResult; a missing picker app throws
            // and is reported with a toast.
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, 1010);

        } catch (Exception e) {
            Log.w(logTag, "eccezione load immagine da galleria: "+e.getMessage());
            AppUtils.showToast(this, getString(R.string.gallery_image_load_error), Toast.LENGTH_LONG);
        }
    }

    /**
     * setta immagine profilo
     * @param photoFilePath path dell'immagine
     * @param storePhoto se true salva il path
     */
    private void loadProfileImage(String photoFilePath, boolean storePhoto) {

        CircleImageView profileImg = (CircleImageView) findViewById(R.id.profile_image);
        // Serial executor keeps decodes in submission order, so a later load, such as a delete, is
        // applied after any earlier one. The view is passed in and held weakly by the task.
        new ProfileImageTask(profileImg, photoFilePath).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR/*solo 1 volta per volta*/, (Void[]) null);

        // Stores the path even when it is null, which is how a delete clears the saved profile
        // photo.
        if (storePhoto) {
            /* salva path in preferences */
            AppPreferences settings = new AppPreferences(this);
            settings.setUserProfilePhoto(photoFilePath);
            settings.release();

            /* aggiorna record area utente presente in classe statica */
            ActivePlanStore.setUserPhotoPath(photoFilePath);
        }

        // Rebuilds the menu so the delete item's visibility follows currentPhotoPath.
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Log.d(logTag, "salvo instance state");
        savedInstanceState.putInt("LastTakePhotoType", lastPhotoSource);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d(logTag, "restore instance state");

        if (savedInstanceState != null) {
            lastPhotoSource = savedInstanceState.getInt("LastTakePhotoType");
        }

        /* carica immagine profilo */
        loadProfileImage(currentPhotoPath, false /*storePhoto*/);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if(requestCode == 202) {

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(logTag, "permesso di accedere alla fotocamera consentito");
                if (lastPhotoSource == 0) {
                    Log.d(logTag, "add photo da camera");
                    dispatchTakePhotoIntent();
                } else {
                    Log.d(logTag, "add photo da gallery");
                    dispatchPickImageIntent();
                }
            }
            else
                Log.d(logTag, "permesso di accedere alla fotocamera non consentito");

        }
    }

    /**
     * callback per comcludere attività avviate, load immagine da galleria o camera
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The captured file is read from currentPhotoPath, not from the returned intent; a null
        // path ends handling here.
        if (requestCode == 1009 && resultCode == RESULT_OK) {

            if (currentPhotoPath == null)
                return;

            Log.d(logTag, "immagine catturata, path: " + currentPhotoPath);

            File imgFile = new File(currentPhotoPath);
            // Only a file that exists on disk is saved as the profile photo and added to the
            // gallery.
            if (imgFile.exists()) {

                loadProfileImage(currentPhotoPath, true /*storePhoto*/);
                TrackerUtils.scanMediaFile(this, currentPhotoPath); /* aggiunge immagine a galleria */
            }
            else {
                Log.w(logTag, "file immagine non esiste");
            }
        }
        else if (requestCode == 1010 && resultCode == RESULT_OK) {

            // With a null intent the current path and stored photo stay unchanged.
            if (data == null) {
                Log.w(logTag, "intent null su load image");
                return;
            }

            currentPhotoPath = AppUtils.getPathFromUri(data.getData(), getApplicationContext());
            Log.d(logTag, "path immagine ricavata da galleria: " + currentPhotoPath);

            loadProfileImage(currentPhotoPath, true /*storePhoto*/);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_user_photo, menu);

        MenuItem item = menu.findItem(R.id.action_delete_image);
        if (item != null) {

            // The delete item is shown only while a photo path is set, whether null or empty.
            if (TextUtils.isEmpty(currentPhotoPath))
                item.setVisible(false); /* non visibile */
            else
                item.setVisible(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.action_delete_image) {

            /* delete immagine come profilo dell'utente */
            loadProfileImage(null, true);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * async task che setta l'immagine profilo
     */
    private class ProfileImageTask extends AsyncTask<Void, Void, Bitmap> {

        private final WeakReference<CircleImageView> imageViewRef;
        private String imagePath;
        private boolean decodeFailed;

        public ProfileImageTask(CircleImageView imageView, String imagePath) {
            this.imageViewRef = new WeakReference<>(imageView);
            this.imagePath = imagePath;
            this.decodeFailed = false;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {

            try {

                // Decoded with a 640 x 640 target size.
                return AppUtils.decodeSampledImage(imagePath, 640, 640);

            } catch (OutOfMemoryError e) {
                Log.w(logTag, "out of memory: "+e.getMessage());
                decodeFailed = true;
                return null;
            } catch (Exception e) {
                Log.w(logTag, "eccezione decodifica immagine: "+e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap resultBitmap) {

            try {

                if (imageViewRef != null) {

                    CircleImageView imageView = imageViewRef.get();
                    if (imageView != null) {

                        /* mette l'immagine trovata o il placeholder a secondo del caso */
                        if (resultBitmap != null) {

                            Log.d(logTag, "imposto nuova immagine profilo");
                            imageView.setImageBitmap(resultBitmap);
                        } else if (!decodeFailed) {

                            Log.d(logTag, "imposto immagine del profilo di default");

                            imageView.setImageResource(R.drawable.user_profile_default);
                            // Clearing the path hides the delete item the next time the menu is
                            // built.
                            currentPhotoPath = null;
                        }
                        else {
                            // Decode failed for lack of memory: the view keeps its previous image
                            // and the path stays set.
                            AppUtils.showToast(UserPhotoActivity.this, getString(R.string.image_decode_error), Toast.LENGTH_LONG);
                        }
                    } else {
                        Log.w(logTag, "imageView null");
                    }
                }
                else {
                    Log.w(logTag, "imageViewReference null!");
                }

            }
            catch (Exception e) {
                Log.w(logTag, "eccezione bitmap task: "+e.getMessage());
            }
        }


    }
}
