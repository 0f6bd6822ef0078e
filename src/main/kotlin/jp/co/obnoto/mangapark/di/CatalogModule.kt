/*
 * Wires the catalog screens into Dagger. Each abstract @ContributesAndroidInjector method lets
 * dagger-android build a subcomponent that injects that Activity or Fragment. The companion's
 * providers build @Singleton repositories over the injected ApiClient, so every view model and use
 * case in the component shares one TitleDetailRepository and one VolumeRepository. View models go
 * into a map keyed by their class, except the title detail ones. TitleDetailViewModels builds
 * those by hand because each needs the screen's own SavedStateHandle.
 */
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
import jp.co.obnoto.mangapark.ui.manga.issue.detail.IssueDetailActivity
import jp.co.obnoto.mangapark.ui.manga.issue.list.IssueListActivity
import jp.co.obnoto.mangapark.ui.manga.volume.detail.VolumeDetailActivity
import jp.co.obnoto.mangapark.ui.manga.volume.detail.VolumeDetailFragment
import jp.co.obnoto.mangapark.ui.manga.volume.detail.VolumeDetailViewModel
import jp.co.obnoto.mangapark.ui.manga.volume.list.VolumeListActivity
import jp.co.obnoto.mangapark.ui.manga.volume.list.VolumeListFragment
import jp.co.obnoto.mangapark.ui.manga.volume.list.VolumeListViewModel
import javax.inject.Inject
import javax.inject.Singleton
import android.content.SharedPreferences
import androidx.lifecycle.SavedStateHandle
import bookmark.AddBookmarkUseCase
import bookmark.DeleteBookmarkUseCase
import jp.co.obnoto.mangapark.data.repository.TitleDetailRepository
import jp.co.obnoto.mangapark.ui.lab.title.detail.LabTitleDetailFragment
import jp.co.obnoto.mangapark.ui.lab.title.detail.LabTitleDetailViewModel
import jp.co.obnoto.mangapark.ui.manga.title.detail.MangaTitleDetailFragment
import jp.co.obnoto.mangapark.ui.ranking.RankingActivity
import jp.co.obnoto.mangapark.ui.ranking.RankingPageFragment
import jp.co.obnoto.mangapark.ui.ranking.RankingPageViewModel
import usecase.GetMangaRankingUseCase
import jp.co.obnoto.mangapark.ui.manga.title.detail.MangaTitleDetailViewModel
import jp.co.obnoto.mangapark.view.manga.title_detail.LegacyMangaTitleDetailActivity
import moviereward.MovieRewardClient
import reward.GetRewardUseCase
import labtitle.GetTitleDetailUseCase
import usecase.GetMangaTitleDetailUseCase
import sortorder.InsertOrUpdateSortOrderUseCase
import usecase.PurchaseChapterUseCase
import usecase.SortOrderStore

/** The catalog: title detail, comic volumes, magazine issues; their screens, view models and data. */
@Module
abstract class CatalogModule {
    /**
     * The generated subcomponent is a child of the component that installs this module, so it sees
     * every binding here, the singletons included. Its factory is bound under VolumeListActivity's
     * class, which is how the Activity's injection call finds it.
     */
    @ContributesAndroidInjector
    abstract fun volumeListActivity(): VolumeListActivity

    @ContributesAndroidInjector
    abstract fun volumeListFragment(): VolumeListFragment

    @ContributesAndroidInjector
    abstract fun volumeDetailActivity(): VolumeDetailActivity

    @ContributesAndroidInjector
    abstract fun volumeDetailFragment(): VolumeDetailFragment

    @ContributesAndroidInjector
    abstract fun issueListActivity(): IssueListActivity

    @ContributesAndroidInjector
    abstract fun issueDetailActivity(): IssueDetailActivity

    /**
     * Only the return type decides which class this injector serves. The method name
     * titleDetailActivity plays no part in the lookup.
     */
    @ContributesAndroidInjector
    abstract fun titleDetailActivity(): LegacyMangaTitleDetailActivity

    @ContributesAndroidInjector
    abstract fun mangaTitleDetailFragment(): MangaTitleDetailFragment

    @ContributesAndroidInjector
    abstract fun labTitleDetailFragment(): LabTitleDetailFragment

    @ContributesAndroidInjector
    abstract fun rankingActivity(): RankingActivity

    @ContributesAndroidInjector
    abstract fun rankingPageFragment(): RankingPageFragment

    companion object {
        @Provides
        @Singleton
        fun titleDetailRepository(apiClient: ApiClient) = TitleDetailRepository(apiClient)

        /**
         * This provider is unscoped, so each request gets a new SortOrderStore, though every store
         * is built over the injected SharedPreferences.
         */
        @Provides
        fun sortOrderStore(preferences: SharedPreferences) = SortOrderStore(preferences)

        @Provides
        @IntoMap
        @ViewModelKey(RankingPageViewModel::class)
        fun rankingPageViewModel(repository: TitleDetailRepository): ViewModel = RankingPageViewModel(GetMangaRankingUseCase(repository))

        @Provides
        fun purchaseChapterUseCase(repository: TitleDetailRepository) = PurchaseChapterUseCase(repository)

        /**
         * Both volume view models below receive this one instance.
         */
        @Provides
        @Singleton
        fun volumeRepository(apiClient: ApiClient) = VolumeRepository(apiClient)

        @Provides
        @IntoMap
        @ViewModelKey(VolumeListViewModel::class)
        fun volumeListViewModel(repository: VolumeRepository, tracker: Tracker): ViewModel =
            VolumeListViewModel(GetVolumeIndexUseCase(repository), tracker)

        /**
         * Reading and buying both go through the same VolumeRepository, since both use cases wrap
         * the same instance.
         */
        @Provides
        @IntoMap
        @ViewModelKey(VolumeDetailViewModel::class)
        fun volumeDetailViewModel(repository: VolumeRepository, tracker: Tracker): ViewModel =
            VolumeDetailViewModel(GetVolumeUseCase(repository), tracker, PurchaseVolumeUseCase(repository))
    }
}

/** The title detail's view models, made with the screen's SavedStateHandle (it holds the request). */
class TitleDetailViewModels @Inject constructor(
    private val repository: TitleDetailRepository,
    private val sortOrders: SortOrderStore,
    private val tracker: Tracker,
    private val getRewardUseCase: GetRewardUseCase
) {
    /**
     * Each call builds a new view model with fresh use cases and its own MovieRewardClient.
     * GetMangaTitleDetailUseCase and InsertOrUpdateSortOrderUseCase share the one SortOrderStore
     * this object was injected with.
     */
    fun manga(handle: SavedStateHandle) = MangaTitleDetailViewModel(
        handle,
        GetMangaTitleDetailUseCase(repository, sortOrders),
        AddBookmarkUseCase(repository),
        DeleteBookmarkUseCase(repository),
        InsertOrUpdateSortOrderUseCase(sortOrders),
        tracker,
        getRewardUseCase,
        MovieRewardClient()
    )

    /**
     * The wiring matches manga, but GetTitleDetailUseCase does the loading and no GetRewardUseCase
     * or MovieRewardClient is passed.
     */
    fun lab(handle: SavedStateHandle) = LabTitleDetailViewModel(
        handle,
        GetTitleDetailUseCase(repository, sortOrders),
        AddBookmarkUseCase(repository),
        DeleteBookmarkUseCase(repository),
        InsertOrUpdateSortOrderUseCase(sortOrders),
        tracker
    )
}
