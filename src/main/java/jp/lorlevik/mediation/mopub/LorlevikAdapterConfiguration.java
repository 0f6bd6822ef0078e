/*
 * Reports this adapter's network name, adapter version and SDK version to MoPub's mediation setup,
 * and finishes network initialization at once. initializeNetwork ignores the context and
 * configuration map and always reports ADAPTER_INITIALIZATION_SUCCESS, so no lorlevik SDK setup
 * happens here; each banner custom event instead calls Utils.initializeMopubMediation at the start
 * of its own load.
 */
package jp.lorlevik.mediation.mopub;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mopub.common.BaseAdapterConfiguration;
import com.mopub.common.OnNetworkInitializationFinishedListener;
import com.mopub.mobileads.MoPubErrorCode;

import java.util.Map;

import jp.lorlevik.fluctsdk.Lorlevik;

/**
 * LorlevikAdapterConfiguration adapts the lorlevik advertisement to MoPub.
 */
public class LorlevikAdapterConfiguration extends BaseAdapterConfiguration {
    /**
     * Returned by getMoPubNetworkName.
     */
    public static final String NETWORK_NAME = "lorlevik";

    @NonNull
    @Override
    public String getAdapterVersion() {
        return "8.6.5";
    }

    @Nullable
    @Override
    public String getBiddingToken(@NonNull final Context context) {
        // Always null, so no bidding token is offered for this network.
        return null;
    }

    @NonNull
    @Override
    public String getMoPubNetworkName() {
        return NETWORK_NAME;
    }

    @NonNull
    @Override
    public String getNetworkSdkVersion() {
        // Read from the lorlevik SDK on each call rather than stored.
        return Lorlevik.getVersion();
    }

    @Override
    public void initializeNetwork(@NonNull final Context context,
                                  @Nullable final Map<String, String> configuration,
                                  @NonNull final OnNetworkInitializationFinishedListener listener) {
        listener.onNetworkInitializationFinished(LorlevikAdapterConfiguration.class, MoPubErrorCode.ADAPTER_INITIALIZATION_SUCCESS);
    }
}
