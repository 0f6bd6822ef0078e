/*
 * Binds three more store lists. Each fragment gets its injector, and each view model goes into the
 * shared map under its own class, built from a use case over StoreSaleListsRepository plus the
 * Tracker. Unlike StoreListRepository, this repository is unscoped here, so every view model built
 * gets a repository of its own over the same ApiClient.
 */
package jp.co.obnoto.mangapark.di

import androidx.lifecycle.ViewModel
import comicusecase.GetFreeComicsListUseCase
import dagger.Module
import dagger.Provides
import dagger.android.ContributesAndroidInjector
import dagger.multibindings.IntoMap
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.data.repository.StoreSaleListsRepository
import jp.co.obnoto.mangapark.ui.store.list.free_comics_list.FreeComicsListFragment
import jp.co.obnoto.mangapark.ui.store.list.free_comics_list.FreeComicsListViewModel
import jp.co.obnoto.mangapark.ui.store.list.timesalecomic.TimeSaleComicListFragment
import jp.co.obnoto.mangapark.ui.store.list.timesalecomic.TimeSaleComicListViewModel
import jp.co.obnoto.mangapark.ui.store.list.unpurchasedupdated.UnPurchasedUpdatedTitleListFragment
import jp.co.obnoto.mangapark.ui.store.list.unpurchasedupdated.UnPurchasedUpdatedTitleListViewModel
import storeusecase.GetUnPurchasedComicIndexByLastUpdatedUseCase
import tracking.Tracker
import usecase.GetComicSaleUseCase

/** The store tab's time-sale, free-comics and unpurchased-updated lists (in StoreListActivity). */
@Module
abstract class StoreSaleListsModule {
    @ContributesAndroidInjector
    abstract fun timeSaleComicListFragment(): TimeSaleComicListFragment

    @ContributesAndroidInjector
    abstract fun freeComicsListFragment(): FreeComicsListFragment

    @ContributesAndroidInjector
    abstract fun unPurchasedUpdatedTitleListFragment(): UnPurchasedUpdatedTitleListFragment

    companion object {
        @Provides
        fun storeLists2Repository(apiClient: ApiClient) = StoreSaleListsRepository(apiClient)

        /**
         * All three providers follow the same shape, with the use case first and the Tracker
         * second. Each factory call yields a new view model with a new use case and repository.
         */
        @Provides
        @IntoMap
        @ViewModelKey(TimeSaleComicListViewModel::class)
        fun timeSaleComicListViewModel(repository: StoreSaleListsRepository, tracker: Tracker): ViewModel =
            TimeSaleComicListViewModel(GetComicSaleUseCase(repository), tracker)

        @Provides
        @IntoMap
        @ViewModelKey(FreeComicsListViewModel::class)
        fun freeComicsListViewModel(repository: StoreSaleListsRepository, tracker: Tracker): ViewModel =
            FreeComicsListViewModel(GetFreeComicsListUseCase(repository), tracker)

        @Provides
        @IntoMap
        @ViewModelKey(UnPurchasedUpdatedTitleListViewModel::class)
        fun unPurchasedUpdatedTitleListViewModel(repository: StoreSaleListsRepository, tracker: Tracker): ViewModel =
            UnPurchasedUpdatedTitleListViewModel(GetUnPurchasedComicIndexByLastUpdatedUseCase(repository), tracker)
    }
}
