// Stand-in for the ad service's banner view (Google's ads library is not served here): a view the
// layout inflates. No ad network is reachable, so loadAd serves no ad and the banner stays empty.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
    }
}
