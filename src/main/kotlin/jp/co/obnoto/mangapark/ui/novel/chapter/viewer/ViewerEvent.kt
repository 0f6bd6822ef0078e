/*
 * Lists the one-shot events that NovelChapterViewerViewModel sends to NovelChapterViewerActivity,
 * which dispatches each one in handle. Navigate loads another chapter, and ShowCoinConsume opens
 * the coin confirmation. ApiErrorEvent and ErrorMessage report failures, and the four share events
 * carry the text to send. Show and Hide are received but change nothing in the activity.
 */
package jp.co.obnoto.mangapark.ui.novel.chapter.viewer

import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.model.request.NovelChapterViewerRequest
import jp.co.obnoto.mangapark.ui.common.CoinConsumeConfirmRequest

/** What the novel viewer asks its screen to do (NovelChapterViewerViewModel.eventLiveData). */
sealed class ViewerEvent {
    object ShowReview : ViewerEvent()
    data class ApiErrorEvent(val error: ApiError) : ViewerEvent()
    /**
     * messageRes is a string resource id, which the activity shows as a toast.
     */
    data class ErrorMessage(val messageRes: Int) : ViewerEvent()
    data class Navigate(val request: NovelChapterViewerRequest) : ViewerEvent()
    object Show : ViewerEvent()
    object Hide : ViewerEvent()
    data class ShowCoinConsume(val request: CoinConsumeConfirmRequest.Novel) : ViewerEvent()
    object Reload : ViewerEvent()
    /**
     * The activity opens the title detail as a novel, using this titleId.
     */
    data class ShowTitleInfo(val titleId: Int, val titleName: String) : ViewerEvent()
    data class ShareTwitter(val text: String) : ViewerEvent()
    data class ShareFacebook(val text: String) : ViewerEvent()
    data class ShareLine(val text: String) : ViewerEvent()
    data class ShareOther(val text: String) : ViewerEvent()
}
