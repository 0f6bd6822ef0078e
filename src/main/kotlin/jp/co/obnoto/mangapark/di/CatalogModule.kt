package jp.co.obnoto.mangapark.di

import androidx.lifecycle.ViewModel
import dagger.Module
import dagger.Provides
import dagger.android.ContributesAndroidInjector
import dagger.multibindings.IntoMap
import tracking.Tracker
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.data.repository.VolumeRepository
import jp.co.obnoto.mangapark.domain.usecase.volume.GetVolumeIndexUseCase
import jp.co.obnoto.mangapark.domain.usecase.volume.GetVolumeUseCase
import jp.co.obnoto.mangapark.domain.usecase.volume.PurchaseVolumeUseCase
import jp.co.obnoto.mangapark.ui.manga.volume.detail.VolumeDetailActivity
import jp.co.obnoto.mangapark.ui.manga.volume.detail.VolumeDetailFragment
import jp.co.obnoto.mangapark.ui.manga.volume.detail.VolumeDetailViewModel
import jp.co.obnoto.mangapark.ui.manga.volume.list.VolumeListActivity
import jp.co.obnoto.mangapark.ui.manga.volume.list.VolumeListFragment
import jp.co.obnoto.mangapark.ui.manga.volume.list.VolumeListViewModel
import javax.inject.Singleton

/** The catalog: title detail, comic volumes, magazine issues; their screens, view models and data. */
@Module
abstract class CatalogModule {
    @ContributesAndroidInjector
    abstract fun volumeListActivity(): VolumeListActivity

    @ContributesAndroidInjector
    abstract fun volumeListFragment(): VolumeListFragment

    @ContributesAndroidInjector
    abstract fun volumeDetailActivity(): VolumeDetailActivity

    @ContributesAndroidInjector
    abstract fun volumeDetailFragment(): VolumeDetailFragment

    companion object {
        @Provides
        @Singleton
        fun volumeRepository(apiClient: ApiClient) = VolumeRepository(apiClient)

        @Provides
        @IntoMap
        @ViewModelKey(VolumeListViewModel::class)
        fun volumeListViewModel(repository: VolumeRepository, tracker: Tracker): ViewModel =
            VolumeListViewModel(GetVolumeIndexUseCase(repository), tracker)

        @Provides
        @IntoMap
        @ViewModelKey(VolumeDetailViewModel::class)
        fun volumeDetailViewModel(repository: VolumeRepository, tracker: Tracker): ViewModel =
            VolumeDetailViewModel(GetVolumeUseCase(repository), tracker, PurchaseVolumeUseCase(repository))
    }
}
