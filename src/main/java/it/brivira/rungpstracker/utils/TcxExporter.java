/*
 * Exports one stored activity as a TCX (Garmin Training Center XML) file. exportTcx opens the
 * output file and reads the activity row and its JSON extras from the content provider. It then
 * writes the XML through the shared writer field, with one or more laps of trackpoints. When the
 * record has sensor data, loadSamples first turns the position rows into JSON samples with rebased
 * times and sets firstDateTime, and buildLaps then splits those samples into warm-up, workout,
 * cool-down and extra laps from the training details. The write helpers only append text, so
 * callers must keep the nesting order: header, activity start, lap start, track start,
 * trackpoints, track end, lap end, activity end, footer.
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
import it.brivira.rungpstracker.model2.LapInterval;
import it.brivira.rungpstracker.model2.TrainingDetails;
import it.brivira.rungpstracker.model2.TrainingInterval;
import it.brivira.rungpstracker.model2.WorkoutRepetition;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is bound to one activity id, and exportTcx keeps its working state (writer,
 * samples, firstDateTime) in fields that the private helpers read between calls.
 */
public class TcxExporter {

	/**
	 * dati di un giro da esportare, con i sample (oggetti JSON) associati
	 */
	private class Lap {

		/**
		 * Lap totals are differences from the cumulative sample values at the start of the lap,
		 * set by buildLaps when it reaches the lap's last sample; the heart rate fields stay 0
		 * when no sample in the lap had a value between 31 and 253.
		 */
		private int avgHeartRate;
		private int calories;
		/**
		 * durata del giro in secondi
		 */
		private long duration;
		/**
		 * in metri
		 */
		private float distance;
		/**
		 * note associate al giro
		 */
		private String notes;
		private int maxHeartRate;

		private double maxSpeed;

		/**
		 * ora di inizio in millisecondi
		 */
		private long startTime;

		/**
		 * per ogni giro popolo questo array di sample
		 */
		private JSONArray samples;

		private int steps;

		/**
		 * inizializza lap con valori di default
		 */
		public Lap(long startTime) {
			// Every total starts at zero and notes start empty, so a lap that never gets values
			// writes zero counts and no Notes element.
			this.startTime = startTime;
			this.samples = new JSONArray();
			this.notes = "";
			this.calories = 0;
			this.duration = 0;
			this.distance = 0f;
			this.steps = 0;
			this.maxSpeed = 0;
			this.avgHeartRate = 0;
			this.maxHeartRate = 0;
		}

		/* ================================================================
		 * Lap getters/setters
		 * ================================================================ */

		public JSONArray getSamples() {
			// Returns the lap's own array, so exportTcx iterates the same samples that addSample
			// appended.
			return this.samples;
		}

		public void addSample(JSONObject sample) {
			// Samples arrive in the order buildLaps walks the global array, which is ascending
			// datetime, so the lap's trackpoints stay in time order.
			this.samples.put(sample);
		}

		public double getMaxSpeed() {
			return maxSpeed;
		}

		public int getAvgHeartRate() {
			return avgHeartRate;
		}

		public void setAvgHeartRate(int avgHeartRate) {
			this.avgHeartRate = avgHeartRate;
		}

		public int getMaxHeartRate() {
			return maxHeartRate;
		}

		public void setMaxHeartRate(int maxHeartRate) {
			this.maxHeartRate = maxHeartRate;
		}

		public int getCalories() {
			return calories;
		}

		public void setCalories(int calories) {
			this.calories = calories;
		}

		public void setSteps(int steps) {
			this.steps = steps;
		}

		public long getStartTime() {
			return startTime;
		}

		/**
		 * durata in secondi
		 */
		public long getDuration() {
			return duration;
		}

		public void setDuration(long duration) {
			this.duration = duration;
		}

		/**
		 * distanza in metri, calcolata come differenza tra stop e start
		 */
		public float getDistance() {
			return distance;
		}

		public void setDistance(float distance) {
			this.distance = distance;
		}

		public String getNotes() {
			return notes;
		}

		public void setNotes(String notes) {
			this.notes = notes;
		}
	}

	/**
	 * Used both in the positions selection string and as the last path segment of the activity
	 * URI.
	 */
	private final long activityId;

	/**
	 * logging tag
	 */
	private static final String logTag = "it.brivira.rungpstracker.utils.m";

	/**
	 * Created at the start of exportTcx and set back to null in its finally block; every write
	 * helper appends to this writer.
	 */
	private PrintWriter writer;

	/**
	 * Replaced by loadSamples and read by buildLaps and the single-lap branch of exportTcx; it is
	 * null until loadSamples runs, so buildLaps must not be called first.
	 */
	private JSONArray samples = null;

	/**
	 * Raw datetime of the earliest position row; buildLaps subtracts it from executed section
	 * timestamps to move them onto the same rebased clock as the sample times.
	 */
	private long firstDateTime = 0;
	private final Context context;

