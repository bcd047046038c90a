/*
 * Wraps string values in an analytics JSON message tagged with the app's package name, then passes
 * it to FlutterBridge, which drops it while no channel is set.
 */
package in.mellavo.common;

import android.content.Context;

import in.mellavo.common.flutter.FlutterBridge;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends analytics events, nine values each, to the Dart side, marked with the game they come
 * from.
 */
public class AnalyticsLogger {
    /**
     * Stays empty until setContext runs, so earlier events carry game "".
     */
    private static String game = "";

    public static void setContext(Context context) {
        game = context.getPackageName();
    }

    public static void track(String... values) {
        send("track", values);
    }

    public static void trackNotification(String... values) {
        send("trackNotification", values);
    }

    private static void send(String action, String[] values) {
        try {
            // track("a", "b") yields
            // {"route":"analytics","action":"track","game":…,"values":["a","b"]}.
            JSONObject message = new JSONObject().put("route", "analytics").put("action", action)
                    .put("game", game).put("values", new JSONArray(Arrays.asList(values)));
            FlutterBridge.sendMessage(message.toString(), false, true);
        } catch (JSONException e) {
            ErrorLogger.logException(e);
        }
    }
}
