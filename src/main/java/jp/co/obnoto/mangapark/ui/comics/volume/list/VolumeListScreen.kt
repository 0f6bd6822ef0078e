/*
 * Shows the volume list for one comic, fed by a view model whose UI state is collected only while
 * the lifecycle is at least STARTED. The public composable owns the stateful pieces: the derived
 * refresh flag, the pull-refresh and list scroll states, the status bar colour, and a lifecycle
 * observer that forwards start and resume to the view model. It then hands plain values and view
 * model callbacks to a private stateless overload. That overload picks between a retry message and
 * the list; the list is a lazy column with a pinned sort header, an optional message bar and one
 * row plus a divider per volume. Colours come from the list's colour theme, with default colours
 * used while no list is loaded.
 */
package jp.co.obnoto.mangapark.ui.comics.volume.list

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.PullRefreshState
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material.ripple.LocalRippleTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.graphics.compositeOver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.foundation.lazy.items

import com.google.accompanist.systemuicontroller.rememberSystemUiController

import jp.co.obnoto.mangapark.R

import state.VolumeListState
import sort.SortOrder

import components.BackTopAppBar
import components.NestedScrollConnectionProvider
import components.RetryMessage
import components.ToastEffect
import components.VolumeDivider

import theme.AppRippleTheme
import theme.AppTheme
import theme.DefaultMainColor

import model.Volume

import widget.VolumeActions
import widget.VolumeCover

/* ---------------------------------- Screen ---------------------------------- */

