/*
 * Renders the gravure top screen. A stateful entry point collects the view model's UI state with
 * lifecycle awareness, connects pull-to-refresh and lifecycle events to the view model, and passes
 * plain values and callbacks to a private stateless overload. That overload shows an error view
 * when an error message is present, otherwise the content list inside a pull-refresh box, and
 * leaves the body empty when both are null. A loading overlay is drawn while the ranking state
 * reports loading. The list renders its first item as a header and the rest as divided rows.
 */
package jp.co.obnoto.mangapark.ui.gravure.compose

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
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
import components.ActionButton
import components.ErrorContent
import components.ListDivider
import components.LoadingOverlay
import components.NestedScrollConnectionProvider
import gravurecontent.GravureContentData
import gravurestate.GravureTopUiState
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.ui.gravure.GravureTopViewModel
import theme.indicatorColor

@OptIn(ExperimentalMaterialApi::class)
@Composable
fun GravureTopScreen(
    model: GravureTopViewModel = viewModel(),
    finishActivity: () -> Unit,
) {
    val uiState by model.uiState.collectAsStateWithLifecycle()
    // The derived state is rebuilt whenever the ranking object changes and exposes only its
    // refreshing flag, so readers of isRefreshing recompose only when that flag changes.
    val isRefreshing by remember(key1 = uiState.ranking) {
        derivedStateOf { uiState.ranking.isRefreshing }
    }
    val pullRefreshState = rememberPullRefreshState(
        refreshing = isRefreshing,
        onRefresh = model::refresh,
    )
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner so the observer is registered again if the owner changes.
    // onDispose removes it so the view model is not called from an old lifecycle.
    DisposableEffect(key1 = lifecycleOwner) {
        val lifecycleEventObserver = LifecycleEventObserver { _, event ->
            when (event) {
                // A newly added lifecycle observer is replayed the events up to the current state.
                // ON_CREATE therefore still arrives once per registration, even though the effect
                // runs after the owner was created.
                Lifecycle.Event.ON_CREATE -> model.loadIndex()
                // ON_RESUME arrives on the first start and again on every return to the
                // foreground.
                Lifecycle.Event.ON_RESUME -> model.onScreenResumed()
                else -> {
                    /* do nothing */
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(lifecycleEventObserver)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(lifecycleEventObserver)
        }
    }
    // Method references keep the stateless overload free of any view model dependency.
    GravureTopScreen(
        uiState = uiState,
        isRefreshing = isRefreshing,
        pullRefreshState = pullRefreshState,
        onClickIndex = model::openGravure,
        onClickRetry = model::reload,
        finishActivity = finishActivity,
    )
}

@OptIn(ExperimentalMaterialApi::class)
@Composable
private fun GravureTopScreen(
    uiState: GravureTopUiState,
    isRefreshing: Boolean,
    pullRefreshState: PullRefreshState,
    onClickIndex: (Int) -> Unit,
    onClickRetry: () -> Unit,
    finishActivity: () -> Unit,
) {
    val nestedScrollConnection = NestedScrollConnectionProvider.rememberConnection()
    Scaffold(
        modifier = Modifier.fillMaxWidth(),
        topBar = {
            ActionButton(
                title = stringResource(id = R.string.gravure_top_screen_title),
                onClickBack = finishActivity,
                nestedScrollConnection = nestedScrollConnection,
            )
        },
        backgroundColor = MaterialTheme.colors.background,
    ) { contentPadding ->
        uiState.error?.let {
            // The error takes priority. When both error and content are non-null, only the error
            // view and its retry action are shown.
            ErrorContent(
                message = it,
                onClickRetry = onClickRetry,
            )
        } ?: uiState.content?.let {
            // The top bar receives the same nested scroll connection, so scrolling in the list
            // also reaches the bar.
            Box(
                modifier = Modifier
                    .pullRefresh(state = pullRefreshState)
                    .nestedScroll(connection = nestedScrollConnection.connection)
                    .padding(paddingValues = contentPadding),
            ) {
                Content(
                    data = it,
                    onClickIndex = onClickIndex,
                )
                // Declared after Content so it is drawn above the list, pinned to the top centre.
                PullRefreshIndicator(
                    refreshing = isRefreshing,
                    state = pullRefreshState,
                    modifier = Modifier.align(Alignment.TopCenter),
                    contentColor = indicatorColor,
                )
            }
        }
    }
    // Placed outside the Scaffold, so the overlay also covers the top bar. It appears whether the
    // error view or the content is showing.
    if (uiState.ranking.isLoading) {
        LoadingOverlay()
    }
}

@Composable
private fun Content(
    data: GravureContentData,
    onClickIndex: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    LazyColumn(modifier = modifier.fillMaxSize()) {
        // With three items, index 0 becomes the header and indices 1 and 2 become rows, each
        // followed by a divider, so a divider also follows the last row.
        itemsIndexed(data.items) { index, item ->
            // The first entry is shown as a header, the rest as list rows separated by dividers
            if (index == 0) {
                GravureTopHeaderItem(
                    item = item,
                    onClickIndex = onClickIndex,
                )
            } else {
                GravureTopListItem(
                    item = item,
                    onClickIndex = onClickIndex,
                )
                ListDivider()
            }
        }
        // The trailing spacer is sized to the navigation bar inset so the last row can scroll
        // clear of the system bar.
        item {
            Spacer(modifier = Modifier.navigationBarsPadding())
        }
    }
}
