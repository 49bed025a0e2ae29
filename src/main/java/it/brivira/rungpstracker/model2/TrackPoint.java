package it.brivira.rungpstracker.model2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One recorded position of an activity, with the sensor and speed values taken at that moment.
 * There are no setters, so the values are fixed once the object is built.
 */
public class TrackPoint {

  private long positionId;
  private long activityId;
  private long timestamp;
  private double latitude;
  private double longitude;
  private double altitude;
  private float bearing;
  private float accuracy;
  private float gpsSpeed;
  private int heartRate;
  private int calories;
  private float distance;
  private float averageSpeed;
  private float actualSpeed;
  private int steps;
  private int cadence;

  /**
   *
   * @param timestamp timestamp posizione
   * @param latitude latitudine
   * @param longitude longitudine
   * @param heartRate battiti nel minuto
   * @param calories calorie
   * @param distance distanza
   * @param steps passi
   * @param cadence passi nel minuto
   * @param averageSpeed velocità media
   * @param actualSpeed velocità attuale
   * @param gpsSpeed velocità calcolata dal gps
   * @param altitude altitudine
   * @param positionId posizione id
   * @param bearing direzione bussola
   * @param accuracy precisione
   * @param activityId id dell'attività
   */
  public TrackPoint(
    long timestamp, double latitude, double longitude, int heartRate, int calories,
    float distance, int steps, int cadence, float averageSpeed, float actualSpeed, float gpsSpeed,
    double altitude, long positionId, float bearing, float accuracy, long activityId
  ) {
    // Parameter order differs from field order, and several int and float parameters sit next to
    // each other, so positional arguments can be swapped without a compile error.
    this.timestamp = timestamp;
    this.latitude = latitude;
    this.longitude = longitude;
    this.heartRate = heartRate;
    this.calories = calories;
    this.distance = distance;
    this.steps = steps;
    this.cadence = cadence;
    this.averageSpeed = averageSpeed;
    this.actualSpeed = actualSpeed;
    this.gpsSpeed = gpsSpeed;
    this.altitude = altitude;
    this.positionId = positionId;
    this.bearing = bearing;
    this.accuracy = accuracy;
    this.activityId = activityId;
  }

  /**
   *
   * @param jsonObject json contenente la serializzazione del trackpoint
   *
   * @throws JSONException quando fallisce la deserializzazione
   */
  public TrackPoint(JSONObject jsonObject) throws JSONException {
    // Every key is required: a missing or non-numeric value throws JSONException and no TrackPoint
    // is created. The timestamp is read from "datetime" and heart rate from "heartbeat".
    this.positionId = jsonObject.getLong("position_id");
    this.activityId = jsonObject.getLong("activity_id");

    this.timestamp = jsonObject.getLong("datetime");
    this.latitude = jsonObject.getDouble("latitude");
    this.longitude = jsonObject.getDouble("longitude");
    this.altitude = jsonObject.getDouble("altitude");
    // Stored as float, so these double values keep only about seven significant digits.
    this.bearing = (float)jsonObject.getDouble("bearing");
    this.accuracy = (float)jsonObject.getDouble("accuracy");
    this.gpsSpeed = (float)jsonObject.getDouble("gps_speed");

    this.heartRate = jsonObject.getInt("heartbeat");
    this.calories = jsonObject.getInt("calories");
    this.distance = (float) jsonObject.getDouble("distance");
    this.averageSpeed = (float)jsonObject.getDouble("average_speed");
    this.actualSpeed = (float)jsonObject.getDouble("actual_speed");
    this.steps = jsonObject.getInt("steps");
    this.cadence = jsonObject.getInt("cadence");
  }

  /**
   *
   * @return timestamp posizione
   */
  public long getTimestamp() {
    return timestamp;
  }

  /**
   * @return latitudine
   */
  public double getLatitude() {
    return latitude;
  }

  /**
   * @return longitudine
   */
  public double getLongitude() {
    return longitude;
  }

  /**
   * @return frequenza cardiaca
   */
  public int getHeartRate() {
    return heartRate;
  }

  /**
   * @return calorie
   */
  public int getCalories() {
    return calories;
  }

  /**
   * @return distanza
   */
  public float getDistance() {
    return distance;
  }

  /**
   * @return passi
   */
  public int getSteps() {
    return steps;
  }

  /**
   * @return cadenza (passi minuto)
   */
  public int getCadence() {
    return cadence;
  }

  /**
   * @return velocità media
   */
  public float getAverageSpeed() {
    return averageSpeed;
  }

  /**
   * @return velocità istantanea
   */
  public float getActualSpeed() {
    return actualSpeed;
  }

  /**
   * @return velocità calcolata dal gps
   */
  public float getGpsSpeed() {
    return gpsSpeed;
  }

  /**
   *
   * @return altitudine
   */
  public double getAltitude() {
    return altitude;
  }

  /**
   *
   * @return bearing
   */
  public float getBearing() {
    return bearing;
  }

  /**
   *
   * @return accuracy
   */
  public float getAccuracy(){
    return accuracy;
  }
}
