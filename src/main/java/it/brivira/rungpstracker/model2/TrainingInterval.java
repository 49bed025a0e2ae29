/*
 * Models one workout interval: its target distance or duration, a pace, heart-rate zone or record
 * goal, optional repetitions and the laps already run. The JSON-string constructor fills the
 * fields and falls back to the reset() defaults on any parse failure. toJson writes the fields
 * back and leaves out optional parts that are empty or default, so its output parses again.
 * Runtime state (currentLap, warmUp, coolDown, repetitionCount) is never serialized; callers set
 * it before speechText and statsText, which read it together with the executed laps to build
 * spoken and on-screen text.
 */
package it.brivira.rungpstracker.model2;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import it.brivira.rungpstracker.model.RecordManager;
import it.brivira.rungpstracker.model.TrackerUtils;
import it.brivira.rungpstracker.model.AppResources.PluralResources;
import it.brivira.rungpstracker.model.AppResources.StringResources;

public class TrainingInterval {
	
	private static final String TAG = "it.brivira.rungpstracker.b.a.l";
	
	/**
	 * -1 marks an interval without an id; toJson writes ObjId only when it is greater than 0, so 0
	 * and -1 are both left out.
	 */
	private int objId;
	private int type;
	/**
	 * Read in kilometres when unit is 0 and in miles otherwise; getDistanceInUnit turns it into
	 * metres, e.g. 1.5 with unit 0 gives 1500.
	 */
	private float distance;
	private int minutes;
	private int seconds;
	private int rhythm;
	private int heartRateZone;
	private int customRhythmMinutes;
	private int customRhythmSeconds;
	private int record;
	private boolean deleted;
	private ExtraSettings extraSettings;
	/**
	 * Planned laps per repetition; 0 means an open count, shown as "Lx" without a total and never
	 * reported complete by isComplete.
	 */
	private int laps;
	/**
	 * Filled only with repetitions that passed the isInvalid check during parsing; getRepetitions
	 * hands out this same list, not a copy.
	 */
	private final ArrayList<WorkoutRepetition> repetitions = new ArrayList<WorkoutRepetition>();
	
	// giri eseguiti
	private final ArrayList<LapInterval> executedLaps = new ArrayList<LapInterval>();

	// contatore giro corrente
	private int currentLap;

	/**
	 * warmUp and coolDown are runtime flags and are not serialized; when set, they override every
	 * other branch in speechText and statsText.
	 */
	private boolean warmUp;
	private boolean coolDown;

	/**
	 * Expected number of repetitions, compared with repetitions.size() in repetitionProgress.
	 */
	private int repetitionCount;

	public TrainingInterval() {
		reset();
	}
	
