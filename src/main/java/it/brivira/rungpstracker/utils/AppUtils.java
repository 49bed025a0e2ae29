/*
 * Static helpers for an Android activity tracker: formatting of durations and dates, unit and
 * density conversions, bitmap loading and drawing, and content provider reads and writes for
 * training plans and settings. The training-plan helpers share the executed_trainings table.
 * insertTrainingSession opens a run row, getExecutedSessionCount reads its counter, and
 * incrementExecutedSessions advances it, checking against the activity rows counted by
 * countExecutedSessions and marking the run ended once the plan's required sessions are reached.
 * buildFitnessSession turns one finished activity into a Google Fit insert request. The ISO date
 * helpers share one static UTC formatter.
 */
package it.brivira.rungpstracker.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.media.ExifInterface;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.SessionInsertRequest;

import it.brivira.rungpstracker.R;
import it.brivira.rungpstracker.AppState;
import it.brivira.rungpstracker.RunGpsContentProvider;
import it.brivira.rungpstracker.model.TrackerUtils;
import it.brivira.rungpstracker.model2.ExtraSettings;
import it.brivira.rungpstracker.model2.TrainingDetails;
import it.brivira.rungpstracker.model2.TrainingSession;
import it.brivira.rungpstracker.model3.TrainingPeriod;
import it.brivira.rungpstracker.model3.TrainingPlan;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * Classe di utility generali
 */
public final class AppUtils {
    private static final String LOG_TAG = "it.brivira.rungpstracker.utils.q";

    public static void showToast(Context context, String text, int duration) {
        // The toast is built from the application context rather than the caller's, so an activity
        // passed in is not kept by the toast.
        Toast toast = Toast.makeText(context.getApplicationContext(), text, duration);
        toast.show();
    }

    /**
     * Rounds to whole seconds before dividing by 60. For example, 90500 ms is 90.5 s, which rounds
     * to 91, and 91 / 60 gives about 1.5167 minutes.
     */
    public static float millisToMinutes(long millis) {
        return (float) (Math.round((millis / 1000D)) / 60D);
    }

    /**
     * Turns a duration in minutes into "m:ss", or "hh:mm:ss" when it reaches an hour. For example,
     * 2.5 gives "2:30" and 75.5 gives "01:15:30".
     */
    public static String formatDuration(float duration) {
        StringBuilder stringBuilder = new StringBuilder();

        // Works in whole seconds. 75.5 min becomes 4530 s, which splits into 1 hour, 930 s left,
        // so 15 minutes and 30 seconds.
        int seconds = Math.round(duration * 60);
        int hours = seconds / 3600;
        // The integer division already truncates, so the floor does not change the value.
        int minutes = (int) Math.floor((seconds % 3600) / 60);
        seconds = seconds % 60;

        // The hour field appears only when nonzero and is zero padded to two digits. Hours of 100
        // or more are printed in full.
        if(hours > 0) {
            if(hours < 10)
                stringBuilder.append('0');
            stringBuilder.append(String.valueOf(hours)).append(":");
        }
        // Minutes are padded only when an hour field precedes them, so durations under an hour
        // keep an unpadded minute count such as "5:07".
        if(stringBuilder.length() > 0 && minutes < 10) {
            stringBuilder.append('0');
        }
        stringBuilder.append(String.valueOf(minutes)).append(':');
        if(seconds < 10) {
            stringBuilder.append('0');
        }
        stringBuilder.append(String.valueOf(seconds));

        return stringBuilder.toString();
    }

