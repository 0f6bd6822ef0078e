/*
 * Splits the lab title list into two roles. The view gets one setup call per list type's response,
 * plus loading, empty and error states. The presenter receives creation, taps and reloads;
 * TitleItem rows call onClickTitle.
 */
package jp.co.obnoto.mangapark.view.lab.title_list

import io.grpc.StatusRuntimeException
import proto.api.lab.CategoryResponse
import proto.api.lab.ContestResponse
import proto.api.lab.PickupResponse
import proto.api.lab.RankingResponse

/** The lab title list screen as its presenter drives it. */
interface LabTitleListView {
    fun moveToDetail(titleId: Int)
    fun setupCategory(response: CategoryResponse)
    fun setupPickup(response: PickupResponse)
    fun setupRanking(response: RankingResponse)
    fun setupContest(response: ContestResponse)
    fun setLoadingIndicator(isShow: Boolean)
    fun showEmpty(toolbarTitle: String)
    fun showApiErrorDialog(e: StatusRuntimeException)
}

/** What the lab title list screen and its rows ask of the presenter. */
interface LabTitlePresenter {
    fun onCreate(type: LabTitleListActivity.ListType, id: Int)
    fun onClickTitle(titleId: Int)
    /**
     * Takes the same type and id as onCreate.
     */
    fun reload(type: LabTitleListActivity.ListType, id: Int)
}
