package it.brivira.rungpstracker.model2;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * rappresenta le informazioni opzionali scritte dall'utente nel record dell'allenamento eseguito.
 * Nello specifico tiene traccia anche di quando è stato,
 * eventualmente, inviato a GoogleFit e del successo o fallimento dell'invio
 */
public class ActivityRecord {
  /**
   *
   * logging
   */
  private final static String LOG_TAG = "it.brivira.rungpstracker.b.a.a";
  /**
   *
   * note dell'allenamento
   */
  private String notes;
  /**
   *
   * percorsi delle immagini dell'allenamento
   */
  private ArrayList<String> imagePaths;
  /**
   *
   * quando lo stato di invio a google fit viene aggiornato,
   * questo timestamp memorizza quando è stato eseguito l'update
   */
  private long googleFitSendDate;
  /**
   *
   * l'oggetto google fit è stato inserito correttamente oppure no
   * @see #googleFitSendDate
   */
  private int googleFitSendStatus;
  /**
   *
   * tipo di attività
   */
  private int type;
  /**
   *
   * tempo in cui l'attività è stata in pausa
   */
  private long pausedTime;
  /**
   *
   * velocità massima
   */
  private double maxSpeed;
  /**
   *
   * usato come metodo di comodo per calcolare la media
   */
  private long heartRateSum;
  /**
   *
   * numero di valori usati per calcolare la media della frequenza cardiaca
   */
  private int heartRateNum;
  /**
   *
   * battito massimo memorizzato
   */
  private int heartRateMax;
  /**
   *
   * frequenza cardiaca media
   */
  private int averageHeartRate;
  /**
   *
   * giri eseguiti
   */
  private int executedLaps;

  /**
   *
   * attrezzature usate durante l'allenamento
   */
  private ArrayList<Equipment> equipments;
  /**
   *
   * flag per tenere traccia se sono state modificate proprietà
   */
  private boolean dirty;
  /**
   *
   * strava send date allenamento
   */
  private long stravaSendDate;
  /**
   *
   * se true l'allenamento deve essere modificato per correggere i dati
   */
  private boolean mustEdit;
  /**
   *
   * cadenza media
   */
  private int averageCadence;
  /**
   *
   * serve per calcolare la media della cadenza (somma)
   */
  private long cadenceSum;
  /**
   *
   * serve per calcolare la media della cadenza (numero di valori)
   */
  private int cadenceNum;
  /**
   *
   * runalyze send date allenamento
   */
  private long runalyzeSendDate;

  /**
   *
   * costruisce l'oggetto
   */
  public ActivityRecord() {
    // Uses the same defaults as a failed parse, so a new record and an unreadable one look the
    // same: empty notes and lists, pausedTime -1, Google Fit status 1, and every other number
    // zero.
    reset();
  }

