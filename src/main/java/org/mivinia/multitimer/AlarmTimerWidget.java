/*
 * Plays, stops and reattaches a timer's alarm through the application-wide AlarmSoundManager,
 * which keeps media players and speech wrappers keyed by timer id. startAlarm picks the sound URI
 * and whether to vibrate, optionally takes audio focus, and then either starts or reuses a media
 * player or hands text to playTts. Each sound it starts is given completionListener. When the
 * sound ends, that listener releases focus if nothing else is playing and posts an
 * AlarmCompleteRunnable to the UI thread. resume reattaches the listener to whatever is still
 * playing for this id, so a rebuilt widget still hears the end.
 */
package org.mivinia.multitimer;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.view.View;

import app.debug.TimerLog;

import java.util.Objects;

public final class AlarmTimerWidget extends TimerWidget {
	/**
	 * Called by the sound manager when this timer's sound or speech ends. Focus is released before
	 * the multiTimer check, so that happens even without a base, but the UI follow-up is posted
	 * only when multiTimer is set.
	 */
	public final AlarmSoundManager.AlarmEndListener completionListener = new AlarmSoundManager.AlarmEndListener() {
		@Override
		public final void onAlarmEnd(AlarmSoundManager manager, long timerStartTimestamp, boolean wasManualStop) {
			// Media paused for the alarms plays on once no sound or speech is left.
			if (manager.activeSoundCount() == 0) {
				manager.releaseAudioFocus();
			}
			AlarmTimerWidget widget = AlarmTimerWidget.this;
			if (widget.multiTimer != null) {
				widget.getTimerId();
				boolean isActivity = widget.multiTimer.isActivity;
				if (TimerLog.isEnabled()) {
					StringBuilder sb = new StringBuilder();
					sb.append("TimerWidget2: Alarm Complete - id=");
					sb.append(widget.getTimerId());
					sb.append(" manually=");
					sb.append(wasManualStop);
					sb.append(" isActivity=");
					sb.append(widget.multiTimer.isActivity);
					TimerLog.log("main", sb.toString());
				}
				// UI changes and the auto-reset happen in AlarmCompleteRunnable on the UI thread.
				// It carries the start timestamp so that a restarted timer can be told apart.
				widget.multiTimer.runOnUiThread(new AlarmCompleteRunnable(widget, manager, timerStartTimestamp, wasManualStop));
			}
		}
	};

	/**
	 * Each constructor only passes its arguments to TimerWidget. completionListener is created per
	 * instance as a field initializer.
	 */
	public AlarmTimerWidget(Context context, String id, String displayText) {
		super(context, id, displayText);
	}

