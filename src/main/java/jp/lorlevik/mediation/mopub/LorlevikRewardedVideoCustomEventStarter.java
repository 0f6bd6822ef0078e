/*
 * Connects MoPub's BaseAd rewarded-video lifecycle to a BidLiftRewardedVideoStarter.
 * checkAndInitializeSdk parses the server extras into bidLiftInfo, and load rejects a null config
 * or a non-Activity context. It then builds the starter with a forwarding listener, the ad request
 * target and the log-event provider and recorder, and calls load. show plays on the Activity that
 * getActivity chooses, the latest resumed one or else the load one, and only when the starter
 * reports a loaded ad. onInvalidate clears the starter and both weak references, so any show
 * afterwards fails with VIDEO_PLAYBACK_ERROR.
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

import jp.lorlevik.fluctsdk.BidLiftFullscreenVideoStarter;
import jp.lorlevik.fluctsdk.BidLiftRewardedVideoStarter;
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
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.SHOULD_REWARD;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.SHOW_ATTEMPTED;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.SHOW_FAILED;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.SHOW_SUCCESS;

/**
 * MoPub adapter that loads and shows a rewarded video through the lorlevik BidLift starter; a load
 * must succeed before show can play anything.
 */
public class LorlevikRewardedVideoCustomEventStarter extends BaseAd {
    /**
     * Tag used by all MoPubLog calls below.
     */
    public static final String TAG = "LorlevikRewardedVideoCustomEventStarter";

    /**
     * Created only in load after validation; null before that and after onInvalidate, which
     * hasVideoAvailable reads as nothing to play.
     */
    public @Nullable BidLiftRewardedVideoStarter starter;

    /**
     * Weak reference to the Activity given to load, used by show as a fallback.
     */
    public @Nullable WeakReference<Activity> loadedWeakActivity = null;
    /**
     * Updated by the lifecycle listener on resume and cleared on destroy of that same Activity.
     */
    public @Nullable WeakReference<Activity> lifecycleWeakActivity = null;

    /**
     * Null when checkAndInitializeSdk has not run or the builder rejected the extras; load then
     * fails with ADAPTER_CONFIGURATION_ERROR.
     */
    public @Nullable LorlevikBidLiftInfo bidLiftInfo;