  /**
   *
   * costruisce il record precedentemente serializzato come stringa
   *
   * @param activityExtraData risultato del toString
   *
   * @see #toString()
   *
   */
  public ActivityRecord(String activityExtraData) {
    // A record that has just been parsed has no unsaved changes; the reset paths also leave dirty
    // false.
    dirty = false;

    // Null or empty input produces the default record instead of an exception.
    if (TextUtils.isEmpty(activityExtraData)) {
      Log.w(LOG_TAG, "richiesta costruzione activity extra data da stringa vuota o null");
      reset();
    } else {
      try {
        this.equipments = new ArrayList<>();

        JSONObject jobj = new JSONObject(activityExtraData);

        // These four keys are required. getLong, getInt and getString throw when a key is absent,
        // and the catch below then resets every field, so a string missing any of them loses all
        // its data, notes included.
        this.pausedTime = jobj.getLong("paused_time");
        this.googleFitSendStatus = jobj.getInt("google_fit_send_status");
        this.googleFitSendDate = jobj.getLong("google_fit_send_date");
        this.notes = jobj.getString("notes");

        // Every key from here on is optional and falls back to the default reset() uses, so
        // strings written without it still load.
        if (jobj.has("max_speed"))
          this.maxSpeed = jobj.getDouble("max_speed");
        else
          this.maxSpeed = 0L;

        this.imagePaths = new ArrayList<>();
        if (jobj.has("images")) {
          JSONArray jsonImages = jobj.getJSONArray("images");
          // Each entry is converted with toString, so a number in the array becomes a path string
          // instead of causing an error.
          for (int i = 0; i < jsonImages.length(); i++)
            this.imagePaths.add(jsonImages.get(i).toString());
        }

        if (jobj.has("average_heartrate"))
          this.averageHeartRate = jobj.getInt("average_heartrate");
        else
          this.averageHeartRate = 0;

        if (jobj.has("average_cadence"))
          this.averageCadence = jobj.getInt("average_cadence");
        else
          this.averageCadence = 0;

        if (jobj.has("type"))
          this.type = jobj.getInt("type");
        else
          this.type = 0;

        // Key names mix styles (HeartRateNum, cadence_num, average_heartrate). They must match
        // toJson exactly, because a misspelled key silently gives the default.
        if (jobj.has("HeartRateNum"))
          this.heartRateNum = jobj.getInt("HeartRateNum");
        else
          this.heartRateNum = 0;

        if (jobj.has("HeartRateSum"))
          this.heartRateSum = jobj.getLong("HeartRateSum");
        else
          this.heartRateSum = 0;

        if (jobj.has("cadence_num"))
          this.cadenceNum = jobj.getInt("cadence_num");
        else
          this.cadenceNum = 0;

        if (jobj.has("cadence_sum"))
          this.cadenceSum = jobj.getLong("cadence_sum");
        else
          this.cadenceSum = 0;

        if (jobj.has("HeartRateMax"))
          this.heartRateMax = jobj.getInt("HeartRateMax");
        else
          this.heartRateMax = 0;

        // An entry that is not a JSON object makes getJSONObject throw, and the whole record falls
        // back to defaults.
        if (jobj.has("Equipments")) {
          this.equipments.clear();
          JSONArray jsonEquipments = jobj.getJSONArray("Equipments");
          for (int i = 0; i < jsonEquipments.length(); i++) {
            JSONObject jsEqp = jsonEquipments.getJSONObject(i);
            Equipment equipment = new Equipment(jsEqp.toString());
            //attrezzatura letta dal record: solo riepilogo
            equipment.setSummaryOnly(true);
            this.equipments.add(equipment);
          }
        } else {
          this.equipments.clear();
        }

        if (jobj.has("ExecutedLaps"))
          this.executedLaps = jobj.getInt("ExecutedLaps");
        else
          this.executedLaps = 0;

        if (jobj.has("MustEdit"))
          this.mustEdit = jobj.getBoolean("MustEdit");
        else
          this.mustEdit = false;

        if (jobj.has("strava_send_date"))
          this.stravaSendDate = jobj.getLong("strava_send_date");
        else
          this.stravaSendDate = 0;

        if (jobj.has("runalyze_send_date"))
          this.runalyzeSendDate = jobj.getLong("runalyze_send_date");
        else
          this.runalyzeSendDate = 0;
      } catch (Exception ex) {
        // The whole input is logged so the malformed record can be found; reset() then discards
        // every field parsed before the failure.
        Log.w(LOG_TAG, "eccezione get activity extra data da stringa: " + ex.getMessage() + " " + activityExtraData);
        reset();
      }
    }
  }

  /**
   *
   * riporta l'oggetto allo stato iniziale e con gli slot vuoti
   */
  private void reset() {
    this.notes = "";
    this.imagePaths = new ArrayList<>();
    this.pausedTime = -1L;
    this.googleFitSendStatus = 1;
    this.googleFitSendDate = 0L;
    // A long literal widened to double, so the value is 0.0.
    this.maxSpeed = 0L;
    this.averageHeartRate = 0;
    this.type = 0;
    this.heartRateSum = 0;
    this.heartRateNum = 0;
    this.heartRateMax = 0;
    this.executedLaps = 0;
    this.equipments = new ArrayList<>();
    this.dirty = false;
    this.mustEdit = false;
    this.stravaSendDate = 0;
    this.averageCadence = 0;
    this.cadenceSum = 0;
    this.cadenceNum = 0;
    this.runalyzeSendDate = 0;
  }

