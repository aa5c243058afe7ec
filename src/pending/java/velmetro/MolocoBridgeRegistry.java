/*
 * Registry for the Moloco ad SDK that maps string keys to SDK classes and to handlers. Every key
 * is a static constant decoded once when the class loads, and both lookups compare incoming keys
 * against those constants. buildHandlerMap gives each of three keys a new handler that holds this
 * registry. findClassByKey turns a key into one of the SDK's ad, listener, format or activity
 * classes. getSdkVersion reads a field of the SDK's BuildConfig through the shared SdkContext
 * field reader and falls back to null.
 */
package velmetro;

import com.ironsource.adqualitysdk.sdk.StringFog;
import com.moloco.sdk.BuildConfig;
import com.moloco.sdk.publisher.AdFormatType;
import com.moloco.sdk.publisher.AdShowListener;
import com.moloco.sdk.publisher.Banner;
import com.moloco.sdk.publisher.BannerAdShowListener;
import com.moloco.sdk.publisher.FullscreenAd;
import com.moloco.sdk.publisher.InterstitialAd;
import com.moloco.sdk.publisher.InterstitialAdShowListener;
import com.moloco.sdk.publisher.MediationInfo;
import com.moloco.sdk.publisher.Moloco;
import com.moloco.sdk.publisher.MolocoAd;
import com.moloco.sdk.publisher.RewardedInterstitialAd;
import com.moloco.sdk.publisher.RewardedInterstitialAdShowListener;
import com.moloco.sdk.publisher.init.MolocoInitParams;
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.mraid.MraidActivity;
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.staticrenderer.StaticAdActivity;
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.VastActivity;

import java.util.HashMap;

public final class MolocoBridgeRegistry extends BaseRegistry
{
    /**
     * These values are what findClassByKey and buildHandlerMap match against, so changing how any
     * one is produced changes which keys resolve.
     */
    public static final String adTypeKeyInit = StringFog.decrypt("", "");
    public static final String adTypeKeyMoloco = StringFog.decrypt("", "");
    public static final String adTypeKeyHandler = StringFog.decrypt("", "");
    public static final String initParamsKey = StringFog.decrypt("", "");
    public static final String molocoKey = StringFog.decrypt("", "");
    public static final String molocoAdKey = StringFog.decrypt("", "");
    public static final String formatTypeKey = StringFog.decrypt("", "");
    public static final String showListenerKey = StringFog.decrypt("", "");
    public static final String bannerKey = StringFog.decrypt("", "");
    public static final String bannerAltKey = StringFog.decrypt("", "");
    public static final String bannerShowKey = StringFog.decrypt("", "");
    public static final String fullscreenKey = StringFog.decrypt("", "");
    public static final String interstitialKey = StringFog.decrypt("", "");
    public static final String interstitialShowKey = StringFog.decrypt("", "");
    public static final String mediationKey = StringFog.decrypt("", "");
    public static final String rewardedKey = StringFog.decrypt("", "");
    public static final String rewardedShowKey = StringFog.decrypt("",
            "");
    public static final String mraidKey = StringFog.decrypt("", "");
    public static final String mraidAltKey = StringFog.decrypt("",
            "");
    public static final String staticKey = StringFog.decrypt("", "");
    public static final String staticAltKey = StringFog.decrypt("",
            "");
    public static final String vastKey = StringFog.decrypt("", "");
    public static final String vastAltKey = StringFog.decrypt("",
            "");

    public MolocoBridgeRegistry(String mediationAlias) {
        // The mediation alias is handed unchanged to BaseRegistry.
        super(mediationAlias);
    }

    @Override
    public final String getSdkVersion() {
        // Stays null unless the read below succeeds, so callers must accept a missing version.
        String version = null;
        try {
            // Any Throwable is swallowed, including errors raised when BuildConfig cannot be
            // loaded, so a failed read returns null instead of propagating.
            version = SdkContext.getInstance().fieldReader.readField(null, BuildConfig.class, StringFog.decrypt("", ""));
        } catch (Throwable ignored) {
        }
        return version;
    }

    @Override
    public final HashMap buildHandlerMap() {
        // Three entries, each handler built around this registry; if two of these keys were equal
        // strings, the later put would replace the earlier handler.
        HashMap hashMap = new HashMap();
        hashMap.put(adTypeKeyInit, new MolocoInitHandler(this));
        hashMap.put(adTypeKeyMoloco, new MolocoAdHandler(this));
        hashMap.put(adTypeKeyHandler, new MolocoActivityHandler(this));
        return hashMap;
    }

