/*
 * Relays lifecycle events from a LifecycleOwner to the top screen presenter, mapping ON_RESUME,
 * ON_PAUSE, ON_STOP and ON_DESTROY to the presenter methods of the same name; ON_CREATE and
 * ON_START are ignored.
 */
package jp.co.obnoto.mangapark.view.top;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

/**
 * TOPのLifecycleAdapter
 */
public class LegacyTopPresenter_LifecycleAdapter implements GeneratedAdapter {

    final LegacyTopPresenter presenter;

    LegacyTopPresenter_LifecycleAdapter(LegacyTopPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Does nothing when hasLastCall is true; otherwise each branch checks the event and, when a
     * logger is present, whether approveCall accepts the method name with call type 1.
     */
    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean hasLastCall, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if (hasLastCall) {
            return;
        }

        // Only one event is handled per call; resume, pause, stop and destroy arrive in separate
        // dispatches.
        if (event == Lifecycle.Event.ON_RESUME) {
            // Without a logger onResume always runs on ON_RESUME; a logger that rejects the name
            // skips the call.
            if (!hasLogger || logger.approveCall("onResume", 1)) {
                presenter.onResume();
            }
        }

        if (event == Lifecycle.Event.ON_PAUSE) {
            if (!hasLogger || logger.approveCall("onPause", 1)) {
                presenter.onPause();
            }
        }

        if (event == Lifecycle.Event.ON_STOP) {
            if (!hasLogger || logger.approveCall("onStop", 1)) {
                presenter.onStop();
            }
        }

        if (event == Lifecycle.Event.ON_DESTROY) {
            if (!hasLogger || logger.approveCall("onDestroy", 1)) {
                presenter.onDestroy();
            }
        }
    }
}