	public TcxExporter(Context context, long activityId) {
		this.activityId = activityId;
		this.context = context;
	}
	/**
	 * estrae da db i samples dell'attività, con tempi relativi all'inizio dell'attività
	 */
	private void loadSamples(long activityStartTime) {
		// A new array each call, so calling it again replaces the previous samples rather than
		// appending to them.
		samples = new JSONArray();

		ContentResolver contentResolver = context.getContentResolver();
		String[] projection = {
				"_id",
				"distance",
				"datetime",
				"altitude",
				"heartbeat",
				"calories",
				"actual_speed",
				"latitude",
				"longitude",
				"steps",
				"cadence"
		};
		// The id is a long concatenated into the selection, so the filter matches exactly one
		// activity's positions.
		String selection = "activity_id=" + activityId;

		// Sorting by datetime ascending makes the first row the earliest one, which is what
		// firstDateTime and all later per-section time differences rely on.
		Cursor cursor = contentResolver.query(
				RunGpsContentProvider.POSITIONS_URI, projection, selection, null, "datetime ASC");

		try {
			if (cursor != null && cursor.moveToFirst()) {
				do {
					float actualDistance = cursor.getFloat(1);
					long actualTime = cursor.getLong(2);
					int actualHeartBeat = cursor.getInt(4);
					int calories = cursor.getInt(5);
					double actualLatitude = cursor.getDouble(7);
					double actualLongitude = cursor.getDouble(8);
					// Steps and cadence columns may be null; null becomes 0, and writeTrackpoint
					// then omits Cadence because it only writes values above 0.
					int actualSteps = cursor.isNull(9) ? 0 : cursor.getInt(9);
					int actualCadence = cursor.isNull(10) ? 0 : cursor.getInt(10);

					// Only the first row sets firstDateTime; every later sample time is measured
					// from it.
					if (cursor.isFirst()) {
						this.firstDateTime = actualTime;
					}

					try {
						JSONObject jsonSample = new JSONObject();
						//il tempo parte da 0 ma con l'ora di inizio attività presa da db
						jsonSample.put("time", actualTime - this.firstDateTime + activityStartTime);
						jsonSample.put("distance", actualDistance);
						jsonSample.put("heart_rate", actualHeartBeat);
						jsonSample.put("calories", calories);
						jsonSample.put("latitude", actualLatitude);
						jsonSample.put("longitude", actualLongitude);
						jsonSample.put("steps", actualSteps);
						jsonSample.put("cadence", actualCadence);

						samples.put(jsonSample);
					} catch (Exception e) {
						// A sample that cannot be put into JSON is logged and dropped; the loop
						// goes on with the next row and the export result is not affected.
						Log.w(logTag, "eccezione salvataggio dati: " + e.getMessage());
					}
				} while (cursor.moveToNext());
			}
		} finally {
			// Runs even when reading a row throws, so the cursor is released on every path.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Returns true only when the file opened, the activity row was found, laps and samples were
	 * read without error and the writer reported no error; a false result can still leave a
	 * partial or empty file on disk.
	 */
	public boolean exportTcx(String filePath, boolean excludeProtectedAreas) {
		Log.d(logTag, "richiesta esportazione tcx in path: " + filePath + " activityId: " + activityId);

		BufferedOutputStream bos = null;

		try {
			File file = new File(filePath);
			// Creating the FileOutputStream creates the file or truncates an existing one before
			// any data is read.
			bos = new BufferedOutputStream(new FileOutputStream(file));

			writer = new PrintWriter(bos);
		} catch (Exception fileEx) {
			Log.w(logTag, "impossibile creare output stream: " + fileEx.getMessage());
			bos = null;
		}

		// Stops before touching the database when the file could not be opened, so nothing else
		// runs and no writer exists.
		if (bos == null) {
			return false;
		}

		ContentResolver contentResolver = context.getContentResolver();

		String[] projection = {
				"_id",
				"type",
				"start_datetime",
				"distance",
				"duration",
				"calories",
				"extra_datas",
				"training_session_details"
		};

		// Activity row URI built from the provider authority and the numeric id.
		Uri activityUri = Uri.parse("content://it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider/activities/"
				+ this.activityId);

		Cursor cursor = contentResolver.query(activityUri, projection, null, null, null);

		boolean finishedOk = true;

		try {

			// With no matching row no XML is written at all, and the file opened above stays empty
			// while the method returns false.
			if (cursor != null && cursor.moveToFirst()) {
				int activityType = cursor.getInt(1);
				long activityStartTime = cursor.getLong(2);
				float distance = cursor.getFloat(3);
				long duration = cursor.getLong(4);
				int activityCalories = cursor.getInt(5);

				// Parses the extra_datas JSON text into heart rate, speed, notes and sensor flags
				// used below.
				ActivityRecord record = new ActivityRecord(cursor.getString(6));

				TrainingDetails details = null;
				// Training details exist only for workout sessions; when null, buildLaps returns
				// no laps and a single lap is written.
				if (!cursor.isNull(7)) {
					details = new TrainingDetails(cursor.getString(7));
				}

				// Heart rates outside 31..253 become 0, e.g. 25 gives 0 and 140 stays 140;
				// writeLapStart applies the same range and skips the element for 0.
				int aveHR = record.getAverageHeartRate() > 30 && record.getAverageHeartRate() < 254 ? record.getAverageHeartRate() : 0;
				int maxHR = record.getHeartRateMax() > 30 && record.getHeartRateMax() < 254 ? record.getHeartRateMax() : 0;
				// A non-positive maximum speed becomes 0, which writeLapStart leaves out of the
				// lap.
				double maxSpeed = record.getMaxSpeed() > 0 ? record.getMaxSpeed() : 0d;

				String activityStartIsoTime = AppUtils.formatIsoDate(activityStartTime);
				String garminSport = "Other";
				// Types 0 and 1 (and any lower value) map to Running, 2 to Biking, anything else
				// to Other.
				if (activityType <= 1) {
					garminSport = "Running";
				} else if (activityType == 2) {
					garminSport = "Biking";
				}

				String notes = record.getNotes();

				// Activity notes are the record's own notes, a blank line, one stats line per
				// interval, then repetition, warm-up and cool-down lines when those counts are
				// above 1 or 0; they are written once, by writeActivityEnd.
				if (details != null) {
					if (!TextUtils.isEmpty(notes)) {
						notes = notes + "\n\n";
					}

					for (TrainingInterval interval : details.getIntervals()) {
						notes += interval.statsText(this.context, details.getUnityOfDistance(), true, false);
						notes += "\n";
					}

					if (details.getRepetitions() > 1) {
						notes += this.context.getString(R.string.training_repetitions) + ": " + details.getRepetitions() + "\n";
					}

					if (details.getWarmUp() > 0) {
						notes += this.context.getString(R.string.stats_warm_up, String.valueOf(details.getWarmUp())) + "\n";
					}

					if (details.getCoolDown() > 0) {
						notes += this.context.getString(R.string.stats_cool_down, String.valueOf(details.getCoolDown())) + "\n";
					}

					if (excludeProtectedAreas) {
						details.getExecutedCoolDown();
						details.getExecutedWarmUp();
					}

				}

				// Stored duration is in milliseconds; integer division truncates, e.g. 125,900 ms
				// gives 125 s.
				long totalSeconds = duration / 1000L;

				// Header and activity opening must precede every lap, since the write helpers only
				// append text.
				writeHeader();
				writeActivityStart(activityStartIsoTime, garminSport);

				ArrayList<Lap> laps = null;

				if (record.hasSensorData()) {
					//i campi di default (distanza, calorie, ecc.) vengono popolati con quelli reali ricavati da db
					loadSamples(activityStartTime);

					try {
						// loadSamples has to run first because buildLaps reads both samples and
						// firstDateTime; a JSON failure leaves an empty lap list and marks the
						// export as failed.
						laps = buildLaps(activityStartTime, details);
					} catch (Exception lapEx) {
						Log.w(logTag, "eccezione popolamento laps: " + lapEx.getMessage());
						laps = new ArrayList<Lap>();
						finishedOk = false;
					}

					// No laps after a successful build (for example no training details) means one
					// lap with the activity totals containing every sample; after a failed build
					// neither branch runs and the activity is closed with no laps.
					if (finishedOk && laps.size() == 0) {
						//esportare un singolo lap ma con i dati dai sensori reali
						writeLapStart(activityStartIsoTime, totalSeconds, distance, activityCalories, aveHR, maxSpeed,
								maxHR, "");
						writeTrackStart();

						// With no position rows a single placeholder trackpoint at the start time
						// is written so the Track element is not empty.
						if (samples.length() > 0) {
							for (int i = 0; i < samples.length(); i++) {
								try {
									JSONObject jsonSample = samples.getJSONObject(i);
									//================================================================
									//gestisco i dati del sample
									//================================================================
									double latitude = jsonSample.getDouble("latitude");
									double longitude = jsonSample.getDouble("longitude");
									long actualTime = jsonSample.getLong("time");
									int actualHeartBeat = jsonSample.getInt("heart_rate");
									int actualCadence = jsonSample.getInt("cadence");
									double actualDistance = jsonSample.getDouble("distance");

									writeTrackpoint(latitude, longitude, actualTime, actualHeartBeat, 0, actualCadence,
											0, 0, actualDistance);
								} catch (Exception getJsonEx) {
									// Stops at the first unreadable sample; the remaining samples
									// are skipped but the closing Track and Lap tags below are
									// still written.
									Log.w(logTag, "eccezione get json object: " + getJsonEx.getMessage());
									finishedOk = false;
									break;
								}
							}
						} else {
							//==============================================================
							//senza samples scriviamo almeno 1 trackpoint senza lat e long e senza distanza
							//==============================================================
							Log.w(logTag, "attività senza posizioni associate");
							writeTrackpoint(0.0, 0.0, activityStartTime, 0, 0, 0, 0, 0, 0);
						}

						writeTrackEnd();
						writeLapEnd();
					} else if (finishedOk) {
						//=============================================================
						//esportare giri popolati con i dati dai sensori reali
						//=============================================================
						for (int i = 0; i < laps.size(); i++) {
							// Each built lap becomes its own Lap element with its own totals,
							// notes and trackpoints.
							Lap lap = laps.get(i);

							String lapIsoTime = AppUtils.formatIsoDate(lap.getStartTime());

							writeLapStart(lapIsoTime, lap.getDuration(), lap.getDistance(), lap.getCalories(),
									lap.getAvgHeartRate(), lap.getMaxSpeed(), lap.getMaxHeartRate(), lap.getNotes());
							writeTrackStart();

							//==========================================================
							//per ciascun sample del lap scrivere una entry
							//==========================================================
							if (lap.getSamples().length() > 0) {
								// getSamples returns the lap's own array, so these are exactly the
								// samples buildLaps assigned to this lap.
								for (int j = 0; j < lap.getSamples().length(); j++) {
									try {
										JSONObject jsonSample = lap.getSamples().getJSONObject(j);

										//==================================================
										//gestisco i dati del sample
										//==================================================
										writeTrackpoint(jsonSample.getDouble("latitude"), jsonSample.getDouble
												("longitude"), jsonSample.getLong("time"), jsonSample.getInt
												("heart_rate"), 0, jsonSample.getInt("cadence"), 0, 0, jsonSample
												.getDouble("distance"));
									} catch (Exception getJsonEx) {
										Log.w(logTag, "eccezione get json object: " + getJsonEx.getMessage());
										finishedOk = false;
										break;
									}
								}
							} else {
								//==============================================================
								//lap senza punti: scriviamo almeno 1 trackpoint senza lat e long e senza distanza
								//==============================================================
								Log.w(logTag, "lap senza posizioni associate");
								// A lap with no samples still gets one placeholder trackpoint at
								// its start time, with no position and no distance.
								writeTrackpoint(0.0, 0.0, lap.getStartTime(), 0, 0, 0, 0, 0, 0);
							}

							writeTrackEnd();
							writeLapEnd();
						}
					}
				} else {
					//senza dati dei sensori si scrive un singolo lap con un solo trackpoint
					writeLapStart(activityStartIsoTime, totalSeconds, distance, activityCalories, aveHR, maxSpeed,
							maxHR, "");
					writeTrackStart();
					// Zero latitude, longitude and distance make writeTrackpoint emit only the
					// time for this point.
					writeTrackpoint(0.0, 0.0, activityStartTime, 0, 0, 0, 0, 0, 0);
					writeTrackEnd();
					writeLapEnd();
				}

				// Notes and creator go inside Activity after all laps, then the footer closes the
				// root element.
				writeActivityEnd(notes);
				writeFooter();
			} else {
				Log.w(logTag, "impossibile generare TCX, activity non trovata nel db");
				finishedOk = false;
			}
		} finally {
			// Runs even if an exception escapes the export, so the cursor is released and the file
			// is flushed and closed.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}

			if (writer != null) {
				writer.flush();
				writer.close();
				// PrintWriter does not throw on write failures, so checkError is the only way a
				// disk or stream error turns the result into false.
				if (writer.checkError()) {
					Log.w(logTag, "errore durante la scrittura del file tcx");
					finishedOk = false;
				}
				writer = null;
			}
		}

		return finishedOk;
	}

	/**
	 * intestazione file tcx con dichiarazioni namespace
	 */
	private void writeHeader() {
		// Opens the root element with the TCX namespaces; writeFooter writes the matching close
		// tag.
		if (writer != null) {
			writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			writer.println("<TrainingCenterDatabase " +
					"xmlns=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2\"");
			writer.println("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
			writer.println("xsi:schemaLocation=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2 " +
					"http://www.garmin.com/xmlschemas/TrainingCenterDatabasev2.xsd\">");
		} else {
			Log.w(logTag, "impossibile scrivere header, print writer null");
		}
	}

	/**
	 * chiusura file tcx
	 */
	private void writeFooter() {
		if (writer != null) {
			writer.println("<Author xsi:type=\"Application_t\">");
			// The app name is wrapped as CDATA by AppUtils so its characters cannot break the XML.
			writer.println("<Name>" + AppUtils.wrapCdata(this.context.getString(R.string.app_name)) + "</Name>");
			writer.println("<Build>");
			writeVersion();
			writer.println("</Build>");
			// Language code of the device's default locale, e.g. "it" for an Italian locale.
			writer.println("<LangID>" + Locale.getDefault().getLanguage() + "</LangID>");
			// A fixed part number is always written.
			writer.println("<PartNumber>000-00000-00</PartNumber>");
			writer.println("</Author>");
			writer.println("</TrainingCenterDatabase>");
		} else {
			Log.w(logTag, "impossibile scrivere footer, print writer null");
		}
	}

	/**
	 * scrive l'intestazione di una nuova attività specificando id e sport (Running, Biking, Other)
	 */
	private void writeActivityStart(String activityStartIsoTime, String garminSport) {
		if (writer != null) {
			writer.println("<Activities>");
			writer.println("<Activity Sport=\"" + garminSport + "\">");
			// The activity Id is its ISO-formatted start time.
			writer.println("<Id>" + activityStartIsoTime + "</Id>");
		} else {
			Log.w(logTag, "impossibile scrivere begin activities, print writer null");
		}
	}

	/**
	 * scrive il tag di chiusura di attività
	 */
	private void writeActivityEnd(String notes) {
		if (writer != null) {
			// TextUtils.isEmpty treats null and "" alike, so either one leaves out the Notes
			// element.
			if (!TextUtils.isEmpty(notes)) {
				writer.println("<Notes>" + AppUtils.wrapCdata(notes) + "</Notes>");
			}
			writer.println("<Creator xsi:type=\"Device_t\">");
			writer.println("<Name>" + AppUtils.wrapCdata(this.context.getString(R.string.app_name)) + "</Name>");
			writer.println("<UnitId>0</UnitId>");
			writer.println("<ProductID>0</ProductID>");
			writeVersion();
			writer.println("</Creator>");
			writer.println("</Activity>");
			writer.println("</Activities>");
		} else {
			Log.w(logTag, "impossibile scrivere end activities, print writer null");
		}
	}

	/**
	 * scrive intestazione di un nuovo giro
	 * per nota con stringa vuota intendo "nessuna nota"
	 * totalTime in secondi
	 * distance in metri
	 */
	private void writeLapStart(String startTime, long totalTime, float distance, int calories, int avgHR, double
			maxSpeed, int maxHR,
			String notes) {
		if (writer != null) {
			// Leaves Lap open; the caller must add a Track and then writeLapEnd to close it.
			writer.println("<Lap StartTime=\"" + startTime + "\">");
			writer.println("<TotalTimeSeconds>" + totalTime + "</TotalTimeSeconds>");
			writer.println("<DistanceMeters>" + distance + "</DistanceMeters>");
			// Maximum speed is written only when positive; laps from buildLaps keep 0 and leave it
			// out.
			if (maxSpeed > 0) {
				writer.println("<MaximumSpeed>" + maxSpeed + "</MaximumSpeed>");
			}
			writer.println("<Calories>" + calories + "</Calories>");
			if (avgHR > 30 && avgHR < 254) {
				writer.println("<AverageHeartRateBpm>");
				writer.println("<Value>" + avgHR + "</Value>");
				writer.println("</AverageHeartRateBpm>");
			}
			if (maxHR > 30 && maxHR < 254) {
				writer.println("<MaximumHeartRateBpm>");
				writer.println("<Value>" + maxHR + "</Value>");
				writer.println("</MaximumHeartRateBpm>");
			}
			// Every lap is written with Active intensity and Manual trigger, whatever section it
			// came from.
			writer.println("<Intensity>Active</Intensity>");
			writer.println("<TriggerMethod>Manual</TriggerMethod>");
			if (!TextUtils.isEmpty(notes)) {
				writer.println("<Notes>" + AppUtils.wrapCdata(notes) + "</Notes>");
			}
		} else {
			Log.w(logTag, "impossibile scrivere begin lap, print writer null");
		}
	}

	/**
	 * scrive chiusura di un giro
	 */
	private void writeLapEnd() {
		if (writer != null) {
			writer.println("</Lap>");
		} else {
			Log.w(logTag, "impossibile scrivere end lap, print writer null");
		}
	}

	/**
	 * apre traccia giro su track
	 */
	private void writeTrackStart() {
		if (writer != null) {
			writer.println("<Track>");
		} else {
			Log.w(logTag, "impossibile scrivere open track, print writer null");
		}
	}

	/**
	 * chiude traccia giri su track
	 */
	private void writeTrackEnd() {
		if (writer != null) {
			writer.println("</Track>");
		} else {
			Log.w(logTag, "impossibile scrivere end track, print writer null");
		}
	}

	/**
	 * scrive un trackpoint; posizione, altitudine, frequenza cardiaca, cadenza e potenza solo se valorizzate
	 * heartRate in beats per minute
	 * distance in metri
	 */
	private void writeTrackpoint(double latitude, double longitude, long time, int heartRate, double altitude, int
			cadence, int runCadence, int watts, double distance) {
		// Time is formatted from epoch milliseconds by AppUtils; the other elements depend on the
		// value checks below, and callers in this class always pass 0 for altitude, runCadence and
		// watts.
		writer.println("<Trackpoint>");
		writer.println("<Time>" + AppUtils.formatIsoDate(time) + "</Time>");
		// A position is written only when both coordinates are non-zero, so the placeholder points
		// at (0, 0) carry no Position element.
		if (latitude != 0 && longitude != 0) {
			writer.println("<Position>");
			writer.println("<LatitudeDegrees>" + latitude + "</LatitudeDegrees>");
			writer.println("<LongitudeDegrees>" + longitude + "</LongitudeDegrees>");
			writer.println("</Position>");
		}
		if (altitude > 0) {
			writer.println("<AltitudeMeters>" + altitude + "</AltitudeMeters>");
		}
		// Distance is written for any point with a position, or with a positive distance even
		// without one.
		if ((latitude != 0 && longitude != 0) || distance > 0) {
			writer.println("<DistanceMeters>" + distance + "</DistanceMeters>");
		}
		if (heartRate > 30 && heartRate < 254) {
			writer.println("<HeartRateBpm>");
			writer.println("<Value>" + heartRate + "</Value>");
			writer.println("</HeartRateBpm>");
		}
		//cadenza limitata a 254
		if (cadence > 0) {
			// Cadence above 254 is capped, e.g. 300 is written as 254.
			writer.println("<Cadence>" + Math.min(254, cadence) + "</Cadence>");
		}
		// The TPX extension block is opened only when run cadence or power is positive, so it is
		// never empty.
		if (runCadence > 0 || watts > 0) {
			writer.println("<Extensions>");
			writer.println("<TPX xmlns=\"http://www.garmin.com/xmlschemas/ActivityExtension/v2\">");
			if (runCadence > 0) {
				writer.println("<RunCadence>" + Math.min(254, runCadence) + "</RunCadence>");
			}
			if (watts > 0) {
				writer.println("<Watts>" + watts + "</Watts>");
			}
			writer.println("</TPX>");
			writer.println("</Extensions>");
		}
		writer.println("</Trackpoint>");
	}

	/**
	 * stampa sull'xml la versione dell'applicazione
	 */
	private void writeVersion() {
		int versionMajor = 0;
		int versionMinor = 0;
		int buildMajor = 0;
		int buildMinor = 0;

		// split takes a regular expression, so the dot is escaped; the fixed string "4.0.0" yields
		// 4, 0 and 0, and buildMinor stays 0.
		String[] splittedVersion = "4.0.0".split("\\.");

		// Missing parts keep their default 0, and parseIntOrZero handles parts that are not
		// numbers.
		if (splittedVersion.length > 0) {
			versionMajor = TrackerUtils.parseIntOrZero(splittedVersion[0]);
		}

		if (splittedVersion.length > 1) {
			versionMinor = TrackerUtils.parseIntOrZero(splittedVersion[1]);
		}

		if (splittedVersion.length > 2) {
			buildMajor = TrackerUtils.parseIntOrZero(splittedVersion[2]);
		}

		writer.println("<Version>");
		writer.println("<VersionMajor>" + versionMajor + "</VersionMajor>");
		writer.println("<VersionMinor>" + versionMinor + "</VersionMinor>");
		writer.println("<BuildMajor>" + buildMajor + "</BuildMajor>");
		writer.println("<BuildMinor>" + buildMinor + "</BuildMinor>");
		writer.println("</Version>");
	}

	/**
	 * in funzione dei dati di sessione di allenamento determina i giri associati all'attività
	 */
	private ArrayList<Lap> buildLaps(long activityStartTime, TrainingDetails details) throws JSONException {
		// Walks the global samples once, keeping processedCounter so each section starts at the
		// first sample not yet used. Each section ends when its time, distance or executed-lap end
		// is reached, or at the last sample. Totals are differences from the running counters,
		// which are moved forward after every lap.
		ArrayList<Lap> laps = new ArrayList<Lap>();

		if (details != null) {
			for (TrainingInterval interval : details.getIntervals()) {
				// An interval with rhythm 6 makes the whole activity export as one lap, because
				// exportTcx writes a single lap for an empty list.
				if (interval.getRhythm() == 6) {
					Log.d(logTag, "non divido in giri attività con obiettivo record");

					return laps;
				}
			}
		}

		//utilizza samples e dati di sessione di allenamento
		if (details != null) {
			// Zero or negative repetitions are treated as 1 so the workout intervals are processed
			// at least once.
			int repetitions = details.getRepetitions() > 0 ? details.getRepetitions() : 1;

			Log.d(logTag, "popolo laps per workout session, ripetizioni: " + repetitions);

			//riutilizzato per il calcolo della frequenza cardiaca media all'interno di ogni periodo
			ArrayList<Integer> heartRates = new ArrayList<Integer>();

			//indice del primo sample non ancora assegnato a un giro
			int processedCounter = 0;
			//calorie cumulative all'inizio del periodo corrente
			int startCaloriesCounter = 0;
			//distanza cumulativa all'inizio del periodo corrente
			float startDistanceCounter = 0;
			//passi cumulativi all'inizio del periodo corrente
			int startStepsCounter = 0;
			//tempo da cui si calcola la durata del periodo corrente
			long startPeriodTime = 0;
			//ora di inizio del prossimo giro
			long startTime = 0;

			//==============================================================================
			//parte di warmup
			//==============================================================================

			boolean processWarmUp = (details.getExecutedWarmUp() != null && details.getExecutedWarmUp().hasValidTimes() && details
					.getWarmUp() > 0) || (details.getExecutedWarmUp() == null && details.getWarmUp() > 0);

			// Warm-up runs when a warm-up is planned and either its executed record has valid
			// times or there is no executed record; an executed record with invalid times skips
			// it.
			if (processWarmUp) {
				startTime = activityStartTime;
				startPeriodTime = startTime;
				// Planned minutes to milliseconds, e.g. 5 minutes gives 300,000 ms; this bounds
				// the warm-up even if the executed one ran longer.
				long maxDurationMillis = details.getWarmUp() * 60000L;
				long warmUpDurationMillis = maxDurationMillis;

				// With an executed warm-up its start is snapped to firstDateTime when they differ
				// by under 1000 ms (e.g. 1,000,400 against 1,000,000). The real length is end
				// minus start minus paused time, e.g. 1,320,000 - 1,000,000 - 20,000 = 300,000 ms.
				if (details.getExecutedWarmUp() != null) {
					long warmUpStartTime = details.getExecutedWarmUp().getStartDateTime();

					if (warmUpStartTime != this.firstDateTime) {
						//piccole differenze tra inizio warmup e primo sample vengono corrette
						if (Math.abs(warmUpStartTime - firstDateTime) < 1000) {
							warmUpStartTime = this.firstDateTime;

							Log.d(logTag, "reimposto first datetime a: " + warmUpStartTime + " valore del warmup:" +
									" " + details.getExecutedWarmUp().getStartDateTime());
						} else {
							Log.d(logTag, "impossibile reimpostare first datetime a: " + warmUpStartTime + " valore " +
									"del warmup usato: " + details.getExecutedWarmUp().getStartDateTime());
						}

					}

					//durata effettiva del warmup eseguito
					warmUpDurationMillis = details.getExecutedWarmUp().getEndDateTime() - warmUpStartTime - details
							.getExecutedWarmUp().getPausedTime();
				}

				boolean currentPeriodCompleted = false;
				String sectionNotes = this.context.getString(R.string.stats_warm_up, String.valueOf(details.getWarmUp()));
				Lap currentLap = new Lap(startTime);

				// Adds samples to the warm-up lap until one of the two duration limits is reached
				// or the samples run out.
				for (int i = 0; i < samples.length(); i++) {
					JSONObject jsonSample = samples.getJSONObject(i);

					long actualTime = jsonSample.getLong("time");
					float actualDistance = (float) jsonSample.getDouble("distance");
					int actualCalories = jsonSample.getInt("calories");
					int actualHeartBeat = jsonSample.getInt("heart_rate");
					int actualSteps = jsonSample.getInt("steps");

					//valori progressivi del periodo di allenamento
					int diffCalories = actualCalories - startCaloriesCounter;
					long diffTime = actualTime - startPeriodTime;
					float diffDistance = actualDistance - startDistanceCounter;
					int diffSteps = actualSteps - startStepsCounter;

					if (actualHeartBeat > 30 && actualHeartBeat < 254) {
						heartRates.add(actualHeartBeat);
					}

					currentLap.addSample(jsonSample);

					// Whichever limit is smaller ends the period, e.g. a planned 300,000 ms and an
					// executed 280,000 ms end it at 280,000 ms.
					currentPeriodCompleted = diffTime >= maxDurationMillis || diffTime >= warmUpDurationMillis;
					if (!currentPeriodCompleted && i != samples.length() - 1) {
						continue;
					}

					// The sample that closes the period belongs to it; the next section starts at
					// the following index.
					processedCounter = i + 1;

					int maxHeartRate = 0;
					int avgHeartRate = 0;

					if (heartRates.size() > 0) {
						int heartRatesCounter = 0;
						for (int k = 0; k < heartRates.size(); k++) {
							int tmpHr = heartRates.get(k);
							if (tmpHr > maxHeartRate) {
								maxHeartRate = tmpHr;
							}
							heartRatesCounter += tmpHr;
						}
						// Mean of the in-range heart rates rounded to the nearest integer, e.g.
						// 150, 160 and 171 give 481 / 3 = 160.33, stored as 160.
						avgHeartRate = Math.round((float) heartRatesCounter / (float) heartRates.size());
					}

					currentLap.setCalories(diffCalories);
					currentLap.setDistance(diffDistance);
					currentLap.setSteps(diffSteps);
					// Milliseconds to whole seconds, truncated: 299,999 ms gives 299 s.
					currentLap.setDuration(diffTime / 1000);
					currentLap.setMaxHeartRate(maxHeartRate);
					currentLap.setAvgHeartRate(avgHeartRate);
					currentLap.setNotes(sectionNotes);

					laps.add(currentLap);

					// periodEndTime equals the closing sample's time, and the next lap starts 1 ms
					// later.
					long periodEndTime = startPeriodTime + diffTime;
					startTime = periodEndTime + 1;

					if (details.getExecutedWarmUp() != null && details.getExecutedWarmUp().getEndDateTime() > 0) {
						long sectionEnd = details.getExecutedWarmUp().getEndDateTime();
						long pausedTime = details.getExecutedWarmUp().getPausedTime();

						// The next period is measured from the executed warm-up end, rebased like
						// the samples, e.g. end 1,320,000, first 1,000,000, paused 20,000 and
						// activity start 5,000,000 give 5,300,000.
						startPeriodTime = sectionEnd - this.firstDateTime - pausedTime + activityStartTime;

						Log.d(logTag, "startPeriodTime impostato a: " + startPeriodTime + " in base a valore " +
								"annunciato, valore effettivo: " + periodEndTime + " differenza: " + (startPeriodTime -
								periodEndTime) + " warmup end dateTime: " + sectionEnd + " pausedTime: " + pausedTime + "" +
								" activityFirstDateTime: " + this.firstDateTime + " activity start: " +
								activityStartTime);
					} else {
						startPeriodTime = periodEndTime;
					}

					//==============================
					//i valori da memorizzare alla fine del warmup
					//==============================
					startDistanceCounter += diffDistance;
					// After these additions the counters equal the cumulative values at the
					// warm-up's last sample, so the next section's differences start from there.
					startCaloriesCounter = startCaloriesCounter + diffCalories;
					startStepsCounter = startStepsCounter + diffSteps;

					Log.d(logTag, "valori impostati a fine warmup, startTime: " + startPeriodTime + " " +
							"startDistance: " + startDistanceCounter + " startCalories: " + startCaloriesCounter +
							" startSteps: " + startStepsCounter);

					// Exactly one warm-up lap is built, then the workout intervals take over.
					break;
				}
			} else {
				//senza warmup si parte da activityStartTime
				startTime = activityStartTime;
				startPeriodTime = startTime;
			}

			//==============================================================================
			//processo parte di workout
			//==============================================================================
			for (int k = 0; k < repetitions; k++) {

				// Every interval is processed once per repetition, so a lap is added per interval
				// per repetition while samples remain.
				for (TrainingInterval interval : details.expandRepetitions()) {
					heartRates.clear();

					int intervalType = interval.getType();
					long targetDuration = 0; //durata del periodo di allenamento in millisecondi
					float targetDistance = 0; //distanza del periodo
					long targetEndTime = 0; //end date del giro rilevato dall'executed lap
					LapInterval targetLap = null; //executed lap se utilizzato

					// Type 1 targets a duration in ms, types 0 and 2 a distance in metres, type 3
					// an absolute end time from the executed lap; any other type has no target and
					// ends only at the last sample.
					if (intervalType == 1) {
						targetDuration = interval.getTotalSeconds() * 1000L;
					} else if (intervalType == 0 || intervalType == 2) {
						// Unit 0 means kilometres, e.g. 1.5 becomes 1500 m; other units are
						// converted from miles by TrackerUtils.
						targetDistance = details.getUnityOfDistance() == 0 ?
								interval.getDistance() * 1000.0F :
								//converto a metri
								TrackerUtils.milesToMeters(interval.getDistance());

						if (intervalType == 2) {
							// The executed lap is looked up by the interval's current lap and the
							// 1-based repetition number.
							targetLap = interval.findLap(interval.getCurrentLap(), k + 1);
						}
					} else if (intervalType == 3) {
						//recupero l'end time associato al giro rilevato dal dispositivo
						targetLap = interval.findLap(interval.getCurrentLap(), k + 1);

						if (targetLap != null) {
							// Rebases the executed lap end onto the sample clock by removing
							// firstDateTime and the lap's paused time and adding the activity
							// start.
							targetEndTime = targetLap.getLapEndDateTime() - this.firstDateTime - targetLap
									.getLapPausedTime() + activityStartTime;
						} else {
							Log.w(logTag, "impossibile ottenere executed lap, ripetizione: " + (k + 1) + " " +
									"giro: " + interval.getCurrentLap());
						}
					}

					//custom sections notes
					String sectionNotes = repetitions > 1 ?
							this.context.getString(R.string.workout_repetition, interval.statsText(this.context,
									details.getUnityOfDistance(), true, true), String.valueOf(k + 1)) :
							interval.statsText(this.context, details.getUnityOfDistance(), true, true);

					WorkoutRepetition repetitionDetails = null;

					// When several entries share the repetition number, the last one in the list
					// is kept because the loop does not stop at a match.
					if (interval.getRepetitions() != null) {
						for (WorkoutRepetition rep : interval.getRepetitions()) {
							if (rep.getRepetitionNumber() == k + 1) {
								repetitionDetails = rep;
							}
						}
					}

					boolean currentPeriodCompleted = false;
					//================================================================
					//costruisco l'oggetto del giro a partire dal primo sample non ancora processato
					//================================================================
					Lap currentLap = new Lap(startTime);

					// Starts at the first unused sample; once every sample is used the loop body
					// never runs and this interval adds no lap.
					for (int i = processedCounter; i < samples.length(); i++) {
						JSONObject jsonSample = samples.getJSONObject(i);

						long actualTime = jsonSample.getLong("time");
						float actualDistance = (float) jsonSample.getDouble("distance");
						int actualCalories = jsonSample.getInt("calories");
						int actualHeartBeat = jsonSample.getInt("heart_rate");
						int actualSteps = jsonSample.getInt("steps");

						int diffCalories = actualCalories - startCaloriesCounter;
						//sempre in millisecondi
						long diffTime = actualTime - startPeriodTime;
						float diffDistance = actualDistance - startDistanceCounter;

						if (actualHeartBeat > 30 && actualHeartBeat < 254) {
							heartRates.add(actualHeartBeat);
						}

						currentLap.addSample(jsonSample);

						// An executed end time wins over a distance target, which wins over a
						// duration target; with none set only the last sample closes the period.
						currentPeriodCompleted = targetEndTime > 0 ? actualTime >= targetEndTime :
								targetDistance > 0 ? diffDistance >= targetDistance : targetDuration > 0 && diffTime
										>= targetDuration;
						if (!currentPeriodCompleted && i != samples.length() - 1) {
							continue;
						}

						Log.d(logTag, "intervallo terminato, diffDistance: " + diffDistance + " diffTime: " + diffTime +
								" diff calorie: " + diffCalories + " start period distance: " + startDistanceCounter +
								" start period time: " + startPeriodTime + " lapEndTime: " + targetEndTime + " steps: " +
								actualSteps + " start period steps: " + startStepsCounter);

						processedCounter = i + 1;

						int diffSteps = actualSteps - startStepsCounter;

						int maxHeartRate = 0;
						int avgHeartRate = 0;

						if (heartRates.size() > 0) {
							int heartRatesCounter = 0;
							for (int z = 0; z < heartRates.size(); z++) {
								int tmpHr = heartRates.get(z);
								if (tmpHr > maxHeartRate) {
									maxHeartRate = tmpHr;
								}
								heartRatesCounter += tmpHr;
							}
							avgHeartRate = Math.round((float) heartRatesCounter / (float) heartRates.size());
						}

						// For type 3 the executed lap time replaces the measured duration, which
						// also moves periodEndTime and the next lap's start.
						if (intervalType == 3 && targetLap != null &&
								targetLap.getLapTime() > 0) {
							//utilizzo il lap time dell'intervallo
							Log.d(logTag, "reimposto diffTime: " + diffTime + " in base a lapTime: " + targetLap
									.getLapTime());

							diffTime = targetLap.getLapTime();
						}

						currentLap.setCalories(diffCalories);
						currentLap.setDistance(diffDistance);
						currentLap.setSteps(diffSteps);
						currentLap.setDuration(diffTime / 1000);
						currentLap.setMaxHeartRate(maxHeartRate);
						currentLap.setAvgHeartRate(avgHeartRate);
						currentLap.setNotes(sectionNotes);

						laps.add(currentLap);

						//================================================================
						//aggiorno tempo e distanza di partenza per il prossimo period
						//================================================================
						long periodEndTime = startPeriodTime + diffTime;
						startTime = periodEndTime + 1;

						// Type 2 intervals take the next period start from the executed lap end,
						// without removing paused time; without that end the measured end is used.
						if (intervalType == 2) {
							if (targetLap != null && targetLap.getLapEndDateTime() > 0) {
								startPeriodTime = targetLap.getLapEndDateTime() - this.firstDateTime +
										activityStartTime;

								Log.d(logTag, "startPeriodTime per giro eseguito, impostato a: " + startPeriodTime
										+ " in base a valore annunciato, valore effettivo: " + periodEndTime + " " +
										"differenza: " + (startPeriodTime - periodEndTime));
							} else {
								startPeriodTime = periodEndTime;
							}
						} else if (intervalType != 3 && repetitionDetails != null) {
							if (repetitionDetails.getRepetitionEndDateTime() > 0) {
								startPeriodTime = repetitionDetails.getRepetitionEndDateTime() -
										this.firstDateTime + activityStartTime;

								Log.d(logTag, "startPeriodTime, impostato a: " + startPeriodTime + " in base a " +
										"valore annunciato, valore effettivo: " + periodEndTime + " differenza: " +
										(startPeriodTime - periodEndTime));
							} else {
								startPeriodTime = periodEndTime;
							}
						} else {
							startPeriodTime = periodEndTime;
						}

						//==============================
						//i valori da memorizzare alla fine del periodo
						//==============================
						startDistanceCounter += diffDistance;
						startCaloriesCounter = startCaloriesCounter + diffCalories;
						startStepsCounter = startStepsCounter + diffSteps;

						Log.d(logTag, "valori impostati a fine periodo, startTime: " + startPeriodTime + " " +
								"startDistance: " + startDistanceCounter + " startCalories: " +
								startCaloriesCounter + " startSteps: " + startStepsCounter);

						break;
					}
				}
			}
			//================================================================
			//gestisco la parte di cool down se presente
			//================================================================
			if (details.getExecutedCoolDown() != null && details.getExecutedCoolDown().hasValidTimes() && details
					.getCoolDown() > 0) {
				// Cool-down needs both a planned length and an executed record with valid times;
				// unlike the warm-up, there is no fallback without an executed record.
				heartRates.clear();

				String sectionNotes = this.context.getString(R.string.stats_cool_down, String.valueOf(details
						.getCoolDown()));

				// Planned minutes become ms, e.g. 10 gives 600,000; the executed length is its end
				// minus start minus paused time, and whichever is smaller ends the lap.
				long maxDurationMillis = details.getCoolDown() * 60000L;

				//durata effettiva del cool down eseguito
				long coolDownDurationMillis = details.getExecutedCoolDown().getEndDateTime() - details.getExecutedCoolDown()
						.getStartDateTime() - details.getExecutedCoolDown().getPausedTime();

				Lap currentLap = new Lap(startTime);

				for (int i = processedCounter; i < samples.length(); i++) {

					JSONObject jsonSample = samples.getJSONObject(i);

					long actualTime = jsonSample.getLong("time");
					float actualDistance = (float) jsonSample.getDouble("distance");
					int actualCalories = jsonSample.getInt("calories");
					int actualHeartBeat = jsonSample.getInt("heart_rate");
					int actualSteps = jsonSample.getInt("steps");

					int diffCalories = actualCalories - startCaloriesCounter;
					//sempre in millisecondi
					long diffTime = actualTime - startPeriodTime;
					float diffDistance = actualDistance - startDistanceCounter;

					if (actualHeartBeat > 30 && actualHeartBeat < 254) {
						heartRates.add(actualHeartBeat);
					}

					currentLap.addSample(jsonSample);

					// Same ending rule as the warm-up: either duration limit reached, or the last
					// sample.
					if (!(diffTime >= maxDurationMillis || diffTime >= coolDownDurationMillis) && i != samples.length() -
							1) {
						continue;
					}

					Log.d(logTag, "cool down terminato, diffDistance: " + diffDistance + " diffTime: " + diffTime + "" +
							" diff calorie: " + diffCalories + " start period distance: " + startDistanceCounter +
							" start period time: " + startPeriodTime + " steps: " + actualSteps + " start period " +
							"steps: " + startStepsCounter);

					processedCounter = i + 1;

					int maxHeartRate = 0;
					int avgHeartRate = 0;

					if (heartRates.size() > 0) {
						int heartRatesCounter = 0;
						for (int z = 0; z < heartRates.size(); z++) {
							int tmpHr = heartRates.get(z);
							if (tmpHr > maxHeartRate) {
								maxHeartRate = tmpHr;
							}
							heartRatesCounter += tmpHr;
						}
						avgHeartRate = Math.round((float) heartRatesCounter / (float) heartRates.size());
					}

					int diffSteps = actualSteps - startStepsCounter;

					currentLap.setCalories(diffCalories);
					currentLap.setDistance(diffDistance);
					currentLap.setSteps(diffSteps);
					currentLap.setDuration(diffTime / 1000);
					currentLap.setMaxHeartRate(maxHeartRate);
					currentLap.setAvgHeartRate(avgHeartRate);
					currentLap.setNotes(sectionNotes);

					laps.add(currentLap);

					//================================================================
					//aggiorno tempo e distanza di partenza per il prossimo period
					//================================================================
					long periodEndTime = startPeriodTime + diffTime;
					startTime = periodEndTime + 1;

					// The next period is measured from the executed cool-down end, rebased without
					// removing paused time.
					if (details.getExecutedCoolDown() != null && details.getExecutedCoolDown().getEndDateTime() > 0) {
						startPeriodTime = details.getExecutedCoolDown().getEndDateTime() - firstDateTime +
								activityStartTime;

						Log.d(logTag, "startPeriodTime cool down, impostato a: " + startPeriodTime + " in base a " +
								"valore annunciato, valore effettivo: " + periodEndTime + " differenza: " +
								(startPeriodTime - periodEndTime));
					} else {
						startPeriodTime = periodEndTime;
					}

					//==============================
					//i valori da memorizzare alla fine del cool down
					//==============================
					startDistanceCounter += diffDistance;
					startCaloriesCounter = startCaloriesCounter + diffCalories;
					startStepsCounter = startStepsCounter + diffSteps;

					Log.d(logTag, "valori impostati a fine cool down, startTime: " + startPeriodTime + " " +
							"startDistance: " + startDistanceCounter + " startCalories: " +
							startCaloriesCounter + " startSteps: " + startStepsCounter);

					break;
				}

				//fine gestione cool down
			}

			// For a manually stopped session every sample left after the planned sections forms
			// one extra lap.
			if (details.isManuallyStop()) {
				//i samples rimanenti formano un giro di extra workout

				heartRates.clear();

				String sectionNotes = this.context.getString(R.string.extra_workout);

				// More than two leftover samples are needed, e.g. with 10 samples and
				// processedCounter 7 the 3 remaining form a lap, while with processedCounter 8 no
				// lap is added.
				if (processedCounter < samples.length() && samples.length() - processedCounter > 2) {

					Lap currentLap = new Lap(startTime);

					for (int i = processedCounter; i < samples.length(); i++) {

						JSONObject jsonSample = samples.getJSONObject(i);

						long actualTime = jsonSample.getLong("time");
						float actualDistance = (float) jsonSample.getDouble("distance");
						int actualCalories = jsonSample.getInt("calories");
						int actualHeartBeat = jsonSample.getInt("heart_rate");
						int actualSteps = jsonSample.getInt("steps");

						int diffCalories = actualCalories - startCaloriesCounter;
						//sempre in millisecondi
						long diffTime = actualTime - startPeriodTime;
						float diffDistance = actualDistance - startDistanceCounter;

						if (actualHeartBeat > 30 && actualHeartBeat < 254) {
							heartRates.add(actualHeartBeat);
						}

						currentLap.addSample(jsonSample);

						// No target applies here, so every remaining sample joins the lap and it
						// closes only at the last sample.
						if (i != samples.length() - 1) {
							continue;
						}

						Log.d(logTag, "extra workout terminato, diffDistance: " + diffDistance + " diffTime: " + diffTime + " diff calorie: " + diffCalories + " start period distance: " + startDistanceCounter + " start period time: " + startPeriodTime + " steps: " + actualSteps + " start period steps: " + startStepsCounter);

						int maxHeartRate = 0;
						int avgHeartRate = 0;

						if (heartRates.size() > 0) {
							int heartRatesCounter = 0;
							for (int z = 0; z < heartRates.size(); z++) {
								int tmpHr = heartRates.get(z);
								if (tmpHr > maxHeartRate) {
									maxHeartRate = tmpHr;
								}
								heartRatesCounter += tmpHr;
							}
							avgHeartRate = Math.round((float) heartRatesCounter / (float) heartRates.size());
						}

						int diffSteps = actualSteps - startStepsCounter;

						currentLap.setCalories(diffCalories);
						currentLap.setDistance(diffDistance);
						currentLap.setSteps(diffSteps);
						currentLap.setDuration(diffTime / 1000);
						currentLap.setMaxHeartRate(maxHeartRate);
						currentLap.setAvgHeartRate(avgHeartRate);
						currentLap.setNotes(sectionNotes);

						laps.add(currentLap);

						//================================================================
						//aggiorno tempo e distanza di partenza
						//================================================================
						startPeriodTime += diffTime;

						//==============================
						//i valori da memorizzare alla fine dell'extra workout
						//==============================
						startDistanceCounter += diffDistance;
						startCaloriesCounter = startCaloriesCounter + diffCalories;
						startStepsCounter = startStepsCounter + diffSteps;

						Log.d(logTag, "valori impostati a fine extra workout, startTime: " + startPeriodTime + " " +
								"startDistance: " + startDistanceCounter + " startCalories: " +
								startCaloriesCounter + " startSteps: " + startStepsCounter);
					}
				} else {
					Log.d(logTag, "non aggiungo extra workout, processedCounter: " + processedCounter + " data " +
							"length: " + samples.length());
				}
			}
		}
		// An empty list makes exportTcx write the single-lap layout with all samples instead.
		return laps;
	}
}
