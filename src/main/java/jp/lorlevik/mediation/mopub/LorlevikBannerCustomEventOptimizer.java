/*
 * Loads a lorlevik banner through the SDK's BidLiftBannerOptimizer instead of building a
 * LorlevikAdView directly. load parses the server extras into a LorlevikBidLiftInfo holding a
 * group ID, unit ID and price point. It then builds the optimizer with an anonymous listener that
 * forwards success, failure and leave-application events to MoPub's listeners, and calls request
 * with the context. No ad size is chosen here. getAdView and onInvalidate both work through the
 * optimizer field, which stays null when configuration fails.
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

import jp.lorlevik.fluctsdk.BidLiftBannerOptimizer;
import jp.lorlevik.fluctsdk.LorlevikAdView;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.mediation.mopub.internal.LorlevikBidLiftInfo;
import jp.lorlevik.mediation.mopub.internal.Utils;

/**
 * A custom event for lorlevik banner advertisements loaded through BidLiftBannerOptimizer.
 */
@SuppressWarnings("unused")
public class LorlevikBannerCustomEventOptimizer extends BaseAd {
    public static final String TAG = "LorlevikBannerCustomEventOptimizer";
    /**
     * Null before load or when the builder rejects the server extras, and then getAdNetworkId
     * returns an empty string.
     */
    @Nullable
    public LorlevikBidLiftInfo bidLiftInfo;
    /**
     * Created only after the extras parse. getAdView asks it for the current view.
     */
    @Nullable
    public BidLiftBannerOptimizer optimizer;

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

        // MoPub is told of the failure before the extra diagnostic message is logged. No optimizer
        // is created, so getAdView keeps returning null.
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

        optimizer = new BidLiftBannerOptimizer(
                bidLiftInfo.getGroupID(),
                bidLiftInfo.getUnitID(),
                bidLiftInfo.getPricePoint(),
                new BidLiftBannerOptimizer.Listener() {
                    @Override
                    public void onLoaded(@NonNull LorlevikAdView adView) {
                        MoPubLog.log(MoPubLog.AdapterLogEvent.LOAD_SUCCESS, TAG);
                        // The loaded view passed in is not kept here; getAdView reads it from the
                        // optimizer instead.
                        mLoadListener.onAdLoaded();
                    }

                    @Override
                    public void onFailedToLoad(@NonNull LorlevikErrorCode errorCode) {
                        // Maps the SDK error once, so the log and the load listener report the
                        // same MoPub code.
                        MoPubErrorCode moPubErrorCode = Utils.mapErrorCode(errorCode);
                        MoPubLog.log(MoPubLog.AdapterLogEvent.LOAD_FAILED, TAG, moPubErrorCode.getIntCode(), moPubErrorCode);

                        mLoadListener.onAdLoadFailed(moPubErrorCode);
                    }

                    @Override
                    public void onLeftApplication() {
                        // As in the direct banner event, leaving the app is reported to MoPub as a
                        // click.
                        MoPubLog.log(MoPubLog.AdapterLogEvent.CLICKED, TAG);
                        MoPubLog.log(MoPubLog.AdapterLogEvent.WILL_LEAVE_APPLICATION, TAG);

                        mInteractionListener.onAdClicked();
                    }
                }
        );

        MoPubLog.log(MoPubLog.AdapterLogEvent.LOAD_ATTEMPTED, TAG);
        optimizer.request(context);
    }

    @Override
    public void onInvalidate() {
        // Unloads only when a load created an optimizer; the field itself is not cleared here.
        if (optimizer != null) {
            optimizer.unloadAd();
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
            // Uses the same "x"-joined form as the direct banner event, so group "1000" and unit
            // "2000" give "1000x2000".
            return bidLiftInfo.getGroupID() + "x" + bidLiftInfo.getUnitID();
        } else {
            return "";
        }
    }

    @Nullable
    @Override
    public View getAdView() {
        // Null when load never created an optimizer. Otherwise the view is fetched from the
        // optimizer on every call.
        if (optimizer == null) {
            return null;
        }

        return optimizer.getAdView();
    }
}
