/*
 * Renders a pull-to-refresh list of title entries backed by MangaTitleIndexViewModel.
 * MangaTitleIndexScreen collects the view model's uiState, derives a refreshing flag from its
 * loading state, forwards lifecycle resumes to model.onResume, and passes the state and view-model
 * callbacks down to ScreenContent. ScreenContent shows either an error view with retry or the
 * title list, and overlays a progress indicator while loading. TitleList emits one TitleItem plus
 * a divider per entry, and each row reports taps through onClickTitle.
 */
package jp.co.obnoto.mangapark.ui.manga.index

import androidx.annotation.StringRes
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
import component.ActionButton
import component.ErrorText
import component.KDivider
import component.NestedScrollConnectionProvider
import component.Progress
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.model.TitleIndex
import theme.rememberBackgroundColor
import theme.rememberTextColorGray
import theme.rememberTextColorHeart
import theme.rememberTextColorLight

@OptIn(ExperimentalMaterialApi::class)
@Composable
fun MangaTitleIndexScreen(
    model: MangaTitleIndexViewModel = viewModel(),
    @StringRes titleRes: Int,
    finishActivity: () -> Unit
) {
    // Collection follows the lifecycle, so updates are not collected while the screen is below the
    // started state.
    val state = model.uiState.collectAsStateWithLifecycle()

    // The remember is keyed on loadingState, so the derived state is rebuilt whenever that object
    // changes, and readers of refreshing only see the boolean result.
    val refreshing by remember(state.value.loadingState) {
        derivedStateOf {
            state.value.loadingState.isRefreshing
        }
    }

    // A pull gesture calls onSwipeRefresh, and the indicator stays shown for as long as refreshing
    // is true.
    val pullRefreshState = rememberPullRefreshState(
        refreshing = refreshing,
        onRefresh = model::onSwipeRefresh
    )

    val lifecycleOwner = LocalLifecycleOwner.current
    // Keying on the owner re-registers the observer if the owner changes, and onDispose removes it
    // so an old lifecycle stops calling into the model.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // An observer added to an already resumed lifecycle still receives ON_RESUME, so
                // this runs on first display and again on every return to the screen.
                model.onResume()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)

        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    ScreenContent(
        uiState = state.value,
        titleRes = titleRes,
        refreshing = refreshing,
        state = pullRefreshState,
        finishActivity = finishActivity,
        onClickTitle = model::onClickTitle,
        onClickRetry = model::onClickRetry
    )
}

@OptIn(ExperimentalMaterialApi::class)
@Composable
private fun ScreenContent(
    uiState: UiState,
    @StringRes titleRes: Int,
    refreshing: Boolean,
    state: PullRefreshState,
    finishActivity: () -> Unit,
    onClickTitle: (TitleIndex) -> Unit,
    onClickRetry: () -> Unit,
) {
    // The same connection instance is given to the top bar and attached to the list container
    // below.
    val nestedScrollConnection = NestedScrollConnectionProvider.rememberNestedScrollConnection()
    Scaffold(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colors.background),
        topBar = {
            ActionButton(
                text = stringResource(titleRes),
                onPressed = {
                    finishActivity()
                }, nestedScrollConnection = nestedScrollConnection
            )
        }
    ) {
        // Error is checked first, so it wins even when titles are also present. When both are
        // null, the body stays empty and only the progress overlay can appear.
        when {
            uiState.error != null -> ErrorText(
                error = uiState.error,
                onClickRetry = onClickRetry
            )
            // padding(it) applies the Scaffold's inner padding so the list starts below the top
            // bar.
            uiState.titles != null -> Box(
                modifier = Modifier
                    .pullRefresh(state)
                    .nestedScroll(nestedScrollConnection.connection)
                    .padding(it)
            ) {
                TitleList(
                    list = uiState.titles,
                    onClickTitle = onClickTitle
                )
                // The indicator is declared after the list inside the Box, so it draws on top of
                // the list, pinned to the top center.
                PullRefreshIndicator(
                    refreshing = refreshing,
                    state = state,
                    modifier = Modifier.align(Alignment.TopCenter),
                    contentColor = rememberTextColorHeart()
                )
            }
        }
    }
    // Progress sits outside the Scaffold and is drawn after it, so it overlays the error view, the
    // list or the empty body regardless of which one is shown.
    if (uiState.loadingState.isLoading) {
        Progress()
    }
}

@Composable
private fun TitleList(
    list: List<TitleIndex>,
    onClickTitle: (TitleIndex) -> Unit,
    modifier: Modifier = Modifier,
) {
    LazyColumn(modifier = modifier) {
        // Items are addressed by index without keys. Each slot emits a row and then a divider, so
        // a divider also follows the last title.
        items(list.count()) {
            TitleItem(
                title = list[it],
                onClickTitle = onClickTitle
            )
            KDivider()
        }
    }
}

@Composable
private fun TitleItem(
    title: TitleIndex,
    onClickTitle: (TitleIndex) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .clickable {
                onClickTitle(title)
            }
            .background(rememberBackgroundColor())
            .padding(horizontal = 10.dp, vertical = 6.dp)
            .height(115.dp)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // fillMaxHeight stretches the thumbnail to the row's 115dp content height.
        TitleThumbnail(
            title = title,
            modifier = Modifier.fillMaxHeight()
        )
        // The Box takes the remaining width, so the text column and the star row share the same
        // area and can overlap at the bottom right.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 10.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start
            ) {
                // Name, author and description are each limited to one line and ellipsized, which
                // keeps the three lines inside the fixed row height.
                Text(
                    text = title.titleName,
                    color = rememberTextColorLight(),
                    fontSize = 14.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = title.authorName,
                    modifier = Modifier.padding(top = 6.dp),
                    color = rememberTextColorLight(),
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    text = title.description,
                    modifier = Modifier.padding(top = 8.dp),
                    color = rememberTextColorGray(),
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Row(
                modifier = Modifier.align(Alignment.BottomEnd),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A null contentDescription marks the star as decorative for accessibility
                // services.
                Image(
                    painter = painterResource(id = R.drawable.ic_star),
                    contentDescription = null,
                    modifier = Modifier.size(12.dp)
                )
                // favoriteCount is shown exactly as the model provides it, with no formatting done
                // here.
                Text(
                    text = title.favoriteCount,
                    color = rememberTextColorHeart(),
                    fontSize = 14.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
