/*
 * Shows a magazine's search results as swipeable pages, one per SearchSortType value, under a top
 * bar with a back action and a tab row. The screen collects the view model's page list as
 * lifecycle-aware state and hands the model's page handlers down to each page's content. A
 * lifecycle observer calls the model's onResume whenever the host resumes. Tab taps and swipes
 * drive one shared pager state, so the highlighted tab follows the visible page.
 */
package jp.co.obnoto.mangapark.ui.search.result.magazine

import androidx.compose.foundation.ExperimentalFoundationApi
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import appbar.ActionButton
import appbar.NestedScrollConnectionProvider
import jp.co.obnoto.mangapark.model.SearchSortType
import jp.co.obnoto.mangapark.model.TitleGenre
import kotlinx.coroutines.launch
import searchresult.MagazineSearchPageContent
import searchresult.MagazineSearchPages
import searchresult.PagerTabRow
import theme.AppTheme

@Composable
fun SearchResultByMagazineScreen(
    model: SearchResultByMagazineViewModel = viewModel(),
    title: String,
    finishActivity: () -> Unit
) {
    // Collection pauses while the lifecycle is below STARTED, and each new value recomposes the
    // screen.
    val pages by model.pages.collectAsStateWithLifecycle()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on lifecycleOwner, so if the owner changes, the old observer is removed and a new one
    // is registered.
    DisposableEffect(lifecycleOwner) {
        // Only ON_RESUME reaches the model. Because a lifecycle replays events up to its current
        // state when an observer is added, registering while already resumed also triggers
        // onResume once.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    model.onResume()
                }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose stops it from calling the model after the screen leaves
        // composition.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
    // The model's handlers go in as method references, so ScreenContent works only from plain
    // values and lambdas.
    ScreenContent(
        pages = pages,
        title = title,
        onLaunchedPage = model::onLaunchedPage,
        onSwipeRefreshPage = model::onSwipeRefreshPage,
        onClickRetryPage = model::onClickRetryPage,
        onTitleClicked = model::onTitleClicked,
        finishActivity = finishActivity
    )
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ScreenContent(
    pages: MagazineSearchPages,
    title: String,
    onLaunchedPage: (SearchSortType) -> Unit,
    onSwipeRefreshPage: (SearchSortType) -> Unit,
    onClickRetryPage: (SearchSortType) -> Unit,
    onTitleClicked: (TitleGenre, Int) -> Unit,
    finishActivity: () -> Unit
) {
    // The same scrollBehavior is given to the app bar and attached to the content Box below, which
    // links page scrolling to the bar.
    val scrollBehavior = NestedScrollConnectionProvider.provide()
    // Starts on page 0. currentPage selects the highlighted tab.
    val pagerState = rememberPagerState()
    val coroutineScope = rememberCoroutineScope()
    Scaffold(
        modifier = Modifier.fillMaxWidth(),
        topBar = {
            Surface(elevation = AppBarDefaults.TopAppBarElevation) {
                Column {
                    ActionButton(
                        title = title,
                        onBackClick = finishActivity,
                        elevation = 0.dp,
                        scrollBehavior = scrollBehavior
                    )
                    PagerTabRow(
                        selectedIndex = pagerState.currentPage,
                        tabs = SearchSortType.tabs(),
                        onTabSelected = {
                            coroutineScope.launch {
                                // animateScrollToPage suspends, so it runs in the remembered
                                // scope, which is cancelled when this composable leaves.
                                pagerState.animateScrollToPage(it)
                            }
                        }
                    )
                }
            }
        },
        backgroundColor = AppTheme.colors.background
    ) {
        // Applying the Scaffold's inner padding keeps the pages from being drawn under the top
        // bar.
        Box(modifier = Modifier
            .nestedScroll(scrollBehavior.nestedScrollConnection)
            .padding(it)
        ) {
            // The page count comes from the enum, not from pages. getOrNull leaves a page blank
            // rather than throwing: if pages.pages is empty, every page renders nothing.
            HorizontalPager(
                pageCount = SearchSortType.values().size,
                state = pagerState
            ) { index ->
                pages.pages.getOrNull(index)?.let { page ->
                    MagazineSearchPageContent(
                        page = page,
                        onLaunchedPage = onLaunchedPage,
                        onSwipeRefreshPage = onSwipeRefreshPage,
                        onClickRetryPage = onClickRetryPage,
                        onTitleClicked = onTitleClicked
                    )
                }
            }
        }
    }
}
