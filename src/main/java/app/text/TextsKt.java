/*
 * Static text helper that passes all five arguments unchanged to TextKernel.contains and returns
 * its boolean result.
 */
package app.text;

public final class TextsKt extends TextBase {
    public static boolean contains(CharSequence text, CharSequence other, boolean ignoreCase, int mask, Object extra) {
        return TextKernel.contains(text, other, ignoreCase, mask, extra);
    }
}
