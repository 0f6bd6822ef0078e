/*
 * Makes the novel title detail, the novel viewer and ResponseDialogFragment injectable, and
 * provides a singleton NovelRepository. It adds the read log and novel viewer view models to the
 * view-model map. NovelViewModels builds the title detail view model from a screen's
 * SavedStateHandle using TitleDetailRepository and SortOrderStore, which CatalogModule provides,
 * so both modules must sit in the same component.
 */
package jp.co.obnoto.mangapark.di

import android.content.SharedPreferences
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import bookmark.AddBookmarkUseCase
import bookmark.DeleteBookmarkUseCase
import dagger.Module
import dagger.Provides
import dagger.android.ContributesAndroidInjector
import dagger.multibindings.IntoMap
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.data.repository.NovelRepository
import jp.co.obnoto.mangapark.data.repository.TitleDetailRepository
import jp.co.obnoto.mangapark.ui.novel.chapter.viewer.NovelChapterViewerActivity
import jp.co.obnoto.mangapark.ui.novel.chapter.viewer.NovelChapterViewerViewModel
import jp.co.obnoto.mangapark.ui.novel.title.detail.NovelTitleDetailFragment
import jp.co.obnoto.mangapark.ui.novel.title.detail.NovelTitleDetailViewModel
import moviereward.MovieRewardClient
import noveldetail.GetNovelTitleDetailUseCase
import novelviewer.GetNovelViewerViewUseCase
import review.SaveViewerViewingDaysUseCase
import review.ShouldInAppReviewUseCase
import reward.GetRewardUseCase
import sortorder.InsertOrUpdateSortOrderUseCase
import tracking.Tracker
import usecase.SortOrderStore
import viewer.CloseViewerUseCase
import viewer.SaveViewerViewsUseCase
import vote.VoteUseCase
import javax.inject.Inject
import jp.co.obnoto.mangapark.ui.top.read_log.ReadLogViewModel
import jp.co.obnoto.mangapark.view.manga.top.ResponseDialogFragment
import screenstate.TitleListStateHolder
import usecase.GetReadLogViewDataUseCase
import javax.inject.Singleton

/** Novels (title detail and viewer) and the read log; their screens, view models and data. */
@Module
abstract class NovelModule {
    @ContributesAndroidInjector
    abstract fun novelTitleDetailFragment(): NovelTitleDetailFragment

    @ContributesAndroidInjector
    abstract fun novelChapterViewerActivity(): NovelChapterViewerActivity

    /**
     * The method is named readLogDialog, but the injector serves ResponseDialogFragment, because
     * only the return type decides the class.
     */
    @ContributesAndroidInjector
    abstract fun readLogDialog(): ResponseDialogFragment

    companion object {
        @Provides
        @Singleton
        fun novelRepository(apiClient: ApiClient) = NovelRepository(apiClient)

        /**
         * GetReadLogViewDataUseCase comes from the graph, but each view model gets a new
         * TitleListStateHolder, so two read log view models made here never share list state.
         */
        @Provides
        @IntoMap
        @ViewModelKey(ReadLogViewModel::class)
        fun readLogViewModel(tracker: Tracker, useCase: GetReadLogViewDataUseCase): ViewModel =
            ReadLogViewModel(TitleListStateHolder(), tracker, useCase)

        /**
         * Four use cases are injected. The viewing-days and in-app-review use cases are built here
         * over the same injected SharedPreferences, and each view model gets its own
         * MovieRewardClient.
         */
        @Provides
        @IntoMap
        @ViewModelKey(NovelChapterViewerViewModel::class)
        fun novelChapterViewerViewModel(
            getNovelViewerViewUseCase: GetNovelViewerViewUseCase,
            closeViewerUseCase: CloseViewerUseCase,
            getRewardUseCase: GetRewardUseCase,
            preferences: SharedPreferences,
            saveViewerViewsUseCase: SaveViewerViewsUseCase,
            voteUseCase: VoteUseCase
        ): ViewModel = NovelChapterViewerViewModel(
            getNovelViewerViewUseCase,
            closeViewerUseCase,
            getRewardUseCase,
            SaveViewerViewingDaysUseCase(preferences),
            ShouldInAppReviewUseCase(preferences),
            MovieRewardClient(),
            saveViewerViewsUseCase,
            voteUseCase
        )
    }
}

/** The novel title detail's view model, made with the screen's SavedStateHandle (it holds the title id). */
class NovelViewModels @Inject constructor(
    private val repository: TitleDetailRepository,
    private val sortOrders: SortOrderStore,
    private val tracker: Tracker,
    private val getRewardUseCase: GetRewardUseCase
) {
    /**
     * Each call builds a new view model. The detail and sort-order use cases share this object's
     * SortOrderStore, and the detail and bookmark use cases all wrap the singleton
     * TitleDetailRepository.
     */
    fun titleDetail(handle: SavedStateHandle) = NovelTitleDetailViewModel(
        handle,
        GetNovelTitleDetailUseCase(repository, sortOrders),
        AddBookmarkUseCase(repository),
        DeleteBookmarkUseCase(repository),
        InsertOrUpdateSortOrderUseCase(sortOrders),
        tracker,
        getRewardUseCase,
        MovieRewardClient()
    )
}
