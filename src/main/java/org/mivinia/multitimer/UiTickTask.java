/*
 * Timer task that, on each tick from its background thread, posts the stopwatch's time update to
 * the activity's UI thread, where views may be changed.
 */
package org.mivinia.multitimer;

import java.util.TimerTask;

public final class UiTickTask extends TimerTask {
    public final StopWatchWidget.TickTimer tickTimer;

    public UiTickTask(StopWatchWidget.TickTimer timer) {
        tickTimer = timer;
    }

    @Override
    public final void run() {
        tickTimer.widget.multiTimer.runOnUiThread(new Runnable() {

            @Override
            public final void run() {
                tickTimer.widget.updateTime();
            }

        });
    }
}