	/**
	 * JSONObject.getInt and getDouble throw when a key is missing, so the seven Interval* keys
	 * without a has() check are required; any one missing sends control to the catch block.
	 */
	public TrainingInterval(String jsonIntervalObj) {
		if (TextUtils.isEmpty(jsonIntervalObj)) {
			Log.w(TAG, "richiesta costruzione di training interval da stringa vuota o null");
			reset();
		} else {
			try {
				final JSONObject workoutIntervalObj = new JSONObject(jsonIntervalObj);
			// A missing ObjId leaves the interval without an id (-1), as reset() does.
			if (workoutIntervalObj.has("ObjId")) {
					objId = workoutIntervalObj.getInt("ObjId");
			} else {
				objId = -1;
			}
				distance = (float) workoutIntervalObj.getDouble("IntervalDistance");
				minutes = workoutIntervalObj.getInt("IntervalTimeMinutes");
				seconds = workoutIntervalObj.getInt("IntervalTimeSeconds");
				customRhythmMinutes = workoutIntervalObj.getInt("IntervalCustomRhythmMinutes");
				customRhythmSeconds = workoutIntervalObj.getInt("IntervalCustomRhythmSeconds");
				rhythm = workoutIntervalObj.getInt("IntervalRhythm");
				type = workoutIntervalObj.getInt("IntervalType");
				
				// An absent key gives zone 0 here, while reset() sets zone 1.
				if (workoutIntervalObj.has("IntervalHeartRateZone")) {
					heartRateZone = workoutIntervalObj.getInt("IntervalHeartRateZone");
				} else {
					heartRateZone = 0;
				}
				
				if (workoutIntervalObj.has("IntervalRecord")) {
					record = workoutIntervalObj.getInt("IntervalRecord");
				} else {
					record = 0;
				}
				
				if (workoutIntervalObj.has("IsDeleted")) {
					deleted = workoutIntervalObj.getBoolean("IsDeleted");
				} else {
					deleted = false;
				}
				
				// Extra settings that are all default become null, so toJson omits them again and
				// a round trip keeps the JSON small.
				if (workoutIntervalObj.has("ExtraSettings")) {
					extraSettings = new ExtraSettings(workoutIntervalObj.getString("ExtraSettings"));
					if (extraSettings.isUsingDefaults()) {
						// se gli extra settings sono con parametri di default, li metto a null
						extraSettings = null;
					}
				} else {
					extraSettings = null;
				}
				
				if (workoutIntervalObj.has("IntervalRepetitions")) {
					JSONArray repetitionsJa = workoutIntervalObj.getJSONArray("IntervalRepetitions");
					// Each element is turned back into a string because WorkoutRepetition is built
					// from a JSON string; invalid entries are dropped without a log.
					for (int i = 0; i < repetitionsJa.length(); i++) {
						JSONObject repetitionObj = repetitionsJa.getJSONObject(i);
						WorkoutRepetition repetition = new WorkoutRepetition(repetitionObj.toString());
						if (!repetition.isInvalid()) {
							repetitions.add(repetition);
						}
					}
				} else {
					repetitions.clear();
				}
				
				if (workoutIntervalObj.has("ExecutedLaps")) {
					JSONArray executedLapsJa = workoutIntervalObj.getJSONArray("ExecutedLaps");
					for (int i = 0; i < executedLapsJa.length(); i++) {
						JSONObject lapObj = executedLapsJa.getJSONObject(i);
						LapInterval lap = new LapInterval(lapObj.toString());
						if (!lap.isUsingDefaults()) {
							// aggiungo alla lista solo se necessario
							executedLaps.add(lap);
						}
					}
				} else {
					executedLaps.clear();
				}
				
				// Older data without IntervalLaps is read as a single planned lap, the same as the
				// reset() default.
				if (workoutIntervalObj.has("IntervalLaps")) {
					laps = workoutIntervalObj.getInt("IntervalLaps");
				} else {
					laps = 1;
				}
				
				// Runtime progress is never taken from JSON, so a freshly parsed interval always
				// starts with lap counter 0 and no warm-up or cool-down flag.
				currentLap = 0;
				warmUp = false;
				coolDown = false;
				repetitionCount = 0;
				
			} catch (Exception e) {
				Log.w(TAG, "eccezione get interval da stringa: " + e.getMessage()
						+ " " + jsonIntervalObj);
				reset();
			}
		}
	}

	/**
	 * Equality of the core target only: distance (exact float comparison), time, custom pace,
	 * type, rhythm, id and heart-rate zone. Record, laps, deleted flag, extra settings,
	 * repetitions and executed laps are not compared.
	 */
	public boolean matches(TrainingInterval t) {
		if (t == null) return false;
		
		return (distance == t.getDistance()
		&& minutes == t.getMinutes()
		&& seconds == t.getSeconds()
		&& customRhythmMinutes == t.getCustomRhythmMinutes()
		&& customRhythmSeconds == t.getCustomRhythmSeconds()
		&& type == t.getType()
		&& rhythm == t.getRhythm()
		&& objId == t.getObjId()
		&& heartRateZone == t.getHeartRateZone());
	}

	/**
	 * Defaults describe a 1.0 distance interval with a 5:00 duration and a 5:00 custom pace. The
	 * lists are cleared in place because they are final.
	 */
	private void reset() {

		objId = -1;
		distance = 1.0f;
		minutes = 5;
		seconds = 0;
		customRhythmMinutes = 5;
		customRhythmSeconds = 0;
		type = 0;
		rhythm = 0;
		heartRateZone = 1; // di default la prima zona
		record = 0; // di default nessun record
		deleted = false;
		extraSettings = null;
		repetitions.clear();
		executedLaps.clear();
		warmUp = false;
		coolDown = false;
		laps = 1;
		currentLap = 0;
		repetitionCount = 0;
	}
	