    /**
     * Resolves a content URI to a file system path by reading the media DATA column. It returns
     * null only for a null URI.
     */
    public static String getPathFromUri(Uri uri, Context context) {
        if(uri == null) {
            Log.w(LOG_TAG, "uri null, impossibile ricavare path");
            return null;
        }

        Log.d(LOG_TAG, "ricavo path da uri: " + uri.toString());
        String filePath = null;
        String[] filePathColumn = { MediaStore.Images.Media.DATA };
        // The cursor is closed in the finally block even when reading the column fails. When the
        // query returns no rows, filePath stays null and the fallback below applies.
        Cursor cursor = context.getContentResolver().query(uri, filePathColumn, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int column_index = cursor.getColumnIndex(filePathColumn[0]);
                    filePath = cursor.getString(column_index);
                }
            }finally {
                if (!cursor.isClosed()){
                    cursor.close();
                }
            }
        }
        // The fallback covers a null cursor, an empty result and an empty DATA value. It uses the
        // URI's own path part, which may not point to a real file.
        if(TextUtils.isEmpty(filePath)) {
            filePath = uri.getPath();
            Log.d(LOG_TAG, "cursor null, torno path da uri.getPath(): " + filePath);
        }
        Log.d(LOG_TAG, "path ricavato per uri: " + uri.toString() + " : " + filePath);
        return filePath;
    }

    /**
     * Draws the given text centred on the map indicator drawable and returns the new bitmap. Any
     * exception, including a missing resource or null text, is logged and yields null.
     */
    public static Bitmap createMarkerBitmap(String text, Context context) {
        try {
            Resources resources = context.getResources();
            float scale = resources.getDisplayMetrics().density;
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            paint.setColor(Color.BLACK);
            // The text size is 12 scaled by screen density. For example, a density of 2 gives 24
            // px.
            paint.setTextSize((int) (12 * scale));

            // The decoded resource is copied as a mutable ARGB_8888 bitmap, because a Canvas can
            // only draw into a mutable bitmap.
            Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.map_indicator).copy(Bitmap.Config.ARGB_8888, true);

            Canvas canvas = new Canvas(bitmap);
            Rect bounds = new Rect();
            paint.getTextBounds(text, 0, text.length(), bounds);
            // Centres the text's measured bounds. For example, a 100x60 bitmap and text bounds 30
            // wide and 10 high give x = 35 and y = 35.
            int x = (bitmap.getWidth() - bounds.width())/2;
            int y = (bitmap.getHeight() + bounds.height())/2;

            canvas.drawBitmap(bitmap, 0, 0, null);
            // Subtracting bounds.left and bounds.bottom moves the baseline so the glyph box
            // itself, not the text origin, lands at the centred position.
            canvas.drawText(text, x - bounds.left, y - bounds.bottom, paint);

            return bitmap;
        }catch (Exception e) {
            Log.w(LOG_TAG, "eccezione get map indicator: " + e.getMessage());
            return null;
        }
    }

    /**
     * Decodes an image file at a reduced sample size close to the requested size, then rotates it
     * upright from its EXIF orientation. It returns null for a null path or an undecodable file.
     * reqWidth and reqHeight must be nonzero, or the integer division throws.
     */
    public static Bitmap decodeSampledImage(String path, int reqWidth, int reqHeight) {
        if(path == null) return null;
        Bitmap bitmap;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // First decode with inJustDecodeBounds=true to check dimensions
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this call only fills outWidth and outHeight in options and
        // allocates no pixels.
        BitmapFactory.decodeFile(path, options);

        //calcolare il rapporto di scala da usare
        int inSampleSize;
        // Takes the smaller of the two integer ratios so neither side drops below the request. For
        // example, 4000x3000 requested as 800x600 gives 5 and 5, so 5.
        int scaleFactorWidth = options.outWidth/reqWidth;
        int scaleFactorHeight = options.outHeight/reqHeight;
        inSampleSize = Math.min(scaleFactorWidth, scaleFactorHeight);;
        Log.d(LOG_TAG, "scale factor per immagine: " + inSampleSize + " dimensioni immagine: " + options.outWidth + "x" + options.outHeight
                + " dimensioni richieste: " + reqWidth + "x" + reqHeight);

        // An image smaller than the request gives a ratio of 0, which is raised to 1 so the image
        // is decoded at full size.
        if(inSampleSize < 1) inSampleSize = 1;
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        bitmap = BitmapFactory.decodeFile(path, options);

        if(bitmap != null) {
            try {
                ExifInterface exifInfo = new ExifInterface(path);
                int orientation = exifInfo.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                // Only the three rotation tags are handled. Mirrored and normal orientations leave
                // the bitmap as decoded.
                if (orientation == ExifInterface.ORIENTATION_ROTATE_180 ||
                        orientation == ExifInterface.ORIENTATION_ROTATE_90 ||
                        orientation == ExifInterface.ORIENTATION_ROTATE_270) {

                    Matrix m = new Matrix();
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                        m.postRotate(90);
                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                        m.postRotate(180);
                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                        m.postRotate(270);
                    }

                    Log.d(LOG_TAG, "ruoto bitmap in base a exif info, orientation: " + orientation);
                    // Makes a rotated copy with filtering. For 90 and 270 degrees the width and
                    // height of the result are swapped.
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                }
            } catch (Exception e) {
                // A failure reading EXIF data is only logged, and the unrotated bitmap is still
                // returned.
                Log.w(LOG_TAG, "eccezione get exif info from image: " + e.getMessage());
            }
        }

        return bitmap;
    }

    /**
     * Reads a raw resource fully into memory in 4096-byte chunks. The input stream is closed in
     * finally, and read errors propagate to the caller as IOException.
     */
    private static byte[] readRawResourceBytes(int resourceId, Context context) throws IOException {
        InputStream inputStream = context.getResources().openRawResource(resourceId);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int count;

        try {
            while((count = inputStream.read(buf, 0, buf.length)) != -1) {
                outputStream.write(buf, 0, count);
            }
            return outputStream.toByteArray();
        }finally {
            if(inputStream != null) inputStream.close();
        }
    }

    /**
     * Returns the raw resource decoded as UTF-8, or an empty string when reading fails, so callers
     * cannot tell a failure from an empty file.
     */
    public static String readRawResourceText(int resourceId, Context context) {
        String text = "";
        try {
            text = new String(readRawResourceBytes(resourceId, context), Charset.forName("UTF-8"));
        } catch (Exception e) {
            Log.d(LOG_TAG, "eccezione get string from resource: " + e.getMessage());
        }
        return text;
    }

    /**
     * Decodes a raw resource into an ARGB_8888 bitmap. It returns null on failure. The stream is
     * closed in finally, and a failure while closing is only logged.
     */
    public static Bitmap loadRawBitmap(int resourceId, Context context) {
        Bitmap bitmap = null;
        InputStream inputStream = null;

        try {
            inputStream = context.getResources().openRawResource(resourceId);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // Turning off inScaled keeps the resource's pixel dimensions instead of scaling them
            // to the screen density.
            options.inScaled = false;
            bitmap = BitmapFactory.decodeStream(inputStream, null, options);

        } catch (Exception e) {
            Log.d(LOG_TAG, "eccezione get bitmap from raw resources: " + e.getMessage());
        }finally {
            if(inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    Log.w(LOG_TAG, "eccezione chiusura input stream: " + e.getMessage());
                }
            }
        }
        return bitmap;
    }

    /**
     * Opens the URL with whatever app handles ACTION_VIEW. If no app can handle it, startActivity
     * throws to the caller.
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // FLAG_ACTIVITY_NEW_TASK lets this start an activity from a non-activity context such as
        // the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Log.d(LOG_TAG, "avvio intent per apertura url: " + url);
        context.startActivity(intent);
    }

    /**
     * Upper-cases only the first character with the default locale and leaves the rest untouched.
     * Null and empty input are returned as given.
     */
    public static String capitalize(String str) {
        if(TextUtils.isEmpty(str)) {
            return str;
        }

        if(str.length() == 1) {
            return str.toUpperCase(Locale.getDefault());
        }

        return str.substring(0, 1).toUpperCase(Locale.getDefault()) + str.substring(1);
    }

    /**
     * Formats a numeric date with year using the platform's localized date rules. If that throws,
     * it falls back to the JVM's SHORT date format for the default locale.
     */
    public static String formatShortDate(Context context, long millis) {
        String date = null;
        try {
            date = DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NUMERIC_DATE);
        }catch (Exception e) {
            date = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(new Date(millis));
        }
        return date;
    }

    /**
     * Formats a date with year in the platform's default textual form. If that throws, it falls
     * back to the JVM's LONG date format.
     */
    public static String formatDate(Context context, long millis) {
        String date = null;
        try {
            date = DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
        }catch (Exception e) {
            date = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(new Date(millis));
        }
        return date;
    }

    /**
     * Returns the session counter of the latest unfinished run of the selected training plan. It
     * returns 0 when the selection is a single session, when the flag key is absent, when no open
     * run exists, or on any exception.
     */
    public static int getExecutedSessionCount(Context context, JSONObject selectedTraining) {
        int executedSessions = 0;
        if(selectedTraining.has("IsTrainingSession")) {
            try {
                boolean isTrainingSession = selectedTraining.getBoolean("IsTrainingSession");
                if(!isTrainingSession) {
                    Cursor cursor = null;
                    try {
                        String[] fromColumns = new String[]{"_id", "session_number"};
                        String[] whereArgs = null;
                        // Selects runs of this plan whose is_ended is 0. The id is taken from the
                        // selection's ElementId.
                        String whereStatement = "training_id=" + selectedTraining.getLong("ElementId")
                                + " AND is_ended= 0";
                        // Sorting by _id descending makes the first row the most recently created
                        // open run. Column 1 of that row is its session_number.
                        cursor = context.getContentResolver().query(RunGpsContentProvider.EXECUTED_TRAININGS_URI, fromColumns, whereStatement, whereArgs, "_id DESC LIMIT 1");
                        if (cursor != null && cursor.moveToFirst()) {
                            long id = cursor.getLong(0);
                            executedSessions = cursor.getInt(1);
                            Log.d(LOG_TAG, "numero di sessioni gia' eseguite per questo piano di allenamento: " + executedSessions + " id: " + id);
                        } else {
                            Log.w(LOG_TAG, "nessun record trovato per gli allenamenti gia' eseguiti");
                        }
                    } finally {
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                }
            }catch (Exception e) {
                Log.w(LOG_TAG, "eccezione controllo training plan attivo: " + e.getMessage());
            }
        }
        return executedSessions;
    }

    /**
     * Reports whether the package is installed. getPackageInfo throws when the package is not
     * found, and that or any other exception yields false.
     */
    public static boolean isAppInstalled(String packageName, Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        }catch (Exception e) {
            Log.w(LOG_TAG, "app non installata: " + packageName + " eccezione: " + e.getMessage());
            return false;
        }
    }

    /**
     * Builds a Google Fit insert request for one finished activity. The session is named after the
     * app plus the activity label, and it carries one activity segment covering the whole
     * interval. Distance, calories and steps are each added as a single data point over that
     * interval only when positive. The timestamps and duration are in milliseconds, and activityId
     * becomes both the session identifier and part of the segment stream name.
     */
    public static SessionInsertRequest buildFitnessSession(Context context, long startTimestamp, long endTimestamp,
                                                                         long activityId, String activityDescription,
                                                                         int activityType,
                                                                         float activityDistance,
                                                                         int calories, long duration, int steps) {

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        Log.d(LOG_TAG, "costruisco nuova sessione per google fit, start: " + simpleDateFormat.format(startTimestamp) + " end: " + simpleDateFormat.format(endTimestamp));
        String sessionName = context.getString(R.string.app_name);
        String[] activityNames = context.getResources().getStringArray(R.array.activities_options);

        // The activity label is found by locating activityType's string form in activities_values
        // and reading activities_options at that index. When either check fails, the name stays as
        // the bare app name.
        if(activityNames.length > activityType) {
            int indexer = TrackerUtils.indexOfActivityOption(context.getResources().getStringArray(R.array.activities_values), String.valueOf(activityType));
            if(indexer >=0 && activityNames.length > indexer) {
                sessionName += " - " + activityNames[indexer];
            }
        }
        //CREO SESSIONE
        Session.Builder sessionBuilder = new Session.Builder()
                .setName(sessionName)
                .setDescription(activityDescription)
                .setIdentifier(String.valueOf(activityId))
                .setActiveTime(duration, TimeUnit.MILLISECONDS)
                .setStartTime(startTimestamp, TimeUnit.MILLISECONDS)
                .setEndTime(endTimestamp, TimeUnit.MILLISECONDS);

        // Maps the type code to a Fit activity name: 0 walking, 1 running, 2 biking, any other
        // value other. The segment below repeats this mapping, so both must be changed together.
        if(activityType == 0) {
            sessionBuilder.setActivity("walking.fitness");
        }else if(activityType == 1) {
            sessionBuilder.setActivity("running");
        }else if(activityType == 2) {
            sessionBuilder.setActivity("biking");
        }else {
            sessionBuilder.setActivity("other");
        }
        Session session = sessionBuilder.build();

        //COSTRUISCO ATTIVITa
        SessionInsertRequest.Builder requestBuilder = new SessionInsertRequest.Builder();
        //AGGIUNGO SESSIONE
        requestBuilder.setSession(session);
        //COSTRUISCO DATASOURCE
        // Create a data source
        DataSource.Builder dataSourceBuilder = new DataSource.Builder()
                    .setAppPackageName(context)
                    .setDataType(DataType.TYPE_ACTIVITY_SEGMENT)
                    .setStreamName("segments " + activityId)
                    .setType(DataSource.TYPE_RAW);
        DataSource activitySegmentDataSource = dataSourceBuilder.build();
        //Create a data set and add data points to it.
        DataSet segmentDataSet = DataSet.create(activitySegmentDataSource);
        //COSTRUISCO SEGMENTO (tutta l'attivita') PER SEGNALARE UN PERIODO UNIFORME DI ATTIVITA'
        DataPoint segment = segmentDataSet.createDataPoint().setTimeInterval(startTimestamp, endTimestamp, TimeUnit.MILLISECONDS);

        // The segment data point must carry the same activity as the session so the whole interval
        // is recorded as one uniform activity.
        if(activityType == 0) {
            segment.getValue(Field.FIELD_ACTIVITY).setActivity("walking.fitness");
        }else if(activityType == 1) {
            segment.getValue(Field.FIELD_ACTIVITY).setActivity("running");
        }else if(activityType == 2) {
            segment.getValue(Field.FIELD_ACTIVITY).setActivity("biking");
        }else {
            segment.getValue(Field.FIELD_ACTIVITY).setActivity("other");
        }
        segmentDataSet.add(segment);
        requestBuilder.addDataSet(segmentDataSet);

        // Zero or negative distance adds no data set. The value is passed through as given, with
        // no unit conversion.
        if(activityDistance > 0) {
            // Create a data source
            DataSource.Builder distanceDataSourceBuilder = new DataSource.Builder()
                    .setAppPackageName(context)
                    .setDataType(DataType.TYPE_DISTANCE_DELTA)
                    .setStreamName(sessionName + " - " + context.getString(R.string.activity_distance))
                    .setType(DataSource.TYPE_RAW);
            DataSource distanceDataSource = distanceDataSourceBuilder.build();
            //Create a data set and add data points to it.
            DataSet distanceDataSet = DataSet.create(distanceDataSource);
            //COSTRUISCO DataPoint
            DataPoint distancePoint = distanceDataSet.createDataPoint().setTimeInterval(startTimestamp, endTimestamp, TimeUnit.MILLISECONDS);
            distancePoint.getValue(Field.FIELD_DISTANCE).setFloat(activityDistance);
            distanceDataSet.add(distancePoint);
            requestBuilder.addDataSet(distanceDataSet);
        }

        // The integer calorie count is stored as a float field, since the calories field holds a
        // float.
        if(calories > 0) {
            // Create a data source
            DataSource.Builder calDataSourceBuilder = new DataSource.Builder()
                    .setAppPackageName(context)
                    .setDataType(DataType.TYPE_CALORIES_EXPENDED)
                    .setStreamName(sessionName + " - " + context.getString(R.string.activity_calories))
                    .setType(DataSource.TYPE_RAW);
            DataSource calDataSource = calDataSourceBuilder.build();
            //Create a data set and add data points to it.
            DataSet calDataSet = DataSet.create(calDataSource);
            //COSTRUISCO DataPoint
            DataPoint calPoint = calDataSet.createDataPoint().setTimeInterval(startTimestamp, endTimestamp, TimeUnit.MILLISECONDS);
            calPoint.getValue(Field.FIELD_CALORIES).setFloat((float)calories);
            calDataSet.add(calPoint);
            requestBuilder.addDataSet(calDataSet);
        }

        // Steps are stored as an int over the whole interval, so they are not spread across time.
        if(steps > 0) {
            // Create a data source
            DataSource.Builder stepsDataSourceBuilder = new DataSource.Builder()
                    .setAppPackageName(context)
                    .setDataType(DataType.TYPE_STEP_COUNT_DELTA)
                    .setStreamName(sessionName + " - " + context.getString(R.string.activity_steps))
                    .setType(DataSource.TYPE_RAW);
            DataSource stepsDataSource = stepsDataSourceBuilder.build();
            //Create a data set and add data points to it.
            DataSet stepsDataSet = DataSet.create(stepsDataSource);
            //COSTRUISCO DataPoint
            DataPoint stepsPoint = stepsDataSet.createDataPoint().setTimeInterval(startTimestamp, endTimestamp, TimeUnit.MILLISECONDS);
            stepsPoint.getValue(Field.FIELD_STEPS).setInt(steps);
            stepsDataSet.add(stepsPoint);
            requestBuilder.addDataSet(stepsDataSet);
        }

        return requestBuilder.build();
    }

    /**
     * Converts dp to px through densityDpi over the 160 dpi baseline. For example, 10 dp at 480
     * dpi gives 30 px.
     */
    public static float dpToPx(float dp, Context context){
        float px = dp * (context.getResources().getDisplayMetrics().densityDpi / 160f);
        return px;
    }

    /**
     * Adds 0.5 so a later int cast rounds to nearest. For example, 3 dp at density 1.5 gives 4.5 +
     * 0.5 = 5.0. The value returned is still a float.
     */
    public static float dpToPxRounded(Resources resources, float dp) {
        float px = dp * resources.getDisplayMetrics().density + 0.5f;
        return px;
    }
    /**
     * scaledDensity includes the user's font size setting, so the result grows with larger system
     * text.
     */
    public static float spToPx(Resources resources, float sp) {
        return sp * resources.getDisplayMetrics().scaledDensity;
    }

    /**
     * Counts the activity rows linked to an executed training. It returns -1 when the cursor is
     * null or no rows match, never 0, which lets callers tell "no rows" apart from a count.
     */
    public static int countExecutedSessions(Context context, long executedTrainingId) {
        int executedSessions = -1;
        Cursor cursor = context.getContentResolver().query(RunGpsContentProvider.ACTIVITIES_URI, new String[]{"_id"},
                "executed_training_id=" + executedTrainingId, null, null);
        if(cursor != null) {
            try {
                if(cursor.moveToFirst()) {
                    executedSessions = 0;
                    do {
                        executedSessions++;
                    }while(cursor.moveToNext());
                }
            }finally {
                if(cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        Log.d(LOG_TAG, "executed sessions: " + executedSessions + " executed training id: " + executedTrainingId);
        return executedSessions;
    }

    /**
     * Derives four heart rate zone upper limits from age and replaces the stored extra settings
     * with them. The fractions are truncated, not rounded, to ints.
     */
    public static void resetHeartRateZones(long age, Context context) {
        //calcolo zone cardiache per utente in base all'eta'
        double heartRateMax;
        // For age 30 the maximum is 208 - 21 = 187, giving zones 112, 130, 149 and 168. For age 50
        // it is 208 - 25 = 183, giving 109, 128, 146 and 164.
        if(age <= 40) {
            heartRateMax = 208 - (0.7 * age);
        }else {
            heartRateMax = 208 - (0.5 * age);
        }
        int easyMax = (int) (0.6 * heartRateMax);
        int fatBurningMax = (int) (0.7 * heartRateMax);
        int aerobicMax = (int) (0.8 * heartRateMax);
        int anaerobicMax = (int) (0.9 * heartRateMax);

        ContentResolver contentResolver = context.getContentResolver();
        ExtraSettings extraSettings = new ExtraSettings();
        extraSettings.setHeartRateEasyMax(easyMax);
        extraSettings.setFatBurningMax(fatBurningMax);
        extraSettings.setAerobicMax(aerobicMax);
        extraSettings.setAnaerobicMax(anaerobicMax);

        ContentValues contentValues = new ContentValues();
        String jsonString = extraSettings.toJsonString();
        contentValues.put("settings", jsonString);

        // Every existing settings row is deleted before the insert, so the table ends with this
        // single row. Any other settings stored in that row are replaced by this object's JSON.
        contentResolver.delete(RunGpsContentProvider.EXTRA_SETTINGS_URI, null, null);
        contentResolver.insert(RunGpsContentProvider.EXTRA_SETTINGS_URI, contentValues);
        Log.d(LOG_TAG, "zone cardiache reimpostate in base ad eta': " + age + " nuovi valori: " + jsonString);
    }

    /**
     * Maps a preference index to the distance value at that index in the values array. When the
     * index is out of range or the value is not an integer, the index itself is returned
     * unchanged.
     */
    public static int getVocalNotifyDistance(Context context, int selection) {
        try {
            String[] values = context.getResources().getStringArray(R.array.pref_vocal_notify_each_distance_values);
            selection = Integer.parseInt(values[selection]);
        }catch (Exception e) {
            Log.w(LOG_TAG, "eccezione get each distance option from index: " + selection + " " + e.getMessage() );
        }
        return selection;
    }

    /**
     * Null or empty input gives 0. A value that fails to parse is retried with commas replaced by
     * dots, so "3,5" gives 3.5. A second failure throws NumberFormatException to the caller.
     */
    public static float parseFloatSafe(String value) {
        if(TextUtils.isEmpty(value)) {
            return 0;
        } else {
            try {
                return Float.parseFloat(value);
            } catch (Exception e) {
                return Float.parseFloat(value.replaceAll(",", "."));
            }
        }
    }

    /**
     * Null or empty input gives 0. After a failed parse, commas are turned into dots, so "1,25"
     * gives 1.25. A value that still fails throws NumberFormatException.
     */
    public static double parseDoubleSafe(String value) {
        if(TextUtils.isEmpty(value)) {
            return 0;
        } else {
            try {
                return Double.parseDouble(value);
            } catch (Exception e) {
                return Double.parseDouble(value.replaceAll(",", "."));
            }
        }
    }

    /**
     * Wraps text in a CDATA section. Each "]]>" inside the text is split across two sections so it
     * cannot end the block early. For example, "a]]>b" becomes "<![CDATA[a]]]]><![CDATA[>b]]>",
     * which an XML parser reads back as "a]]>b".
     */
    public static String wrapCdata(String text) {
        if(TextUtils.isEmpty(text)) {
            return "<![CDATA[]]>";
        } else {
            String wrapperText = text.replaceAll("]]>", "]]]]><![CDATA[>");
            return "<![CDATA[" + wrapperText + "]]>";
        }
    }

    /**
     * Creates an open run of the plan in executed_trainings. The row has is_ended 0, an end_date
     * of 0, the current time as start, sessionIndex as the starting counter and the plan's periods
     * as details. It returns the new row id parsed from the URI the insert gives back.
     */
    public static long insertTrainingSession(TrainingPlan trainingPlan, int sessionIndex, Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues contentValues = new ContentValues();
        contentValues.put("name", trainingPlan.getName());
        contentValues.put("training_id", trainingPlan.getId());
        contentValues.put("session_number", sessionIndex);
        contentValues.put("is_ended", 0);
        contentValues.put("start_date", System.currentTimeMillis());
        contentValues.put("end_date", 0);
        contentValues.put("details", trainingPlan.periodsToString());
        Uri uri = contentResolver.insert(RunGpsContentProvider.EXECUTED_TRAININGS_URI, contentValues);
        return TrackerUtils.parseIdFromUri(uri);
    }

    public static String getEncodedKeyString() {
        StringBuilder key = new StringBuilder();
        key.append("BASE64_ENCODED_PUBLIC_KEY_PLACEHOLDER");
        return key.toString();
    }

    /**
     * Every call shares this one formatter. It uses UTC and a literal Z, with exactly three
     * millisecond digits, so parseIsoDate must normalize its input to that shape first.
     */
    private static final SimpleDateFormat ISO_8601_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    static {
        ISO_8601_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * The millisecond value is formatted directly as a UTC timestamp with millisecond precision.
     */
    public static String formatIsoDate(long dateMillis) {
        return ISO_8601_FORMAT.format(dateMillis);
    }

    /**
     * Parses a UTC timestamp with any number of fractional second digits. It returns 0 for
     * unparseable or null input, so 0 cannot be told apart from the epoch itself.
     */
    public static long parseIsoDate(String inputDate) {
        try {
            String dateClean = inputDate.replace("Z", "");
            String[] splitter = dateClean.split("\\.");
            // Removes every "Z", then gives the fraction exactly three digits: no fraction gets
            // ".000", ".5" becomes ".500" and ".123456" is cut to ".123". With more than one dot
            // the string is left as is, and the parse below fails.
            if (splitter.length == 1) {
                dateClean += ".000";
            } else if(splitter.length == 2) {
                String decimals = splitter[1];
                while (decimals.length() < 3) {
                    decimals = decimals + "0";
                }
                dateClean = splitter[0] + "." + decimals.substring(0, 3);
            }

            dateClean += "Z";
            Date date = ISO_8601_FORMAT.parse(dateClean);
            return date.getTime();
        } catch (Exception e) {
            Log.w(LOG_TAG, "eccezione parsing data come iso 8601: " + inputDate);
            return 0;
        }
    }

    /**
     * Copies the whole source file to the target with one channel transfer. FileOutputStream
     * creates or truncates the target. Both streams are closed in finally, and errors propagate to
     * the caller.
     */
    public static void copyFile(String sourcePath, String targetPath) throws Exception {
        FileInputStream sourceStream = null;
        FileOutputStream destStream = null;

        FileChannel source = null;
        FileChannel destination = null;

        try {
            sourceStream = new FileInputStream(sourcePath);
            destStream = new FileOutputStream(targetPath);
            source = sourceStream.getChannel();
            destination = destStream.getChannel();
            source.transferTo(0, source.size(), destination);
        } finally {
            if(sourceStream != null) sourceStream.close();
            if(destStream != null) destStream.close();
        }
    }

    /**
     * Turns off the Facebook SDK's automatic app event logging only when it is currently on. Any
     * exception from the SDK, for example before it is initialized, is only logged.
     */
    public static void disableFacebookAppLog() {
        try {
            if (com.facebook.FacebookSdk.getAutoLogAppEventsEnabled()) {
                Log.d(LOG_TAG, "disabilito app log facebook, versione sdk: " + com.facebook.FacebookSdk.getSdkVersion());
                com.facebook.FacebookSdk.setAutoLogAppEventsEnabled(false);
                Log.d(LOG_TAG, "app log facebook disabilitati");
            } else {
                Log.d(LOG_TAG, "app log facebook gia' disabilitati, versione sdk: " + com.facebook.FacebookSdk.getSdkVersion());
            }
        }catch (Exception e) {
            Log.w(LOG_TAG, "impossibile disabilitare facebook applog: " + e.getMessage());
        }
    }

    /**
     * Shows the dialog through the activity's support fragment manager. It returns true only when
     * show() completes without throwing, and false for a null activity or any exception.
     */
    public static boolean showDialogSafely(DialogFragment dialog, String fragmentTag, AppCompatActivity activity) {
        try {
            if(activity != null) {
                dialog.show(activity.getSupportFragmentManager(), fragmentTag);
                return true;
            }else {
                Log.w(LOG_TAG, "activity null, impossibile mostrare dialog con tag: " + fragmentTag);
                return false;
            }
        }catch (IllegalStateException e) {
            // Fragment transactions throw IllegalStateException when committed after the activity
            // has saved its state, so that case is reported as false instead of crashing.
            Log.d(LOG_TAG, "impossibile mostrare dialog con tag: " + fragmentTag + " illegal state: " + e.getMessage());
            return false;
        }catch (Exception e) {
            Log.d(LOG_TAG, "impossibile mostrare dialog con tag: " + fragmentTag + " eccezione: " + e.getMessage());
            return false;
        }
    }

    /**
     * True only when the manufacturer string matches ignoring case and the API level is 21 or 22.
     */
    public static boolean isSamsungLollipop() {
        boolean isSamsung = Build.MANUFACTURER.equalsIgnoreCase("samsung");
        boolean isLollipop = AppUtils.isSdkVersionInRange(21, 22);
        return isSamsung && isLollipop;
    }

    /**
     * Both bounds are inclusive. For example, the range 21 to 22 covers exactly API levels 21 and
     * 22.
     */
    public static boolean isSdkVersionInRange(int minVersion, int maxVersion) {
        return Build.VERSION.SDK_INT >= minVersion && Build.VERSION.SDK_INT <= maxVersion;
    }

    /**
     * Measures and lays out the view at its current measured size, then copies its drawing cache
     * into a new bitmap. If the cache cannot be built, getDrawingCache returns null and the copy
     * throws.
     */
    public static Bitmap captureView(Context context, View view) {
        view.measure(View.MeasureSpec.getSize(view.getMeasuredWidth()), View.MeasureSpec.getSize(view.getMeasuredHeight()));
        view.layout(0, 0, view.getMeasuredWidth(),view.getMeasuredHeight());

        view.setDrawingCacheEnabled(true);
        Bitmap drawingCache = view.getDrawingCache();

        // The copy is made before the cache is disabled, because disabling it releases the cached
        // bitmap.
        Bitmap result = Bitmap.createBitmap(drawingCache);
        view.setDrawingCacheEnabled(false);
        return result;
    }

    /**
     * metodo utile per incrementare il numero di sessioni eseguite e decretare se il piano di allenamento è arrivato al termine
     */
    public static boolean incrementExecutedSessions(Context context, long executedTrainingId) {
        // The return value is true only when this call saves is_ended = 1. It stays false for a
        // non-positive id or a missing row, and in those cases nothing is written.
        boolean trainingEnded = false;

        if(executedTrainingId > 0) {
            Log.d(LOG_TAG, "provo ad incrementare numero di sessioni eseguite per training id: " + executedTrainingId);
            int executedSessions = -1;
            int requiredSessions = 0;
            ContentResolver contentResolver = context.getContentResolver();
            // The row is read by id through the item URI, taking the stored counter and the JSON
            // array of plan periods.
            Cursor cursor = contentResolver.query(Uri.parse("content://it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider/executed_trainings/" + executedTrainingId), new String[]{"session_number", "details"}, null, null, null);
            try {
                if(cursor != null && cursor.moveToFirst()) {
                    executedSessions = cursor.getInt(0);
                    String trainingPeriods = cursor.getString(1);
                    try {
                        JSONArray jsonArray = new JSONArray(trainingPeriods);
                        for(int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            TrainingPeriod current = new TrainingPeriod(jsonObject.toString());
                            // Sums sessions per week times weeks over all periods. For example,
                            // periods of 3x4 and 2x2 require 12 + 4 = 16. If parsing fails part
                            // way, the sum keeps only the periods already read, possibly 0.
                            requiredSessions += current.getTrainingsPerWeek() * current.getWeekNumber();
                        }
                    }catch (Exception e) {
                        Log.w(LOG_TAG, "eccezione costruzione training periods: " + e.getMessage());
                    }

                    Log.d(LOG_TAG, "numero di sessioni gia' eseguite per questo piano di allenamento: " + executedSessions);
                } else {
                    Log.w(LOG_TAG, "nessun record trovato per gli allenamenti gia' eseguiti");
                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }

            // executedSessions stays -1 when no row was found, which skips the update entirely.
            if (executedSessions >= 0) {
                int newExecutedSessions = ++executedSessions;
                // The incremented counter is checked against the activity rows linked to this
                // executed training, and the row count wins. For example, stored 4 becomes 5, but
                // 6 recorded activities means 6 is saved. When no activity rows exist the count is
                // -1, and the incremented value is kept.
                int countedSessions = AppUtils.countExecutedSessions(context, executedTrainingId);
                if (countedSessions >= 0 && newExecutedSessions != countedSessions) {
                    Log.d(LOG_TAG, "sessione esguite incrementate: " + newExecutedSessions + " non corrisponde con contate: " + countedSessions + " lo reimposto");
                    newExecutedSessions = countedSessions;
                }

                ContentValues contentValues = new ContentValues();
                // Once the saved count reaches the required total, the same update also marks the
                // run ended and stamps its end time. With a required total of 0, the first call
                // ends the run.
                if (newExecutedSessions >= requiredSessions) {
                    contentValues.put("is_ended", 1);
                    contentValues.put("end_date", System.currentTimeMillis());
                    trainingEnded = true;
                }
                String whereClause = "_id=" + executedTrainingId;

                contentValues.put("session_number", newExecutedSessions);
                contentResolver.update(RunGpsContentProvider.EXECUTED_TRAININGS_URI, contentValues, whereClause, null);

                Log.d(LOG_TAG, "executed sessions impostate a: " + newExecutedSessions + " per executed training id: " + executedTrainingId + " numero di sessioni da eseguire: " + requiredSessions);
            }
        }

        return trainingEnded;
    }

    /**
     * Returns the details of what the user should do next for the selected training. For a plan
     * this is its next session; for a single session it is the session's own details. It returns
     * null when nothing is selected, the row is missing or any exception occurs, including a
     * selection without IsTrainingSession or ElementId.
     */
    public static TrainingDetails getCurrentTrainingSession(Context context) {
        TrainingDetails trainingDetails = null;
        ContentResolver contentResolver = context.getContentResolver();
        JSONObject inputData = AppState.getInstance().getTrainingPlanManager().getSelectedTraining();
        if(inputData != null) {
            try {
                boolean isTrainingSession = inputData.getBoolean("IsTrainingSession");
                Cursor cursor = null;
                // A false flag means the selection is a training plan, loaded by id from the
                // trainings table.
                if(!isTrainingSession) {
                    //caso piano di allenamento
                    try {
                        TrainingPlan trainingPlan = null;
                        cursor = contentResolver.query(Uri.parse("content://it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider/trainings/" + inputData.getLong("ElementId")), new String[]{"_id", "name", "details", "user_defined"}, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            long id = cursor.getLong(0);
                            String name = cursor.getString(1);
                            String details = cursor.getString(2);
                            int userDefined = cursor.getInt(3);

                            trainingPlan = new TrainingPlan(name, id, details, userDefined);
                            // The plan builds its next session from its details and the context. A
                            // null result leaves the details null.
                            TrainingSession session = trainingPlan.getNextSession(context);
                            if(session != null) {
                                trainingDetails = session.getDetails();
                            } else {
                                Log.w(LOG_TAG, "impossibile ricavare training session su avvio attivita' con piano di allenamento selezionato");
                            }
                        } else {
                            Log.w(LOG_TAG, "impossibile ottenere training plan su avvio allenamento");
                        }
                    }finally {
                        if(cursor != null && !cursor.isClosed()){
                            cursor.close();
                        }
                    }
                } else {
                    //caso sessione
                    try {
                        // A true flag means a single training session, whose details text is read
                        // by id from training_sessions and parsed into TrainingDetails.
                        cursor = contentResolver.query(Uri.parse("content://it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider/training_sessions/" + inputData.getLong("ElementId")), new String[]{"_id", "name", "details"}, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            String name = cursor.getString(1);
                            String details = cursor.getString(2);
                            trainingDetails = new TrainingDetails(details);
                        } else {
                            Log.w(LOG_TAG, "impossibile ottenere training session su avvio allenamento");
                        }
                    }finally {
                        if(cursor != null && !cursor.isClosed()){
                            cursor.close();
                        }
                    }
                }
            } catch (Exception e) {
                Log.w(LOG_TAG, "eccezione get training details: " + e.getMessage());
            }
        }
        return trainingDetails;
    }
    
    /**
     * Returns a fixed version string written in the code, not one read from the installed package.
     */
    public static String getVersionName() {
        return "4.0.0";
    }
}
