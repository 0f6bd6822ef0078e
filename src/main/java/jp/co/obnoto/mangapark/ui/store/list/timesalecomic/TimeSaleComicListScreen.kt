/*
 * Shows the time-sale comic list as a Compose screen backed by TimeSaleComicListViewModel. The
 * entry composable collects the view model's state, derives the pull-to-refresh flag from it, and
 * hooks lifecycle events to reload and impression tracking. ScreenLayout then picks between an
 * error view and the refreshable list, with a loading overlay drawn on top. Every user action is
 * passed down as a lambda that calls back into the view model, so the layouts below hold no state
 * of their own.
 */
package jp.co.obnoto.mangapark.ui.store.list.timesalecomic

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
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.PullRefreshState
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
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.collectAsState
import comics.ComicItem as ComicListItem
import jp.co.obnoto.mangapark.R
import component.ActionButton as BackTopAppBar
import component.errorState as ErrorContent
import component.ListDivider as ItemDivider
import component.progressOverlay as LoadingContent
import component.NestedScrollConnectionProvider
import theme.AppColors.textTertiary as PullRefreshIndicatorColor
import jp.co.obnoto.mangapark.data.model.TitleIndex
import timesale.TimeSaleComicState as TimeSaleComicListUiState

@OptIn(ExperimentalMaterialApi::class)
@Composable
fun TimeSaleComicListScreen(
    viewModel: TimeSaleComicListViewModel = viewModel()
) {
    // Each new value from the view model's state flow triggers recomposition, and every derived
    // value below reads from this.
    val uiState by viewModel.uiState.collectAsState()

    @Suppress("RemoveExplicitTypeArguments")
    val refreshing by remember(uiState.loadingState) {
        derivedStateOf<Boolean> { uiState.loadingState.isRefreshing }
    }
    // Pulling calls refresh(); the indicator stays shown while refreshing is true, so it hides
    // only when the view model reports the refresh finished.
    val pullRefreshState: PullRefreshState = rememberPullRefreshState(
        refreshing = refreshing,
        onRefresh = { viewModel.refresh() },
    )
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner removes the old observer and registers a fresh
    // one.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_CREATE -> {
                    // A newly added lifecycle observer is replayed the events up to the current
                    // state. ON_CREATE therefore reaches it when the effect first runs, which
                    // triggers an initial reload on entry and again whenever the owner changes.
                    viewModel.reload()
                }
                Lifecycle.Event.ON_RESUME -> {
                    // Fires on each return to the foreground, not only on the first display.
                    viewModel.trackImpression()
                }
                else -> {
                    // do nothing
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer keeps a disposed screen from reloading or tracking impressions
        // later.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    ScreenLayout(
        uiState = uiState,
        refreshing = refreshing,
        pullRefreshState = pullRefreshState,
        onNavigateUp = { viewModel.onNavigateUp() },
        onClickRetry = { viewModel.resetFilter() },
        onClickComic = { comicId -> viewModel.openComic(comicId) }
    )
}

/**
 * Stateless layout. It is driven only by the given state and callbacks.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
@Suppress("MagicNumber")
private fun ScreenLayout(
    uiState: TimeSaleComicListUiState,
    refreshing: Boolean,
    pullRefreshState: PullRefreshState,
    onNavigateUp: () -> Unit,
    onClickRetry: () -> Unit,
    onClickComic: (Int) -> Unit
) {
    // The same connection feeds the top bar and the list box, so scrolling the list can drive the
    // bar's scroll behaviour.
    val scrollBehavior = NestedScrollConnectionProvider.active()
    Scaffold(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colors.background),
        topBar = {
            BackTopAppBar(
                actionBarSubtitle = stringResource(R.string.time_sale),
                onNavigateUp = onNavigateUp,
                nestedScrollConnection = scrollBehavior,
            )
        },
        content = { paddingValues ->
            when {
                // An error takes priority over any comics already loaded, so only the error view
                // and its retry are shown.
                uiState.error != null -> {
                    ErrorContent(
                        errorState = uiState.error,
                        onRetry = onClickRetry,
                    )
                }
                // With no error and an empty list, neither branch matches and the content area
                // stays blank.
                uiState.comics.isNotEmpty() -> {
                    Box(
                        modifier = Modifier
                            .pullRefresh(state = pullRefreshState)
                            .nestedScroll(connection = scrollBehavior.connection)
                            .padding(paddingValues),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        ComicListContent(
                            comics = uiState.comics,
                            onClickComic = onClickComic
                        )
                        // Declared after the list inside the Box, so it is drawn over the list at
                        // the top centre.
                        PullRefreshIndicator(
                            refreshing = refreshing,
                            state = pullRefreshState,
                            modifier = Modifier.align(Alignment.TopCenter),
                            contentColor = PullRefreshIndicatorColor,
                        )
                    }
                }
            }
        },
    )
    // Placed outside the Scaffold and after it, so the loading overlay covers the top bar and
    // content together. It can appear alongside either branch above.
    when {
        uiState.loadingState.isLoading -> {
            LoadingContent()
        }
    }
}

@Composable
@Suppress("MagicNumber")
private fun ComicListContent(
    comics: List<TitleIndex>,
    onClickComic: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    LazyColumn(
        modifier = modifier.fillMaxSize()
    ) {
        // No key is given, so rows are identified by their position in the list.
        items(comics) { comic ->
            ComicListItem(
                model = comic,
                onClickComics = onClickComic,
            )
            // Each comic is followed by a divider, the last one included.
            ItemDivider()
        }
    }
}
