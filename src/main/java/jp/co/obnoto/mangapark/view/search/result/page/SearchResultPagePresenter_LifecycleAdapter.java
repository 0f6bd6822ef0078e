/*
 * Relays lifecycle events from a LifecycleOwner to the search result page presenter, acting only
 * on ON_STOP by calling the presenter's onStop.
 */
package jp.co.obnoto.mangapark.view.search.result.page;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

/**
 * 検索結果のLifecycleAdapter
 */
public class SearchResultPagePresenter_LifecycleAdapter implements GeneratedAdapter {

    final SearchResultPagePresenter presenter;

    SearchResultPagePresenter_LifecycleAdapter(SearchResultPagePresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * When hasLastCall is set nothing is called; with no logger onStop always runs, and with a
     * logger it runs only if approveCall accepts onStop with call type 1.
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
