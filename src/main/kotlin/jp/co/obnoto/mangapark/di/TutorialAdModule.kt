/*
 * Binds the tutorial's closing dialogs and four view models. The two that take no saved state go
 * into the shared map. The two that need their screen's SavedStateHandle cannot, since
 * ViewModelFactory builds by class alone. So TutorialAdViewModels is injected whole and makes them
 * once the caller has a handle.
 */
package jp.co.obnoto.mangapark.di

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import dagger.Module
import dagger.Provides
import dagger.android.ContributesAndroidInjector
import dagger.multibindings.IntoMap
import deeplink.GetAndClearDeepLinkUseCase
import jp.co.obnoto.mangapark.data.repository.TitleDetailRepository
import jp.co.obnoto.mangapark.ui.common.RecommendTitlePopupViewModel
import jp.co.obnoto.mangapark.ui.manga.title.ad.TitlesInAdViewModel
import jp.co.obnoto.mangapark.ui.manga.title.ad.firstrecommendedtitle.FirstRecommendedTitleDialog
import jp.co.obnoto.mangapark.ui.manga.title.ad.firstrecommendedtitle.FirstRecommendedTitleViewModel
import jp.co.obnoto.mangapark.ui.manga.title.ad.page.TitlesInAdPageViewModel
import jp.co.obnoto.mangapark.view.common.ReadEndDialog
import tracking.Tracker
import tutorial.GetTutorialTitlesUseCase
import usecase.GetMangaTitleDetailUseCase
import usecase.SortOrderStore
import javax.inject.Inject

/** The tutorial's end (titles in ad, the first recommended title) and the read-end popup's content. */
@Module
abstract class TutorialAdModule {
    @ContributesAndroidInjector
    abstract fun firstRecommendedTitleDialog(): FirstRecommendedTitleDialog

    @ContributesAndroidInjector
    abstract fun readEndDialog(): ReadEndDialog

    companion object {
        /**
         * A new view model per factory call, over the injected tutorial-titles use case.
         */
        @Provides
        @IntoMap
        @ViewModelKey(TitlesInAdPageViewModel::class)
        fun titlesInAdPageViewModel(getTutorialTitlesUseCase: GetTutorialTitlesUseCase): ViewModel =
            TitlesInAdPageViewModel(getTutorialTitlesUseCase)

        /**
         * The popup's view model needs only the Tracker and is built anew on each factory call.
         */
        @Provides
        @IntoMap
        @ViewModelKey(RecommendTitlePopupViewModel::class)
        fun recommendTitlePopupViewModel(tracker: Tracker): ViewModel = RecommendTitlePopupViewModel(tracker)
    }
}

/** The view models made with their screen's SavedStateHandle (it holds the entry point or the request). */
class TutorialAdViewModels @Inject constructor(
    private val tracker: Tracker,
    private val getAndClearDeepLinkUseCase: GetAndClearDeepLinkUseCase,
    private val getTutorialTitlesUseCase: GetTutorialTitlesUseCase,
    private val repository: TitleDetailRepository,
    private val sortOrders: SortOrderStore
) {
    /**
     * Each call builds a new view model around the given handle; the other three arguments are the
     * instances this class holds.
     */
    fun titlesInAd(handle: SavedStateHandle) =
        TitlesInAdViewModel(handle, tracker, getAndClearDeepLinkUseCase, getTutorialTitlesUseCase)

    /**
     * The title-detail use case is made per call over the held repository and sort-order store.
     */
    fun firstRecommendedTitle(handle: SavedStateHandle) =
        FirstRecommendedTitleViewModel(handle, GetMangaTitleDetailUseCase(repository, sortOrders), tracker)
}