    @Override
    public final Class findClassByKey(String adType) {
        // 65535 matches no case in the second switch, so a key that fails both checks falls to the
        // default branch and yields null.
        char c = 65535;
        // A null adType throws NullPointerException here. The first switch narrows by hash code,
        // and equals then confirms the exact key, because different strings can share a hash; a
        // bucket whose equals check fails leaves c at 65535. Each case label must equal the
        // hashCode of the decoded constant it guards, so if a constant's value changes without its
        // label changing, that key silently resolves to null.
        switch (adType.hashCode()) {
            case -1984684559:
                if (adType.equals(molocoKey)) {
                    c = 1;
                    break;
                }
                break;
            case -1940439161:
                if (adType.equals(initParamsKey)) {
                    c = 0;
                    break;
                }
                break;
            case -1921270373:
                if (adType.equals(vastKey)) {
                    c = 18;
                    break;
                }
                break;
            case -1483746188:
                if (adType.equals(formatTypeKey)) {
                    c = 3;
                    break;
                }
                break;
            case -1473265726:
                if (adType.equals(bannerAltKey)) {
                    c = 6;
                    break;
                }
                break;
            case -1435839138:
                if (adType.equals(fullscreenKey)) {
                    c = 8;
                    break;
                }
                break;
            case -1413560652:
                if (adType.equals(showListenerKey)) {
                    c = 4;
                    break;
                }
                break;
            case -1323289850:
                if (adType.equals(staticAltKey)) {
                    c = 17;
                    break;
                }
                break;
            case -789262976:
                if (adType.equals(staticKey)) {
                    c = 16;
                    break;
                }
                break;
            case -671875674:
                if (adType.equals(mediationKey)) {
                    c = 11;
                    break;
                }
                break;
            case -556413696:
                if (adType.equals(interstitialShowKey)) {
                    c = 10;
                    break;
                }
                break;
            case -543102915:
                if (adType.equals(rewardedKey)) {
                    c = 12;
                    break;
                }
                break;
            case -517600968:
                if (adType.equals(mraidAltKey)) {
                    c = 15;
                    break;
                }
                break;
            case -316379660:
                if (adType.equals(molocoAdKey)) {
                    c = 2;
                    break;
                }
                break;
            case 320151695:
                if (adType.equals(interstitialKey)) {
                    c = 9;
                    break;
                }
                break;
            case 664452134:
                if (adType.equals(vastAltKey)) {
                    c = 19;
                    break;
                }
                break;
            case 704479150:
                if (adType.equals(rewardedShowKey)) {
                    c = 13;
                    break;
                }
                break;
            case 1395486086:
                if (adType.equals(mraidKey)) {
                    c = 14;
                    break;
                }
                break;
            case 1928690944:
                if (adType.equals(bannerShowKey)) {
                    c = 7;
                    break;
                }
                break;
            case 1982491468:
                if (adType.equals(bannerKey)) {
                    c = 5;
                    break;
                }
                break;
        }
        // The second switch maps the chosen index to a class; several indices share a class, so
        // two different keys can return the same class. For example bannerAltKey sets c to 6,
        // which falls through with case 5 and returns Banner.class.
        switch (c) {
            case 0:
                return MolocoInitParams.class;
            case 1:
                return Moloco.class;
            case 2:
                return MolocoAd.class;
            case 3:
                return AdFormatType.class;
            case 4:
                return AdShowListener.class;
            case 5:
            case 6:
                return Banner.class;
            case 7:
                return BannerAdShowListener.class;
            case 8:
                return FullscreenAd.class;
            case 9:
                return InterstitialAd.class;
            case 10:
                return InterstitialAdShowListener.class;
            case 11:
                return MediationInfo.class;
            case 12:
                return RewardedInterstitialAd.class;
            case 13:
                return RewardedInterstitialAdShowListener.class;
            // Keys 14 and 15 both yield the MRAID activity, 16 and 17 the static-ad activity, and
            // 18 and 19 the VAST activity.
            case 14:
            case 15:
                return MraidActivity.class;
            case 16:
            case 17:
                return StaticAdActivity.class;
            case 18:
            case 19:
                return VastActivity.class;
            default:
                // Any unrecognised key, or one whose hash matched but whose equals check failed,
                // returns null, which callers must handle.
                return null;
        }
    }
}
