/*
 * Launches MainActivity twice: first with no native data, as a first launch, then after writing
 * native data, checking what GameData loads and what reaches the Dart side.
 */
package in.mellavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import in.mellavo.common.SessionUtils;
import in.mellavo.wordsearch.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void firstLaunchThenLaunchWithNativeData() throws Exception {
        MainActivity activity = TestSupport.launch().get();
        assertTrue(GameData.startupComplete);
        assertTrue(TestSupport.dartMessages().contains("\"values\":[\"first_launch\""));
        assertTrue(TestSupport.dartMessages().contains("\"action\":\"nativeInitDone\""));
        // The lifecycle callbacks list the started activity under its local class name.
        assertSame(activity, SessionUtils.activities.get("MainActivity"));

        TestSupport.writeNativeData("{\"cl\":12,\"ll\":40,\"nrm\":7,\"pi\":\"p1\",\"tr\":\"t1\"}");
        ShadowLog.clear();
        // Static state survives between launches in one JVM, so the flag is reset by hand.
        GameData.firstLaunch = false; // as in a new process
        TestSupport.launch();
        GameData game = GameData.getInstance();
        assertEquals(12, game.getCycleDay());
        assertEquals(40, game.getLastLoginDay());
        assertEquals(7, game.getNormalCount());
        assertEquals("p1", game.getPlayerId());
        assertEquals("t1", game.getTrackingId());
        // The log was cleared before the second launch, so this checks that launch alone.
        assertFalse(TestSupport.dartMessages().contains("first_launch"));
    }
}
