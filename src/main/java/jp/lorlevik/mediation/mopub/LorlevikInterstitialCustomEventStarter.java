/*
 * Bridges MoPub's BaseAd lifecycle to a bid-lift video interstitial starter. checkAndInitializeSdk
 * builds bidLiftInfo from the server extras, and load needs it: load creates a new starter whose
 * listener forwards every SDK event to mLoadListener or mInteractionListener, then loads it
 * against the given Activity. show picks the most recently resumed activity, which the lifecycle
 * listener tracks, or else the activity used for loading. It shows only when the starter reports a
 * loaded ad. onInvalidate drops the starter and both activity references, so a later show fails.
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

import jp.lorlevik.fluctsdk.BidLiftFullscreenVideoStarter;
import jp.lorlevik.fluctsdk.BidLiftVideoInterstitialStarter;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventDataProvider;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventRecorder;
import jp.lorlevik.mediation.mopub.internal.LorlevikBidLiftInfo;
import jp.lorlevik.mediation.mopub.internal.Utils;

import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.CLICKED;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.CUSTOM;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.DID_APPEAR;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.DID_DISAPPEAR;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.LOAD_FAILED;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.LOAD_SUCCESS;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.SHOW_ATTEMPTED;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.SHOW_FAILED;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.SHOW_SUCCESS;

/**
 * MoPub adapter that loads and shows a Lorlevik bid-lift video interstitial; all SDK callbacks are
 * forwarded to MoPub's load and interaction listeners.
 */
public class LorlevikInterstitialCustomEventStarter extends BaseAd {
    /**
     * Log tag passed to every MoPubLog call in this adapter.
     */
    public static final String TAG = "LorlevikInterstitialCustomEventStarter";

    /**
     * Replaced on each load and cleared by onInvalidate; while null, hasVideoAvailable is false
     * and show reports a failure.
     */
    @Nullable
    public BidLiftVideoInterstitialStarter starter = null;
    @Nullable
    public LorlevikBidLiftInfo bidLiftInfo = null;
    /**
     * Activity passed to load, kept weakly so the adapter does not keep it reachable; show uses it
     * only when no resumed activity is still alive.
     */
    @Nullable
    public WeakReference<Activity> loadedWeakActivity = null;
    /**
     * Set by the lifecycle listener's onResume and cleared by its onDestroy, so it tracks the
     * activity currently in front.
     */
    @Nullable
    public WeakReference<Activity> lifecycleWeakActivity = null;

    public LorlevikInterstitialCustomEventStarter() {
    }

    @Override
    public boolean checkAndInitializeSdk(@NonNull Activity activity, @NonNull AdData adData) {
        Utils.initializeMopubMediation();
        // load treats a null bidLiftInfo as a configuration error, so this must run before load.
        // The method always returns true.
        bidLiftInfo = new LorlevikBidLiftInfo.Builder()
                .setServerExtras(adData.getExtras())
                .build();
        return true;
    }

    @NonNull
    @Override
    public String getAdNetworkId() {
        // Joins group ID, unit ID and price point with the character x between them; before
        // checkAndInitializeSdk has run this is the empty string.
        return bidLiftInfo != null ? bidLiftInfo.getGroupID() + 'x' + bidLiftInfo.getUnitID() + 'x' + bidLiftInfo.getPricePoint() : "";
    }

