/*
 * Logs the recommended-title popup as a screen view on each resume, tagged with the title id and
 * name of the stored ViewerClosePopup.
 */
package jp.co.obnoto.mangapark.ui.common

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import jp.co.obnoto.mangapark.data.model.view.ViewerClosePopup
import tracking.Tracker as PopupTracker

class RecommendTitlePopupViewModel(
    private val tracker: PopupTracker
) : ViewModel(), DefaultLifecycleObserver {

    private var viewerClosePopup: ViewerClosePopup? = null

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        // Nothing is logged while no popup is stored, so setViewerClosePopup must be called before
        // the resume that should be tracked.
        viewerClosePopup?.let { popup ->
            tracker.trackScreen(
                PopupTracker.PopupName.MANGA_RECOMMEND_TITLE_POPUP, setOf(
                    PopupTracker.Parameter.TitleId("title_id", popup.titleId),
                    PopupTracker.Parameter.TitleName("title_name", popup.getTitleName()),
                )
            )
        }
    }

    fun setViewerClosePopup(viewerClosePopup: ViewerClosePopup) {
        this.viewerClosePopup = viewerClosePopup
    }
}
