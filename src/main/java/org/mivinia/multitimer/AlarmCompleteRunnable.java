/*
 * Finishes an alarm on the UI thread after the sound manager reports that it ended. It clears the
 * stop button and animation unless the timer still has sound, tells the base that the alarm
 * completed, and may auto-reset the timer.
 */
package org.mivinia.multitimer;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;

public final class AlarmCompleteRunnable implements Runnable {
	public final AlarmTimerWidget widget;
	public final AlarmSoundManager soundManager;
	public final long alarmId;
	public final boolean manual;

	public AlarmCompleteRunnable(AlarmTimerWidget timerWidget, AlarmSoundManager manager, long timerStartTimestamp, boolean wasManualStop) {
		this.widget = timerWidget;
		this.soundManager = manager;
		this.alarmId = timerStartTimestamp;
		this.manual = wasManualStop;
	}

	@Override
	public final void run() {
		AlarmTimerWidget alarmTimerWidget = widget;
		String timerId = alarmTimerWidget.timerId;
		// Another sound can still be active for this id, and in that case the alarm UI is left in
		// place.
		boolean hasSound = soundManager.hasSound(timerId);
		if (!hasSound) {
			alarmTimerWidget.stopAlarmButton.setVisibility(View.GONE);
			AnimationDrawable animationDrawable = alarmTimerWidget.alarmAnimation;
			if (animationDrawable != null) {
				animationDrawable.stop();
			}
		}
		TimerWidget.AlarmedListener alarmedListener = alarmTimerWidget.alarmedListener;
		if (alarmedListener != null) {
			((MultiTimerBase) alarmedListener).onTimerAlarmed(alarmTimerWidget, alarmId, true, manual);
		}
		// alarmId is the start timestamp captured when the sound began. If the timer was restarted
		// since then, timerStartTime differs and no reset happens. autoReset acts only once no
		// time remains.
		if (alarmTimerWidget.completed && alarmTimerWidget.multiTimer != null && alarmId == alarmTimerWidget.timerStartTime) {
			MultiTimerBase timerBase = alarmTimerWidget.multiTimer;
			if (timerBase.autoReset && alarmTimerWidget.getRemainingTime() <= 0) {
				alarmTimerWidget.resetTimer();
			}
		}
	}
}
