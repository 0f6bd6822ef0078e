/*
 * Shows the detail screen for one magazine issue, driven by the view model's UI state. The public
 * composable collects that state, forwards lifecycle start and resume events and swipe-to-refresh
 * to the model, and tints the status bar from the issue's colours. It then hands plain values and
 * callbacks to a private overload. That overload chooses an error body or the scrollable content,
 * and lays a full-screen loading indicator over either one. The content is a lazy list with a main
 * section, up to three optional comic sections and a footer.
 */
package jp.co.obnoto.mangapark.ui.magazine.issue.detail.compose

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.ExperimentalMaterialApi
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.google.accompanist.systemuicontroller.rememberSystemUiController

import component.AppTopBar
import component.AppTopBarDefaults
import component.ErrorContentBody
import component.LoadingIndicator

import entity.MagazineIssueDetail

import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.model.Issue
import jp.co.obnoto.mangapark.ui.magazine.issue.detail.MagazineIssueDetailViewModel

import section.MagazineSectionType

import theme.AppTheme
import theme.MagazineDefaultColor

import ui.u_2

import uistate.MagazineIssueDetailUiState

import vi.s_2

/**
 * Stateful entry point. It reads state and lifecycle from the surrounding composition, and every
 * user action becomes a call on the model, so the private overload below never touches the view
 * model directly. Unless a caller passes a model, `viewModel()` scopes it to the nearest
 * ViewModelStoreOwner.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun MagazineIssueDetailScreen(
    model: MagazineIssueDetailViewModel = viewModel(),
    finishActivity: () -> Unit
) {
    // 状態
    val uiState = model.uiState.collectAsStateWithLifecycle()
    // The `remember` is keyed on the whole loading state, so the derived value is rebuilt whenever
    // that object changes. It exposes only `isRefreshing`, which drives the pull indicator; the
    // separate `isLoading` flag is handled at the end of the private overload.
    val isLoading = remember(uiState.value.loadingState) { derivedStateOf { uiState.value.loadingState.isRefreshing } }
    // `refreshing` comes from the model rather than the gesture, so after a swipe the indicator
    // stays visible until the model reports that refreshing has finished.
    val pullState = rememberPullRefreshState(
        refreshing = isLoading.value,
        onRefresh = { model.onSwipeRefresh() }
    )
    // 画面表示更新通知
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner disposes the old observer and registers a fresh
    // one. While the effect is active, each start and each resume reaches the model. A screen that
    // becomes visible therefore calls `onStart` and then `onResume`.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> model.onStart()
                Lifecycle.Event.ON_RESUME -> model.onResume()
                else -> {}
            }
        }
        // Adding an observer to a lifecycle that is already started replays the events it missed.
        // Registering during composition still delivers ON_START and ON_RESUME to the model.
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose stops a closed screen, or a replaced owner, from
        // sending further calls to the model.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
    // ステータスバーのカラー変更
    val systemUiController = rememberSystemUiController()
    val baseColor = colorResource(R.color.colorWhite)
    // Before content loads, or when it carries no colour, the default magazine colour is used, so
    // the status bar always gets a defined colour.
    val currentColor = uiState.value.content?.color?.mainColor ?: MagazineDefaultColor.toArgb()
    // The white resource is drawn over the magazine colour. Each channel becomes alpha·white +
    // (1−alpha)·magazine, so the result depends on the resource's alpha. For example, with alpha
    // 0.5 over pure red (255,0,0) the result is (255,128,128).
    val mixColor = baseColor.compositeOver(Color(currentColor))
    // SideEffect runs after every successful recomposition, so the status bar follows the latest
    // content colour without extra state.
    SideEffect {
        systemUiController.setStatusBarColor(color = mixColor)
    }
    // レイアウト
    MagazineIssueDetailScreen(
        uiState = uiState.value,
        isLoading = isLoading.value,
        pullState = pullState,
        onFinishClicked = { finishActivity() },
        onRetryButtonClicked = { model.onClickRetry() },
        onAuthorButtonClicked = { userId, userName -> model.onAuthorButtonClicked(userId, userName) },
        onTrialReadButtonClicked = { model.onTrialReadButtonClicked(it) },
        onReadButtonClicked = { model.onReadButtonClicked(it) },
        onPurchaseButtonClicked = { model.onPurchaseButtonClicked() },
        onSubscriptionBannerClicked = { model.onSubscriptionBannerClicked() },
        onIssueClicked = { model.onIssueClicked(it) },
        onComicClicked = { model.onComicClicked(it) },
        onIssueListShowMoreClicked = { model.onIssueListShowMoreClicked(it) },
        onComponentComicListShowMoreClicked = { model.onComponentComicListShowMoreClicked(it) }
    )
}

/**
 * Stateless overload, so it can be previewed or tested with plain values. An error takes
 * precedence over content. When both are null, the content slot stays empty and only the top bar,
 * and possibly the loading overlay, is shown.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
private fun MagazineIssueDetailScreen(
    uiState: MagazineIssueDetailUiState,
    isLoading: Boolean,
    pullState: PullRefreshState,
    onFinishClicked: () -> Unit,
    onRetryButtonClicked: () -> Unit,
    onAuthorButtonClicked: (userId: Int, userName: String) -> Unit,
    onTrialReadButtonClicked: (issue: Issue) -> Unit,
    onReadButtonClicked: (issue: Issue) -> Unit,
    onPurchaseButtonClicked: () -> Unit,
    onSubscriptionBannerClicked: () -> Unit,
    onIssueClicked: (issueId: Int) -> Unit,
    onComicClicked: (comicId: Int) -> Unit,
    onIssueListShowMoreClicked: (magazineId: Int) -> Unit,
    onComponentComicListShowMoreClicked: (magazineId: Int) -> Unit,
) {
    // The same scroll behaviour is given to the top bar and to the content's nested scroll, so
    // scrolling the list can collapse or reveal the bar.
    val scrollBehavior = AppTopBarDefaults.scrollBehavior()
    // Falls back to the theme's primary colour while no content exists. The top bar's text colour
    // uses the same fallback.
    val baseColor = Color(uiState.content?.color?.backgroundColor ?: AppTheme.colors.primary.toArgb())
    Scaffold(
        modifier = Modifier.fillMaxWidth(),
        backgroundColor = baseColor,
        topBar = {
            AppTopBar(
                title = uiState.content?.issue?.title ?: "",
                onBackClicked = onFinishClicked,
                textColor = Color(uiState.content?.color?.mainColor ?: AppTheme.colors.primary.toArgb()),
                scrollBehavior = scrollBehavior
            )
        },
        content = { paddingValues ->
            when {
                // エラー内容を表示する
                uiState.error != null -> {
                    // Retry is the only action offered in the error state. Pull-to-refresh is not
                    // attached here, because the pull modifier exists only in the content branch.
                    ErrorContentBody(
                        errorData = uiState.error,
                        onRetryButtonClicked = onRetryButtonClicked
                    )
                }
                uiState.content != null -> {
                    // Both the pull gesture and the top bar's scroll behaviour receive nested
                    // scroll events from the list inside. The padding from the Scaffold keeps the
                    // list below the top bar.
                    Box(
                        modifier = Modifier
                            .pullRefresh(pullState)
                            .nestedScroll(scrollBehavior.nestedScrollConnection)
                            .padding(paddingValues = paddingValues)
                    ) {
                        // Content is declared first and the indicator last, so the indicator is
                        // drawn above the list.
                        Content(
                            magazine = uiState.content!!,
                            onAuthorButtonClicked = onAuthorButtonClicked,
                            onTrialReadButtonClicked = onTrialReadButtonClicked,
                            onReadButtonClicked = onReadButtonClicked,
                            onPurchaseButtonClicked = onPurchaseButtonClicked,
                            onSubscriptionBannerClicked = onSubscriptionBannerClicked,
                            onIssueClicked = onIssueClicked,
                            onComicClicked = onComicClicked,
                            onIssueListShowMoreClicked = onIssueListShowMoreClicked,
                            onComponentComicListShowMoreClicked = onComponentComicListShowMoreClicked
                        )
                        // Unlike the Scaffold background, the indicator's colour reads `mainColor`
                        // with no fallback, because this branch only runs when content exists.
                        PullRefreshIndicator(
                            refreshing = isLoading,
                            state = pullState,
                            modifier = Modifier.align(Alignment.TopCenter),
                            contentColor = Color(uiState.content!!.color.mainColor)
                        )
                    }
                }
            }
        })
    // ローディング
    if (uiState.loadingState.isLoading) {
        // Placed after the Scaffold, so it draws on top of the whole screen, including the error
        // body, whenever `isLoading` is set. This is independent of the pull indicator's
        // `isRefreshing`.
        LoadingIndicator()
    }
}

/**
 * Builds the list in a fixed order: the main section, then same-title chapters, component titles
 * and recommendations, then the footer.
 */
