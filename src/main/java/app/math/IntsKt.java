/*
 * Static int helpers that each pass both arguments, in order, to the same-named static method of
 * IntMathBase and return its result unchanged.
 */
package app.math;

public final class IntsKt extends IntMathBase {
    public static int max(int value1, int value2) {
        return IntMathBase.max(value1, value2);
    }

    public static int min(int value1, int value2) {
        return IntMathBase.min(value1, value2);
    }

    public static IntRange range(int value1, int value2) {
        return IntMathBase.range(value1, value2);
    }
}
