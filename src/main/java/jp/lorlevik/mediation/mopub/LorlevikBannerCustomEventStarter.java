/*
 * Loads a lorlevik banner through the SDK's BidLiftBannerStarter, which, unlike the optimizer
 * variant, is given an explicit height and width. load parses the server extras into a
 * LorlevikBidLiftInfo and picks the dimensions from the ad unit format or from AdData. Only then
 * does it build the starter, with a listener that forwards SDK events to MoPub, and call request.
 * Two checks can end the load early with ADAPTER_CONFIGURATION_ERROR: unparsable extras and
 * missing dimensions. In either case starter stays null, so getAdView returns null and
 * onInvalidate does nothing.
 */
package jp.lorlevik.mediation.mopub;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mopub.common.LifecycleListener;
import com.mopub.common.logging.MoPubLog;
import com.mopub.mobileads.AdData;
import com.mopub.mobileads.BaseAd;
import com.mopub.mobileads.MoPubErrorCode;

import jp.lorlevik.fluctsdk.BidLiftBannerStarter;
import jp.lorlevik.fluctsdk.LorlevikAdSize;
import jp.lorlevik.fluctsdk.LorlevikAdView;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.mediation.mopub.internal.LorlevikBidLiftInfo;
import jp.lorlevik.mediation.mopub.internal.Utils;

/**
 * A custom event for lorlevik banner advertisements loaded through BidLiftBannerStarter.
 */
@SuppressWarnings("unused")
public class LorlevikBannerCustomEventStarter extends BaseAd {
    public static final String TAG = "LorlevikBannerCustomEventStarter";
    /**
     * Null before load or when parsing fails, and then getAdNetworkId returns an empty string.
     */
    @Nullable
    public LorlevikBidLiftInfo bidLiftInfo;
    /**
     * Created only when both the configuration check and the size check pass.
     */
    @Nullable
    public BidLiftBannerStarter starter;

    /*
     * BaseAd implementations
     */

    /**
     * Fetches a lorlevik ad with the given server extras.
     */
    @Override
    public void load(@NonNull final Context context, @NonNull AdData adData) {
        Utils.initializeMopubMediation();

        bidLiftInfo = new LorlevikBidLiftInfo.Builder()
                .setServerExtras(adData.getExtras())
                .build();

        // MoPub is told of the failure before the diagnostic message is logged, and the size
        // lookup below is skipped entirely.
        if (bidLiftInfo == null) {
            MoPubLog.log(
                    MoPubLog.AdapterLogEvent.LOAD_FAILED,
                    TAG,
                    MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR.getIntCode(),
                    MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR
            );

            mLoadListener.onAdLoadFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            MoPubLog.log(MoPubLog.AdapterLogEvent.CUSTOM, TAG, "groupID, unitID or pricePoint is null or empty.");

            return;
        }

        // try search AdSize
        Integer adHeight;
        // Boxed Integer values, so a size missing from AdData can be held as null and caught by
        // the check below.
        Integer adWidth;

        // BANNER and MEDIUM_RECTANGLE take fixed lorlevik dimensions. Any other format falls back to
        // the size in AdData, which may be null.
        switch (bidLiftInfo.getAdUnitFormat()) {
            case BANNER:
                adHeight = LorlevikAdSize.BANNER.heightInDp;
                adWidth = LorlevikAdSize.BANNER.widthInDp;
                break;
            case MEDIUM_RECTANGLE:
                adHeight = LorlevikAdSize.MEDIUM_RECTANGLE.heightInDp;
                adWidth = LorlevikAdSize.MEDIUM_RECTANGLE.widthInDp;
                break;
            default:
                // A format outside the two fixed ones uses the request's own size. A 320 by 50
                // request gives adHeight 50 and adWidth 320, while a missing value stays null.
                adHeight = adData.getAdHeight();
                adWidth = adData.getAdWidth();
        }

        // try search AdSize end

        if (adHeight != null && adWidth != null) {
            // Both dimensions are required. If either is null, the else branch fails the load
            // without creating a starter.
            starter = new BidLiftBannerStarter(
                    bidLiftInfo.getGroupID(),
                    bidLiftInfo.getUnitID(),
                    bidLiftInfo.getPricePoint(),
                    new BidLiftBannerStarter.Listener() {
                        @Override
                        public void onLoaded(@NonNull LorlevikAdView adView) {
                            MoPubLog.log(MoPubLog.AdapterLogEvent.LOAD_SUCCESS, TAG);
                            // The view passed in is not stored; getAdView reads it from the
                            // starter.
                            mLoadListener.onAdLoaded();
                        }

                        @Override
                        public void onFailedToLoad(@NonNull LorlevikErrorCode errorCode) {
                            // Maps the SDK error once, so the log and the load listener carry the
                            // same MoPub code.
                            MoPubErrorCode moPubErrorCode = Utils.mapErrorCode(errorCode);
                            MoPubLog.log(MoPubLog.AdapterLogEvent.LOAD_FAILED, TAG, moPubErrorCode.getIntCode(), moPubErrorCode);

                            mLoadListener.onAdLoadFailed(moPubErrorCode);
                        }

                        @Override
                        public void onLeftApplication() {
                            // Leaving the app is reported to MoPub as a click, as in the other
                            // banner events.
                            MoPubLog.log(MoPubLog.AdapterLogEvent.CLICKED, TAG);
                            MoPubLog.log(MoPubLog.AdapterLogEvent.WILL_LEAVE_APPLICATION, TAG);

                            mInteractionListener.onAdClicked();
                        }
                    }
            );

            MoPubLog.log(MoPubLog.AdapterLogEvent.LOAD_ATTEMPTED, TAG);
            // Height comes before width in this call. Swapping the two Integer arguments would
            // still compile but request a different size.
            starter.request(adHeight, adWidth, context);
        } else {
            MoPubLog.log(
                    MoPubLog.AdapterLogEvent.LOAD_FAILED,
                    TAG,
                    MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR.getIntCode(),
                    MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR
            );

            // Reached when a format outside the two fixed ones arrives without a height or width
            // in AdData.
            mLoadListener.onAdLoadFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            MoPubLog.log(MoPubLog.AdapterLogEvent.CUSTOM, TAG, "not found AdSize.");
        }
    }

    @Override
    public void onInvalidate() {
        // The guard is needed because starter is null whenever load stopped early. The field is
        // not cleared afterwards.
        if (starter != null) {
            starter.unloadAd();
        }
    }

    /*
     * BaseAd boilerplate
     */

    @Override
    public boolean checkAndInitializeSdk(@NonNull Activity activity, @NonNull AdData adData) {
        // Nothing to initialize
        return false;
    }

    @Nullable
    @Override
    public LifecycleListener getLifecycleListener() {
        return null;
    }

    @NonNull
    @Override
    public String getAdNetworkId() {
        if (bidLiftInfo != null) {
            // Uses the same "x"-joined group and unit form as the other banner events.
            return bidLiftInfo.getGroupID() + "x" + bidLiftInfo.getUnitID();
        } else {
            return "";
        }
    }

    @Nullable
    @Override
    public View getAdView() {
        // Null when load never created a starter, for example after a configuration or size
        // failure.
        if (starter == null) {
            return null;
        }

        return starter.getAdView();
    }

}
