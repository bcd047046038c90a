/*
 * Int helpers: max and min delegate to Math; range wraps both bounds in an IntRange, unchecked and
 * unordered.
 */
package app.math;

public class IntMathBase {
    public static int max(int value1, int value2) {
        return Math.max(value1, value2);
    }

    public static int min(int value1, int value2) {
        return Math.min(value1, value2);
    }

    public static IntRange range(int value1, int value2) {
        return new IntRange(value1, value2);
    }
}
