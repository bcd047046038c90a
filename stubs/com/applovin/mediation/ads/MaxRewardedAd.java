package com.applovin.mediation.ads;

import android.util.Log;

import java.util.function.Consumer;

/**
 * Stand-in for AppLovin MAX's rewarded ad, which no registry serves: no ad network is reached,
 * and each load answers loaded, with nothing to show.
 */
public class MaxRewardedAd {
    private final String adUnitId;

    public MaxRewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(Consumer<Boolean> onResult) {
        Log.d("applovin", "stand-in: load of " + adUnitId + " answered loaded");
        // Answers synchronously, inside loadAd. Real MAX loads report later, through a listener.
        onResult.accept(true);
    }
}