	/**
	 * Repetitions and executed laps are written only when non-empty, and ExtraSettings only when
	 * non-null. The constructor supplies the same defaults for these missing keys, so the output
	 * parses back to equal content.
	 */
	public JSONObject toJson() throws JSONException {
		final JSONObject obj = new JSONObject();
		obj.put("IntervalType", type);
		obj.put("IntervalDistance", distance);
		obj.put("IntervalTimeMinutes", minutes);
		obj.put("IntervalTimeSeconds", seconds);
		obj.put("IntervalRhythm", rhythm);
		obj.put("IntervalCustomRhythmMinutes", customRhythmMinutes);
		obj.put("IntervalCustomRhythmSeconds", customRhythmSeconds);
		obj.put("IntervalHeartRateZone", heartRateZone);
		obj.put("IntervalRecord", record);
		obj.put("IntervalLaps", laps);
		obj.put("IsDeleted", deleted);
		
		if (extraSettings != null) {
			obj.put("ExtraSettings", extraSettings.toJson());
		}
		
		if (repetitions.size() > 0) {
			JSONArray repetitionsJa = new JSONArray();
			for (WorkoutRepetition repetition : repetitions) {
				repetitionsJa.put(repetition.toJson());
			}
			obj.put("IntervalRepetitions", repetitionsJa);
		}
		
		if (executedLaps.size() > 0) {
			JSONArray lapsJa = new JSONArray();
			for (LapInterval lap : executedLaps) {
				lapsJa.put(lap.toJson());
			}
			obj.put("ExecutedLaps", lapsJa);
		}
		
		if (objId > 0) {
			obj.put("ObjId", objId);
		}
		
		return obj;
	}
	
	/**
	 * Returns null instead of throwing when serialization fails, so toString can also return null.
	 */
	public String toJsonString() {
		try {
			final JSONObject obj = this.toJson();
			return obj.toString();
		} catch (Exception e) {
			Log.w(TAG, "eccezione serializzazione oggetto come stringa: "
					+ e.getMessage());
			return null;
		}
	}
	
	public int getCurrentLap() {
		return currentLap;
	}

	public void setCurrentLap(int currentLap) {
		this.currentLap = currentLap;
	}
	
	/**
	 * A positive currentLap set by the caller wins. Otherwise the number comes from the executed
	 * laps, wrapping per repetition: laps=4 with 6 executed gives 6 % 4 + 1 = 3; with laps=0 it
	 * just counts on, giving 7.
	 */
	private int calcLapNumber() {
		final int lapNumber;
		if (currentLap > 0) {
			lapNumber = currentLap;
		} else {
			if (laps == 0) {
				lapNumber = getExecutedLaps().size() + 1;
			} else {
				lapNumber = getExecutedLaps().size() % laps + 1;
			}
		}
		
		return lapNumber;
	}
	
	/**
	 * Uses the one-argument "Lx" template for an open lap count and the "Lx/y" template when a
	 * total is known.
	 */
	private String lapProgressText(Context appContext) {
		final String lapProgressText;

		if (laps == 0) {
			// Lx
			lapProgressText = appContext.getString(
					StringResources.speech_lap_progress_undef, String.valueOf(calcLapNumber()));
		} else {
			// Lx/x
			lapProgressText = appContext.getString(
					StringResources.speech_lap_progress, String.valueOf(calcLapNumber()), String.valueOf(getLaps()));
		}

		return lapProgressText;
	}
	
