// Stand-in for the ad service's AdRequest (Google's ads library is not served here): only the
// members the app calls. No ad network is reachable, so a request is never sent anywhere.
package com.google.android.gms.ads;

public class AdRequest {

    public static final String DEVICE_ID_EMULATOR = "emulator";

    public static class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