	@Override
	public final void startAlarm() {
		// Without multiTimer nothing happens at all: no sound, no busy flag and no listener call.
		if (multiTimer != null) {
			MultiTimerApplication application = (MultiTimerApplication)this.getContext().getApplicationContext();
			AlarmSoundManager alarmManager = application.getSoundManager();
			MultiTimerBase timerBase = this.multiTimer;
			boolean shouldRequestVibration = true;
			timerBase.setBusy(true);
			TimerParams timerParams = this.params;
			Uri alarmUri = timerParams.alarmUri;
			MultiTimerBase.AlertType alarmType = timerParams.alarmType;
			MultiTimerBase.AlertType requestedAlarmType = MultiTimerBase.AlertType.ALARM_SOUND;
			// Only the ALARM_SOUND type checks the URI. With playDefaultIfInvalid, a failed check
			// swaps in the base's default sound. Otherwise the check runs only when
			// alarmSoundValid is already false, and alarmUri is kept as it is.
			if (alarmType == requestedAlarmType) {
				if (timerBase.playDefaultIfInvalid) {
					checkAlarmSound(true);
					if (!alarmSoundValid) {
						timerBase.useDefaultAlarmSound();
						alarmUri = timerBase.alarmSoundUri;
					}
				} else if (!alarmSoundValid) {
					checkAlarmSound(false);
				}
			}
			// A vibeMode of 0 defers to timerBase.defaultVibeMode using the same codes. Code 2 always
			// vibrates. Code 4 vibrates only in VIBRATION sound mode. Code 1 also vibrates when
			// the alarm stream is muted or the ringer is silent or on vibrate, unless the stream is in use.
			// Any other code never vibrates.
			int vibeMode = timerParams.vibeMode;
			// Trace: vibeMode 2 makes both halves false, so vibration stays requested. vibeMode 0
			// with defaultVibeMode 4 enters, matches the code-4 branch and, outside VIBRATION
			// sound mode, turns vibration off.
			if ((vibeMode == 0 || vibeMode != 2) && (vibeMode != 0 || timerBase.defaultVibeMode != 2)) {
				if ((vibeMode != 0 && vibeMode == 4) || (vibeMode == 0 && timerBase.defaultVibeMode == 4)) {
					if (timerBase.soundMode != MultiTimerBase.SoundMode.VIBRATION) {
						shouldRequestVibration = false;
					}
				} else if ((vibeMode != 0 && vibeMode == 1) || (vibeMode == 0 && timerBase.defaultVibeMode == 1)) {
					// For code 1, vibration stays on in VIBRATION sound mode. It also stays on
					// when the volume or ringer makes the stream silent and the alarm stream is
					// idle. For example, an alarm volume of 0 with the stream not in use keeps it
					// on.
					if (timerBase.soundMode != MultiTimerBase.SoundMode.VIBRATION
							&& ((audioManager.getStreamVolume(timerBase.alarmStreamType) != 0
							&& audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT && audioManager.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE)
							|| alarmManager.isStreamInUse(timerBase.alarmStreamType))) {
						shouldRequestVibration = false;
					}
				} else {
					shouldRequestVibration = false;
				}
			}
			getParams();
			getTimerId();
			Objects.toString(this.params.alarmType);
			Objects.toString(timerBase.soundMode);
			if (TimerLog.isEnabled()) {
				StringBuilder sb = new StringBuilder();
				sb.append("TimerWidget2:playAlarm - id=");
				sb.append(getTimerId());
				sb.append(" alarmType=");
				sb.append(this.params.alarmType);
				sb.append(" soundMode=");
				sb.append(timerBase.soundMode);
				TimerLog.log("main", sb.toString());
			}
			// Other media is paused (transient focus) once, before the first sound, then the delay is waited.
			if (timerBase.pauseMedia && !alarmManager.focusHeld) {
				alarmManager.requestAudioFocus(timerBase.mediaPauseDelay);
			}
			TimerParams params = this.params;
			// Any alert type other than ALARM_SOUND goes through text to speech in the else
			// branch.
			if (params.alarmType == requestedAlarmType) {
				String id = getTimerId();
				long startTime = this.timerStartTime;
				int alarmStreamType = timerBase.alarmStreamType;
				long computedAlarmLength = getAlarmLength();
				boolean highVolumeControl = timerBase.highVolumeControl;
				AlarmSoundManager.AlarmEndListener alarmCallback = this.completionListener;
				if (TimerLog.isEnabled()) {
					StringBuilder sb = new StringBuilder();
					sb.append("AlarmSoundManager:playAlarmSound() id=");
					sb.append(id);
					sb.append(" length=");
					sb.append(computedAlarmLength);
					sb.append(" vibrate=");
					sb.append(shouldRequestVibration);
					TimerLog.log("main", sb.toString());
				}
				// currentId is updated even when an existing player for this id is reused.
				alarmManager.currentId = id;
				// The player map and mediaPlayerIds are changed together under the mediaPlayers
				// lock so that the two stay in step.
				synchronized (alarmManager.mediaPlayers) {
					AlarmSoundManager.MediaPlayerWrapper mediaPlayerWrapper = alarmManager.mediaPlayers.get(id);
					if (mediaPlayerWrapper == null) {
						// Keep at most three players by dropping the oldest one
						if (3 <= alarmManager.mediaPlayers.size()) {
							// mediaPlayerIds holds the newest id at index 0, so its last entry is
							// the oldest. That player is stopped and released before the new one
							// is added; for example, a fourth timer evicts the first of three.
							String oldestId = alarmManager.mediaPlayerIds.remove(alarmManager.mediaPlayerIds.size() - 1);
							AlarmSoundManager.MediaPlayerWrapper removedItem = alarmManager.mediaPlayers.remove(oldestId);
							removedItem.stop();
							removedItem.releaseSound();
						}
						mediaPlayerWrapper = alarmManager.new MediaPlayerWrapper(id, startTime,
								alarmUri, alarmStreamType, computedAlarmLength, shouldRequestVibration, alarmCallback);
						alarmManager.mediaPlayers.put(id, mediaPlayerWrapper);
						alarmManager.mediaPlayerIds.add(0, id);
						mediaPlayerWrapper.playSound(highVolumeControl);
					} else {
						// A player already held for this id keeps playing untouched. Only its end
						// callback is pointed at this widget, so the length, URI and vibration
						// from this call are not applied.
						mediaPlayerWrapper.finishedCallback = alarmCallback;
					}
				}
			} else {
				// spokenMessage stays null when there are no speech params or when building the
				// text throws. playTts is still called with it.
				String spokenMessage = null;
				SpeechParams speechParams = params.speech;
				if (speechParams != null) {
					try {
						spokenMessage = speechParams.getReadOutText(this);
					} catch (Exception e) {
						e.printStackTrace();
						android.support.v4.media.StringHelpers.logError(e, new StringBuilder("TimerWidget2:playAlarm()"));
					}
				}
				alarmManager.playTts(getTimerId(), timerStartTime, spokenMessage,
						timerBase.alarmStreamType, computeAlarmLength(false), shouldRequestVibration, timerBase.highVolumeControl, completionListener);
			}
			// The listener gets -1 and false for the alarm start, whereas AlarmCompleteRunnable
			// passes the start time and true on completion.
			showAlarmIcon();
			AlarmedListener alarmedListener = this.alarmedListener;
			if (alarmedListener != null) {
				((MultiTimerBase) alarmedListener).onTimerAlarmed(this, -1L, false, false);
			}
		}
	}

