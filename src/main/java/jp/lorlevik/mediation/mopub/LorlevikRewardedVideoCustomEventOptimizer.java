/*
 * Connects MoPub's BaseAd rewarded-video lifecycle to a BidLiftRewardedVideoOptimizer.
 * checkAndInitializeSdk turns the server extras into bidLiftInfo, and load needs that to be
 * non-null and needs an Activity context before it builds the optimizer and starts a request. The
 * optimizer's listener forwards SDK events to mLoadListener and mInteractionListener. show plays
 * on the Activity that getActivity picks from two weak references: the one given to load and the
 * one most recently resumed through the lifecycle listener. onInvalidate drops the optimizer and
 * both references, so a later show reports a playback failure.
 */
package jp.lorlevik.mediation.mopub;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mopub.common.LifecycleListener;
import com.mopub.common.MoPubReward;
import com.mopub.common.logging.MoPubLog;
import com.mopub.mobileads.AdData;
import com.mopub.mobileads.BaseAd;
import com.mopub.mobileads.MoPubErrorCode;

import java.lang.ref.WeakReference;

import jp.lorlevik.fluctsdk.BidLiftFullscreenVideoOptimizer;
import jp.lorlevik.fluctsdk.BidLiftRewardedVideoOptimizer;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.mediation.mopub.internal.LorlevikBidLiftInfo;
import jp.lorlevik.mediation.mopub.internal.Utils;

import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.CLICKED;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.CUSTOM;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.DID_APPEAR;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.DID_DISAPPEAR;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.LOAD_FAILED;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.LOAD_SUCCESS;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.SHOULD_REWARD;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.SHOW_ATTEMPTED;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.SHOW_FAILED;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.SHOW_SUCCESS;

/**
 * MoPub adapter that loads and shows a rewarded video through the lorlevik BidLift optimizer; a load
 * must succeed before show can play anything.
 */
public class LorlevikRewardedVideoCustomEventOptimizer extends BaseAd {
    /**
     * Tag passed to every MoPubLog call in this class.
     */
    public static final String TAG = "LorlevikRewardedVideoCustomEventOptimizer";

    /**
     * Null until load passes both of its checks, and null again after onInvalidate;
     * hasVideoAvailable treats null as no video.
     */
    @Nullable
    public BidLiftRewardedVideoOptimizer optimizer;

    /**
     * Activity handed to load, held weakly so this reference alone does not keep it reachable;
     * show falls back to it.
     */
    @Nullable
    public WeakReference<Activity> loadedWeakActivity = null;
    /**
     * Replaced on every onResume and cleared when that same Activity is destroyed.
     */
    @Nullable
    public WeakReference<Activity> lifecycleWeakActivity = null;

    /**
     * Built from server extras in checkAndInitializeSdk; load treats null as a configuration
     * error.
     */
    @Nullable
    public LorlevikBidLiftInfo bidLiftInfo;

    /**
     * Prefers the last resumed Activity and falls back to the load Activity, which may itself have
     * been collected. Example: load on A, then B resumes, so B is returned; once B is destroyed, A
     * is returned if it is still alive, otherwise null.
     */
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
     * False before a load, after invalidation, or while the optimizer reports no loaded ad.
     */
    private boolean hasVideoAvailable() {
        return optimizer != null && optimizer.isAdLoaded();
    }

    /**
     * Always returns true; each call rebuilds bidLiftInfo, and the builder may yield null, which
     * load then rejects.
     */
    @Override
    public boolean checkAndInitializeSdk(@NonNull Activity launcherActivity, @NonNull AdData adData) {
        Utils.initializeMopubMediation();
        bidLiftInfo = new LorlevikBidLiftInfo.Builder().setServerExtras(adData.getExtras()).build();
        return true;
    }