@Composable
private fun Content(
    magazine: MagazineIssueDetail,
    onAuthorButtonClicked: (userId: Int, userName: String) -> Unit,
    onTrialReadButtonClicked: (issue: Issue) -> Unit,
    onReadButtonClicked: (issue: Issue) -> Unit,
    onPurchaseButtonClicked: () -> Unit,
    onSubscriptionBannerClicked: () -> Unit,
    onIssueClicked: (issueId: Int) -> Unit,
    onComicClicked: (comicId: Int) -> Unit,
    onIssueListShowMoreClicked: (magazineId: Int) -> Unit,
    onComponentComicListShowMoreClicked: (magazineId: Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // All three lists go through the same two calls, and each section below is emitted only when
    // its converted list is non-empty.
    val sameTitleChapters = s_2.e0(u_2.c(magazine.sameTitleChapters))
    val componentTitles = s_2.e0(u_2.c(magazine.componentTitles))
    val recommends = s_2.e0(u_2.c(magazine.recommends))
    // This shared 90%-alpha version of the main colour is used by all three sections. The main
    // section uses the opaque colour instead.
    val baseColor = Color(magazine.color.mainColor).copy(alpha = 0.9f)
    LazyColumn(modifier = modifier) {
        // メイン情報
        item {
            MainSection(
                magazine = magazine,
                onAuthorButtonClicked = onAuthorButtonClicked,
                onTrialReadButtonClicked = onTrialReadButtonClicked,
                onReadButtonClicked = onReadButtonClicked,
                onPurchaseButtonClicked = onPurchaseButtonClicked,
                onSubscriptionBannerClicked = onSubscriptionBannerClicked
            )
        }

        if (sameTitleChapters.isNotEmpty()) {
            // 同一作品の話
            item {
                // Item taps here report issue ids through `onIssueClicked` and pass the list as
                // `magazineList`. "More" opens the issue list for this issue's magazine id.
                ComicListSection(
                    sectionTitle = MagazineSectionType.SAME_TITLE_CHAPTERS.title(),
                    sectionIconResId = R.drawable.ic_magazine_title,
                    sectionBaseColor = baseColor,
                    onItemClick = onIssueClicked,
                    sectionModifier = Modifier.padding(bottom = 10.dp),
                    magazineList = sameTitleChapters,
                    onMoreClick = { onIssueListShowMoreClicked(magazine.magazineId) },
                    shouldDisplayNextIssuePanel = true
                )
            }
        }
        if (componentTitles.isNotEmpty()) {
            // この号に含まれる作品
            item {
                // Items here are comics, so taps go to `onComicClicked`. "More" reports the same
                // magazine id to the component-comic list handler.
                ComicListSection(
                    sectionTitle = MagazineSectionType.COMPONENT_TITLES.title(),
                    sectionIconResId = R.drawable.ic_magazine_title,
                    sectionBaseColor = baseColor,
                    onItemClick = onComicClicked,
                    sectionModifier = Modifier.padding(bottom = 10.dp),
                    comicList = componentTitles,
                    onMoreClick = { onComponentComicListShowMoreClicked(magazine.magazineId) },
                    shouldDisplayNextIssuePanel = true
                )
            }
        }
        if (recommends.isNotEmpty()) {
            // レコメンド作品を表示する
            item {
                // Recommendations pass no more-click handler, no bottom padding and no
                // next-issue-panel flag, so they get ComicListSection's defaults.
                ComicListSection(
                    sectionTitle = MagazineSectionType.RECOMMEND.title(),
                    sectionIconResId = R.drawable.ic_magazine_recommend,
                    sectionBaseColor = baseColor,
                    onItemClick = onComicClicked,
                    comicList = recommends
                )
            }
        }
        // リストの末尾
        item {
            // The footer is emitted unconditionally, so the list always ends with it, even when
            // all three optional sections are empty.
            ListFooter()
        }
    }
}

/**
 * Stacks issue info, the header, the description and the subscription banner. Colours come from
 * the issue's colour set: `mainColor` for accents and `textColor` for text and lines.
 */
@Composable
private fun MainSection(
    magazine: MagazineIssueDetail,
    onAuthorButtonClicked: (userId: Int, userName: String) -> Unit,
    onTrialReadButtonClicked: (issue: Issue) -> Unit,
    onReadButtonClicked: (issue: Issue) -> Unit,
    onPurchaseButtonClicked: () -> Unit,
    onSubscriptionBannerClicked: () -> Unit,
    modifier: Modifier = Modifier
) {
    // A bottom padding of 16dp, larger than the 10dp on the other sides, separates this block from
    // the first optional section.
    Column(
        modifier = modifier.padding(
            start = 10.dp,
            top = 10.dp,
            end = 10.dp,
            bottom = 16.dp
        ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // タイトル、作者
        IssueInfo(
            magazine = magazine.issue,
            magazineTitle = magazine.magazineTitle,
            sectionBaseColor = Color(magazine.color.mainColor),
            sectionLineColor = Color(magazine.color.textColor),
            onAuthorButtonClicked = { onAuthorButtonClicked(magazine.magazineId, magazine.magazineTitle) },
            onTrialReadButtonClicked = onTrialReadButtonClicked,
            sectionModifier = Modifier.padding(bottom = 10.dp)
        )
        // 画像、ヘッダー
        IssueHeader(
            magazine = magazine.issue,
            sectionBaseColor = Color(magazine.color.mainColor),
            onReadButtonClicked = onReadButtonClicked,
            onPurchaseButtonClicked = onPurchaseButtonClicked,
            sectionModifier = Modifier.padding(bottom = 10.dp)
        )
        // 雑誌の説明文
        Text(
            text = magazine.description,
            modifier = Modifier.padding(bottom = 16.dp),
            color = Color(magazine.color.textColor),
            fontSize = 14.sp,
            lineHeight = 1.429.em
        )
        // `clickable` comes before `fillMaxWidth`, and FillWidth keeps the aspect ratio. The whole
        // full-width banner is therefore the tap target for `onSubscriptionBannerClicked`.
        Image(
            painter = painterResource(id = R.drawable.bg_make_casual_plan_banner),
            contentDescription = null,
            modifier = Modifier
                .clickable(onClick = onSubscriptionBannerClicked)
                .fillMaxWidth(),
            contentScale = ContentScale.FillWidth
        )
    }
}
