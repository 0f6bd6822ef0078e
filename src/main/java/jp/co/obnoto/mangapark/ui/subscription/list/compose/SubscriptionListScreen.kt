/*
 * Renders the subscription store screen in Compose from the view model's
 * SubscriptionListViewState. The public SubscriptionListScreen collects that state, connects
 * pull-to-refresh and lifecycle events to the view model, and shows a confirmation dialog whenever
 * the state carries one. It then passes the state and view-model callbacks to a private, stateless
 * overload. That overload shows either an error view or the subscription list, and adds a loading
 * indicator on top. The list is a lazy column: header image, notice, subscription items, cancel
 * and restore buttons, then the legal links.
 */
package jp.co.obnoto.mangapark.ui.subscription.list.compose

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TextButton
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import component.AppAlertDialog
import component.AppTopBar
import component.ErrorContent
import component.ItemDivider
import component.LoadingIndicator
import component.TopBarDefaults
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.ui.subscription.list.SubscriptionListViewModel
import model.SubscriptionList
import theme.AppColors
import theme.AppTheme
import viewstate.SubscriptionListViewState

@OptIn(ExperimentalMaterialApi::class)
@Composable
fun SubscriptionListScreen(
    viewModel: SubscriptionListViewModel = viewModel(),
    finishActivity: () -> Unit
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so state
    // emitted while in the background is picked up on return.
    val viewState by viewModel.viewState.collectAsStateWithLifecycle()
    // Keyed on loadingState so the derived state is rebuilt when that object changes; readers of
    // isRefreshing then recompose only when the boolean itself flips.
    val isRefreshing by remember(viewState.loadingState) {
        derivedStateOf { viewState.loadingState.isRefreshing }
    }
    // The indicator's spinner follows isRefreshing, and a completed pull calls onSwipeRefresh; the
    // view model must clear isRefreshing in loadingState or the spinner stays visible.
    val pullRefreshState = rememberPullRefreshState(
        refreshing = isRefreshing,
        onRefresh = viewModel::onSwipeRefresh
    )

    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on lifecycleOwner: if the owner changes, onDispose detaches the observer from the old
    // lifecycle before a new one is attached to the new lifecycle.
    DisposableEffect(lifecycleOwner) {
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            when (event) {
                // Adding an observer replays events up to the current state, so updateTrial also
                // runs once right after the observer is attached, not only on later resumes.
                Lifecycle.Event.ON_RESUME -> {
                    viewModel.updateTrial()
                }
                // The observer is still attached when ON_DESTROY arrives, so the info message is
                // cleared as the owner is destroyed.
                Lifecycle.Event.ON_DESTROY -> {
                    viewModel.clearInfoMessage()
                }
                else -> {} // Nothing to do
            }
        }

        lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
        // Without removal the observer would keep calling into the view model after the screen
        // leaves composition.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
        }
    }

    // Dialog
    viewState.dialog?.let { dialog ->
        AppAlertDialog(
            onDismissRequest = dialog.onDismiss,
            confirmButton = {
                TextButton(
                    onClick = dialog.onConfirm
                ) {
                    // OK runs dialog.onConfirm, while both Cancel and an outside dismissal run
                    // dialog.onDismiss, so the view model must clear dialog in both paths to hide
                    // it.
                    Text(stringResource(R.string.common_ok))
                }
            },
            dismissButton = {
                TextButton(
                    onClick = dialog.onDismiss
                ) {
                    Text(stringResource(R.string.common_cancel))
                }
            },
            title = {
                Text(stringResource(R.string.subscription_dialog_title))
            },
            text = {
                Text(stringResource(R.string.subscription_dialog_message))
            }
        )
    }

    // The back action is wrapped in a lambda so the stateless overload only sees a plain callback;
    // every other click goes straight to a view-model method reference.
    SubscriptionListScreen(
        viewState = viewState,
        isRefreshing = isRefreshing,
        pullRefreshState = pullRefreshState,
        onClickBack = { finishActivity() },
        onClickRetry = viewModel::onClickRetry,
        onClickTrialRead = viewModel::onClickTrialRead,
        onClickRead = viewModel::onClickRead,
        onClickPurchase = viewModel::onClickPurchase,
        onClickHowToSubscription = viewModel::onClickHowToSubscription,
        onClickCancelSubscription = viewModel::onClickCancelSubscription,
        onClickRestore = viewModel::onClickRestore,
        onClickTerm = viewModel::onClickTerm,
        onClickPrivacyPolicy = viewModel::onClickPrivacyPolicy
    )
}