/**
 * 単行本一覧画面.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun VolumeListScreen(viewModel: VolumeListViewModel = viewModel()) {
    // Reading uiState.value later in this function subscribes the whole screen to every state
    // emission.
    val uiState = viewModel.uiState.collectAsStateWithLifecycle()
    // Keyed on rankingState, so the derived flag is rebuilt when that object changes. Readers of
    // refreshing recompose only when isRefreshing actually flips.
    val refreshing by remember(uiState.value.rankingState) {
        derivedStateOf { uiState.value.rankingState.isRefreshing }
    }
    // A swipe calls onSwipeRefresh. The indicator stays visible until the view model sets
    // isRefreshing back to false.
    val pullRefreshState = rememberPullRefreshState(
        refreshing = refreshing,
        onRefresh = viewModel::onSwipeRefresh
    )
    // The same list state is used by the scroll-to-top effect below and by the LazyColumn, so the
    // effect can move the visible list.
    val lazyListState = rememberLazyListState()
    val volumeListState = uiState.value.volumeList
    // Restarts whenever the volume list instance or the scrollToTop flag changes. For example, a
    // re-sort that delivers new volumes with scrollToTop = true animates back to item 0, which is
    // the sticky sort header.
    LaunchedEffect(key1 = volumeListState?.volumes, key2 = volumeListState?.scrollToTop) {
        // Reads the current state rather than a captured key. While volumeList is null, the effect
        // ends without scrolling.
        val scrollToTop = uiState.value.volumeList?.scrollToTop ?: return@LaunchedEffect
        if (scrollToTop) lazyListState.animateScrollToItem(0)
    }

    val systemUiController = rememberSystemUiController()
    val statusBarColor = colorResource(id = R.color.translucent_color)
    // This is an ARGB Int: the theme's main colour, or DefaultMainColor converted when no list or
    // theme is present.
    val background = uiState.value.volumeList?.colorTheme?.mainColor ?: DefaultMainColor.toArgb()
    // 背景色の上に半透明色を重ねてステータスバー色にする
    val statusBarColorWithBackground = statusBarColor.compositeOver(Color(background))

    // Runs after every successful recomposition, so the status bar follows theme changes once the
    // new colour has been composed.
    SideEffect {
        systemUiController.setStatusBarColor(statusBarColorWithBackground)
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner: if it changes, the old observer is removed and a new one is added to the
    // new lifecycle.
    DisposableEffect(lifecycleOwner) {
        // Events other than ON_START and ON_RESUME are ignored. The observer is added from inside
        // composition, so the lifecycle replays the events up to its current state, and the view
        // model also receives onStart/onResume on first display.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> viewModel.onStart()
                Lifecycle.Event.ON_RESUME -> viewModel.onResume()
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose keeps the lifecycle from holding this screen's view
        // model callbacks after it leaves composition.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // From here on, everything depends only on parameters, so the overload below can be driven
    // without a view model.
    VolumeListScreen(
        uiState = uiState.value,
        lazyListState = lazyListState,
        refreshing = refreshing,
        pullRefreshState = pullRefreshState,
        onClickVolume = viewModel::onClickVolume,
        onClickRead = viewModel::onClickRead,
        onClickFreeRead = viewModel::onClickFreeRead,
        onClickTrialRead = viewModel::onClickTrialRead,
        onClickPurchase = viewModel::onClickPurchase,
        onSortByAsc = viewModel::onClickSortByAsc,
        onSortByDesc = viewModel::onClickSortByDesc,
        onRetry = viewModel::onClickRetry,
        onNavigateUp = viewModel::onNavigateUp,
    )
}

/**
 * Lays out the top bar and one body state. The stateful overload above supplies all state and
 * every callback.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
private fun VolumeListScreen(
    uiState: Tracker,
    lazyListState: LazyListState,
    refreshing: Boolean,
    pullRefreshState: PullRefreshState,
    onClickVolume: (Int) -> Unit,
    onClickRead: (Volume) -> Unit,
    onClickFreeRead: (Int) -> Unit,
    onClickTrialRead: (Volume) -> Unit,
    onClickPurchase: (Volume) -> Unit,
    onSortByAsc: () -> Unit,
    onSortByDesc: () -> Unit,
    onRetry: () -> Unit,
    onNavigateUp: () -> Unit,
) {
    // One scroll behaviour instance goes to both the top bar and the body's nestedScroll, so list
    // scrolling reaches the top bar.
    val scrollBehavior = NestedScrollConnectionProvider.scrollBehavior()
    // The page background uses the theme's backgroundColor, while the top bar title below uses
    // mainColor; both fall back to the primary colour.
    val background = Color(
        uiState.volumeList?.colorTheme?.backgroundColor ?: AppTheme.colors.primary.toArgb()
    )
    Scaffold(
        modifier = Modifier.fillMaxWidth(),
        topBar = {
            val titleText = uiState.volumeList?.title.orEmpty()
            val titleColor = Color(
                uiState.volumeList?.colorTheme?.mainColor ?: AppTheme.colors.primary.toArgb()
            )
            BackTopAppBar(
                titleText = titleText,
                titleColor = titleColor,
                scrollBehavior = scrollBehavior,
                onNavigateUp = onNavigateUp
            )
        },
        backgroundColor = background
    ) { contentPadding ->
        when {
            // The error is checked first, so it wins even when a list is also present. When both
            // are null, the body stays empty.
            uiState.error != null -> RetryMessage(
                message = uiState.error,
                onRetry = onRetry
            )
            // Pull-to-refresh and the top bar scroll link exist only in this branch, so the retry
            // screen cannot be swiped to refresh.
            uiState.volumeList != null -> Box(
                modifier = Modifier
                    .pullRefresh(pullRefreshState)
                    .nestedScroll(scrollBehavior.nestedScrollConnection)
                    .padding(contentPadding)
            ) {
                Content(
                    uiState = uiState.volumeList,
                    lazyListState = lazyListState,
                    onClickVolume = onClickVolume,
                    onClickRead = onClickRead,
                    onClickFreeRead = onClickFreeRead,
                    onClickTrialRead = onClickTrialRead,
                    onClickPurchase = onClickPurchase,
                    onSortByAsc = onSortByAsc,
                    onSortByDesc = onSortByDesc,
                )
                // Declared after Content inside the Box, so it draws above the list. volumeList is
                // smart-cast to non-null here.
                PullRefreshIndicator(
                    refreshing = refreshing,
                    state = pullRefreshState,
                    modifier = Modifier.align(Alignment.TopCenter),
                    contentColor = Color(uiState.volumeList.colorTheme.mainColor)
                )
            }
        }
    }

    // Sits outside the Scaffold and depends on isLoading rather than on which body branch is
    // shown.
    if (uiState.rankingState.isLoading) {
        ToastEffect()
    }
}

/* ---------------------------------- Parts ---------------------------------- */

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun Content(
    uiState: VolumeListState,
    lazyListState: LazyListState,
    onClickVolume: (Int) -> Unit,
    onClickRead: (Volume) -> Unit,
    onClickFreeRead: (Int) -> Unit,
    onClickTrialRead: (Volume) -> Unit,
    onClickPurchase: (Volume) -> Unit,
    onSortByAsc: () -> Unit,
    onSortByDesc: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The LazyColumn scrolls with the shared lazyListState, which is why the screen-level effect
    // can scroll it to the top.
    LazyColumn(
        modifier = modifier,
        state = lazyListState
    ) {
        // The sort header is item 0 and stays pinned while the volumes scroll beneath it.
        stickyHeader {
            SortHeader(
                titleColor = Color(uiState.colorTheme.mainColor),
                count = uiState.volumes.size,
                isAsc = uiState.sortOrder == SortOrder.ASC,
                onSortByAsc = onSortByAsc,
                onSortByDesc = onSortByDesc
            )
        }

        // Blank or whitespace-only messages add no item at all, so no empty 24dp bar appears.
        if (uiState.headerMessage.isNotBlank()) {
            item {
                HeaderMessage(
                    message = uiState.headerMessage,
                    textColor = Color(uiState.colorTheme.mainColor).copy(alpha = .8f)
                )
            }
        }

        // No keys are supplied, so rows are identified by position. Each item emits its row and
        // then a divider, so a divider also follows the last volume.
        items(
            items = uiState.volumes,
        ) { volume ->
            VolumeListItem(
                volume = volume,
                titleColor = Color(uiState.colorTheme.textColor),
                priceColor = Color(uiState.colorTheme.mainColor),
                backgroundColor = Color(uiState.colorTheme.backgroundColor),
                onClickVolume = onClickVolume,
                onClickRead = onClickRead,
                onClickFreeRead = onClickFreeRead,
                onClickTrialRead = onClickTrialRead,
                onClickPurchase = onClickPurchase,
            )
            VolumeDivider(
                color = Color(uiState.colorTheme.mainColor)
            )
        }
    }
}

