/*
 * Renders the store's new-volume list screen from a view model's UI state flow.
 * StoreNewVolumeListScreen collects that state, derives the refreshing flag, and sets up
 * pull-to-refresh. It also forwards lifecycle start and resume events to the view model, then
 * passes everything to the stateless StoreNewVolumeListBody. The body shows one of three contents:
 * an error view with retry, a pull-refreshable list, or an empty spacer. A loading indicator is
 * overlaid while loading. Each row shows a cover, title, optional label and action buttons, and
 * hands taps back through callbacks that reach the view model.
 */
package jp.co.obnoto.mangapark.ui.store.list.new_volume.compose

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import common.ErrorContent
import common.ListDivider
import common.LoadingIndicator
import common.NavigationTopAppBar
import common.NestedScrollConnectionProvider

import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.ui.store.list.new_volume.StoreNewVolumeListViewModel

import model.Volume

import newvolume.StoreNewVolumeListUiState

import theme.ColorAccent
import theme.ColorItemBackground
import theme.ColorTextPrimary

import volumeview.VolumeActions
import volumeview.VolumeCover

@OptIn(ExperimentalMaterialApi::class)
@Composable
fun StoreNewVolumeListScreen(
    model: StoreNewVolumeListViewModel = viewModel()
) {
    // Collection follows the host lifecycle, so state updates are only gathered while the owner is
    // at least started.
    val volumeState by model.uiState.collectAsStateWithLifecycle()
    // Keyed on loadState so the derived value is rebuilt when loadState changes. Readers of
    // refreshing recompose only when isRefreshing actually flips.
    val refreshing by remember(volumeState.loadState) {
        derivedStateOf { volumeState.loadState.isRefreshing }
    }
    // The refreshing flag drives the indicator's spinner, and onRefresh fires when the user
    // releases a pull past the threshold.
    val pullRefreshState = rememberPullRefreshState(
        refreshing = refreshing,
        onRefresh = { model.onSwipeRefresh() }
    )
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner, so a new owner gets a fresh observer and the old one is removed. A newly
    // added observer is brought up to the current lifecycle state. Entering composition while
    // already resumed therefore calls onStart and then onResume at once.
    DisposableEffect(lifecycleOwner) {
        // Forward start/resume events of the host lifecycle to the view model
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> model.onStart()
                Lifecycle.Event.ON_RESUME -> model.onResume()
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer here stops the view model receiving events after the screen leaves
        // composition.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
    // All state and callbacks are passed in, so the body holds no view model reference of its own.
    StoreNewVolumeListBody(
        state = volumeState,
        refreshing = refreshing,
        pullRefreshState = pullRefreshState,
        onNavigateUp = { model.onNavigateUp() },
        onClickVolume = { model.onClickVolume(it) },
        onClickRead = { model.onClickRead(it) },
        onClickPurchase = { model.onClickPurchase(it) },
        onClickFreeRead = { model.onClickFreeRead(it) },
        onClickTrialRead = { model.onClickTrialRead(it) },
        onClickRetry = { model.onClickRetry() }
    )
}

@Composable
private fun VolumeListContents(
    volumes: List<Volume>,
    onClickVolume: (Int) -> Unit,
    onClickRead: (Volume) -> Unit,
    onClickFreeRead: (Int) -> Unit,
    onClickTrialRead: (Volume) -> Unit,
    onClickPurchase: (Volume) -> Unit,
    modifier: Modifier = Modifier
) {
    // Keeps the list's scroll position across recompositions of this content.
    val contentsListState = rememberLazyListState()
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        state = contentsListState
    ) {
        // No key is given, so rows are identified by their position in volumes.
        items(volumes) { volume ->
            VolumeListItem(
                volume = volume,
                onClickVolume = onClickVolume,
                onClickRead = onClickRead,
                onClickFreeRead = onClickFreeRead,
                onClickTrialRead = onClickTrialRead,
                onClickPurchase = onClickPurchase
            )
            // A divider follows every row, the last one included.
            ListDivider()
        }
    }
}

