/*
 * Adapts the lorlevik BidLift video interstitial optimizer to MoPub's BaseAd contract.
 * checkAndInitializeSdk parses the group, unit and price point into bidLiftInfo. load then builds
 * a new optimizer whose anonymous listener forwards SDK events to MoPub's load and interaction
 * listeners, and starts its load. show uses that same optimizer with the best available Activity.
 * The Activity is tracked by weak references set in load and by a lifecycle listener. onInvalidate
 * drops the optimizer together with both references.
 */
package jp.lorlevik.mediation.mopub;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mopub.common.LifecycleListener;
import com.mopub.common.logging.MoPubLog;
import com.mopub.mobileads.AdData;
import com.mopub.mobileads.BaseAd;
import com.mopub.mobileads.MoPubErrorCode;

import java.lang.ref.WeakReference;

import jp.lorlevik.fluctsdk.BidLiftFullscreenVideoOptimizer;
import jp.lorlevik.fluctsdk.BidLiftVideoInterstitialOptimizer;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.mediation.mopub.internal.LorlevikBidLiftInfo;
import jp.lorlevik.mediation.mopub.internal.Utils;

/**
 * MoPub interstitial adapter for the lorlevik BidLift optimizer. Unlike the plain adapter, it owns
 * its optimizer instance and uses anonymous listeners for the SDK callbacks and lifecycle.
 */
public class LorlevikInterstitialCustomEventOptimizer extends BaseAd {

    /**
     * Used as the adapter name in every MoPub log entry this class writes.
     */
    public static final String TAG;

    static {
        TAG = "LorlevikInterstitialCustomEventOptimizer";
    }

    //LorlevikGroupId, LorlevikUnitId and pricePoint information
    @Nullable
    public LorlevikBidLiftInfo bidLiftInfo;

    @Nullable
    public BidLiftVideoInterstitialOptimizer optimizer;

    @Nullable
    public WeakReference<Activity> loadedWeakActivity = null;

    @Nullable
    public WeakReference<Activity> lifecycleWeakActivity = null;

    @Nullable
    private Activity getActivity() {
        if (lifecycleWeakActivity != null) {
            Activity activity = lifecycleWeakActivity.get();
            if (activity != null) {
                return activity;
            }
        }
        if (loadedWeakActivity != null) {
            return loadedWeakActivity.get();
        }
        return null;
    }

    /**
     * True only when load has created an optimizer, onInvalidate has not dropped it, and the
     * optimizer reports a loaded ad.
     */
    private boolean hasVideoAvailable() {

        if (optimizer != null && optimizer.isAdLoaded()) {
            return true;
        }

        return false;
    }

    @Override
    public boolean checkAndInitializeSdk(@NonNull Activity launcherActivity, @NonNull AdData adData) {
        Utils.initializeMopubMediation();

        // If the extras are incomplete, load reports a configuration error through the null check
        // on bidLiftInfo.
        bidLiftInfo = new LorlevikBidLiftInfo.Builder().setServerExtras(adData.getExtras()).build();

        return true;
    }

    @Nullable
    @Override
    public LifecycleListener getLifecycleListener() {
        // A new listener object is built on each call, but all of them write the shared
        // lifecycleWeakActivity field, so the last resumed Activity wins.
        return new LifecycleListener() {
            @Override
            public void onCreate(@NonNull Activity activity) {}

            @Override
            public void onRestart(@NonNull Activity activity) {}

            @Override
            public void onStart(@NonNull Activity activity) {}

            @Override
            public void onPause(@NonNull Activity activity) {}

            @Override
            public void onStop(@NonNull Activity activity) {}

            @Override
            public void onResume(@NonNull Activity activity) {
                lifecycleWeakActivity = new WeakReference<>(activity);
            }

            @Override
            public void onDestroy(@NonNull Activity activity) {
                // As in the plain adapter, only the destroy of the tracked Activity clears the
                // reference; destroys of other Activities are ignored.
                if (lifecycleWeakActivity == null) return;

                Activity lifeCycleActivity = lifecycleWeakActivity.get();
                if (lifeCycleActivity == activity) {
                    lifecycleWeakActivity = null;
                }
            }

            @Override
            public void onBackPressed(@NonNull Activity activity) {
            }
        };
    }

