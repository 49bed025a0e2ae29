/*
 * Shows one image, named by the ImagePath extra, in a zoomable view. onCreate checks the extra and
 * the three views, finishing the activity if any is missing. It then hides the image view, shows
 * the progress bar and starts LoadImageTask with the screen size. The task decodes the file off
 * the main thread and finds the views again through a weakly held layout. It swaps the progress
 * bar for the image, or for a placeholder when decoding returned null, adding a toast only when
 * that failure was out of memory.
 */
package it.brivira.rungpstracker;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import it.brivira.rungpstracker.utils.AppUtils;
import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.lang.ref.WeakReference;

public class ActivityDisplayImage extends BaseRunGpsActivity {

    private static final String TAG = ActivityDisplayImage.class.getName();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_image);

        configureAds();

        // ottengo bundle intent
        Bundle myBundle = getIntent().getExtras();

        // se non nullo e contiene il campo 'imagepath'
        if (myBundle == null || !myBundle.containsKey("ImagePath")) {
            // non faccio niente
            Log.w(TAG,"nessuna immagine passato, termino activity");
            // The return is needed because finish() does not stop onCreate, so the rest would
            // otherwise run with no path.
            this.finish();
            return;
        }

        // The key can be present with a null or empty value; the default covers null and the
        // emptiness check below covers both.
        String imagePath = myBundle.getString("ImagePath", "");

        if(TextUtils.isEmpty(imagePath)) {
            Log.w(TAG,"path immagine vuoto, termino activity");
            this.finish();
            return;
        }

        // carico immagine con task
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.linearLayout);
        ProgressBar loadingAnimation = (ProgressBar) findViewById(R.id.loadingAnimation);
        ImageViewTouch displayImage = (ImageViewTouch) findViewById(R.id.imageDisplayMain);

        // se componenti ui nulle, termino
        if (mainLayout == null || loadingAnimation == null || displayImage == null) {
            Log.w(TAG,"imageview touch null, termino activity");
            this.finish();
            return;
        }

        Log.d(TAG,"carico immagine con async task");

        // imposto visibilita animazione caricamento
        displayImage.setVisibility(View.GONE);
        loadingAnimation.setVisibility(View.VISIBLE);

        // ottengo le dimensioni dello schermo
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Screen width and height in pixels are the target size handed to decodeSampledImage.
        LoadImageTask loadImageTask = new LoadImageTask(mainLayout, imagePath, size.x, size.y);

        // faccio partire il task
        loadImageTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);
    }








    /**
     * As an inner class it can call the activity's getString and getApplicationContext from
     * showBitmap.
     */
    private class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {

        /**
         * Held weakly so the task does not keep the layout alive; if it is collected before the
         * decode finishes, showBitmap only logs.
         */
        private final WeakReference<LinearLayout> layoutRef;
        private String imagePath;
        /**
         * Set in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on the
         * main thread.
         */
        private boolean outOfMemory;
        private int  width;
        private int height;

        /**
         * @param layout the main layout
         */
        public LoadImageTask(LinearLayout layout, String imagepath, int width, int height) {
            super();
            this.layoutRef = new WeakReference<>(layout);
            this.imagePath = imagepath;
            this.outOfMemory = false;
            this.width = width;
            this.height = height;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {

            return decodeBitmap(params);

        }

        @Override
        protected void onPostExecute(Bitmap value) {
            showBitmap(value);
        }

        protected Bitmap decodeBitmap(Void... params) {
            Bitmap rv = null;

            try{
                rv = AppUtils.decodeSampledImage(imagePath, width, height);

            } catch (OutOfMemoryError oe) {
                Log.w(TAG,"out of memory: "+oe.getMessage());
                // OutOfMemoryError is an Error, not an Exception, so it needs its own catch; the
                // flag makes the null result also show a toast.
                outOfMemory = true;
            } catch (Exception e) {
                Log.w(TAG,"eccezione decodifica immagine: "+e.getMessage());
            }

            // Null covers both caught failures, and showBitmap treats it as no image.
            return rv;
        }

        protected void showBitmap(Bitmap results) {
            try {
                if (this.layoutRef != null) {
                    final LinearLayout layout = this.layoutRef.get();

                    if (layout != null) {
                        // Views are looked up through the layout so the task keeps no strong
                        // reference to them.
                        ProgressBar mLoadingAnimation = (ProgressBar) layout.findViewById(R.id.loadingAnimation);
                        ImageViewTouch mainImage = (ImageViewTouch) layout.findViewById(R.id.imageDisplayMain);

                        // se componenti ui nulle, non faccio niente
                        if (mLoadingAnimation == null || mainImage == null)
                            return;

                        // imposto visibilita animazione caricamento
                        mLoadingAnimation.setVisibility(View.GONE);

                        // mostro immagine principale
                        mainImage.setVisibility(View.VISIBLE);

                        // se null, nessuna immagine
                        if (results != null) {
                            // imposto immagine nel layout
                            Log.d(TAG,"immagine impostata!");
                            mainImage.setImageBitmap(results);
                        } else {
                            Log.d(TAG,"bitmap null, imposto no image");
                            mainImage.setImageResource(R.drawable.no_image);
                            // Other decode failures show only the placeholder, with no toast.
                            if (outOfMemory)
                                AppUtils.showToast(getApplicationContext(), getString(R.string.image_decode_error), Toast.LENGTH_LONG);
                        }
                    } else {
                        Log.w(TAG,"imageview null, impossibile impostare immagine");
                    }
                } else {
                    Log.w(TAG,"imageViewReference null!");
                }
            } catch(Exception e) {
                // Any exception while updating the views is logged and swallowed so it does not
                // reach the main thread.
                Log.w(TAG, "eccezione bitmap task: "+e.getMessage());
            }
        }

    }
}
