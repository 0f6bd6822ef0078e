/*
 * Drives a pager of tutorial titles: construction seeds one page per tutorial title, per-page load
 * status, chapters and errors live in a StateFlow, and one-shot navigation goes out through
 * LiveData wrapped in SpecialEvent. The entry point read from saved state decides what onStart and
 * onResume emit, and whether viewer requests are marked as coming from the tutorial. Selecting a
 * title updates that page synchronously, then fetches through the use case and writes the result
 * back to the same page.
 */
package jp.co.obnoto.mangapark.ui.manga.title.ad

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.model.request.LabChapterViewerRequest
import jp.co.obnoto.mangapark.model.request.MangaChapterViewerRequest
import jp.co.obnoto.mangapark.data.model.MangaViewerRequest
import jp.co.obnoto.mangapark.model.request.VolumeViewerRequest
import tutorial.GetTutorialTitlesUseCase
import deeplink.GetAndClearDeepLinkUseCase
import jp.co.obnoto.mangapark.data.model.TitleIndex as Title
import tracking.AnalyticsEvent
import tracking.Tracker
import jp.co.obnoto.mangapark.view.common.LoadingState as LoadStatus
import jp.co.obnoto.mangapark.core.common.SpecialEvent
import tutorial.TutorialTitle
import tutorial.tutorialTitles
import entry.TitleEntryPoint
import jp.co.obnoto.mangapark.ui.manga.title.ad.page.PageUiState
import jp.co.obnoto.mangapark.ui.manga.title.ad.page.TitlesInAdUiState
import jp.co.obnoto.mangapark.ui.manga.title.ad.page.updatePage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import flags.TutorialFlags
import jp.co.obnoto.mangapark.navigation.deeplink.DeepLink
import jp.co.obnoto.mangapark.core.common.ApiResult
import kotlinx.coroutines.launch

