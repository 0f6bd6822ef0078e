/*
 * Binds the store's list screens: StoreListActivity and six list fragments each get an injector,
 * and each fragment has a matching view model in the shared map. All six view models read through
 * the one StoreListRepository, each through its own use case made at construction; four of them
 * also get the Tracker. The provider methods are unscoped, so each request to ViewModelFactory
 * builds a new view model and use case, while the repository stays shared.
 */
package jp.co.obnoto.mangapark.di

import androidx.lifecycle.ViewModel
import dagger.Module
import dagger.Provides
import dagger.android.ContributesAndroidInjector
import dagger.multibindings.IntoMap
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.data.repository.StoreListRepository
import jp.co.obnoto.mangapark.domain.usecase.store.GetComicIndexByLastUpdatedUseCase
import jp.co.obnoto.mangapark.domain.usecase.store.GetComicIndexByTagUseCase
import jp.co.obnoto.mangapark.domain.usecase.store.GetMagazineIndexByLastUpdatedUseCase
import jp.co.obnoto.mangapark.domain.usecase.title.GetIndexByMagazineTitleIdUseCase
import jp.co.obnoto.mangapark.ui.store.list.StoreListActivity
import jp.co.obnoto.mangapark.ui.store.list.author.AuthorListFragment
import jp.co.obnoto.mangapark.ui.store.list.author.StoreAuthorTitleListViewModel
import jp.co.obnoto.mangapark.ui.store.list.issue.IssueListFragment
import jp.co.obnoto.mangapark.ui.store.list.issue.StoreIssueListViewModel
import jp.co.obnoto.mangapark.ui.store.list.publishedmagazinetitle.PublishedMagazineTitleFragment
import jp.co.obnoto.mangapark.ui.store.list.publishedmagazinetitle.StorePublishedMagazineTitleListViewModel
import jp.co.obnoto.mangapark.ui.store.list.ranking.RankingListFragment
import jp.co.obnoto.mangapark.ui.store.list.ranking.StoreRankingListViewModel
import jp.co.obnoto.mangapark.ui.store.list.title.StoreTitleListViewModel
import jp.co.obnoto.mangapark.ui.store.list.title.TitleListFragment
import jp.co.obnoto.mangapark.ui.store.list.volume.StoreVolumeListViewModel
import jp.co.obnoto.mangapark.ui.store.list.volume.VolumeListFragment
import javax.inject.Singleton
import storeusecase.GetAuthorTitleListUseCase
import tracking.Tracker
import usecase.GetVolumeRankingUseCase

/** The store lists: StoreListActivity, its six list fragments, their view models and data. */
@Module
abstract class StoreListsModule {
    @ContributesAndroidInjector
    abstract fun storeListActivity(): StoreListActivity

    /**
     * Dagger keys the injector on the return type, RankingListFragment, not on the method name;
     * the same holds for the fragment methods below.
     */
    @ContributesAndroidInjector
    abstract fun storeRankingListFragment(): RankingListFragment

    @ContributesAndroidInjector
    abstract fun storeTitleListFragment(): TitleListFragment

    @ContributesAndroidInjector
    abstract fun storeIssueListFragment(): IssueListFragment

    @ContributesAndroidInjector
    abstract fun storeVolumeListFragment(): VolumeListFragment

    @ContributesAndroidInjector
    abstract fun storeAuthorListFragment(): AuthorListFragment

    @ContributesAndroidInjector
    abstract fun storePublishedMagazineTitleFragment(): PublishedMagazineTitleFragment

    companion object {
        /**
         * Scoped once per component, so all six list view models share one repository over
         * ApiClient.
         */
        @Provides
        @Singleton
        fun storeListRepository(apiClient: ApiClient) = StoreListRepository(apiClient)

        /**
         * Keyed by StoreRankingListViewModel, so a fragment asking the factory for that class gets
         * a new instance built here, with a use case of its own over the shared repository.
         */
        @Provides
        @IntoMap
        @ViewModelKey(StoreRankingListViewModel::class)
        fun storeRankingListViewModel(repository: StoreListRepository, tracker: Tracker): ViewModel =
            StoreRankingListViewModel(GetVolumeRankingUseCase(repository), tracker)

        /**
         * The title, author and published-magazine list view models are the three built without a
         * Tracker.
         */
        @Provides
        @IntoMap
        @ViewModelKey(StoreTitleListViewModel::class)
        fun storeTitleListViewModel(repository: StoreListRepository): ViewModel =
            StoreTitleListViewModel(GetComicIndexByTagUseCase(repository))

        @Provides
        @IntoMap
        @ViewModelKey(StoreIssueListViewModel::class)
        fun storeIssueListViewModel(repository: StoreListRepository, tracker: Tracker): ViewModel =
            StoreIssueListViewModel(GetMagazineIndexByLastUpdatedUseCase(repository), tracker)

        @Provides
        @IntoMap
        @ViewModelKey(StoreVolumeListViewModel::class)
        fun storeVolumeListViewModel(repository: StoreListRepository, tracker: Tracker): ViewModel =
            StoreVolumeListViewModel(GetComicIndexByLastUpdatedUseCase(repository), tracker)

        @Provides
        @IntoMap
        @ViewModelKey(StoreAuthorTitleListViewModel::class)
        fun storeAuthorTitleListViewModel(repository: StoreListRepository): ViewModel =
            StoreAuthorTitleListViewModel(GetAuthorTitleListUseCase(repository))

        /**
         * The use case comes from the title package, yet it reads through the same
         * StoreListRepository as the other lists.
         */
        @Provides
        @IntoMap
        @ViewModelKey(StorePublishedMagazineTitleListViewModel::class)
        fun storePublishedMagazineTitleListViewModel(repository: StoreListRepository): ViewModel =
            StorePublishedMagazineTitleListViewModel(GetIndexByMagazineTitleIdUseCase(repository))
    }
}
