/*
 * Calls handleDartCall on the channel with argument maps, as the Dart side would, and checks the
 * answers and the messages sent back. It covers purchase verification statuses, attribution
 * tracking with the tracking id that is kept, and the null answer to an unknown action.
 */
package in.mellavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import e.a.a.i1.i_2;
import e.a.a.i1.j_2;

import in.mellavo.common.flutter.FlutterBridge;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DartCallTest {
    private static Object callFromDart(String... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // Keys and values alternate, so an odd count would fail on the missing value.
            arguments.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return FlutterBridge.getChannel().callFromDart("handleDartCall", arguments);
    }

    @Test
    public void purchaseVerificationSendsItsStatus() {
        TestSupport.launch();
        String[] call = {"a", "adjustPurchaseVerification", "sku", "coins_100", "purchaseToken", "tok", "developerPayload", "p"};
        // The call answers the string "true", not a Boolean.
        assertEquals("true", callFromDart(call));
        // Before any answer is set, the status is expected to be Failed.
        assertTrue(TestSupport.dartMessages().contains("{\"route\":\"native\",\"action\":\"adjustPurchaseVerification\",\"status\":\"Failed\"}"));
        // Each value given to setAnswer, paired with the status expected in the next message.
        Object[][] answers = {{i_2.a, "Passed"}, {i_2.c, "Unknown"}, {null, "Not verified"}};
        for (Object[] answer : answers) {
            j_2.setAnswer((i_2) answer[0]);
            callFromDart(call);
            assertTrue(TestSupport.dartMessages().contains("\"status\":\"" + answer[1] + "\""));
        }
    }

    @Test
    public void attributionCallsKeepTheFirstTrackingId() throws Exception {
        TestSupport.launch();
        assertEquals("true", callFromDart("a", "adjustCustomInstall", "refid", "r1", "syncid", "s1", "eventName", "install"));
        assertEquals("true", callFromDart("a", "adjustEvent", "refid", "r2", "eventToken", "tk", "duration", "9", "eventName", "level_up"));
        String dart = TestSupport.dartMessages();
        assertTrue(dart.contains("\"action\":\"customInstall\",\"refid\":\"r1\",\"syncid\":\"s1\""));
        assertTrue(dart.contains("\"action\":\"event\",\"refid\":\"r2\",\"eventToken\":\"tk\",\"duration\":\"9\""));
        // Each call is also sent as analytics with runtime, adjust_event, its event name and
        // native.
        assertTrue(dart.contains("\"values\":[\"runtime\",\"adjust_event\",\"install\",\"native\""));
        assertTrue(dart.contains("\"values\":[\"runtime\",\"adjust_event\",\"level_up\",\"native\""));
        // The second call carried refid r2, yet the tracking id stays r1.
        assertEquals("r1", GameData.getInstance().getTrackingId());
    }

    @Test
    public void unknownActionAnswersNull() {
        TestSupport.launch();
        assertNull(callFromDart("a", "noSuchAction"));
    }
}
