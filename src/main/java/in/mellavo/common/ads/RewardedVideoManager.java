package in.mellavo.common.ads;

import com.applovin.mediation.ads.MaxRewardedAd;

import in.mellavo.MediationBridge;
import in.mellavo.common.AdPlacement;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The rewarded video placements by name, loaded through AppLovin MAX.
 */
public class RewardedVideoManager {
    private static final Map<String, AdPlacement> placements = new LinkedHashMap<>();

    public static void addPlacement(AdPlacement placement) {
        placements.put(placement.getName(), placement);
    }

    public static Map<String, AdPlacement> getPlacements() {
        // Returns the live map, not a copy, so a caller's changes show up here.
        return placements;
    }

    /**
     * The outcome goes into MediationBridge.placementStates and to the Dart side.
     */
    public static void loadPlacement(AdPlacement placement) {
        // Each call makes a new MaxRewardedAd. The callback records the outcome under the
        // placement name before the Dart side is told.
        new MaxRewardedAd(placement.getAdUnitId()).loadAd(loaded -> {
            MediationBridge.placementStates.put(placement.getName(), loaded);
            MediationBridge.sendPlacementLoadStatus(loaded, placement);
        });
    }
}
