/*
 * Finishes setting up a text-to-speech wrapper once the engine reports its init result. It selects
 * the device locale when the engine supports it, otherwise US English. The outcome goes into the
 * wrapper's ttsReady flag, and shouldWait is cleared at the end of the method.
 */
package org.mivinia.multitimer;

import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.Locale;

import app.debug.ErrorLog;
import app.debug.TimerLog;

public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final AlarmSoundManager.TtsWrapper wrapper;

    public TtsInitListener(AlarmSoundManager.TtsWrapper tts) {
        wrapper = tts;
    }

    @Override
    public final void onInit(int status) {
        if (status== TextToSpeech.SUCCESS) {
            Locale locale = wrapper.manager.context.getResources().getConfiguration().locale;

            try {
                // Non-negative results mean the language, possibly with country or variant, is
                // available. Negative ones mean missing data or no support, so US English is used
                // instead.
                if (wrapper.textToSpeech.isLanguageAvailable(locale)>=0) {
                    wrapper.textToSpeech.setLanguage(locale);

                } else {
                    String lang = locale.getDisplayName();

                    if (TimerLog.isEnabled()) {
                        TimerLog.log("main", "AlarmSoundManager:TTSWrapper current language is not supported: " + lang);
                    }

                    wrapper.textToSpeech.setLanguage(Locale.US);
                }

            } catch (IllegalArgumentException iae) {
                iae.printStackTrace();
                final String lang = locale.getDisplayName();
                final String err = iae.getMessage();

                if (TimerLog.isEnabled()) {
                    TimerLog.log("main", "TTSWrapper: setLangurage threw IllegalArgumentException : " + lang + ", " + err);
                }

                // fall back to US English
                try {
                    if (!locale.equals(Locale.US)) {
                        wrapper.textToSpeech.setLanguage(Locale.US);
                    }
                } catch (Exception e) {
                    Log.e("AlarmSoundManager", "TTSWrapper: setLanguage ", e);
                    ErrorLog.writeLine("TTSWrapper: setLanguage " + locale.getDisplayName() + ", " + Log.getStackTraceString(e));

                    wrapper.ttsReady = false;
                    return;
                }

            } catch (Exception eex) {
                Log.e("AlarmSoundManager", "TTSWrapper: setLanguage ", eex);
                ErrorLog.writeLine("TTSWrapper: setLanguage " + locale.getDisplayName() + ", " + Log.getStackTraceString(eex));

                wrapper.ttsReady = false;
                return;
            }

            wrapper.ttsReady = true;

        } else {
            Log.e("AlarmSoundManager", "TTSWrapper: init failed");

            if (TimerLog.isEnabled()) {
                TimerLog.log("main", "AlarmSoundManager:TTSWrapper init failed");
            }

            wrapper.ttsReady = false;
        }

        wrapper.shouldWait = false;
    }
}
