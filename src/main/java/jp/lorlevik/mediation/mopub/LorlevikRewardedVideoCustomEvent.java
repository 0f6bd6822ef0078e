/*
 * Connects MoPub's BaseAd calls to a shared LorlevikRewardedVideo looked up by group and unit ID.
 * checkAndInitializeSdk builds customEventInfo from the server extras. load stores the activity
 * and settings, looks up the instance and registers this object as its listener. It then either
 * reports an already loaded ad at once or requests a new one. show repeats the lookup and plays
 * only a loaded ad. onResume and onDestroy keep lifecycleWeakActivity pointing at the foreground
 * activity, which the lookup prefers over the load activity.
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

import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideo;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoSettings;
import jp.lorlevik.mediation.mopub.internal.LorlevikCustomEventInfo;
import jp.lorlevik.mediation.mopub.internal.Utils;

import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.CUSTOM;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.DID_APPEAR;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.DID_DISAPPEAR;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.LOAD_ATTEMPTED;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.LOAD_FAILED;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.LOAD_SUCCESS;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.SHOULD_REWARD;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.SHOW_ATTEMPTED;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.SHOW_FAILED;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.SHOW_SUCCESS;

/**
 * MoPub adapter for Lorlevik rewarded video; it is its own SDK listener and its own lifecycle
 * listener.
 */
public class LorlevikRewardedVideoCustomEvent extends BaseAd implements LorlevikRewardedVideo.Listener, LifecycleListener {
    /**
     * Log tag passed to every MoPubLog call in this adapter.
     */
    public static final String ADAPTER_NAME = "LorlevikRewardedVideoCustomEvent";

    @Nullable
    public LorlevikCustomEventInfo customEventInfo;

    /**
     * Rebuilt from the ad unit on each load; getRewardedVideoInstance passes it to the SDK only
     * when it is non-null.
     */
    @Nullable
    public LorlevikRewardedVideoSettings settings;

    /**
     * Activity passed to load, held weakly; used only when no resumed activity is still alive.
     */
    @Nullable
    public WeakReference<Activity> loadedWeakActivity = null;
    /**
     * Set in onResume and cleared in onDestroy for the same activity.
     */
    @Nullable
    public WeakReference<Activity> lifecycleWeakActivity = null;

    public LorlevikRewardedVideoCustomEvent() {
    }

    /**
     * Returns the live resumed activity first, else the load activity, else null. Null makes
     * getRewardedVideoInstance return null as well.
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

    /**
     * Looks the Lorlevik instance up by group and unit ID each time instead of keeping it, so load
     * and show reach the same instance as long as the IDs match; null when there is no activity or
     * no customEventInfo.
     */
    @Nullable
    private LorlevikRewardedVideo getRewardedVideoInstance() {
        Activity activity = getActivity();

        if (activity != null && customEventInfo != null) {
            final LorlevikRewardedVideoSettings videoSettings = settings;
            String groupID = customEventInfo.getGroupID();
            LorlevikRewardedVideo lorlevikRewardedVideo;
            // The settings overload is used only when load produced settings; otherwise the SDK's
            // own defaults apply.
            if (videoSettings != null) {
                lorlevikRewardedVideo = LorlevikRewardedVideo.getInstance(groupID,
                        customEventInfo.getUnitID(), activity, videoSettings);
            } else {
                lorlevikRewardedVideo = LorlevikRewardedVideo.getInstance(groupID, customEventInfo.getUnitID(), activity);
            }
            return lorlevikRewardedVideo;
        }

        return null;
    }

    @Override
    public boolean checkAndInitializeSdk(@NonNull Activity activity, @NonNull AdData adData) {
        Utils.initializeMopubMediation();
        // getRewardedVideoInstance returns null while customEventInfo is null, so load and show
        // fail until this has run. The method always returns true.
        customEventInfo = new LorlevikCustomEventInfo.Builder()
                .setServerExtras(adData.getExtras())
                .build();
        return true;
    }

    @NonNull
    @Override
    public String getAdNetworkId() {
        // Group and unit ID joined with the character x; the empty string before
        // checkAndInitializeSdk.
        return customEventInfo != null ? customEventInfo.getGroupID() + 'x' + customEventInfo.getUnitID() : "";
    }

    @Nullable
    @Override
    public LifecycleListener getLifecycleListener() {
        // Returns this object, so onResume and onDestroy below update lifecycleWeakActivity.
        return this;
    }

