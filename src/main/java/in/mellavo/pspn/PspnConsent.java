/*
 * Writes the three consent values to the "pspn_consent" preferences asynchronously;
 * PspnTracker.initialize must run first, because its context is used here.
 */
package in.mellavo.pspn;

import android.content.Context;

/**
 * Keeps the player's consent flags in the app's preferences.
 */
public class PspnConsent {
    public static void applyConsent(int requestConsent, boolean showAds, boolean showMMP) {
        PspnTracker.context.getSharedPreferences("pspn_consent", Context.MODE_PRIVATE).edit()
                .putInt("request_consent", requestConsent)
                .putBoolean("show_ads", showAds)
                .putBoolean("show_mmp", showMMP)
                .apply();
    }
}