    @Nullable
    @Override
    public LifecycleListener getLifecycleListener() {
        // A fresh listener on each call, but every instance writes the same outer
        // lifecycleWeakActivity field.
        return new LifecycleListener() {
            @Override
            public void onCreate(@NonNull Activity activity) {
            }

            @Override
            public void onStart(@NonNull Activity activity) {
            }

            @Override
            public void onPause(@NonNull Activity activity) {
            }

            @Override
            public void onResume(@NonNull Activity activity) {
                // Remember the foreground activity so show presents over it rather than over a
                // possibly finished load activity.
                lifecycleWeakActivity = new WeakReference<>(activity);
            }

            @Override
            public void onStop(@NonNull Activity activity) {
            }

            @Override
            public void onRestart(@NonNull Activity activity) {
            }

            @Override
            public void onDestroy(@NonNull Activity activity) {
                // Nothing is tracked yet, so there is nothing to clear.
                if (lifecycleWeakActivity == null) {
                    return;
                }
                final Activity savedActivity = lifecycleWeakActivity.get();
                // Identity check: clear only when the destroyed activity is the saved one. An
                // older activity destroyed after a newer one resumed leaves the newer reference in
                // place.
                if (savedActivity == activity) {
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
        // Null when checkAndInitializeSdk has not set bidLiftInfo; the load fails before any
        // starter is created.
        if (bidLiftInfo == null) {
            final MoPubErrorCode errorCode = MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR;
            MoPubLog.log(LOAD_FAILED, TAG, errorCode.getIntCode(), errorCode);
            mLoadListener.onAdLoadFailed(errorCode);
            MoPubLog.log(CUSTOM, TAG, "groupID, unitID or pricePoint is null or empty.");
            return;
        }

        // The Lorlevik starter loads and shows against an Activity, so an application or other
        // context fails the load here.
        if (!(context instanceof Activity)) {
            final MoPubErrorCode errorCode = MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR;
            MoPubLog.log(LOAD_FAILED, TAG, errorCode.getIntCode(), errorCode);
            mLoadListener.onAdLoadFailed(errorCode);
            MoPubLog.log(CUSTOM, TAG, "lorlevik need activity.");
            return;
        }

        // With automatic tracking off, MoPub counts impressions and clicks only through the
        // onAdImpression and onAdClicked calls in the listener below.
        setAutomaticImpressionAndClickTracking(false);

        final Activity activity = (Activity) context;
        // Kept as show's fallback activity in case no activity has resumed since the load.
        loadedWeakActivity = new WeakReference<>(activity);

        MoPubLog.log(CUSTOM, TAG, "Creating a Lorlevik Video Interstitial Starter Instance.");
        final BidLiftFullscreenVideoStarter.Listener lorlevikVideoInterstitialStarterListener = new BidLiftFullscreenVideoStarter.Listener() {
            @Override
            public void onLoad() {
                mLoadListener.onAdLoaded();
                MoPubLog.log(LOAD_SUCCESS, TAG);
            }

            @Override
            public void onStarted() {
                // Playback start counts as the impression. onOpened separately reports the ad as
                // shown.
                mInteractionListener.onAdImpression();
            }

            @Override
            public void onFailedToLoad(String reason, LorlevikErrorCode lorlevikErrorCode) {
                // The SDK error code is mapped to a MoPub code for the listener; the reason text
                // only goes to the log.
                final MoPubErrorCode errorCode = Utils.mapErrorCode(lorlevikErrorCode);
                mLoadListener.onAdLoadFailed(errorCode);
                MoPubLog.log(LOAD_FAILED, TAG, reason);
            }

            @Override
            public void onOpened() {
                mInteractionListener.onAdShown();
                MoPubLog.log(SHOW_SUCCESS, TAG);
                MoPubLog.log(DID_APPEAR, TAG);
            }

            @Override
            public void onShouldReward() {
                // nop
            }

            @Override
            public void onClosed() {
                mInteractionListener.onAdDismissed();
                MoPubLog.log(DID_DISAPPEAR, TAG);
            }

            @Override
            public void onFailedToPlay(String reason, LorlevikErrorCode lorlevikErrorCode) {
                // A play failure is reported as VIDEO_PLAYBACK_ERROR and then as a dismissal, so
                // MoPub also sees the ad as closed.
                mInteractionListener.onAdFailed(MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
                mInteractionListener.onAdDismissed();
                MoPubLog.log(SHOW_FAILED, TAG, reason);
            }

            @Override
            public void onClicked() {
                mInteractionListener.onAdClicked();
                MoPubLog.log(CLICKED, TAG);
            }
        };

        // Each load replaces any earlier starter. The log-event singletons get the application
        // context rather than the activity.
        starter = new BidLiftVideoInterstitialStarter(
                bidLiftInfo.getGroupID(),
                bidLiftInfo.getUnitID(),
                bidLiftInfo.getPricePoint(),
                lorlevikVideoInterstitialStarterListener,
                Utils.createLorlevikVideoInterstitialSettings(adData.getAdUnit()),
                Utils.createLorlevikAdRequestTarget(adData.getAdUnit()),
                LogEventDataProvider.getInstance(activity.getApplicationContext()),
                LogEventRecorder.getInstance(activity.getApplicationContext())
        );
        // The result comes back through the listener's onLoad or onFailedToLoad, not as a return
        // value.
        starter.load(activity);
    }

    @Override
    public void onInvalidate() {
        starter = null;
        loadedWeakActivity = null;
        lifecycleWeakActivity = null;
    }

    /**
     * Prefers the live resumed activity; if it is gone or untracked, returns the load activity,
     * which may itself have been collected (null).
     */
    @Nullable
    private Activity getActivity() {
        if (lifecycleWeakActivity != null) {
            final Activity activity = lifecycleWeakActivity.get();
            if (activity != null) {
                return activity;
            }
        }
        if (loadedWeakActivity != null) {
            return loadedWeakActivity.get();
        }
        return null;
    }

    private boolean hasVideoAvailable() {
        // False before any load and after onInvalidate, because starter is null then.
        return starter != null && starter.isAdLoaded();
    }

    @Override
    public void show() {
        final Activity activity = getActivity();
        // Either a missing or unloaded starter or a missing activity fails the show with
        // VIDEO_PLAYBACK_ERROR.
        if (!hasVideoAvailable() || activity == null) {
            mInteractionListener.onAdFailed(MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
            MoPubLog.log(SHOW_FAILED, TAG, MoPubErrorCode.VIDEO_PLAYBACK_ERROR.getIntCode(), MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
        } else {
            // starter is non-null here because hasVideoAvailable returned true.
            starter.show(activity);
            MoPubLog.log(SHOW_ATTEMPTED, TAG);
        }
    }
}
