package android.support.v4.media;

import android.util.Log;

import app.debug.ErrorLog;

import org.mivinia.multitimer.TimerWidget;

/**
 * The app's own small helpers (not part of the support library). An unboxed enum is an
 * int: a constant is its ordinal + 1 and null is 0.
 */
public final class StringHelpers {

    /** Alarm animations in TimerWidget's order (1 = clock, 2 = bell, 3 = fireworks, 4 = cat). */
    private static final String[] ANIMATION_NAMES = {"CLOCK", "BELL", "FIREWORKS", "CAT"};

    public static String concat(String a, String b) {
        return a + b;
    }

    public static String appendToString(StringBuilder sb, String a, String b) {
        return sb.append(a).append(b).toString();
    }

    /** Writes the message in sb followed by the stack trace of e to the error log. */
    public static void logError(Throwable e, StringBuilder sb) {
        ErrorLog.writeLine(sb.append(Log.getStackTraceString(e)).toString());
    }

    /** name() of an unboxed alarm animation. */
    public static String animationName(int v) {
        if (v == 0) {
            throw new NullPointerException();
        }
        return ANIMATION_NAMES[v - 1];
    }

    /** name() of an unboxed alarm length unit (1 = s, 2 = min, 3 = h). */
    public static String unitName(int unit) {
        if (unit == 0) {
            throw new NullPointerException();
        }
        return TimerWidget.TimeSpan.TimeUnit.values()[unit - 1].name();
    }

    /** valueOf() of an alarm length unit, unboxed; an unknown name throws. */
    public static int unitValueOf(String name) {
        return TimerWidget.TimeSpan.TimeUnit.valueOf(name).ordinal() + 1;
    }
}
