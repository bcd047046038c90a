/*
 * Keeps interstitial placements by name in insertion order and logs each one added; adding a name
 * again replaces it in its old position.
 */
package in.mellavo.common.ads;

import android.util.Log;

import in.mellavo.common.AdPlacement;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The interstitial placements by name.
 */
public class InterstitialManager {
    private static final Map<String, AdPlacement> placements = new LinkedHashMap<>();

    public static void addPlacement(AdPlacement placement) {
        placements.put(placement.getName(), placement);
        Log.d("wordsearch", "max log: interstitial placement added: " + placement);
    }
}