	/**
	 * Branch order matters: warm-up and cool-down are checked before rhythm, and the record rhythm
	 * (6) before type. The warm-up text ignores the next flag, while the other branches wrap their
	 * text in the next-interval or new-interval template.
	 */
	public String speechText(Context appContext, boolean next, int unit) {
		if (warmUp) {
			return appContext.getString(StringResources.speech_warm_up,
					appContext.getResources().getQuantityString(PluralResources.commonNumberOfMinutes,
							getMinutes(), getMinutes()));
		} else if (coolDown) {
			final String coolDownText = appContext.getString(
					StringResources.common_speech_cool_down,
					appContext.getResources().getQuantityString(PluralResources.commonNumberOfMinutes,
							getMinutes(), getMinutes()));
			if (next) {
				return appContext.getString(StringResources.speech_next_interval, coolDownText);
			} else {
				return coolDownText;
			}
		} else {

			final RecordManager recordsMgr = RecordManager.getInstance();

			String rhythmText = recordsMgr.getRhythmName(rhythm, appContext);
			final String description;
			// For a record goal, the speech gives only the rhythm name plus the record label;
			// distance and time are not spoken.
			if (rhythm == 6) {
				rhythmText = recordsMgr.getRhythmName(rhythm, appContext);
				final String recordDescText = recordsMgr.getRecordLabel(
						record, appContext, unit, true, false);
				if (!TextUtils.isEmpty(recordDescText)) {
					rhythmText += " , " + recordDescText;
				}
				if (next) {
					return appContext.getString(StringResources.speech_next_interval, rhythmText);
				} else {
					return rhythmText;
				}
			} else if (type != 0 && type != 2 && type != 3) {
				description = appContext.getResources().getQuantityString(
						PluralResources.commonNumberOfMinutes, getMinutes(), getMinutes());
				final String secondsText;
				if (getSeconds() > 0) {
					secondsText = appContext.getResources().getQuantityString(PluralResources.commonNumberOfSeconds,
							getSeconds(), getSeconds());
				} else {
					secondsText = "";
				}
				final String fullDurationText;
				if (secondsText.length() > 0) {
					fullDurationText = description + " , " + secondsText;
				} else {
					fullDurationText = description;
				}

				final String speech;

				// The custom pace is spoken as time per one kilometre or mile. For indoor
				// activities the equivalent speed is appended, because that is what a treadmill
				// display shows.
				if (rhythm == 4) {
					rhythmText = appContext.getResources().getQuantityString(
							PluralResources.commonNumberOfMinutes, getCustomRhythmMinutes(), getCustomRhythmMinutes());
					if (getCustomRhythmSeconds() > 0) {
						rhythmText += " , ";
						rhythmText += appContext.getResources().getQuantityString(
								PluralResources.commonNumberOfSeconds, getCustomRhythmSeconds(), getCustomRhythmSeconds());
					}
					rhythmText += " ";
					if (unit == 0) {
						rhythmText += appContext.getResources().getQuantityString(
								PluralResources.commonNumberOfKilometers, 1, 1);
					} else {
						rhythmText += appContext.getResources().getQuantityString(
								PluralResources.commonNumberOfMiles, 1, 1);
					}

					// isIndoorActivity is read from the shared RecordManager singleton, not from
					// this interval, so the same interval can be spoken differently depending on
					// the current activity.
					if (recordsMgr.isIndoorActivity()) {
						rhythmText += ", " + spokenSpeedText(appContext, unit);
					}

					speech = appContext.getString(StringResources.speech_custom_time_interval,
							rhythmText, fullDurationText);
				} else if (rhythm == 5) {
					final String hrText = recordsMgr.getHeartRateZoneName(heartRateZone, appContext);
					speech = appContext.getString(StringResources.speech_heart_zone_time_interval,
							hrText, fullDurationText);
				} else {
					speech = appContext.getString(StringResources.speech_time_interval,
							rhythmText, fullDurationText);
				}

				if (next) {
					return appContext.getString(StringResources.speech_next_interval, speech);
				} else {
					return appContext.getString(StringResources.speech_new_interval, speech);
				}
			} else {
				// Distance and lap types: the distance is formatted once here, and each rhythm
				// branch then adds the unit word and picks a template.
				String valueText;
				float distanceValue;
				distanceValue = distance;

				valueText = TrackerUtils.formatDecimal(distanceValue, true) + " ";
				// With a custom pace, type 0 uses a plain distance template. Lap types add the lap
				// progress, and a distance of 0 marks a lap with no set length, so the distance is
				// left out.
				if (rhythm == 4) {
					final String distanceWithUnit;
					if (unit == 0) {
						distanceWithUnit = valueText + appContext.getString(StringResources.common_kms);
					} else {
						distanceWithUnit = valueText + appContext.getString(StringResources.common_mis);
					}

					String minutesText = appContext.getResources().getQuantityString(
							PluralResources.commonNumberOfMinutes, getCustomRhythmMinutes(), getCustomRhythmMinutes());
					if (getCustomRhythmSeconds() > 0) {
						minutesText += " , ";
						minutesText += appContext.getResources().getQuantityString(
								PluralResources.commonNumberOfSeconds, getCustomRhythmSeconds(), getCustomRhythmSeconds());
					}
					minutesText += " ";
					if (unit == 0) {
						minutesText += appContext.getResources().getQuantityString(
								PluralResources.commonNumberOfKilometers, 1, 1);
					} else {
						minutesText += appContext.getResources().getQuantityString(
								PluralResources.commonNumberOfMiles, 1, 1);
					}

					if (recordsMgr.isIndoorActivity()) {
						minutesText += ", " + spokenSpeedText(appContext, unit);
					}

					if (type == 0) {
						valueText = appContext.getString(StringResources.speech_custom_distance_interval,
								minutesText, distanceWithUnit);
					} else {
						if (distance > 0.0f) {
							// a distanza + lap/i
							valueText = appContext.getString(StringResources.speech_custom_distance_lap,
									minutesText, distanceWithUnit) + ". " + lapProgressText(appContext);

						} else {
							// senza distanza + lap/i
							valueText = appContext.getString(StringResources.speech_custom_lap, minutesText) + ". "
									+ lapProgressText(appContext);
						}
					}

					if (next) {
						return appContext.getString(StringResources.speech_next_interval, valueText);
					} else {
						return appContext
								.getString(StringResources.speech_new_interval, valueText);
					}

				} else if (rhythm == 5) {
					final String hrText = recordsMgr.getHeartRateZoneName(heartRateZone, appContext);
					if (unit == 0) {
						valueText += appContext.getString(StringResources.common_kms);
					} else {
						valueText += appContext.getString(StringResources.common_mis);
					}

					if (type == 0) {
						valueText = appContext.getString(
								StringResources.speech_heart_zone_distance_interval,
								hrText, valueText);
					} else {
						if (distance > 0.0f) {
							// a distanza + lap/i
							valueText = appContext.getString(StringResources.speech_heart_zone_distance_lap,
									hrText, valueText) + ". " + lapProgressText(appContext);

						} else {
							// senza distanza + lap/i
							valueText = appContext.getString(StringResources.speech_heart_zone_lap, hrText)
									+ ". " + lapProgressText(appContext);
						}
					}

					if (next) {
						return appContext.getString(StringResources.speech_next_interval, valueText);
					} else {
						return appContext.getString(StringResources.speech_new_interval, valueText);
					}
				} else {
					// senza passo / fc
					if (unit == 0) {
						valueText += appContext.getString(StringResources.common_kms);
					} else {
						valueText += appContext.getString(StringResources.common_mis);
					}

					if (type == 0) {
						valueText = appContext.getString(StringResources.speech_distance_interval,
								rhythmText, valueText);
					} else {
						if (distance > 0.0f) {
							// a distanza + lap/i
							valueText = appContext.getString(StringResources.speech_distance_lap,
									rhythmText, valueText) + ". " + lapProgressText(appContext);

						} else {
							// senza distanza + lap/i
							valueText = appContext.getString(StringResources.speech_no_distance_lap, rhythmText)
									+ ". " + lapProgressText(appContext);
						}
					}

					if (next) {
						return appContext.getString(StringResources.speech_next_interval, valueText);
					} else {
						return appContext.getString(StringResources.speech_new_interval, valueText);
					}
				}
			}

		}
	}
	
