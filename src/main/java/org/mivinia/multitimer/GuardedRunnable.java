package org.mivinia.multitimer;

/**
 * Does nothing while paused; otherwise it resyncs the remaining time.
 */
public final class GuardedRunnable implements Runnable {
    public final TimerWidget widget;

    public GuardedRunnable(AlarmTimerWidget marker) {
        widget = marker;
    }

    @Override
    public final void run() {
        TimerWidget mmarker = widget;
        if (mmarker.paused) {
            return;
        }
        mmarker.syncRemainingTime();
    }
}
