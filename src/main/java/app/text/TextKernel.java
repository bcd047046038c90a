package app.text;

public class TextKernel {
    /**
     * True when other occurs in text. Bit value 2 of mask means ignoreCase takes its default,
     * false; extra is unused.
     */
    public static boolean contains(CharSequence text, CharSequence other, boolean ignoreCase, int mask, Object extra) {
        if ((mask & 2) != 0) {
            ignoreCase = false;
        }
        String haystack = text.toString();
        String needle = other.toString();
        // An empty needle matches at start 0 and gives true. A needle longer than the text never
        // enters the loop and gives false.
        for (int start = 0; start + needle.length() <= haystack.length(); start++) {
            if (haystack.regionMatches(ignoreCase, start, needle, 0, needle.length())) {
                return true;
            }
        }
        return false;
    }
}
