/*
 * Checks, under Robolectric, how NativeBridge, CommonForwarder and GameServices send messages to
 * the Dart side, hold back first-launch tracking, detect clock drift, run the battery monitor and
 * handle server responses. Results are read from ShadowLog: diagnostics under the "wordsearch"
 * tag, and Dart messages through TestSupport.dartMessages. Much of this state is static, such as
 * FlutterBridge's channel and GameData's flags, so each test sets what it depends on before
 * calling in.
 */
package in.mellavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.util.Log;

import in.mellavo.common.SessionUtils;
import in.mellavo.common.flutter.FlutterBridge;
import in.mellavo.wordsearch.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NativeBridgeTest {
    private static boolean logged(String tag, int level, String text) {
        // True when any line under tag has exactly this level and contains text as a plain
        // substring.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.type == level && log.msg.contains(text));
    }

    @Test
    public void messagesReachTheDartSideOnceTheChannelIsOpen() {
        // With no channel, the message is dropped and only a debug line records it, arguments
        // included.
        FlutterBridge.setChannel(null);
        NativeBridge.sendTrackingMessage("{\"early\":1}");
        assertTrue(logged("wordsearch", Log.DEBUG, "no channel yet, dropped sendMessage: {json={\"early\":1}"));

        TestSupport.launch();
        ShadowLog.clear();
        // sendTrackingEvent forwards its JSON but not the event name, so the name never appears
        // among Dart messages.
        NativeBridge.sendTrackingEvent("dropped_name", "{\"e\":1}");
        NativeBridge.shareDataBetweenGames();
        NativeBridge.requestSharedData();
        GameServices.verifyPurchase("sku", "token", "payload");
        String dart = TestSupport.dartMessages();
        assertTrue(dart.contains("sendMessage: {json={\"e\":1}"));
        assertFalse(dart.contains("dropped_name"));
        assertTrue(dart.contains("\"action\":\"shareDataBetweenGames\""));
        assertTrue(dart.contains("\"action\":\"gettingSharedData\""));
        // Purchase verification in this setup reports status Failed.
        assertTrue(dart.contains("\"action\":\"adjustPurchaseVerification\",\"status\":\"Failed\""));
    }

    @Test
    public void firstLaunchTrackingWaitsForStartup() {
        // Before startup completes, first-launch tracking sends nothing, even with a channel set
        // and firstLaunch true.
        GameData.startupComplete = false;
        GameData.firstLaunch = true;
        FlutterBridge.setChannel(new io.flutter.plugin.common.MethodChannel("test"));
        NativeBridge.trackFirstLaunch();
        assertFalse(TestSupport.dartMessages().contains("pii_flutter_debug"));

        TestSupport.launch();
        ShadowLog.clear();
        NativeBridge.trackFirstLaunch();
        // After launch, the values list starts with the debug label, first_tracking, an empty
        // string and the session's user id.
        assertTrue(TestSupport.dartMessages().contains("\"values\":[\"pii_flutter_debug\",\"first_tracking\",\"\",\"" + SessionUtils.getUserId()));

        GameData.firstLaunch = false;
        ShadowLog.clear();
        NativeBridge.trackFirstLaunch();
        // With firstLaunch off, nothing reaches the Dart side, so the joined log is empty.
        assertEquals("", TestSupport.dartMessages());
    }

    @Test
    public void commonForwarderReachesEachTarget() {
        TestSupport.launch();
        ShadowLog.clear();
        long before = System.currentTimeMillis();
        long time = CommonForwarder.getTimeMillis();
        // getTimeMillis must fall between two System.currentTimeMillis readings taken around it.
        assertTrue(time >= before && time <= System.currentTimeMillis());

        CommonForwarder.forwardPspnEvent("quest_done", "q1");
        CommonForwarder.forwardPspnMetric("fps", "{\"v\":60}");
        CommonForwarder.sendJson("{\"route\":\"pspn\"}", true);
        CommonForwarder.notifyGame("key", "value");
        String dart = TestSupport.dartMessages();
        assertTrue(dart.contains("\"action\":\"event\",\"name\":\"quest_done\",\"data\":\"q1\""));
        // The metric's JSON arrives as an escaped string inside data, not as a nested object.
        assertTrue(dart.contains("\"action\":\"metric\",\"name\":\"fps\",\"data\":\"{\\\"v\\\":60}\""));
        assertTrue(dart.contains("sendJson: {json={\"route\":\"pspn\"}, v4=true}"));
        // notifyGame's value never reaches the Dart side.
        assertFalse(dart.contains("value"));

        CommonForwarder.logException(new IllegalStateException("broken"));
        // Exceptions are logged at error level as simple class name and message.
        assertTrue(logged("wordsearch", Log.ERROR, "IllegalStateException: broken"));

        CommonForwarder.applyConsentFlags(2, true, false);
        SharedPreferences consent = RuntimeEnvironment.getApplication().getSharedPreferences("pspn_consent", 0);
        // Each getter default is the opposite of the expected value, so a missing key fails the
        // check.
        assertEquals(2, consent.getInt("request_consent", -1));
        assertTrue(consent.getBoolean("show_ads", false));
        assertFalse(consent.getBoolean("show_mmp", true));

        // isAllowed answers true even for an arbitrary name with empty JSON.
        assertTrue(CommonForwarder.isAllowed("any", "{}"));
    }

    @Test
    public void clockDriftIsAGapOfOver300Seconds() {
        // With the last active time at zero there is no drift. A timestamp 250 behind the current
        // time stays under the limit of 300, and one 400 ahead exceeds it.
        MainActivity.setLastActiveTime(0);
        assertFalse(NativeBridge.hasClockDrift());
        NativeBridge.setTimestamp(SessionUtils.getCurrentTime() - 250);
        assertFalse(NativeBridge.hasClockDrift());
        NativeBridge.setTimestamp(SessionUtils.getCurrentTime() + 400);
        assertTrue(NativeBridge.hasClockDrift());
    }

    @Test
    public void batteryMonitorTimesOnlyDebugTrackingSessions() throws Exception {
        // With dt false in the saved data, the monitor logs that the app was not installed from a
        // DT build.
        TestSupport.writeNativeData("{\"dt\":false}");
        ActivityController<MainActivity> main = TestSupport.launch();
        assertSame(main.get(), SessionUtils.activities.get("MainActivity"));
        try {
            long before = SessionUtils.getCurrentTime();
            NativeBridge.startBatteryMonitor();
            // Starting the monitor also sets the last active time to at least the time read just
            // before.
            assertTrue(MainActivity.getLastActiveTime() >= before);
            assertTrue(logged("wordsearch", Log.DEBUG, "battery log: not installed from DT build"));

            TestSupport.writeNativeData("{\"dt\":true}");
            // GameData.getInstance is called after the file is rewritten with dt true. The next
            // start then logs that its timer starts.
            GameData.getInstance();
            NativeBridge.startBatteryMonitor();
            assertTrue(logged("wordsearch", Log.DEBUG, "battery log: starting timer"));
            // Pausing and stopping the activity cancels the timer.
            main.pause().stop();
            assertTrue(logged("wordsearch", Log.DEBUG, "battery log: cancelling timer"));

            ShadowLog.clear();
            NativeBridge.startBatteryMonitor();
            // Destroying the activity cancels a restarted timer and removes MainActivity from
            // SessionUtils.activities.
            main.destroy();
            assertTrue(logged("wordsearch", Log.DEBUG, "battery log: cancelling timer"));
            assertNull(SessionUtils.activities.get("MainActivity"));
        } finally {
            // Cancelling in finally keeps a running timer from outliving a failed assertion.
            NativeBridge.cancelBatteryTimer();
        }
    }

    @Test
    public void serverResponsesMissingAKeyAreReported() {
        TestSupport.launch();
        NativeBridge.handleServerResponse("{\"s\":true,\"c\":\"track\",\"a\":\"x\",\"d\":{}}");
        // A response with the d key logs no error. The same response without d logs an error
        // naming the missing key.
        assertTrue(ShadowLog.getLogsForTag("wordsearch").stream().noneMatch(log -> log.type == Log.ERROR));
        NativeBridge.handleServerResponse("{\"s\":true,\"c\":\"track\",\"a\":\"x\"}");
        assertTrue(logged("wordsearch", Log.ERROR, "No value for d"));
    }
}
