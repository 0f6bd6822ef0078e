/*
 * Gives the store tab's fragment holder its injector and supplies the use cases it needs.
 * StoreRepository is made inside the use-case provider and never bound, so each StoreIndexUseCase
 * gets its own repository.
 */
package jp.co.obnoto.mangapark.di

import dagger.Module
import dagger.Provides
import dagger.android.ContributesAndroidInjector
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.data.repository.StoreRepository
import jp.co.obnoto.mangapark.view.store.top.StoreFragmentHolder
import storeusecase.StoreConfigUseCase
import storeusecase.StoreIndexUseCase

/** The store tab of the top shell and the index it loads. */
@Module
abstract class StoreTabModule {
    @ContributesAndroidInjector
    abstract fun storeFragment(): StoreFragmentHolder

    companion object {
        @Provides
        fun storeIndexUseCase(apiClient: ApiClient) = StoreIndexUseCase(StoreRepository(apiClient))

        @Provides
        fun storeConfigUseCase() = StoreConfigUseCase()
    }
}
