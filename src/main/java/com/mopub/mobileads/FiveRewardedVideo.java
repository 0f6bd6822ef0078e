/*
 * Rewarded ad adapter. load reads the slot id from the extras, creates a j_2 for the Activity,
 * registers this object as its g_2 listener and calls b(). Results come back through the g_2
 * callbacks: onFiveAdLoad marks success for the load listener, onFiveAdError goes to the load or
 * show listener depending on load state, start and impression-image events report the impression
 * once, and close reports the reward, then the dismissal. show draws its Activity from the static
 * lifecycle listener shared by all instances.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.five_corp.ad.b;
import com.five_corp.ad.f_2;
import com.five_corp.ad.g_2;
import com.five_corp.ad.i_2;
import com.five_corp.ad.j_2;
import com.mopub.common.LifecycleListener;
import com.mopub.common.MoPubReward;
import com.mopub.common.logging.MoPubLog;

import java.util.Map;

import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.CLICKED;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.CUSTOM;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.LOAD_FAILED;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.LOAD_SUCCESS;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.SHOULD_REWARD;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.SHOW_ATTEMPTED;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.SHOW_FAILED;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.SHOW_SUCCESS;

public class FiveRewardedVideo extends BaseAd implements g_2 {
    private static final String logTag = "FiveRewardedVideo";
    /**
     * Static, so every instance shares it. getLifecycleListener returns it, and show uses
     * whichever Activity last reached onStart.
     */
    private static FiveLifecycleListener lifecycleListener = new FiveLifecycleListener();

    private String adSlotId;
    private j_2 fiveAd;
    /**
     * Set only in onFiveAdLoad and never reset, so later errors are treated as show failures even
     * if the ad's state has moved off LOADED.
     */
    private boolean loadSucceeded = false;
    /**
     * Both onFiveAdStart and onFiveAdImpressionImage call notifyImpression; this flag keeps
     * onAdShown and onAdImpression to one report each.
     */
    private boolean impressionNotified = false;

    private void notifyImpression() {
        // If no interaction listener is set yet, the flag stays false, so a later event can still
        // report the impression.
        if (mInteractionListener != null && !impressionNotified) {
            impressionNotified = true;
            mInteractionListener.onAdShown();
            mInteractionListener.onAdImpression();
        }
    }

    @Nullable
    private Activity findActivity() {
        FiveLifecycleListener listener = lifecycleListener;
        if (listener == null) return null;
        return listener.getCurrentActivity();
    }

    protected boolean isAdLoaded() {
        if (fiveAd == null) return false;
        // False before load has created the ad and after onInvalidate clears it; otherwise true
        // only when the ad's state equals i_2.LOADED.
        return (fiveAd.a() == i_2.LOADED);
    }

    @Override
    protected boolean checkAndInitializeSdk(@NonNull Activity launcherActivity,
                                            @NonNull AdData adData) throws Exception {
        // Loading is refused by throwing while b.c() is false; nothing here starts initialization
        // itself.
        if (!b.c()) {
            throw new Exception("Five SDK has not been initialized yet");
        }
        return true;
    }

    @NonNull
    @Override
    protected String getAdNetworkId() {
        return adSlotId;
    }

    @Nullable
    @Override
    protected LifecycleListener getLifecycleListener() {
        if (lifecycleListener == null) {
            lifecycleListener = new FiveLifecycleListener();
        }
        return lifecycleListener;
    }

    @Override
    protected void load(@NonNull Context context, @NonNull AdData adData) throws Exception {
        Map<String, String> extras = adData.getExtras();
        adSlotId = extras.get(FiveAdapterConfiguration.FIVE_SLOT_ID_KEY);

        // With no slot id the load fails at once and no j_2 is created.
        if (adSlotId == null) {
            MoPubLog.log(adSlotId, CUSTOM, logTag, "error", "Extras should contain FIVE_SLOT_ID");
            mLoadListener.onAdLoadFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        // The j_2 constructor takes an Activity, so any other Context fails as a configuration
        // error.
        if (!(context instanceof Activity)) {
            MoPubLog.log(adSlotId, CUSTOM, logTag, "error", "Should be load after Activity is available");
            mLoadListener.onAdLoadFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        Activity activity = (Activity)context;
        fiveAd = new j_2(activity, adSlotId);
        // The listener is registered through a(this) before b() is called, so any callback that
        // b() triggers reaches this instance.
        this.fiveAd.a(this);
        this.fiveAd.b();
    }

    @Override
    public void onFiveAdClick(@NonNull f_2 view) {
        MoPubLog.log(adSlotId, CUSTOM, logTag, "click");
        MoPubLog.log(adSlotId, CLICKED, logTag);
        if (mInteractionListener != null) {
            mInteractionListener.onAdClicked();
        }
    }

    @Override
    public void onFiveAdClose(@NonNull f_2 view) {
        MoPubLog.log(adSlotId, CUSTOM, logTag, "close");
        // The reward is reported as MoPubReward.success unless the ad's state is ERROR at close;
        // onAdDismissed follows in either case.
        if (fiveAd.a() != i_2.ERROR) {
            MoPubLog.log(adSlotId, SHOULD_REWARD, logTag, -123, "");
            if (mInteractionListener != null) {
                mInteractionListener.onAdComplete(MoPubReward.success("", -123));
            }
        }
        if (mInteractionListener != null) {
            mInteractionListener.onAdDismissed();
        }
    }

    @Override
    public void onFiveAdError(@NonNull f_2 view, g_2.a adErrorCode) {
        MoPubLog.log(adSlotId, CUSTOM, logTag, "error", adErrorCode.name(), adErrorCode.a());
        // Example: an error arriving before onFiveAdLoad goes to onAdLoadFailed (NO_FILL maps to
        // NO_FILL); after a successful load it goes to onAdFailed instead.
        if (isAdLoaded() || loadSucceeded) {
            MoPubLog.log(adSlotId, SHOW_FAILED, adSlotId);
            if (mInteractionListener != null) {
                mInteractionListener.onAdFailed(FiveAdapterConfiguration.getMoPubErrorCode(adErrorCode));
            }
        } else {
            MoPubLog.log(adSlotId, LOAD_FAILED, adSlotId);
            if (mLoadListener != null) {
                mLoadListener.onAdLoadFailed(FiveAdapterConfiguration.getMoPubErrorCode(adErrorCode));
            }
        }
    }

    @Override
    public void onFiveAdImpressionImage(@NonNull f_2 view) {
        MoPubLog.log(adSlotId, CUSTOM, logTag, "impression image");
        notifyImpression();
    }

    @Override
    public void onFiveAdLoad(@NonNull f_2 view) {
        MoPubLog.log(adSlotId, CUSTOM, logTag, "load");
        MoPubLog.log(adSlotId, LOAD_SUCCESS, logTag);
        loadSucceeded = true;
        if (mLoadListener != null) {
            mLoadListener.onAdLoaded();
        }
    }

    @Override
    public void onFiveAdPause(@NonNull f_2 view) {
        MoPubLog.log(adSlotId, CUSTOM, logTag, "pause");
    }

    @Override
    public void onFiveAdRecover(@NonNull f_2 view) {
        MoPubLog.log(adSlotId, CUSTOM, logTag, "recover");
    }

    @Override
    public void onFiveAdReplay(@NonNull f_2 view) {
        MoPubLog.log(adSlotId, CUSTOM, logTag, "replay");
    }

    @Override
    public void onFiveAdResume(@NonNull f_2 view) {
        MoPubLog.log(adSlotId, CUSTOM, logTag, "resume");
    }

    @Override
    public void onFiveAdStall(@NonNull f_2 view) {
        MoPubLog.log(adSlotId, CUSTOM, logTag, "stall");
    }

    @Override
    public void onFiveAdStart(@NonNull f_2 view) {
        MoPubLog.log(adSlotId, CUSTOM, logTag, "start");
        notifyImpression();
    }

    @Override
    public void onFiveAdViewThrough(@NonNull f_2 view) {
        MoPubLog.log(adSlotId, CUSTOM, logTag, "view through");
    }

    @Override
    protected void onInvalidate() {
        // Clearing the reference makes isAdLoaded return false from here on.
        fiveAd = null;
    }

    @Override
    protected void show() {
        MoPubLog.log(adSlotId, SHOW_ATTEMPTED, logTag);

        // The lifecycle listener's Activity is passed to a(activity) when one is still available;
        // otherwise c() is used. The boolean result is only logged, and the outcome reaches MoPub
        // through the g_2 callbacks.
        Activity activity = findActivity();
        boolean isShowing;
        if (activity != null) {
            isShowing = fiveAd.a(activity);
        } else {
            isShowing = fiveAd.c();
        }

        if (isShowing) {
            MoPubLog.log(adSlotId, SHOW_SUCCESS, logTag);
        } else {
            MoPubLog.log(adSlotId, SHOW_FAILED, logTag);
        }
    }
}
