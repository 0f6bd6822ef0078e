/*
 * Drives the titles-in-ad page. selectTarget posts a selection, which triggers loadTitle to fetch
 * titles through GetTutorialTitlesUseCase and publish them on mediatorView, while pageStateView
 * moves from Idle or Reloading to Loaded. Row clicks reach addTutorialItem, which turns a title
 * into a genre-specific destination event on tutorialItemsView. The display mode given to
 * selectTarget is used only to set the tutorial flag on those destinations.
 */
package jp.co.obnoto.mangapark.ui.manga.title.ad.page

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import tutorial.TitleDisplayMode
import jp.co.obnoto.mangapark.ui.manga.title.ad.page.TitlesInAdPageDestination.ComicTitleItem
import jp.co.obnoto.mangapark.ui.manga.title.ad.page.TitlesInAdPageDestination.LabTitleItem
import jp.co.obnoto.mangapark.ui.manga.title.ad.page.TitlesInAdPageDestination.MagazineTitleItem
import jp.co.obnoto.mangapark.ui.manga.title.ad.page.TitlesInAdPageDestination.MangaTitleItem
import kotlinx.coroutines.launch
import tutorial.GetTutorialTitlesUseCase
import tutorial.TitleSelection
import jp.co.obnoto.mangapark.view.common.LoadingState as RankingState
import jp.co.obnoto.mangapark.core.common.SpecialEvent
import jp.co.obnoto.mangapark.data.model.TitleGenre
import tutorial.TutorialTitle

class TitlesInAdPageViewModel(
    private val getTutorialTitlesUseCase: GetTutorialTitlesUseCase,
) : ViewModel(), DefaultLifecycleObserver {
    private val pageState = MutableLiveData<RankingState>()
    val pageStateView: LiveData<RankingState> = pageState

    /**
     * MediatorLiveData runs its sources' callbacks only while it has an active observer, so
     * nothing loads until mediatorView is observed; results are typed Any?, so observers must cast
     * them.
     */
    private val mediator = MediatorLiveData<Any?>()
    val mediatorView: LiveData<Any?> = mediator

    private val tutorialItems = MutableLiveData<SpecialEvent<TitlesInAdPageDestination>>()
    val tutorialItemsView: LiveData<SpecialEvent<TitlesInAdPageDestination>> = tutorialItems

    private val selectedTarget = MutableLiveData<TitleSelection>()
    private val selectedMode = MutableLiveData<TitleDisplayMode>()

    init {
        // Each new selectedTarget value starts a fresh load, while reloadSelected reuses the last
        // value directly.
        mediator.addSource(selectedTarget) { loadTitle(it) }
    }

    /**
     * The state is posted before launching, so observers see Idle or Reloading ahead of the
     * result; for example, reloadSelected(true) yields ReloadingState, then LoadedState once the
     * use case returns.
     */
    private fun loadTitle(target: TitleSelection, reload: Boolean = false) {
        pageState.postValue(if (reload) RankingState.ReloadingState else RankingState.IdleState)
        viewModelScope.launch {
            val titles = getTutorialTitlesUseCase(target)

            // This is set directly because viewModelScope runs on the main dispatcher, and
            // observers get the titles before the posted LoadedState arrives.
            mediator.value = titles
            pageState.postValue(RankingState.LoadedState)
        }
    }

    fun reloadSelected(reload: Boolean = false) {
        // Nothing loads until the value posted by selectTarget has been applied.
        val target = selectedTarget.value ?: return
        loadTitle(target, reload)
    }

    /**
     * Only MANGA, COMIC, MAGAZINE and LAB produce an event, other genres are ignored, and both
     * favorite flags are always false. For example, a MAGAZINE title with selectedMode TUTORIAL
     * posts MagazineTitleItem with isTutorial true, and with any other mode or no mode it is
     * false.
     */
    fun addTutorialItem(tutorialTitle: TutorialTitle) {
        when (tutorialTitle.titleIndex.genre) {
            TitleGenre.MANGA -> {
                val params = MangaTitleParams(
                    titleId = tutorialTitle.titleIndex.id,
                    isMangaParkFavorite = false,
                    isFavorite = false,
                    isTutorial = selectedMode.value == TitleDisplayMode.TUTORIAL
                )
                tutorialItems.postValue(
                    SpecialEvent(
                        MangaTitleItem(params)
                    )
                )
            }
            TitleGenre.COMIC -> {
                val params = ComicTitleParams(
                    titleId = tutorialTitle.titleIndex.id,
                    isMangaParkFavorite = false,
                    isFavorite = false
                )
                tutorialItems.postValue(
                    SpecialEvent(
                        ComicTitleItem(params)
                    )
                )
            }
            TitleGenre.MAGAZINE -> {
                val params = MagazineTitleParams(
                    titleId = tutorialTitle.titleIndex.id,
                    isMangaParkFavorite = false,
                    isFavorite = false,
                    genre = TitleGenre.MAGAZINE,
                    isTutorial = selectedMode.value == TitleDisplayMode.TUTORIAL
                )
                tutorialItems.postValue(
                    SpecialEvent(
                        MagazineTitleItem(params)
                    )
                )
            }
            TitleGenre.LAB -> {
                val params = LabTitleParams(
                    titleId = tutorialTitle.titleIndex.id,
                    isMangaParkFavorite = false,
                    isFavorite = false
                )
                tutorialItems.postValue(
                    SpecialEvent(
                        LabTitleItem(params)
                    )
                )
            }
            else -> {}
        }
    }

    /**
     * Both values are posted, so they apply later on the main thread. The target change triggers
     * the load, while previous is read only when a title is clicked.
     */
    fun selectTarget(
        target: TitleSelection,
        previous: TitleDisplayMode
    ) {
        selectedTarget.postValue(target)
        selectedMode.postValue(previous)
    }
}
