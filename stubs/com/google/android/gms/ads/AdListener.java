// Stand-in for the ad service's AdListener (Google's ads library is not served here): the
// callbacks the app overrides, all empty by default.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
