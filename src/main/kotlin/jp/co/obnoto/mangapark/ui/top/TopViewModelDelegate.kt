package jp.co.obnoto.mangapark.ui.top

import android.os.Looper
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.mangapark.boot.Boot
import jp.co.obnoto.mangapark.data.model.Event
import jp.co.obnoto.mangapark.data.model.InitialChar
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.UpdateDay
import jp.co.obnoto.mangapark.data.model.navigation.NavigationTarget
import jp.co.obnoto.mangapark.navigation.Destination
import jp.co.obnoto.mangapark.core.common.SpecialEvent

/** The top shell's pages an action can switch to. */
enum class TopTab { SERIES_MANGA, ZENWA }

/** What a tab page's view model asks the top shell to open; LegacyTopActivity turns each into navigation. */
sealed class TopDelegateAction {
    /** A gravure title (its id is the gravure's chapter id). */
    data class OpenTitle(val id: Int) : TopDelegateAction()
    /** A title's detail screen, chosen by its genre. */
    data class OpenTitleGenre(val titleGenre: TitleGenre, val titleId: Int) : TopDelegateAction()
    data class OpenLabSeries(val labSeriesId: Int) : TopDelegateAction()
    data class OpenUrl(val url: String) : TopDelegateAction()
    object OpenRanking : TopDelegateAction()
    /** The ranking of one genre (the ranking section's audience button). */
    data class OpenGenreRanking(val titleGenre: TitleGenre) : TopDelegateAction()
    /** The reader's challenges (the manga top's menu row). */
    object OpenChallenge : TopDelegateAction()
    object OpenHome : TopDelegateAction()
    data class OpenTitleTarget(val target: NavigationTarget) : TopDelegateAction()
    object OpenGeneralTitles : TopDelegateAction()
    data class OpenTopTab(val tab: TopTab) : TopDelegateAction()
    data class OpenEventAction(val event: Event, val onDismiss: (() -> Unit)? = null) : TopDelegateAction()
    data class OpenEpisode(val chapterId: Int, val fromNotification: Boolean) : TopDelegateAction()
    data class OpenAnnouncement(val announcement: Boot.Announcement) : TopDelegateAction()
    data class OpenRadioAction(val id: Int, val genre: TitleGenre) : TopDelegateAction()
    data class SeiyuInitialAction(val initialChar: InitialChar) : TopDelegateAction()
    /** A bookshelf tab (the store's read-history banner). */
    data class OpenHistory(val target: Destination.HistoryTarget) : TopDelegateAction()
    object ShowSearch : TopDelegateAction()
    object ShowNotifications : TopDelegateAction()
}

/**
 * What the tab view models ask of the top shell (they implement it by delegation). The one
 * dispatch stands under the five names the view models call.
 */
interface TopViewModelDelegate {
    fun dispatch(action: TopDelegateAction)
    fun onTopAction(action: TopDelegateAction) = dispatch(action)
    fun onTopDelegateAction(action: TopDelegateAction) = dispatch(action)
    fun dispatchAction(action: TopDelegateAction) = dispatch(action)
    fun dispatchTopAction(action: TopDelegateAction) = dispatch(action)

    /** The day the series page is to show when it opens next. */
    fun onUpdateDay(updateDay: UpdateDay)
    fun openUpdateDay(updateDay: UpdateDay) = onUpdateDay(updateDay)

    /** The series page on [updateDay] (StoreTopNavigator's name). */
    fun updateDay(updateDay: UpdateDay) {
        onUpdateDay(updateDay)
        dispatch(TopDelegateAction.OpenTopTab(TopTab.SERIES_MANGA))
    }

    fun navigateTo(target: Destination.HistoryTarget) = dispatch(TopDelegateAction.OpenHistory(target))

    fun setBootResponse(response: Boot.BootResponseV2)
    fun retryBoot()
}

/**
 * The top shell's side of the delegate: one per shell Activity, shared by its pages' view models.
 * The shell observes [actions]; the last boot answer is kept in [bootResponse].
 */
class TopHostDelegate : ViewModel(), TopViewModelDelegate {
    private val mutableActions = MutableLiveData<SpecialEvent<TopDelegateAction>>()
    val actions: LiveData<SpecialEvent<TopDelegateAction>> = mutableActions

    /** The day the next OpenTopTab(SERIES_MANGA) opens the series page on; taken once. */
    var pendingUpdateDay: UpdateDay? = null
        private set

    private val mutableBootResponse = MutableLiveData<Boot.BootResponseV2>()
    val bootResponse: LiveData<Boot.BootResponseV2> = mutableBootResponse

    override fun dispatch(action: TopDelegateAction) = mutableActions.send(SpecialEvent(action))

    override fun onUpdateDay(updateDay: UpdateDay) {
        pendingUpdateDay = updateDay
    }

    fun takeUpdateDay(): UpdateDay? = pendingUpdateDay.also { pendingUpdateDay = null }

    override fun setBootResponse(response: Boot.BootResponseV2) = mutableBootResponse.postValue(response)

    /** Hands the last boot answer to its observers again. */
    override fun retryBoot() {
        mutableBootResponse.value?.let { mutableBootResponse.postValue(it) }
    }

    /** On the main thread at once, so that actions sent one after another all arrive, in order. */
    private fun <T> MutableLiveData<T>.send(value: T) {
        if (Looper.myLooper() == Looper.getMainLooper()) setValue(value) else postValue(value)
    }

    companion object {
        /** The delegate of the shell [activity]; pages reach it through their Activity. */
        fun of(activity: FragmentActivity): TopHostDelegate = ViewModelProvider(activity)[TopHostDelegate::class.java]
    }
}
