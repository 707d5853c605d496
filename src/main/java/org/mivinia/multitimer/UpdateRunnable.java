/*
 * Runnable that stops an alarm timer's alarm player, passing the widget itself and false.
 */
package org.mivinia.multitimer;

public final class UpdateRunnable implements Runnable {
    public final TimerWidget widget;

    public UpdateRunnable(AlarmTimerWidget timerWidget) {
        widget = timerWidget;
    }

    @Override
    public final void run() {
        widget.stopAlarmPlayer(widget, false);
    }
}