@OptIn(ExperimentalMaterialApi::class)
@Composable
private fun SubscriptionListScreen(
    viewState: SubscriptionListViewState,
    isRefreshing: Boolean,
    pullRefreshState: PullRefreshState,
    onClickBack: () -> Unit,
    onClickRetry: () -> Unit,
    onClickTrialRead: (id: Int) -> Unit,
    onClickRead: (id: Int) -> Unit,
    onClickPurchase: (id: String) -> Unit,
    onClickHowToSubscription: (url: String) -> Unit,
    onClickCancelSubscription: () -> Unit,
    onClickRestore: () -> Unit,
    onClickTerm: () -> Unit,
    onClickPrivacyPolicy: () -> Unit
) {
    // The same scrollBehavior goes to AppTopBar and, through nestedScroll, to the list Box, so
    // scrolling the list feeds the top bar's behavior.
    val scrollBehavior = TopBarDefaults.scrollBehavior()
    Scaffold(
        modifier = Modifier.fillMaxWidth(),
        backgroundColor = MaterialTheme.colors.background,
        topBar = {
            AppTopBar(
                stringResource(id = R.string.title_store),
                onClickBack,
                scrollBehavior = scrollBehavior
            )
        }
    ) { contentPadding ->
        when {
            // The error branch is checked first, so an error hides the list even when
            // subscriptionList is also set; if both are null the body stays empty.
            viewState.error != null -> {
                ErrorContent(
                    errorData = viewState.error,
                    onClickRetry = onClickRetry
                )
            }

            viewState.subscriptionList != null -> {
                // pullRefresh is attached only in the list branch, so the error view offers no
                // swipe refresh, only its retry button. contentPadding is applied after the
                // gesture modifiers, so the list sits below the top bar.
                Box(
                    modifier = Modifier
                        .pullRefresh(pullRefreshState)
                        .nestedScroll(scrollBehavior.nestedScrollConnection)
                        .padding(contentPadding),
                    contentAlignment = Alignment.TopStart
                ) {
                    Content(
                        state = viewState.subscriptionList,
                        onClickTrialRead = onClickTrialRead,
                        onClickRead = onClickRead,
                        onClickPurchase = onClickPurchase,
                        onClickHowToSubscription = onClickHowToSubscription,
                        onClickCancelSubscription = onClickCancelSubscription,
                        onClickRestore = onClickRestore,
                        onClickTerm = onClickTerm,
                        onClickPrivacyPolicy = onClickPrivacyPolicy
                    )
                    // Declared after Content in the Box, so the indicator is drawn above the list,
                    // centered at the top.
                    PullRefreshIndicator(
                        contentColor = AppTheme.colors.refreshIndicator,
                        refreshing = isRefreshing,
                        state = pullRefreshState,
                        modifier = Modifier.align(Alignment.TopCenter)
                    )
                }
            }
        }
    }

    // Composed after the Scaffold and outside the error/list choice, so a full load shows this
    // indicator in either branch; refreshes use the pull indicator instead.
    if (viewState.loadingState.isLoading) {
        LoadingIndicator()
    }
}

