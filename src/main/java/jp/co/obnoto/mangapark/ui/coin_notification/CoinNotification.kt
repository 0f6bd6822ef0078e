/*
 * Shows a coin dialog over the resumed activity whenever a coin pair with a change arrives that
 * differs from the last one shown. The activity callbacks track which activity is resumed, while
 * onStart and onStop of an observed lifecycle start and cancel a scope that collects the use
 * case's flow. The collector drops pairs whose change is None, compares each remaining pair with
 * the last shown pair, and then switches to the main thread to show the dialog.
 */
package jp.co.obnoto.mangapark.ui.coin_notification

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import coin.GetCoinPairUseCase
import dialog.CoinPairDialog
import entity.CoinChange
import entity.CoinPair
import jp.co.obnoto.mangapark.data.model.Coin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.CrashReporter
import java.util.concurrent.CancellationException

class CoinNotification(
    getCoinPairUseCase: GetCoinPairUseCase
) : Application.ActivityLifecycleCallbacks, DefaultLifecycleObserver {

    private var currentActivity: Activity? = null

    private var coroutineScope: CoroutineScope? = null

    private val coinPairFlow = getCoinPairUseCase.execute()

    /**
     * Starts as an all-zero pair, so the first changed pair is compared against it.
     */
    private var shownCoinPair = CoinPair(
        Coin(0, 0, 0),
        Coin(0, 0, 0)
    )

    private fun observeCoinPairs(scope: CoroutineScope) {
        scope.launch {
            try {
                coinPairFlow
                    .filter { pair ->
                        pair.coin() != CoinChange.None
                    }
                    .collect { pair ->
                        currentActivity?.let {
                            // The shown pair is recorded only after the dialog call. While no
                            // activity is resumed, nothing is shown and incoming pairs are
                            // dropped, not queued.
                            if (!isSameCoinPair(shownCoinPair, pair)) {
                                showCoinPair(it, pair)
                                shownCoinPair = pair
                            }
                        }
                    }
            } catch (t: Throwable) {
                // Cancellation from onStop ends the collector quietly, while any other error is
                // reported and also ends the collection.
                if (t !is CancellationException) {
                    CrashReporter.report(t)
                }
            }
        }
    }

    private fun isSameCoinPair(
        showed: CoinPair,
        current: CoinPair
    ): Boolean {
        return showed.isSame(current)
    }

    private suspend fun showCoinPair(
        activity: Activity?,
        coinPair: CoinPair
    ) {
        withContext(Dispatchers.Main) {
            activity?.let {
                CoinPairDialog(it, coinPair.coin()).show()
            }
        }
    }

    override fun onActivityPaused(activity: Activity) {
        currentActivity = null
    }

    override fun onActivityResumed(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        // Each start creates a fresh scope on the default dispatcher, because a scope cancelled in
        // onStop cannot launch again.
        CoroutineScope(Dispatchers.Default).also {
            coroutineScope = it
            observeCoinPairs(it)
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        coroutineScope?.cancel()
    }
}
