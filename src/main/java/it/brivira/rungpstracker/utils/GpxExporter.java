/*
 * Exports one recorded activity as a GPX track file. exportGpx opens the output file into the
 * shared PrintWriter pw and reads the activity row from the content provider to build a name,
 * description and type. It then calls loadTrackPoints to fill trackPoints with that activity's
 * positions and streams the XML through the write helpers in order: header, track start, segment
 * start, one entry per point, then the closing tags. The helpers only work while pw is open;
 * exportGpx closes and nulls it at the end, and each helper logs and does nothing when pw is null.
 */
package it.brivira.rungpstracker.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import it.brivira.rungpstracker.R;
import it.brivira.rungpstracker.RunGpsContentProvider;
import it.brivira.rungpstracker.model.TrackerUtils;
import it.brivira.rungpstracker.model2.ActivityRecord;
import it.brivira.rungpstracker.model2.AppPreferences;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * Responsabile della creazione di un file GPX partendo dalle posizioni di una
 * attività.
 *
 */
public class GpxExporter {

	/**
	 * {@link Log}
	 */
	private static final String TAG = "it.brivira.rungpstracker.utils.d";

	/**
	 * Print writer per la scrittura del file di output
	 */
	private PrintWriter pw;

	/**
	 * Reference al context
	 */
	private final Context context;

	/**
	 * Formato per l'altitudine
	 */
	private static final NumberFormat altitudeFormat;

	/**
	 * Coordinate
	 */
	private static final NumberFormat coordinateFormat;

	/**
	 * JSON array contenente i punti da salvare su file GPX
	 */
	private JSONArray trackPoints = null;

	/**
	 * Timestamp di riferimento iniziale
	 */
	private long startTime = 0;

	/**
	 * id dell'activity da esportare
	 */
	private final long activityId;

	static {
		// Locale.US gives a '.' decimal separator whatever the device locale, and turning grouping
		// off avoids thousands separators, so the numbers stay valid GPX attribute and element
		// text.
		altitudeFormat = NumberFormat.getInstance(Locale.US);
		coordinateFormat = NumberFormat.getInstance(Locale.US);
		// One fraction digit: an altitude of 123.456 is written as "123.5".
		altitudeFormat.setMaximumFractionDigits(1);
		altitudeFormat.setGroupingUsed(false);

		// Six fraction digits and at most three integer digits fit longitudes up to 180;
		// 45.1234567 becomes "45.123457".
		coordinateFormat.setMaximumFractionDigits(6);
		coordinateFormat.setMaximumIntegerDigits(3);
		coordinateFormat.setGroupingUsed(false);
	}

	public GpxExporter(final Context context, final long activityId) {
		this.activityId = activityId;
		this.context = context;
	}

