/*
 * Makes the search result and bookshelf screens injectable. The search result Activity's
 * subcomponent binds the Activity itself as its SearchResultView. The purchased list's
 * subcomponent builds a presenter that observes that Activity's lifecycle. TitleRepository is
 * provided unscoped over the injected LegacyMangaRepository.
 */
package jp.co.obnoto.mangapark.di

import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.android.ContributesAndroidInjector
import jp.co.obnoto.mangapark.domain.repository.LegacyHistoryRepository
import jp.co.obnoto.mangapark.domain.repository.LegacyMangaRepository
import jp.co.obnoto.mangapark.domain.repository.TitleRepository
import jp.co.obnoto.mangapark.view.manga.favorite_history.page.FavoriteHistoryPageFragment
import jp.co.obnoto.mangapark.view.manga.purchased.volume_issue_list.PurchasedVolumeIssueListActivity
import jp.co.obnoto.mangapark.view.manga.purchased.volume_issue_list.PurchasedVolumeIssueListPresenter
import jp.co.obnoto.mangapark.view.manga.purchased.volume_issue_list.VolumeIssueListPresenter
import jp.co.obnoto.mangapark.view.search.new_result.page.NewSearchResultPageFragment
import jp.co.obnoto.mangapark.view.search.result.LegacySearchResultActivity
import jp.co.obnoto.mangapark.view.search.result.SearchResultView
import jp.co.obnoto.mangapark.view.search.result.page.SearchResultPageFragment

/** The search results and the bookshelf: their screens, pages and data. */
@Module
abstract class SearchModule {

    @ContributesAndroidInjector(modules = [SearchResultActivityModule::class])
    abstract fun legacySearchResultActivity(): LegacySearchResultActivity

    @ContributesAndroidInjector
    abstract fun searchResultPageFragment(): SearchResultPageFragment

    @ContributesAndroidInjector
    abstract fun newSearchResultPageFragment(): NewSearchResultPageFragment

    @ContributesAndroidInjector
    abstract fun favoriteHistoryPageFragment(): FavoriteHistoryPageFragment

    @ContributesAndroidInjector(modules = [PurchasedVolumeIssueListModule::class])
    abstract fun purchasedVolumeIssueListActivity(): PurchasedVolumeIssueListActivity

    companion object {
        /**
         * This is unscoped, so every request wraps the LegacyMangaRepository in a new
         * TitleRepository.
         */
        @Provides
        fun titleRepository(repository: LegacyMangaRepository) = TitleRepository(repository)
    }
}

/** The search result's view is the Activity. */
@Module
abstract class SearchResultActivityModule {
    @Binds
    abstract fun view(activity: LegacySearchResultActivity): SearchResultView
}

/** The purchased list's presenter, observing the Activity it drives. */
@Module
class PurchasedVolumeIssueListModule {
    /**
     * The presenter is added as a lifecycle observer before it is returned, so each request adds
     * another observer. Callers receive it typed as VolumeIssueListPresenter.
     */
    @Provides
    fun presenter(activity: PurchasedVolumeIssueListActivity, repository: LegacyHistoryRepository): VolumeIssueListPresenter =
        PurchasedVolumeIssueListPresenter(activity, repository).also { activity.lifecycle.addObserver(it) }
}
