/*
 * Plays alarm sounds, either a looping media player or repeated text-to-speech, and gives each one
 * a worker thread that waits out the alarm length, tears the sound down and reports to an
 * AlarmEndListener. Active sounds are tracked by id in the mediaPlayers and ttsWrappers maps plus
 * ordered id lists, each pair guarded by synchronizing on its map. Worker threads remove their own
 * entries when they finish. A shared VibrationManager runs one pulsing thread while any id wants
 * vibration. Muting is global: the flag is stored on the manager, applied to existing sounds and
 * picked up by sounds started later.
 */
package org.mivinia.multitimer;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import app.debug.ErrorLog;
import app.debug.TimerLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public final class AlarmSoundManager {

    /**
     * Fetched once in the constructor and used by setVolume, saveCurrentVolumes and the
     * ringer-mode checks inside both wrappers.
     */
    public AudioManager audioManager = null;
    public VibrationManager vibrationManager = null;
    public Context context = null;

    /**
     * -1 means nothing is saved. saveCurrentVolumes fills both only while both are -1, so the
     * first pair it records is kept across later calls.
     */
    public int savedAlarmVolume = -1;
    public int savedMusicVolume = -1;

    /**
     * Keyed by sound id. Although the map is concurrent, the code still synchronizes on it so that
     * the map and mediaPlayerIds change together.
     */
    public final ConcurrentHashMap<String, MediaPlayerWrapper> mediaPlayers = new ConcurrentHashMap<>();
    /**
     * A plain HashMap; its lock also guards ttsIds, so take it around any read or write of either.
     */
    public final HashMap<String, TtsWrapper> ttsWrappers = new HashMap<>();
    /**
     * playTts inserts new ids at index 0 of ttsIds, so the last element of that list is the oldest
     * sound.
     */
    public final ArrayList<String> mediaPlayerIds = new ArrayList<>();
    public final ArrayList<String> ttsIds = new ArrayList<>();
    /**
     * Read by MediaPlayerWrapper.playSound and TtsWrapper.start, so sounds started after setMuted
     * still honour it.
     */
    public boolean muted = false;

    public String currentId = null;
    /**
     * Set after a focus request returns without throwing. releaseAudioFocus returns early while it
     * is false, so focus is only abandoned after a request.
     */
    public boolean focusHeld = false;

    public AlarmSoundManager(Context context) {

        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The VibrationManager constructor assigns the same context back to this.context.
        vibrationManager = new VibrationManager(this.context);

    }

    /**
     * Counts the id lists rather than the maps, each under its own map's lock. The two locks are
     * taken one after the other, so the total is not a single snapshot.
     */
    public final int activeSoundCount() {
        int cnt = 0;
        synchronized (mediaPlayers) {
            cnt += mediaPlayerIds.size();
        }
        synchronized (ttsWrappers) {
            cnt += ttsIds.size();
        }
        return cnt;
    }

    /**
     * Looks in the media player map first, then in the TTS map, each under its own lock. It
     * returns false only if neither map has the id.
     */
    public final boolean hasSound(String id) {
        synchronized (mediaPlayers) {
            if (mediaPlayers.get(id) != null) {
                return true;
            }
        }

        synchronized (ttsWrappers) {
            if (ttsWrappers.get(id) != null) {
                return true;
            }
            return false;
        }
    }

    /**
     * True only when a TTS wrapper on this stream has zeroed the stream and holds a positive
     * volume to restore. For example, a wrapper on STREAM_ALARM that was muted after saving volume
     * 5 gives true; after unmuting, savedVolume is -1 and the result is false.
     */
    public final boolean isStreamInUse(int stream) {
        synchronized (ttsWrappers) {
            if (ttsWrappers.size() > 0) {
                for (TtsWrapper tw : ttsWrappers.values()) {
                    if (tw.streamType == stream && tw.muted && (tw.savedVolume > 0)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Only the first call records anything. If reading a volume throws, both fields go back to -1
     * so a later call tries again.
     */
    public final void saveCurrentVolumes() {

        AudioManager audioManager = (AudioManager) this.audioManager;
        if ((savedAlarmVolume == -1) && (savedMusicVolume == -1)) {
            try {
                savedAlarmVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
                savedMusicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            } catch (Exception e) {
                Log.e("AlarmSoundManager", "AlarmSoundManager:keepCurrentVolume()", e);
                savedAlarmVolume = -1;
                savedMusicVolume = -1;
            }
        }
    }

    /**
     * The flag is stored first so players started later pick it up in playSound and TTS wrappers
     * in start. TTS is muted by zeroing the whole stream; media players by setting their own
     * volume to 0 or 1.
     */
    public final void setMuted(boolean mute) {

        this.muted = mute;

        // TtsWrapper.setMuted returns early when the wrapper is already muted, so a second mute
        // does not overwrite its saved volume with 0.
        synchronized (ttsWrappers) {
            if (ttsWrappers.size() > 0) {
                for (TtsWrapper tw : ttsWrappers.values()) {
                    tw.setMuted(mute);
                }
            }
        }

        synchronized (mediaPlayers) {
            float vol;
            // MediaPlayer.setVolume takes scalars from 0.0 to 1.0 relative to the stream volume,
            // so the stream's own volume is left alone here.
            if (muted) {
                vol = 0;
            } else {
                vol = 1;
            }
            if (mediaPlayers.size() > 0) {

                for (MediaPlayerWrapper mpw : mediaPlayers.values()) {
                    MediaPlayer mp = mpw.mediaPlayer;
                    if (mp != null) {
                        try {
                            mp.setVolume(vol, vol);
                        } catch (Exception e) {
                            Log.e("AlarmSoundManager", "AlarmSoundManager:mute()", e);
                            ErrorLog.writeLine("MediaPlayerWrapper:mute() " + Log.getStackTraceString(e));
                        }
                    }
                }
            }
        }
    }

    /**
     * If a wrapper already exists for the id, only its finished callback is replaced and speech is
     * not restarted. length is in milliseconds, or -4000 to speak the text once.
     */
    public final void playTts(final String id, final long alarmId, final String text, int streamType, long length, boolean vibrate, boolean overrideDnD, AlarmEndListener finishedCallback) {

        if (TimerLog.isEnabled()) {
            TimerLog.log("main", "AlarmSoundManager:playTTS() id=" + id + " length=" + length);
        }

        currentId = id;

        synchronized (ttsWrappers) {
            TtsWrapper wrapper = ttsWrappers.get(id);

            if (wrapper == null) {
                // Only one TTS wrapper is kept: stop and shut down the oldest one first
                if (1 <= ttsWrappers.size()) {
                    // stop(true, false) blocks for up to 10 s until the old worker clears running.
                    // The worker does that before it takes the ttsWrappers lock, so holding that
                    // lock here does not stall the wait.
                    wrapper = ttsWrappers.remove(ttsIds.remove(ttsIds.size() - 1));
                    wrapper.stop(true, false);
                    wrapper.shutdownTts();
                }
                wrapper = new TtsWrapper(id, alarmId, text, streamType, length, vibrate, finishedCallback);
                // The wrapper is registered before start so that the worker's removal at the end
                // of run finds this entry.
                ttsWrappers.put(id, wrapper);
                ttsIds.add(0, id);
                wrapper.start(overrideDnD);
            } else {
                wrapper.setFinishedCallback(finishedCallback);
            }
        }
    }

    /**
     * Manages one text-to-speech session. start launches run on its own thread. run waits while
     * shouldWait is true, speaks only once ttsReady is true, and repeats the text until the length
     * runs out or stop is called. The wrapper passes itself to a TtsInitListener when it creates
     * the engine.
     */
    public final class TtsWrapper implements Runnable {
        public final AlarmSoundManager manager = AlarmSoundManager.this;

        /**
         * True from start until run finishes. It keeps start from launching a second thread and
         * makes stop return early when no thread is active.
         */
        public boolean running;
        public boolean stopRequested;
        /**
         * Forwarded to the finished callback. It holds the flag from the most recent stop call.
         */
        public boolean stoppedManually;

        public TextToSpeech textToSpeech = null;
        public String ttsId = null;

        public int streamType = 0;
        public long alarmId = -1;
        public AlarmEndListener finishedCallback = null;
        public long durationMillis = 0;
        public boolean shouldVibrate = false;
        public String text = null;

        /**
         * The stream volume captured when muting, or -1 when there is nothing to restore.
         * setVolume overwrites it so a requested volume takes effect on unmute.
         */
        public int savedVolume = -1;
        public boolean shouldWait;
        public boolean muted;
        public boolean ttsReady = false;
        public boolean useDefaultLength = false;
        /**
         * When true, run passes volume 0 to speak. The text then plays silently while the timing
         * and callback still proceed as usual.
         */
        public boolean silentMode;

        public TtsWrapper(final String id, final long alarmId, final String text, final int streamType, final long length, final boolean v, AlarmEndListener finishedCallback) {

            this.running = false;
            this.stopRequested = false;
            this.stoppedManually = false;
            this.muted = false;
            this.silentMode = false;
            this.shouldWait = true;

            // Engine initialisation is asynchronous, so ttsReady may still be false when run
            // begins.
            textToSpeech = new TextToSpeech(context, new TtsInitListener(this));

            this.ttsId = id;
            this.alarmId = alarmId;
            this.shouldVibrate = v;

            this.text = text;
            this.streamType = streamType;
            // -4000 means: speak until the text is complete, at most five minutes
            if (length == -4000L) {
                this.useDefaultLength = true;
                // 5 * 60 * 1000 = 300000 ms, the upper limit on a single reading of the text.
                this.durationMillis = 5 * 60 * 1000;
            } else {
                // Any other value is used as milliseconds. Zero or a negative value makes workTime
                // non-positive at once, so run skips both loops, tears down and fires the
                // callback.
                this.durationMillis = length;
            }
            this.finishedCallback = finishedCallback;
        }

        /**
         * Muting zeroes the whole stream, which silences anything else on it too. Unmuting
         * restores only when savedVolume > 0, so a stream that was already at 0 stays there. For
         * example, at volume 7, mute stores 7 and sets 0; unmute sets 7 and savedVolume becomes
         * -1.
         */
        public final void setMuted(boolean mute) {
            try {
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                int stream = streamType;
                if (mute) {
                    if (muted) {
                        return;
                    }
                    this.muted = true;
                    this.savedVolume = audioManager.getStreamVolume(stream);
                    audioManager.setStreamVolume(stream, 0, 0);
                } else {
                    if (savedVolume > 0) {
                        audioManager.setStreamVolume(stream, savedVolume, 0);
                        this.savedVolume = -1;
                    }
                    this.muted = false;
                }
            } catch (Exception e) {
                Log.e("AlarmSoundManager", "TTSWrapper:mute()", e);
                android.support.v4.media.StringHelpers.logError(e, new StringBuilder("TTSWrapper:mute() "));
            }
        }

        /**
         * Synchronized and guarded by running, so repeated calls start only one thread. The silent
         * check, muting and vibration all happen before the thread exists.
         */
        public final synchronized void start(boolean overrideDnD) {

            if (this.running) {
                return;
            }

            running = true;
            if (((audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) || (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)) && (!overrideDnD)) {
                this.silentMode = true;
            }
            if (AlarmSoundManager.this.muted) {
                setMuted(true);
            }
            if (shouldVibrate) {
                vibrationManager.startVibration(ttsId);
            }
            // run synchronizes on this wrapper as well, so it proceeds only after start returns
            // the monitor.
            new Thread(this).start();
        }

        public final synchronized void setFinishedCallback(AlarmEndListener finishedCallback) {
            this.finishedCallback = finishedCallback;
        }

        /**
         * Used by run's teardown and by playTts when it evicts the oldest wrapper. textToSpeech is
         * not nulled, so a second call shuts the engine down again.
         */
        public final synchronized void shutdownTts() {
            if (textToSpeech != null) {
                try {
                    textToSpeech.shutdown();
                } catch (Exception e) {
                    Log.e("AlarmSoundManager", "TTSWrapper:shutdown()", e);
                    ErrorLog.writeLine("TTSWrapper:shutdown() " + Log.getStackTraceString(e));
                }
                ttsReady = false;
            }
        }

        /**
         * Synchronized, so it can only get in while run is inside wait(), which releases the
         * monitor. Setting stopRequested and notifying wakes either of run's loops. With
         * waitForComplete it polls with wait(10), which also releases the monitor, so run can
         * finish its teardown.
         */
        public final synchronized void stop(boolean waitForComplete, boolean manually) {
            if (!this.running) {
                return;
            }
            if (TimerLog.isEnabled()) {
                TimerLog.log("main", "AlarmSoundManager:TTSWrapper:stop() id=" + ttsId);
            }

            // Each call overwrites the flag, so a later non-manual stop turns a manual flag back
            // to false.
            stoppedManually = manually;
            // run stops the vibration again at teardown. stopVibration ignores ids it does not
            // hold, so the second call is harmless.
            vibrationManager.stopVibration(ttsId);
            try {
                if (textToSpeech.isSpeaking()) {
                    textToSpeech.stop();
                }
            } catch (Exception e) {
            }
            // Set even if the engine call above threw, so the worker still ends.
            stopRequested = true;
            notifyAll();

            if (waitForComplete) {
                final long timeoutMillis = 10000;
                long startTime = System.currentTimeMillis();
                long nowTime = System.currentTimeMillis();
                // Ends when run resets running and stopRequested, or after 10000 ms, whichever
                // comes first.
                while (running && stopRequested && ((nowTime - startTime) < timeoutMillis)) {
                    try {
                        wait(10);
                    } catch (InterruptedException e) {
                    }
                    nowTime = System.currentTimeMillis();
                }
            }
        }

        @Override
        public final void run() {

            if (TimerLog.isEnabled()) {
                TimerLog.log("main", "AlarmSoundManager:TTSWrapper:run() started. id=" + ttsId);
            }
            synchronized (this) {

                // Options for the HashMap form of speak. The stream type is passed as a decimal
                // string.
                HashMap<String, String> ttsOption = new HashMap<String, String>(3);
                ttsOption.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(streamType));
                if (silentMode) {
                    ttsOption.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, String.valueOf(0));
                }

                // The start time is taken once, so both the wait for the engine and the speaking
                // count against durationMillis. For example, with 60000 ms and an engine ready
                // after 2000 ms, about 58000 ms remain for speaking.
                long startTimeMillis = System.currentTimeMillis();
                long nowTimeMillis = System.currentTimeMillis();
                long workTime = durationMillis - (nowTimeMillis - startTimeMillis);
                // Polls every 10 ms until shouldWait clears, stop is requested or the time runs
                // out.
                while (shouldWait && (!stopRequested && (workTime > 0))) {
                    try {
                        wait(10);
                    } catch (InterruptedException e) {
                    }
                    nowTimeMillis = System.currentTimeMillis();
                    workTime = durationMillis - (nowTimeMillis - startTimeMillis);
                }

                try {
                    boolean isFirst = true;
                    // If ttsReady is still false here, nothing is spoken and teardown follows at
                    // once.
                    while (!stopRequested && ttsReady && (workTime > 0)) {

                        // Speak on the first pass and again whenever the engine has gone quiet
                        if (isFirst || (!textToSpeech.isSpeaking())) {
                            // QUEUE_FLUSH drops anything still queued, so each repeat starts the
                            // text from the beginning.
                            textToSpeech.speak(text, textToSpeech.QUEUE_FLUSH, ttsOption);
                            isFirst = false;
                        }
                        try {
                            // wait() releases the monitor, which lets stop set stopRequested and
                            // notify during speech.
                            wait(100);
                        } catch (InterruptedException e) {
                        }

                        // When speaking only until the text is complete, leave the loop once speech has ended
                        if (!textToSpeech.isSpeaking()) {
                            // With the default length, the loop ends after one full reading. With
                            // a fixed length, the text repeats until workTime reaches 0.
                            if (useDefaultLength) {
                                useDefaultLength = false;
                                break;
                            }
                        }

                        nowTimeMillis = System.currentTimeMillis();
                        workTime = durationMillis - (nowTimeMillis - startTimeMillis);
                    }

                    if ((textToSpeech.isSpeaking())) {
                        textToSpeech.stop();
                    }
                    shutdownTts();

                    vibrationManager.stopVibration(ttsId);
                    // Restores the stream volume if this wrapper muted it. When not muted,
                    // savedVolume is -1 and nothing changes.
                    setMuted(false);
                } catch (Exception e) {
                    Log.e("AlarmSoundManager", "TTSWrapper:run()", e);
                    ErrorLog.writeLine("TTSWrapper:run() " + Log.getStackTraceString(e));
                }

                // Clearing these and notifying ends the wait loop in stop.
                this.running = false;
                this.ttsReady = false;
                this.stopRequested = false;
                notifyAll();
            }

            // Taken after the wrapper's monitor is released, so this thread never holds the
            // wrapper lock and the map lock together.
            synchronized (ttsWrappers) {
                ttsWrappers.remove(ttsId);
                ttsIds.remove(ttsId);
            }

            // Runs on the worker thread after removal. stoppedManually is the value from the last
            // stop call, or false if none was made.
            if (finishedCallback != null) {
                finishedCallback.onAlarmEnd(AlarmSoundManager.this, alarmId, stoppedManually);
            }

            if (TimerLog.isEnabled()) {
                TimerLog.log("main", "AlarmSoundManager:TTSWrapper:run() ended. id=" + ttsId);
            }
        }
    }

    /**
     * Requests transient focus: through an AudioFocusRequest with media and music attributes on
     * API 26 and later, and through the stream-based call with no listener below that. focusHeld
     * is set whenever the call returns without throwing, whatever result the request gives. A
     * waitMill of 1 or less returns at once; anything larger blocks the calling thread for that
     * long.
     */
    public final void requestAudioFocus(long waitMill) {
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (android.os.Build.VERSION.SDK_INT >= 26) {
                audioManager.requestAudioFocus((new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT))
                        .setAudioAttributes((new AudioAttributes.Builder())
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build())
                        .build());
            } else if (android.os.Build.VERSION.SDK_INT >= 21) {
                audioManager.requestAudioFocus(
                        null,
                        AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
                );
            } else {
                audioManager.requestAudioFocus(
                        null,
                        AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
                );
            }
            focusHeld = true;
            if (waitMill > 1) {
                Thread.sleep(waitMill);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Clears focusHeld only when the abandon call returns without throwing.
     */
    public final void releaseAudioFocus() {
        if (! focusHeld) return;
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.abandonAudioFocus(null);
            focusHeld = false;
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * If a muted TTS wrapper uses this stream, the volume is stored as its savedVolume and the
     * stream stays silent until unmute applies it. For example, with the stream muted,
     * setVolume(stream, 6, false) sets savedVolume to 6, and unmuting sets the stream to 6. The
     * final 0 flag shows no UI on the change.
     */
    public final void setVolume(int streamType, int vol, boolean keepCurVolume) {

        if (TimerLog.isEnabled()) {
            TimerLog.log("main", "AlarmSoundManager:setVolume() - vol=" + vol + " streamType=" + streamType + " keepCurVolume=" + keepCurVolume + " overrideCurVolume=" + false);
        }

        if (keepCurVolume) {
            saveCurrentVolumes();
        }

        // Only the first matching wrapper receives the value before the method returns.
        if (ttsWrappers.size() > 0) {
            synchronized (ttsWrappers) {
                for (TtsWrapper tw : ttsWrappers.values()) {
                    if (tw.muted && (tw.streamType == streamType)) {
                        tw.savedVolume = vol;
                        return;
                    }
                }
            }
        }

        try {
            audioManager.setStreamVolume(streamType, vol, 0);
        } catch (Exception e) {
            Log.e("AlarmSoundManager", "AlarmSoundManager:setVolume()", e);
            android.support.v4.media.StringHelpers.logError(e, new StringBuilder("AlarmSoundManager:setVolume() "));
        }
    }

    /**
     * TTS wrappers are stopped without waiting and the maps are cleared at once. Their workers
     * still run teardown and fire callbacks with stoppedManually false. Media players are stopped
     * and released here. Their timer threads then wake, find the player already stopped and
     * released, and remove their ids.
     */
    public final void stopAll() {

        synchronized (ttsWrappers) {
            if (ttsWrappers.size() > 0) {
                for (TtsWrapper tw : ttsWrappers.values()) {
                    tw.stop(false, false);
                }
                ttsWrappers.clear();
                ttsIds.clear();
            }
        }
        synchronized (mediaPlayers) {
            if (mediaPlayers.size() <= 0) {
                return;
            }
            for (MediaPlayerWrapper mpw : mediaPlayers.values()) {
                mpw.stop();
                mpw.releaseSound();
            }
            mediaPlayers.clear();
            mediaPlayerIds.clear();
        }
    }

    /**
     * Passes the manual flag through and leaves the maps alone. Each worker removes its own entry
     * and reports the flag to its callback.
     */
    public final void stopAllAlarmSounds(boolean manually) {

        if (TimerLog.isEnabled()) {
            TimerLog.log("main", "AlarmSoundManager:stopAllAlarmSounds() manually=" + manually);
        }

        synchronized (ttsWrappers) {
            for (TtsWrapper ttsWrapper : ttsWrappers.values()) {
                ttsWrapper.stop(false, manually);
            }
        }

        synchronized (mediaPlayers) {
            for (MediaPlayerWrapper mpw : mediaPlayers.values()) {
                mpw.stopSound(manually);
                mpw.releaseSound();
            }
        }
    }

    /**
     * Counts vibration requests by id. The first id starts a thread that pulses for 1000 ms every
     * 1500 ms. Removing the last id cancels the vibrator and notifies, so the thread wakes, sees
     * the empty list and exits. The thread also ends after 300000 ms.
     */
    public final class VibrationManager {

        public Vibrator vibrator = null;
        public final ArrayList<String> activeIds = new ArrayList<String>();

        public VibrationManager(Context context) {
            AlarmSoundManager.this.context = context;
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }

        public final synchronized void stopVibration(String id) {

            // Ids that are not registered are ignored, so stopping the same id twice is harmless.
            if (activeIds.size() == 0) {
                return;
            }

            if (!activeIds.contains(id)) {
                return;
            }

            activeIds.remove(id);
            if (activeIds.size() == 0) {
                vibrator.cancel();
                notifyAll();
            }
        }

        /**
         * With no active ids, it cancels any leftover vibration, registers the id and starts the
         * pulsing thread. Otherwise it only adds the id if absent, and the running thread keeps
         * serving all ids.
         */
        public final synchronized void startVibration(final String id) {

            if (activeIds.size() == 0) {
                vibrator.cancel();
                activeIds.add(id);
                new Thread(new Runnable() {
                    @Override
                    public final void run() {
                        if (TimerLog.isEnabled()) {
                            TimerLog.log("main", "AlarmSoundManager:VibrationManager:run() started.");
                        }
                        try {
                            // The thread holds this monitor except while inside wait, so
                            // startVibration and stopVibration, both synchronized, run during the
                            // gaps between pulses.
                            synchronized (VibrationManager.this) {
                                final long INITIAL_INTERVAL = 0;
                                final long interval = 1500;
                                final long duration = 1000;
                                final long timeoutMillis = 5 * 60 * 1000;
                                long startTime = System.currentTimeMillis();
                                long nowTime = System.currentTimeMillis();
                                while ((activeIds.size() > 0) && ((nowTime - startTime) < timeoutMillis)) {

                                    if (android.os.Build.VERSION.SDK_INT >= 33) {
                                        VibrationAttributes vibrationAttributes =
                                                new VibrationAttributes.Builder().setUsage(VibrationAttributes.USAGE_ALARM).build();
                                        // Pulses start at 0, 1500, 3000 ms and so on, and each
                                        // lasts 1000 ms, leaving 500 ms gaps.
                                        vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE), vibrationAttributes);
                                    } else {
                                        if (android.os.Build.VERSION.SDK_INT >= 26) {
                                            AudioAttributes audioAttributes = (new AudioAttributes.Builder()).setUsage(
                                                    AudioAttributes.USAGE_ALARM).build();
                                            vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE), audioAttributes);
                                        } else {
                                            // INITIAL_INTERVAL is 0, so each pulse here also lasts
                                            // 1000 ms.
                                            vibrator.vibrate(duration + INITIAL_INTERVAL);
                                        }
                                    }

                                    // Unlike sleep, wait releases the monitor, and the notifyAll
                                    // in stopVibration ends it early.
                                    VibrationManager.this.wait(interval);
                                    nowTime = System.currentTimeMillis();
                                }
                            }
                        } catch (InterruptedException e) {
                            // nop
                        } catch (Exception e) {
                            Log.e("AlarmSoundManager", "VibratorManager:vibrate() ", e);
                            android.support.v4.media.StringHelpers.logError(e, new StringBuilder("VibratorManager:vibrate() "));
                        }
                        if (TimerLog.isEnabled()) {
                            TimerLog.log("main", "VibrationManager::run() ended.");
                        }
                    }
                }).start();
            } else {
                if (!activeIds.contains(id)) {
                    activeIds.add(id);
                }
            }
        }
    }

    /**
     * Prepares a looping player in the constructor. If that fails, soundUri is cleared, which
     * makes playSound play silence on API 29+.
     */
    public final class MediaPlayerWrapper implements Runnable {

        /**
         * Set by stopSound and cleared by playSound. run's wait loop exits when it becomes true.
         */
        public boolean stopped = false;
        public boolean stoppedManually = false;
        public MediaPlayer mediaPlayer = null;
        public Uri soundUri = null;
        public String soundId = null;
        public long alarmId = -1;
        /**
         * How long run keeps the player before stopping it. run clamps negative values to 0.
         */
        public long durationMillis = 0;
        public boolean shouldVibrate = false;
        public AlarmEndListener finishedCallback = null;

        public MediaPlayerWrapper(final String id, final long alarmId, final Uri uri, int streamType, long len, boolean doVibrate, AlarmEndListener finishedCallback) {

            this.soundUri = uri;
            if (uri != null) {
                try {
                    this.mediaPlayer = new MediaPlayer();
                    this.mediaPlayer.setDataSource(context, uri);
                    // The stream type is set before prepare, as MediaPlayer requires. prepare runs
                    // synchronously on the calling thread.
                    this.mediaPlayer.setAudioStreamType(streamType);
                    this.mediaPlayer.prepare();
                    this.mediaPlayer.setLooping(true);
                } catch (Exception e) {
                    Log.e("AlarmSoundManager", "MediaPlayerWrapper()", e);
                    android.support.v4.media.StringHelpers.logError(e, new StringBuilder("MediaPlayerWrapper() "));
                    this.soundUri = null;
                }
            }
            this.soundId = id;
            this.alarmId = alarmId;
            this.shouldVibrate = doVibrate;
            this.durationMillis = len;
            this.finishedCallback = finishedCallback;
        }

        /**
         * force plays even when the ringer is silent or on vibrate. On API 29 and later, a
         * silenced or missing sound is replaced by a silent track. Below API 29 a silenced ringer
         * just skips start. Either way the timer thread below still runs.
         */
        public final synchronized void playSound(boolean force) {
            boolean alarmSilentMode = false;
            try {
                // Play a silent track instead when there is no sound or the ringer is silenced
                if (Build.VERSION.SDK_INT >= 29) {
                    if ((soundUri == null) || (!force && (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT || audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE))) {
                        if (mediaPlayer != null) releaseSound();
                        stopped = false;
                        // MediaPlayer.create returns an already prepared player, so start can
                        // follow directly.
                        mediaPlayer = MediaPlayer.create(context, R.raw.one_min_silence);
                        mediaPlayer.start();
                        alarmSilentMode = true;
                    }
                }

                if (! alarmSilentMode && mediaPlayer != null) {
                    // Position 0 means the player was never started and is still prepared from the
                    // constructor. A player that has played is prepared again and rewound before
                    // restarting.
                    if (mediaPlayer.getCurrentPosition() != 0) {
                        mediaPlayer.prepare();
                        mediaPlayer.seekTo(0);
                    }

                    if (muted) {
                        mediaPlayer.setVolume(0, 0);
                    } else {
                        mediaPlayer.setVolume(1, 1);
                    }

                    stopped = false;

                    if (!(audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT ||
                                audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) || force) {
                        mediaPlayer.start();
                    }
                }
            } catch (Exception e) {
                Log.e("AlarmSoundManager", "MediaPlayerWrapper:playSound()", e);
                ErrorLog.writeLine("MediaPlayerWrapper:playSound() " + Log.getStackTraceString(e));
            }

            if (shouldVibrate) {
                vibrationManager.startVibration(soundId);
            }

            // Started even if playback threw, so the callback still fires after durationMillis.
            new Thread(this).start();
        }

        /**
         * Nulls the field, so repeated calls do nothing and setMuted skips this wrapper.
         */
        public final synchronized void releaseSound() {
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.reset();
                    mediaPlayer.release();
                } catch (Exception e) {
                    Log.e("AlarmSoundManager", "releaseSound()", e);
                }
            }
            mediaPlayer = null;
        }

        public final synchronized void stop() {
            stopSound(false);
        }

        /**
         * The stopped flag makes this idempotent, so the first call decides stoppedManually.
         * notifyAll wakes run's wait loop.
         */
        public final synchronized void stopSound(boolean manually) {

            if (stopped) {
                return;
            }

            try {
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                }
            } catch (Exception e) {
                Log.e("AlarmSoundManager", "MediaPlayerWrapper:stopSound()", e);
            }
            stoppedManually = manually;
            stopped = true;
            notifyAll();
            vibrationManager.stopVibration(soundId);
        }

        @Override
        public final void run() {
            // A duration of 0 skips the wait loop, so the sound stops as soon as the thread runs.
            if (durationMillis < 0) {
                durationMillis = 0;
            }
            synchronized (this) {
                long startTimeMill = System.currentTimeMillis();
                long nowTimeMill = System.currentTimeMillis();
                long remainMill = durationMillis - (nowTimeMill - startTimeMill);
                while (!stopped && (remainMill > 0)) {
                    try {
                        // Sleeps for the remaining time but wakes early when stopSound notifies.
                        // The remaining time is recomputed after each wake. For example, with
                        // 30000 ms and a stop at 12000 ms, remainMill is 18000 but stopped is
                        // true, so the loop exits.
                        wait(remainMill);
                    } catch (InterruptedException e) {
                        // nop
                    }
                    nowTimeMill = System.currentTimeMillis();
                    remainMill = durationMillis - (nowTimeMill - startTimeMill);
                }
                // stop does nothing if a stop already happened.
                stop();
                releaseSound();
            }
            // Taken after the player's monitor is released, so the two locks are never held
            // together by this thread.
            synchronized (mediaPlayers) {
                mediaPlayers.remove(soundId);
                mediaPlayerIds.remove(soundId);
            }
            // Runs on the timer thread after the entry has been removed.
            if (finishedCallback != null) {
                finishedCallback.onAlarmEnd(AlarmSoundManager.this, alarmId, stoppedManually);
            }
        }
    }

    /**
     * alarmId is the value given when the sound was created. stoppedManually is true only when the
     * stop that ended the sound passed manually as true.
     */
    public interface AlarmEndListener {
        void onAlarmEnd(AlarmSoundManager manager, long alarmId, boolean stoppedManually);
    }
}