    @Override
    public void load(@NonNull Context context, @NonNull AdData adData) {
        // Fails early when checkAndInitializeSdk has not set bidLiftInfo, because the optimizer
        // below reads the group ID, unit ID and price point from it.
        if (bidLiftInfo == null) {
            MoPubLog.log(MoPubLog.AdapterLogEvent.LOAD_FAILED, TAG,
                    MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR.getIntCode(),
                    MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            mLoadListener.onAdLoadFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            MoPubLog.log(MoPubLog.AdapterLogEvent.CUSTOM, TAG,"groupID, unitID or pricePoint is null or empty.");
            return;
        }

        if (!(context instanceof Activity)) {
            MoPubLog.log(MoPubLog.AdapterLogEvent.LOAD_FAILED, TAG,
                    MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR.getIntCode(),
                    MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            mLoadListener.onAdLoadFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            MoPubLog.log(MoPubLog.AdapterLogEvent.CUSTOM, TAG, "lorlevik need activity.");
            return;
        }

        // Automatic tracking is turned off, so impressions and clicks are reported only through
        // onStarted and onClicked in the listener below.
        setAutomaticImpressionAndClickTracking(false);

        Activity activity = (Activity)context;
        loadedWeakActivity = new WeakReference<>(activity);

        MoPubLog.log(MoPubLog.AdapterLogEvent.CUSTOM, TAG, "Creating a Lorlevik Video Interstitial Optimizer Instance.");

        // The listener captures this adapter's MoPub listeners. Each SDK callback maps to one or
        // two MoPub events, with failures to play reported as a failure followed by a dismissal.
        BidLiftFullscreenVideoOptimizer.Listener listener = new BidLiftFullscreenVideoOptimizer.Listener() {
            @Override
            public void onLoaded() {
                mLoadListener.onAdLoaded();
                MoPubLog.log(MoPubLog.AdapterLogEvent.LOAD_SUCCESS, TAG);
            }

            @Override
            public void onStarted() {
                mInteractionListener.onAdImpression();
            }

            @Override
            public void onOpened() {
                mInteractionListener.onAdShown();
                MoPubLog.log(MoPubLog.AdapterLogEvent.SHOW_SUCCESS, TAG);
                MoPubLog.log(MoPubLog.AdapterLogEvent.DID_APPEAR, TAG);
            }

            @Override
            public void onClicked() {
                mInteractionListener.onAdClicked();
                MoPubLog.log(MoPubLog.AdapterLogEvent.CLICKED, TAG);
            }

            @Override
            public void onFailedToLoad(String groupID, LorlevikErrorCode lorlevikErrorCode) {
                // The SDK error code is converted to a MoPub code for the listener, while the log
                // entry records only the group ID.
                mLoadListener.onAdLoadFailed(Utils.mapErrorCode(lorlevikErrorCode));
                MoPubLog.log(MoPubLog.AdapterLogEvent.LOAD_FAILED, TAG, groupID);
            }

            @Override
            public void onFailedToPlay(String groupID, LorlevikErrorCode lorlevikErrorCode) {
                mInteractionListener.onAdFailed(MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
                mInteractionListener.onAdDismissed();
                MoPubLog.log(MoPubLog.AdapterLogEvent.SHOW_FAILED, TAG, groupID);
            }

            @Override
            public void onShouldReward() {
                //Do Nothing
            }

            @Override
            public void onClosed() {
                mInteractionListener.onAdDismissed();
                MoPubLog.log(MoPubLog.AdapterLogEvent.DID_DISAPPEAR, TAG);
            }
        };

        //Create and load video interstitial instance
        optimizer = new BidLiftVideoInterstitialOptimizer(
                bidLiftInfo.getGroupID(), bidLiftInfo.getUnitID(), bidLiftInfo.getPricePoint(),
                listener,
                Utils.createLorlevikVideoInterstitialSettings(adData.getAdUnit()),
                activity.getApplicationContext());

        // Each load replaces any earlier optimizer. The optimizer was built with the application
        // context, but the load itself receives the Activity.
        optimizer.load(activity,
                Utils.createLorlevikAdRequestTarget(adData.getAdUnit()));
    }

    @Override
    public void onInvalidate() {
        // With the optimizer gone, hasVideoAvailable returns false, so a later show reports a
        // playback error.
        optimizer = null;
        loadedWeakActivity = null;
        lifecycleWeakActivity = null;
    }

    @NonNull
    @Override
    public String getAdNetworkId() {
        // Adds the price point as a third "x"-separated part. For example, group "g1", unit "u2"
        // and price point "p3" give "g1xu2xp3".
        return (bidLiftInfo != null)? (bidLiftInfo.getGroupID() + "x" + bidLiftInfo.getUnitID() + "x" + bidLiftInfo.getPricePoint()) : "";
    }

    @Override
    public void show() {
        Activity activity = getActivity();
        // hasVideoAvailable guarantees the optimizer is non-null for the call below. A missing
        // Activity also fails the show even when an ad is loaded.
        if (hasVideoAvailable() && activity != null) {
            optimizer.show(activity);
            MoPubLog.log(MoPubLog.AdapterLogEvent.SHOW_ATTEMPTED, TAG);
        } else {
            mInteractionListener.onAdFailed(MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
            MoPubLog.log(MoPubLog.AdapterLogEvent.SHOW_FAILED, TAG,
                    MoPubErrorCode.VIDEO_PLAYBACK_ERROR.getIntCode(),
                    MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
        }
    }
}
