/*
 * Backs the volume detail screen: it loads one volume through GetVolumeUseCase, publishes it as
 * response, and turns user actions into VolumeDetailAction events. setPendingOpen sets volumeId,
 * and the mediator's source turns each new id into listenForVolumeDetail. A successful load fills
 * response, clears notices and then runs any viewer open that was asked for earlier. Errors go to
 * notices, and loadState marks loads and purchases. purchase shows the bought volume and opens it
 * as purchased, or asks for the coin shop when the server reports FAILED_PRECONDITION.
 */
package jp.co.obnoto.mangapark.ui.manga.volume.detail

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import tracking.Tracker as AnalyticsTracker
import tracking.trackVolume
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.MangaViewerRequest
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.remote.response.VolumeDetailUiState
import jp.co.obnoto.mangapark.core.common.SpecialEvent as Event
import jp.co.obnoto.mangapark.core.common.Result
import jp.co.obnoto.mangapark.domain.usecase.volume.GetVolumeUseCase
import jp.co.obnoto.mangapark.domain.usecase.volume.PurchaseVolumeUseCase
import jp.co.obnoto.mangapark.view.common.LoadingState
import io.grpc.Status
import kotlinx.coroutines.launch

class VolumeDetailViewModel(
    private val getVolumeUseCase: GetVolumeUseCase,
    private val tracker: AnalyticsTracker,
    private val purchaseVolumeUseCase: PurchaseVolumeUseCase
) : ViewModel(), LifecycleObserver {

  private val _events = MutableLiveData<Event<VolumeDetailAction>>()
  val events: LiveData<Event<VolumeDetailAction>>
    get() = _events

  /**
   * A null value means there is no error to show. A successful load sets it back to null, and a
   * failed load or purchase sets it to the ApiError.
   */
  private val _notices = MutableLiveData<ApiError?>()
  val notices: LiveData<ApiError?>
    get() = _notices

  private val _response = MediatorLiveData<VolumeDetailUiState>()
  /**
   * This is the only source of the mediator. reloadVolume reads its last value, so a reload does
   * nothing until setPendingOpen has run once.
   */
  private val volumeId = MutableLiveData<Int>()

  val response: LiveData<VolumeDetailUiState>
    get() = _response

  private val _loadState = MutableLiveData<LoadingState>()
  val loadState: LiveData<LoadingState>
    get() = _loadState

  /**
   * setPendingOpen sets both flags, and openPendingViewer reads them only after a successful load.
   * pendingFirstPage picks the purchased, recovery open over the free one.
   */
  private var pendingOpen = false
  private var pendingFirstPage = false

  init {
    // MediatorLiveData forwards source changes only while response has an active observer. So the
    // first load starts once the screen observes response, and it runs as a non-reload.
    _response.addSource(volumeId) {
      listenForVolumeDetail(it, false)
    }
  }

  fun navigateBack() {
    _events.postValue(Event(VolumeDetailAction.NavigateBack))
  }

  fun shareVolume() {
    // Does nothing until a load has succeeded, because the value is null before that.
    _response.value?.let {
      _events.postValue(Event(VolumeDetailAction.ShareVolume(it.volumeId, it.title, it.shareUrl)))
    }
  }

  fun showVolumeMenu(volumeId: Int) {
    _events.postValue(Event(VolumeDetailAction.ShowVolumeMenu(volumeId)))
  }

  fun showBuyOptions(volumeId: Int) {
    _events.postValue(Event(VolumeDetailAction.ShowBuyOptions(volumeId)))
  }

  fun openSample(volumeId: Int) {
    _events.postValue(Event(VolumeDetailAction.OpenSample(volumeId)))
  }

  private fun openViewer(volumeId: Int) {
    // Differs from openViewerWithFlag only in isPurchase being false and isRecovery always false.
    val request = MangaViewerRequest.create(
        chapterId = volumeId,
        isFree = true,
        isPurchase = false,
        isRecovery = false,
        titleGenre = TitleGenre.COMIC
    )
    _events.postValue(Event(VolumeDetailAction.OpenViewer(request)))
  }

  // Opens the viewer once if it was requested before the volume finished loading
  private fun openPendingViewer(volumeId: Int) {
    if (pendingOpen) {
      if (pendingFirstPage) {
        openViewerWithFlag(volumeId, true)
      } else {
        openViewer(volumeId)
      }
      // The flag is cleared so that later loads, such as a reload, don't open the viewer a second
      // time.
      pendingOpen = false
    }
  }

  fun openVolume(volume: Chapter) {
    openViewer(volume.id)
  }

  private fun openViewerWithFlag(volumeId: Int, isRecovery: Boolean) {
    val request = MangaViewerRequest.create(
        chapterId = volumeId,
        isFree = true,
        isPurchase = true,
        isRecovery = isRecovery,
        titleGenre = TitleGenre.COMIC
    )
    _events.postValue(Event(VolumeDetailAction.OpenViewer(request)))
  }

  fun setPendingOpen(id: Int, pendingOpen: Boolean, pendingFirstPage: Boolean) {
    // This uses the value setter, so it must run on the main thread. A new id starts a load
    // through the mediator.
    this.volumeId.value = id
    this.pendingOpen = pendingOpen
    this.pendingFirstPage = pendingFirstPage
  }

  fun reloadVolume(isReload: Boolean = false) {
    // isReload true shows LoadingStarted and replaces the whole state, even when the id is the
    // same.
    volumeId.value?.let {
      listenForVolumeDetail(it, isReload)
    }
  }

  private fun listenForVolumeDetail(volumeId: Int, isReload: Boolean) {
    // Non-reload loads post IdleState, so no loading indicator is shown for them. Done is posted
    // once the result is handled.
    _loadState.postValue(
        if (isReload) {
          LoadingState.LoadingStarted
        } else {
          LoadingState.IdleState
        }
    )
    viewModelScope.launch {
      when (val response = getVolumeUseCase.execute(volumeId)) {
        is Result.Success -> {
          // The first load, a reload or a different volume replaces the whole state. Any other load
          // keeps the current state and takes only the new title.
          if (_response.value == null || isReload || _response.value?.volumeId != volumeId) {
            _response.value = response.data
          } else {
            _response.value?.let {
              _response.value = it.copy(title = response.data.title)
            }
          }
          // The message is sent once the volume is published (the screen reads it from there), and
          // set, not posted, so the viewer open posted below keeps it.
          if (response.data.hasMessage) {
            _events.value = Event(VolumeDetailAction.ShowMessage)
          }
          _notices.value = null
          openPendingViewer(volumeId)
        }
        is Result.Failure -> {
          // A failure leaves response and the pending open flags alone, so a later successful
          // reload still opens the viewer.
          _notices.value = response.error
        }
      }
      _loadState.postValue(LoadingState.Done)
    }
  }

  fun showAuthor(volumeId: Int, author: String) {
    _events.postValue(Event(VolumeDetailAction.ShowAuthor(volumeId, author)))
  }

  /**
   * Of the viewer opens here, only this one reports the volume to the tracker.
   */
  fun openViewerRequest(request: MangaViewerRequest) {
    _events.postValue(Event(VolumeDetailAction.OpenViewer(request)))
    tracker.trackVolume(request.chapterId)
  }

  fun onChapterSelected(chapter: Chapter) {
    openViewerWithFlag(chapter.id, false)
  }

  fun openChapter(volumeId: Int) {
    openViewer(volumeId)
  }

  fun openTitleDetail(titleId: Int) {
    _events.postValue(Event(VolumeDetailAction.OpenTitleDetail(titleId)))
  }

  fun openSameAuthorTitles(titleId: Int) {
    _events.postValue(Event(VolumeDetailAction.OpenSameAuthorTitles(titleId)))
  }

  /**
   * Buys the volume with coins (after ShowBuyOptions was confirmed). Bought: the page reloads and
   * the viewer opens it as purchased; too few coins: the coin shop is offered; else the error.
   */
  fun purchase(volumeId: Int) {
    // This is set rather than posted, so it applies at once. The caller must be on the main
    // thread.
    _loadState.value = LoadingState.LoadingStarted
    viewModelScope.launch {
      when (val result = purchaseVolumeUseCase.execute(volumeId)) {
        is Result.Success -> {
          // The first element of the result becomes the shown volume, and the second goes into the
          // Purchased event. This is skipped if no volume has been loaded.
          _response.value?.let { _response.value = it.copy(volume = VolumeDetailUiState.VolumeVariant(result.value.first)) }
          _events.value = Event(VolumeDetailAction.Purchased(result.value.second))
          openViewerWithFlag(volumeId, false)
        }
        is Result.Failure -> if (result.error.code == Status.Code.FAILED_PRECONDITION.value()) {
          _events.value = Event(VolumeDetailAction.ShowCoinShortage(volumeId))
        } else {
          // The retry runs the whole purchase again for the same volume.
          result.error.setRetry { purchase(volumeId) }
          _notices.value = result.error
        }
      }
      _loadState.value = LoadingState.Done
    }
  }
}
