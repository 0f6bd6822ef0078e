/*
 * Relays lifecycle events from a LifecycleOwner to the reward presenter; the only event acted on
 * is ON_CREATE, which becomes a call to onCreate.
 */
package jp.co.obnoto.mangapark.view.reward;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

/**
 * リワードのLifecycleAdapter
 */
public class LegacyRewardPresenter_LifecycleAdapter implements GeneratedAdapter {

    final LegacyRewardPresenter presenter;

    LegacyRewardPresenter_LifecycleAdapter(LegacyRewardPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * A dispatch with hasLastCall set does nothing; otherwise onCreate runs unless a logger is
     * given and its approveCall rejects onCreate with call type 1.
     */
    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean hasLastCall, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if (hasLastCall) {
            return;
        }

        if (event == Lifecycle.Event.ON_CREATE) {
            if (!hasLogger || logger.approveCall("onCreate", 1)) {
                presenter.onCreate();
            }
        }
    }
}
