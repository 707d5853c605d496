package android.support.v4.media;

import android.util.Log;

import app.debug.ErrorLog;

/**
 * The app's own synthesized helpers (not part of the support library). An unboxed enum is an
 * int: a constant is its ordinal + 1 and null is 0.
 */
public final class a_2 {

    /** Alarm animations in TimerWidget's order (1 = clock, 2 = bell, 3 = fireworks, 4 = cat). */
    private static final String[] ANIMATION_NAMES = {"CLOCK", "BELL", "FIREWORKS", "CAT"};

    /** Alarm length units (1 = s, 2 = min, 3 = h), named as TimerWidget.TimeSpan.TimeUnit. */
    private static final String[] UNIT_NAMES = {"SECOND", "MINUTE", "HOUR"};

    public static String d(String a, String b) {
        return a + b;
    }

    public static String e(StringBuilder sb, String a, String b) {
        return sb.append(a).append(b).toString();
    }

    /** Writes the message in sb followed by the stack trace of e to the error log. */
    public static void h(Throwable e, StringBuilder sb) {
        ErrorLog.writeLine(sb.append(Log.getStackTraceString(e)).toString());
    }

    /** name() of an unboxed alarm animation. */
    public static String m(int v) {
        if (v == 0) {
            throw new NullPointerException();
        }
        return ANIMATION_NAMES[v - 1];
    }

    /** name() of an unboxed alarm length unit. */
    public static String l(int unit) {
        if (unit == 0) {
            throw new NullPointerException();
        }
        return UNIT_NAMES[unit - 1];
    }

    /** valueOf() of an alarm length unit, unboxed; an unknown name throws. */
    public static int s(String name) {
        if (name == null) {
            throw new NullPointerException("Name is null");
        }
        for (int i = 0; i < UNIT_NAMES.length; i++) {
            if (UNIT_NAMES[i].equals(name)) {
                return i + 1;
            }
        }
        throw new IllegalArgumentException("No enum constant " + name);
    }
}
