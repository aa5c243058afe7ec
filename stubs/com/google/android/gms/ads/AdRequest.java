// Stand-in for Google Mobile Ads (play-services-ads; no served version fits the app and the ad network is not reachable here): only the members the app calls.
package com.google.android.gms.ads;

/** A request for one ad. */
public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {}

    public static class Builder {
        public AdRequest build() { return new AdRequest(); }
    }
}
