/*
 * Finishing step for an alarm timer. Unless the timer is paused, it sets the time to the target,
 * adds any last displayed seconds as elapsed time, moves the timer to FINISHED and starts the
 * alarm.
 */
package org.mivinia.multitimer;

public final class FinishRunnable implements Runnable {
    public final TimerWidget widget;

    public FinishRunnable(AlarmTimerWidget timerWidget) {
        widget = timerWidget;
    }

    @Override
    public final void run() {
        if (widget.paused) {
            return;
        }
        widget.updateTimeInfo(widget.targetTime);
        long lastDisplay = widget.lastDisplaySeconds;
        if (lastDisplay != 0L) {
            widget.addElapsedTime(lastDisplay - 0L);
        }
        // Cleared so that a repeated run does not add the same elapsed time twice.
        widget.lastDisplaySeconds = 0L;
        widget.stopAlarm(false);
        widget.setState(TimerWidget.TimerState.FINISHED, false);
        widget.startAlarm();
        MultiTimerBase multiTimer = widget.multiTimer;
        if (multiTimer != null) {
            multiTimer.toggleStopwatch(false);
        }
    }
}
