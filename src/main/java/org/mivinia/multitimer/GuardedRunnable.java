/*
 * Resynchronizes an alarm timer's remaining time, and does nothing while the timer is paused.
 */
package org.mivinia.multitimer;

public final class GuardedRunnable implements Runnable {
    public final TimerWidget widget;

    public GuardedRunnable(AlarmTimerWidget timerWidget) {
        widget = timerWidget;
    }

    @Override
    public final void run() {
        if (widget.paused) {
            return;
        }
        widget.syncRemainingTime();
    }
}
