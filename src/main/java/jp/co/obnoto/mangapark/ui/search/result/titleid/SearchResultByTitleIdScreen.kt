/*
 * Shows title search results as genre tabs over a horizontal pager. The public composable collects
 * the view model's UI state while the lifecycle is at least STARTED, and calls `onResume` on every
 * ON_RESUME event. It then passes that state and bound model callbacks to a private stateless
 * overload. The overload builds the tab labels, a top bar with the title and tab row, and pager
 * pages that render `state.pages` by index.
 */
package jp.co.obnoto.mangapark.ui.search.result.titleid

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

import jp.co.obnoto.mangapark.model.TitleGenre

import kotlinx.coroutines.launch

import searchresult.ResultPager
import searchresult.SearchResultItemContent
import searchresult.SearchResultState

import appbar.AppBarTitle
import appbar.ScreenTheme

import theme.AppTheme

import search.SearchGenre

@Composable
fun SearchResultByTitleIdScreen(
    model: SearchResultByTitleIdViewModel = viewModel(),
    finishActivity: () -> Unit,
) {
    val state by model.uiState.collectAsStateWithLifecycle()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so if the owner changes, the observer is removed from the old
    // lifecycle and registered on the new one.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    model.onResume()
                }
                else -> {
                    // なにもしない
                }
            }
        }
        // The lifecycle replays the events needed to reach its current state to a newly added
        // observer. If the screen is already resumed, `onResume` therefore runs right away.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            // Unregistering stops resume events from reaching the model after this composable
            // leaves the composition.
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
    // The method references are bound to this model instance, so the stateless overload can be
    // previewed or tested without a view model.
    SearchResultByTitleIdScreen(
        state = state,
        onSwipeRefreshPage = model::onSwipeRefreshPage,
        onClickRetryPage = model::onClickRetryPage,
        onTitleClicked = model::onTitleClicked,
        onComicClicked = model::onComicClicked,
        finishActivity = finishActivity,
    )
}

@Composable
private fun SearchResultByTitleIdScreen(
    state: SearchResultState,
    onSwipeRefreshPage: (SearchGenre) -> Unit,
    onClickRetryPage: (SearchGenre) -> Unit,
    onTitleClicked: (TitleGenre, Int) -> Unit,
    onComicClicked: (TitleGenre, Int) -> Unit,
    finishActivity: () -> Unit,
) {
    val topAppBarScrollConnectionState = ScreenTheme.rememberScrollConnectionState()
    // `initialPage` is only read when the pager state is first created, so later changes to
    // `state.initialPage` do not move the pager.
    val pagerState = rememberPagerState(initialPage = state.initialPage)
    val coroutineScope = rememberCoroutineScope()
    // Tab labels with the result count of each genre
    val tabs = SearchGenre.values()
        .mapNotNull {
            when (it) {
                // Genres other than MANGA, COMIC and LAB are dropped. Tab order follows the enum's
                // declaration order, and each tab shows its own count.
                SearchGenre.MANGA -> it.tabTitle(state.mangaCount)
                SearchGenre.COMIC -> it.tabTitle(state.comicCount)
                SearchGenre.LAB -> it.tabTitle(state.labCount)
                else -> null
            }
        }
    Scaffold(
        modifier = Modifier.fillMaxWidth(),
        topBar = {
            Surface(
                elevation = AppBarDefaults.TopAppBarElevation,
            ) {
                Column {
                    AppBarTitle(
                        title = state.title,
                        navigationIconOnClick = finishActivity,
                        elevation = 0.dp,
                        nestedScrollConnectionState = topAppBarScrollConnectionState,
                    )
                    ResultPager(
                        pagerState = pagerState,
                        tabs = tabs,
                    ) {
                        // `animateScrollToPage` is a suspend function, so a tab click launches it
                        // in the composition's scope. The tapped index then animates the pager.
                        coroutineScope.launch {
                            pagerState.animateScrollToPage(it)
                        }
                    }
                }
            }
        },
        backgroundColor = AppTheme.colors.background,
    ) {
        // The nested scroll connection lets pager scrolling drive the top bar. `padding(it)` keeps
        // the content clear of the Scaffold's top bar.
        Box(
            modifier = Modifier
                .nestedScroll(topAppBarScrollConnectionState.nestedScrollConnection)
                .padding(it),
        ) {
            // The page count comes from the tabs, and pages are matched to tabs by index, so
            // `state.pages` must follow the same genre order. If there are fewer pages than tabs,
            // the extra pages render nothing because of `getOrNull`.
            HorizontalPager(
                pageCount = tabs.count(),
                state = pagerState,
            ) { page ->
                state.pages.getOrNull(page)?.let { item ->
                    item.SearchResultItemContent(
                        onSwipeRefreshPage = onSwipeRefreshPage,
                        onClickRetryPage = onClickRetryPage,
                        onValueClicked = if (item.genre == SearchGenre.COMIC) {
                            // Only COMIC results go to `onComicClicked`; every other genre uses
                            // `onTitleClicked`.
                            onComicClicked
                        } else {
                            onTitleClicked
                        },
                    )
                }
            }
        }
    }
}
