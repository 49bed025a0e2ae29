/*
 * Records the result of setting up text-to-speech for one locale (the engine status, the locale
 * and the language check code) and turns them into the isAvailable and isVoiceDataMissing flags. A
 * new or reset instance reports unavailable.
 */
package it.brivira.rungpstracker.model2;

import android.speech.tts.TextToSpeech;

import java.util.Locale;

public class LocaleInfo {

    private static final String TAG = "it.brivira.rungpstracker.b.a.k";

    private Locale locale;
    private int code;
    private int status;

    public LocaleInfo() {
        reset();
    }

    public String getLocaleName() {
        if(locale != null) return locale.getDisplayName();
        else return null;
    }

    public boolean isAvailable() {
        return (status == TextToSpeech.SUCCESS && locale != null && code != TextToSpeech.LANG_NOT_SUPPORTED);
    }

    public boolean isVoiceDataMissing() {
        // LANG_MISSING_DATA still passes isAvailable, which rejects only LANG_NOT_SUPPORTED, so
        // this flag picks out that case.
        return (isAvailable() && code == TextToSpeech.LANG_MISSING_DATA);
    }

    public void setLocale(Locale value) {
        locale = value;
    }

    public void setCode(int value) {
        code = value;
    }

    public void setStatus(int value) {
        status = value;
    }

    public void reset() {
        status = TextToSpeech.ERROR;
        locale = null;
        code = TextToSpeech.LANG_NOT_SUPPORTED;
    }
}