@Composable
private fun HeaderMessage(
    message: String,
    textColor: Color,
    modifier: Modifier = Modifier
) {
    // Padding comes before background, so the coloured 24dp bar is inset by a 12dp margin on every
    // side.
    Box(
        modifier = modifier
            .padding(12.dp)
            .background(color = textColor)
            .fillMaxWidth()
            .height(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = message,
            color = Color.White,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            fontSize = 11.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

@Composable
private fun VolumeListItem(
    volume: Volume,
    titleColor: Color,
    priceColor: Color,
    backgroundColor: Color,
    onClickVolume: (Int) -> Unit,
    onClickRead: (Volume) -> Unit,
    onClickFreeRead: (Int) -> Unit,
    onClickTrialRead: (Volume) -> Unit,
    onClickPurchase: (Volume) -> Unit,
    modifier: Modifier = Modifier
) {
    // Gives the row's press ripple the same colour as the price.
    CompositionLocalProvider(LocalRippleTheme provides AppRippleTheme(color = priceColor)) {
        // clickable comes before background and padding, so the whole 143dp-tall row (119dp
        // content plus 12dp padding top and bottom) opens the volume by id.
        Row(
            modifier = modifier
                .clickable { onClickVolume(volume.id) }
                .background(color = backgroundColor)
                .padding(12.dp)
                .height(height = 119.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The Box stacks the badge on top of the cover image.
            Box {
                VolumeCover(
                    coverImage = volume.coverImage,
                    displayDot = volume.displayDot,
                    displayHot = volume.displayHot,
                    modifier = Modifier.fillMaxHeight()
                )
                // When hasBadge is true, the badge icon is drawn 4dp in from the cover's top-left
                // corner at 23dp square.
                if (volume.hasBadge) {
                    Image(
                        painter = painterResource(id = R.drawable.ic_x3_badge),
                        contentDescription = null,
                        modifier = modifier
                            .padding(start = 4.dp, top = 4.dp)
                            .size(23.dp),
                        alignment = Alignment.TopStart
                    )
                }
            }

            // Fills the width left after the cover and the fixed 119dp content height.
            // SpaceBetween pushes the actions to the bottom.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(start = 12.dp),
                verticalArrangement = Arrangement.SpaceBetween
            ) {
                // The weight makes the title and price block take whatever height VolumeActions
                // leaves over.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Long titles wrap to at most two lines and end in an ellipsis.
                    Text(
                        text = volume.title,
                        color = titleColor,
                        fontWeight = FontWeight.Bold,
                        fontSize = 14.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2
                    )
                    // When hasPrice is false, the coin icon and price text are omitted, and the
                    // title block centres on its own.
                    if (volume.hasPrice) {
                        Row(
                            modifier = Modifier.padding(top = 8.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Image(
                                painter = painterResource(id = R.drawable.ic_coin_tiny),
                                contentDescription = null,
                                modifier = Modifier.size(14.dp),
                                colorFilter = ColorFilter.tint(priceColor)
                            )
                            Text(
                                text = volume.priceText,
                                color = priceColor,
                                fontSize = 13.sp,
                                modifier = Modifier.padding(start = 4.dp),
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        }
                    }
                }
                // Receives the whole volume and all four action callbacks. The price colour is
                // passed as button1stColor.
                VolumeActions(
                    volume = volume,
                    onClickRead = onClickRead,
                    onClickFreeRead = onClickFreeRead,
                    onClickTrialRead = onClickTrialRead,
                    onClickPurchase = onClickPurchase,
                    button1stColor = priceColor,
                )
            }
        }
    }
}
