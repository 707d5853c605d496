package app.debug;

import android.content.Context;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;

import java.util.HashMap;
import java.util.Locale;

import org.mivinia.multitimer.MultiTimerApplication;

public final class SpeechAnnouncer implements Runnable {
    public TextToSpeech tts = null;
    public Context context = null;    // Set by the constructor
    /**
     * Holds IDLE, INITIALIZING or ACTIVE. The result codes reuse the same numbers (OK equals
     * IDLE), so never compare state with a result code.
     */
    public int state    = IDLE;       // Modified by initEngine(), onInit(), cancelIfStalled() and shutdown()
    public String text  = null;         // Set by speak()
    public long duration = 0;           // Set by speak()
    public int stream   = DEFAULT_STREAM; // Set by speak()
    public boolean mute    = false; // Reset by speak()
    public ResultCallback callback = null;  // Set by initEngine() and requestState(); cleared by notifyResult()
    public boolean parked  = false; // Set by speak(); cleared by run() after one complete announcement
    public boolean aborted = false; // Set by immobilize(); cleared by run()
    public boolean running = false; // Set by speak(); cleared by run() and shutdown()
    
    private static final int STREAM_ALARM        = AudioManager.STREAM_ALARM;
    private static final int DEFAULT_STREAM = STREAM_ALARM;
    
    static public final int IDLE             = 1;
    static public final int INITIALIZING     = 2;
    static public final int ACTIVE           = 3;
    
    static public final int INIT_FAILED      = -1;
    static public final int INIT_TIMEOUT     = -2;
    static public final int OK               = 1;
    static public final int BUSY             = 2;
    
    static public interface ResultCallback {
        /**
         * Called on a separate thread with the result of the initialization.
         */
        public abstract void onResult(int result);
    }
    
    public SpeechAnnouncer(MultiTimerApplication context) {
        this.context = context;
    }

    /**
     * Starts TextToSpeech initialization if the engine is idle.
     */
    public synchronized void initEngine(ResultCallback callback) {
        synchronized (this) {
            if (state != IDLE)
                return;
            state = INITIALIZING;
            this.callback = callback;
        }

        tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // Late callbacks are ignored once the state has left INITIALIZING, for example
                // after a timeout or shutdown.
                if (tts == null || state != INITIALIZING)
                    return;

                if (status == TextToSpeech.SUCCESS) {
                    Locale locale = context.getResources().getConfiguration().locale;

                    try {
                        // A negative availability code means the locale cannot be used, so US
                        // English is the fallback.
                        if (tts.isLanguageAvailable(locale) >= 0)
                            tts.setLanguage(locale);
                        else
                            tts.setLanguage(Locale.US);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        try {
                            if (locale != null && !locale.equals(Locale.US))
                                tts.setLanguage(Locale.US);
                        } catch (IllegalArgumentException ee) {
                            ee.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    
                    notifyResult(OK);
                    state = ACTIVE;
                } else {
                    // The failed engine is shut down and the state is IDLE before the result goes
                    // out, so a callback that retries with initEngine is not ignored.
                    shutdown();
                    notifyResult(INIT_FAILED);
                }
            }
        });

