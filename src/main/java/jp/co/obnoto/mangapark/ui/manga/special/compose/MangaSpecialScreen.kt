/*
 * Renders a special-feature page that shows a header image, a description and a list of titles.
 * The public overload collects the view model's state, forwards lifecycle events and
 * pull-to-refresh to the view model, tints the status bar, and passes plain state and callbacks to
 * the private overload. The private overload lays out a collapsing top app bar over a body that
 * shows either an error view with retry or the content list. A loading overlay sits on top while
 * loading. Colors come from the loaded data when there is any and fall back to theme colors
 * otherwise.
 */
package jp.co.obnoto.mangapark.ui.manga.special.compose

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.PullRefreshState
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.google.accompanist.systemuicontroller.rememberSystemUiController
import jp.co.obnoto.mangapark.model.TitleGenre
import jp.co.obnoto.mangapark.ui.manga.special.MangaSpecialViewModel
import jf.MangaSpecialUiState
import wa.ErrorContent
import wa.LargeParkTopAppBar
import wa.LoadingOverlay
import wa.ParkTopAppBarDefaults
import ya.AppTheme
import ya.linkWater
import va.LoadStatus

@OptIn(ExperimentalMaterialApi::class)
@Composable
fun MangaSpecialScreen(
    model: MangaSpecialViewModel = viewModel(),
    finishActivity: () -> Unit,
) {
    // Collection runs only while the lifecycle is at least STARTED, so the view model's flow is
    // not collected while the screen is stopped.
    val uiState by model.state.collectAsStateWithLifecycle()
    // Keyed on the load status, so the derived flag is rebuilt whenever that status object
    // changes, and it only ever reads isRefreshing from it.
    val stateRefreshing by remember(uiState.state) {
        derivedStateOf { uiState.state.isRefreshing }
    }

    // A swipe calls onSwipeRefresh, and the indicator keeps spinning only while the view model's
    // state reports refreshing.
    val pullRefreshState = rememberPullRefreshState(stateRefreshing, model::onSwipeRefresh)
    val systemUiController = rememberSystemUiController()
    // Status bar uses a translucent overlay on top of the special's theme color
    val statusBarColor = colorResource(id = 2131099685)
        .compositeOver(Color(uiState.data?.colors?.titleColor ?: linkWater.toArgb()))
    // SideEffect runs after every successful recomposition, so the status bar follows the color
    // once data arrives or changes.
    SideEffect {
        systemUiController.setStatusBarColor(statusBarColor)
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner: if the owner changes, the old observer is removed and a new
    // one is attached.
    DisposableEffect(lifecycleOwner) {
        // An observer added to a lifecycle receives the events that bring it up to the current
        // state, so ON_CREATE and ON_RESUME still reach the view model when the screen is already
        // created or resumed at attach time.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_CREATE) {
                model.onCreate()
            }
            if (event == Lifecycle.Event.ON_RESUME) {
                model.onResume()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose stops it from outliving the composition and from firing
        // the view model callbacks twice after a re-attach.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
    // Hands off to the stateless overload, with finishActivity used as the back action.
    MangaSpecialScreen(
        state = uiState,
        isRefreshing = stateRefreshing,
        pullRefreshState = pullRefreshState,
        onBack = finishActivity,
        onRetry = model::onClickRetry,
        onClickTitle = model::onClickTitle,
        onClickBookmark = model::onClickBookmark
    )
}

@OptIn(ExperimentalMaterialApi::class)
@Composable
private fun MangaSpecialScreen(
    state: MangaSpecialUiState,
    isRefreshing: Boolean,
    pullRefreshState: PullRefreshState,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onClickTitle: (TitleGenre, Int) -> Unit,
    onClickBookmark: (Int, Boolean) -> Unit,
) {
    // The same scroll behavior is given to the app bar and to the body's nestedScroll, so
    // scrolling the list collapses the bar. Its collapsed state also decides whether the title
    // shows and which back icon is drawn.
    val scrollBehavior = ParkTopAppBarDefaults.exitUntilCollapsedScrollBehavior()
    val backgroundColor = Color(state.data?.colors?.backgroundColor ?: AppTheme.colors.background.toArgb())
    Scaffold(
        modifier = Modifier.fillMaxWidth(),
        topBar = {
            val topBarColor = Color(state.data?.colors?.titleColor ?: AppTheme.colors.appBarBackground.toArgb())
            LargeParkTopAppBar(
                title = {
                    // The title is only shown once the app bar has collapsed
                    if (scrollBehavior.state.isCollapsed) {
                        // Falls back to an empty title while no data is loaded.
                        Text(
                            text = state.data?.title ?: "",
                            fontWeight = FontWeight.Normal,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The icon resource switches with the collapsed state of the bar.
                        Icon(
                            painter = painterResource(
                                if (scrollBehavior.state.isCollapsed) 2131230877 else 2131230878
                            ),
                            contentDescription = null,
                        )
                    }
                },
                backgroundColor = topBarColor,
                elevation = 0.dp,
                scrollBehavior = scrollBehavior,
            ) {
                // The same drawable is used both while the image loads and when loading fails.
                AsyncImage(
                    model = ImageRequest.Builder(LocalContext.current)
                        .data(state.data?.imageUrl)
                        .placeholder(2131231493)
                        .error(2131231493)
                        .build(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxWidth(),
                    contentScale = ContentScale.FillWidth,
                )
            }
        },
        backgroundColor = backgroundColor,
    ) { contentPadding ->
        if (state.error != null) {
            // An error takes precedence over data: if both are set, only the error view shows. If
            // neither is set, the body stays empty.
            ErrorContent(error = state.error, onRetry = onRetry)
        } else if (state.data != null) {
            // The pull-refresh and nested-scroll modifiers wrap the list, so its scroll gestures
            // drive both the refresh swipe and the bar collapse. The padding keeps the list below
            // the bar.
            Box(
                modifier = Modifier
                    .pullRefresh(pullRefreshState)
                    .nestedScroll(scrollBehavior.nestedScrollConnection)
                    .padding(contentPadding)
            ) {
                Contents(
                    data = state.data,
                    onClickTitle = onClickTitle,
                    onClickBookmark = onClickBookmark,
                )
                // Declared after Contents so it draws on top of the list. Data is known to be
                // non-null in this branch, so its title color is read directly.
                PullRefreshIndicator(
                    refreshing = isRefreshing,
                    state = pullRefreshState,
                    modifier = Modifier.align(Alignment.TopCenter),
                    contentColor = Color(state.data.colors.titleColor),
                )
            }
        }
    }
    // Placed after the Scaffold so the overlay covers the top bar as well. It shows only for the
    // Loading status, not during a pull refresh.
    if (state.state == LoadStatus.Loading) {
        LoadingOverlay()
    }
}

/**
 * Builds one lazy list: the description as its first item, then one row per title, each row
 * sharing the page colors and both click callbacks.
 */
@Composable
private fun Contents(
    data: MangaSpecialData,
    onClickTitle: (TitleGenre, Int) -> Unit,
    onClickBookmark: (Int, Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    LazyColumn(modifier = modifier.fillMaxWidth()) {
        item {
            Text(
                text = data.description,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 10.dp, top = 14.dp, end = 10.dp),
                color = Color(data.colors.textColor),
                fontSize = 13.sp,
            )
        }
        items(data.titles) { title ->
            MangaSpecialTitleItem(title, data.colors, onClickTitle, onClickBookmark)
        }
    }
}
