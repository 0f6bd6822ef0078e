/*
 * Turns the string map MoPub passes at network setup into a d object (field a holds the app id, b
 * the EnumSet of e_2 formats, c_3 the test flag) and can turn one back into such a map.
 * initializeNetwork checks b.c(), validates the map, builds the d object on the calling thread and
 * posts b.a(context, config) to the main looper, after which the listener hears success.
 * parseAdFormatsString and toStringAdFormats translate between the comma-separated format text and
 * the EnumSet. getMoPubErrorCode maps g_2.a errors to MoPubErrorCode values for the ad classes.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.five_corp.ad.b;
import com.five_corp.ad.d;
import com.five_corp.ad.e_2;
import com.five_corp.ad.g_2;
import com.mopub.common.BaseAdapterConfiguration;
import com.mopub.common.OnNetworkInitializationFinishedListener;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@Keep
public class FiveAdapterConfiguration extends BaseAdapterConfiguration {
    /**
     * Key describing Five application id.
     */
    public static final String FIVE_APP_ID_KEY = "FIVE_APP_ID";

    /**
     * Key describing Five ad formats to load from the application.
     * Value must be NON-EMPTY STRING of list separated by comma(,) of one or more of the followings:
     *  - CUSTOM_LAYOUT
     *  - REWARD
     *  - NATIVE
     *  - INFEED
     *  - W320_H180
     *
     * Example: "REWARD, INFEED, W320_H180"
     */
    public static final String FIVE_AD_FORMAT_KEY = "FIVE_AD_FORMATS";

    /**
     * Key describing if it's for testing purpose.
     * Value must be a STRING; "true" or "false".
     */
    public static final String FIVE_IS_TEST_KEY = "FIVE_IS_TEST";

    /**
     * Key describing Five slot id when loading ad.
     */
    public static final String FIVE_SLOT_ID_KEY = "FIVE_SLOT_ID";

    private static final String ADAPTER_VERSION = "1.2.0.0";
    private static final String NETWORK_NAME = "Five";
    /**
     * The identity hash makes log tags differ between instances; being an instance field, it can't
     * be read by the static helpers, which is why parseAdFormatsString declares its own local TAG.
     */
    private final String TAG = FiveAdapterConfiguration.class.getName() + System.identityHashCode(this);
    /**
     * Created lazily and bound to the main looper, then reused by later initializeNetwork calls;
     * it stays null if b.c() is already true on the first call.
     */
    private Handler mainThreadHandler = null;

    /**
     * Return {@link MoPubErrorCode} corresponding to given {@link g_2.a}.
     */
    public static MoPubErrorCode getMoPubErrorCode(g_2.a errorCode) {
        // Several unrelated Five errors collapse onto INTERNAL_ERROR, and the default branch
        // covers any g_2.a constant not listed; for example NO_CACHED_AD yields NETWORK_NO_FILL
        // while NO_FILL yields NO_FILL.
        switch(errorCode) {
            case NO_FILL:
                return MoPubErrorCode.NO_FILL;

            case NETWORK_ERROR:
                return MoPubErrorCode.NETWORK_INVALID_STATE;

            case PLAYER_ERROR:
                return MoPubErrorCode.VIDEO_PLAYBACK_ERROR;

            case NO_CACHED_AD:
                return MoPubErrorCode.NETWORK_NO_FILL;

            case BAD_SLOT_ID:
                return MoPubErrorCode.MISSING_AD_UNIT_ID;

            case BAD_APP_ID:
                return MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR;

            case INVALID_STATE:
            case STORAGE_ERROR:
            case UNSUPPORTED_OS_VERSION:
            case INTERNAL_ERROR:
            case CONTENT_UNAVAILABLE:
                return MoPubErrorCode.INTERNAL_ERROR;

            case SUPPRESSED:
                return MoPubErrorCode.CANCELLED;

            default:
                return MoPubErrorCode.UNSPECIFIED;
        }
    }

    @NonNull
    @Override
    public String getAdapterVersion() {
        return ADAPTER_VERSION;
    }

    @Nullable
    @Override
    public String getBiddingToken(@NonNull Context context) {
        // No bidding token is offered, so this network takes no part in token-based bidding.
        return null;
    }

    @NonNull
    @Override
    public String getMoPubNetworkName() {
        // Lower-casing with a fixed Locale.US gives "five" on every device locale.
        return NETWORK_NAME.toLowerCase(Locale.US);
    }

    @NonNull
    @Override
    public String getNetworkSdkVersion() {
        if (b.c()) return Integer.toString(b.a());
        return "unspecified";
    }

    @Override
    public void initializeNetwork(@NonNull final Context context,
                                  @Nullable Map<String, String> configuration,
                                  @NonNull final OnNetworkInitializationFinishedListener listener) {
        // When b.c() is already true, success is reported synchronously, before the configuration
        // map is even checked.
        if (b.c()) {
            callOnInitializationSuccess(listener);
            return;
        }

        if (mainThreadHandler == null) {
            mainThreadHandler = new Handler(Looper.getMainLooper());
        }

        // Only the presence of the key is checked, so a null or empty app id value gets through to
        // the d constructor.
        if (configuration == null || !configuration.containsKey(FIVE_APP_ID_KEY)) {
            Log.w(TAG, "Failed to initialize Five SDK via MoPub");
            callOnInitializationFailure(listener);
            return;
        }

        final d fiveAdConfig = getFiveAdConfigFromNetworkConfiguration(configuration);

        // Initialize the Five SDK on the main thread
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!b.c()) {
                    b.a(context, fiveAdConfig);
                }
                callOnInitializationSuccess(listener);
            }
        });
    }

    /**
     * Inverse of getFiveAdConfigFromNetworkConfiguration: a d with a = "app", b = {VIDEO_REWARD}
     * and c_3 = false gives {FIVE_APP_ID: "app", FIVE_AD_FORMATS: "VIDEO_REWARD", FIVE_IS_TEST:
     * "false"}, and that map parses back to the same values.
     */
    @NonNull
    public static Map<String, String> createFiveNetworkConfigurationFromFiveAdConfig(@NonNull d fiveAdConfig) {
        Map<String, String> configuration = new HashMap<>();
        configuration.put(FIVE_APP_ID_KEY, fiveAdConfig.a);
        configuration.put(FIVE_AD_FORMAT_KEY, toStringAdFormats(fiveAdConfig.b));
        configuration.put(FIVE_IS_TEST_KEY, (fiveAdConfig.c_3) ? "true": "false");
        return configuration;
    }

    @NonNull
    private static d getFiveAdConfigFromNetworkConfiguration(@NonNull Map<String, String> configuration) {
        String appId = configuration.get(FIVE_APP_ID_KEY);
        d fiveAdConfig = new d(appId);
        // An absent format key defaults to {VIDEO_REWARD}, but a key present with an empty or null
        // value yields an empty set, not the default.
        if (configuration.containsKey(FIVE_AD_FORMAT_KEY)) {
            fiveAdConfig.b = parseAdFormatsString(configuration.get(FIVE_AD_FORMAT_KEY));
        } else {
            fiveAdConfig.b = EnumSet.of(e_2.VIDEO_REWARD);
        }
        if (configuration.containsKey(FIVE_IS_TEST_KEY)) {
            String isTestString = configuration.get(FIVE_IS_TEST_KEY);
            // Any value other than a case-insensitive "true" leaves c_3 as the d constructor set
            // it.
            if ("true".equalsIgnoreCase(isTestString)) {
                fiveAdConfig.c_3 = true;
            }
        }
        return fiveAdConfig;
    }

    @NonNull
    private static EnumSet<e_2> parseAdFormatsString(@Nullable String adFormatString) {
        String TAG = FiveAdapterConfiguration.class.getName();
        EnumSet<e_2> adFormats = EnumSet.noneOf(e_2.class);
        if (adFormatString == null || adFormatString.isEmpty()) {
            Log.e(TAG, "Ad format is empty. You must specify at least one ad format.");
            return adFormats;
        }
        // Each token is trimmed and upper-cased before matching, so " reward, In Feed ,foo" gives
        // {VIDEO_REWARD, IN_FEED} and logs "foo" as invalid. NATIVE and INTERSTITIAL are accepted
        // as aliases, repeats collapse in the EnumSet, and "a,,b" yields an empty token that is
        // logged as invalid.
        for (String adFormat : adFormatString.split(",")) {
            String cmp = adFormat.trim().toUpperCase(Locale.US);
            if (cmp.equals("CUSTOMLAYOUT") || cmp.equals("CUSTOM_LAYOUT") || cmp.equals("CUSTOM LAYOUT") || cmp.equals("NATIVE")) {
                adFormats.add(e_2.CUSTOM_LAYOUT);
            } else if (cmp.equals("REWARD") || cmp.equals("VIDEOREWARD") || cmp.equals("VIDEO_REWARD") || cmp.equals("VIDEO REWARD") || cmp.equals("INTERSTITIAL")) {
                adFormats.add(e_2.VIDEO_REWARD);
            } else if (cmp.equals("INFEED") || cmp.equals("IN_FEED") || cmp.equals("IN FEED")) {
                adFormats.add(e_2.IN_FEED);
            } else if (cmp.equals("W320H180") || cmp.equals("W320_H180") || cmp.equals("W320 H180")) {
                adFormats.add(e_2.W320_H180);
            } else {
                Log.e(TAG, "Invalid ad format: " + adFormat);
            }
        }
        return adFormats;
    }

    @NonNull
    private static String toStringAdFormats(@NonNull EnumSet<e_2> adFormats) {
        // The emitted names use underscores, which parseAdFormatsString accepts, so the text
        // round-trips. An empty set gives "", and e_2 constants outside the four cases are left
        // out because the switch has no default.
        List<String> adFormatsList = new ArrayList<>();
        for (e_2 adFormat : adFormats) {
            switch(adFormat) {
                case CUSTOM_LAYOUT:
                    adFormatsList.add("CUSTOM_LAYOUT");
                    break;
                case VIDEO_REWARD:
                    adFormatsList.add("VIDEO_REWARD");
                    break;
                case IN_FEED:
                    adFormatsList.add("IN_FEED");
                    break;
                case W320_H180:
                    adFormatsList.add("W320_H180");
                    break;
            }
        }
        return TextUtils.join(",", adFormatsList);
    }

    private void callOnInitializationSuccess(@NonNull OnNetworkInitializationFinishedListener listener) {
        // Both callbacks report FiveAdapterConfiguration.class as the source, so only the error
        // code tells success from failure.
        listener.onNetworkInitializationFinished(FiveAdapterConfiguration.class, MoPubErrorCode.ADAPTER_INITIALIZATION_SUCCESS);
    }

    private void callOnInitializationFailure(@NonNull OnNetworkInitializationFinishedListener listener) {
        // Failure always uses ADAPTER_CONFIGURATION_ERROR, since the only failing path is a
        // missing map or app id.
        listener.onNetworkInitializationFinished(FiveAdapterConfiguration.class, MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
    }
}
