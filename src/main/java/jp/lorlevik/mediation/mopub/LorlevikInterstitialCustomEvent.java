/*
 * Adapts the lorlevik video interstitial to MoPub's BaseAd contract by forwarding MoPub's load and
 * show requests to the SDK and turning SDK callbacks into MoPub load and interaction events. MoPub
 * calls checkAndInitializeSdk first, which fills customEventInfo. After that, load and show each
 * rebuild the SDK handle from that info, the settings and the best available Activity. The
 * Activity comes from two weak references: one set when load runs and one kept current by the
 * lifecycle callbacks. onInvalidate clears both, so after it no instance can be resolved and show
 * reports a failure.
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

import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikVideoInterstitial;
import jp.lorlevik.fluctsdk.LorlevikVideoInterstitialSettings;
import jp.lorlevik.mediation.mopub.internal.LorlevikCustomEventInfo;
import jp.lorlevik.mediation.mopub.internal.Utils;

/**
 * MoPub interstitial adapter for the lorlevik video interstitial. It is its own load/show listener
 * and its own lifecycle listener, so the SDK instance is looked up again by group and unit ID on
 * every load and show instead of being held in a field.
 */
public class LorlevikInterstitialCustomEvent extends BaseAd implements LorlevikVideoInterstitial.Listener,
        LifecycleListener {

    //Adapter Name
    public static final String ADAPTER_NAME = "LorlevikInterstitialCustomEvent";

    //LorlevikGroupId, LorlevikUnitId and targeting information
    @Nullable
    public LorlevikCustomEventInfo customEventInfo;

    @Nullable
    public LorlevikVideoInterstitialSettings settings;

    @Nullable
    public WeakReference<Activity> loadedWeakActivity = null;

    @Nullable
    public WeakReference<Activity> lifecycleWeakActivity = null;

    /**
     * Prefers the most recently resumed Activity over the one passed to load. It falls back when
     * the lifecycle reference was never set, was cleared by onDestroy or has been garbage
     * collected, and returns null when neither reference still holds an Activity.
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
     * Returns null when no Activity is reachable or checkAndInitializeSdk has not yet set
     * customEventInfo. Otherwise it asks the SDK for the instance keyed by group and unit ID,
     * passing the settings only when load has built them.
     */
    @Nullable
    private LorlevikVideoInterstitial getVideoInterstitialInstance() {
        Activity activity = getActivity();
        if (activity == null || customEventInfo == null) return null;

        // The field is read once into a local, so the null check and the call below see the same
        // value.
        LorlevikVideoInterstitialSettings lorlevikVideoInterstitialSettings = settings;
        String groupId = customEventInfo.getGroupID();

        if (lorlevikVideoInterstitialSettings != null) {
            return LorlevikVideoInterstitial.getInstance(
                    groupId,
                    customEventInfo.getUnitID(),
                    activity,
                    lorlevikVideoInterstitialSettings);
        }

        return LorlevikVideoInterstitial.getInstance(
                groupId,
                customEventInfo.getUnitID(),
                activity);
    }

    /**
     * Only parses the server extras; it never fails, so a bad configuration surfaces later, when
     * load gets no instance.
     */
    @Override
    public boolean checkAndInitializeSdk(@NonNull Activity launcherActivity, @NonNull AdData adData) {
        Utils.initializeMopubMediation();

        customEventInfo = new LorlevikCustomEventInfo.Builder().setServerExtras(adData.getExtras()).build();

        return true;
    }

    @Override
    public void load(@NonNull Context context, @NonNull AdData adData) {
        // The lorlevik SDK needs an Activity, so an application context fails the load here.
        if (!(context instanceof Activity)) {
            MoPubLog.log(MoPubLog.AdapterLogEvent.LOAD_FAILED, ADAPTER_NAME,
                    MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR.getIntCode(),
                    MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            mLoadListener.onAdLoadFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            MoPubLog.log(MoPubLog.AdapterLogEvent.CUSTOM, ADAPTER_NAME, "lorlevik need activity.");
            return;
        }

        // Set tracking flag
        setAutomaticImpressionAndClickTracking(false);

        Activity activity = (Activity)context;
        // Kept weakly so the adapter does not hold the Activity alive; getActivity uses it only
        // when no resumed Activity is known.
        loadedWeakActivity = new WeakReference<>(activity);

        // This must run before the lookup below, because getVideoInterstitialInstance reads the
        // settings field to choose which getInstance overload to call.
        settings = Utils.createLorlevikVideoInterstitialSettings(adData.getAdUnit());

        MoPubLog.log(MoPubLog.AdapterLogEvent.CUSTOM, ADAPTER_NAME,"Creating a Lorlevik Vide Interstitial Instance.");

        LorlevikVideoInterstitial lorlevikVideoInterstitial = getVideoInterstitialInstance();

        // A null here comes from getVideoInterstitialInstance, for example when customEventInfo is
        // still null because checkAndInitializeSdk did not run.
        if (lorlevikVideoInterstitial == null) {
            MoPubLog.log(MoPubLog.AdapterLogEvent.LOAD_FAILED, ADAPTER_NAME,
                    MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR.getIntCode(),
                    MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            mLoadListener.onAdLoadFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            MoPubLog.log(MoPubLog.AdapterLogEvent.CUSTOM, ADAPTER_NAME,"groupID or unitID is null or empty.");
            return;
        }

        // The listener is attached before any load request, so the onLoaded or onFailedToLoad that
        // the request triggers reaches this adapter.
        lorlevikVideoInterstitial.setListener(this);

        // If the instance for this group and unit already holds a loaded ad, success is reported
        // at once and no new request is made.
        if (lorlevikVideoInterstitial.isAdLoaded()) {
            mLoadListener.onAdLoaded();
            MoPubLog.log(MoPubLog.AdapterLogEvent.LOAD_SUCCESS, ADAPTER_NAME);
        } else {
            lorlevikVideoInterstitial.loadAd(Utils.createLorlevikAdRequestTarget(adData.getAdUnit()));
            MoPubLog.log(MoPubLog.AdapterLogEvent.LOAD_ATTEMPTED, ADAPTER_NAME);
        }
    }

    /**
     * Dropping both references makes getActivity return null, so any later show call fails instead
     * of displaying.
     */
    @Override
    public void onInvalidate() {
        loadedWeakActivity = null;
        lifecycleWeakActivity = null;
    }

    @Nullable
    @Override
    public LifecycleListener getLifecycleListener() {
        // Returning the adapter itself routes MoPub's Activity lifecycle events to the onResume
        // and onDestroy handlers below.
        return this;
    }

    @NonNull
    @Override
    public String getAdNetworkId() {
        // Joins the IDs with "x". For example, group "g1" and unit "u2" give "g1xu2"; before
        // initialization the result is an empty string.
        return customEventInfo != null ? (customEventInfo.getGroupID() + "x" + customEventInfo.getUnitID()) : "";
    }

    @Override
    public void show() {
        // The instance is looked up again with the current Activity rather than kept from load,
        // and it must report a loaded ad before show is called.
        LorlevikVideoInterstitial lorlevikVideoInterstitial = getVideoInterstitialInstance();

        if (lorlevikVideoInterstitial != null && lorlevikVideoInterstitial.isAdLoaded()) {
            lorlevikVideoInterstitial.show();
            MoPubLog.log(MoPubLog.AdapterLogEvent.SHOW_ATTEMPTED, ADAPTER_NAME);
        } else {
            // Both a missing instance and an unloaded ad are reported as a playback error through
            // the interaction listener.
            mInteractionListener.onAdFailed(MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
            MoPubLog.log(MoPubLog.AdapterLogEvent.SHOW_FAILED, ADAPTER_NAME,
                            MoPubErrorCode.VIDEO_PLAYBACK_ERROR.getIntCode(),
                            MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
        }
    }


    // LorlevikVideoInterstitial.Listener
    @Override
    public void onLoaded(String groupId, String unitId) {
        mLoadListener.onAdLoaded();
        MoPubLog.log(MoPubLog.AdapterLogEvent.LOAD_SUCCESS, ADAPTER_NAME);
    }

    @Override
    public void onFailedToLoad(String groupId, String unitId, LorlevikErrorCode errorCode) {
        MoPubErrorCode mopubErrorCode = Utils.mapErrorCode(errorCode);
        mLoadListener.onAdLoadFailed(mopubErrorCode);
        MoPubLog.log(MoPubLog.AdapterLogEvent.LOAD_FAILED, ADAPTER_NAME,
                mopubErrorCode.getIntCode(),
                mopubErrorCode);
    }

    @Override
    public void onStarted(String groupId, String unitId) {
        // With automatic tracking turned off in load, this playback-start callback is the only
        // place an impression is recorded.
        mInteractionListener.onAdImpression();
    }

    @Override
    public void onFailedToPlay(String groupId, String unitId, LorlevikErrorCode lorlevikErrorCode) {
        // A playback failure is reported as a failure and then as a dismissal, so MoPub also sees
        // the ad as closed.
        mInteractionListener.onAdFailed(MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
        mInteractionListener.onAdDismissed();
        MoPubLog.log(MoPubLog.AdapterLogEvent.SHOW_FAILED, ADAPTER_NAME,
                MoPubErrorCode.VIDEO_PLAYBACK_ERROR.getIntCode(),
                MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
    }

    @Override
    public void onClosed(String groupId, String unitId) {
        mInteractionListener.onAdDismissed();
        MoPubLog.log(MoPubLog.AdapterLogEvent.DID_DISAPPEAR, ADAPTER_NAME);
    }

    @Override
    public void onOpened(String groupId, String unitId) {
        mInteractionListener.onAdShown();
        MoPubLog.log(MoPubLog.AdapterLogEvent.SHOW_SUCCESS, ADAPTER_NAME);
        MoPubLog.log(MoPubLog.AdapterLogEvent.DID_APPEAR, ADAPTER_NAME);
    }


    // LifecycleListener
    @Override
    public void onCreate(@NonNull Activity activity) {}

    @Override
    public void onRestart(@NonNull Activity activity) {}

    @Override
    public void onStart(@NonNull Activity activity) {}

    @Override
    public void onResume(@NonNull Activity activity) {
        // Every resume replaces the reference, so show uses whichever Activity was resumed last.
        lifecycleWeakActivity = new WeakReference<>(activity);
    }

    @Override
    public void onPause(@NonNull Activity activity) {}

    @Override
    public void onStop(@NonNull Activity activity) {}

    @Override
    public void onDestroy(@NonNull Activity activity) {
        if (lifecycleWeakActivity == null) return;

        Activity lifeCycleActivity = lifecycleWeakActivity.get();
        // Clears the reference only when the destroyed Activity is the tracked one. If an older
        // Activity is destroyed after a newer one resumed, the newer reference stays.
        if (lifeCycleActivity == activity) {
            lifecycleWeakActivity = null;
        }
    }

    @Override
    public void onBackPressed(@NonNull Activity activity) {}
}