	/**
	 * forceStop is passed to the media player's stopSound and logged as manual. Speech is stopped
	 * with fixed arguments regardless of it.
	 */
	@Override
	public final void stopAlarm(boolean forceStop) {
		if (TimerLog.isEnabled()) {
			StringBuilder sb = new StringBuilder();
			sb.append("TimerWidget2:stopAlarm - id=");
			sb.append(getTimerId());
			sb.append(" manual=");
			sb.append(forceStop);
			TimerLog.log("main", sb.toString());
		}
		AlarmSoundManager alarmSoundManager = ((MultiTimerApplication) this.getContext().getApplicationContext()).getSoundManager();
		String id = getTimerId();
		if (TimerLog.isEnabled()) {
			StringBuilder sb2 = new StringBuilder();
			sb2.append("AlarmSoundManager:stopAlarmSound() id=");
			sb2.append(id);
			sb2.append(" manually=");
			sb2.append(forceStop);
			TimerLog.log("main", sb2.toString());
		}
		AlarmSoundManager.TtsWrapper ttsWrapper;
		// Speech and the media player are checked under their own locks, one after the other.
		synchronized (alarmSoundManager.ttsWrappers) {
			ttsWrapper = alarmSoundManager.ttsWrappers.get(id);
			if (ttsWrapper != null) {
				ttsWrapper.stop(false, true);
			}
		}
		// A plain alarm sound is only looked up when no speech is playing
		if (ttsWrapper == null) {
			synchronized (alarmSoundManager.mediaPlayers) {
				AlarmSoundManager.MediaPlayerWrapper mediaPlayerWrapper = alarmSoundManager.mediaPlayers.get(id);
				if (mediaPlayerWrapper != null) {
					mediaPlayerWrapper.stopSound(forceStop);
					mediaPlayerWrapper.releaseSound();
				}
			}
		}
		// The stop button and animation are cleared here directly, without waiting for the end
		// callback.
		stopAlarmButton.setVisibility(View.GONE);
		AnimationDrawable animationDrawable = alarmAnimation;
		if (animationDrawable != null) {
			animationDrawable.stop();
		}
	}