  /**
   * serializza l'oggetto come json
   *
   * @return oggetto serializzato
   */
  public JSONObject toJson() throws JSONException {
    // Writes every key the string constructor reads, so new ActivityRecord(toJson().toString())
    // returns the same values. dirty is not stored and comes back false.
    JSONObject targetObject = new JSONObject();

    targetObject.put("notes", this.notes);

    JSONArray jsonImages = new JSONArray();
    if (this.imagePaths.size() > 0)
      for (String path : this.imagePaths)
        jsonImages.put(path);
    // images is always written, even when the array is empty.
    targetObject.put("images", jsonImages);

    targetObject.put("paused_time", this.pausedTime);

    targetObject.put("google_fit_send_status", this.googleFitSendStatus);
    targetObject.put("google_fit_send_date", this.googleFitSendDate);
    // org.json refuses NaN and infinite doubles with a JSONException, so such a maxSpeed makes
    // toJson throw and toJsonString return null.
    targetObject.put("max_speed", this.maxSpeed);
    targetObject.put("average_heartrate", this.averageHeartRate);
    targetObject.put("type", this.type);
    targetObject.put("HeartRateSum", this.heartRateSum);
    targetObject.put("HeartRateNum", this.heartRateNum);
    targetObject.put("HeartRateMax", this.heartRateMax);
    targetObject.put("ExecutedLaps", this.executedLaps);
    targetObject.put("MustEdit", this.mustEdit);
    targetObject.put("strava_send_date", this.stravaSendDate);
    targetObject.put("runalyze_send_date", this.runalyzeSendDate);
    targetObject.put("average_cadence", this.averageCadence);
    targetObject.put("cadence_sum", this.cadenceSum);
    targetObject.put("cadence_num", this.cadenceNum);

    // Equipments is left out when the list is empty; the parser reads a missing key as an empty
    // list, so both cases round-trip the same way.
    if (equipments.size() > 0) {
      JSONArray jsonEquipments = new JSONArray();
      for (Equipment equipment : equipments)
        jsonEquipments.put(equipment.toJson());
      targetObject.put("Equipments", jsonEquipments);
    }

    return targetObject;
  }

  /**
   * @return oggetto serializzato come json string, null in caso di errore
   * @see #toJson()
   */
  public String toJsonString() {
    // Callers, including toString, must handle null, because any error during serialization is
    // logged and null is returned.
    String targetString = null;

    try {
      targetString = this.toJson().toString();
    } catch (Exception ex) {
      Log.w(LOG_TAG, "eccezione serializzazione oggetto come stringa: " + ex.getMessage());
    }

    return targetString;
  }

  /**
   *
   * @return note dell'allenamento
   */
  public String getNotes() {
    return notes;
  }

  /**
   *
   * imposta note dell'allenamento
   *
   * @param notes note allenamento
   */
  public void setNotes(String notes) {
    // Like the other plain setters, this does not set dirty; only adding or removing an image path
    // does.
    this.notes = notes;
  }

  /**
   *
   * @return {@link #imagePaths}
   */
  public ArrayList<String> getImagePaths() {
    // Returns the live list, and changes made through it do not set dirty.
    return imagePaths;
  }

  /**
   *
   * @return lista oggetti {@link File} associati alle note dell'allenamento (immagini)
   */
  public ArrayList<File> getImageFiles() {
    // Returns only paths that name an existing, non-empty file, in stored order; a path whose
    // check throws is logged and skipped.
    ArrayList<File> targetFiles = new ArrayList<>();

    if (this.imagePaths != null)
      for (String imagePath : this.imagePaths)
        try {
          File imageFile = new File(imagePath);
          if (imageFile.exists() && imageFile.length() > 0L)
            targetFiles.add(imageFile);
        } catch (Exception ex) {
          Log.w(LOG_TAG, "eccezione aggiunta image file: " + ex.getMessage());
        }

    return targetFiles;

  }

  /**
   *
   * aggiunge un immagine come path
   *
   * @param imagePath path immagine
   */
  public boolean addImagePath(String imagePath) {
    // Null or empty paths are refused. Returns true only for a path not already stored; a
    // duplicate leaves both the list and dirty unchanged.
    if (TextUtils.isEmpty(imagePath)) {
      Log.w(LOG_TAG, "impossibile aggiungere path vuoto come immagine");
      return false;
    }

    boolean added = false;

    if (this.imagePaths != null) {
      if (!this.imagePaths.contains(imagePath)) {
        this.imagePaths.add(imagePath);
        this.dirty = true;
        added = true;
        Log.d(LOG_TAG, "aggiunta nuova immagine, path: " + imagePath);
      }
    } else
      Log.w(LOG_TAG, "imagePaths null impossibile aggiungere: " + imagePath);

    return added;
  }