@OptIn(ExperimentalMaterialApi::class)
@Composable
private fun StoreNewVolumeListBody(
    state: StoreNewVolumeListUiState,
    refreshing: Boolean,
    pullRefreshState: PullRefreshState,
    onNavigateUp: () -> Unit,
    onClickVolume: (Int) -> Unit,
    onClickRead: (Volume) -> Unit,
    onClickFreeRead: (Int) -> Unit,
    onClickTrialRead: (Volume) -> Unit,
    onClickPurchase: (Volume) -> Unit,
    onClickRetry: () -> Unit
) {
    // The same scroll behavior goes to the top app bar and to the list container's nestedScroll,
    // so list scrolling reaches the bar.
    val topAppBarScrollBehavior = NestedScrollConnectionProvider.rememberScrollBehavior()
    Scaffold(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colors.background),
        topBar = {
            NavigationTopAppBar(
                title = stringResource(id = R.string.title_new_release),
                onClickAction = onNavigateUp,
                nestedScrollConnection = topAppBarScrollBehavior
            )
        },
        content = {
            when {
                // The error check comes first. If the state has both an error and content, only
                // the error view with retry is shown.
                state.error != null -> {
                    ErrorContent(
                        state = state.error,
                        onClickRetry = onClickRetry
                    )
                }
                // pullRefresh sits outside nestedScroll in the chain, and padding(it) applies the
                // Scaffold's inner padding so the list starts below the top bar.
                state.content != null -> {
                    Box(
                        modifier = Modifier
                            .pullRefresh(pullRefreshState)
                            .nestedScroll(topAppBarScrollBehavior.nestedScrollConnection)
                            .padding(it),
                        contentAlignment = Alignment.TopStart
                    ) {
                        VolumeListContents(
                            volumes = state.content.volumes,
                            onClickVolume = onClickVolume,
                            onClickRead = onClickRead,
                            onClickFreeRead = onClickFreeRead,
                            onClickTrialRead = onClickTrialRead,
                            onClickPurchase = onClickPurchase
                        )
                        // Drawn after the list in the Box, so the indicator sits on top of the
                        // rows at the top center.
                        PullRefreshIndicator(
                            refreshing = refreshing,
                            state = pullRefreshState,
                            modifier = Modifier.align(Alignment.TopCenter),
                            contentColor = ColorAccent
                        )
                    }
                }
                else -> {
                    // With neither error nor content, for example before anything has loaded, the
                    // content area stays empty.
                    Spacer(modifier = Modifier)
                }
            }
        }
    )
    // Placed after the Scaffold rather than inside a branch, so it overlays whichever content is
    // shown. isLoading is a separate flag from the isRefreshing that drives the pull indicator.
    if (state.loadState.isLoading) {
        LoadingIndicator()
    }
}

@Composable
private fun VolumeListItem(
    volume: Volume,
    onClickVolume: (Int) -> Unit,
    onClickRead: (Volume) -> Unit,
    onClickFreeRead: (Int) -> Unit,
    onClickTrialRead: (Volume) -> Unit,
    onClickPurchase: (Volume) -> Unit,
    modifier: Modifier = Modifier
) {
    // clickable comes before padding, so the whole padded row is tappable. Because height follows
    // padding, the 119 dp applies inside the 12 dp padding, giving a row 143 dp tall (119 + 12 +
    // 12).
    Row(
        modifier = modifier
            .clickable { onClickVolume(volume.id) }
            .background(ColorItemBackground)
            .padding(12.dp)
            .height(119.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The Box stacks the free badge over the cover's top-start corner.
        Box(contentAlignment = Alignment.TopStart) {
            VolumeCover(
                imageUrlString = volume.thumbnailUrl,
                drmFree = volume.isDrmFree,
                free = volume.isFree,
                modifier = Modifier.fillMaxHeight()
            )
            if (volume.hasFreeBadge) {
                // The badge is a 23 dp square inset 4 dp from the top and start of the cover, with
                // no content description.
                Image(
                    painterResource(id = R.drawable.ic_badge_free),
                    null,
                    modifier = modifier
                        .padding(start = 4.dp, top = 4.dp)
                        .size(23.dp),
                    alignment = Alignment.TopStart
                )
            }
        }
        // SpaceBetween pushes VolumeActions to the bottom of the text column, which fills the
        // row's fixed height.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 12.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start
        ) {
            // weight(1f) gives this column all height left after VolumeActions is measured, and
            // the title and label are spread evenly within it.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.SpaceEvenly,
                horizontalAlignment = Alignment.Start
            ) {
                // The title wraps to at most two lines and is ellipsized beyond that.
                Text(
                    text = volume.title,
                    color = ColorTextPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
                // The label row appears only when hasLabel is true, with a 14 dp icon before
                // single-line accent-colored text.
                if (volume.hasLabel) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Image(
                            painter = painterResource(id = R.drawable.ic_up),
                            contentDescription = null,
                            modifier = Modifier.size(14.dp)
                        )
                        Text(
                            text = volume.label,
                            modifier = Modifier.padding(start = 4.dp),
                            color = ColorAccent,
                            fontSize = 13.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                }
            }
            // VolumeActions receives the whole volume plus the four action callbacks; opening the
            // volume itself is handled by the row's click.
            VolumeActions(
                volume = volume,
                onClickRead = onClickRead,
                onClickFreeRead = onClickFreeRead,
                onClickTrialRead = onClickTrialRead,
                onClickPurchase = onClickPurchase
            )
        }
    }
}