	@Override
	public final void resume() {
		getTimerId();
		if (TimerLog.isEnabled()) {
			StringBuilder sb = new StringBuilder();
			sb.append("TimerWidget2:forceRefreshState() id=");
			sb.append(getTimerId());
			TimerLog.log("main", sb.toString());
		}
		// The remaining time is redrawn first. The rest of the refresh runs only when multiTimer
		// is set.
		updateRemainingDisplay();
		if (this.multiTimer != null) {
			MultiTimerApplication application = (MultiTimerApplication)this.getContext().getApplicationContext();
			AlarmSoundManager alarmManager = application.getSoundManager();
			String id = getTimerId();
			AlarmSoundManager.AlarmEndListener completeCallback = this.completionListener;
			boolean beingPlayed;
			AlarmSoundManager.TtsWrapper ttsWrapper;
			// Reattaching completionListener makes an end reported later come back through this
			// widget. When speech matches, the media map is not consulted.
			synchronized (alarmManager.ttsWrappers) {
				ttsWrapper = alarmManager.ttsWrappers.get(id);
				if (ttsWrapper != null) {
					ttsWrapper.setFinishedCallback(completeCallback);
					if (TimerLog.isEnabled()) {
						StringBuilder sb = new StringBuilder();
						sb.append("AlarmSoundManager:setCompleteCallbackIfBeingPlayed() complete callback for TTS has been set. id=");
						sb.append(id);
						TimerLog.log("main", sb.toString());
					}
				}
			}
			if (ttsWrapper != null) {
				beingPlayed = true;
			} else {
				synchronized (alarmManager.mediaPlayers) {
					AlarmSoundManager.MediaPlayerWrapper mediaPlayerWrapper = alarmManager.mediaPlayers.get(id);
					if (mediaPlayerWrapper == null) {
						beingPlayed = false;
					} else {
						if (TimerLog.isEnabled()) {
							StringBuilder sb = new StringBuilder();
							sb.append("AlarmSoundManager:setCompleteCallbackIfBeingPlayed() complete callback has been set. id=");
							sb.append(id);
							TimerLog.log("main", sb.toString());
						}
						mediaPlayerWrapper.finishedCallback = completeCallback;
						beingPlayed = true;
					}
				}
			}
			// When something is playing but the alarm icon is hidden, the icon is shown again and
			// the base's currentTimerIndex is advanced once.
			if (beingPlayed) {
				if (!isAlarmVisible()) {
					showAlarmIcon();
					MultiTimerBase multiTimerBase = this.multiTimer;
					if (multiTimerBase != null) {
						multiTimerBase.currentTimerIndex++;
					}
				}
			} else {
				// With nothing playing, leftover alarm UI from an earlier alarm is cleared.
				AnimationDrawable animationDrawable = alarmAnimation;
				if (animationDrawable != null && animationDrawable.isRunning()) {
					alarmAnimation.stop();
				}
				stopAlarmButton.setVisibility(View.GONE);
			}
			// A finished timer with autoReset and no remaining sound is reset rather than
			// having its state reapplied.
			if (this.state == TimerState.FINISHED && this.multiTimer.autoReset && !alarmManager.hasSound(getTimerId())) {
				clockInitialized = false;
				resetTimer();
			} else {
				setState(this.state, true);
			}
			updateCounterText();
		}
	}

	/**
	 * True exactly when the sound manager's hasSound reports this timer's id, the same test that
	 * AlarmCompleteRunnable and resume use.
	 */
	@Override
	public final boolean isAlarmPlaying() {
		MultiTimerApplication application = (MultiTimerApplication) this.getContext().getApplicationContext();
		return application.getSoundManager().hasSound(getTimerId());
	}

	public AlarmTimerWidget(Context context, String id, boolean separateHeader) {
		super(context, id, separateHeader);
	}

	public AlarmTimerWidget(Context context, String id, String displayText, boolean separateHeader) {
		super(context, id, displayText, separateHeader);
	}
}