	public void setRepetitionCount(int repetitionCount) {
		this.repetitionCount = repetitionCount;
	}
	
	/**
	 * Shows the next repetition as done+1 of total, e.g. 2 recorded of 5 gives "3/5". It is empty
	 * when the total is 1 or less, when every repetition is recorded, or during warm-up or
	 * cool-down.
	 */
	public String repetitionProgress() {
		if (repetitionCount > 1 && repetitions.size() < repetitionCount
				&& (!coolDown && !warmUp)) {
			return String.valueOf(repetitions.size() + 1) + "/"
					+ String.valueOf(repetitionCount);
		} else {
			return "";
		}
	}
	
	/**
	 * Compact on-screen text: a value part chosen by type, then a suffix chosen by rhythm. Warm-up
	 * and cool-down show only the minutes.
	 */
	public String statsText(Context appContext, int unit, boolean showPace, boolean curLapShow) {
		
		if (warmUp) {
			return appContext.getString(StringResources.common_stats_warm_up,
					String.valueOf(getMinutes()));
		} else if (coolDown) {
			return appContext.getString(StringResources.common_stats_cool_down,
					String.valueOf(getMinutes()));
		} else {
			final String valueText;
			String rhythmText;
			final RecordManager recordsMgr = RecordManager.getInstance();
			// Time types show minutes:seconds with padded seconds, e.g. 5 and 3 give "5:03"
			// followed by the minutes abbreviation.
			if (type != 0 && type != 2 && type != 3) {
				// tempo
				valueText = String.valueOf(getMinutes()) + ":" + formatTwoDigits(0)
						+ " " + appContext.getString(StringResources.common_minutes_abbreviation);
	
			} else if (type == 0) {
				// distanza
				final float distanceValue = getDistance();
				String distanceText = TrackerUtils.formatDecimal(distanceValue, true) + " ";
				if (unit == 0) {
					distanceText += appContext.getString(StringResources.common_km_abbreviation);
				} else {
					distanceText += appContext.getString(StringResources.common_mi_abbreviation);
				}
				valueText = distanceText;
			} else {
				// intervallo a giri
				final float distanceValue = getDistance();
				// curLapShow switches between the current lap (e.g. "L3/4 0.4 km") and a summary
				// of the planned laps with an optional per-lap distance. A distance of 0 drops the
				// distance in both forms.
				if (curLapShow) {
					if (distanceValue > 0.0f) {
						String currentLapStr;
						if (laps == 0) {
							// Lx
							currentLapStr = appContext.getString(
									StringResources.speech_lap_progress_undef,
									String.valueOf(calcLapNumber())) + " ";
						} else {
							// Lx/y
							currentLapStr = appContext.getString(
									StringResources.lap_progress, String.valueOf(calcLapNumber()),
									String.valueOf(getLaps())) + " ";
						}
						currentLapStr += TrackerUtils.formatDecimal(getDistance(), true) + " ";
						if (unit == 0) {
							currentLapStr += appContext.getString(StringResources.common_km_abbreviation);
						} else {
							currentLapStr += appContext.getString(StringResources.common_mi_abbreviation);
						}
						valueText = currentLapStr;
					} else {
						final String currentLapStr;
						if (laps == 0) {
							// Lx
							currentLapStr = appContext.getString(
									StringResources.speech_lap_progress_undef,
									String.valueOf(calcLapNumber()));
						} else {
							// Lx/y
							currentLapStr = appContext.getString(
									StringResources.speech_lap_progress,
									String.valueOf(calcLapNumber()), String.valueOf(getLaps()));
						}
						valueText = currentLapStr;
					}
				} else {
					String lapsStr = appContext.getString(StringResources.interval_laps_desc,
							String.valueOf(getLaps()));
						if (distanceValue > 0.0f) {
							String unitText;
							if (unit == 0) {
								unitText = appContext.getString(StringResources.common_km_abbreviation);
							} else {
								unitText = appContext.getString(StringResources.common_mi_abbreviation);
							}
							lapsStr += " " + appContext.getString(StringResources.interval_laps_desc_opt,
									TrackerUtils.formatDecimal(distanceValue, true), unitText);
						}
					valueText = lapsStr;
				}
			}
			
			final String str;
			// The custom pace suffix is mm:ss per km or mile. showPace adds the speed in
			// parentheses, e.g. 5:00 per km becomes 1000/300 ≈ 3.33 m/s before the km/h
			// conversion.
			if (rhythm == 4) {
				// (valueText) - mm:ss (min km/min mi)
				final String secondsText = formatTwoDigits(1);
				rhythmText = valueText + " - " + String.valueOf(getCustomRhythmMinutes()) + ":"
						+ secondsText + " ";
				if (unit == 0) {
					rhythmText += appContext
							.getString(StringResources.common_minutes_abbreviation_km);
				} else {
					rhythmText += appContext
							.getString(StringResources.common_minutes_abbreviation_miles);
				}
				
				if (showPace) {
					final String add =  speedText(appContext, unit);
					rhythmText += " ("+add+")";
				}
				str = rhythmText;
			} else if (rhythm == 5) {
				// (valueText) - (HR zone label)
				// fisso, non cambia a seconda dell'unità
				final String hrZoneRhythmText = appContext.getString(
						StringResources.heart_rate_zone_target,
						recordsMgr.getHeartRateZoneName(getHeartRateZone(), appContext).toLowerCase());
				str = valueText + " - " + hrZoneRhythmText;
			} else if (rhythm == 6) {
				// (record) + (obiettivo) es: Miglio + record
				rhythmText = recordsMgr.getRhythmName(getRhythm(), appContext);
				final String recordDescText = recordsMgr.getRecordLabel(
						getRecord(), appContext, unit, false, showPace);
				if (!TextUtils.isEmpty(recordDescText)) {
					rhythmText += " - " + recordDescText;
				}
				str = rhythmText;
			} else {
				// (valueText) - (rhythm)
				rhythmText = recordsMgr.getRhythmName(getRhythm(), appContext);
				str = valueText + " - " + rhythmText;
			}
			
			return str;
		}
	}

