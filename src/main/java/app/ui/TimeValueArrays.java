/*
 * Static helpers: a three-string concatenation and twelve accessors that each return the int array
 * from EnumHelpers.values for their argument.
 */
package app.ui;

import androidx.recyclerview.widget.EnumHelpers;

/**
 * Each accessor passes a fixed argument to EnumHelpers.values. Several share an argument; for example,
 * timeValues, timeValues1 and timeValues2 all pass 3.
 */
public final class TimeValueArrays {
    /**
     * Joins the arguments in order. A null first argument throws NullPointerException in the
     * StringBuilder constructor, while a null second or third argument is appended as the text
     * "null".
     */
    public static String concat3(String first, String second, String third) {
        return new StringBuilder(first).append(second).append(third).toString();
    }

    public static int[] timeValues() {
        return EnumHelpers.values(3);
    }

    public static int[] timeValues1() {
        return EnumHelpers.values(3);
    }

    public static int[] timeValues2() {
        return EnumHelpers.values(3);
    }

    public static int[] timeValues3() {
        return EnumHelpers.values(6);
    }

    public static int[] timeValues4() {
        return EnumHelpers.values(4);
    }

    public static int[] timeValues5() {
        return EnumHelpers.values(4);
    }

    public static int[] timeValues6() {
        return EnumHelpers.values(3);
    }

    public static int[] timeValues7() {
        return EnumHelpers.values(3);
    }

    public static int[] timeValues8() {
        return EnumHelpers.values(5);
    }

    public static int[] timeValues9() {
        return EnumHelpers.values(2);
    }

    public static int[] timeValues10() {
        return EnumHelpers.values(3);
    }

    public static int[] timeValues11() {
        return EnumHelpers.values(4);
    }
}
