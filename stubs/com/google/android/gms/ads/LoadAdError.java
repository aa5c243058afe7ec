// Stand-in for Google Mobile Ads (play-services-ads; no served version fits the app and the ad network is not reachable here): only the members the app calls.
package com.google.android.gms.ads;

/** Why no ad was loaded. */
public class LoadAdError {
    private final int code;
    private final String message;
    private final String domain;

    public LoadAdError(int code, String message, String domain) {
        this.code = code;
        this.message = message;
        this.domain = domain;
    }

    public int getCode() { return code; }
    public String getMessage() { return message; }
    public String getDomain() { return domain; }
    @Override public String toString() { return "LoadAdError(" + code + ", " + message + ")"; }
}
