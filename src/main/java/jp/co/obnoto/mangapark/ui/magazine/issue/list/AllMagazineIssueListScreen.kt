/*
 * Renders a list of magazine issues themed by the colors in the ranking state, with
 * pull-to-refresh, a loading overlay and an error view. The public composable collects the view
 * model's state in a lifecycle-aware way, derives the refresh flag, tints the status bar and
 * forwards ON_START and ON_RESUME to the model. It then passes plain values and callbacks to a
 * private stateless overload. That overload chooses between the error view and the list, and
 * shares one scroll behavior between the top bar and the list. Content builds an optional header
 * plus one row and divider per issue, and every click goes back to a view model method.
 */
package jp.co.obnoto.mangapark.ui.magazine.issue.list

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
import androidx.compose.foundation.lazy.items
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
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import bh.IssueActionButtons
import bh.IssueThumbnail

import je.RankingState

import jp.co.obnoto.mangapark.R

import component.ItemDivider
import component.LoadingIndicator
import component.NestedScrollConnectionProvider
import component.TopBar

import y1.rememberSystemUiController

import zb.AppTheme
import zb.ColoredRippleTheme
import zb.primaryColor

import jp.co.obnoto.mangapark.data.model.Issue

/**
 * Stateful entry point that owns the view model. The opt-in is needed because the pull-refresh API
 * is marked experimental in Material.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun AllMagazineIssueListScreen(
    model: AllMagazineIssueListViewModel = viewModel(),
    finishActivity: () -> Unit
) {
    val uiState: AllMagazineIssueListUiState by model.uiState.collectAsStateWithLifecycle()
    // Keyed on loadingState, so a new derived state is built only when that object changes.
    // Readers of isRefreshing recompose only when the boolean itself flips.
    val isRefreshing: Boolean by remember(uiState.loadingState) {
        derivedStateOf {
            uiState.loadingState.isRefreshing
        }
    }
    // A pull past the threshold calls model.onSwipeRefresh. The indicator then stays visible for
    // as long as isRefreshing is true.
    val pullRefreshState: PullRefreshState =
        rememberPullRefreshState(refreshing = isRefreshing, onRefresh = model::onSwipeRefresh)
    val systemUiController = rememberSystemUiController()
    val backgroundColor = colorResource(id = R.color.trialRead)
    // The status bar shows the overlay color on top of the magazine's main color.
    val statusBarColor = backgroundColor.compositeOver(
        Color(uiState.ranking?.colors?.mainColor ?: primaryColor.toArgb())
    )

    // SideEffect runs after every successful composition, so the status bar is re-tinted whenever
    // the ranking's main color arrives or changes.
    SideEffect {
        systemUiController.setStatusBarColor(statusBarColor)
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner: if the owner changes, the old observer is disposed and a new one is
    // registered on the new lifecycle.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> {
                    model.onStart()
                }
                Lifecycle.Event.ON_RESUME -> {
                    model.onResume()
                }
                else -> {}
            }
        }
        // A newly added observer receives the events that bring it up to the lifecycle's current
        // state. If the screen is already resumed, onStart and onResume fire right away.
        lifecycleOwner.lifecycle.addObserver(observer)

        // Removing the observer stops the model from getting lifecycle callbacks after this
        // composable leaves the composition.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    AllMagazineIssueListScreen(
        uiState = uiState,
        isRefreshing = isRefreshing,
        pullRefreshState = pullRefreshState,
        onClickIssue = model::onClickIssue,
        onClickRead = model::onClickRead,
        onClickTrialRead = model::onClickTrialRead,
        onClickPurchase = model::onClickPurchase,
        finishActivity = { finishActivity() },
        onClickRetry = model::onClickRetry
    )
}

@OptIn(ExperimentalMaterialApi::class)
@Composable
private fun AllMagazineIssueListScreen(
    uiState: AllMagazineIssueListUiState,
    isRefreshing: Boolean,
    pullRefreshState: PullRefreshState,
    onClickIssue: (Int) -> Unit,
    onClickRead: (Issue) -> Unit,
    onClickTrialRead: (Issue) -> Unit,
    onClickPurchase: (Issue) -> Unit,
    finishActivity: () -> Unit,
    onClickRetry: () -> Unit
) {
    // The same behavior goes to TopBar and, through its nestedScrollConnection, to the list
    // container, so scroll events from the list reach the top bar.
    val scrollBehavior = NestedScrollConnectionProvider.rememberScrollBehavior()

    // Without a ranking, both the scaffold background and the top bar content color fall back to
    // the theme background color.
    Scaffold(
        modifier = Modifier.fillMaxWidth(),
        backgroundColor = Color(uiState.ranking?.colors?.backgroundColor ?: AppTheme.colors.background.toArgb()),
        topBar = {
            TopBar(
                title = uiState.ranking?.title.orEmpty(),
                onClickBack = finishActivity,
                contentColor = Color(uiState.ranking?.colors?.mainColor ?: AppTheme.colors.background.toArgb()),
                scrollBehavior = scrollBehavior
            )
        },
        content = { contentPadding ->
            if (uiState.error != null) {
                // The error is checked first, so an error hides the list even when a ranking is
                // present. With neither an error nor a ranking, the content area stays empty.
                LogoutState(error = uiState.error, onClickRetry = onClickRetry)
            } else if (uiState.ranking != null) {
                // pullRefresh wraps everything and padding is applied innermost, so the list and
                // the indicator start below the top bar.
                Box(
                    contentAlignment = Alignment.TopStart,
                    modifier = Modifier
                        .pullRefresh(pullRefreshState)
                        .nestedScroll(scrollBehavior.nestedScrollConnection)
                        .padding(contentPadding)
                ) {
                    Content(
                        ranking = uiState.ranking,
                        onClickIssue = onClickIssue,
                        onClickRead = onClickRead,
                        onClickTrialRead = onClickTrialRead,
                        onClickPurchase = onClickPurchase
                    )
                    // Emitted after Content inside the Box, so it draws over the list at the top
                    // center, tinted with the magazine's main color.
                    PullRefreshIndicator(
                        refreshing = isRefreshing,
                        state = pullRefreshState,
                        contentColor = Color(uiState.ranking.colors.mainColor),
                        modifier = Modifier.align(Alignment.TopCenter)
                    )
                }
            }
        }
    )
    // This sits outside the error and ranking branches, so it appears whenever isLoading is true,
    // even over the error view.
    if (uiState.loadingState.isLoading) {
        LoadingIndicator()
    }
}

/**
 * Stateless list body: an optional header item, then one row and one divider per issue.
 */
