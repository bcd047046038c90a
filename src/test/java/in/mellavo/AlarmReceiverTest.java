/*
 * Drives the alarm receiver under Robolectric. Each check writes the native data the Dart side
 * would save, schedules an alarm through GameServices, fires it with the shadow AlarmManager and
 * reads which notification was posted. The recent-send preferences, the receiver's in-game flag
 * and the default time zone carry over between fires, so tests reset them with forgetSends,
 * setInGame and setLocalHour. Skipped sends are checked through the messages that reached the Dart
 * side.
 */
package in.mellavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import in.mellavo.common.SessionUtils;
import in.mellavo.common.flutter.FlutterBridge;
import in.mellavo.wordsearch.MainActivity;

import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    private Application app;
    private ActivityController<MainActivity> main;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        // Local noon before launch, so fires fall in posting hours; hour 2 is skipped as
        // early_or_late below.
        setLocalHour(12);
        app = RuntimeEnvironment.getApplication();
        main = TestSupport.launch();
        // With the flag off, fires are skipped as app_open.
        AlarmReceiver.setInGame(true);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Sets the default time zone so that the local hour is the given one, whatever the clock says.
     */
    private static void setLocalHour(int hour) {
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Maps the difference into -11..12 hours, a valid ZoneOffset: for hour 12 at 03 UTC,
        // floorMod(20, 24) - 11 gives +9; for hour 2 at 20 UTC, floorMod(-7, 24) - 11 gives +6.
        int offset = Math.floorMod(hour - utcHour + 11, 24) - 11;
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset)));
    }

    private List<ScheduledAlarm> alarmsWithId(int id) {
        // Matches on the PendingIntent request code; the tests pass the alarm type as this id.
        return alarms.getScheduledAlarms().stream()
                .filter(alarm -> shadowOf(alarm.operation).getRequestCode() == id).collect(Collectors.toList());
    }

    /**
     * Schedules the alarm as GameServices does, delivers it as Android does, and gives the name of
     * the notification posted, or null.
     */
    private String fire(int type, String nativeData) throws Exception {
        TestSupport.writeNativeData(nativeData);
        notifications.cancelAll();
        GameServices.scheduleAlarm(type, 13, 0, 0);
        alarms.fireAlarm(alarmsWithId(type).get(0));
        shadowOf(Looper.getMainLooper()).idle();
        // The notification id the receiver posts under; null when nothing was posted.
        Notification notification = shadowOf(notifications).getNotification(10022);
        return notification == null ? null : shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("notifName");
    }

    private void forgetSends() {
        // Uses commit, not apply, so the keys are gone before the next fire reads them; otherwise
        // sent_recently or limit_reached could block it.
        app.getSharedPreferences("notifPrefs", Context.MODE_PRIVATE).edit().remove("last_daily_notif").remove("times_sent").commit();
    }

    /**
     * The last login day ("ll") that makes a player lapsed by the given days today.
     */
    private static int lastLoginFor(int lapsed) {
        int currentDay = GameServices.getDayOfYear() - 1;
        // Gives a day in 1..365. With day of year 100 and 8 days lapsed, floorMod(89, 365) + 1 =
        // 90; with day 3, it wraps to floorMod(-8, 365) + 1 = 358.
        return Math.floorMod(currentDay - lapsed - 2, 365) + 1;
    }

    private void assertDailyAlarms(int minutes) {
        // Each alarm id with the hour it should ring, all at the minute given by nrm.
        int[][] idsAndHours = {{1, 13}, {3, 18}, {4, 19}};
        for (int[] idAndHour : idsAndHours) {
            ScheduledAlarm alarm = alarmsWithId(idAndHour[0]).get(0);
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.getTriggerAtMs());
            assertEquals(idAndHour[1], at.get(Calendar.HOUR_OF_DAY));
            assertEquals(minutes, at.get(Calendar.MINUTE));
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
            assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, alarm.getWindowLengthMs());
        }
        // Exactly three alarms, so rescheduling replaces the earlier ones rather than adding to
        // them.
        assertEquals(3, alarms.getScheduledAlarms().size());
    }

    @Test
    public void dartSetsUpDailyAndTestAlarms() throws Exception {
        TestSupport.writeNativeData("{\"nrm\":25}");
        FlutterBridge.getChannel().callFromDart("handleDartCall", Collections.singletonMap("a", "setupDailyAlarm"));
        assertDailyAlarms(25);

        TestSupport.writeNativeData("{\"nrm\":40}");
        // After nrm changes to 40, rescheduling moves all three to minute 40.
        NativeBridge.rescheduleAlarms();
        assertDailyAlarms(40);

        long before = System.currentTimeMillis();
        FlutterBridge.getChannel().callFromDart("handleDartCall", Collections.singletonMap("a", "sendTestNotif"));
        ScheduledAlarm test = alarmsWithId(5).get(0);
        // The test alarm, id 5, is one-shot and rings between 3 and 7 seconds after the call.
        assertEquals(0, test.getIntervalMs());
        long ahead = test.getTriggerAtMs() - before;
        assertTrue("" + ahead, ahead > 3000 && ahead < 7000);
    }

    @Test
    public void currentPlayerGetsRewardThenChallengeThenBrain() throws Exception {
        long now = SessionUtils.getCurrentTime();
        String player = "{\"ll\":0,\"drv\":%b,\"drndt\":%d,\"drmrd\":%b,\"drndr\":%d,\"sdcnl\":%b}";
        // Columns are alarm type, drv, drndt in epoch seconds, drmrd, drndr, sdcnl and the
        // expected name. drmrd true gives the milestone; with drndt a minute old, drndr 3 and 4
        // give rewards 1 and 2; a 25-hour-old drndt gives a challenge; drv and sdcnl both false
        // give brain.
        Object[][] cases = {
                {3, true, now - 60, true, 4, true, "daily_reward_milestone"},
                {1, true, now - 60, false, 3, true, "daily_reward_1"},
                {1, true, now - 60, false, 4, true, "daily_reward_2"},
                {1, true, now - 25 * 60 * 60, false, 4, true, "daily_challenge_1"},
                {1, false, now - 60, false, 4, true, "daily_challenge_2"},
                {1, false, now - 60, false, 4, false, "brain"},
        };
        for (Object[] c : cases) {
            // Each case starts with no recorded sends, so sent_recently and the send limit cannot
            // skip it.
            forgetSends();
            String data = String.format(player, c[1], c[2], c[3], c[4], c[5]);
            assertEquals(data, c[6], fire((Integer) c[0], data));
        }
    }

    @Test
    public void lapsedPlayerGetsTheKindOfTheLapsedDay() throws Exception {
        // Robolectric keeps one receiver for the app, where Android makes one a broadcast: the days
        // that post nothing come first, while its notifKind is still 0.
        Object[][] cases = {
                {8, false, false, null}, {15, true, true, null}, {1, true, false, "hint"},
                {2, true, false, "daily_challenge_1"}, {7, false, false, "hint"}, {3, false, true, "daily_reward_1"},
                {5, false, false, "country"}, {10, false, false, "puzzle"}, {41, true, false, "daily_challenge_2"},
                {55, false, false, "hint"}, {34, false, false, "hint"}, {28, true, true, null},
        };
        // Columns are days lapsed, sdcnl, drv and the expected notification name or null; every
        // case fires alarm 3.
        for (Object[] c : cases) {
            forgetSends();
            String data = "{\"ll\":" + lastLoginFor((Integer) c[0]) + ",\"sdcnl\":" + c[1] + ",\"drv\":" + c[2] + "}";
            assertEquals("lapsed " + c[0], c[3], fire(3, data));
        }
        // The 28-day case posts nothing, yet is still tracked with values L28, an empty field, 3,
        // an empty field and no_match.
        assertTrue(TestSupport.dartMessages().contains("\"L28\",\"\",\"3\",\"\",\"no_match\""));
    }

    @Test
    public void dailyQuestAndDailyChallengeAlarms() throws Exception {
        // Alarm 4 is expected to post daily_quest only for a current player with ssdqn true and
        // idqc false; idqc true, a 4-day lapse or ssdqn false post nothing.
        assertEquals("daily_quest", fire(4, "{\"ll\":0,\"ssdqn\":true,\"idqc\":false}"));
        assertNull(fire(4, "{\"ll\":0,\"ssdqn\":true,\"idqc\":true}"));
        assertNull(fire(4, "{\"ll\":" + lastLoginFor(4) + ",\"ssdqn\":true,\"idqc\":false}"));
        assertNull(fire(4, "{\"ll\":0,\"ssdqn\":false}"));

        assertEquals("daily_challenge_1", fire(5, "{}"));
        FrameLayout parent = new FrameLayout(app);
        Notification posted = shadowOf(notifications).getNotification(10022);
        assertEquals(R.layout.widget_large_view2, posted.bigContentView.getLayoutId());
        // Inflates the small view into a throwaway parent to read its text, which should be
        // today's day of the month.
        View small = posted.contentView.apply(app, parent);
        String day = "" + Calendar.getInstance().get(Calendar.DATE);
        assertEquals(day, ((TextView) small.findViewById(R.id.widget2_daily_text)).getText().toString());
        // Repeated alarm 5 fires alternate between daily_challenge_2 and daily_challenge_1.
        assertEquals("daily_challenge_2", fire(5, "{}"));
        assertEquals("daily_challenge_1", fire(5, "{}"));
    }

    @Test
    public void skippedSendsAreTrackedNotPosted() throws Exception {
        String current = "{\"ll\":0,\"drv\":false,\"sdcnl\":false,\"ssdqn\":true,\"idqc\":false}";
        assertEquals("brain", fire(1, current));
        // Alarm 3 right after alarm 1 is skipped and tracked as sent_recently.
        assertNull(fire(3, current));
        assertTrue(TestSupport.dartMessages().contains("\"sent_recently\""));

        assertEquals("daily_quest", fire(4, current));
        assertEquals("daily_quest", fire(4, current));
        // After brain and two quests, the third quest fire is skipped as limit_reached.
        assertNull(fire(4, current));
        assertTrue(TestSupport.dartMessages().contains("\"limit_reached\""));

        forgetSends();
        AlarmReceiver.setInGame(false);
        // With sends forgotten but the flag off, the fire is skipped as app_open.
        assertNull(fire(4, current));
        assertTrue(TestSupport.dartMessages().contains("\"app_open\""));

        AlarmReceiver.setInGame(true);
        // At local hour 2, the fire is expected to be skipped as early_or_late.
        setLocalHour(2);
        assertNull(fire(4, current));
        assertTrue(TestSupport.dartMessages().contains("\"early_or_late\""));
    }

    @Test
    public void notificationClickOpensTheGameAndIsTracked() throws Exception {
        assertEquals("daily_challenge_1", fire(5, "{\"ll\":0}"));
        // Sends the tap's PendingIntent, which is expected to start MainActivity with from=local.
        shadowOf(notifications).getNotification(10022).contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("local", opened.getStringExtra("from"));

        // Clears the captured log so only messages from the click can satisfy the check below.
        ShadowLog.clear();
        main.newIntent(opened);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TestSupport.dartMessages().contains("\"trackNotification\",\"game\":\"in.mellavo.wordsearch\",\"values\":[\"local\",\"click\",\"C0\",\"daily_challenge_1\",\"5\""));
    }
}
