package com.applovin.mediation.ads;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for AppLovin MAX's banner view, which no registry serves: a plain view that shows no
 * ad.
 */
public class MaxAdView extends View {
    public MaxAdView(Context context) {
        super(context);
    }
}
