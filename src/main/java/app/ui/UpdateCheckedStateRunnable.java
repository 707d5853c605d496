/*
 * Makes every timer's frame visible. When the selection state is 4, it also sets each timer's
 * check mark to match its enabled flag. Other states leave check marks untouched.
 */
package app.ui;

import org.mivinia.multitimer.MultiTimerBase;
import org.mivinia.multitimer.TimerWidget;

public final class UpdateCheckedStateRunnable implements Runnable {
    public final MultiTimerBase timerBase;

    public UpdateCheckedStateRunnable(MultiTimerBase target) {
        timerBase = target;
    }

    @Override
    public final void run() {
        for (TimerWidget timer : timerBase.timers) {
            timer.setFrameVisible(true);

            // The state is read again for each timer inside the loop, not once before it.
            if (timerBase.selectionState == 4) {
                if (timer.enabled) {
                    timer.setChecked(true);
                } else {
                    timer.setChecked(false);
                }
            }
        }
    }
}
