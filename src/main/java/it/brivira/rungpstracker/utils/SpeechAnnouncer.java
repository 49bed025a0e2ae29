/*
 * Wraps the Android TextToSpeech engine for voice announcements and requests audio focus so that
 * other players are ducked while it talks. The constructor starts the engine. Its asynchronous
 * onInit picks Italian or English with Locale.UK as fallback, records the outcome in ttsStatus,
 * may open a voice-data install screen and sets ttsReady; until then speak and playSilence only
 * log. Each queued utterance takes the next number from utteranceCounter after requesting focus.
 * The progress listener passes finished ids to onUtteranceFinished, which releases focus 500 ms
 * after the latest id ends if nothing is speaking.
 */
package it.brivira.rungpstracker.utils;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import it.brivira.rungpstracker.R;
import it.brivira.rungpstracker.TTSPreferenceActivity;
import it.brivira.rungpstracker.model2.AppPreferences;
import it.brivira.rungpstracker.model2.LocaleInfo;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class SpeechAnnouncer {
    private static final String TAG = "it.brivira.rungpstracker.utils.n";
    // utility class per effettuare l'annuncio vocale
    private final Context context;
    /**
     * True while focus is held as far as this class knows; lets requestAudioFocus skip repeated
     * system requests, and is cleared by any focus loss or by abandonAudioFocus.
     */
    private final AtomicBoolean audioFocusGranted;
    /**
     * Set only in onInit and releaseTts; while it is false, speak and playSilence drop their input
     * and isReady returns false.
     */
    private boolean ttsReady;
    /**
     * Next utterance id, starting at 1; getAndIncrement hands out the ids, so the latest issued id
     * is always the current value minus 1.
     */
    private final AtomicLong utteranceCounter; // per riproduzione testo

    private TextToSpeech tts;
    /**
     * elapsedRealtime of the last queued text other than the pause and resume announcements; 0
     * until then, and callers can overwrite it through setLastSpeechTime.
     */
    private long lastSpeechTime;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * this object, and that thread must have one.
     */
    private final Handler handler; // per aspettare che la riproduzione sia effettivamente completata

    // per vedere se sono riuscito ad inizializzare tts nella lingua del telefono (eventuale fallback a lingua inglese)
    private final LocaleInfo ttsStatus;

    public SpeechAnnouncer(Context context) {
        // Only the application context is kept, so the activity launches in onInit need
        // FLAG_ACTIVITY_NEW_TASK.
        this.context = context.getApplicationContext();
        audioFocusGranted = new AtomicBoolean(false);
        ttsReady = false;
        utteranceCounter = new AtomicLong(1);
        tts = null;
        lastSpeechTime = 0;
        handler = new Handler();
        ttsStatus = new LocaleInfo();
        // initTts returns before the engine is ready; ttsReady becomes true only later, inside
        // onInit.
        initTts();
    }

    public long getLastSpeechTime() {
        // ritorna lo speech elapsed time del precedente testo sintetizzato
        return lastSpeechTime;
    }

    public void setLastSpeechTime(long time) {
        lastSpeechTime = time;
    }

    public LocaleInfo getTtsStatus() {
        return ttsStatus;
    }

    // per audio focus
    private final AudioManager.OnAudioFocusChangeListener audioFocusListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    Log.d(TAG, "audio focus change: " + focusChange);

                    boolean newFocusGranted;
                    if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                        Log.d(TAG, "audio focus gained");
                        newFocusGranted = true;
                    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                        // A feature is temporarily losing audio focus
                        Log.d(TAG, "audio focus loss transient");
                        newFocusGranted = false;
                    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                        // A feature is temporarily losing audio focus, it can continue using
                        // a ducking effect on its audio such as speech feedback
                        Log.d(TAG, "audio focus loss transient can duck");
                        newFocusGranted = false;
                    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                        // Long-term audio focus loss
                        Log.d(TAG, "audio focus loss");
                        newFocusGranted = false;
                    } else {
                        Log.w(TAG, "audio focus change non gestito: " + focusChange);
                        newFocusGranted = false;
                    }

                    Log.d(TAG, "imposto audio focus granted a: " + newFocusGranted);

                    audioFocusGranted.set(newFocusGranted);
                }
            };

    /**
     * Makes a transient STREAM_MUSIC request that lets other players duck. A failed or unknown
     * result only clears the flag, and with no AudioManager the flag is left as it was.
     */
    private void requestAudioFocus() {
        // effettua la richiesta audio focus per consentire la sintesi vocale
        if (!audioFocusGranted.get()) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                // AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK: abbassa il volume degli altri player
                int result = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    // use the music stream.
                    Log.d(TAG, "audio focus granted, threadId: " + Thread.currentThread().getId());
                    audioFocusGranted.set(true);
                } else if(result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                    Log.d(TAG, "audio focus failed");
                    audioFocusGranted.set(false);
                } else {
                    Log.d(TAG, "risultato per audio focus non gestito: " + result);
                    audioFocusGranted.set(false);
                }
            } else {
                Log.w(TAG, "audio manager null, impossibile acquisire audio focus");
            }
        } else {
            // audio focus già acquisito
            Log.d(TAG, "audio focus already granted");
        }
    }

    /**
     * Clears the flag whatever the system answers, but leaves it unchanged when no AudioManager is
     * available.
     */
    private void abandonAudioFocus() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            int result = audioManager.abandonAudioFocus(audioFocusListener);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.d(TAG, "audio focus abandon granted");
            } else if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                Log.d(TAG, "audio focus abandon failed");
            } else {
                Log.d(TAG, "risultato per audio focus abandon non gestito: " + result);
            }
            audioFocusGranted.set(false);
        } else {
            Log.w(TAG, "audio manager null, impossibile rilasciare audio focus");
        }
    }

    /**
     * Returns setLanguage's code unchanged so onInit can branch on it; an exception yields -99991
     * instead and shows a toast.
     */
    private int applyLocale(Locale locale) {
        // imposta il locale e ritorna il risultato
        int result;
        try {
            result = tts.setLanguage(locale);
        } catch (Exception e) {
            Log.w(TAG, "impossibile impostare locale tts: " + e.getMessage() + " locale: " + locale);
            result = -99991;
            AppUtils.showToast(context, context.getString(R.string.unable_to_set_tts_language), Toast.LENGTH_LONG);
        }
        return result;
    }

    /**
     * Acts only while the engine is speaking: stop drops the current and queued utterances, and
     * focus is released at once rather than through the delayed check in onUtteranceFinished.
     */
    public void stopSpeaking() {
        // interrompe sintesi vocale corrente
        if (tts != null) {
            if (tts.isSpeaking()) {
                Log.d(TAG, "interrompo text to speech");
                tts.stop();
                abandonAudioFocus();
            }
        }
    }

    /**
     * ttsReady is cleared before shutdown so that speak refuses work during teardown; errors from
     * stop or shutdown are logged, and the reference is dropped anyway.
     */
    private void releaseTts() {
        // rilascia vecchio text to speech
        ttsReady = false;
        if (tts != null) {
            try {
                tts.stop();
                tts.shutdown();
            } catch (Exception e) {
                Log.w(TAG, "impossibile fermare tts: " + e.getMessage());
            }
            tts = null;
        }
        Log.d(TAG, "tts finalizzato");
    }

    /**
     * releaseTts runs first, so initTts starts with no engine. The TextToSpeech constructor
     * returns at once and calls onInit later, so the progress listener at the end is attached
     * before initialization finishes.
     */
    private void initTts() {
        // inizializza text to speech
        releaseTts();

        try {
            tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    // The raw init status is stored even on failure; the code and the locale are
                    // stored only on success.
                    ttsStatus.setStatus(status);
                    if (status == TextToSpeech.SUCCESS) {
                        Log.d(TAG, "text to speech inizializzato correttamente");
                        Locale locale;
                        // From API 24 the first entry of the locale list is used; older versions
                        // read the single locale field.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            locale = context.getResources().getConfiguration().getLocales().get(0);
                        } else {
                            locale = context.getResources().getConfiguration().locale;
                        }

                        int result;
                        // Prefix test on the locale string: it_IT or en_US is applied as it is,
                        // while de_DE is replaced by Locale.UK.
                        if ((locale.toString().startsWith("it")) ||(locale.toString().startsWith("en"))) {
                            // lingua supportata
                            result = applyLocale(locale);
                        } else {
                            // lingua non supportata, uso inglese
                            Log.d(TAG, "uso locale inglese per tts in quanto non supportato");
                            locale = Locale.UK;
                            result = applyLocale(locale);
                        }
                        Log.d(TAG, "esito set locale per tts: " + result + " locale impostato: " + locale.toString());
                        // The fallback's own result replaces result, so ttsReady below and
                        // ttsStatus reflect Locale.UK with its own code.
                        if (result == TextToSpeech.LANG_NOT_SUPPORTED) {
                            // locale non supportato, uso inglese come fallback
                            Log.w(TAG, "locale non supportato: " + locale.toString() + " uso inglese come fallback");
                            locale = Locale.UK;
                            result = applyLocale(locale);
                        }
                        // Stores the code of the last applyLocale call, after any fallback.
                        ttsStatus.setCode(result);
                        ttsStatus.setLocale(locale);

                        // Missing voice data does not block readiness, because ttsReady still
                        // becomes true below; it only triggers an install prompt, and only when
                        // the vocal trainer preference is on.
                        if (result == TextToSpeech.LANG_MISSING_DATA) {
                            // Missing data - install it
                            try {
                                AppPreferences appPreferences = new AppPreferences(context);
                                appPreferences.loadVocalTrainerEnabled();
                                appPreferences.loadTtsShowStartup();
                                // controllo se necessario effettuare annunci vocali
                                if (appPreferences.isVocalTrainerEnabled()) {
                                    Log.d(TAG, "dati per tts mancanti, provo ad installarli");
                                    Intent ttsIntent;
                                    // verifico se necessario mostrare la schermata tts
                                    if (appPreferences.isTtsShowStartup()) {
                                        ttsIntent = new Intent(context, TTSPreferenceActivity.class);
                                        ttsIntent.putExtra("StartedFromService", 1);
                                        ttsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // per startActivity() dal service
                                        context.startActivity(ttsIntent);
                                    } else {
                                        // no TTS dialog setup
                                        ttsIntent = new Intent();
                                        ttsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // per startActivity() dal service
                                        ttsIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                                        context.startActivity(ttsIntent);
                                    }
                                } else {
                                    Log.d(TAG, "non necessario mostrare schermata tts");
                                }
                            } catch (Exception e) {
                                // A failure while loading preferences or launching the activity is
                                // only logged; the rest of onInit still runs and sets ttsReady.
                                Log.w(TAG, "eccezione avvio intent per installazione dati tts: " + e.getMessage());
                            }
                        }

                        // Only LANG_NOT_SUPPORTED, which at this point means even the Locale.UK
                        // attempt failed, keeps the engine unusable; every other code, including
                        // LANG_MISSING_DATA, marks it ready.
                        if (result == TextToSpeech.LANG_NOT_SUPPORTED) {
                            // locale non supportato
                            ttsReady = false;
                            Log.w(TAG, "locale non supportato dal text to speech: " + locale.toString() + " e fallback non disponibile");
                        } else {
                            ttsReady = true;
                        }
                    } else {
                        Log.w(TAG, "errore impostazione locale per text to speech");
                        ttsReady = false;
                    }
                }
            });
        } catch (Exception e) {
            Log.w(TAG, "impossibile inizializzare tts: " + e.getMessage());
            // A failed constructor leaves no engine, so isReady stays false and speak only logs.
            tts = null;
            ttsReady = false;
        }
        if (tts == null) {
            // tts non è stato inizializzato correttamente
            Log.d(TAG, "impossibile creare istanza tts");
        } else {
            // onDone and onError both end in onUtteranceFinished, so a failed utterance releases
            // focus the same way as one that completes.
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                    Log.d(TAG, "inizio riproduzione testo, id: " + utteranceId + " threadId: " + Thread.currentThread().getId());
                }

                @Override
                public void onDone(String utteranceId) {
                    Log.d(TAG, "riproduzione testo completata, id: " + utteranceId + " threadId: " + Thread.currentThread().getId());
                    onUtteranceFinished(utteranceId);
                }

                @Override
                public void onError(String utteranceId) {
                    Log.w(TAG, "errore riproduzione testo, id: " + utteranceId + " threadId: " + Thread.currentThread().getId());
                    onUtteranceFinished(utteranceId);
                }
            });
            Log.d(TAG, "tts inizializzato");
        }
    }

    private void onUtteranceFinished(String utteranceId) {
        // callback per fine riproduzione testo

        // controllo se è l'ultima riproduzione di testo e in tal caso rilascio l'audio focus
        // dopo 500ms, se nel frattempo non è partita una nuova riproduzione
        boolean isFinished = true;
        try {
            // The most recently issued id; if an earlier id finishes, more speech is still queued.
            // Example: with ids 1 to 3 queued and the counter at 4, finishing 2 keeps focus, and
            // finishing 3 schedules the release.
            long lastCounterValue = utteranceCounter.get() - 1;
            long currentUtteranceId = Long.parseLong(utteranceId);
            if (currentUtteranceId == lastCounterValue) {
                Log.d(TAG, "nessun altra riproduzione di testo in corso, threadId: " + Thread.currentThread().getId());
            } else {
                isFinished = false;
            }
        } catch (Exception e) {
            // A non-numeric id leaves isFinished true, so the release is still scheduled.
            Log.w(TAG, "eccezione controllo fine riproduzione testo: " + e.getMessage());
        }

        if ((handler != null) && (isFinished)) {
            // rilascio audio focus con posticipo
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if ((tts != null) && (!tts.isSpeaking())) {
                        Log.d(TAG, "riproduzione completata, threadId: " + Thread.currentThread().getId());
                        abandonAudioFocus();
                    } else {
                        Log.d(TAG, "nuova riproduzione avviata durante l'esecuzione dell'handler");
                    }
                }
            }, 500);
        } else {
            Log.d(TAG, "non avvio handler per check fine riproduzione testo, is finished: " + isFinished);
            if (handler == null) {
                audioFocusGranted.set(false);
            }
        }
    }

    public void playSilence(long durationInMs) {
        // for play silence
        if ((tts == null) || (!ttsReady)) {
            Log.w(TAG, "impossibile riprodurre silenzio, textToSpeech: " + tts + " isInitialized? " + ttsReady);
        } else {
            // Silence takes its id from the same counter as speech, so onUtteranceFinished also
            // treats it as the latest utterance.
            String id = String.valueOf(utteranceCounter.getAndIncrement());
            Log.d(TAG, "sintetizzo silenzio, durata (ms): " + durationInMs + " utteranceId: " + id);
            requestAudioFocus();
            // QUEUE_ADD places the silence after any pending speech; before API 21 the id travels
            // in the params map, so the progress listener still receives it. lastSpeechTime is not
            // changed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                tts.playSilentUtterance(durationInMs, TextToSpeech.QUEUE_ADD, id);
            } else {
                HashMap<String, String> params = new HashMap<>();
                params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, id);
                tts.playSilence(durationInMs, TextToSpeech.QUEUE_ADD, params);
            }
        }
    }

    /**
     * The same test speak and playSilence use; false before onInit succeeds or after
     * initialization fails.
     */
    public boolean isReady() {
        // ritorna true se text to speech è in stato ready per essere utilizzato
        return ((tts != null) && (ttsReady));
    }

    public void speak(String speech) {
        // esegue l'annuncio vocale
        if (TextUtils.isEmpty(speech)) {
            Log.w(TAG, "impossibile sintetizzare testo vuoto");
            return;
        }
        if ((tts == null) || (!ttsReady)) {
            // tts non inizializzato
            Log.w(TAG, "impossibile riprodurre testo, textToSpeech: " + tts + " isInitialized? " + ttsReady);
        } else {
            // tts inizializzato
            String id = String.valueOf(utteranceCounter.getAndIncrement());
            Log.d(TAG, "sintetizzo testo: " + speech);

            // The focus result is not checked, so the text is queued even when focus was refused.
            requestAudioFocus();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                //Speaks an utterance with a specified queuing strategy and a utterance ID.
                tts.speak(speech, TextToSpeech.QUEUE_ADD, null, id);
            } else {
                //Speaks the string using the specified queuing strategy and speech parameters
                HashMap<String, String> params = new HashMap<>();
                params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, id);
                tts.speak(speech, TextToSpeech.QUEUE_ADD, params);
            }

            // non tengo conto delle riproduzioni di testo relative al termine della pausa
            if ((!speech.equals(context.getString(R.string.vocal_announce_activity_paused))) && (!speech.equals(context.getString(R.string.vocal_announce_activity_resumed)))) {
                // rilevo il tempo iniziale della riproduzione del testo
                lastSpeechTime = SystemClock.elapsedRealtime();
            }
        }
    }
}
