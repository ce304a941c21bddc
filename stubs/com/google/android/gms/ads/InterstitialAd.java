// Stand-in for the ad service's full-screen ad (Google's ads library is not served here): only the
// members the app calls. No ad network is reachable, so loadAd serves no ad, the listener's
// onAdLoaded never comes and show has nothing to show.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
    }

    public void loadAd(AdRequest adRequest) {
    }

    public void show() {
    }
}
