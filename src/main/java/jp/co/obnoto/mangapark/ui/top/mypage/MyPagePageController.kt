/*
 * Builds the Epoxy models for the my page list from MyPageState. A filter menu always comes first.
 * It is followed by exactly one of three things: an empty message, an empty-filter placeholder, or
 * one row per title. Every tap records a trace before it calls into the view model. operationMode
 * decides which empty message appears and is passed on when a title is long-pressed.
 */
package jp.co.obnoto.mangapark.ui.top.mypage

import be.OperationMode
import tracing.Trace
import com.airbnb.epoxy.TypedEpoxyController
import jp.co.obnoto.mangapark.ui.common.EmptyFilteredModel_
import jp.co.obnoto.mangapark.ui.common.Tracker_

/**
 * My Page Controller
 */
class MyPagePageController(
    private val viewModel: MyPagePageViewModel,
    private val operationMode: OperationMode
) : TypedEpoxyController<MyPageState>() {

    override fun buildModels(state: MyPageState?) {
        // A null state adds no models, so the list shows nothing.
        if (state == null) return

        // Filter menu
        MyPageFilterModel_()
            .id("myPageFilterMenu")
            .filters(state.getFilters())
            .onSelectAll { view ->
                Trace.record(arrayOf<Any?>(this, view))
                viewModel.selectAll()
            }
            .onSelectUnread { view ->
                Trace.record(arrayOf<Any?>(this, view))
                viewModel.selectUnread()
            }
            .onSelectUpdated { view ->
                Trace.record(arrayOf<Any?>(this, view))
                viewModel.selectUpdated()
            }
            .addTo(this)

        // Content or empty message
        if (state.getShowEmptyMessage()) {
            // HISTORY shows a Tracker_ message with a fixed string resource id, and BOOKMARK shows
            // an EmptyBookmarkModel_ whose button clears the pending action. Any other mode adds
            // nothing after the filter menu.
            when (operationMode) {
                OperationMode.HISTORY -> {
                    Tracker_()
                        .id("bookshelfEmpty")
                        .visible(true)
                        .messageRes(2131951755)
                        .addTo(this)
                }
                OperationMode.BOOKMARK -> {
                    EmptyBookmarkModel_()
                        .id("emptyBookmark")
                        .onButtonClick { view ->
                            Trace.record(arrayOf<Any?>(this, view))
                            viewModel.clearPendingAction()
                        }
                        .addTo(this)
                }
                else -> {}
            }
        } else if (state.getTitles().isEmpty()) {
            // Reached when no empty message is requested but the title list is empty.
            EmptyFilteredModel_()
                .id("emptyFilteredHistory")
                .addTo(this)
        } else {
            // Ids use the list position, so a row's identity follows its order rather than the
            // title; for example, the third title gets myPageTitle2.
            state.getTitles().forEachIndexed { index, titleIndex ->
                MyPageTitleModel_()
                    .id("myPageTitle$index")
                    .titleIndex(titleIndex)
                    .onTitleClick { view ->
                        Trace.record(arrayOf<Any?>(this, titleIndex, view))
                        // A tap opens the title by genre and index, while a long press opens it by
                        // index together with the operation mode.
                        viewModel.openGenreTitle(
                            titleIndex.genre(),
                            titleIndex.index()
                        )
                    }
                    .onTitleLongClick { view ->
                        Trace.record(arrayOf<Any?>(this, titleIndex, view))
                        viewModel.openTitle(titleIndex.index(), operationMode)
                        // Returning true marks the long click as consumed.
                        true
                    }
                    .addTo(this)
            }
        }
    }
}
