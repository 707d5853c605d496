/*
 * Holds a TimerCreatorDialog as a MultiTimerBase.UpdateMarker and declares no methods of its own.
 */
package org.mivinia.multitimer;

public final class TimerEventAdapter implements MultiTimerBase.UpdateMarker {
    public final TimerCreatorDialog owner;

    public TimerEventAdapter(TimerCreatorDialog timerCreatorDialog) {
        this.owner = timerCreatorDialog;
    }
}
