/*
 * Handles a scheduled alarm broadcast and decides whether, and which, notification to post.
 * onReceive binds the context to the shared helpers, reads the slot type from the "info" JSON
 * extra, and classifies the player as current or lapsed from the last login day. It drops the
 * alarm during quiet hours, then routes by type. The current and lapsed paths pick a kind and fill
 * a WidgetBase with its art, and sendNotification applies the app-open and daily-limit checks,
 * builds the views and posts them. Send times, daily counts and the alternating daily-challenge
 * copy persist in the "notifPrefs" preferences; afterwards the process may be ended two minutes
 * later if the app is not live.
 */
package in.mellavo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import in.mellavo.common.AnalyticsLogger;
import in.mellavo.common.CommonBridge;
import in.mellavo.common.ErrorLogger;
import in.mellavo.common.SessionUtils;
import in.mellavo.wordsearch.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Every instance field below is filled by onReceive for the current broadcast, so the send helpers
 * only work after onReceive has set context and playerProgress.
 */
public class AlarmReceiver extends BroadcastReceiver {
    private Context context = null;

    /**
     * Volatile because the exit timer reads it on its own thread. Both flags are static so the
     * app's screens can set them through setAppLive and setInGame while the receiver reads them.
     */
    private static volatile boolean appLive = false;
    private static boolean inGame = false;
    /**
     * Slot number read from the "type" field of the info JSON. 1 and 3 go through dispatchNotif, 4
     * goes to the daily quest and 5 to the daily challenge; any other value sends nothing. Slot 3
     * also selects the evening brain art, and only slots 1 and 3 update the last-daily timestamp.
     */
    private int notifType = 0;
    /**
     * A value of 0 means no kind was chosen, which makes the final switch in sendLapsedNotif
     * return without posting.
     */
    private int notifKind = 0;
    /**
     * Analytics label for the player's state: "C" plus cycleDay for current players, or "L" plus
     * lapsedDays otherwise, for example "L4". It is also put into the click intent as "day".
     */
    private String trackDay = "";
    private int lastLoginDay = 0;
    private int cycleDay = 0;
    private int currentDay = 0;
    /**
     * Days since the last login, kept in 0..364 by adding 365 when the difference is negative;
     * onReceive holds the arithmetic.
     */
    private int lapsedDays = 0;
    private boolean isCurrentPlayer = false;
    /**
     * When true, sendNotification skips both the app-open check and the daily limit. onReceive
     * sets it to false before routing, and sendDailyChallengeNotif sets it back to true.
     */
    private boolean bypassChecks = true;
    GameData playerProgress;

    /**
     * Set only after ErrorLogger.init succeeds; logException forwards exceptions only while it is
     * true.
     */
    public static boolean loggingEnabled = false;

    public static void setAppLive(final boolean status) {
        appLive = status;
    }

    public static void setInGame(final boolean status) {
        inGame = status;
    }

    /**
     * Stamps the time that dispatchNotif's twelve-hour gap reads, but only for slots 1 and 3, the
     * only slots that pass through that check.
     */
    private void saveLastDailyNotifTime() {
        if (notifType == 1 || notifType == 3) {
            Log.d("wordsearch", "notif: sent recently updated: " + SessionUtils.getCurrentTime());
            SharedPreferences.Editor sharedPreferencesEditor = context.getSharedPreferences("notifPrefs", Context.MODE_PRIVATE).edit();
            sharedPreferencesEditor.putLong("last_daily_notif", SessionUtils.getCurrentTime()).apply();
        }
    }