	/**
	 * Caricare i track points per l'attività corrente.
	 */
	private void loadTrackPoints(final long dataOffset) {
		// Reset on every call, so points from an earlier load are never carried over.
		trackPoints = new JSONArray();
		final ContentResolver cr = context.getContentResolver();
		final String[] projection = new String[] { "_id", "datetime", "altitude", "latitude", "longitude" };
		final String selection = "activity_id=" + activityId;
		Cursor cursor = null;
		try {
			// Ascending datetime order makes the first row the earliest point, which the time
			// rebasing below depends on.
			cursor = cr.query(RunGpsContentProvider.POSITIONS_URI, projection, selection, null, "datetime ASC");
			if (null != cursor && cursor.moveToFirst()) {
				do {
					final long datetime = cursor.getLong(1);
					final double altitude = cursor.getDouble(2);
					final double lat = cursor.getDouble(3);
					final double lng = cursor.getDouble(4);

					/*
					 * Tengo come riferimento di tempo l'orario del primo punto
					 * registrato
					 */
					if (cursor.isFirst()) {
						// startTime is set before the first point is stored, so that point gets
						// time equal to dataOffset.
						startTime = datetime;
					}

					final JSONObject jsonObj;
					try {

						jsonObj = new JSONObject();
						// Rebases times onto the activity start. Example: the first point is at
						// 2000, this point is at 5000 and dataOffset is 10000, giving 13000.
						jsonObj.put("time", datetime - startTime + dataOffset);
						jsonObj.put("altitude", altitude);
						jsonObj.put("latitude", lat);
						jsonObj.put("longitude", lng);

						trackPoints.put(jsonObj);
					} catch (Exception e) {
						// A point that fails here is logged and left out, and loading goes on with
						// the next row.
						Log.w(TAG, "eccezione salvataggio dati: " + e.getMessage());
					}

				} while (cursor.moveToNext());
			}
		} finally {
			// The cursor is closed even if the query or reading throws.
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Esportazione del contenuto dell'activity in file GPX
	 * 
	 * @param path
	 *            path del file di output
	 */
	public boolean exportGpx(final String path) {

		Log.d(TAG, "richiesta esportazione gpx in path: " + path + " activityId: " + activityId);

		BufferedOutputStream fos = null;
		try {
			// Opens or truncates the target file at once, so it is created even when the activity
			// lookup later fails.
			fos = new BufferedOutputStream(new FileOutputStream(new File(path)));
			pw = new PrintWriter(fos);
		} catch (Exception e) {
			Log.w(TAG, "impossibile creare output stream: " + e.getMessage());
		}

		// fos stays null only when opening the stream threw, so nothing more is attempted.
		if (null == fos) {
			return false;
		}

		boolean errorsFound = false;

		Cursor cr = null;
		final String trackName;
		final String trackDesc;
		final String trackType;
		try {
			/*
			 * Leggo l'attività dal content provider
			 */
			final ContentResolver cResolver = context.getContentResolver();
			final String[] proj = new String[] { "_id", "type", "start_datetime", "distance", "duration", "calories",
					"extra_datas", "training_session_details" };
			cr = cResolver.query(
					Uri.parse("content://it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider/activities/"
							+ activityId),
					proj, null, null, null);
			// An empty or missing cursor takes the else branch and returns false. The finally
			// block still closes pw, so the file remains created but has no content.
			if (null != cr && cr.moveToFirst()) {
				final AppPreferences appPrefs = new AppPreferences(context);
				appPrefs.loadDistanceUnit();

				final int activityType = cr.getInt(1);
				final long activityDatetime = cr.getLong(2);
				final float distance = cr.getFloat(3);
				final long activityDurationMs = cr.getLong(4);
				final int calories = cr.getInt(5);
				final ActivityRecord actRecord = new ActivityRecord(cr.getString(6));
				final int averageBpm;
				// Only an average strictly between 30 and 254 bpm is kept. Any other value becomes
				// 0, and the bpm text is then left out of the description.
				if (actRecord.getAverageHeartRate() > 30 && actRecord.getAverageHeartRate() < 254) {
					averageBpm = actRecord.getAverageHeartRate();
				} else {
					averageBpm = 0;
				}
				/*
				 * Carico i punti
				 */
				loadTrackPoints(activityDatetime);
				/*
				 * Descrizione
				 */
				String subtitle = "";
				final String[] activities_options = context.getResources().getStringArray(R.array.activities_options);
				// The subtitle is looked up only when the options array is longer than the type
				// number. The type's position in activities_values then picks the label from
				// activities_options.
				if (activities_options.length > activityType) {
					final String[] activities_values = context.getResources()
							.getStringArray(R.array.activities_values);

					final int index = TrackerUtils.indexOfActivityOption(activities_values,
							String.valueOf(activityType));
					if (index >= 0 && activities_options.length > index) {
						subtitle = activities_options[index];
					}
				}
				final String formattedActivityTime = TrackerUtils.formatElapsed(activityDurationMs, false);
				// distance is in meters, so this gives m/s: 5000 m over 1,500,000 ms gives 3.33
				// m/s. A zero duration yields 0 and avoids dividing by zero.
				final float speedMs = activityDurationMs > 0 ? ((distance * 1000) / (activityDurationMs * 1.0F)) : 0.0F;
				final String formattedDistance;
				final String formattedPace;
				// Any non-zero distance unit selects miles; 0 selects kilometers.
				if (appPrefs.getDistanceUnit() != 0) {
					final float pace = TrackerUtils.paceSecPerMile(speedMs);
					formattedDistance = TrackerUtils.formatDecimal(TrackerUtils.metersToMiles(distance), true) + " "
							+ context.getString(R.string.mi_abbreviation);
					// Pace is rounded to whole seconds, then multiplied by 1000 because
					// formatDuration takes milliseconds.
					formattedPace = TrackerUtils.formatDuration(Math.round(pace) * 1000L) + " "
							+ context.getString(R.string.minutes_abbreviation_miles);
				} else {
					final float pace = TrackerUtils.paceSecPerKm(speedMs);
					formattedDistance = TrackerUtils.formatDecimal(distance / 1000.0F, true) + " "
							+ context.getString(R.string.km_abbreviation);
					formattedPace = TrackerUtils.formatDuration(Math.round(pace) * 1000L) + " "
							+ context.getString(R.string.minutes_abbreviation_km);
				}
				String description = context.getString(R.string.activity_summary, subtitle, formattedDistance,
						formattedActivityTime, String.valueOf(calories), formattedPace);

				if (averageBpm > 0) {
					description += " " + context.getString(R.string.average_bpm, String.valueOf(averageBpm));
				}

				if (!TextUtils.isEmpty(actRecord.getNotes())) {
					description += " - " + actRecord.getNotes();
				}

				final String dateTimeName = TrackerUtils.formatDateTimeLong(context, activityDatetime);
				// Without a resolved subtitle the name is just the formatted start date and time.
				trackName = TextUtils.isEmpty(subtitle) ? dateTimeName : dateTimeName + " - " + subtitle;
				trackDesc = description;
				trackType = subtitle;
			} else {
				trackName = "";
				trackDesc = "";
				trackType = "";
				return false;
			}

			// The call order here builds the nesting of the XML, so the matching end calls below
			// must come in reverse order.
			writeHeader(trackName, trackDesc);
			writeTrackStart(trackName, trackDesc, trackType);
			writeSegmentStart();

			// Inserisco le coordinate contenute nel json array
			for (int i = 0; i < trackPoints.length(); i++) {
				final JSONObject jsonObj;
				try {
					jsonObj = trackPoints.getJSONObject(i);
					final double latitude = jsonObj.getDouble("latitude");
					final double longitude = jsonObj.getDouble("longitude");
					final long time = jsonObj.getLong("time");
					final double altitude = jsonObj.getDouble("altitude");
					try {
						writeLocation(latitude, longitude, time, altitude);
					} catch (Exception e) {
						Log.w(TAG, "eccezione get json object: " + e.getMessage());
						errorsFound = true;
					}
				} catch (Exception e) {
					Log.w(TAG, "eccezione get json object: " + e.getMessage());
					errorsFound = true;
				}

			}

			writeSegmentEnd();
			writeTrackEnd();

			writeFooter();

			// Ritorno errore se il print writer non è disponibile
			if (null == pw) {
				errorsFound = true;
			}

		} finally {
			if (null != cr && !cr.isClosed()) {
				cr.close();
			}

			/*
			 * Chiudo l'output writer
			 */
			if (null != pw) {
				// PrintWriter swallows IOExceptions, so checkError after flush and close is the
				// only way write failures show up. They turn the result into false.
				pw.flush();
				pw.close();
				if (pw.checkError()) {
					Log.w(TAG, "errore durante la scrittura del file gpx");
					errorsFound = true;
				}
				// Nulled so that any later helper call logs instead of writing to a closed stream.
				pw = null;
			}
		}

		// true only when the file opened, the activity was found, every point was written and no
		// write error was flagged.
		return !errorsFound;

	}

	/**
	 * Scrittura header file GPX
	 */
	private void writeHeader(final String name, final String desc) {
		if (null != pw) {
			pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			pw.println("<gpx");
			pw.println("version=\"1.1\"");
			// The creator attribute comes from the app_name string resource.
			pw.println("creator=\"" + context.getString(R.string.app_name) + "\"");
			pw.println("xmlns=\"http://www.topografix.com/GPX/1/1\"");
			pw.println("xmlns:topografix=\"http://www.topografix.com/GPX/Private/TopoGrafix/0/1\"");
			pw.println("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
			pw.println(
					"xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd http://www.topografix.com/GPX/Private/TopoGrafix/0/1 http://www.topografix.com/GPX/Private/TopoGrafix/0/1/topografix.xsd\">");
			pw.println("<metadata>");
			pw.println("<name>" + AppUtils.wrapCdata(name) + "</name>");
			pw.println("<desc>" + AppUtils.wrapCdata(desc) + "</desc>");
			pw.println("</metadata>");
		} else {
			Log.w(TAG, "impossibile scrivere header, print writer null");
		}
	}

	/**
	 * Inizio traccia
	 */
	private void writeTrackStart(final String name, final String description, final String type) {
		if (null != pw) {
			pw.println("<trk>");
			pw.println("<name>" + AppUtils.wrapCdata(name) + "</name>");
			pw.println("<desc>" + AppUtils.wrapCdata(description) + "</desc>");
			pw.println("<type>" + AppUtils.wrapCdata(type) + "</type>");
			// Adds a fixed track color in the topografix extension namespace declared in the
			// header.
			pw.println("<extensions><topografix:color>ff00ff</topografix:color></extensions>");
		} else {
			Log.w(TAG, "impossibile scrivere begin track, print writer null");
		}
	}

	/**
	 * Fine traccia
	 */
	private void writeTrackEnd() {
		if (null != pw) {
			pw.println("</trk>");
		} else {
			Log.w(TAG, "impossibile scrivere end track, print writer null");
		}
	}

	/**
	 * Inizio segmento
	 */
	private void writeSegmentStart() {
		if (null != pw) {
			pw.println("<trkseg>");
		} else {
			Log.w(TAG, "impossibile scrivere begin segment, print writer null");
		}
	}

	/**
	 * Fine segmento
	 */
	private void writeSegmentEnd() {
		if (null != pw) {
			pw.println("</trkseg>");
		} else {
			Log.w(TAG, "impossibile scrivere end segment, print writer null");
		}
	}

	/**
	 * Posizioni del segmento della corsa
	 */
	private void writeLocation(final double latitude, final double longitude, final long time, final double altitude) {
		if (null != pw) {
			// A point is skipped only when both latitude and longitude are exactly 0; a point with
			// just one of them at 0 is still written.
			if (latitude != 0 || longitude != 0) {
				pw.println("<trkpt " + coordinateAttributes(latitude, longitude) + ">");
				// The ele element is written only for positive altitudes, so 0 and negative values
				// leave it out.
				if (altitude > 0) {
					pw.println("<ele>" + altitudeFormat.format(altitude) + "</ele>");
				}
				// time holds the absolute milliseconds built in loadTrackPoints, and it is
				// formatted here for the time element.
				pw.println("<time>" + AppUtils.formatIsoDate(time) + "</time>");
				pw.println("</trkpt>");
			} else {
				Log.w(TAG, "non salvo posizione con coordinate non valide");
			}
		} else {
			Log.w(TAG, "impossibile scrivere location, print writer null");
		}
	}

	/**
	 * Coordinate
	 */
	private String coordinateAttributes(final double latitude, final double longitude) {
		// Produces text such as lat="45.123457" lon="9.1" using the shared six-decimal US format.
		return "lat=\"" + coordinateFormat.format(latitude) + "\" lon=\"" + coordinateFormat.format(longitude) + "\"";
	}

	/**
	 * Footer file GPX
	 */
	private void writeFooter() {
		if (null != pw) {
			// Closes the gpx root element opened by writeHeader, so it must be the last element
			// written.
			pw.println("</gpx>");
		} else {
			Log.w(TAG, "impossibile scrivere footer, print writer null");
		}
	}

}
