/*
 * Gives four tab fragment holders their injectors and supplies the index use cases they load with.
 * One TabsRepository per scoped component backs all four use cases. The use cases themselves are
 * unscoped and made anew for each injection.
 */
package jp.co.obnoto.mangapark.di

import dagger.Module
import dagger.Provides
import dagger.android.ContributesAndroidInjector
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.domain.usecase.gravure.GetGravureIndexUseCase
import jp.co.obnoto.mangapark.domain.usecase.lab.GetLabIndexUseCase
import jp.co.obnoto.mangapark.domain.usecase.radio.GetRadioIndexResponseUseCase
import jp.co.obnoto.mangapark.repository.grpc.TabsRepository
import jp.co.obnoto.mangapark.view.gravure.top.GravureTopFragmentHolder
import jp.co.obnoto.mangapark.view.lab.top.LabFragmentHolder
import jp.co.obnoto.mangapark.view.manga.zenwa.ZenwaFragmentHolder
import jp.co.obnoto.mangapark.view.seiyu_radio.top.SeiyuRadioFragmentHolder
import javax.inject.Singleton
import storeusecase.GetZenkanIndexUseCase

/** The gravure, seiyu radio, zenwa and lab tabs of the top shell and the indexes they load. */
@Module
abstract class TabsModule {
    @ContributesAndroidInjector
    abstract fun gravureTopFragment(): GravureTopFragmentHolder

    @ContributesAndroidInjector
    abstract fun seiyuRadioFragment(): SeiyuRadioFragmentHolder

    @ContributesAndroidInjector
    abstract fun zenwaFragment(): ZenwaFragmentHolder

    @ContributesAndroidInjector
    abstract fun labFragment(): LabFragmentHolder

    companion object {
        /**
         * Scoped so the gravure, lab, radio and zenkan index use cases all read through the same
         * repository instance.
         */
        @Provides
        @Singleton
        fun tabsRepository(apiClient: ApiClient) = TabsRepository(apiClient)

        @Provides
        fun getGravureIndexUseCase(repository: TabsRepository) = GetGravureIndexUseCase(repository)

        @Provides
        fun getLabIndexUseCase(repository: TabsRepository) = GetLabIndexUseCase(repository)

        @Provides
        fun getRadioIndexResponseUseCase(repository: TabsRepository) = GetRadioIndexResponseUseCase(repository)

        /**
         * Same pattern as the three above: the use case comes from the storeusecase package but
         * still reads through TabsRepository.
         */
        @Provides
        fun getZenkanIndexUseCase(repository: TabsRepository) = GetZenkanIndexUseCase(repository)
    }
}
