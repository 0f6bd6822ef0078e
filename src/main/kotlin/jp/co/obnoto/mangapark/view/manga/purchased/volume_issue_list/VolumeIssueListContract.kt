package jp.co.obnoto.mangapark.view.manga.purchased.volume_issue_list

import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.ParkRequest
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.view.PurchasedVolumeIssueViewData

/** What the purchased volumes and issues list asks of its presenter (PurchasedVolumeIssueListPresenter). */
interface VolumeIssueListPresenter {
    fun loadChapters(titleId: Int, issueId: Int)
    fun openViewer(titleGenre: TitleGenre, id: Int)
    fun retry(request: ParkRequest)
}

/** The purchased volumes and issues list as its presenter drives it (PurchasedVolumeIssueListActivity). */
interface VolumeIssueListView {
    fun showViewData(viewData: PurchasedVolumeIssueViewData)
    fun showError(error: ApiError, request: ParkRequest)
    fun showProgress(show: Boolean)
    fun openComicViewer(paidRecommendId: Int)
    fun openMagazineViewer(paidRecommendId: Int)
}
