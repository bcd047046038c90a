/*
 * Provides native helpers: reading a stream into text, building paths under the app's Flutter
 * directory, scheduling and cancelling notification alarms through AlarmManager, and passing
 * purchase details to j_2.c while turning a g_2 result into a status message for Flutter. Every
 * path and alarm helper reads appContext, so setContext must run first. setupDailyAlarm clears
 * alarm ids 1 to 4 and schedules ids 1, 3 and 4 as daily repeating alarms. Id 5 is a one-shot test
 * alarm.
 */
package in.mellavo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import e.a.a.i1.j_2;
import e.a.a.i1.l_2;

import in.mellavo.common.ErrorLogger;
import in.mellavo.common.SessionUtils;
import in.mellavo.common.flutter.FlutterBridge;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;

import org.json.JSONObject;

public class GameServices implements l_2 {
    private static Context appContext;

    public static boolean sendGameMessage(String action, String data) {
        return false;
    }

    /**
     * Hands the purchase details to j_2.c together with a new GameServices instance, whose a
     * method turns a g_2 result into a message for Flutter.
     */
    public static void verifyPurchase(String sku, String purchaseToken, String payload) {
        j_2.c(sku, purchaseToken, payload, new GameServices());
    }

    public void a(e.a.a.i1.g_2 result) {
        // Any value of result.a() other than the three compared below keeps "Not verified". The
        // message reuses the action name that NativeBridge.handleDartCall accepts, and send
        // failures are dropped silently.
        String status = "Not verified";
        if(result.a() == e.a.a.i1.i_2.a) {
            status = "Passed";
        } else if(result.a() == e.a.a.i1.i_2.b) {
            status = "Failed";
        } else if(result.a() == e.a.a.i1.i_2.c) {
            status = "Unknown";
        }
        try {
            JSONObject data = new JSONObject();
            data.put("route", "native");
            data.put("action", "adjustPurchaseVerification");
            data.put("status", status);
            FlutterBridge.sendMessage(data.toString(), false, true);
        } catch (Exception e) {
            // Error occured
        }
    }


    /**
     * Reads line by line and appends "\n" after each line, so non-empty input always ends with a
     * newline. Any exception returns an empty string, which callers treat the same as an empty
     * file.
     */
    public static String readStreamToString(InputStream fis) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            StringBuilder sb = new StringBuilder();
            String line = "";
            while (true) {
                line = reader.readLine();
                if (line == null) break;
                sb.append(line).append("\n");
            }
            reader.close();
            return sb.toString();
        } catch (Exception e) {
            Log.i("wordsearch", "game: convertStreamToString exception " + e.getMessage());
            return "";
        }
    }

    /**
     * Gives the 1-based day within the current year in the default time zone, e.g. 32 on February
     * 1.
     */
    public static int getDayOfYear() {
        return Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Cancels alarms with request codes start through end - 1, skipping 5 so a pending test
     * notification survives. Each PendingIntent is rebuilt with the same receiver class and flags
     * that scheduleAlarm uses. Extras do not take part in intent matching, so the request code
     * alone picks the alarm. An exception stops the loop and leaves the remaining ids scheduled.
     */
    private static void cancelAlarmsInRange(int start, int end) {
        Log.d("wordsearch", "notif: cancelling older pending alarms in range " + start + ":" + end);
        for (int i = start; i < end; i++) {
            if (i == 5) continue;
            Intent intent = null;
            PendingIntent pendingIntent = null;
            try {
                intent = new Intent(appContext, AlarmReceiver.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    pendingIntent = PendingIntent.getBroadcast(appContext, i, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    pendingIntent = PendingIntent.getBroadcast(appContext, i, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(pendingIntent);
            } catch (Exception e) {
                Log.d("wordsearch", "notif: some error occured while cancelling alarms");
                break;
            }
        }
    }

    public static String getAppDataDirectory() {
        // Parent of the files directory, which is the app's private data root.
        return appContext.getFilesDir().getParentFile().getAbsolutePath();
    }

    public static String getFlutterFilePath(String fileName) {
        // E.g. "ws_native_data.json" becomes "<data
        // root>/app_flutter/flutter-ws_native_data.json".
        return getAppDataDirectory() + "/app_flutter/flutter-" + fileName;
    }

    public static void initGameServices() {
        SessionUtils.initialize();
        ErrorLogger.initialize();
    }

    public static void sendTestNotification() {
        Calendar cal = Calendar.getInstance();
        // The alarm is set five seconds from now with id 5, which scheduleAlarm fires once and
        // never moves to the next day.
        cal.add(Calendar.SECOND, 5);
        scheduleAlarm(5, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
    }

    public static void setContext(Context context) {
        appContext = context;
    }

    /**
     * The alarm id is both the PendingIntent request code and the "type" in the "info" extra, so
     * scheduling the same id again replaces its previous alarm.
     */
    public static boolean scheduleAlarm(int alarmId, int hour, int minutes, int seconds) {
        AlarmManager alarmManager = null;
        PendingIntent broadcast = null;
        Intent intent = new Intent(appContext, AlarmReceiver.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        JSONObject notifInfo = new JSONObject();
        try {
            notifInfo.put("type", alarmId);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        Bundle bun = new Bundle();
        bun.putString("info", notifInfo.toString());
        intent.putExtras(bun);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            broadcast = PendingIntent.getBroadcast(appContext, alarmId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            broadcast = PendingIntent.getBroadcast(appContext, alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Calendar calendar = Calendar.getInstance();
        // Seconds are ignored in this check. For a 13:10 request, at 13:05 the alarm fires today,
        // while at 13:10 or 14:30 it moves to 13:10 tomorrow.
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        int currentMin = calendar.get(Calendar.MINUTE);
        int timeConversions = hour - 12;
        // A time already passed today moves to tomorrow, except for id 5.
        if ((currentHour == hour && currentMin >= minutes) || currentHour > hour) {
            if (alarmId != 5) calendar.add(Calendar.DATE, 1);
        }
        // AM_PM is set last, so Calendar resolves the hour from HOUR and AM_PM rather than
        // HOUR_OF_DAY. hour - 12 in PM gives back the requested hour: 18 becomes 6 PM, and a
        // morning hour like 10 becomes -2 PM, which the lenient Calendar normalizes to 10.
        calendar.set(Calendar.HOUR, timeConversions);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.SECOND, seconds);
        calendar.set(Calendar.AM_PM, Calendar.PM);
        alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(broadcast);
        if (alarmId == 5) {
            alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), broadcast);
        } else {
            alarmManager.setInexactRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, broadcast);
        }
        Log.i("wordsearch", "notif: Setting up alarm in Android: " + alarmId + " " + calendar.getTime());
        return true;
    }

    public static void setupDailyAlarm() {
        if (appContext == null) {
            Log.i("wordsearch", "notif: Context not set in setupDailyAlarm");
            return;
        }
        GameData game = null;

        try {
            if (!GameData.isContextSet()) GameData.setContext(appContext);
            game = GameData.getInstance();
        } catch (Exception e) {
        }

        // Clears ids 1 to 4 before rescheduling, so id 2 is left without an alarm after this call.
        cancelAlarmsInRange(1, 6);
        // All three daily alarms share the minute taken from getNormalCount; e.g. a count of 20
        // gives 13:20, 18:20 and 19:20.
        int minutes = game.getNormalCount(), hour = 13;
        scheduleAlarm(1, hour, minutes, 0);
        scheduleAlarm(3, 18, minutes, 0);
        scheduleAlarm(4, 19, minutes, 0);
    }

}
