/*
 * Checks TextsKt.contains on case-sensitive and case-insensitive matches, on a needle longer than
 * the text, and on an empty needle, which is expected to be found.
 */
package app.text;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextsKtTest {
    @Test
    public void containsWithAndWithoutCase() {
        assertTrue(TextsKt.contains("Word Search", "Search", false, 0, null));
        assertFalse(TextsKt.contains("Word Search", "search", false, 0, null));
        assertTrue(TextsKt.contains("Word Search", "search", true, 0, null));
        // Mask bit 2 is expected to override ignoreCase true.
        assertFalse(TextsKt.contains("Word Search", "search", true, 2, null));
        assertFalse(TextsKt.contains("Word", "Words", true, 0, null));
        assertTrue(TextsKt.contains("Word", "", false, 2, null));
    }
}
