/*
 * Keeps banner placements by name in insertion order and logs each addition; a repeated name
 * replaces the entry but keeps its first position.
 */
package in.mellavo.common.ads;

import android.util.Log;

import in.mellavo.common.AdPlacement;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The banner placements by name.
 */
public class BannerManager {
    private static final Map<String, AdPlacement> placements = new LinkedHashMap<>();

    public static void addPlacement(AdPlacement placement) {
        placements.put(placement.getName(), placement);
        Log.d("wordsearch", "max log: banner placement added: " + placement);
    }
}