    /**
     * Unless the app is live, starts a one-shot timer that ends the process after 2*60*1000 =
     * 120000 ms. The flag is read again when the timer fires, so the app becoming live within
     * those two minutes prevents the exit.
     */
    private void scheduleAppExit() {
        Log.i("wordsearch", "exit application :: appLive: " + appLive);

        // kill the app only if it was closed
        if (appLive) return;

        Timer timer = new Timer();
        int freq = 2 * 60 * 1000; // ms

        // Scheduling the TimerTask after set time
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling inside run stops the Timer's background thread after this single
                // execution.
                timer.cancel();
                try {
                    if (appLive == false) {
                        Log.i("wordsearch","exit application");
                        System.exit(0);
                    }
                } catch (Exception ex) {
                    logException(ex);
                }
            }
        }, freq);
    }

    /**
     * Fallback for API levels below 16, called from buildNotification. It shows the widget's title
     * as both the collapsed text and the BigTextStyle text, not the custom RemoteViews.
     */
    private Notification buildCompatNotification(PendingIntent contentIntent, String contentTitle,
                                                 String tickerString, Bitmap largeIcon) {
        // create an old style notification builder using the support library
        NotificationCompat.Builder compatBuilder =
                new NotificationCompat.Builder(context, NotificationConfig.channelId);
        compatBuilder.setContentTitle(contentTitle);
        compatBuilder.setContentText(tickerString);
        compatBuilder.setContentIntent(contentIntent);
        compatBuilder.setLargeIcon(largeIcon);
        compatBuilder.setSmallIcon(R.mipmap.ic_launcher);
        compatBuilder.setOngoing(true);
        compatBuilder.setWhen(System.currentTimeMillis());
        compatBuilder.setAutoCancel(true);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(tickerString);
        compatBuilder.setStyle(bigTextStyle);

        // build and return the notification

        if (Build.VERSION.SDK_INT >= 26) {
            // Channels exist only from API 26, and there a notification without a channel is not
            // shown.
            compatBuilder.setChannelId(NotificationConfig.channelId);
        }
        return compatBuilder.build();
    }

    /**
     * Reads the label, icons and both RemoteViews from the widget, then picks a construction by
     * API level. Below 16 it uses the compat path. From 24 it uses the custom content setters.
     * From 16 to 23 it uses setContent plus the bigContentView field, which is assigned after
     * build because that builder has no setter for it.
     */
    private Notification buildNotification(PendingIntent contentIntent, WidgetBase w) {
        String contentTitle = w.getLabel();
        String tickerString = w.getTitle();
        Bitmap largeIcon = w.getIcon();
        int smallIconRes = w.getIconRes();
        RemoteViews expandedView = w.buildLarge();
        RemoteViews compactView = w.buildSmall();

        Notification notification;
        if (Build.VERSION.SDK_INT < 16) {
            notification = buildCompatNotification(contentIntent, contentTitle, tickerString, largeIcon);
        } else {

            // API 16 and above uses the Builder

            Notification.Builder builder = new Notification.Builder(context).setContentIntent(contentIntent).setLargeIcon(largeIcon)
                    .setSmallIcon(smallIconRes).setAutoCancel(true);

            if (Build.VERSION.SDK_INT >= 26) {
                builder.setChannelId(NotificationConfig.channelId);
            }

            if (Build.VERSION.SDK_INT >= 24) {
                // Null views are skipped, so the system uses its standard layout for that size.
                if (compactView != null) {
                    builder.setCustomContentView(compactView);
                }
                if (expandedView != null) {
                    builder.setCustomBigContentView(expandedView);
                }
                notification = builder.build();
            } else {
                if (compactView != null) {
                    builder.setContent(compactView);
                }
                notification = builder.build();
                if (expandedView != null) {
                    notification.bigContentView = expandedView;
                }
            }
        }

        return notification;
    }

    /**
     * Gate for slots 1 and 3. The send is skipped when the stamped last daily notification is less
     * than 12*60*60 = 43200 SessionUtils time units old, which is twelve hours if it counts
     * seconds. Otherwise it routes to the current or lapsed path. With no stamp, lastNotif is 0
     * and any larger current time passes.
     */
    void dispatchNotif() {
        String reason = "";
        long lastNotif = getLastDailyNotifTime();
        if (SessionUtils.getCurrentTime()-lastNotif < 12*60*60) {
            AnalyticsLogger.track("local", "not_sent", trackDay, "", ""+notifType, "", "sent_recently", "1", "");
            reason = NotifSkipReason.L_SENT_RECENTLY + "";
            Log.i("wordsearch", "notif: NO-NOTIF ::" + reason + " NOTIF-TYPE :: " + trackDay);
            return;
        }
        if (isCurrentPlayer) {
            sendCurrentPlayerNotif();
        } else {
            sendLapsedNotif();
        }
    }

    /**
     * Maps lapsedDays to a kind through a fixed table below 27 days. Unlisted days, such as 15 to
     * 21 or 26, leave notifKind at its starting 0, so nothing is sent. From day 27 the schedule
     * repeats every 14 days: index 0 gives the daily challenge or a hint, index 7 gives a hint,
     * and all other days log no_match and return.
     */
    void sendLapsedNotif() {
        WidgetBase w = null;
        int lapsed = lapsedDays;
        if (lapsed < 27) {
            // notification for lapsed days below 27
            switch (lapsed) {
                // simple grouping of the notifs
                case 1:
                case 6:
                case 12:
                case 24: {
                    notifKind = 1;  // hint
                    break;
                }
                case 2:
                case 7:
                case 13:
                case 23:{
                    if (playerProgress.isSdcnlEnabled()) {
                        notifKind = 6;  // daily challenge
                        break;
                    }
                    // otherwise fall back to hint
                    notifKind = 1;  // hint
                    break;
                }
                case 3:
                case 8:
                // If the reward is not visible, notifKind stays unset here and the final switch
                // returns without sending.
                case 11: {
                    // daily reward
                    if (playerProgress.isDailyRewardVisible()) {
                        notifKind = 5;  // daily reward
                    }
                    break;
                }
                case 4:
                case 9:
                case 22: {
                    notifKind = 1;  // hint
                    break;
                }
                case 5: {
                    notifKind = 3;  // country
                    break;
                }
                case 10:
                case 14:
                case 25: {
                    notifKind = 2;  // puzzle
                    break;
                }
            }
        } else {
            // Worked example: lapsed 41 gives (41-27)%14 = 0, a daily challenge. Lapsed 48 gives
            // 7, a hint. Lapsed 30 gives 3, which reaches default.
            int index14day = (lapsed - 27) % 14;

            switch (index14day) {
                case 0: {
                    // daily challenge
                    if (playerProgress.isSdcnlEnabled()) {
                        notifKind = 6;  // daily challenge
                        break;
                    }
                    // otherwise fall back to hint
                    notifKind = 1;  // hint
                    break;
                }
                case 7: {
                    notifKind = 1;  // hint
                    break;
                }
                default: {
                    AnalyticsLogger.track("local", "not_sent", trackDay, "", ""+notifType, "", "no_match", "1", "");
                    String reason = NotifSkipReason.L_NO_MATCH + "";
                    Log.i("wordsearch", "notif: NO-NOTIF ::" + reason + " NOTIF-TYPE :: " + trackDay);
                    return;
                }
            }
        }

        // Kind 6 uses the DailyChallengeWidget subclass and the others use the base class. Each
        // kind sets a challenge id that sendNotification reports as the notification name in
        // analytics and in the click intent.
        switch (notifKind) {
            case 1: {
                // HINT
                w = new WidgetBase(context);
                w.setChallengeId("hint");
                w.setTopImage(R.drawable.notif_top);
                w.setMiddleImage(R.drawable.notif_hint_middle);
                w.setBottomImage(R.drawable.notif_hint_bottom);
                w.setExtraImage(R.drawable.notif_hint_extra);
                w.setBackgroundRes(R.drawable.notif_hint_reward_background);
                break;
            }
            case 2: {
                // PUZZLE
                w = new WidgetBase(context);
                w.setChallengeId("puzzle");
                w.setTopImage(R.drawable.notif_top);
                w.setMiddleImage(R.drawable.notif_puzzle_middle);
                w.setBottomImage(R.drawable.notif_puzzle_bottom);
                w.setExtraImage(R.drawable.notif_puzzle_extra);
                w.setBackgroundRes(R.drawable.notif_challenge_background);
                break;
            }
            case 3: {
                // COUNTRY
                w = new WidgetBase(context);
                w.setChallengeId("country");
                w.setTopImage(R.drawable.notif_top);
                w.setMiddleImage(R.drawable.notif_country_middle);
                w.setBottomImage(R.drawable.notif_country_bottom);
                w.setExtraImage(R.drawable.notif_country_extra);
                w.setBackgroundRes(R.drawable.notif_challenge_background);
                break;
            }
            case 4: {
                // BRAIN
                w = new WidgetBase(context);
                w.setChallengeId("brain");
                w.setTopImage(R.drawable.notif_top);

                if (notifType == 3) {
                    w.setMiddleImage(R.drawable.notif_brain_middle);
                    w.setBottomImage(R.drawable.notif_brain_evening_bottom);
                    w.setExtraImage(R.drawable.notif_brain_evening_extra);
                } else {
                    w.setMiddleImage(R.drawable.notif_brain_middle);
                    w.setBottomImage(R.drawable.notif_brain_bottom);
                    w.setExtraImage(R.drawable.notif_brain_extra);
                }

                w.setBackgroundRes(R.drawable.notif_challenge_background);
                break;
            }
            case 5: {
                // DAILY REWARD
                w = new WidgetBase(context);
                w.setTopImage(R.drawable.notif_daily_reward_top);
                w.setBackgroundRes(R.drawable.notif_hint_reward_background);
                w.setChallengeId("daily_reward_1");
                w.setMiddleImage(R.drawable.notif_daily_reward1_middle);
                w.setBottomImage(R.drawable.notif_daily_reward1_bottom);
                w.setExtraImage(R.drawable.notif_daily_reward1_extra);
                break;
            }
            case 6: {
                // DAILY CHALLENGE
                w = new DailyChallengeWidget(context);
                w.setTopImage(R.drawable.notif_daily_challenge_top);
                w.setBackgroundRes(R.drawable.notif_challenge_background);

                // A stored 0 gives copy 1, after which 1 is stored. On the next send, 1 gives copy
                // 2 and 0 is stored. Successive daily-challenge notifications therefore alternate
                // between the two copies.
                int dcType = getLastDcType();
                if (dcType == 0) {
                    w.setChallengeId("daily_challenge_1");
                    w.setMiddleImage(R.drawable.notif_daily_challenge1_middle);
                    w.setBottomImage(R.drawable.notif_daily_challenge1_bottom);
                    w.setExtraImage(R.drawable.notif_daily_challenge1_extra);
                    Log.i("wordsearch", "notif: dc notif copy 1");
                } else {
                    w.setChallengeId("daily_challenge_2");
                    w.setMiddleImage(R.drawable.notif_daily_challenge2_middle);
                    w.setBottomImage(R.drawable.notif_daily_challenge2_bottom);
                    w.setExtraImage(R.drawable.notif_daily_challenge2_extra);
                    Log.i("wordsearch", "notif: dc notif copy 2");
                }

                saveLastSentDcType(w.getChallengeId().equals("daily_challenge_1") ? 1: 0);
                break;
            }
            default:
                // no notif
                return;
        }

        sendNotification(w);
        Log.i("wordsearch", "notif: sending L notif: " + notifKind);
    }

    /**
     * Tries kinds in priority order, each only if nothing earlier was chosen: daily reward, then
     * daily challenge, then the generic brain notification. The brain branch always applies, so
     * every call here reaches sendNotification.
     */
    void sendCurrentPlayerNotif() {
        WidgetBase w = new WidgetBase(context);
        // notification for current player
        boolean didSendNotification = false;
        // send daily reward
        if (!didSendNotification) {
            if (playerProgress.isDailyRewardVisible()) {
                long now = SessionUtils.getCurrentTime();
                long renderTime = playerProgress.getRenderTime();
                // The reward is offered only within 24*60*60 = 86400 time units after its render
                // time. For example, if it was rendered at 1000, it qualifies from 1000 up to
                // 87399.
                if (now >= renderTime && now < renderTime + 24*60*60) {
                    // send notif
                    didSendNotification = true;
                    notifKind = 5;
                    w.setTopImage(R.drawable.notif_daily_reward_top);
                    w.setBackgroundRes(R.drawable.notif_hint_reward_background);

                    // Reminded players get the milestone copy; otherwise odd render counts pick
                    // copy 1 and even counts pick copy 2.
                    if (playerProgress.isRemindedDaily()) {
                        w.setChallengeId("daily_reward_milestone");
                        w.setMiddleImage(R.drawable.notif_milestone_middle);
                        w.setBottomImage(R.drawable.notif_milestone_bottom);
                        w.setExtraImage(R.drawable.notif_milestone_extra);
                    } else if (playerProgress.getRenderCount() % 2 == 1) {
                        w.setChallengeId("daily_reward_1");
                        w.setMiddleImage(R.drawable.notif_daily_reward1_middle);
                        w.setBottomImage(R.drawable.notif_daily_reward1_bottom);
                        w.setExtraImage(R.drawable.notif_daily_reward1_extra);
                    } else {
                        w.setChallengeId("daily_reward_2");
                        w.setMiddleImage(R.drawable.notif_daily_reward2_middle);
                        w.setBottomImage(R.drawable.notif_daily_reward2_bottom);
                        w.setExtraImage(R.drawable.notif_daily_reward2_extra);
                    }
                }
            }
        }

        // send daily challenge
        if (!didSendNotification) {
            if (playerProgress.isSdcnlEnabled()) {
                didSendNotification = true;
                notifKind = 6;
                // Replaces the base widget created at the top, because the daily challenge needs
                // the DailyChallengeWidget subclass.
                w = new DailyChallengeWidget(context);
                w.setTopImage(R.drawable.notif_daily_challenge_top);
                w.setBackgroundRes(R.drawable.notif_challenge_background);

                // Same alternation of the two copies as in sendLapsedNotif.
                int dcType = getLastDcType();
                if (dcType == 0) {
                    w.setChallengeId("daily_challenge_1");
                    w.setMiddleImage(R.drawable.notif_daily_challenge1_middle);
                    w.setBottomImage(R.drawable.notif_daily_challenge1_bottom);
                    w.setExtraImage(R.drawable.notif_daily_challenge1_extra);
                    Log.i("wordsearch", "notif: dc notif copy 1");
                } else {
                    w.setChallengeId("daily_challenge_2");
                    w.setMiddleImage(R.drawable.notif_daily_challenge2_middle);
                    w.setBottomImage(R.drawable.notif_daily_challenge2_bottom);
                    w.setExtraImage(R.drawable.notif_daily_challenge2_extra);
                    Log.i("wordsearch", "notif: dc notif copy 2");
                }

                saveLastSentDcType(w.getChallengeId().equals("daily_challenge_1") ? 1: 0);
            }
        }

        // send generic
        if (!didSendNotification) {
            // send generic brain notif
            didSendNotification = true;
            notifKind = 4;
            // Reuses the base widget from the top of the method, which is still untouched whenever
            // this branch runs.
            w.setChallengeId("brain");
            w.setTopImage(R.drawable.notif_top);

            // Slot 3 selects the evening variant of the bottom and extra art.
            if (notifType == 3) {
                w.setMiddleImage(R.drawable.notif_brain_middle);
                w.setBottomImage(R.drawable.notif_brain_evening_bottom);
                w.setExtraImage(R.drawable.notif_brain_evening_extra);
            } else {
                w.setMiddleImage(R.drawable.notif_brain_middle);
                w.setBottomImage(R.drawable.notif_brain_bottom);
                w.setExtraImage(R.drawable.notif_brain_extra);
            }

            w.setBackgroundRes(R.drawable.notif_challenge_background);
        }

        sendNotification(w);
        Log.i("wordsearch", "notif: sending C notif: " + notifKind);
    }

    /**
     * Returns 0 when nothing has been stamped yet, so the first twelve-hour check passes.
     */
    private long getLastDailyNotifTime() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("notifPrefs", Context.MODE_PRIVATE);
        return sharedPreferences.getLong("last_daily_notif", 0);
    }

    /**
     * Stores 1 after copy 1 was sent and 0 after copy 2; getLastDcType reads this value to pick
     * the next copy.
     */
    private void saveLastSentDcType(int isType1) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("notifPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putInt("last_sent_dc_notif_type", isType1).apply();
    }

    /**
     * Slot 4 posts the daily quest only for a current player whose question is answered and for
     * whom isIdqcEnabled is false. In every other case nothing is sent or tracked.
     */
    private void sendDailyQuestNotif() {
        WidgetBase w;
        if (isCurrentPlayer && playerProgress.isQuestionAnswered()) {
            if (!playerProgress.isIdqcEnabled()) {
                // send notif
                w = new WidgetBase(context);
                w.setTopImage(R.drawable.notif_daily_reward_top);
                w.setBackgroundRes(R.drawable.notif_challenge_background);
                w.setChallengeId("daily_quest");
                w.setMiddleImage(R.drawable.notif_daily_quest_middle);
                w.setBottomImage(R.drawable.notif_daily_quest_bottom);
                w.setExtraImage(R.drawable.notif_daily_quest_extra);
                sendNotification(w);
            }
        }
    }

    private int getLastDcType() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("notifPrefs", Context.MODE_PRIVATE);
        return sharedPreferences.getInt("last_sent_dc_notif_type", 0);
    }

    /**
     * Slot 5 posts the daily challenge with bypassChecks set, so sendNotification ignores an open
     * app and the daily limit. The copy alternates as in sendLapsedNotif.
     */
    private void sendDailyChallengeNotif() {
        bypassChecks = true;
        WidgetBase w = new DailyChallengeWidget(context);
        w.setTopImage(R.drawable.notif_daily_challenge_top);
        w.setBackgroundRes(R.drawable.notif_challenge_background);

        int dcType = getLastDcType();
        if (dcType == 0) {
            w.setChallengeId("daily_challenge_1");
            w.setMiddleImage(R.drawable.notif_daily_challenge1_middle);
            w.setBottomImage(R.drawable.notif_daily_challenge1_bottom);
            w.setExtraImage(R.drawable.notif_daily_challenge1_extra);
            Log.i("wordsearch", "notif: dc notif copy 1");
        } else {
            w.setChallengeId("daily_challenge_2");
            w.setMiddleImage(R.drawable.notif_daily_challenge2_middle);
            w.setBottomImage(R.drawable.notif_daily_challenge2_bottom);
            w.setExtraImage(R.drawable.notif_daily_challenge2_extra);
            Log.i("wordsearch", "notif: dc notif copy 2");
        }

        saveLastSentDcType(w.getChallengeId().equals("daily_challenge_1") ? 1: 0);
        sendNotification(w);
    }

    /**
     * Counts sends per local calendar date. A stored date other than today resets the count to 0
     * before the increment, so the first send of a day stores 1. The -1 and "01/01/2000" defaults
     * both take that reset path on first use.
     */
    private void recordNotifSent() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("notifPrefs", Context.MODE_PRIVATE);
        int timesSent = sharedPreferences.getInt("times_sent", -1);
        String dateSent = sharedPreferences.getString("date_sent", "01/01/2000");
        Calendar calendar = Calendar.getInstance();
        String now = new SimpleDateFormat("dd/MM/yyyy").format(calendar.getTime());

        if (dateSent.equals(now)) {
            // no-op
        } else {
            timesSent = 0;
        }

        ++timesSent;
        Log.d("wordsearch", "notif: notif limit: times sent on " + now + " is " + timesSent);

        sharedPreferences.edit().putString("date_sent", now)
                .putInt("times_sent", timesSent).apply();
    }

    /**
     * The limit is three posts per local date. It is reached only when the stored count is at
     * least 3 and the stored "dd/MM/yyyy" string equals today's, so a count from an earlier day
     * never blocks.
     */
    private boolean isNotifLimitReached() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("notifPrefs", Context.MODE_PRIVATE);
        int timesSent = sharedPreferences.getInt("times_sent", -1);
        String dateSent = sharedPreferences.getString("date_sent", "01/01/2000");
        Calendar calendar = Calendar.getInstance();
        String now = new SimpleDateFormat("dd/MM/yyyy").format(calendar.getTime());

        if (timesSent >= 3 && dateSent.equals(now)) {
            Log.d("wordsearch", "notif: notif limit: "+ 3 + ", times sent on "+ dateSent + " is " + timesSent+ ", limit reached");
            return true;
        }

        Log.d("wordsearch", "notif: notif limit: "+ 3 + ", times sent on "+ dateSent + " is " + timesSent+ ", limit reached not reached");
        return false;
    }

    private void logException(Exception ex) {
        if (loggingEnabled) ErrorLogger.logException(ex);
    }

    /**
     * Runs the send checks and then posts. It returns false when the app is open outside a game or
     * the daily limit is hit, and true after posting. A device-level block does not stop the post;
     * it only turns the final analytics event into trackBlock.
     */
    private boolean sendNotification(WidgetBase w) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            if (notificationManager != null) {
                // Creating a channel whose id already exists leaves one channel with that id, so
                // this runs on every send.
                NotificationChannel notificationChannel = new NotificationChannel(NotificationConfig.channelId,
                        context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        // don't send the notif if the game is already running
        String notifName = w.getChallengeId();
        // The app-open check only applies outside a game; while inGame is true the notification is
        // still posted.
        if (!bypassChecks && appLive && !inGame) {
            Log.i("wordsearch", "notif:  Not sending notif as the app is open");
            AnalyticsLogger.track("local", "not_sent", trackDay, notifName, ""+notifType, "image", "app_open", "1", "");
            return false;
        }

        String trackType = "not_blocked";
        if (Build.VERSION.SDK_INT >= 24) {
            if (notificationManager != null && !notificationManager.areNotificationsEnabled()) {
                Log.d("wordsearch", "notif: System notification status - blocked in this device :'-(");
                trackType = "game_blocked";
            }
        }

        // daily send limit
        if (!bypassChecks) {
            if (isNotifLimitReached()) {
                AnalyticsLogger.track("local", "not_sent", trackDay, notifName, ""+notifType, "image", "limit_reached", "1", "");
                return false;
            }
        }

        Intent intent = new Intent(context, MainActivity.class);
        // An already-top MainActivity receives the intent instead of a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // These extras let MainActivity attribute a tap to the day label, challenge id and slot.
        Bundle bundle = new Bundle();
        bundle.putString("from", "local");
        bundle.putString("day", trackDay);
        bundle.putString("notifName", notifName);
        bundle.putString("notifSlot", notifType+"");
        bundle.putString("textOrImage", "image");
        intent.putExtras(bundle);

        Log.i("wordsearch", "Click tracking - on send:" + trackDay + ":" + notifName + ":" + notifType + ":image");

        // request code taken from the current time
        int requestCode = (int) SessionUtils.getCurrentTime();

        PendingIntent pendingIntent;
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) {
            // FLAG_IMMUTABLE stops other holders of the PendingIntent from altering its intent;
            // from API 31 a mutability flag is required.
            flags |= PendingIntent.FLAG_IMMUTABLE;
            pendingIntent = PendingIntent.getActivity(context, requestCode, intent, flags);
        } else {
            pendingIntent = PendingIntent.getActivity(context, requestCode, intent, flags);
        }

        // put together the custom notification
        Notification notification = buildNotification(pendingIntent, w);

        // lastly fire the notification
        notificationManager.notify(10022, notification);
        // The post above uses the fixed id 10022, so each new notification replaces the previous
        // one. Counting and stamping happen only after posting.
        recordNotifSent();
        saveLastDailyNotifTime();
        if (trackType.equals("game_blocked")) {
            AnalyticsLogger.track("local", "not_sent", trackDay, notifName, ""+notifType, "image", "trackBlock", "1", "");
        } else {
            AnalyticsLogger.track("local", "sent", trackDay, notifName, ""+notifType, "image", "", "1", "");
        }
        ErrorLogger.logNotifSent(trackDay, notifType + "", notifName,"image");

        return true;
    }

    /**
     * Slots 1 and 3 share dispatchNotif and differ only through notifType, which selects the art
     * and the stamping.
     */
    void handleType4Notif() {
        sendDailyQuestNotif();
    }

    void handleType1Notif() {
        dispatchNotif();
    }

    void handleType3Notif() {
        dispatchNotif();
    }

    /**
     * Entry point for each alarm. The context and helper singletons are bound before
     * GameData.getInstance is read. Everything else runs in one try, so a missing extras bundle,
     * bad JSON or a helper failure is only logged.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            this.context = context;
            try {
                ErrorLogger.init(context);
                loggingEnabled = true;
            } catch (Exception e1) {
                // error logging stays disabled
            }

            SessionUtils.setContext(context);
            CommonBridge.setContext(context);
            GameData.setContext(context);
            GameServices.setContext(context);
            AnalyticsLogger.setContext(context);

            playerProgress = GameData.getInstance();

            Bundle extras = intent.getExtras();
            // The alarm carries a JSON string such as {"type":3}; without it the alarm is tracked
            // as info_null and dropped.
            String info = extras.getString("info");
            if (info == null) {
                AnalyticsLogger.track("local", "info_null", "", "", "", "", "", "1", "");
                return;
            }
            JSONObject jobj = new JSONObject(info);
            // A missing or non-numeric type throws JSONException, which the outer catch logs.
            notifType = jobj.getInt("type");
            AnalyticsLogger.track("local", "alarm_received", "", "", ""+notifType, "", "", "1", "");

            Log.i("wordsearch", "notif: alarm received: " + notifType);

            // Cleared here so the regular checks apply; slot 5 sets it again.
            bypassChecks = false;
            lastLoginDay = playerProgress.getLastLoginDay();
            cycleDay = playerProgress.getCycleDay();
            currentDay = GameServices.getDayOfYear()-1;
            // Worked example: currentDay 10 and lastLoginDay 5 give 10-5-1 = 4 lapsed days. Across
            // a year end, currentDay 2 and lastLoginDay 360 give -359, which wraps to 6.
            lapsedDays = currentDay - lastLoginDay - 1;
            if (lapsedDays < 0) { lapsedDays += 365; }
            isCurrentPlayer = false;

            // general current player condition
            if (lastLoginDay == 0
                    || lastLoginDay == currentDay
                    || lastLoginDay == currentDay - 1
                    || lapsedDays == 0) {
                // Current means no recorded login day (0), a login today or yesterday, or zero
                // lapsed days. A login today makes lapsedDays -1, wrapped to 364, which only the
                // equality test catches.
                isCurrentPlayer = true;
            }

            if (isCurrentPlayer) {
                trackDay = "C" + cycleDay;
            } else {
                trackDay = "L" + lapsedDays;
            }

            Log.d("wordsearch", "notif: lastLogin"+lastLoginDay+", "+ "curDay"+currentDay+", "+"lapsedDays"+lapsedDays+", curPlayer"+
                    isCurrentPlayer+", trackDay"+trackDay);

            // no notifs from 11 pm till 7 am
            int hourOfDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            // Quiet hours use device local time: alarms from 23:00 through 06:59 are dropped
            // before any send.
            if (hourOfDay >= 23 || hourOfDay < 7) {
                Log.i("wordsearch", "notif: NO-NOTIF :: " + NotifSkipReason.EARLY_OR_LATE);
                AnalyticsLogger.track("local", "not_sent", trackDay, "", ""+notifType, "", "early_or_late", "1", "");
                return;
            }

            AnalyticsLogger.track("local", "trigger_notif", "", "", ""+notifType, "", "", "1", "");
            Log.i("wordsearch", "notif: notif params: " + lastLoginDay + ": " + cycleDay + ": " + currentDay
                    + ": " + lapsedDays + ": " + isCurrentPlayer + ": " + trackDay);
            // Types other than 1, 3, 4 and 5 reach no case and send nothing.
            switch(notifType) {
                case 1:
                    handleType1Notif();
                    break;
                case 3:
                    handleType3Notif();
                    break;
                case 4:
                    handleType4Notif();
                    break;
                case 5:
                    sendDailyChallengeNotif();
                    break;
            }
        } catch (Exception ex) {
            logException(ex);
            Log.i("wordsearch", "notif: exception " + ex.getMessage());
        }
        // The early returns for a missing info string and for quiet hours leave before this line.
        // The exit timer is therefore scheduled only after a routing attempt or a caught
        // exception.
        scheduleAppExit();
    }

    /**
     * Skip reasons appended as text to log lines; in this class only L_SENT_RECENTLY, L_NO_MATCH
     * and EARLY_OR_LATE are used.
     */
    public enum NotifSkipReason {
        SENT_RECENTLY,
        C_0,
        C_NO_MATCH,
        C_SENT_RECENTLY,
        L_0,
        L_NO_MATCH,
        L_SENT_RECENTLY,
        NO_LIVES,
        DB_GRANTED,
        PU_DIFFERENT,
        EARLY_OR_LATE
    }
}
