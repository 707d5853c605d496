/*
 * Plain holder of one timer's saved values, keyed by timerId. Times, duration and counts start at
 * zero, state starts null and enabled starts true.
 */
package org.mivinia.multitimer;

public final class TimerSnapshot {
    public final String timerId;
    public long targetTime;
    public long lastTimerTime;
    public long durationMillis;
    public int currentCount;
    public int repeatCount;
    public TimerWidget.TimerState state;
    public boolean enabled;

    public TimerSnapshot(String id) {
        targetTime = 0;
        lastTimerTime = 0;
        durationMillis = 0;
        currentCount = 0;
        repeatCount = 0;
        enabled = true;
        timerId = id;
    }
}
