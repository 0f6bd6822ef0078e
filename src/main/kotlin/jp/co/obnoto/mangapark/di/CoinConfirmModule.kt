/*
 * Makes the coin-consume dialog injectable and adds its view model to the view-model map, built
 * from the injected GetCoinUseCase and Tracker.
 */
package jp.co.obnoto.mangapark.di

import androidx.lifecycle.ViewModel
import dagger.Module
import dagger.Provides
import dagger.android.ContributesAndroidInjector
import dagger.multibindings.IntoMap
import coin.GetCoinUseCase
import jp.co.obnoto.mangapark.ui.common.CoinConsumeConfirmViewModel
import jp.co.obnoto.mangapark.view.common.CommonDialogs
import tracking.Tracker

/** The coin-consume confirmation (CommonDialogs.CoinConsumeDialog) and its view model. */
@Module
abstract class CoinConfirmModule {
    @ContributesAndroidInjector
    abstract fun coinConsumeDialog(): CommonDialogs.CoinConsumeDialog

    companion object {
        /**
         * This is unscoped, so each lookup through the map creates a new
         * CoinConsumeConfirmViewModel.
         */
        @Provides
        @IntoMap
        @ViewModelKey(CoinConsumeConfirmViewModel::class)
        fun coinConsumeConfirmViewModel(getCoinUseCase: GetCoinUseCase, tracker: Tracker): ViewModel =
            CoinConsumeConfirmViewModel(getCoinUseCase, tracker)
    }
}
