/*
 * Shows word search results as a tabbed horizontal pager. The public composable reads result state
 * from the view model and forwards each resume event to the model. It then hands that state and
 * the model's handlers to the private overload. That overload builds one tab per MANGA, COMIC or
 * LAB genre and drives the tab row and pager from one shared pager state. The top bar's
 * search-word button and the pager content share one nested scroll connection.
 */
package jp.co.obnoto.mangapark.ui.search.result.word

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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import component.ActionButton
import component.NestedScrollConnectionProvider
import jp.co.obnoto.mangapark.model.SearchGenre
import jp.co.obnoto.mangapark.model.TitleGenre
import kotlinx.coroutines.launch
import searchresult.PagerTabRow
import searchresult.SearchResultData
import searchresult.SearchResultItemView
import theme.AppTheme

@Composable
fun SearchResultByWordScreen(
    model: SearchResultByWordViewModel = viewModel(),
    word: String,
    initialPage: Int,
    finishActivity: () -> Unit,
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so data
    // can lag behind the model while the screen is stopped and catches up when it starts again.
    val data by model.results().collectAsStateWithLifecycle()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner, so if the owner changes the observer is removed from the old lifecycle
    // and added to the new one. Removing it in onDispose keeps model.onResume from being called
    // after the screen leaves composition.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Also fires on the first resume after the observer is added, because addObserver
                // replays lifecycle events up to the current state.
                model.onResume()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)

        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
    SearchResultByWordScreen(
        data = data,
        initialPage = initialPage,
        word = word,
        onSwipeRefreshPage = model::onSwipeRefreshPage,
        onClickRetryPage = model::onClickRetryPage,
        onTitleClicked = model::onTitleClicked,
        onComicClicked = model::onComicClicked,
        finishActivity = finishActivity,
    )
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun SearchResultByWordScreen(
    data: SearchResultData,
    initialPage: Int,
    word: String,
    onSwipeRefreshPage: (SearchGenre) -> Unit,
    onClickRetryPage: (SearchGenre) -> Unit,
    onTitleClicked: (TitleGenre, Int) -> Unit,
    onComicClicked: (TitleGenre, Int) -> Unit,
    finishActivity: () -> Unit,
) {
    val nestedScrollConnection = NestedScrollConnectionProvider.rememberConnection()
    // The tab row and the pager read this same state, so a swipe moves the selected tab and a tab
    // click moves the pager.
    val state = rememberPagerState(
        initialPage = initialPage,
    )
    val scope = rememberCoroutineScope()
    // Tab labels, one for each genre that has a result page
    val pages = SearchGenre.values().mapNotNull {
        // Tabs follow the enum's declaration order. Any genre other than these three maps to null
        // and mapNotNull drops it, so pages can be shorter than SearchGenre.values().
        when (it) {
            SearchGenre.MANGA -> it.describe(data.manga)
            SearchGenre.COMIC -> it.describe(data.comic)
            SearchGenre.LAB -> it.describe(data.lab)
            else -> null
        }
    }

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
                    // Shows the search word, and clicking it closes the activity. It receives the
                    // same nestedScrollConnection that the Box below installs with nestedScroll.
                    ActionButton(
                        text = word,
                        onClicked = finishActivity,
                        elevation = 0.dp,
                        nestedScrollConnection = nestedScrollConnection,
                    )
                    PagerTabRow(
                        page = state.currentPage,
                        pages = pages,
                        onPageSelected = { page ->
                            scope.launch {
                                // animateScrollToPage suspends, so it runs in the composition's
                                // coroutine scope, which cancels the animation if the screen
                                // leaves composition.
                                state.animateScrollToPage(page)
                            }
                        },
                    )
                }
            }
        },
        backgroundColor = AppTheme.colors.background,
        content = { padding ->
            Box(
                modifier = Modifier
                    .nestedScroll(nestedScrollConnection.connection())
                    .padding(padding),
                contentAlignment = Alignment.TopStart,
            ) {
                HorizontalPager(
                    pageCount = pages.size,
                    state = state,
                ) { page ->
                    val result = data.results.getOrNull(page)
                    if (result != null) {
                        SearchResultItemView(
                            result = result,
                            onSwipeRefreshPage = onSwipeRefreshPage,
                            onClickRetryPage = onClickRetryPage,
                            onTitleClicked = when (result.genre) {
                                // COMIC results route title clicks to onComicClicked, and every
                                // other genre uses onTitleClicked.
                                SearchGenre.COMIC -> onComicClicked
                                else -> onTitleClicked
                            },
                        )
                    }
                }
            }
        },
    )
}
