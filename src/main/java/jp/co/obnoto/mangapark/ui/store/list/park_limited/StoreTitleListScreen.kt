/*
 * Shows a list of store titles for a view model, under a top bar with an up button and a title
 * passed in by the caller. The public composable collects the model's page state in a
 * lifecycle-aware way and derives a refreshing flag from it. It forwards start and resume
 * lifecycle events to the model, then hands the state and the model's callbacks to a private
 * stateless overload. That overload shows either an error screen with retry or a pull-to-refresh
 * list, and draws a progress indicator on top while loading.
 */
package jp.co.obnoto.mangapark.ui.store.list.park_limited

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import components.ErrorScreen
import components.ListDivider
import components.NavigateUpTopAppBar
import components.NestedScrollConnectionProvider
import components.ProgressIndicator
import domain.TitleIndex
import theme.RefreshIndicatorColor
import titleitem.TitleListRow

@Composable
fun StoreTitleListScreen(
    model: StoreTitleListViewModel = viewModel(),
    title: String
) {
    val pageState by model.pageState.collectAsStateWithLifecycle()
    // Keying remember on loadState rebuilds the derived state whenever the loadState object
    // changes. Readers of refreshing then recompose only when isRefreshing flips, not on every
    // page state emission.
    val refreshing by remember(pageState.loadState) { derivedStateOf { pageState.loadState.isRefreshing } }
    // A completed pull gesture calls model.onSwipeRefresh, and the indicator keeps spinning for as
    // long as refreshing stays true.
    val pullRefreshState = rememberPullRefreshState(refreshing, model::onSwipeRefresh)

    // Detect lifecycle events and if an event is entered, tell it to ViewModel.
    val lifecycleOwner = LocalLifecycleOwner.current
    // The effect is keyed on lifecycleOwner. If the owner changes, onDispose removes the old
    // observer before a new one is registered, so events are never delivered twice.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START ->
                    model.onStart()
                Lifecycle.Event.ON_RESUME ->
                    model.onResume()
                else -> Unit
            }
        }
        // A newly added observer is brought up to the owner's current state. A screen that is
        // already resumed therefore still gets onStart and then onResume on its first composition.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    StoreTitleListScreen(
        pageState = pageState,
        title = title,
        refreshing = refreshing,
        pullRefreshState = pullRefreshState,
        onNavigateUp = model::onNavigateUp,
        onClickRetry = model::onClickRetry,
        onClickTitle = model::onClickTitle
    )
}

@Composable
private fun StoreTitleListScreen(
    pageState: StoreTitleListPageState,
    title: String,
    refreshing: Boolean,
    pullRefreshState: PullRefreshState,
    onNavigateUp: () -> Unit,
    onClickRetry: () -> Unit,
    onClickTitle: (Int) -> Unit
) {
    val nestedScrollConnection = NestedScrollConnectionProvider.createConnection()
    Scaffold(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colors.background),
        topBar = {
            NavigateUpTopAppBar(
                title = title,
                onNavigateUp = onNavigateUp,
                nestedScrollConnection = nestedScrollConnection
            )
        },
        content = { paddingValues ->
            when {
                // A refresh error takes priority over any items already loaded. When there is
                // neither an error nor items, the content area stays empty.
                pageState.refreshException != null -> {
                    ErrorScreen(
                        exception = pageState.refreshException,
                        onClickRetry = onClickRetry
                    )
                }
                pageState.titleItems != null -> {
                    // pullRefresh wraps the list so drags that the LazyColumn does not consume
                    // reach the refresh state. nestedScroll links the list's scrolling to the same
                    // connection the top bar was given.
                    Box(
                        modifier = Modifier
                            .pullRefresh(pullRefreshState)
                            .nestedScroll(nestedScrollConnection.value)
                            .padding(paddingValues),
                        contentAlignment = Alignment.TopStart
                    ) {
                        Content(
                            items = pageState.titleItems.content,
                            onClickTitle = onClickTitle,
                        )
                        // It is declared after Content in the Box, so it is drawn over the list at
                        // the top centre.
                        PullRefreshIndicator(
                            refreshing = refreshing,
                            state = pullRefreshState,
                            modifier = Modifier
                                .align(Alignment.TopCenter),
                            contentColor = RefreshIndicatorColor
                        )
                    }
                }
            }
        }
    )
    // This sits outside the Scaffold, so it is drawn after it and covers the top bar as well. It
    // depends only on isLoading, not on which branch of the when was taken.
    if (pageState.loadState.isLoading) {
        ProgressIndicator()
    }
}

@Composable
private fun Content(
    items: List<TitleIndex>,
    onClickTitle: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
    ) {
        // Each row is followed by a divider, including the last row. A tap passes the Int chosen
        // by TitleListRow straight to onClickTitle.
        items(items) { item ->
            TitleListRow(item, onClickTitle)
            ListDivider()
        }
    }
}
