/*
 * MultiTimerBase subclass whose onTimersChanged hook does nothing.
 */
package org.mivinia.multitimer;

public class MultiTimer extends MultiTimerBase {
    @Override
    public void onTimersChanged() {
        // Intentionally empty.
    }
}
