package com.norvemex.ea.eps.musicedgepro.edge.monetization.ads;

import android.content.Context;

/**
 * Stand-in for the ad service, which is not rebuilt here: it loads and shows no ads.
 */
public class AdManager {

    public void initAds(Context context) {
    }

    public void showInterstitial() {
    }
}
