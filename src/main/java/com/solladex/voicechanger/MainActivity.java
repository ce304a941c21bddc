/*
 * Hosts the app's two screens under a tab bar and loads one full-screen interstitial ad at start.
 * Selecting tab 0 puts a new RecorderFragment in the fragment container, and tab 1 a new
 * PlayerFragment. On a first start the recorder is put there directly. The ad listener shows the
 * ad as soon as it loads and keeps a static flag, read through isAdShown(), that is true from the
 * ad opening until it closes.
 */
package com.solladex.voicechanger;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class MainActivity extends AppCompatActivity {

    // True while an interstitial ad covers the screen; PlayerFragment ignores play clicks then.
    private static boolean adShown = false;

    private InterstitialAd interstitialAd;

    /**
     * Not private: PlayerFragmentTest calls onAdOpened and onAdClosed on it directly to fake an ad
     * over the screen.
     */
    final AdListener adListener = new AdListener() {
        @Override
        public void onAdLoaded() {
            interstitialAd.show();
        }

        @Override
        public void onAdOpened() {
            adShown = true;
        }

        @Override
        public void onAdClosed() {
            adShown = false;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_record));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_recordings));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // A new fragment each time, so the recordings list is read afresh.
                showFragment(tab.getPosition() == 0 ? new RecorderFragment() : PlayerFragment.newInstance());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // Only on a first start; after a restore the fragment manager already brings back the
        // fragment that was shown.
        if (savedInstanceState == null) {
            showFragment(new RecorderFragment());
        }

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        interstitialAd.setAdListener(adListener);
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * replace drops whatever fragment the container holds, so one screen is in it at a time; no
     * back-stack entry is added, so Back leaves the activity instead of returning to the earlier
     * tab.
     */
    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commit();
    }

    public static boolean isAdShown() {
        return adShown;
    }
}
