/*
 * Shows the titles for one tag as a list, with pull-to-refresh, an error view and a loading
 * overlay. The public composable collects the view model's uiState and derives the refreshing flag
 * from it. It builds a pull-refresh state wired to onSwipeRefresh and tells the view model each
 * time the screen resumes. It then hands plain values and callbacks to the private overload, which
 * draws either the error entry or the list and puts the loading overlay on top. Each row passes
 * its genre and titleId to the view model's title-click handler.
 */
package jp.co.obnoto.mangapark.ui.manga.title.list.tag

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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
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
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.ui.manga.index.TitleThumbnail
import model.TitleGenre
import model.TitleIndex
import theme.AccentColor
import theme.HighlightColor
import theme.PrimaryTextColor
import theme.SecondaryTextColor
import theme.SurfaceColor
import widget.BackTopAppBar
import widget.ListDivider
import widget.NestedScrollConnectionProvider
import widget.ScreenErrorEntry
import widget.ScreenLoadingEntry

@OptIn(ExperimentalMaterialApi::class)
@Composable
fun MangaTitleListByTagScreen(
    model: MangaTitleListByTagViewModel = viewModel(),
    finishActivity: () -> Unit,
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so no
    // state updates arrive while the screen is in the background.
    val state = model.uiState.collectAsStateWithLifecycle()
    // The flag is re-read whenever loadingState changes, and the same value drives both the
    // pull-refresh state and the indicator.
    val isRefreshing by remember(state.value.loadingState) {
        derivedStateOf { state.value.loadingState.isRefreshing }
    }
    // When the user pulls past the threshold and releases, onSwipeRefresh is called; the
    // refreshing flag passed in decides whether the spinner stays visible.
    val pullRefreshState = rememberPullRefreshState(isRefreshing, model::onSwipeRefresh)
    val lifecycleOwner = LocalLifecycleOwner.current
    // The effect is keyed on lifecycleOwner, so if the owner changes, the old observer is removed
    // before a new one is added.
    DisposableEffect(lifecycleOwner) {
        // Notify the view model each time the screen resumes.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // A newly added observer is sent the events up to the current state, so this also
                // runs on first display, not only when the user returns.
                model.onResume()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            // Removing the observer when the effect leaves composition stops the lifecycle from
            // holding on to this screen's callback.
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
    // Back only finishes the activity; retry and title clicks go to the view model.
    MangaTitleListByTagScreen(
        state = state.value,
        isRefreshing = isRefreshing,
        pullRefreshState = pullRefreshState,
        onBackClick = { finishActivity() },
        onRetryClick = model::onClickRetry,
        onTitleClick = model::onTitleClicked,
    )
}

@OptIn(ExperimentalMaterialApi::class)
@Composable
private fun MangaTitleListByTagScreen(
    state: LogoutState,
    isRefreshing: Boolean,
    pullRefreshState: PullRefreshState,
    onBackClick: () -> Unit,
    onRetryClick: () -> Unit,
    onTitleClick: (TitleGenre, Int) -> Unit,
) {
    // One shared object supplies both the top bar's scrollBehavior and the list's nested scroll
    // connection, so list scrolling reaches the object the top bar uses.
    val ancestorModel = NestedScrollConnectionProvider.getInstance()
    // Until tagTitles is loaded the top bar shows an empty label.
    Scaffold(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colors.background),
        topBar = {
            val label = state.tagTitles?.tagName ?: ""
            BackTopAppBar(
                label,
                onBackClick,
                scrollBehavior = ancestorModel,
            )
        },
    ) { contentPadding ->
        when {
            // An error wins over the list: if both error and tagTitles are set, only the error
            // entry is shown. If neither is set, the body stays empty.
            state.error != null -> ScreenErrorEntry(error = state.error, onRetryClick = onRetryClick)
            state.tagTitles != null -> {
                // pullRefresh and nestedScroll sit on the same Box, so drags inside the list feed
                // both the refresh gesture and the shared scroll connection.
                Box(
                    modifier = Modifier
                        .pullRefresh(pullRefreshState)
                        .nestedScroll(ancestorModel.nestedScrollConnection)
                        .padding(contentPadding),
                ) {
                    // The list is drawn first and the indicator second, so the indicator appears
                    // above the list at top centre.
                    Content(state.tagTitles.titles, onTitleClick)
                    PullRefreshIndicator(
                        refreshing = isRefreshing,
                        state = pullRefreshState,
                        modifier = Modifier.align(Alignment.TopCenter),
                        contentColor = HighlightColor,
                    )
                }
            }
        }
    }
    // This sits outside the Scaffold, so the overlay covers the whole screen, top bar included,
    // and shows whichever branch was chosen above.
    if (state.loadingState.isLoading) {
        ScreenLoadingEntry()
    }
}

@Composable
private fun Content(
    list: List<TitleIndex>,
    onTitleClick: (TitleGenre, Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only visible rows are composed, so long tag lists don't build every row up front.
    LazyColumn(modifier = modifier) {
        // A divider follows every row, including the last one.
        items(list) { item ->
            ListItem(item, onTitleClick)
            ListDivider()
        }
    }
}

@Composable
private fun ListItem(
    item: TitleIndex,
    onTitleClick: (TitleGenre, Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Because clickable comes first, the padded area is also touchable. Padding is applied before
    // height, so the row is 115dp of content plus 6dp top and 6dp bottom, 127dp in all.
    Row(
        modifier = modifier
            .clickable { onTitleClick(item.genre, item.titleId) }
            .background(SurfaceColor)
            .padding(start = 10.dp, top = 6.dp, end = 8.dp, bottom = 6.dp)
            .height(115.dp)
            .fillMaxWidth(),
    ) {
        // The thumbnail fills the 115dp content height, and its width comes from TitleThumbnail
        // itself.
        TitleThumbnail(item = item, modifier = Modifier.fillMaxHeight())
        // This Box stacks three layers: the optional badge at the top start, the centred text
        // column, and the view count at the bottom end.
        Box(modifier = Modifier.fillMaxSize().padding(start = 12.dp)) {
            // The badge is drawn before the Column, so where they overlap the text is painted over
            // it.
            if (item.hasLabel) {
                Text(
                    text = stringResource(id = R.string.legal_and_illegal),
                    modifier = Modifier
                        .background(
                            color = AccentColor,
                            shape = RoundedCornerShape(22.dp),
                        )
                        .padding(horizontal = 14.dp, vertical = 1.dp),
                    color = SurfaceColor,
                    fontSize = 13.sp,
                )
            }
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
            ) {
                // Each text is one line with an ellipsis, so long names or descriptions can't push
                // the row past its fixed height.
                Text(
                    text = item.name,
                    color = PrimaryTextColor,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Text(
                    text = item.subtitle,
                    modifier = Modifier.padding(top = 6.dp),
                    color = PrimaryTextColor,
                    fontSize = 13.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Text(
                    text = item.description,
                    modifier = Modifier.padding(top = 8.dp),
                    fontSize = 13.sp,
                    color = SecondaryTextColor,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            Row(
                modifier = Modifier.align(Alignment.BottomEnd),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon has a null contentDescription, so accessibility services skip it and
                // read only the count next to it.
                Image(
                    painter = painterResource(id = R.drawable.title_views_icon),
                    contentDescription = null,
                    modifier = Modifier.size(12.dp),
                )
                // viewCount is shown exactly as stored in the item, with no formatting here.
                Text(
                    text = item.viewCount,
                    color = HighlightColor,
                    fontSize = 14.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}
