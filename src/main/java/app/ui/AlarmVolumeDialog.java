/*
 * A dialog with a seek bar that sets the volume of the stream named by base.alarmStreamType, saves
 * the level under "alarm_volume" and plays a short preview of the default alarm sound. show()
 * builds a one-stream sound pool, sizes the bar to the stream's maximum, restores the saved level
 * and installs the listener. dismiss() undoes this by releasing the pool and clearing the busy
 * flag on base that show() and regaining focus set. Each preview runs on its own MediaPlayer, and
 * a background thread stops it after a timed wait on this dialog's monitor. A new preview or a
 * dismiss wakes that thread early, so the old sound ends at once.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import org.mivinia.multitimer.AlarmSoundManager;
import org.mivinia.multitimer.MultiTimerBase;
import org.mivinia.multitimer.R;

@SuppressWarnings("deprecation")
public final class AlarmVolumeDialog extends AlertDialog {
    public MultiTimerBase base = null;
    public SeekBar volumeBar = null;
    public AudioManager audioManager = null;
    /**
     * Set by every progress change and cleared only after a drag ends with a preview played, so a
     * skipped preview is retried at the next drag end.
     */
    public boolean volumeChanged = false;
    /**
     * The preview most recently started, read and replaced under this dialog's monitor; non-null
     * means a stop thread may still be waiting on the monitor.
     */
    public MediaPlayer player;
    public SoundPool soundPool;
    public final boolean enabled;

    public AlarmVolumeDialog(MultiTimerBase base) {
        super(base);
        enabled = true;
        this.base = base;
        setIcon(0);
        setTitle(R.string.alarm_volume_title);
        // The themed wrapper makes the layout pick up CustomDialogTheme1; the root is null because
        // setView attaches the view.
        View view = ((LayoutInflater) new ContextThemeWrapper(base, R.style.CustomDialogTheme1).getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.alarm_volume_view, null);
        volumeBar = view.findViewById(R.id.volume_bar);
        // The listener does nothing, so pressing Close only closes the dialog, as an AlertDialog
        // button does by default.
        setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.close), new NoOpClickListener());
        setView(view);
    }

    @Override
    public final void show() {
        // A failure here is only logged and the dialog still opens, possibly with soundPool null,
        // which dismiss() checks for.
        try {
            soundPool = new SoundPool.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(base.alarmStreamType != AudioManager.STREAM_MUSIC ?
                                    AudioAttributes.USAGE_ALARM : AudioAttributes.USAGE_MEDIA)
                            .build())
                    .setMaxStreams(1)
                    .build();
            soundPool.load(base, R.raw.vol_up2, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Kept true while the dialog is open; dismiss() resets it.
        base.setBusy(true);
        // Fetched once and kept; onKeyDown uses it and so relies on show() having run.
        if (audioManager == null) {
            audioManager = (AudioManager) base.getSystemService(Context.AUDIO_SERVICE);
        }

        final int maxStreamVolume = audioManager.getStreamMaxVolume(base.alarmStreamType);
        SeekBar seekBar = volumeBar;
        seekBar.setMax(maxStreamVolume);
        // -1 means nothing saved. A saved 0 also fails the check, so the bar keeps its layout
        // default instead of showing 0.
        int savedVolume = base.settingsPrefs.getInt("alarm_volume", -1);
        if (savedVolume > 0) seekBar.setProgress(savedVolume);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // With no sound manager, nothing is applied or saved and volumeChanged keeps its
                // old value.
                AlarmSoundManager eventHelper = base.app.getSoundManager();
                if (eventHelper == null)
                    return;

                // fromUser is ignored, so the setProgress calls in onKeyDown also apply and save
                // the level. The restore in show() does not, because it runs before this listener
                // is set.
                eventHelper.setVolume(base.alarmStreamType, progress, false);
                SharedPreferences.Editor editor = base.settingsPrefs.edit();
                editor.putInt("alarm_volume", progress);
                editor.apply();
                volumeChanged = true;
            }

            @Override
            public final void onStartTrackingTouch(SeekBar bar) {}

            @Override
            public final void onStopTrackingTouch(SeekBar bar) {
                // At most one preview per drag, and only if the value moved during it.
                if (!volumeChanged)
                    return;

                AlarmSoundManager eventHelper;
                // No preview while muted or while an alarm sound is active; volumeChanged then
                // stays true.
                if ((eventHelper = base.app.getSoundManager()) != null && !eventHelper.muted && eventHelper.activeSoundCount() <= 0) {
                    playAlarmSound();
                    volumeChanged = false;
                }
            }
        });

        super.show();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Only the volume down and volume up keys are handled here, so they move this bar instead
        // of the system volume.
        if (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_VOLUME_UP) {
            return super.onKeyDown(keyCode, keyEvent);
        }

        // Steps one unit within 0 to the stream maximum. With max 7, volume up at 7 stays 7, yet
        // setProgress and a preview still run. This path skips the mute and active-sound checks
        // used by the touch listener.
        ProgressBar bar = volumeBar;
        int progress = bar.getProgress();
        int streamMaxVolume = audioManager.getStreamMaxVolume(base.alarmStreamType);
        if (keyCode != KeyEvent.KEYCODE_VOLUME_UP) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && progress > 0) {
                --progress;
            }
        } else if (progress < streamMaxVolume) {
            ++progress;
        }

        bar.setProgress(progress);
        playAlarmSound();
        return true;
    }

    @Override
    public final void dismiss() {
        // Waking the stop thread ends a running preview now rather than after its remaining wait.
        synchronized(this) {
            if (player != null) {
                this.notifyAll();
            }

            player = null;
        }

        // The listener is removed first, so no late progress change saves a level after the dialog
        // closes.
        volumeBar.setOnSeekBarChangeListener(null);
        // The sound pool built by show() goes with the dialog.
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        if (base != null) {
            base.setBusy(false);
        }

        super.dismiss();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus leaves the busy flag unchanged; only regaining focus sets it again.
        if (!hasFocus) {
            return;
        }

        base.setBusy(true);
    }

    /**
     * Wakes any earlier preview's stop thread, then plays the sound saved under
     * "default_alarm_sound" on a new MediaPlayer. A fresh thread stops and releases that player
     * after the capped duration.
     */
    public final void playAlarmSound() {
        if (!enabled) {
            return;
        }

        // wake the thread of a preview that is still playing so it stops it
        synchronized(this) {
            if (player != null) {
                notifyAll();
            }

            player = null;
        }

        // Called before every preview, even when no sound is set.
        base.prepareSoundPreview();
        String alarmSoundUri = base.settingsPrefs.getString("default_alarm_sound", null);
        // With no saved sound, nothing plays and player stays null.
        if (alarmSoundUri == null) {
            return;
        }
        MediaPlayer localPlayer = player = new MediaPlayer();
        long duration;
        try {
            localPlayer.setDataSource(base, Uri.parse(alarmSoundUri));
            player.setAudioStreamType(base.alarmStreamType);
            player.prepare();
            player.setLooping(false);
            player.start();
            // getDuration is in milliseconds. A 5000 ms sound is cut to 2000 ms, while a 1200 ms
            // sound keeps its 1200 ms wait.
            duration = player.getDuration();
            // The preview is capped at 2000 ms, which an unknown (negative) duration also gets. A
            // failed start or a zero duration releases the player below without starting a stop
            // thread.
            if (duration > 2000L || duration < 0L) {
                duration = 2000L;
            }
        } catch (Exception e) {
            e.printStackTrace();
            duration = 0L;
        }
        // Zero is also what the catch block sets, so a failed setup releases the player here.
        if (duration == 0L) {
            localPlayer.release();
            return;
        }
        // Captured so the thread stops this exact player even after the field is replaced or
        // nulled.
        final MediaPlayer previewPlayer = player;
        final long durationMs = duration;
        // stop the preview after at most two seconds, or earlier when woken
        new Thread(new Runnable() {
            @Override
            public final void run() {
                // wait releases the monitor, letting playAlarmSound or dismiss enter and call
                // notifyAll. On timeout or wake-up the thread stops and releases its player while
                // holding the monitor.
                synchronized(AlarmVolumeDialog.this) {
                    try {
                        AlarmVolumeDialog.this.wait(durationMs);
                    } catch (InterruptedException ignored) {}

                    if (previewPlayer != null) {
                        try {
                            if(previewPlayer.isPlaying()) {
                                previewPlayer.stop();
                            }
                            previewPlayer.release();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }

}
