// Stand-in for Google Mobile Ads (play-services-ads; no served version fits the app and the ad network is not reachable here): only the members the app calls.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

/**
 * A full-screen ad. There is no ad network here, so every load answers "no fill" (on the main
 * thread, as the SDK does) and no ad is ever shown.
 */
public abstract class InterstitialAd {
    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdFailedToLoad(
                new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No ad network available for " + adUnitId, "com.google.android.gms.ads")));
    }

    public abstract void show(Activity activity);
}