    @Override
    public void load(@NonNull Context context, @NonNull AdData adData) {
        // Checked before the context type, so missing configuration fails even when an Activity is
        // supplied.
        if (bidLiftInfo == null) {
            MoPubLog.log(LOAD_FAILED, TAG, MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR.getIntCode(), MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            mLoadListener.onAdLoadFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            MoPubLog.log(CUSTOM, TAG, "groupID, unitID or pricePoint is null or empty.");
            return;
        }

        // The lorlevik SDK needs an Activity here, so an application context fails the load.
        if (!(context instanceof Activity)) {
            MoPubLog.log(LOAD_FAILED, TAG, MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR.getIntCode(), MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            mLoadListener.onAdLoadFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            MoPubLog.log(CUSTOM, TAG, "lorlevik need activity.");
            return;
        }

        //By default BaseAd#load tracks Impression and Click events. Set the value to false if you track event by your self.
        setAutomaticImpressionAndClickTracking(false);

        Activity activity = (Activity) context;
        // Stored before the optimizer exists so show has a fallback Activity even if none is
        // resumed afterwards.
        loadedWeakActivity = new WeakReference<>(activity);

        MoPubLog.log(CUSTOM, TAG, "Creating a Lorlevik Rewarded Video Optimizer Instance.");
        // Translates SDK callbacks into MoPub load and interaction callbacks; the same listener
        // serves both the load and the later show.
        final BidLiftFullscreenVideoOptimizer.Listener listener = new BidLiftFullscreenVideoOptimizer.Listener() {
            @Override
            public void onLoaded() {
                mLoadListener.onAdLoaded();
                MoPubLog.log(LOAD_SUCCESS, TAG);
            }

            @Override
            public void onFailedToLoad(String s, LorlevikErrorCode lorlevikErrorCode) {
                mLoadListener.onAdLoadFailed(Utils.mapErrorCode(lorlevikErrorCode));
                MoPubLog.log(LOAD_FAILED, TAG, s);
            }

            @Override
            public void onStarted() {
                // Impressions reach MoPub only through this call, because automatic tracking was
                // turned off above.
                mInteractionListener.onAdImpression();
            }

            @Override
            public void onFailedToPlay(String s, LorlevikErrorCode lorlevikErrorCode) {
                // Reports failure and then dismissal, so MoPub also sees the ad as closed when
                // playback fails after show.
                mInteractionListener.onAdFailed(MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
                mInteractionListener.onAdDismissed();
                MoPubLog.log(SHOW_FAILED, TAG, s);
            }

            @Override
            public void onOpened() {
                mInteractionListener.onAdShown();
                MoPubLog.log(SHOW_SUCCESS, TAG);
                MoPubLog.log(DID_APPEAR, TAG);
            }

            @Override
            public void onClosed() {
                mInteractionListener.onAdDismissed();
                MoPubLog.log(DID_DISAPPEAR, TAG);
            }

            @Override
            public void onClicked() {
                mInteractionListener.onAdClicked();
                MoPubLog.log(CLICKED, TAG);
            }

            @Override
            public void onShouldReward() {
                // The reward sent to MoPub is fixed here and not taken from the SDK.
                MoPubReward reward = MoPubReward.success("", 0);
                mInteractionListener.onAdComplete(reward);
                MoPubLog.log(SHOULD_REWARD, TAG, reward.getAmount(), reward.getLabel());
            }
        };
        // The optimizer gets the application context at construction; the Activity is only passed
        // to load and show.
        optimizer = new BidLiftRewardedVideoOptimizer(
                bidLiftInfo.getGroupID(),
                bidLiftInfo.getUnitID(),
                bidLiftInfo.getPricePoint(),
                listener,
                Utils.createLorlevikRewardedVideoSettings(adData.getAdUnit()),
                activity.getApplicationContext()
        );

        // The request target and the rewarded-video settings are both derived from the same ad
        // unit.
        optimizer.load(activity, Utils.createLorlevikAdRequestTarget(adData.getAdUnit()));
    }

    @Override
    public void show() {
        Activity activity = getActivity();
        // Needs both a loaded ad and a live Activity; otherwise the failure is reported at once
        // and no dismissal follows.
        if (hasVideoAvailable() && activity != null) {
            optimizer.show(activity);
            MoPubLog.log(SHOW_ATTEMPTED, TAG);
        } else {
            mInteractionListener.onAdFailed(MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
            MoPubLog.log(SHOW_FAILED, TAG, MoPubErrorCode.VIDEO_PLAYBACK_ERROR.getIntCode(), MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
        }
    }

    @Override
    public void onInvalidate() {
        // bidLiftInfo is kept, so getAdNetworkId still returns the joined IDs after invalidation.
        optimizer = null;
        loadedWeakActivity = null;
        lifecycleWeakActivity = null;
    }

    @Override
    public @NonNull String getAdNetworkId() {
        // Joins the three values with "x"; for example, group "g1", unit "u2" and price point 100
        // give "g1xu2x100".
        return bidLiftInfo == null ? "" : (bidLiftInfo.getGroupID() + "x" + bidLiftInfo.getUnitID() + "x" + bidLiftInfo.getPricePoint());
    }

    @Override
    public @Nullable LifecycleListener getLifecycleListener() {
        // A new listener on each call, but every one writes the same lifecycleWeakActivity field
        // of this instance.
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
                // Keeps show aimed at whichever Activity came to the foreground most recently.
                lifecycleWeakActivity = new WeakReference<>(activity);
            }

            @Override
            public void onRestart(@NonNull Activity activity) {
            }

            @Override
            public void onStop(@NonNull Activity activity) {
            }

            @Override
            public void onDestroy(@NonNull Activity activity) {
                if (lifecycleWeakActivity == null) {
                    return;
                }

                // Clears the field only when the destroyed Activity is the tracked one; destroying
                // any other Activity leaves it in place.
                if (lifecycleWeakActivity.get() == activity) {
                    lifecycleWeakActivity = null;
                }
            }

            @Override
            public void onBackPressed(@NonNull Activity activity) {
            }
        };
    }
}
