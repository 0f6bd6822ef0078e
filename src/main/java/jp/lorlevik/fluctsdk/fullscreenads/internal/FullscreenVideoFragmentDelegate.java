/*
 * Launches the fullscreen video activity for one ad group and unit from a fragment and reports the
 * opening and closing of that activity to an event bus subscriber. The constructor restores a
 * started flag from saved state, and onResumeTryStartingActivity launches the activity with a
 * fixed request code only while that flag is false. onSaveInstanceState writes the flag back so a
 * recreated fragment does not launch a second time, and onActivityResult matches the same request
 * code to report onClosed.
 */
package jp.lorlevik.fluctsdk.fullscreenads.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.lorlevik.fluctsdk.LorlevikInternalLog;
import jp.lorlevik.fluctsdk.shared.fragment.FragmentWrapper;

class FullscreenVideoFragmentDelegate {

    private static final String TAG = "FullscreenVideoFragmentDelegate";

    /**
     * Request code passed to startActivityForResult and checked in onActivityResult to pick out
     * the result that belongs to this delegate.
     */
    private static final int REQUEST_CODE = 23724;
    private static final String STATE_ACTIVITY_STARTED = "FullscreenVideoFragmentDelegate.STATE_ACTIVITY_STARTED";

    @NonNull
    private final String groupId;
    @NonNull
    private final String unitId;

    @Nullable
    private final LorlevikRewardedVideoLorlevikEventBus.Subscriber eventBusSubscriber;

    @NonNull
    private final FragmentWrapper<?> self;

    private boolean isFullscreenVideoActivityStarted;

    FullscreenVideoFragmentDelegate(
            @NonNull FragmentWrapper<?> fragmentWrapper,
            @Nullable Bundle savedInstanceState,
            @NonNull String groupId,
            @NonNull String unitId) {
        // Looks up the subscriber for this group and unit on the shared event bus; the result may
        // be null, which onResumeTryStartingActivity treats as nothing to launch.
        this(fragmentWrapper, savedInstanceState, groupId, unitId, LorlevikRewardedVideoLorlevikEventBus.getInstance().getSubscriber(groupId, unitId));
    }

    FullscreenVideoFragmentDelegate(
            @NonNull FragmentWrapper<?> fragmentWrapper,
            @Nullable Bundle savedInstanceState,
            @NonNull String groupId,
            @NonNull String unitId,
            @Nullable LorlevikRewardedVideoLorlevikEventBus.Subscriber eventBusSubscriber) {
        this.self = fragmentWrapper;

        this.groupId = groupId;
        this.unitId = unitId;

        // A null bundle, or one without the key, gives false, so the activity may still be
        // launched.
        this.isFullscreenVideoActivityStarted = savedInstanceState != null && savedInstanceState.getBoolean(STATE_ACTIVITY_STARTED);

        this.eventBusSubscriber = eventBusSubscriber;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Either a RESULT_OK or a cancelled result for this delegate's request reports onClosed.
        if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) {
            if (requestCode == REQUEST_CODE) {
                eventBusSubscriber.onClosed(self.getActivity());
            }
        }
    }

    public boolean onResumeTryStartingActivity() {
        if (eventBusSubscriber == null) {
            LorlevikInternalLog.d(TAG, "onResume: No subscriber found");
            return false;
        }

        if (isFullscreenVideoActivityStarted) {
            LorlevikInternalLog.d(TAG, "onResume: Already started");
            return false;
        }

        // The flag is set before the launch, so a later resume returns false even if this one
        // throws on a missing context.
        isFullscreenVideoActivityStarted = true;

        Context context = self.getContext();

        if (context == null) {
            throw new IllegalStateException("Context already released.");
        }

        self.startActivityForResult(
                LorlevikFullscreenVideoActivity.createIntent(context, groupId, unitId),
                REQUEST_CODE);

        eventBusSubscriber.onOpened();

        return true;
    }

    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putBoolean(STATE_ACTIVITY_STARTED, isFullscreenVideoActivityStarted);
    }
}
