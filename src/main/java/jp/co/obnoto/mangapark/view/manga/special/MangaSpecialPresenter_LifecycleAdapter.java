/*
 * Relays lifecycle events from a LifecycleOwner to the special page presenter; only ON_STOP is
 * acted on, and it becomes a call to onStop.
 */
package jp.co.obnoto.mangapark.view.manga.special;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

/**
 * スペシャルのLifecycleAdapter
 */
public class MangaSpecialPresenter_LifecycleAdapter implements GeneratedAdapter {

    final MangaSpecialPresenter presenter;

    MangaSpecialPresenter_LifecycleAdapter(MangaSpecialPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Nothing happens when hasLastCall is true; otherwise onStop is called directly without a
     * logger, or only after approveCall accepts onStop with call type 1.
     */
    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean hasLastCall, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if (hasLastCall) {
            return;
        }

        if (event == Lifecycle.Event.ON_STOP) {
            if (!hasLogger || logger.approveCall("onStop", 1)) {
                presenter.onStop();
            }
        }
    }
}