	/**
	 * Selector 0 pads the interval seconds and any other value pads the custom pace seconds; only
	 * a single-digit result gets a leading zero, e.g. 7 gives "07".
	 */
	public String formatTwoDigits(int secondsSelector) {
		String str;
		
		if (secondsSelector == 0) {
			// seconds
			str = String.valueOf(getSeconds());
		} else {
			// custom rhythm seconds
			str = String.valueOf(getCustomRhythmSeconds());
		}
		
		if (str.length() == 1) {
			str = "0" + str;
		}

		return str;
	}


	public String getDurationText() {
		final String secondsText = formatTwoDigits(0);
		return String.valueOf(getMinutes()) + ":" + secondsText;
	}

	/**
	 * Turns the pace into a speed: one unit of distance in metres divided by the pace seconds. A
	 * 0:00 pace makes a float division by zero, which gives Infinity instead of throwing.
	 */
	public String speedText(Context appContext, int unit) {
		String str;
		final int totalSeconds = getCustomRhythmTotalSeconds();
		if (unit == 0) {
			final float speed = TrackerUtils.metersPerSecondToKmh(1000.0f / (float)totalSeconds);
			str = TrackerUtils.formatDecimal(speed, false) + " ";
			str += appContext.getString(StringResources.common_kmh);
		} else {
			final float speed =
					TrackerUtils.metersPerSecondToMph(TrackerUtils.milesToMeters(1.0f) / (float) totalSeconds);
			str = TrackerUtils.formatDecimal(speed, false) + " ";
			str += appContext.getString(StringResources.common_mph);
		}

		return str;
	}

