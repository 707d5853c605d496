package androidx.recyclerview.widget;

/**
 * The app's own small helpers (not part of RecyclerView). An unboxed enum is an int:
 * a constant is its ordinal + 1 and null is 0.
 */
public final class EnumHelpers {

    /** values() of an unboxed enum with n constants: {1, 2, ..., n}. */
    public static int[] values(int n) {
        int[] values = new int[n];
        for (int i = 0; i < n; i++) {
            values[i] = i + 1;
        }
        return values;
    }

    /** ordinal() of an unboxed enum constant; 0 (null) throws. */
    public static int ordinal(int v) {
        if (v == 0) {
            throw new NullPointerException();
        }
        return v - 1;
    }

    public static StringBuilder builder(String a, String b) {
        return new StringBuilder().append(a).append(b);
    }

    public static StringBuilder builder(String a) {
        return new StringBuilder().append(a);
    }
}
