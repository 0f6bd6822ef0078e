/*
 * Wires the top shell Activity and the screens reached from it, each Activity with its own
 * injector. The top and search-top Activities also get a per-Activity module in their own
 * subcomponent. That module can use the Activity instance being injected and anything the parent
 * graph holds. The companion supplies the singleton repositories that the shell presenter and
 * other modules take by type.
 */
package jp.co.obnoto.mangapark.di

import android.content.SharedPreferences
import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.android.ContributesAndroidInjector
import bill.BillingUseCase
import billing.BillingManager
import coin.GetCoinUseCase
import javax.inject.Singleton
import jp.co.obnoto.mangapark.core.usecase.FetchAbTestZenwaTabNameUseCase
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.data.repository.AccountRepository
import jp.co.obnoto.mangapark.data.repository.BillingRepository
import jp.co.obnoto.mangapark.domain.repository.LegacyHistoryRepository
import jp.co.obnoto.mangapark.domain.repository.LegacyMangaRepository
import jp.co.obnoto.mangapark.domain.repository.MovieRewardRepository
import jp.co.obnoto.mangapark.ui.coinlog.CoinLogActivity
import jp.co.obnoto.mangapark.util.movie_reward.MovieRewardManager
import jp.co.obnoto.mangapark.util.reward.tapjoy.TapjoyRewardWallManager
import jp.co.obnoto.mangapark.view.manga.favorite_history.LegacyFavoriteHistoryActivity
import jp.co.obnoto.mangapark.view.search.new_result.NewSearchResultActivity
import jp.co.obnoto.mangapark.view.search.top.LegacySearchTopActivity
import jp.co.obnoto.mangapark.view.search.top.SearchTopPresenter
import jp.co.obnoto.mangapark.view.search.top.SearchTopView
import jp.co.obnoto.mangapark.view.top.LegacyTopActivity
import jp.co.obnoto.mangapark.view.top.LegacyTopPresenter
import jp.co.obnoto.mangapark.view.top.TopPresenter
import notificationsetting.GetNotificationSettingsUseCase
import notificationsetting.RegisterNotificationSettingsUseCase
import reward.GetRewardUseCase
import tracking.Tracker
import jp.co.obnoto.mangapark.view.search.top.TopPresenter as SearchTopContract

/** The top shell and the screens its drawer and toolbar open, with the data they use. */
@Module
abstract class TopShellModule {

    /**
     * The modules list installs LegacyTopActivityModule only in this Activity's subcomponent, so
     * its presenter and MovieRewardManager exist only while injecting a LegacyTopActivity.
     */
    @ContributesAndroidInjector(modules = [LegacyTopActivityModule::class])
    abstract fun legacyTopActivity(): LegacyTopActivity

    /**
     * SearchTopModule binds the search view and presenter interfaces within this subcomponent
     * alone.
     */
    @ContributesAndroidInjector(modules = [SearchTopModule::class])
    abstract fun legacySearchTopActivity(): LegacySearchTopActivity

    @ContributesAndroidInjector
    abstract fun newSearchResultActivity(): NewSearchResultActivity

    @ContributesAndroidInjector
    abstract fun legacyFavoriteHistoryActivity(): LegacyFavoriteHistoryActivity

    @ContributesAndroidInjector
    abstract fun coinLogActivity(): CoinLogActivity

    companion object {
        @Provides
        @Singleton
        fun legacyMangaRepository(apiClient: ApiClient) = LegacyMangaRepository(apiClient)

        @Provides
        @Singleton
        fun legacyHistoryRepository(apiClient: ApiClient) = LegacyHistoryRepository(apiClient)

        /**
         * One MovieRewardRepository per scoped component over the shared preferences, so the
         * reward managers built per Activity share one instance.
         */
        @Provides
        @Singleton
        fun movieRewardRepository(preferences: SharedPreferences) = MovieRewardRepository(preferences)

        /**
         * Unscoped: each injection makes a new use case over the preferences.
         */
        @Provides
        fun fetchAbTestZenwaTabNameUseCase(preferences: SharedPreferences) = FetchAbTestZenwaTabNameUseCase(preferences)

        /**
         * Takes the singleton LegacyMangaRepository from above; the viewer module builds its own
         * GetRewardUseCase over a separate repository instead.
         */
        @Provides
        fun getRewardUseCase(repository: LegacyMangaRepository) = GetRewardUseCase(repository)
    }
}

/** The shell's presenter, made for the Activity it drives. */
@Module
class LegacyTopActivityModule {
    /**
     * Built anew for each injection in this subcomponent, tied to the LegacyTopActivity being
     * injected.
     */
    @Provides
    fun movieRewardManager(activity: LegacyTopActivity, repository: MovieRewardRepository, tracker: Tracker) =
        MovieRewardManager(activity, repository, tracker)

    /**
     * Builds LegacyTopPresenter and hands it out as TopPresenter, the interface in view.top. The
     * arguments are positional and must follow the presenter's constructor order. The billing and
     * notification-setting use cases are made here rather than injected, so each presenter gets
     * its own over the shared repositories.
     */
    @Provides
    fun presenter(
        activity: LegacyTopActivity,
        tracker: Tracker,
        legacyMangaRepository: LegacyMangaRepository,
        legacyHistoryRepository: LegacyHistoryRepository,
        movieRewardManager: MovieRewardManager,
        fetchAbTestZenwaTabNameUseCase: FetchAbTestZenwaTabNameUseCase,
        getRewardUseCase: GetRewardUseCase,
        tapjoyRewardWallManager: TapjoyRewardWallManager,
        getCoinUseCase: GetCoinUseCase,
        billingManager: BillingManager,
        billingRepository: BillingRepository,
        accountRepository: AccountRepository
    ): TopPresenter = LegacyTopPresenter(
        activity,
        tracker,
        legacyMangaRepository,
        legacyHistoryRepository,
        movieRewardManager,
        fetchAbTestZenwaTabNameUseCase,
        getRewardUseCase,
        tapjoyRewardWallManager,
        getCoinUseCase,
        billingManager,
        BillingUseCase(billingRepository),
        GetNotificationSettingsUseCase(accountRepository),
        RegisterNotificationSettingsUseCase(accountRepository)
    )
}

/** The search top's presenter over the Activity. */
@Module
abstract class SearchTopModule {
    /**
     * Anything in this subcomponent that asks for SearchTopView gets the LegacySearchTopActivity
     * being injected.
     */
    @Binds
    abstract fun view(activity: LegacySearchTopActivity): SearchTopView

    @Binds
    abstract fun presenter(presenter: SearchTopPresenter): SearchTopContract
}