class TitlesInAdViewModel(
  savedStateHandle: SavedStateHandle,
  private val tracker2: Tracker,
  private val getAndClearDeepLinkUseCase: GetAndClearDeepLinkUseCase,
  private val getTutorialTitlesUseCase: GetTutorialTitlesUseCase,
) : ViewModel() {
  private val uiStateFlow = MutableStateFlow(TitlesInAdUiState())
  val uiState = uiStateFlow.asStateFlow()
  private val mutableNavigation = MutableLiveData<SpecialEvent<TitleNavigation>>()
  val navigation: LiveData<SpecialEvent<TitleNavigation>> = mutableNavigation
  /**
   * checkNotNull throws IllegalStateException during construction when the "previous" key is
   * missing, so callers must always supply an entry point in the screen arguments.
   */
  private val entryPoint: TitleEntryPoint =
    checkNotNull(savedStateHandle.get<TitleEntryPoint>("previous"))

  /**
   * Runs after the property initializers above, so entryPoint is already set when it is copied
   * into the initial state.
   */
  init {
    val pages = Title.tutorialTitles().map { tutorialTitle ->
      PageUiState(tutorialTitle = tutorialTitle)
    }
    uiStateFlow.update {
      it.copy(pages, entryPoint)
    }
  }

  /**
   * Yields null when the use case returns null; otherwise yields whatever DeepLink.parse makes of
   * the string.
   */
  private suspend fun resolveDeepLink() = getAndClearDeepLinkUseCase.execute()?.let { DeepLink.parse(it) }

  private fun showPlaceholder() {
    mutableNavigation.value = SpecialEvent(TitleNavigation.Placeholder)
  }

  private fun showTutorialIntro() {
    mutableNavigation.value = SpecialEvent(TitleNavigation.TutorialIntro)
  }

  private fun showTutorialOutro() {
    mutableNavigation.value = SpecialEvent(TitleNavigation.TutorialOutro)
  }

  private fun openViewer(titleId: Int, chapterId: Int? = null) {
    mutableNavigation.value = SpecialEvent(
      TitleNavigation.Viewer(titleId, chapterId)
    )
  }

  fun onStart() = dispatchEntry()

  fun onResume() = dispatchEntry()

  /**
   * Both onStart and onResume call this, so a start followed by a resume emits the same navigation
   * twice. For TUTORIAL with the intro flag set, TutorialIntro and then Placeholder are set back
   * to back; an observer that attaches later sees only Placeholder, the last value.
   */
  private fun dispatchEntry() {
    when (entryPoint) {
      TitleEntryPoint.TUTORIAL -> {
        if (TutorialFlags.shouldShowIntro()) {
          showTutorialIntro()
          showPlaceholder()
        } else {
          showTutorialOutro()
        }
      }
      TitleEntryPoint.ELSE -> showPlaceholder()
      else -> Unit
    }
  }

  fun logAdClick() {
    tracker2.log(AnalyticsEvent.AdClick)
  }

  /**
   * The first update sets the page to Loading when loadContents is true and to Idle otherwise. The
   * fetch below is launched in both cases, so every path through here ends with the page Loaded,
   * carrying either chapters or an error.
   */
  private fun selectTitle(selectedTitle: Title, loadContents: Boolean = false) {
    uiStateFlow.update { uiState ->
      uiState.copy(pages = updatePage(uiState.pages, selectedTitle) {
        if (loadContents) {
          it.copy(status = LoadStatus.Loading)
        } else {
          it.copy(status = LoadStatus.Idle)
        }
      })
    }

    viewModelScope.launch {
      when (val result = getTutorialTitlesUseCase.execute(selectedTitle)) {
        is ApiResult.Success -> uiStateFlow.update { uiState ->
          uiState.copy(pages = updatePage(uiState.pages, selectedTitle) {
            it.copy(status = LoadStatus.Loaded, chapters = result.value.chapters)
          })
        }
        is ApiResult.Failure -> uiStateFlow.update { uiState ->
          uiState.copy(pages = updatePage(uiState.pages, selectedTitle) {
            it.copy(status = LoadStatus.Loaded, error = result.error)
          })
        }
      }
    }
  }

  /**
   * Clears any previous error first, so a retried page does not keep showing the old failure while
   * it reloads.
   */
  fun markTitleSelected(selectedTitle: Title) {
    uiStateFlow.update { uiState ->
      uiState.copy(pages = updatePage(uiState.pages, selectedTitle) {
        it.copy(error = null)
      })
    }
    selectTitle(selectedTitle)
  }

  fun openTitle(selectedTitle: Title) {
    selectTitle(selectedTitle)
  }

  fun startTitleLoad(selectedTitle: Title) {
    selectTitle(selectedTitle, loadContents = true)
  }

  /**
   * Uses postValue rather than setValue, so this may be called off the main thread. Delivery then
   * happens later, and if several posts arrive before dispatch, only the last one is kept. MANGA
   * and MAGAZINE requests pass the tutorial flag, COMIC and LAB requests do not, and any other
   * genre emits nothing.
   */
  fun openTutorialTitle(tutorialTitle: TutorialTitle) {
    when (tutorialTitle.title.genre) {
      TitleGenre.MANGA -> {
        mutableNavigation.postValue(
          SpecialEvent(
            TitleNavigation.MangaChapterViewer(
              MangaChapterViewerRequest(
                tutorialTitle.title.id,
                false,
                false,
                withContentStart = entryPoint == TitleEntryPoint.TUTORIAL
              )
            )
          )
        )
      }
      TitleGenre.COMIC -> mutableNavigation.postValue(
        SpecialEvent(
          TitleNavigation.VolumeViewer(
            VolumeViewerRequest(
              tutorialTitle.title.id,
              false,
              false
            )
          )
        )
      )
      TitleGenre.MAGAZINE -> mutableNavigation.postValue(
        SpecialEvent(
          TitleNavigation.MangaViewer(
            MangaViewerRequest(
              tutorialTitle.title.id,
              false,
              false,
              titleGenre = TitleGenre.MAGAZINE,
              fromTutorial = entryPoint == TitleEntryPoint.TUTORIAL
            )
          )
        )
      )
      TitleGenre.LAB -> {
        mutableNavigation.postValue(
          SpecialEvent(
            TitleNavigation.LabViewer(
              LabChapterViewerRequest(tutorialTitle.title.id, false, false)
            )
          )
        )
      }
      else -> Unit
    }
  }

  /**
   * Does nothing unless the screen was entered from TUTORIAL. viewModelScope runs on the main
   * dispatcher, so openViewer's setValue is called on the main thread. A Title link opens the
   * viewer with a null chapter, a Chapter link passes its chapter id, and any other link is
   * ignored.
   */
  fun openTutorialDeepLink() {
    if (entryPoint == TitleEntryPoint.TUTORIAL) {
      viewModelScope.launch {
        when (val deepLink = resolveDeepLink()) {
          is DeepLink.Title -> openViewer(deepLink.titleId)
          is DeepLink.Chapter -> openViewer(deepLink.titleId, deepLink.chapterId)
          else -> Unit
        }
      }
    }
  }
}
