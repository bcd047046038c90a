/*
 * Static glue between the Flutter main activity and native services. initialize stores the
 * activity, hands it to the tracker, common bridge, GameData and GameServices, loads the shared
 * GameData, then runs GameServices setup and GameData.onLaunch. Later calls read that stored
 * state, so initialize must run first. Dart method calls arrive at handleDartCall and are routed
 * by their "a" argument. Notification clicks, consent values, shared-data requests and the exit
 * timer gated by the debugTracking flag reach Flutter, analytics or AlarmManager through the
 * helpers here.
 */
package in.mellavo;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;

import com.applovin.mediation.ads.MaxAdView;

import in.mellavo.common.AnalyticsLogger;
import in.mellavo.common.CommonBridge;
import in.mellavo.common.ErrorLogger;
import in.mellavo.common.SessionUtils;
import in.mellavo.common.flutter.FlutterBridge;
import in.mellavo.pspn.PspnTracker;
import in.mellavo.wordsearch.MainActivity;

import io.flutter.plugin.common.MethodCall;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class NativeBridge {

    /**
     * appContext and mainActivity are both filled by initialize. setContext can later replace
     * appContext alone, and rescheduleAlarms hands it to GameServices.
     */
    private static Context appContext;
    private static MainActivity mainActivity;
    /**
     * Non-null only while an exit timer is pending; cancelBatteryTimer clears it.
     */
    private static Timer batteryTimer;
    /**
     * Stays null if GameData.getInstance fails during initialize, and every use below checks for
     * that.
     */
    private static GameData gameData;

    public static boolean isDisabled() {
        return false;
    }

    public static String getVersion() {
        return "2";
    }

    public static boolean isAvailable() {
        return true;
    }

    public static boolean isReady(Context context) {
        return false;
    }

    public static boolean canSend(String eventName, String jsonPayload) {
        return true;
    }

    /**
     * Ignores eventName and forwards only the payload to Flutter.
     */
    public static boolean sendTrackingEvent(String eventName, String jsonPayload) {
        return sendTrackingMessage(jsonPayload);
    }

    public static String getValue(String key) {
        return null;
    }

    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static boolean sendTrackingMessage(String message) {
        FlutterBridge.sendMessage(message, false, true);
        return true;
    }

    public static void initialize(MainActivity activity) {
        appContext = activity;
        mainActivity = activity;
        PspnTracker.initialize(activity);
        CommonBridge.initialize(activity);
        GameData.setContext(activity);
        // GameServices gets its context before GameData.getInstance, because loading the data file
        // builds its path through GameServices.
        GameServices.setContext(activity);
        AlarmReceiver.setAppLive(true);
        try {
            // On failure gameData stays null, and startBatteryMonitor then starts no timer.
            gameData = GameData.getInstance();
        } catch (Exception e) {
            Log.d("wordsearch", "game: exception while getting: " + e.getMessage());
        }
        GameServices.initGameServices();
        // Runs after getInstance so that GameData.firstLaunch already reflects whether the data
        // file was found.
        GameData.onLaunch(activity);
    }

    public static void setTimestamp(long timeStamp) {
        MainActivity.setLastActiveTime(timeStamp);
    }

    public static void onResumeHook() {

    }

    public static void onPauseHook() {

    }

    public static void onDestroyHook() {

    }

    public static void setContext(Context context) {
        appContext = context;
    }

    public static void onActivityStopped(Activity activity) {
        cancelBatteryTimer();
    }

    public static void setAdBackgroundColor(MaxAdView adView) {
        // Needs mainActivity from initialize; called before that, this throws a
        // NullPointerException.
        adView.setBackgroundColor(mainActivity.getResources().getColor(R.color.black_trans));
    }

    public static void rescheduleAlarms() {
        // Passes the stored context on first, since setupDailyAlarm returns without scheduling
        // when GameServices has none.
        GameServices.setContext(appContext);
        GameServices.setupDailyAlarm();
    }

    public static boolean hasClockDrift() {
        long currentTime = SessionUtils.getCurrentTime();
        // Compares against the time saved by setTimestamp, in the same units as
        // SessionUtils.getCurrentTime. A saved 1000 and a current 1400 differ by 400, which is
        // above 300, so drift is reported. Zero means nothing has been saved yet.
        long gameClosedTime = getActiveTime();
        if(gameClosedTime == 0) return false;

        long diff = Math.abs(currentTime - gameClosedTime);
        if(diff > 300){
            return true;
        }
        return false;
    }

    public static void sendConsentStatus(boolean status) {
        Log.d("wordsearch", "CCPA: DATA_PRIVACY: CONSENT: sending consent status to game" + status);
        // Encodes the flag as "1" or "0". sendConsentData appends ":" and the data, so true and
        // "abc" give "1:abc".
        GameServices.sendGameMessage("psPrivacyObj.setCurrentConsentStatus", "" + (status ? 1 : 0));
    }

    public static void sendConsentData(boolean status, String data) {
        Log.d("wordsearch", "CCPA: DATA_PRIVACY: CONSENT: sending consent data to game " + status + ":" + data);
        GameServices.sendGameMessage("psPrivacyObj.updateUserChosenConsentStatusToGame", "" + (status ? 1 : 0) + ":" + data);
    }

    public static void sendPrivacyData(String data) {
        GameServices.sendGameMessage("gameSpecificObj.updateUserPrivacyDataFromDart", data);
    }

    public static void trackFirstLaunch() {
        // Sends the identifier event only after onLaunch has finished and only on a first launch.
        // onLaunch itself sends it only when an advertising id was already available.
        if (GameData.startupComplete && GameData.firstLaunch)
            AnalyticsLogger.track("pii_flutter_debug", "first_tracking", "", ""+SessionUtils.getUserId(), ""+SessionUtils.getAdvertisingId(),"" + SessionUtils.getDeviceId(), "", "", "");
    }

    public static void cancelBatteryTimer() {
        // Does nothing when no timer is pending. Nulling the field lets startBatteryMonitor create
        // a fresh one.
        if (batteryTimer != null) {
            batteryTimer.cancel();
            Log.d("wordsearch", "battery log: cancelling timer ");
            batteryTimer = null;
        }
    }

    public static MainActivity getActivity() {
        return mainActivity;
    }

    public static long getActiveTime() {
        return MainActivity.getLastActiveTime();
    }

    public static Map<String, Object> newEmptyMap() {
        return new HashMap<String, Object>();
    }

    /**
     * Returns "true" for each handled action and null for any other. The "a" argument must be
     * present, since switching on a null string throws a NullPointerException.
     */
    public static String handleDartCall(MethodCall call) {
        String action = call.argument("a");
        Log.i("wordsearch", "flutter GameSpecific handle Dart Call - action:" + action);
        switch (action) {
            case "adjustPurchaseVerification": {
                String sku = call.argument("sku");
                String purchaseToken = call.argument("purchaseToken");
                String payload = call.argument("developerPayload");
                GameServices.verifyPurchase(sku, purchaseToken, payload);
                return "true";
            }

            case "adjustCustomInstall": {
                ErrorLogger.trackCustomInstall(call.argument("refid"), call.argument("syncid"));
                // Adopts the refid only while no tracking id is known, so the first one received
                // wins. The change lives only in memory, and a later getInstance reload replaces
                // it if the file has a "tr" key.
                if (gameData != null && gameData.getTrackingId().equals("")) {
                    gameData.setTrackingId(call.argument("refid"));
                }
                AnalyticsLogger.track("runtime", "adjust_event", call.argument("eventName"), "native", "", "", "", "", "");
                return "true";
            }

            case "adjustEvent": {
                ErrorLogger.trackEvent(call.argument("refid"), call.argument("eventToken"), call.argument("duration"));
                if (gameData != null && gameData.getTrackingId().equals("")) {
                    gameData.setTrackingId(call.argument("refid"));
                }
                AnalyticsLogger.track("runtime", "adjust_event", call.argument("eventName"), "native", "", "", "", "", "");
                return "true";
            }
            case "sendTestNotif":
                GameServices.sendTestNotification();
                return "true";

            case "setupDailyAlarm":
                GameServices.setupDailyAlarm();
                return "true";
        }
        return null;
    }

    public static void handleLocalNotification(Intent intent) {
        // Only intents whose extras carry "from" equal to "local" are tracked.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            String via = extras.getString("from");
            if (via != null && via.equals("local")) trackNotificationClick(extras);
        }
    }

    public static void trackNotificationClick(Bundle extras) {
        final String from = extras.getString("from");
        final String day = extras.getString("day");
        final String notifName = extras.getString("notifName");
        final String notifSlot = extras.getString("notifSlot");
        final String textOrImage = extras.getString("textOrImage");
        // Polls every two seconds for up to twenty seconds until the Flutter bridge is ready. The
        // clicked flag and cancel keep the click tracked at most once. If the bridge never becomes
        // ready in that window, the click is not tracked.
        new CountDownTimer(20000, 2000) {
            boolean clicked = false;

            @Override
            public void onTick(long milliSeconds) {
                trackClick();
            }

            @Override
            public void onFinish() {
                trackClick();
            }

            private void trackClick() {
                if (!clicked && FlutterBridge.isReady()) {
                    Log.i("wordsearch", "notif: Tracking notif click:" + notifName);
                    AnalyticsLogger.trackNotification(from, "click", day, notifName, notifSlot, textOrImage, "", "1", "");
                    clicked = true;
                    this.cancel();
                }
            }
        }.start();
    }

    public static void shareDataBetweenGames() {
        // This method and requestSharedData both send a route, controller and action JSON to
        // Flutter; only the action differs.
        JSONObject dataJson = new JSONObject();
        try {
            dataJson.put("route", "pspn");
            dataJson.put("controller", "quests");
            dataJson.put("action", "shareDataBetweenGames");
        } catch (Exception ex) {
        }
        FlutterBridge.sendJson(dataJson.toString(), false);
    }

    public static void onAppExit(Context context) {
        cancelBatteryTimer();
    }

    public static void requestSharedData() {
        AlarmReceiver.setInGame(false);
        // Marks the app as out of game before asking Flutter for the shared data;
        // startBatteryMonitor sets it back to in game.
        JSONObject dataJson = new JSONObject();
        try {
            dataJson.put("route", "pspn");
            dataJson.put("controller", "quests");
            dataJson.put("action", "gettingSharedData");
        } catch (Exception ex) {
        }
        FlutterBridge.sendJson(dataJson.toString(), false);
    }

    public static void startBatteryMonitor() {
        // Records the current time for hasClockDrift before deciding on the timer.
        NativeBridge.setTimestamp(SessionUtils.getCurrentTime());
        AlarmReceiver.setInGame(true);
        // The exit timer starts only when the loaded data file set "dt" to true; otherwise only a
        // log line is written.
        if (gameData != null && gameData.isDebugTracking()) {
            batteryTimer = new Timer();
            Log.d("wordsearch", "battery log: starting timer ");
            batteryTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        // Every other tracked activity is finished, and the process then ends with
                        // status 1 even if a finish call failed.
                        for (String key : SessionUtils.activities.keySet()) {
                            Activity activity = SessionUtils.activities.get(key);

                            // Keep the main activity and Facebook activities alive
                            if (key.equalsIgnoreCase("MainActivity") || key.contains("com.facebook")) {
                                Log.d("wordsearch", "battery log: skip killing the activity, "+key);
                            } else {
                                try {
                                    activity.finish();
                                    Log.d("wordsearch", "battery log: killing the activity, "+key);
                                } catch (Exception e) {
                                    e.getStackTrace();
                                }
                            }
                        }
                        Log.d("wordsearch", "battery log: exiting the game");
                        System.exit(1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 300000); // exit the app after 5 minutes
        } else {
            Log.d("wordsearch", "battery log: not installed from DT build");
        }
    }

    public static boolean isTrackingEnabled() {
        return FlutterBridge.isReady();
    }

    public static void handleServerResponse(String message) {
        try {
            Log.i("wordsearch", "Got response:" + message);
            JSONObject response = new JSONObject(message);
            // A missing key or wrong type throws and is passed to ErrorLogger, so the message must
            // hold "s", "c", "a" and the object "d".
            boolean status = response.getBoolean("s");
            String controller = response.getString("c");
            String action = response.getString("a");
            JSONObject data = response.getJSONObject("d");

            if (controller.equals("track")) {

            } else {
                Log.i("wordsearch", "Unknown controller received from server:" + message);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    public static void restartApp(Context context) {
        // Schedules the app's launch intent 100 ms ahead through AlarmManager, then exits with
        // status 2 so that the alarm starts the app again in a new process.
        Intent mStartActivity = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        PendingIntent mPendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            mPendingIntent = PendingIntent.getActivity(context, 0, mStartActivity, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        else
            mPendingIntent = PendingIntent.getActivity(context, 0, mStartActivity, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, SessionUtils.getCurrentTimeMillis() + 100, mPendingIntent);
        System.exit(2);
    }
}
