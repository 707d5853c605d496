package app.ui;

import androidx.recyclerview.widget.x_2;

/**
 * Each accessor passes a fixed argument to x_2.g. Several share an argument; for example,
 * timeValues, timeValues1 and timeValues2 all pass 3.
 */
public final class TimeValueArrays {
    /**
     * A null first argument throws. Later null arguments are appended as "null".
     */
    public static String concat3(String first, String second, String third) {
        return new StringBuilder(first).append(second).append(third).toString();
    }

    public static int[] timeValues() {
        return x_2.g(3);
    }

    public static int[] timeValues1() {
        return x_2.g(3);
    }

    public static int[] timeValues2() {
        return x_2.g(3);
    }

    public static int[] timeValues3() {
        return x_2.g(6);
    }

    public static int[] timeValues4() {
        return x_2.g(4);
    }

    public static int[] timeValues5() {
        return x_2.g(4);
    }

    public static int[] timeValues6() {
        return x_2.g(3);
    }

    public static int[] timeValues7() {
        return x_2.g(3);
    }

    public static int[] timeValues8() {
        return x_2.g(5);
    }

    public static int[] timeValues9() {
        return x_2.g(2);
    }

    public static int[] timeValues10() {
        return x_2.g(3);
    }

    public static int[] timeValues11() {
        return x_2.g(4);
    }
}