@Composable
private fun Content(
    ranking: RankingState,
    onClickIssue: (Int) -> Unit,
    onClickRead: (Issue) -> Unit,
    onClickTrialRead: (Issue) -> Unit,
    onClickPurchase: (Issue) -> Unit,
    modifier: Modifier = Modifier
) {
    LazyColumn(modifier = modifier) {
        // The header item is added only for non-empty text. Its background is the main color at
        // 80% alpha.
        if (ranking.headerText.isNotEmpty()) {
            item {
                Header(
                    text = ranking.headerText,
                    color = Color(ranking.colors.mainColor).copy(alpha = 0.8f),
                    modifier = modifier.padding(12.dp)
                )
            }
        }
        // Each issue is followed by a divider, the last one included. With an empty issue list,
        // only the header (if any) is shown.
        items(ranking.issues) { issue ->
            IssueListItem(
                issue = issue,
                backgroundColor = Color(ranking.colors.backgroundColor),
                subColor = Color(ranking.colors.mainColor),
                titleColor = Color(ranking.colors.textColor),
                onClickIssue = onClickIssue,
                onClickRead = onClickRead,
                onClickTrialRead = onClickTrialRead,
                onClickPurchase = onClickPurchase
            )
            ItemDivider(color = Color(ranking.colors.mainColor))
        }
    }
}

/**
 * Single-line banner of fixed height: text longer than the 24 dp box is cut with an ellipsis.
 * Padding comes before background, so the color fills only the area inside the padding.
 */
@Composable
private fun Header(
    text: String,
    color: Color,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .background(color = color)
            .fillMaxWidth()
            .height(24.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

/**
 * One issue row. Tapping anywhere on it reports the issue id, while the action buttons report the
 * whole Issue.
 */
@Composable
private fun IssueListItem(
    issue: Issue,
    backgroundColor: Color,
    subColor: Color,
    titleColor: Color,
    onClickIssue: (Int) -> Unit,
    onClickRead: (Issue) -> Unit,
    onClickTrialRead: (Issue) -> Unit,
    onClickPurchase: (Issue) -> Unit,
    modifier: Modifier = Modifier
) {
    // The ripple for the clickable row, and for anything inside that reads LocalRippleTheme, uses
    // subColor instead of the default.
    CompositionLocalProvider(LocalRippleTheme provides ColoredRippleTheme(subColor)) {
        // clickable comes first, so the padded area is also tappable. height follows padding, so
        // the content is 119 dp and the whole row is 119 + 12 + 12 = 143 dp tall.
        Row(
            modifier = modifier
                .clickable { onClickIssue(issue.id) }
                .background(color = backgroundColor)
                .padding(12.dp)
                .height(119.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The thumbnail takes the full 119 dp content height. Its width is left to
            // IssueThumbnail.
            IssueThumbnail(
                issue = issue,
                modifier = Modifier.fillMaxHeight()
            )
            // Fills the width left after the thumbnail. SpaceBetween pushes the action buttons to
            // the bottom edge.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(start = 12.dp),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.Start
            ) {
                // weight(1F) gives this block all the height the buttons don't use, and the title
                // and tag are centered vertically within it.
                Column(
                    modifier = Modifier.weight(1F),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The title is capped at two lines so it doesn't push the buttons out of the
                    // fixed row height.
                    Text(
                        text = issue.title,
                        color = titleColor,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2
                    )
                    // The tag icon and the issue's label appear only for purchased issues. Both
                    // are tinted with subColor.
                    if (issue.isPurchased) {
                        Row(
                            modifier = Modifier.padding(top = 8.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Image(
                                painter = painterResource(id = R.drawable.ic_tag),
                                contentDescription = null,
                                modifier = Modifier.size(14.dp),
                                colorFilter = ColorFilter.tint(subColor)
                            )
                            Text(
                                text = issue.label,
                                modifier = Modifier.padding(start = 4.dp),
                                color = subColor,
                                fontSize = 13.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        }
                    }
                }
                // The callbacks are passed through unchanged, so button taps reach the view model
                // directly, separate from the row's own click.
                IssueActionButtons(
                    issue = issue,
                    onClickRead = onClickRead,
                    onClickTrialRead = onClickTrialRead,
                    onClickPurchase = onClickPurchase,
                    color = subColor
                )
            }
        }
    }
}
