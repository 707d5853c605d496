/*
 * Passes a chosen link type and value to the timer's setLinkMode. A cancelled link choice is
 * ignored and leaves the timer as it was.
 */
package org.mivinia.multitimer;

public final class TimerEventForwarder implements BatteryOptimizationHelper.LinkListener {
    public final TimerWidget timer;

    public TimerEventForwarder(TimerWidget timerWidget) {
        this.timer = timerWidget;
    }

    @Override
    public final void onLinkSelected(MultiTimerBase.TimerNavigation navigationType, String value) {
        timer.setLinkMode(navigationType, value);
    }

    @Override
    public final void onLinkCancelled() {
    }
}
