/*
 * Wires the coin and reward screens into the graph. The abstract methods let dagger-android inject
 * each listed Activity or fragment, and the companion provides the shared data objects and each
 * screen's view model. The repository and database are singletons shared by everything below,
 * while view models, use cases and the billing manager are built new on each request.
 * BillingActivityModule adds the presenter, which only the coin shop's injector can provide.
 */
package jp.co.obnoto.mangapark.di

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import androidx.room.Room
import bill.BillingUseCase
import bill.GetBillingItemsUseCase
import billing.BillingManager
import coinlog.GetCoinLogListUseCase
import dagger.Module
import dagger.Provides
import dagger.android.ContributesAndroidInjector
import dagger.multibindings.IntoMap
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.data.repository.BillingRepository
import jp.co.obnoto.mangapark.data.repository.DeviceRepository
import jp.co.obnoto.mangapark.shared.data.db.ParkDataBase
import jp.co.obnoto.mangapark.domain.usecase.reward.GetRewardTopUseCase
import jp.co.obnoto.mangapark.domain.usecase.reward.GetRewardUseCase
import jp.co.obnoto.mangapark.ui.coinlog.CoinLogFragment
import jp.co.obnoto.mangapark.ui.coinlog.CoinLogViewModel
import jp.co.obnoto.mangapark.ui.reward.detail.RewardDetailActivity
import jp.co.obnoto.mangapark.ui.reward.detail.RewardDetailFragment
import jp.co.obnoto.mangapark.ui.reward.detail.RewardDetailViewModel
import jp.co.obnoto.mangapark.ui.reward.top.RewardTopActivity
import jp.co.obnoto.mangapark.ui.reward.top.RewardTopFragment
import jp.co.obnoto.mangapark.ui.reward.top.RewardTopViewModel
import jp.co.obnoto.mangapark.ui.skyflag.SkyflagActivity
import jp.co.obnoto.mangapark.ui.skyflag.SkyflagViewModel
import jp.co.obnoto.mangapark.ui.top.home.movie_reward_popup.MovieRewardPopupViewModel
import jp.co.obnoto.mangapark.view.manga.top.MovieRewardDialogFragment
import jp.co.obnoto.mangapark.view.billing.BillingActivity
import jp.co.obnoto.mangapark.view.billing.BillingContract
import jp.co.obnoto.mangapark.view.billing.BillingPresenter
import javax.inject.Singleton
import tracking.Tracker
import usecase.GetAdvertisingIdUseCase
import usecase.GetTopUseCase
import usecase.GetUserCodeUseCase

/** Coins and rewards: the coin shop, the coin log, the reward pages and the offer wall, with their data. */
@Module
abstract class BillingModule {
    /**
     * BillingActivityModule is installed only for BillingActivity's injector, where the activity
     * instance is bound, so its presenter cannot be injected into other screens.
     */
    @ContributesAndroidInjector(modules = [BillingActivityModule::class])
    abstract fun billingActivity(): BillingActivity

    @ContributesAndroidInjector
    abstract fun coinLogFragment(): CoinLogFragment

    @ContributesAndroidInjector
    abstract fun rewardTopActivity(): RewardTopActivity

    @ContributesAndroidInjector
    abstract fun rewardTopFragment(): RewardTopFragment

    @ContributesAndroidInjector
    abstract fun rewardDetailActivity(): RewardDetailActivity

    @ContributesAndroidInjector
    abstract fun rewardDetailFragment(): RewardDetailFragment

    @ContributesAndroidInjector
    abstract fun skyflagActivity(): SkyflagActivity

    @ContributesAndroidInjector
    abstract fun movieRewardDialogFragment(): MovieRewardDialogFragment

    /**
     * The file name "park.db" fixes where Room keeps the data, so renaming it starts from an empty
     * database. Every DAO below comes from that single instance.
     */
    companion object {
        /** The app's local database (its cache tables), one for the process. */
        @Provides
        @Singleton
        fun parkDataBase(context: Context): ParkDataBase =
            Room.databaseBuilder(context, ParkDataBase::class.java, "park.db").build()

        @Provides
        fun cacheDao(dataBase: ParkDataBase) = dataBase.cacheDao()

        /**
         * There is one repository for the process, so the coin log, the reward pages and the coin
         * shop all go through the same instance.
         */
        @Provides
        @Singleton
        fun billingRepository(apiClient: ApiClient) = BillingRepository(apiClient)

        /** One Play Billing connection per screen that buys; the screen's presenter releases it. */
        @Provides
        fun billingManager(context: Context) = BillingManager(context)

        /**
         * The view model is contributed to a map keyed by its class. The binding is unscoped, so
         * each provision of this entry builds a new view model and a new use case over the shared
         * repository.
         */
        @Provides
        @IntoMap
        @ViewModelKey(CoinLogViewModel::class)
        fun coinLogViewModel(repository: BillingRepository): ViewModel = CoinLogViewModel(GetCoinLogListUseCase(repository))

        /**
         * Both use cases wrap the same singleton repository.
         */
        @Provides
        @IntoMap
        @ViewModelKey(RewardTopViewModel::class)
        fun rewardTopViewModel(repository: BillingRepository): ViewModel =
            RewardTopViewModel(GetRewardTopUseCase(repository), GetRewardUseCase(repository))

        /**
         * It needs nothing from the graph, but it is registered in the same map so it can be
         * looked up by class like the others.
         */
        @Provides
        @IntoMap
        @ViewModelKey(RewardDetailViewModel::class)
        fun rewardDetailViewModel(): ViewModel = RewardDetailViewModel()

        @Provides
        @IntoMap
        @ViewModelKey(MovieRewardPopupViewModel::class)
        fun movieRewardPopupViewModel(tracker: Tracker): ViewModel = MovieRewardPopupViewModel(tracker)

        /**
         * The advertising-id use case is built over the context, the user-code use case over the
         * preferences, and the top use case over both the device repository and the preferences.
         * The preferences are the single file from AppModule.
         */
        @Provides
        @IntoMap
        @ViewModelKey(SkyflagViewModel::class)
        fun skyflagViewModel(
            context: Context,
            tracker: Tracker,
            preferences: SharedPreferences,
            deviceRepository: DeviceRepository
        ): ViewModel = SkyflagViewModel(
            GetAdvertisingIdUseCase(context),
            tracker,
            GetUserCodeUseCase(preferences),
            GetTopUseCase(deviceRepository, preferences)
        )
    }
}

/** The coin shop's presenter over the Activity it drives. */
@Module
class BillingActivityModule {
    /**
     * The presenter is unscoped and reachable only inside BillingActivity's injector. Each
     * injection pairs the activity with a new BillingManager and new billing use cases over the
     * shared repository.
     */
    @Provides
    fun presenter(
        activity: BillingActivity,
        tracker: Tracker,
        billingManager: BillingManager,
        repository: BillingRepository
    ): BillingContract = BillingPresenter(
        activity,
        tracker,
        billingManager,
        GetBillingItemsUseCase(repository),
        BillingUseCase(repository)
    )
}
