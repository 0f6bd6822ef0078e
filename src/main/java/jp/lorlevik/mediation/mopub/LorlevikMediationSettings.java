/*
 * Settings object a MoPub app can supply to the Lorlevik adapters: optional rewarded-video and
 * video-interstitial settings plus child-directed, under-age-of-consent and content-rating flags.
 * Every field is public and mutable, defaulting to false or null.
 */
package jp.lorlevik.mediation.mopub;

import androidx.annotation.Nullable;

import com.mopub.common.MediationSettings;

import jp.lorlevik.fluctsdk.LorlevikRewardedVideoSettings;
import jp.lorlevik.fluctsdk.LorlevikVideoInterstitialSettings;
import jp.lorlevik.fluctsdk.MaxAdContentRating;

/**
 * MoPub期待のAdapterに差し込むクラス
 */
public class LorlevikMediationSettings implements MediationSettings {

    /**
     * Optional per-format settings; null leaves the Lorlevik defaults in place.
     */
    @Nullable
    public LorlevikRewardedVideoSettings rvSettings;
    @Nullable
    public LorlevikVideoInterstitialSettings viSettings;

    public boolean isChildDirectedTreatmentRequired = false;
    public boolean isUnderAgeOfConsent = false;
    @Nullable
    public MaxAdContentRating maxAdContentRating = null;

}
