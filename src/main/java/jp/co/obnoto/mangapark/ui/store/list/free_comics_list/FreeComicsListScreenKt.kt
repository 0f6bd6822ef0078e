/*
 * Renders the free comics list screen in Compose. The public entry composable collects the view
 * model's UI state, derives the refresh flag, builds the pull-to-refresh state and registers a
 * lifecycle observer. It then passes plain values and method references to a private stateless
 * overload. That overload shows either an error view or the refreshable list, and draws a progress
 * overlay over everything while the ranking is loading. Retries, comic clicks, pulls and
 * up-navigation all go back to the view model.
 */
package jp.co.obnoto.mangapark.ui.store.list.free_comics_list

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.PullRefreshState
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import comics.ComicItem
import component.ActionButton
import component.ListDivider as Divider
import component.errorState as ErrorView
import component.progressOverlay as ProgressOverlay
import component.NestedScrollConnectionProvider
import jp.co.obnoto.mangapark.data.model.TitleIndex
import freecomics.FreeComicsUiState as FreeComicsListState
import jp.co.obnoto.mangapark.R
import theme.AppColors

@OptIn(ExperimentalMaterialApi::class)
@Composable
fun FreeComicsListScreen(model: FreeComicsListViewModel = viewModel()) {
    // Collection follows the composition's lifecycle, so state updates are only gathered while the
    // screen is at least started.
    val state by model.uiStateFlow.collectAsStateWithLifecycle()
    // Keyed on state.ranking, so a new ranking object rebuilds the derived flag. Readers then
    // recompose only when isRefreshing itself changes.
    val isRefreshing by remember(state.ranking) {
        derivedStateOf { state.ranking.isRefreshing }
    }
    // The indicator follows isRefreshing, and onPullToRefresh runs once a pull passes the release
    // threshold.
    val pullRefreshState = rememberPullRefreshState(
        isRefreshing,
        model::onPullToRefresh,
    )

    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        // ON_START fires every time the screen comes back to the foreground, not only the first
        // time. ON_RESUME does the same, so each resume records a screen view.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> model.stopLoading()
                Lifecycle.Event.ON_RESUME -> model.trackScreenView()
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer when the owner changes or the screen leaves composition keeps a
        // stale observer from calling the model.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    FreeComicsListScreen(
        state = state,
        isRefreshing = isRefreshing,
        pullRefreshState = pullRefreshState,
        onNavigateUp = model::onNavigateUp,
        onClickRetry = model::onRetry,
        onClickComics = model::onComicClick,
    )
}

@OptIn(ExperimentalMaterialApi::class)
@Composable
private fun FreeComicsListScreen(
    state: FreeComicsListState,
    isRefreshing: Boolean,
    pullRefreshState: PullRefreshState,
    onNavigateUp: () -> Unit,
    onClickRetry: () -> Unit,
    onClickComics: (Int) -> Unit,
) {
    // The same provider goes to the top bar and to the list's nestedScroll, so list scrolling is
    // passed through to the action bar.
    val nestedScrollConnectionProvider = NestedScrollConnectionProvider.active()
    Scaffold(
        modifier = Modifier
            .fillMaxWidth()
            .background(color = MaterialTheme.colors.background),
        topBar = {
            ActionButton(
                actionBarSubtitle = stringResource(R.string.free_comics_list_top_bar_title),
                onNavigateUp = onNavigateUp,
                nestedScrollConnection = nestedScrollConnectionProvider,
            )
        },
        content = { contentPadding ->
            when {
                // Error is checked first, so it wins even when content is also set. If both are
                // null, the content area stays empty.
                state.error != null -> {
                    ErrorView(
                        errorState = state.error,
                        onRetry = onClickRetry,
                    )
                }
                state.content != null -> {
                    // Padding is applied after pullRefresh and nestedScroll, so the drag and
                    // scroll areas cover the whole Box while the list sits below the top bar.
                    Box(
                        modifier = Modifier
                            .pullRefresh(state = pullRefreshState)
                            .nestedScroll(connection = nestedScrollConnectionProvider.connection)
                            .padding(paddingValues = contentPadding),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Content(
                            list = state.content.comics,
                            onClickComics = onClickComics,
                        )

                        // Declared after Content in the same Box, so it is drawn on top of the
                        // list, centred at the top.
                        PullRefreshIndicator(
                            modifier = Modifier
                                .align(alignment = Alignment.TopCenter),
                            refreshing = isRefreshing,
                            state = pullRefreshState,
                            contentColor = AppColors.textTertiary,
                        )
                    }
                }
            }
        }
    )

    // Placed outside the Scaffold, so the overlay covers the bar and the body whichever branch was
    // shown.
    if (state.ranking.isLoading) {
        ProgressOverlay()
    }
}

@Composable
private fun Content(
    list: List<TitleIndex>,
    onClickComics: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Every TitleIndex becomes a ComicItem followed by a divider, including after the last row.
    // Items have no key, so rows are identified by position.
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        content = {
            items(
                items = list,
                itemContent = { comics ->
                    ComicItem(
                        model = comics,
                        onClickComics = onClickComics,
                    )
                    Divider()
                }
            )
        },
    )
}
