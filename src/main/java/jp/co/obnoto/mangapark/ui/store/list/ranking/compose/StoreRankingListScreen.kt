/*
 * Renders a ranked store list of volumes. The public composable collects the view model's UI
 * state, derives a refreshing flag from its pagingState, and ties lifecycle events to reload and
 * impression tracking. It passes plain state and method-reference callbacks to a private stateless
 * screen. That screen shows either a retry view or a pull-to-refresh list, and adds a full-screen
 * progress overlay while paging is in progress. Each row's rank comes from its position in the
 * list, and every click goes back to the view model through the passed callbacks.
 */
package jp.co.obnoto.mangapark.ui.store.list.ranking.compose

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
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
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import widget.VolumeActions
import widget.VolumeCover
import rankinglist.VolumeRankingState as RankingUiState
import jp.co.obnoto.mangapark.ui.store.list.ranking.StoreRankingListViewModel
import jp.co.obnoto.mangapark.view.common.LoadingState as RankingState
import component.ActionButton
import component.ListDivider
import component.NestedScrollConnectionProvider
import component.progressOverlay as ProgressOverlay
import component.errorState as RetryContent
import jp.co.obnoto.mangapark.data.model.view.store.StoreTag as StoreTab
import theme.AppColors
import jp.co.obnoto.mangapark.model.Volume

/**
 * Stateless screen that draws only from its parameters. If both error and content are null, the
 * Scaffold body stays empty and only the top bar shows.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
private fun StoreRankingListScreen(
    uiState: RankingUiState,
    refreshing: Boolean,
    pullRefreshState: PullRefreshState,
    onNavigateUp: () -> Unit,
    onClickRetry: () -> Unit,
    onClickVolume: (volumeId: Int) -> Unit,
    onClickRead: (Volume) -> Unit,
    onClickFreeRead: (volumeId: Int) -> Unit,
    onClickTrialRead: (Volume) -> Unit,
    onClickPurchase: (Volume) -> Unit
) {
    // The same connection goes to the top bar and to the content Box's nestedScroll, so scrolling
    // the list also reaches the bar.
    val nestedScrollConnection =
        NestedScrollConnectionProvider.active()
    Scaffold(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colors.background),
        topBar = {
            ActionButton(
                actionBarSubtitle = StoreTab.RANKING.title,
                onNavigateUp = onNavigateUp,
                nestedScrollConnection = nestedScrollConnection
            )
        },
        content = { contentPadding ->
            if (uiState.error != null) {
                // Error is checked before content, so when both are set the retry view wins and
                // the list is hidden.
                RetryContent(errorState = uiState.error, onRetry = onClickRetry)
            } else if (uiState.content != null) {
                // pullRefresh and nestedScroll both receive scroll from the LazyColumn inside.
                // contentPadding keeps the list clear of the Scaffold's top bar.
                Box(
                    modifier = Modifier
                        .pullRefresh(pullRefreshState)
                        .nestedScroll(nestedScrollConnection.connection)
                        .padding(contentPadding),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Contents(
                        list = uiState.content.contents,
                        onClickVolume = onClickVolume,
                        onClickRead = onClickRead,
                        onClickFreeRead = onClickFreeRead,
                        onClickTrialRead = onClickTrialRead,
                        onClickPurchase = onClickPurchase
                    )

                    // It is drawn after Contents in the same Box, so it sits on top of the list at
                    // top center.
                    PullRefreshIndicator(
                        refreshing = refreshing,
                        state = pullRefreshState,
                        modifier = Modifier.align(Alignment.TopCenter),
                        contentColor = AppColors.textTertiary,
                    )
                }
            }
        },
    )
    // This is placed outside the Scaffold, so the overlay covers the top bar too. It checks for
    // InProgress exactly, while the pull indicator follows pagingState.isLoading.
    if (uiState.pagingState == RankingState.InProgress) {
        ProgressOverlay()
    }
}

/**
 * Stateful entry point. viewModel() returns the instance held by the nearest ViewModelStoreOwner,
 * so recomposition keeps the same model.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun StoreRankingListScreen(
    model: StoreRankingListViewModel = viewModel()
) {
    // Collection runs only while the lifecycle is at least STARTED, so no state updates are read
    // in the background.
    val uiState: State<RankingUiState> = model.uiState.collectAsStateWithLifecycle()
    // The derived state is rebuilt whenever pagingState changes, and it reads uiState.value so it
    // follows later emissions.
    val refreshing = remember(key1 = uiState.value.pagingState) {
        derivedStateOf {
            uiState.value.pagingState.isLoading
        }
    }
    // A pull calls refresh; the indicator stays visible while refreshing is true, which the
    // view model sets through pagingState.
    val pullRefreshState = rememberPullRefreshState(
        refreshing = refreshing.value,
        onRefresh = model::refresh
    )
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner: if the owner changes, the old observer is removed before a new one is
    // added. A newly added observer gets catch-up events up to the current state, so the first
    // composition also triggers reload and trackImpression.
    DisposableEffect(key1 = lifecycleOwner) {
        // ON_START and ON_RESUME both fire each time the screen returns to the foreground, so
        // reload() and trackImpression() can each run many times over the screen's life.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> model.reload()
                Lifecycle.Event.ON_RESUME -> model.trackImpression()
                else -> Unit
            }
        }
        // Add the observer to the lifecycle
        lifecycleOwner.lifecycle.addObserver(observer)
        // When the effect leaves the Composition, remove the observer
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
    // Callbacks map to view model methods by name. Retry calls resetFilter, and a tap on a row
    // opens the trial volume by id.
    StoreRankingListScreen(
        uiState = uiState.value,
        refreshing = refreshing.value,
        pullRefreshState = pullRefreshState,
        onNavigateUp = model::onNavigateUp,
        onClickRetry = model::resetFilter,
        onClickVolume = model::openTrialVolume,
        onClickRead = model::openVolume,
        onClickFreeRead = model::openFreeVolume,
        onClickTrialRead = model::openSampleVolume,
        onClickPurchase = model::openPurchase
    )
}

/**
 * Shows one ranking row per volume, each followed by a divider, including after the last row.
 */