    /**
     * Returns the last resumed Activity if it is still alive, otherwise the load Activity, which
     * can also be null once collected. Example: loaded on A while B is resumed gives B; after B's
     * onDestroy the result is A or null.
     */
    private @Nullable
    Activity getActivity() {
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
     * Guards show: false without a starter or while the starter has no loaded ad.
     */
    private boolean hasVideoAvailable() {
        return starter != null && starter.isAdLoaded();
    }

    /**
     * Returns true in every case; each call replaces bidLiftInfo with a fresh build from the
     * current extras.
     */
    @Override
    public boolean checkAndInitializeSdk(@NonNull Activity launcherActivity, @NonNull AdData adData) {
        Utils.initializeMopubMediation();
        bidLiftInfo = new LorlevikBidLiftInfo.Builder().setServerExtras(adData.getExtras()).build();
        return true;
    }

    @Override
    public void load(@NonNull Context context, @NonNull AdData adData) {
        // Configuration is checked first, so this failure wins even when the context is an
        // Activity.
        if (bidLiftInfo == null) {
            MoPubLog.log(LOAD_FAILED, TAG, MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR.getIntCode(), MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            mLoadListener.onAdLoadFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            MoPubLog.log(CUSTOM, TAG, "groupID, unitID or pricePoint is null or empty.");
            return;
        }

        // The lorlevik SDK needs an Activity, so an application context fails the load.
        if (!(context instanceof Activity)) {
            MoPubLog.log(LOAD_FAILED, TAG, MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR.getIntCode(), MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            mLoadListener.onAdLoadFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            MoPubLog.log(CUSTOM, TAG, "lorlevik need activity.");
            return;
        }

        //By default BaseAd#load tracks Impression and Click events. Set the value to false if you track event by your self.
        setAutomaticImpressionAndClickTracking(false);

        Activity activity = (Activity) context;
        // Recorded before the starter is built so show can fall back to it.
        loadedWeakActivity = new WeakReference<>(activity);

        MoPubLog.log(CUSTOM, TAG, "Creating a Lorlevik Rewarded Video Starter Instance.");
        // Forwards SDK events to MoPub; the load callbacks go to mLoadListener and the playback
        // callbacks go to mInteractionListener.
        final BidLiftFullscreenVideoStarter.Listener listener = new BidLiftFullscreenVideoStarter.Listener() {
            @Override
            public void onLoad() {
                mLoadListener.onAdLoaded();
                MoPubLog.log(LOAD_SUCCESS, TAG);
            }

            @Override
            public void onFailedToLoad(String s, LorlevikErrorCode lorlevikErrorCode) {
                mLoadListener.onAdLoadFailed(Utils.mapErrorCode(lorlevikErrorCode));
                MoPubLog.log(LOAD_FAILED, TAG, s);
            }

            @Override
            public void onFailedToPlay(String s, LorlevikErrorCode lorlevikErrorCode) {
                // Sends failure followed by dismissal so MoPub treats the failed playback as a
                // closed ad.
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
                // The reward passed to onAdComplete is fixed here, not supplied by the SDK.
                MoPubReward reward = MoPubReward.success("", 0);
                mInteractionListener.onAdComplete(reward);
                MoPubLog.log(SHOULD_REWARD, TAG, reward.getAmount(), reward.getLabel());
            }

            @Override
            public void onStarted() {
                // With automatic tracking disabled in load, this is the only place an impression
                // reaches MoPub.
                mInteractionListener.onAdImpression();
            }
        };

        // Both log-event objects come from the application context rather than the Activity.
        LogEventDataProvider logEventDataProvider = LogEventDataProvider.getInstance(activity.getApplicationContext());
        LogEventRecorder logEventRecorder = LogEventRecorder.getInstance(activity.getApplicationContext());

        // Unlike load, the request target is fixed at construction, so a later load call takes
        // only the Activity.
        starter = new BidLiftRewardedVideoStarter(
                bidLiftInfo.getGroupID(),
                bidLiftInfo.getUnitID(),
                bidLiftInfo.getPricePoint(),
                listener,
                Utils.createLorlevikRewardedVideoSettings(adData.getAdUnit()),
                Utils.createLorlevikAdRequestTarget(adData.getAdUnit()),
                logEventDataProvider,
                logEventRecorder
        );

        starter.load(activity);
    }

    @Override
    public void show() {
        Activity activity = getActivity();
        // Requires a loaded ad and a live Activity; when either is missing, failure is reported
        // right away with no dismissal.
        if (hasVideoAvailable() && activity != null) {
            starter.show(activity);
            MoPubLog.log(SHOW_ATTEMPTED, TAG);
        } else {
            mInteractionListener.onAdFailed(MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
            MoPubLog.log(SHOW_FAILED, TAG, MoPubErrorCode.VIDEO_PLAYBACK_ERROR.getIntCode(), MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
        }
    }

    @Override
    public void onInvalidate() {
        // bidLiftInfo survives invalidation, so getAdNetworkId keeps returning its joined values.
        starter = null;
        loadedWeakActivity = null;
        lifecycleWeakActivity = null;
    }

    @Override
    public @NonNull String getAdNetworkId() {
        // Joins group ID, unit ID and price point with "x"; for example, "g1", "u2" and 100 become
        // "g1xu2x100".
        return bidLiftInfo == null ? "" : (bidLiftInfo.getGroupID() + "x" + bidLiftInfo.getUnitID() + "x" + bidLiftInfo.getPricePoint());
    }

    @Override
    public @Nullable LifecycleListener getLifecycleListener() {
        // Each call builds a new listener, and all of them update this instance's
        // lifecycleWeakActivity.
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
                // Makes show target the Activity that most recently came to the foreground.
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

                // Identity check: only destroying the tracked Activity clears the field, and other
                // activities leave it alone.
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
