package in.mellavo.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The session's clock, ids and live activities.
 */
public class SessionUtils {
    /**
     * The live activities by Activity.getLocalClassName(), kept by the lifecycle callbacks that
     * CommonBridge.initialize registers, and read from timer threads too.
     */
    public static Map<String, Activity> activities = new ConcurrentHashMap<>();
    /**
     * Only the application context is kept, so this static field holds on to no activity.
     */
    private static Context context;
    private static String userId;

    public static void setContext(Context ctx) {
        context = ctx.getApplicationContext();
    }

    /**
     * Loads the user id, made on the first launch and kept in the app's preferences.
     */
    public static void initialize() {
        // setContext must have run first, because context is null until then.
        SharedPreferences preferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        userId = preferences.getString("user_id", null);
        // Only the first launch makes an id. Later launches read the stored one.
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            // apply writes in the background; the id is already usable in memory.
            preferences.edit().putString("user_id", userId).apply();
        }
    }

    /**
     * Seconds since the epoch.
     */
    public static long getCurrentTime() {
        // Integer division drops the milliseconds: 1,234,567 ms gives 1,234 s.
        return getCurrentTimeMillis() / 1000;
    }

    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static String getUserId() {
        // Null until initialize runs.
        return userId;
    }

    public static String getDeviceId() {
        // Needs setContext first, like initialize.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The advertising id comes from Google Play services, which this build does not hold, so the
     * device gives none.
     */
    public static String getAdvertisingId() {
        return null;
    }

    public static String getLaunchInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE;
    }
}