        cancelIfStalled();
    }

    /**
     * If TTS initialization has not finished within 30 seconds, report a timeout and reset the state.
     */
    public synchronized void cancelIfStalled() {
        if (state != INITIALIZING)
            return;

        // Watchdog thread. awaitInit returns early when notifyResult wakes it, and INIT_TIMEOUT is
        // reported only if the state is still INITIALIZING.
        new Thread(new Runnable() {
            @Override
            public void run() {
                awaitInit();
                if (state == INITIALIZING) {
                    shutdown();
                    notifyResult(INIT_TIMEOUT);
                }
            }
        }).start();
    }

    /**
     * Stops any announcement, shuts the engine down and returns to the idle state.
     */
    public synchronized void shutdown() {
        running = false;
        if (tts == null)
            return;

        // TTS exceptions are swallowed so the state always ends up IDLE.
        immobilize(true);
        
        try {
            tts.shutdown();
        } catch (Exception e) { // Catch any exception from TTS and continue
            e.printStackTrace();
        }

        state = IDLE;
    }

    /**
     * Requests announcement. The text is spoken once on a new thread, for at most five minutes.
     */
    public synchronized void speak(String text, int mtStreamType) {
        if (state == IDLE) {
            return;
        }

        // Waits for the previous announcement thread to clear its flags before a new one starts,
        // so only one thread drives the engine.
        if (running)
            immobilize(true);

        running = true;
        stream = mtStreamType;
        mute = false;
        parked = true;
        // Five minutes, or 300,000 ms, is the upper bound for one announcement, counting any wait
        // for initialization.
        duration = 5L * 60L * 1000L;
        this.text = text;
        new Thread(this).start();
    }

    /**
     * Halts the ongoing announcement, if any, and optionally waits up to 30 seconds for it to end.
     */
    public synchronized void immobilize(boolean waitForEnd) {
        // The aborted check stops a second abort while one is already pending.
        if (state != ACTIVE || !running || aborted)
            return;

        try {
            if (tts.isSpeaking())
                tts.stop();
        } catch (Exception e) { // Catch any exception from TTS and continue
            e.printStackTrace();
        }

        aborted = true;
        notifyAll();

        if (waitForEnd) {
            long start = System.currentTimeMillis();
            long now = start;
            // wait(10) releases the monitor so run() can enter, clear aborted and notify. Give up
            // after 30 s.
            while (aborted && now - start < 30L * 1000L) {
                try {
                    wait(10);
                } catch (InterruptedException ie) {}
                now = System.currentTimeMillis();
            }
        }
    }

    public void notifyResult(final int result) {
        // The callback is captured before being cleared, so the thread still delivers this result.
        final ResultCallback cb = callback;
        // Wake up waiters and deliver the result on a separate thread.
        Thread callbackThread = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (SpeechAnnouncer.this) {
                    // Wakes awaitInit, so the watchdog stops waiting once a result exists.
                    SpeechAnnouncer.this.notifyAll();
                }
                if (cb != null)
                    cb.onResult(result);
            }
        });
        callbackThread.start();
        callback = null;
    }

    /**
     * Passively queries SpeechAnnouncer's initialization state.
     *
     * @param callback is called if SpeechAnnouncer is already initialized, or kept to receive the
     *                 result if initialization is in progress.
     *
     * @return SpeechAnnouncer's current initialization state.
     */
    public synchronized int requestState(ResultCallback callback) {
        // With a callback, ACTIVE reports BUSY through notifyResult, and INITIALIZING keeps the
        // callback for the pending result. IDLE stores nothing.
        if (callback != null) {
            if (state == ACTIVE) {
                this.callback = callback;
                notifyResult(BUSY);
            } else if (state == INITIALIZING) {
                this.callback = callback;
            }
        }
        return state;
    }

    /**
     * Waits up to 30 seconds while initialization is in progress.
     */
    public synchronized void awaitInit() {
        long timeout = 30L * 1000L;
        long start = System.currentTimeMillis();
        long now = start;
        // Re-checks the state after every wake-up, because notifyAll also fires for unrelated
        // events.
        while (state == INITIALIZING && now-start < timeout) {
            try {
                wait(timeout);
            } catch (InterruptedException ie) {}
            now = System.currentTimeMillis();
        }
    }

    @Override
    public void run() {
        HashMap<String, String> args = new HashMap<String, String>(3);
        args.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(stream));
        if (mute) {
            args.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, String.valueOf(0));
        }

        synchronized (this) {
            // Wait while the engine is still initializing
            long start = System.currentTimeMillis();
            long now = System.currentTimeMillis();
            long remain;
            // Polls every 10 ms instead of blocking so that abort or the duration limit ends the
            // wait.
            while (true) {
                remain = duration - (now - start);
                if (state != INITIALIZING || aborted || remain <= 0)
                    break;
                try {
                    wait(10);
                } catch (InterruptedException ie) {
                }
                now = System.currentTimeMillis();
            }

            try {
                while (!aborted && state == ACTIVE && remain > 0) {
                    if (!tts.isSpeaking()) {
                        // QUEUE_FLUSH replaces any queued speech with this text.
                        tts.speak(text, TextToSpeech.QUEUE_FLUSH, args);
                    }

                    try {
                        wait(10);
                    } catch (InterruptedException ie) {
                    }
                    if (tts == null)
                        return;
                    // parked allows exactly one full announcement. The loop ends as soon as speech
                    // stops.
                    if (!tts.isSpeaking() && parked) {
                        parked = false;
                        break;
                    }
                    now = System.currentTimeMillis();
                    remain = duration - (now - start);
                }
            } catch (Exception e1) { // Catch any exception from TTS and continue
                e1.printStackTrace();
            }
        }

        // Clearing both flags and notifying releases immobilize(true) and lets speak() start the
        // next run.
        synchronized (this) {
            running = false;
            aborted = false;
            notifyAll();
        }
    }
}
