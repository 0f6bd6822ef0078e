/*
 * Shows a scrollable list of newly issued magazines, with pull-to-refresh, error and loading
 * states. The public composable collects the view model's state, forwards start and resume
 * lifecycle events, and turns taps into view model calls. It hands plain values and callbacks to a
 * stateless private overload. That overload picks error or content and draws the loading overlay
 * on top. Each list row reports a tap on the row with the issue's id, and a tap on an action
 * button with the whole issue.
 */
package jp.co.obnoto.mangapark.ui.store.list.new_issue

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
import components.ErrorContent
import components.ItemDivider
import components.LoadingContent
import components.NavigationTopBar
import components.NestedScrollConnectionProvider
import issue.IssueActionButtons
import issue.IssueThumbnail
import jp.co.obnoto.mangapark.R
import model.Issue
import theme.ColorAccent
import theme.ColorListItemBackground
import theme.ColorTextPrimary

@Composable
fun NewMagazineListScreen(
    newMagazineListViewModel: NewMagazineListViewModel = viewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED, so the screen only reacts to state
    // updates while it is visible.
    val uiState by newMagazineListViewModel.uiState.collectAsStateWithLifecycle()
    // Keyed on loadingState, so the derived flag is rebuilt only when a new loading state object
    // arrives, not on every other uiState change.
    val isRefreshing by remember(uiState.loadingState) {
        derivedStateOf {
            uiState.loadingState.isRefreshing
        }
    }
    // The indicator's refreshing flag comes back from uiState, so the spinner keeps showing until
    // the view model's loading state clears isRefreshing.
    val pullRefreshState = rememberPullRefreshState(
        refreshing = isRefreshing,
        onRefresh = {
            newMagazineListViewModel.onSwipeRefresh()
        },
    )
    val lifecycleOwner = LocalLifecycleOwner.current
    // Forwards start and resume events of the screen's lifecycle to the view model.
    DisposableEffect(lifecycleOwner) {
        // ON_START always arrives before ON_RESUME, so onStart runs before onResume each time the
        // screen comes back. An observer added to an already resumed lifecycle also gets these
        // events replayed. All other events are ignored.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    newMagazineListViewModel.onResume()
                }

                Lifecycle.Event.ON_START -> {
                    newMagazineListViewModel.onStart()
                }

                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer here, and again whenever lifecycleOwner changes and the effect
        // restarts, keeps the view model from getting duplicate start and resume calls.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
    // The named parameters pick the private overload below, which holds no view model and only
    // renders the values and callbacks it receives.
    NewMagazineListScreen(
        uiState = uiState,
        isRefreshing = isRefreshing,
        pullRefreshState = pullRefreshState,
        onClickNavigateUp = {
            newMagazineListViewModel.onClickNavigateUp()
        },
        onClickRetry = {
            newMagazineListViewModel.onClickRetry()
        },
        onClickMagazine = {
            newMagazineListViewModel.onClickMagazine(it)
        },
        onClickRead = { issue ->
            newMagazineListViewModel.onClickRead(issue)
        },
        onClickTrialRead = { issue ->
            newMagazineListViewModel.onClickTrialRead(issue)
        },
        onClickPurchase = { issue ->
            newMagazineListViewModel.onClickPurchase(issue)
        },
    )
}

/**
 * Stateless renderer: every decision here depends only on uiState and the callbacks passed in.
 */
