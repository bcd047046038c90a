/*
 * Keeps one shared copy of game state, read from a JSON file under the app's Flutter storage
 * directory, and exposes it through getters. getInstance needs setContext first, creates the
 * object once and re-reads the file on every call. A missing file marks the run as a first launch.
 * onLaunch then uses that flag to initialize the common bridge and send first-launch tracking, and
 * startupComplete records that onLaunch has finished.
 */
package in.mellavo;

import android.content.Context;
import android.util.Log;

import in.mellavo.common.AnalyticsLogger;
import in.mellavo.common.CommonBridge;
import in.mellavo.common.SessionUtils;
import in.mellavo.wordsearch.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.json.JSONObject;

public class GameData {
    private static GameData instance;
    /**
     * Each field keeps its default until the file supplies the matching key. A key absent from a
     * later read leaves the earlier value in place.
     */
    private int normalCount = 0;
    private int lastLoginDay = 0;
    private int cycleDay = 0;
    private String playerId = "";
    private String sessionId = "";
    private String trackingId = "";
    private boolean dailyRewardVisible = false;
    private int renderCount = 0;
    private long renderTime = 0;
    private boolean remindedDaily = false;
    private boolean questionAnswered = false;
    private boolean idqcEnabled = false;
    private boolean sdcncEnabled = false;
    private boolean sdcnlEnabled = false;
    private boolean survey2 = false;
    private boolean debugTracking = false;

    /**
     * Only checked for null. The file path itself comes from GameServices, whose context must also
     * be set.
     */
    static Context context;
    /**
     * Becomes true when the data file is missing and is only ever set to true here, so once raised
     * it stays raised for the life of the process.
     */
    static boolean firstLaunch = false;

    public static boolean startupComplete = false;

    /**
     * Throws when setContext has not been called. The first call creates the shared object, and
     * every call, including later ones, reloads the file before returning, so each call costs a
     * file read.
     */
    public static GameData getInstance() throws Exception {
        if (context == null) {
            throw new Exception("game: context must be initialized before asking for game object.");
        }

        if (instance == null) {
            instance = new GameData();
        }
        instance.loadNativeData();
        return instance;
    }

    public static void onLaunch(MainActivity activity) {
        // This is true only after a getInstance call has found no data file, so this method must
        // run after getInstance for first-launch tracking to fire.
        if (firstLaunch) {
            CommonBridge.initialize(activity);
            AnalyticsLogger.track("first_launch", "start", "", "", "" + SessionUtils.getCurrentTime(), SessionUtils.getLaunchInfo(), "", "", "");
            // The identifier event is skipped when no advertising id is available yet;
            // NativeBridge.trackFirstLaunch can send it later.
            if (SessionUtils.getAdvertisingId() != null) {
                AnalyticsLogger.track("pii_flutter_debug", "first_tracking", "", ""+SessionUtils.getUserId(), ""+SessionUtils.getAdvertisingId(),"" + SessionUtils.getDeviceId(), "", "", "");
            }
        }
        startupComplete = true;
    }

    public static boolean isContextSet() {
        return context != null;
    }

    public static void setContext(Context context) {
        GameData.context = context;
    }

    public int getCycleDay() {
        return cycleDay;
    }

    public int getLastLoginDay() {
        return lastLoginDay;
    }

    public int getRenderCount() {
        return renderCount;
    }

    public long getRenderTime() {
        return renderTime;
    }

    public int getNormalCount() {
        return normalCount;
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getTrackingId() {
        return trackingId;
    }

    public boolean isIdqcEnabled() {
        return idqcEnabled;
    }

    public boolean isDailyRewardVisible() {
        return dailyRewardVisible;
    }

    public boolean isDebugTracking() {
        return debugTracking;
    }

    public boolean isRemindedDaily() {
        return remindedDaily;
    }

    public void loadNativeData() {
        String fileName = "ws_native_data.json";
        // The path resolves through GameServices, so its context must be set before this runs,
        // e.g. ".../app_flutter/flutter-ws_native_data.json".
        File file = new File(GameServices.getFlutterFilePath(fileName));
        FileInputStream inputStream;

        try {
            inputStream = new FileInputStream(file);
            String jsonString = GameServices.readStreamToString(inputStream);
            // readStreamToString also returns an empty string when reading fails, so an empty file
            // and a read error both leave every field unchanged.
            if (jsonString.isEmpty()) {
                Log.d("wordsearch", "game: native json is empty ");
                return;
            }
            final JSONObject gameDataJson = new JSONObject(jsonString);

            // Keys are applied one by one. If a value has the wrong type, the fields read before
            // it keep their new values and the rest keep their old ones.
            if (gameDataJson.has("nrm")) {
                normalCount = gameDataJson.getInt("nrm");
            }
            if (gameDataJson.has("ll")) {
                lastLoginDay = gameDataJson.getInt("ll");
            }

            if (gameDataJson.has("cl")) {
                cycleDay = gameDataJson.getInt("cl");
            }
            if (gameDataJson.has("pi")) {
                playerId = gameDataJson.getString("pi");
            }
            if (gameDataJson.has("sid")) {
                sessionId = gameDataJson.getString("sid");
            }
            if (gameDataJson.has("tr")) {
                trackingId = gameDataJson.getString("tr");
            }

            if (gameDataJson.has("drv")) {
                dailyRewardVisible = gameDataJson.getBoolean("drv");
            }

            if (gameDataJson.has("drndr")) {
                renderCount = gameDataJson.getInt("drndr");
            }
            if (gameDataJson.has("drndt")) {
                renderTime = gameDataJson.getLong("drndt");
            }
            if (gameDataJson.has("drmrd")) {
                remindedDaily = gameDataJson.getBoolean("drmrd");
            }
            if (gameDataJson.has("ssdqn")) {
                questionAnswered = gameDataJson.getBoolean("ssdqn");
            }
            if (gameDataJson.has("idqc")) {
                idqcEnabled = gameDataJson.getBoolean("idqc");
            }
            if (gameDataJson.has("sdcnc")) {
                sdcncEnabled = gameDataJson.getBoolean("sdcnc");
            }
            if (gameDataJson.has("sdcnl")) {
                sdcnlEnabled = gameDataJson.getBoolean("sdcnl");
            }
            if (gameDataJson.has("surv2")) {
                survey2 = gameDataJson.getBoolean("surv2");
            }
            if (gameDataJson.has("dt")) {
                debugTracking = gameDataJson.getBoolean("dt");
            }

            Log.d("wordsearch", "game: jsonString: " + jsonString);
        } catch (FileNotFoundException fe) {
            // Only this case marks a first launch. A malformed file falls through to the generic
            // handler and does not.
            firstLaunch = true;
            Log.d("wordsearch", "game: load exception file not found " + fe.getMessage());
        } catch (Exception e) {
            Log.d("wordsearch", "game: load exception " + e.getMessage());
        }
    }

    public void setTrackingId(String trackId) {
        trackingId = trackId;
    }

    public boolean isSdcncEnabled() {
        return sdcncEnabled;
    }

    public boolean isSdcnlEnabled() {
        return sdcnlEnabled;
    }

    public boolean isQuestionAnswered() {
        return questionAnswered;
    }

    public boolean isSurvey2() {
        return survey2;
    }
}
