/*
 * Registers the app's ad placements with the rewarded, interstitial and banner managers and relays
 * ad events to the Flutter side. initPlacements adds placements when ads are enabled, fills the
 * static index and state maps, then sends nativeInitDone, so that message arrives after setup.
 * Each send method builds a JSON object with route "mediation" and an action name and hands it to
 * FlutterBridge. On failure it prints the stack trace instead of throwing.
 */
package in.mellavo;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

import in.mellavo.common.AdPlacement;
import in.mellavo.common.AdsConfig;
import in.mellavo.common.ads.BannerManager;
import in.mellavo.common.ads.InterstitialManager;
import in.mellavo.common.ads.RewardedVideoManager;
import in.mellavo.common.flutter.FlutterBridge;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MediationBridge {
    /**
     * Flags keyed by placement name. initPlacementStates sets all five to false and overwrites
     * earlier values if it runs again.
     */
    public static HashMap<String, Boolean> placementStates = new HashMap<>();
    public static String bannerPosition = "BOTTOM";
    public static String defaultBannerPosition =  AdsConfig.defaultBannerPosition;
    /**
     * Only the two rewarded video names get indexes; getIndexForPlacement returns -1 for every
     * other name.
     */
    private static HashMap<String, Integer> placementIndexes = new HashMap<>();
    public static void initPlacementStates(){
        Boolean defaultFlag = Boolean.FALSE;
        MediationBridge.placementStates.put("VIDEO_1", defaultFlag);
        MediationBridge.placementStates.put("VIDEO_2", defaultFlag);
        MediationBridge.placementStates.put("INTERSTITIAL", defaultFlag);
        MediationBridge.placementStates.put("RV_BACKFILL", defaultFlag);
        MediationBridge.placementStates.put("BANNER", defaultFlag);
    }

    public static Boolean getDefaultFlag() {
        return false;
    }

    /**
     * Placements are added only when ads are enabled, but the maps are filled and nativeInitDone
     * is sent either way.
     */
    public static void initPlacements() {
        if (AdsConfig.isAdsEnabled()) {
            // video
            RewardedVideoManager.addPlacement(new AdPlacement(0, "VIDEO_1",
                    3, "YOUR_VIDEO_1_AD_UNIT_ID", "w2e", "max_1", 3));

            InterstitialManager.addPlacement(new AdPlacement(1, "INTERSTITIAL",
                            1, "YOUR_INTERSTITIAL_AD_UNIT_ID", "interstitial", "max_vi", 1));

            InterstitialManager.addPlacement(new AdPlacement(2, "RV_BACKFILL",
                    1, "YOUR_RV_BACKFILL_AD_UNIT_ID", "w2e", "max_rv_backfill", 3));

            BannerManager.addPlacement(new AdPlacement(3, "BANNER",
                            2, "YOUR_BANNER_AD_UNIT_ID", "banner", "max_banner", 2));

            // psciMaxRv2
            try {
                // VIDEO_2 is added only when native data loads and isSurvey2 is true. Any
                // exception while loading leaves it out, and initialization continues.
                GameData playerProgress = GameData.getInstance();
                playerProgress.loadNativeData();
                if (playerProgress.isSurvey2()) {
                    Log.d("wordsearch", "w2e log: psciMaxRv2: enabling use of RV2");
                    RewardedVideoManager.addPlacement(new AdPlacement(4, "VIDEO_2",
                            3, "YOUR_VIDEO_2_AD_UNIT_ID", "w2e", "max_2", 3));
                } else {
                    Log.d("wordsearch", "w2e log: psciMaxRv2: not using of RV2");
                }
            } catch (Exception e) {
                Log.d("wordsearch", "w2e log: psciMaxRv2: not using of RV2 due to exception");
            }
        }

        // The maps are filled before nativeInitDone, so the Flutter side can query them as soon as
        // it receives that message.
        MediationBridge.initPlacementIndexes();
        MediationBridge.initPlacementStates();

        MediationBridge.sendNativeInitDone();
    }

    public static void sendNativeInitDone() {
        JSONObject params;

        try {
            params = new JSONObject();
            params.put("route", "mediation");
            params.put("action", "nativeInitDone");
            FlutterBridge.sendMessage(params.toString(), false,true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the activity's content root view, android.R.id.content; this depends on
     * NativeBridge.getActivity returning an activity.
     */
    public static FrameLayout getRootFrameLayout() {
        Activity activity = NativeBridge.getActivity();
        return activity.findViewById(android.R.id.content);
    }

    public static void initPlacementIndexes() {
        MediationBridge.placementIndexes.put("VIDEO_1",0);
        MediationBridge.placementIndexes.put("VIDEO_2",1);
    }

    /**
     * Example: VIDEO_1 gives 0 and VIDEO_2 gives 1. INTERSTITIAL or a null placement gives -1, as
     * does any name before initPlacementIndexes has run.
     */
    public static int getIndexForPlacement(AdPlacement placement) {
        Log.d("wordsearch", "max log: getIndexForPlacementName: " + placement);
        int index = -1;
        String placementName = "";
        if (placement != null) {
            placementName = placement.getName();
        } else {
            return index;
        }

        if (MediationBridge.placementIndexes.containsKey(placementName)) {
            index = MediationBridge.placementIndexes.get(placementName);
            Log.i("wordsearch", "max log: getIndexForPlacementName: - 1 - " + placementName + " - " + index);
        }

        return index;
    }

    /**
     * Fixed answers: mediation is reported as never disabled, always enabled and always supported.
     */
    public static boolean isDisabled() {
        return false;
    }

    public static boolean isEnabled() {
        return true;
    }

    public static boolean isSupported() {
        return true;
    }

    public static void sendRewardedVideoClosed() {
        JSONObject params;

        try {
            params = new JSONObject();
            params.put("route", "mediation");
            params.put("action", "rewardedVideoClosed");
            FlutterBridge.sendMessage(params.toString(), false,true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sendGrantVideoReward() {
        JSONObject params;

        try {
            params = new JSONObject();
            params.put("route", "mediation");
            params.put("action", "grantVideoReward");
            FlutterBridge.sendMessage(params.toString(), false,true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sendInterstitialDismiss() {
        JSONObject params;

        try {
            params = new JSONObject();
            params.put("route", "mediation");
            params.put("action", "interstitialAdDismiss");
            FlutterBridge.sendMessage(params.toString(), false,true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null placement throws inside the try, so no message is sent and only a stack trace is
     * printed. Load status is keyed by the placement's name, while the click and view events send
     * getAdUnit under "adUnit".
     */
    public static void sendPlacementLoadStatus(boolean loadStatus, AdPlacement placement) {
        JSONObject params;

        try {
            params = new JSONObject();
            params.put("route", "mediation");
            params.put("action", "updatePlacementLoadStatus");
            params.put("success", loadStatus);
            params.put("adUnitName", placement.getName());
            FlutterBridge.sendMessage(params.toString(), false,true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sendAfterClick(AdPlacement placement) {
        JSONObject params;

        try {
            params = new JSONObject();
            params.put("route", "mediation");
            params.put("action", "afterClick");
            params.put("adUnit", placement.getAdUnit());
            FlutterBridge.sendMessage(params.toString(), false,true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sendAfterView(AdPlacement placement) {
        JSONObject params;

        try {
            params = new JSONObject();
            params.put("route", "mediation");
            params.put("action", "afterView");
            params.put("adUnit", placement.getAdUnit());
            FlutterBridge.sendMessage(params.toString(), false,true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only while bannerPosition holds "BOTTOM", its initial value.
     */
    public static boolean isBottomPlacement() {
        return MediationBridge.bannerPosition.equals("BOTTOM");
    }

    /**
     * Runtime.gc only suggests a collection; the VM may ignore it.
     */
    public static void requestGc() {
        Runtime.getRuntime().gc();
    }

    /**
     * Index 0 loads every rewarded placement. Any other index loads only placements whose group
     * equals it; for example, index 3 skips groups 1 and 2.
     */
    public static void loadPlacements(int index) {
        for (Map.Entry<String, AdPlacement> entry:RewardedVideoManager.getPlacements().entrySet()) {
            AdPlacement adPlacement = entry.getValue();
            if (index != 0 && adPlacement.getGroup() != index) continue;
            RewardedVideoManager.loadPlacement(adPlacement);
        }
    }
}
