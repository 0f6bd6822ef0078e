/*
 * Static helpers shared by the lorlevik MoPub custom events. initializeMopubMediation reports
 * MoPub and its SDK version to Lorlevik, and mapErrorCode translates the SDK's error codes to
 * MoPub's. The three create methods use findMediationSettings to read the
 * LorlevikMediationSettings registered with MoPubRewardedAdManager. From these they build video
 * interstitial settings, rewarded video settings and ad request targeting.
 */
package jp.lorlevik.mediation.mopub.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mopub.common.MoPub;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedAdManager;

import jp.lorlevik.fluctsdk.Lorlevik;
import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoSettings;
import jp.lorlevik.fluctsdk.LorlevikVideoInterstitialSettings;
import jp.lorlevik.mediation.mopub.LorlevikMediationSettings;

/**
 * What the lorlevik custom events share: telling the SDK it runs under MoPub, the error mapping,
 * and the settings and targeting the app registered with MoPub as {@link LorlevikMediationSettings}.
 */
public final class Utils {
    /**
     * Private so the class is never instantiated; all members are static.
     */
    private Utils() {
    }

    public static void initializeMopubMediation() {
        Lorlevik.setMediation("MoPub", MoPub.SDK_VERSION);
    }

    @NonNull
    public static MoPubErrorCode mapErrorCode(@Nullable LorlevikErrorCode errorCode) {
        // Null, and every code not listed below, maps to UNSPECIFIED.
        if (errorCode == null) return MoPubErrorCode.UNSPECIFIED;
        switch (errorCode) {
            case NO_ADS:
                return MoPubErrorCode.NETWORK_NO_FILL;
            case NOT_CONNECTED_TO_INTERNET:
                return MoPubErrorCode.NO_CONNECTION;
            case WRONG_CONFIGURATION:
                return MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR;
            default:
                return MoPubErrorCode.UNSPECIFIED;
        }
    }

    /**
     * The settings registered for this ad unit, else the global ones, else null.
     */
    @Nullable
    private static LorlevikMediationSettings findMediationSettings(@Nullable String adUnit) {
        // A null adUnit skips the per-unit lookup. Example: for ad unit "A" with no settings of
        // its own, the first lookup gives null, so the global settings are returned, or null if
        // none are registered.
        LorlevikMediationSettings settings = adUnit != null
                ? MoPubRewardedAdManager.getInstanceMediationSettings(LorlevikMediationSettings.class, adUnit)
                : null;
        return settings != null ? settings : MoPubRewardedAdManager.getGlobalMediationSettings(LorlevikMediationSettings.class);
    }

    @Nullable
    public static LorlevikVideoInterstitialSettings createLorlevikVideoInterstitialSettings(@Nullable String adUnit) {
        LorlevikMediationSettings settings = findMediationSettings(adUnit);
        // With no settings registered at all the result is null, and the caller has to accept
        // that.
        return settings != null ? settings.viSettings : null;
    }

    @Nullable
    public static LorlevikRewardedVideoSettings createLorlevikRewardedVideoSettings(@Nullable String adUnit) {
        LorlevikMediationSettings settings = findMediationSettings(adUnit);
        return settings != null ? settings.rvSettings : null;
    }

    @NonNull
    public static LorlevikAdRequestTargeting createLorlevikAdRequestTarget(@Nullable String adUnit) {
        // The targeting is always created, so the caller gets defaults when nothing is registered.
        // With settings, the child-directed, under-age-of-consent and maximum content rating
        // fields are copied over.
        LorlevikAdRequestTargeting targeting = new LorlevikAdRequestTargeting();
        LorlevikMediationSettings settings = findMediationSettings(adUnit);
        if (settings != null) {
            targeting.setChildDirectedTreatmentRequired(settings.isChildDirectedTreatmentRequired);
            targeting.setUnderAgeOfConsent(settings.isUnderAgeOfConsent);
            targeting.setMaxAdContentRating(settings.maxAdContentRating);
        }
        return targeting;
    }
}
