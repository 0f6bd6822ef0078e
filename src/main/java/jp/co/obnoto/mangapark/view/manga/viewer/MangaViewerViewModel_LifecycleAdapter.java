/*
 * Relays lifecycle events from a LifecycleOwner to the manga viewer view model, mapping ON_CREATE,
 * ON_STOP and ON_DESTROY to its onCreate, onStop and onDestroy; all other events are ignored.
 */
package jp.co.obnoto.mangapark.view.manga.viewer;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

/**
 * マンガビューアーのLifecycleAdapter
 */
public class MangaViewerViewModel_LifecycleAdapter implements GeneratedAdapter {

    final MangaViewerViewModel presenter;

    MangaViewerViewModel_LifecycleAdapter(MangaViewerViewModel presenter) {
        this.presenter = presenter;
    }

    /**
     * Returns without calling anything when hasLastCall is true; otherwise the event selects at
     * most one branch, and that branch's method runs when there is no logger or the logger
     * approves its name with call type 1.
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
