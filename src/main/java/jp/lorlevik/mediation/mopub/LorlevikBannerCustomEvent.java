/*
 * Loads one lorlevik banner or medium rectangle through MoPub's BaseAd lifecycle. load parses the
 * server extras into a LorlevikCustomEventInfo, maps the ad unit format to a LorlevikAdSize, then
 * creates a LorlevikAdView with this object as its listener and starts the load. A failure before
 * that point goes straight to mLoadListener as ADAPTER_CONFIGURATION_ERROR. After that, the view
 * drives the outcome through the listener methods below, which forward to MoPub's load and
 * interaction listeners. mAdView is the shared state: getAdView returns it, and onInvalidate and
 * onUnloaded clear it.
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

import jp.lorlevik.fluctsdk.LorlevikAdSize;
import jp.lorlevik.fluctsdk.LorlevikAdView;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.mediation.mopub.internal.LorlevikCustomEventInfo;
import jp.lorlevik.mediation.mopub.internal.Utils;

/**
 * A custom event for lorlevik banner advertisements.
 */
public class LorlevikBannerCustomEvent extends BaseAd implements LorlevikAdView.Listener {
    public static final String ADAPTER_NAME = "LorlevikBannerCustomEvent";
    /**
     * Null until load creates the view, and null again after onInvalidate or onUnloaded.
     */
    @Nullable
    public LorlevikAdView mAdView;
    /**
     * Holds the parsed server extras. It is null before load or when the builder rejects the
     * extras, and then getAdNetworkId returns an empty string.
     */
    @Nullable
    public LorlevikCustomEventInfo customEventInfo;

    /*
     * BaseAd implementations
     */

    /**
     * Fetches a lorlevik ad with the given server extras.
     */
    @Override
    public void load(@NonNull final Context context, @NonNull final AdData adData) {
        // Runs on every load, before the server extras are parsed or any lorlevik view is created.
        Utils.initializeMopubMediation();

        customEventInfo = new LorlevikCustomEventInfo.Builder()
                .setServerExtras(adData.getExtras())
                .build();

        // A null result means the builder rejected the server extras, so no view is created and
        // MoPub is told the configuration is bad.
        if (customEventInfo == null) {
            MoPubLog.log(
                    MoPubLog.AdapterLogEvent.LOAD_FAILED,
                    ADAPTER_NAME,
                    MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR.getIntCode(),
                    MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);

            mLoadListener.onAdLoadFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);

            return;
        }

        LorlevikAdSize adSize = null;

        // Only BANNER and MEDIUM_RECTANGLE map to a lorlevik size. Any other format leaves adSize
        // null.
        switch (customEventInfo.getAdUnitFormat()) {
            case BANNER:
                adSize = LorlevikAdSize.BANNER;
                break;
            case MEDIUM_RECTANGLE:
                adSize = LorlevikAdSize.MEDIUM_RECTANGLE;
                break;
            default:
                break;
        }

        if (adSize == null) {
            MoPubLog.log(
                    MoPubLog.AdapterLogEvent.LOAD_FAILED,
                    ADAPTER_NAME,
                    MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR.getIntCode(),
                    MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);

            mLoadListener.onAdLoadFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);

            return;
        }

        MoPubLog.log(MoPubLog.AdapterLogEvent.CUSTOM, ADAPTER_NAME, "Creating a lorlevik adView.");
        // This object is passed as the listener, so the SDK's results arrive in onFailedToLoad,
        // onLoaded, onLeftApplication and onUnloaded below.
        mAdView = new LorlevikAdView(context,
                customEventInfo.getGroupID(),
                customEventInfo.getUnitID(),
                adSize,
                null,
                this);
        MoPubLog.log(MoPubLog.AdapterLogEvent.LOAD_ATTEMPTED, ADAPTER_NAME);
        mAdView.loadAd();
    }

    @Override
    public void onInvalidate() {
        // The guard makes a second invalidate, or one after onUnloaded or a failed configuration,
        // do nothing. Clearing the field makes getAdView return null afterwards.
        if (mAdView != null) {
            mAdView.unloadAd();
            mAdView = null;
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
        if (customEventInfo != null) {
            // Joins both IDs with an "x", so group "1000" and unit "2000" give "1000x2000".
            return customEventInfo.getGroupID() + "x" + customEventInfo.getUnitID();
        } else {
            return "";
        }
    }

    @Nullable
    @Override
    public View getAdView() {
        return mAdView;
    }

    // LorlevikAdView.Listener

    @Override
    public void onFailedToLoad(@NonNull LorlevikErrorCode lorlevikErrorCode) {
        // Translates the SDK error into a MoPub code once, so the log and the load listener report
        // the same value.
        MoPubErrorCode moPubErrorCode = Utils.mapErrorCode(lorlevikErrorCode);
        MoPubLog.log(MoPubLog.AdapterLogEvent.LOAD_FAILED, ADAPTER_NAME, moPubErrorCode.getIntCode(), moPubErrorCode);

        mLoadListener.onAdLoadFailed(moPubErrorCode);
    }

    @Override
    public void onLoaded() {
        MoPubLog.log(MoPubLog.AdapterLogEvent.LOAD_SUCCESS, ADAPTER_NAME);

        // Success is forwarded only while the view is still held. If onInvalidate or onUnloaded
        // already cleared it, MoPub is not told the ad loaded.
        if (mAdView != null) {
            mLoadListener.onAdLoaded();
        }
    }

    @Override
    public void onLeftApplication() {
        // Leaving the application is reported to MoPub as a click, and is logged both as a click
        // and as a leave event.
        MoPubLog.log(MoPubLog.AdapterLogEvent.CLICKED, ADAPTER_NAME);
        MoPubLog.log(MoPubLog.AdapterLogEvent.WILL_LEAVE_APPLICATION, ADAPTER_NAME);

        mInteractionListener.onAdClicked();
    }

    @Override
    public void onUnloaded() {
        // Dropping the reference makes getAdView return null, and a later onInvalidate then skips
        // unloadAd.
        mAdView = null;
    }
}
