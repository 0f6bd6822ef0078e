/*
 * Renders the category search results as a top bar with sort tabs above a horizontal pager of
 * result pages. The public composable collects the view model's UI state and registers a
 * ResumeObserver for the current lifecycle owner. It then passes that state and the view model's
 * method references down to the private, stateless content composable. Inside, one pager state is
 * shared by the tab row and the pager, so tapping a tab scrolls the pager and swiping the pager
 * moves the tab highlight. The top bar's scroll behavior is linked to page scrolling through a
 * nested scroll connection.
 */
package jp.co.obnoto.mangapark.ui.search.result.category

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.AppBarDefaults
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import appbar.AppTopBar
import appbar.AppTopBarDefaults

import model.SearchSortType
import model.TitleGenre

import searchresult.PagerTabRow
import searchresult.SearchResultByCategoryUiState
import searchresult.SearchResultPage

import theme.AppTheme

import kotlinx.coroutines.launch

@Composable
fun SearchResultByCategoryScreen(
    model: SearchResultByCategoryViewModel = viewModel(),
    title: String,
    finishActivity: () -> Unit,
) {
    // Collection pauses while the lifecycle is below STARTED, so state updates are not gathered
    // for a stopped screen.
    val state = model.uiState.collectAsStateWithLifecycle()
    val lifecycleOwner = LocalLifecycleOwner.current
    // The effect is keyed on the owner, so if the owner changes, the old observer is removed
    // before a new one is added and only one ResumeObserver stays registered.
    DisposableEffect(lifecycleOwner) {
        val observer = ResumeObserver(model)
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    SearchResultByCategoryContent(
        state = state.value,
        title = title,
        onLaunchedPage = model::onLaunchedPage,
        onSwipeRefreshPage = model::onSwipeRefreshPage,
        onClickRetryPage = model::onClickRetryPage,
        onTitleClicked = model::onTitleClicked,
        finishActivity = finishActivity,
    )
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun SearchResultByCategoryContent(
    state: SearchResultByCategoryUiState,
    title: String,
    onLaunchedPage: (SearchSortType) -> Unit,
    onSwipeRefreshPage: (SearchSortType) -> Unit,
    onClickRetryPage: (SearchSortType) -> Unit,
    onTitleClicked: (TitleGenre, Int) -> Unit,
    finishActivity: () -> Unit,
) {
    // Its nested scroll connection is attached to the content Box below, which lets page scrolling
    // drive the top bar.
    val scrollBehavior = AppTopBarDefaults.scrollBehavior()
    // Shared by the tab row and the pager; the tab highlight reads currentPage, so it follows
    // swipes as well as taps.
    val pagerState = rememberPagerState()
    val scope = rememberCoroutineScope()
    Scaffold(
        modifier = Modifier.fillMaxWidth(),
        topBar = {
            Surface(
                elevation = AppBarDefaults.TopAppBarElevation,
            ) {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    AppTopBar(
                        title = title,
                        finishActivity = finishActivity,
                        elevation = 0.dp,
                        scrollBehavior = scrollBehavior,
                    )
                    PagerTabRow(
                        selectedIndex = pagerState.currentPage,
                        items = SearchSortType.tabList(),
                        onSelected = { index ->
                            scope.launch {
                                // animateScrollToPage suspends, so it runs in the
                                // composition-bound scope, which is cancelled if the screen leaves
                                // composition.
                                pagerState.animateScrollToPage(index)
                            }
                        },
                    )
                }
            }
        },
        backgroundColor = AppTheme.colors.background
    ) { contentPadding ->
        Box(
            modifier = Modifier
                .nestedScroll(scrollBehavior.nestedScrollConnection)
                .padding(contentPadding),
            contentAlignment = Alignment.TopStart,
        ) {
            // The page count covers every sort type, and each pager index maps to the same
            // position in state.pages; for example, index 1 shows state.pages[1] once that entry
            // exists.
            HorizontalPager(
                pageCount = SearchSortType.values().size,
                state = pagerState,
            ) { index ->
                // Pages without a loaded state yet are left empty
                state.pages.getOrNull(index)?.let { pageState ->
                    SearchResultPage(
                        state = pageState,
                        onLaunchedPage = onLaunchedPage,
                        onSwipeRefreshPage = onSwipeRefreshPage,
                        onClickRetryPage = onClickRetryPage,
                        onTitleClicked = onTitleClicked,
                    )
                }
            }
        }
    }
}