    @Override
    public void load(@NonNull Context context, @NonNull AdData adData) {
        // The Lorlevik instance is obtained with an Activity, so any other context fails the load.
        if (!(context instanceof  Activity)) {
            final MoPubErrorCode errorCode = MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR;
            MoPubLog.log(LOAD_FAILED, ADAPTER_NAME, errorCode.getIntCode(), errorCode);
            mLoadListener.onAdLoadFailed(errorCode);
            MoPubLog.log(CUSTOM, ADAPTER_NAME, "lorlevik need activity.");
            return;
        }

        // With automatic tracking off, impressions reach MoPub only through onStarted's
        // onAdImpression call.
        setAutomaticImpressionAndClickTracking(false);
        final Activity activity = (Activity) context;
        // Must be set before getRewardedVideoInstance: if no activity has resumed yet, getActivity
        // would find nothing and the load would fail.
        loadedWeakActivity = new WeakReference<>(activity);

        // Set before the lookup so the instance is obtained with this ad unit's settings.
        settings = Utils.createLorlevikRewardedVideoSettings(adData.getAdUnit());

        MoPubLog.log(CUSTOM, ADAPTER_NAME, "Creating a Lorlevik Rewarded Video Instance.");
        final LorlevikRewardedVideo rewardedVideo = getRewardedVideoInstance();

        // The activity was just stored and is still held by the local variable, so null here comes
        // from a null customEventInfo or from getInstance itself.
        if (rewardedVideo == null) {
            final MoPubErrorCode errorCode = MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR;
            MoPubLog.log(LOAD_FAILED, ADAPTER_NAME, errorCode.getIntCode(), errorCode);
            mLoadListener.onAdLoadFailed(errorCode);
            MoPubLog.log(CUSTOM, ADAPTER_NAME, "groupID or unitID is null or empty.");
            return;
        }

        // Registered before loading so the load callbacks below reach this adapter.
        rewardedVideo.setListener(this);

        // An instance that already holds an ad is reported as loaded at once, without a new
        // request.
        if (rewardedVideo.isAdLoaded()) {
            mLoadListener.onAdLoaded();
            MoPubLog.log(LOAD_SUCCESS, ADAPTER_NAME);
        } else {
            rewardedVideo.loadAd(Utils.createLorlevikAdRequestTarget(adData.getAdUnit()));
            MoPubLog.log(LOAD_ATTEMPTED, ADAPTER_NAME);
        }
    }

    @Override
    public void onInvalidate() {
        // Once both references are cleared, getActivity returns null, so a later show fails with
        // VIDEO_PLAYBACK_ERROR.
        loadedWeakActivity = null;
        lifecycleWeakActivity = null;
    }

    @Override
    public void show() {
        // Looked up again rather than stored, using the current activity. A missing instance or an
        // unloaded ad fails the show.
        final LorlevikRewardedVideo rewardedVideo = getRewardedVideoInstance();
        if (rewardedVideo == null || !rewardedVideo.isAdLoaded()) {
            mInteractionListener.onAdFailed(MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
            MoPubLog.log(SHOW_FAILED, ADAPTER_NAME, MoPubErrorCode.VIDEO_PLAYBACK_ERROR.getIntCode(), MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
        } else {
            rewardedVideo.show();
            MoPubLog.log(SHOW_ATTEMPTED, ADAPTER_NAME);
        }
    }

    // START @LorlevikRewardedVideo.Listener

    @Override
    public void onLoaded(String groupId, String unitId) {
        mLoadListener.onAdLoaded();
        MoPubLog.log(LOAD_SUCCESS, ADAPTER_NAME);
    }

    @Override
    public void onFailedToLoad(String groupId, String unitId, LorlevikErrorCode errorCode) {
        // The SDK code is mapped to a MoPub code, which both the listener and the log receive.
        final MoPubErrorCode mopubErrorCode = Utils.mapErrorCode(errorCode);
        mLoadListener.onAdLoadFailed(mopubErrorCode);
        MoPubLog.log(LOAD_FAILED, ADAPTER_NAME, mopubErrorCode.getIntCode(), mopubErrorCode);
    }

    @Override
    public void onStarted(String groupId, String unitId) {
        // Playback start counts as the impression. onOpened separately reports the ad as shown.
        mInteractionListener.onAdImpression();
    }

    @Override
    public void onOpened(String groupId, String unitId) {
        mInteractionListener.onAdShown();
        MoPubLog.log(SHOW_SUCCESS, ADAPTER_NAME);
        MoPubLog.log(DID_APPEAR, ADAPTER_NAME);
    }

    @Override
    public void onShouldReward(String groupId, String unitId) {
        // The reward carries amount 0; the SHOULD_REWARD log repeats the same amount and label.
        final MoPubReward reward = MoPubReward.success("", 0);
        mInteractionListener.onAdComplete(reward);
        MoPubLog.log(SHOULD_REWARD, ADAPTER_NAME, 0, "");
    }

    @Override
    public void onFailedToPlay(String groupId, String unitId, LorlevikErrorCode e) {
        // A play failure is reported as VIDEO_PLAYBACK_ERROR and then as a dismissal, so MoPub
        // also sees the ad as closed.
        mInteractionListener.onAdFailed(MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
        mInteractionListener.onAdDismissed();
        MoPubLog.log(SHOW_FAILED, ADAPTER_NAME, MoPubErrorCode.VIDEO_PLAYBACK_ERROR.getIntCode(), MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
    }

    @Override
    public void onClosed(String groupId, String unitId) {
        mInteractionListener.onAdDismissed();
        MoPubLog.log(DID_DISAPPEAR, ADAPTER_NAME);
    }

    // START @LifecycleListener

    @Override
    public void onCreate(@NonNull Activity activity) {}

    @Override
    public void onStart(@NonNull Activity activity) {}

    @Override
    public void onPause(@NonNull Activity activity) {}

    @Override
    public void onResume(@NonNull Activity activity) {
        // Tracks the foreground activity so show uses it in preference to the load activity.
        lifecycleWeakActivity = new WeakReference<>(activity);
    }

    @Override
    public void onStop(@NonNull Activity activity) {}

    @Override
    public void onRestart(@NonNull Activity activity) {}

    @Override
    public void onDestroy(@NonNull Activity activity) {
        // Nothing tracked, so nothing to clear.
        if (lifecycleWeakActivity == null) {
            return;
        }
        final Activity savedActivity = lifecycleWeakActivity.get();
        // Identity check: only destroying the saved activity clears it. A newer resumed activity
        // survives the destruction of an older one.
        if (savedActivity == activity) {
            lifecycleWeakActivity = null;
        }
    }

    @Override
    public void onBackPressed(@NonNull Activity activity) {}
}
