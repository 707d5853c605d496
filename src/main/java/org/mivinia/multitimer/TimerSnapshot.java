package org.mivinia.multitimer;

/**
 * Holder for one timer's values. Times and counts start at 0, enabled starts true and state starts
 * null. Only timerId is fixed.
 */
public final class TimerSnapshot {
    public final String timerId;
    public long totalMillis;
    public long startedAt;
    public long remainingMillis;
    public int repeatCount;
    public int repetitionIndex;
    public TimerWidget.TimerState state;
    public boolean enabled;

    public TimerSnapshot(String id) {
        totalMillis = 0;
        startedAt = 0;
        remainingMillis = 0;
        repeatCount = 0;
        repetitionIndex = 0;
        enabled = true;
        timerId = id;
    }
}