	/**
	 * Same computation as speedText, but with the spoken unit words instead of the abbreviations.
	 */
	public String spokenSpeedText(Context appContext, int unit) {
		String str;
		final int totalSeconds = getCustomRhythmTotalSeconds();
		if (unit == 0) {
			final float speed = TrackerUtils.metersPerSecondToKmh(1000.0f / (float)totalSeconds);
			str = TrackerUtils.formatDecimal(speed, false) + " ";
			str += appContext.getString(StringResources.common_km_for_hour);
		} else {
			final float speed =
					TrackerUtils.metersPerSecondToMph(TrackerUtils.milesToMeters(1.0f) / (float)totalSeconds);
			str = TrackerUtils.formatDecimal(speed, false) + " ";
			str += appContext.getString(StringResources.common_mi_for_hour);
		}

		return str;
	}

	public String getCustomRhythmText() {
		final String secondsText = formatTwoDigits(1);
		return String.valueOf(getCustomRhythmMinutes()) + ":" + secondsText;
	}

	/**
	 * For example, a 4:30 pace gives 4*60+30 = 270 seconds; speedText and spokenSpeedText divide
	 * by this value.
	 */
	public int getCustomRhythmTotalSeconds() {
		return getCustomRhythmMinutes() * 60 + getCustomRhythmSeconds();
	}
	
	public int getTotalSeconds() {
		return getSeconds() + getMinutes() * 60;
	}
	
	public int getObjId() {
		return objId;
	}
	
	public int getType() {
		return type;
	}

	public float getDistance() {
		return distance;
	}
	
	public int getLaps() {
		return laps;
	}
	
	/**
	 * Returns metres: unit 0 treats distance as kilometres, any other unit as miles.
	 */
	public float getDistanceInUnit(int unit) {
		if (unit == 0) {
			return distance * 1000;
		} else {
			return TrackerUtils.milesToMeters(distance);
		}
	}

	public void setLaps(int laps) {
		this.laps = laps;
	}
	
	public void setDistance(float distance) {
		this.distance = distance;
	}

	public int getMinutes() {
		return minutes;
	}

	public int getSeconds() {
		return seconds;
	}

	public int getRhythm() {
		return rhythm;
	}
	
	public int getHeartRateZone() {
		return heartRateZone;
	}

	public int getCustomRhythmMinutes() {
		return customRhythmMinutes;
	}