@Composable
private fun NewMagazineListScreen(
    uiState: MagazineListUiState,
    isRefreshing: Boolean,
    pullRefreshState: PullRefreshState,
    onClickNavigateUp: () -> Unit,
    onClickRetry: () -> Unit,
    onClickMagazine: (Int) -> Unit,
    onClickRead: (Issue) -> Unit,
    onClickTrialRead: (Issue) -> Unit,
    onClickPurchase: (Issue) -> Unit,
) {
    val scrollBehavior = NestedScrollConnectionProvider.rememberScrollBehavior()
    Scaffold(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = MaterialTheme.colors.background,
            ),
        topBar = {
            NavigationTopBar(
                title = stringResource(id = R.string.store_new_magazine_list),
                onClickBack = onClickNavigateUp,
                scrollBehavior = scrollBehavior,
            )
        },
    ) { innerPadding ->
        when {
            // Error is checked first, so an error screen replaces the list even when content is
            // also present. If both are null, only the loading overlay (if any) is shown.
            uiState.error != null -> {
                ErrorContent(
                    error = uiState.error,
                    onClickRetry = onClickRetry,
                )
            }

            // uiState.content is smart-cast to non-null inside this branch, which is why .issues
            // needs no null check.
            uiState.content != null -> {
                // pullRefresh and nestedScroll are applied before padding, so pull gestures and
                // top bar scroll tracking cover the whole area, including the part under the
                // scaffold's inner padding.
                Box(
                    modifier = Modifier
                        .pullRefresh(pullRefreshState)
                        .nestedScroll(scrollBehavior.nestedScrollConnection)
                        .padding(innerPadding),
                ) {
                    Content(
                        list = uiState.content.issues,
                        onClickMagazine = onClickMagazine,
                        onClickRead = onClickRead,
                        onClickTrialRead = onClickTrialRead,
                        onClickPurchase = onClickPurchase,
                    )
                    // Declared after Content, so it draws on top of the list, pinned to the top
                    // centre of the Box.
                    PullRefreshIndicator(
                        refreshing = isRefreshing,
                        state = pullRefreshState,
                        contentColor = ColorAccent,
                        modifier = Modifier.align(Alignment.TopCenter),
                    )
                }
            }
        }
        // Sits outside the when, so the loading overlay can draw over the error screen or the
        // list, not only over an empty area.
        if (uiState.loadingState.isLoading) {
            LoadingContent()
        }
    }
}

@Composable
private fun Content(
    list: List<Issue>,
    onClickMagazine: (Int) -> Unit,
    onClickRead: (Issue) -> Unit,
    onClickTrialRead: (Issue) -> Unit,
    onClickPurchase: (Issue) -> Unit,
    modifier: Modifier = Modifier,
) {
    LazyColumn(
        modifier = modifier
            .fillMaxSize(),
    ) {
        // A divider follows every row, including the last one.
        items(list) { issue ->
            StoreMagazineListItem(
                issue = issue,
                onClickMagazine = onClickMagazine,
                onClickRead = onClickRead,
                onClickTrialRead = onClickTrialRead,
                onClickPurchase = onClickPurchase,
            )
            ItemDivider()
        }
    }
}

@Composable
private fun StoreMagazineListItem(
    issue: Issue,
    onClickMagazine: (Int) -> Unit,
    onClickRead: (Issue) -> Unit,
    onClickTrialRead: (Issue) -> Unit,
    onClickPurchase: (Issue) -> Unit,
    modifier: Modifier = Modifier,
) {
    // clickable comes before background and padding, so the whole row, padding included, responds
    // to taps. height(119.dp) comes after padding(12.dp), so the content area is 119 dp and the
    // row is 143 dp tall in total.
    Row(
        modifier = modifier
            .clickable {
                // A row tap passes only the issue's id, while the action buttons pass the whole
                // Issue.
                onClickMagazine(issue.id)
            }
            .background(
                color = ColorListItemBackground,
            )
            .padding(12.dp)
            .height(119.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // fillMaxHeight makes the thumbnail fill the row's 119 dp content height.
        IssueThumbnail(
            issue = issue,
            modifier = Modifier.fillMaxHeight(),
        )
        // SpaceBetween pushes the action buttons to the bottom of the row, below the title block.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 12.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start,
        ) {
            // weight(1f) gives the title block whatever height the buttons leave over. SpaceEvenly
            // spreads the title and the optional point label within that space.
            Column(
                modifier = Modifier
                    .weight(1f),
                verticalArrangement = Arrangement.SpaceEvenly,
                horizontalAlignment = Alignment.Start,
            ) {
                // Long names are cut to two lines with an ellipsis, so the row height stays fixed.
                Text(
                    text = issue.name,
                    color = ColorTextPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
                // The point row is left out entirely when hasPointLabel is false, so the title
                // takes the block alone.
                if (issue.hasPointLabel) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // contentDescription is null because the icon is decorative next to the
                        // label text.
                        Image(
                            painter = painterResource(id = R.drawable.img_point),
                            contentDescription = null,
                            modifier = Modifier
                                .size(14.dp),
                        )
                        Text(
                            text = issue.pointLabel,
                            color = ColorAccent,
                            fontSize = 13.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            modifier = Modifier.padding(start = 4.dp),
                        )
                    }
                }
            }
            // The buttons get the whole issue and the three purchase and read callbacks unchanged
            // from the screen.
            IssueActionButtons(
                issue = issue,
                onClickRead = onClickRead,
                onClickTrialRead = onClickTrialRead,
                onClickPurchase = onClickPurchase,
            )
        }
    }
}
