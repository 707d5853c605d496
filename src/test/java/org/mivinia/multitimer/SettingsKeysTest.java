/*
 * Checks the pause-media setting. With pause_media on and a delay of "1", a ringing timer must
 * take audio focus from the system. Stopping all alarm sounds must then release that focus again.
 */
package org.mivinia.multitimer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings keys of the settings screen that the main screen reads. */
@RunWith(RobolectricTestRunner.class)
public class SettingsKeysTest {

    @Test
    public void pauseMediaTakesAudioFocusWhileATimerRingsAndGivesItBack() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Written before launch, so the main screen's sound manager reads them at start.
        app.getSharedPreferences("multitimer_config_data_001", Context.MODE_PRIVATE).edit()
                .putBoolean("pause_media", true).putString("delay_after_media_pause", "1").commit();
        MultiTimerBase base = (MultiTimerBase) MainScreenStartTest.launch().get();
        AlarmSoundManager sounds = base.app.getSoundManager();
        // No focus request exists before any timer rings, so the later request comes from the
        // alarm.
        assertNull(shadowOf(audio).getLastAudioFocusRequest());

        final TimerWidget tea = ServicesTest.started(base, "Tea", 1);
        assertTrue(MainScreenTimersTest.waitFor(() -> tea.isAlarmPlaying()));
        assertNotNull(shadowOf(audio).getLastAudioFocusRequest());
        assertTrue(sounds.focusHeld);

        sounds.stopAllAlarmSounds(true);
        // Both are polled together: the focus is only released once no sound is left playing.
        assertTrue(MainScreenTimersTest.waitFor(() -> sounds.activeSoundCount() == 0 && !sounds.focusHeld));
    }
}