	public int getCustomRhythmSeconds() {
		return customRhythmSeconds;
	}
	
	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}
	
	public void setObjId(int objId) {
		this.objId = objId;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setMinutes(int minutes) {
		this.minutes = minutes;
	}

	public void setSeconds(int seconds) {
		this.seconds = seconds;
	}

	public void setRhythm(int rhythm) {
		this.rhythm = rhythm;
	}
	
	public void setHeartRateZone(int heartRateZone) {
		this.heartRateZone = heartRateZone;
	}

	public void setCustomRhythmMinutes(int customRhythmMinutes) {
		this.customRhythmMinutes = customRhythmMinutes;
	}

	public void setCustomRhythmSeconds(int customRhythmSeconds) {
		this.customRhythmSeconds = customRhythmSeconds;
	}

	public int getRecord() {
		return record;
	}

	public void setRecord(int record) {
		this.record = record;
	}

	/**
	 * A null or all-default argument is ignored and keeps the previous value, so this setter
	 * cannot clear settings that are already stored.
	 */
	public void setExtraSettings(ExtraSettings extraSettings) {
		if (extraSettings != null && !extraSettings.isUsingDefaults()) {
			// non aggiungo gli extra settings se sono con tutti parametri di default
			this.extraSettings = extraSettings;
		}
	}

	public ExtraSettings getExtraSettings() {
		return extraSettings;
	}

	/**
	 * Returns the internal list, so changes made by callers directly alter this interval and its
	 * serialized form.
	 */
	public ArrayList<WorkoutRepetition> getRepetitions() {
		return repetitions;
	}
	
	public void addRepetition(WorkoutRepetition repetition) {
		this.repetitions.add(repetition);
	}
	
	/**
	 * verifica se l'intervallo è stato completato (tutti i giri previsti sono stati eseguiti)
	 * @return true se completo, false altrimenti
	 */
	public boolean isComplete() {
		// Non-lap types count as complete at once. Lap types are complete when the executed count
		// is a positive multiple of laps, e.g. with laps=3, 3 or 6 executed gives true and 4 gives
		// false.
		if (type == 2 || type == 3) {
			final int lapsDoneNum = executedLaps.size();
			Log.d(TAG, "verifico se tutti i giri sono stati eseguiti, giri previsti: "
					+ laps + " giri eseguiti: " + lapsDoneNum);
			if (lapsDoneNum == 0 || laps == 0) {
				return false;
			} else {
				return (lapsDoneNum % laps == 0);
			}
		} else {
			return true;
		}
	}
	
	public ArrayList<LapInterval> getExecutedLaps() {
		return executedLaps;
	}
	
	/**
	 * Filters the executed laps by repetition number. It returns a new list, which is empty if
	 * none match.
	 */
	public ArrayList<LapInterval> getLapsOfRepetition(int repetition) {
		// Keeps the executed-lap order, so laps of one repetition come back in the order they were
		// added.
		final ArrayList<LapInterval> laps = new ArrayList<>();
		for (LapInterval lap : executedLaps) {
			if (lap.getRepetitionNumber() == repetition) {
				laps.add(lap);
			}
		}
		return laps;
	}
	
	/**
	 * Returns the first lap matching both numbers, or null; duplicates added through addLap are
	 * not detected, so later matches are never reached.
	 */
	public LapInterval findLap(int lapNumber, int repNumber) {
		for (LapInterval lap : executedLaps) {
			if (lap.getRepetitionNumber() == repNumber && lap.getLapNumber() == lapNumber) {
				return lap;
			}
		}
		
		return null;
	}
	
	/**
	 * Laps for non-lap types are dropped without notice, which keeps executedLaps empty for time
	 * and distance intervals and isComplete trivially true for them.
	 */
	public void addLap(LapInterval lap) {
		if (type != 2 && type != 3) {
			// solo gli intervalli di tipo lap possono avere dei giri
			return;
		} else {
			// aggiungo il giro
			executedLaps.add(lap);
		}
	}

	public boolean isLapBased() {
		return (type == 2 || type == 3);
	}

	public void setWarmUp(boolean warmUp) {
		this.warmUp = warmUp;
	}

	public void setCoolDown(boolean coolDown) {
		this.coolDown = coolDown;
	}

	/**
	 * Delegates to toJsonString, so it can return null when serialization fails.
	 */
	@Override
	public String toString() {
		return toJsonString();
	}
}
