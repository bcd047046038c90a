/*
 * Checks IntsKt.max and min on mixed-sign and all-negative pairs, and that range keeps both bounds
 * as given.
 */
package app.math;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IntsKtTest {
    @Test
    public void maxMinAndRange() {
        assertEquals(7, IntsKt.max(7, -3));
        assertEquals(-2, IntsKt.max(-5, -2));
        assertEquals(-3, IntsKt.min(7, -3));
        assertEquals(-5, IntsKt.min(-5, -2));
        IntRange range = IntsKt.range(2, 5);
        assertEquals(2, range.getFirst());
        assertEquals(5, range.getLast());
    }
}