@Composable
private fun Content(
    state: SubscriptionList,
    onClickTrialRead: (id: Int) -> Unit,
    onClickRead: (id: Int) -> Unit,
    onClickPurchase: (id: String) -> Unit,
    onClickHowToSubscription: (url: String) -> Unit,
    onClickCancelSubscription: () -> Unit,
    onClickRestore: () -> Unit,
    onClickTerm: () -> Unit,
    onClickPrivacyPolicy: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Rows appear in this fixed order: header image, notice, one row per subscription item, the
    // cancel/restore buttons, then the legal links.
    LazyColumn(
        modifier = modifier.fillMaxWidth()
    ) {
        item {
            // The header is decorative (null contentDescription); tapping it passes
            // state.info.howTo to onClickHowToSubscription, which receives it as a URL.
            Image(
                painter = painterResource(id = R.drawable.bg_subscription_info),
                contentDescription = null,
                contentScale = ContentScale.FillWidth,
                modifier = Modifier
                    .padding(bottom = 10.dp)
                    .clickable { onClickHowToSubscription(state.info.howTo) }
                    .fillMaxWidth()
            )
        }

        item {
            MelodyNotice()
        }

        // One row per entry of state.items; an empty list leaves the header, the notice and the
        // buttons in place.
        items(state.items) { item ->
            ShowSubscriptionItemContent(
                item = item,
                onClickTrialRead = onClickTrialRead,
                onClickRead = onClickRead,
                onClickPurchase = onClickPurchase
            )
            // The divider is inside the item block, so every item, including the last, is followed
            // by one.
            ItemDivider()
        }

        item {
            // Cancel Subscription & Restore Subscription
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Both buttons use weight 1f, so they split the row width equally after the 12dp
                // padding and 8dp gap.
                SubscriptionButton(
                    text = stringResource(id = R.string.store_unsubscribe_btn),
                    onClick = onClickCancelSubscription,
                    modifier = Modifier.weight(weight = 1f)
                )

                SubscriptionButton(
                    text = stringResource(id = R.string.store_restore_btn),
                    onClick = onClickRestore,
                    modifier = Modifier.weight(weight = 1f)
                )
            }
        }

        item {
            // The 56dp bottom padding leaves space after the last links at the end of the list;
            // Center keeps the two links side by side in the middle.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 56.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                // Terms Of Use
                UnderlineLink(
                    text = stringResource(id = R.string.settings_menu_terms_of_use),
                    onClick = onClickTerm
                )

                // Privacy Policy
                UnderlineLink(
                    text = stringResource(id = R.string.settings_menu_private_policy),
                    onClick = onClickPrivacyPolicy
                )
            }
        }
    }
}

@Composable
private fun UnderlineLink(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // clickable comes before height and padding, so the whole 40dp-high box, including its 4dp
    // side padding, responds to taps, not just the text.
    Box(
        modifier = modifier
            .clickable { onClick() }
            .height(40.dp)
            .padding(horizontal = 4.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = AppColors.secondary(),
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            textDecoration = TextDecoration.Underline
        )
    }
}

@Composable
private fun SubscriptionButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Border and content color both use AppColors.subscriptionButton over a transparent
    // background, so the button reads as an outline in that single color.
    OutlinedButton(
        modifier = modifier.height(40.dp),
        border = BorderStroke(width = 1.dp, color = AppColors.subscriptionButton()),
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            backgroundColor = Color.Transparent,
            contentColor = AppColors.subscriptionButton()
        ),
        onClick = onClick,
    ) {
        Text(
            text = text,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
private fun MelodyNotice(modifier: Modifier = Modifier) {
    // background comes before padding, so the colored area includes the 10dp/14dp padding around
    // the two texts.
    Column(
        modifier = modifier
            .background(AppColors.backgroundSubscriptionPage())
            .padding(start = 10.dp, end = 10.dp, top = 10.dp, bottom = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The bold 14sp heading is separated by 6dp from the smaller 10sp description below it.
        Text(
            text = stringResource(id = R.string.melody_notice),
            color = AppColors.primary(),
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(bottom = 6.dp)
        )

        Text(
            text = stringResource(id = R.string.subscription_melody_description),
            color = AppColors.secondary(),
            fontSize = 10.sp,
            textAlign = TextAlign.Center
        )
    }
}