  /**
   *
   * rimuove un immagine
   *
   * @param imagePath path immagine da rimuovere
   */
  public boolean removeImagePath(String imagePath) {
    // dirty is set only when the path is present; ArrayList.remove drops the first occurrence.
    if (this.imagePaths != null) {
      if (this.imagePaths.contains(imagePath)) {
        this.dirty = true;
        return this.imagePaths.remove(imagePath);
      }
    } else
      Log.w(LOG_TAG, "imagePaths null impossibile rimuovere: " + imagePath);

    return false;
  }

  /**
   *
   * @return il tempo della pausa
   */
  public long getPausedTime() {
    return pausedTime;
  }

  /**
   *
   * il tempo della pausa
   *
   * @param pausedTime tempo pausa
   */
  public void setPausedTime(long pausedTime) {
    this.pausedTime = pausedTime;
  }

  /**
   *
   * @param googleFitSendStatus stato invio, valori validi da 1 a 3
   */
  public void setGoogleFitSendStatus(int googleFitSendStatus) {
    // Values outside 1..3 are logged and ignored, the previous status stays, and nothing is
    // thrown. The send date is separate and must be updated with setGoogleFitSendDateToNow.
    if (googleFitSendStatus > 0 && googleFitSendStatus <= 3)
      this.googleFitSendStatus = googleFitSendStatus;
    else
      Log.w(LOG_TAG, "non imposto stato non valido: " + googleFitSendStatus);
  }

  /**
   *
   * aggiorna quando il record è stato inviato a Google Fit
   */
  public void setGoogleFitSendDateToNow() {
    // Wall-clock milliseconds since the epoch; reset() leaves this at 0.
    this.googleFitSendDate = System.currentTimeMillis();
  }

  /**
   *
   * @return quando il record è stato inviato a Google Fit
   *
   * @see #setGoogleFitSendDateToNow()
   */
  public long getGoogleFitSendDate() {
    return googleFitSendDate;
  }

  /**
   *
   * aggiorna quando il record è stato inviato a Strava
   */
  public void setStravaSendDateToNow() {
    this.stravaSendDate = System.currentTimeMillis();
  }

  /**
   *
   * @return quando il record è stato inviato a Strava
   *
   * @see #setStravaSendDateToNow()
   */
  public long getStravaSendDate() {
    return stravaSendDate;
  }

  /**
   *
   * aggiorna quando il record è stato inviato a Runalyze
   */
  public void setRunalyzeSendDateToNow() {
    this.runalyzeSendDate = System.currentTimeMillis();
  }

  /**
   *
   * @return quando il record è stato inviato a Runalyze
   *
   * @see #setRunalyzeSendDateToNow()
   */
  public long getRunalyzeSendDate() {
    return runalyzeSendDate;
  }

  /**
   *
   * @param maxSpeed velocità massima
   */
  public void setMaxSpeed(double maxSpeed) {
    this.maxSpeed = maxSpeed;
  }

  /**
   *
   * @return velocità massima
   */
  public double getMaxSpeed() {
    return maxSpeed;
  }

  /**
   *
   * @param type tipo di attività
   */
  public void setType(int type) {
    this.type = type;
  }

  /**
   *
   * @return tipo di attività
   */
  public int getType() {
    return this.type;
  }

  /**
   *
   * @return true se l'attività è stata registrata (tipo 0), non inserita a mano
   */
  public boolean isAutoMode() {
    return this.type == 0;
  }

  /**
   *
   * @param averageCadence cadenza media allenamento
   */
  public void setAverageCadence(int averageCadence) {
    this.averageCadence = averageCadence;
  }

  /**
   *
   * @return cadenza media allenamento
   */
  public int getAverageCadence() {
    return this.averageCadence;
  }

  /**
   *
   * serve per calcolare la media
   *
   * @param cadenceNum numero di valori per calcolo media
   */
  public void setCadenceNum(int cadenceNum) {
    this.cadenceNum = cadenceNum;
  }

  /**
   *
   * @return numero di valori per calcolo media
   */
  public int getCadenceNum() {
    return this.cadenceNum;
  }

  /**
   * serve per calcolare la media
   *
   * @param cadenceSum additionatore per calcolo media
   */
  public void setCadenceSum(long cadenceSum) {
    this.cadenceSum = cadenceSum;
  }

  /**
   *
   * @return additionatore per calcolo media
   */
  public long getCadenceSum() {
    return this.cadenceSum;
  }

  /**
   *
   * media frequenza cardiaca
   */
  public void setAverageHeartRate(int averageHeartRate) {
    this.averageHeartRate = averageHeartRate;
  }