@Composable
private fun Contents(
    list: List<Volume>,
    onClickVolume: (volumeId: Int) -> Unit,
    onClickRead: (Volume) -> Unit,
    onClickFreeRead: (volumeId: Int) -> Unit,
    onClickTrialRead: (Volume) -> Unit,
    onClickPurchase: (Volume) -> Unit,
    modifier: Modifier = Modifier
) {
    // The scroll position lasts across recompositions, but it is lost when Contents leaves the
    // composition, for example while the error view is shown.
    val state = rememberLazyListState()
    LazyColumn(
        modifier = modifier
            .fillMaxSize(),
        state = state,
    ) {
        // No key is given, so items are identified by position. The rank always matches the
        // current index, even after the list reorders.
        itemsIndexed(
            items = list,
            itemContent = { index: Int, volume: Volume ->
                StoreRankingListItem(
                    volume = volume,
                    // ranks start at 1
                    rank = index + 1,
                    onClickVolume = onClickVolume,
                    onClickRead = onClickRead,
                    onClickFreeRead = onClickFreeRead,
                    onClickTrialRead = onClickTrialRead,
                    onClickPurchase = onClickPurchase
                )
                ListDivider()
            },
        )
    }
}

/**
 * One ranking row: the cover with the rank drawn over its corner, then a column with the title, an
 * optional badge and the action buttons.
 */
@Composable
fun StoreRankingListItem(
    volume: Volume,
    rank: Int,
    onClickVolume: (volumeId: Int) -> Unit,
    onClickRead: (Volume) -> Unit,
    onClickFreeRead: (volumeId: Int) -> Unit,
    onClickTrialRead: (Volume) -> Unit,
    onClickPurchase: (Volume) -> Unit,
    modifier: Modifier = Modifier
) {
    // clickable comes before background and padding, so the whole padded row reports volume.id.
    // Height applies inside the 12dp padding, so each row is 119 + 2 × 12 = 143dp tall.
    Row(
        modifier = modifier
            .clickable { onClickVolume(volume.id) }
            .background(AppColors.background)
            .padding(12.dp)
            .height(119.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The Box stacks its children, so RankingRank, drawn second, appears over the cover's
        // top-left corner.
        Box(
            contentAlignment = Alignment.TopStart
        ) {
            // fillMaxHeight makes the cover span the row's 119dp inner height. Its width is left
            // to VolumeCover.
            VolumeCover(
                volume.thumbnailUrl,
                volume.coverLabel,
                volume.coverStatus,
                modifier = Modifier.fillMaxHeight()
            )
            RankingRank(
                rank = rank,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(start = 4.dp, top = 4.dp)
            )
        }
        // Takes the rest of the row's width beside the cover. SpaceBetween pushes VolumeActions to
        // the bottom.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 12.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start,
        ) {
            // weight 1 gives this column all the height left after VolumeActions is measured.
            // SpaceEvenly spreads the title and badge row within it.
            Column(
                modifier = Modifier.weight(weight = 1.0f, fill = true),
                verticalArrangement = Arrangement.SpaceEvenly,
                horizontalAlignment = Alignment.Start,
            ) {
                // Long titles stop at two lines with an ellipsis, so the fixed row height is never
                // exceeded by text.
                Text(
                    text = volume.title,
                    color = AppColors.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
                // The badge row is composed only when hasBadge is true. Otherwise the title alone
                // is spaced in the weighted column.
                if (volume.hasBadge) {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The icon is decorative: a null contentDescription keeps accessibility
                        // services from announcing it.
                        Image(
                            painter = painterResource(2131231239),
                            modifier = Modifier.size(14.dp),
                            contentDescription = null
                        )
                        Text(
                            text = volume.badgeLabel,
                            modifier = Modifier.padding(start = 4.dp),
                            color = AppColors.textTertiary,
                            fontSize = 13.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                }
            }
            // The four button callbacks pass through unchanged from the screen, separate from the
            // row-wide onClickVolume.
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
