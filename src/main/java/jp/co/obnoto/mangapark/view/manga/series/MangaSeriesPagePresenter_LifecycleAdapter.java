/*
 * Relays lifecycle events from a LifecycleOwner to the series page presenter; ON_STOP is the only
 * event acted on, and it becomes a call to onStop.
 */
package jp.co.obnoto.mangapark.view.manga.series;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

/**
 * シリーズ一覧のLifecycleAdapter
 */
public class MangaSeriesPagePresenter_LifecycleAdapter implements GeneratedAdapter {

    final MangaSeriesPagePresenter presenter;

    MangaSeriesPagePresenter_LifecycleAdapter(MangaSeriesPagePresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Returns at once when hasLastCall is set; a null logger lets onStop through unconditionally,
     * while a present logger must approve onStop with call type 1 first.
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