  /**
   *
   * @return media frequenza cardiaca
   */
  public int getAverageHeartRate() {
    return averageHeartRate;
  }

  /**
   *
   * imposta numerante frequenza cardiaca (serve per calcolare la media)
   *
   * @param heartRateNum numerante frequenza cardiaca (serve per calcolare la media)
   */
  public void setHeartRateNum(int heartRateNum) {
    this.heartRateNum = heartRateNum;
  }

  /**
   *
   * @param heartRateSum additionatore frequenza cardiaca per calcolo media
   */
  public void setHeartRateSum(long heartRateSum) {
    this.heartRateSum = heartRateSum;
  }

  /**
   *
   * @return additionatore frequenza cardiaca per calcolo media
   */
  public long getHeartRateSum() {
    return heartRateSum;
  }

  /**
   *
   * @return numerante frequenza cardiaca (serve per calcolare la media)
   */
  public int getHeartRateNum() {
    return heartRateNum;
  }

  /**
   *
   * @return frequenza cardiaca massima
   */
  public int getHeartRateMax() {
    return heartRateMax;
  }

  /**
   *
   * imposta frequenza cardiaca massima
   *
   * @param heartRateMax frequenza cardiaca massima
   */
  public void setHeartRateMax(int heartRateMax) {
    this.heartRateMax = heartRateMax;
  }

  /**
   *
   * verifica se l'allenamento è al chiuso (tipi 3 e 4)
   *
   * @return true se allenamento indoor
   */
  public boolean isIndoor() {
    return this.type == 3 || this.type == 4;
  }

  /**
   *
   * indica per l'attività, se in base ai formati ed ai dati, vi possono essere dati dei sensori
   * (frequenza cardiaca)
   *
   * @return dati sensori
   */
  public boolean hasSensorData() {
    // Type 0 and the indoor types always count. Other types need an average heart rate above 30 or
    // any cadence: a type 1 record averaging 25 bpm with cadence 0 gives false, and the same
    // record at 31 bpm gives true.
    return this.type == 0 || isIndoor() || this.averageHeartRate > 30 || this.averageCadence > 0;
  }

  /**
   *
   * @return giri eseguiti
   */
  public int getExecutedLaps() {
    return executedLaps;
  }

  /**
   *
   * @return flag per sapere se l'allenamento deve essere modificato per correggere degli errori
   */
  public boolean isMustEdit() {
    return mustEdit;
  }

  /**
   *
   * imposta se l'allenamento deve essere modificato per correggere degli errori
   *
   * @param mustEdit true per indicare
   */
  public void setMustEdit(boolean mustEdit) {
    this.mustEdit = mustEdit;
  }

  /**
   *
   * imposta giri eseguiti
   *
   * @param executedLaps giri eseguiti
   */
  public void setExecutedLaps(int executedLaps) {
    this.executedLaps = executedLaps;
  }

  /**
   *
   * @return {@link #equipments}
   */
  public ArrayList<Equipment> getEquipments() {
    return this.equipments;
  }

  /**
   *
   * @param equipments {@link #equipments}
   */
  public void setEquipments(ArrayList<Equipment> equipments) {
    // Unless the same list is passed back, the current list is emptied before the reference is
    // replaced, so anyone still holding the list from getEquipments sees it become empty.
    if (this.equipments != equipments)
      this.equipments.clear();

    this.equipments = equipments;
  }

  /**
   *
   * @return nomi delle attrezzature separati da virgola
   */
  public String getEquipmentsDescription() {
    StringBuilder equipmentNames = new StringBuilder();

    // Names are joined with ", ": equipments A and B give "A, B", and an empty list gives an empty
    // string.
    for (Equipment equipment : equipments)
      if (equipmentNames.length() == 0)
        equipmentNames.append(equipment.getName());
      else {
        equipmentNames.append(", ");
        equipmentNames.append(equipment.getName());
      }

    return equipmentNames.toString();
  }

  /**
   *
   * @return {@link #dirty}
   */
  public boolean isDirty() {
    return dirty;
  }

  /**
   *
   * @param dirty {@link #dirty}
   */
  public void setDirty(boolean dirty) {
    this.dirty = dirty;
  }

  /**
   *
   * serializza l'oggetto come json stringa
   *
   * @return serializzazione json
   */
  @Override
  public String toString() {
    // May return null; see toJsonString.
    return this.toJsonString();
  }

}
