/*
 * Relays lifecycle events from a LifecycleOwner to the subscription list presenter, turning
 * ON_CREATE into onCreate and ON_DESTROY into onDestroy while ignoring every other event.
 */
package jp.co.obnoto.mangapark.view.subscription.list;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

/**
 * 購読一覧のLifecycleAdapter
 */
public class SubscriptionListPresenter_LifecycleAdapter implements GeneratedAdapter {

    final SubscriptionListPresenter presenter;

    SubscriptionListPresenter_LifecycleAdapter(SubscriptionListPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Returns immediately when hasLastCall is true; otherwise the matching branch calls its method
     * if there is no logger, or if approveCall accepts that method's name with call type 1.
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

        if (event == Lifecycle.Event.ON_DESTROY) {
            if (!hasLogger || logger.approveCall("onDestroy", 1)) {
                presenter.onDestroy();
            }
        }
    }
}
