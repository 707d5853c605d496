package app.debug;

import java.util.Timer;
import java.util.TimerTask;

import org.mivinia.multitimer.MultiTimerBase;
import org.mivinia.multitimer.TimerWidget;

/**
 * Countdown on a java.util.Timer thread that ticks every 500 ms. remaining is recomputed from
 * wall-clock time since lastStart rather than decremented, so late ticks do not accumulate drift.
 */
public abstract class TimerBase {
    public long remaining = 0;
    public long total = 0;
    public long tickInterval = 0;
    public long initialDelay = 0;
    public Timer timer = null;
    public long lastStart = 0;
    public boolean cancelled = false;

    public TimerBase(long millis) {
        remaining = millis;
        total = millis;
        tickInterval = 500;
        // Short durations tick first at their end. For example, 300 ms gives a first tick after
        // 300 ms; anything longer starts after 500 ms.
        if (millis < 500) {
            initialDelay = millis;
        } else {
            initialDelay = 500;
        }
    }

    public synchronized final void startTimer() {
        timer = new Timer();
        lastStart = System.currentTimeMillis();

        // Only TimerWidget.TimerCountDown subclasses can start; any other subclass fails this
        // cast.
        timer.scheduleAtFixedRate(new TimerTick((TimerWidget.TimerCountDown) this),
                initialDelay,
                tickInterval);
    }

    public synchronized final void cancelTimer() {
        // The flag is set before stopping the timer, so a tick already running sees it at its next
        // check.
        cancelled = true;
        if (timer != null) {
            timer.cancel();
        }
    }

    public abstract void onFinish();

    public static final class TimerTick extends TimerTask {
        public final TimerBase owner;
        public TimerTick(TimerWidget.TimerCountDown owner) {
            super();
            this.owner = owner;
        }

        @Override
        public final void run() {
            if (owner.cancelled) {
                return;
            }
            long currentTime = System.currentTimeMillis();
            long elapsed = currentTime - owner.lastStart;
            owner.remaining = owner.total - (elapsed);
            // Less than one interval left. For example, total 2000 ms with 1700 ms elapsed leaves
            // 300 ms, so it sleeps 300 ms and then fires onFinish once.
            if (owner.remaining < (owner.tickInterval) && owner.remaining > 0) {
                if (!((TimerWidget.TimerCountDown) owner).widget.paused) {
                    ((TimerWidget.TimerCountDown) owner).widget.dataChanged = true;
                    TimerWidget widget = ((TimerWidget.TimerCountDown) owner).widget;
                    MultiTimerBase multiTimer = widget.multiTimer;
                    if (multiTimer != null && multiTimer.resumed) {
                        // Ticks run on the timer thread, so UI work is posted. While paused, or
                        // without multiTimer or resumed, nothing is posted.
                        multiTimer.runOnUiThread(
                                widget.tickRunnable);
                    }
                }
                // Make sure all scheduled timer ticks are cancelled
                owner.timer.cancel();

                // Checked again before and after the sleep, because cancel() can happen in
                // between. An interrupted sleep still goes on to onFinish unless cancelled.
                if (owner.cancelled) {
                    return;
                }

                // Delay to wait for the final 'remaining' milliseconds
                try {
                    Thread.sleep(owner.remaining);
                } catch (Exception e) {
                }

                if (owner.cancelled) {
                    return;
                }

                // Proceed to call onFinish()
                owner.onFinish();
            } else if (owner.remaining <= 0) {
                // Make sure all scheduled timer ticks are cancelled
                owner.timer.cancel();

                // Proceed to call onFinish()
                owner.onFinish();
            } else {
                if (!((TimerWidget.TimerCountDown) owner).widget.paused) {
                    ((TimerWidget.TimerCountDown) owner).widget.dataChanged = true;
                    TimerWidget widget = ((TimerWidget.TimerCountDown) owner).widget;
                    MultiTimerBase multiTimer = widget.multiTimer;
                    if (multiTimer != null && multiTimer.resumed) {
                        multiTimer.runOnUiThread(
                                widget.tickRunnable);
                    }
                }
            }
        }
    }
}
