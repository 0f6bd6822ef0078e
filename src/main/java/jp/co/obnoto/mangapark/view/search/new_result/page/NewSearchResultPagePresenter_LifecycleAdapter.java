/*
 * Relays lifecycle events from a LifecycleOwner to the new search result page presenter; ON_STOP
 * is the only event acted on, and it becomes a call to onStop.
 */
package jp.co.obnoto.mangapark.view.search.new_result.page;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

/**
 * 検索結果のLifecycleAdapter
 */
public class NewSearchResultPagePresenter_LifecycleAdapter implements GeneratedAdapter {

    final NewSearchResultPagePresenter presenter;

    NewSearchResultPagePresenter_LifecycleAdapter(NewSearchResultPagePresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Returns early when hasLastCall is true; otherwise onStop is called when no logger exists, or
     * when the logger's approveCall accepts onStop with call type 1.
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
