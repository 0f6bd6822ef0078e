/*
 * Relays lifecycle events from a LifecycleOwner to the purchased volume and issue list presenter,
 * and reacts only to ON_STOP by calling the presenter's onStop.
 */
package jp.co.obnoto.mangapark.view.manga.purchased.volume_issue_list;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

/**
 * 購入済みコミック一覧のLifecycleAdapter
 */
public class PurchasedVolumeIssueListPresenter_LifecycleAdapter implements GeneratedAdapter {

    final PurchasedVolumeIssueListPresenter presenter;

    PurchasedVolumeIssueListPresenter_LifecycleAdapter(PurchasedVolumeIssueListPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * A dispatch flagged hasLastCall does nothing; otherwise onStop runs when no logger is given,
     * or when the logger's approveCall accepts onStop with call type 1.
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
