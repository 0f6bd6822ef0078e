/*
 * Shows the chapters of one title as a grid, driven by the view model's UI state flow. The entry
 * composable collects that state with lifecycle awareness and forwards pull-to-refresh, lifecycle
 * events and clicks to the view model. It also scrolls the grid back to the top when the state
 * asks for it. ScreenContent then picks an error view, an empty message or the grid, under a
 * header with the title and a count-and-sort bar. LazyGridContent lays the chapters out three to a
 * row and picks a purchased or not-purchased cell for each one.
 */
package jp.co.obnoto.mangapark.ui.purchasedList.compose

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material.AppBarDefaults
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.PullRefreshState
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.model.Chapter
import jp.co.obnoto.mangapark.model.TitleGenre
import jp.co.obnoto.mangapark.ui.purchasedList.PurchasedVolumeAndIssueListViewModel
import uistate.PurchasedUiState
import purchase.PurchasedChapterList
import component.ScreenTheme
import component.AppBarTitle
import theme.AppTheme
import theme.AppColors
import component.ErrorScreen
import component.LoadingIndicator

/**
 * Wires the view model to the stateless ScreenContent. The back button goes to finishActivity, and
 * every other user action is passed to the view model by method reference.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun PurchasedVolumeAndIssueListScreen(
    model: PurchasedVolumeAndIssueListViewModel = viewModel(),
    finishActivity: () -> Unit
) {
    // 状態の取得
    val uiState by model.uiState.collectAsStateWithLifecycle()
    // The remember key is the screenState instance, so the derived flag is rebuilt only when a new
    // screenState arrives, not on every uiState change.
    val isRefreshing by remember(uiState.screenState) { derivedStateOf { uiState.screenState.isRefreshing } }
    // A swipe calls onSwipeRefresh, and the indicator keeps spinning until the view model sets
    // isRefreshing back to false.
    val pullRefreshState = rememberPullRefreshState(
        refreshing = isRefreshing,
        onRefresh = model::onSwipeRefresh
    )

    // ライフサイクル監視
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner. If the owner changes, the old observer is removed before a new
    // one is added, and onDispose stops the view model being called after the screen leaves
    // composition.
    DisposableEffect(lifecycleOwner) {
        // When this observer is added to a lifecycle that is already resumed, it is brought up to
        // the current state. That means onStartScreen and then onResumeScreen run right away, in
        // that order.
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) model.onStartScreen()
            if (event == Lifecycle.Event.ON_RESUME) model.onResumeScreen()
        }
        lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
        onDispose { lifecycleOwner.lifecycle.removeObserver(lifecycleObserver) }
    }

    // スクロール状態の取得
    val listState = rememberLazyGridState()

    // リストのスクロール
    val list = uiState.purchasedList?.chapters
    // Both the chapter list and the flag are effect keys, so a new list, for example after a sort,
    // triggers the check again even when the flag stays true.
    val scrollToTop = uiState.scrollToTop
    LaunchedEffect(list, scrollToTop) {
        // Only an explicit true scrolls; false or null leaves the position alone. If a key changes
        // mid-animation, the running effect is cancelled and restarted.
        if (uiState.scrollToTop == true) {
            listState.animateScrollToItem(0)
        }
    }

    // コンテンツの描画
    ScreenContent(
        uiState = uiState,
        isRefreshing = isRefreshing,
        pullRefreshState = pullRefreshState,
        listState = listState,
        onClickRetry = model::onClickRetry,
        onClickPurchase = model::onClickPurchase,
        onClickFreeRead = model::onClickFreeRead,
        onClickPurchasedCell = model::onClickPurchasedCell,
        onClickNotPurchasedCell = model::onClickNotPurchasedCell,
        onClickSortByAsc = model::onClickSortByFirst,
        onClickSortByDesc = model::onClickSortByLast,
        finishActivity = finishActivity
    )
}

/**
 * Holds no state of its own except the scroll connection state. Everything else comes in as
 * parameters, so the whole screen is redrawn from uiState alone.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
private fun ScreenContent(
    uiState: PurchasedUiState,
    isRefreshing: Boolean,
    pullRefreshState: PullRefreshState,
    listState: LazyGridState,
    onClickRetry: () -> Unit,
    onClickPurchase: (Chapter) -> Unit,
    onClickFreeRead: (Int) -> Unit,
    onClickPurchasedCell: (Int, TitleGenre) -> Unit,
    onClickNotPurchasedCell: (Int) -> Unit,
    onClickSortByAsc: () -> Unit,
    onClickSortByDesc: () -> Unit,
    finishActivity: () -> Unit
) {
    // スクロールコネクション状態の取得
    val screenTheme = ScreenTheme
    // The same state object is given to AppBarTitle and to the grid's nestedScroll, which links
    // the app bar to scrolling in the grid.
    val scrollConnectionState = screenTheme.scrollConnectionState()

    // スキャフォールド
    Scaffold(
        modifier = Modifier.fillMaxWidth(),
        // トップバーの設定
        topBar = {
            Box(contentAlignment = Alignment.TopStart) {
                // The title bar has zIndex 1 and the sort bar has zIndex 0, so the title bar and
                // its elevation are drawn over the sort bar below it.
                Column {
                    AppBarTitle(
                        title = uiState.title,
                        onClickBackButton = finishActivity,
                        modifier = Modifier.zIndex(1f),
                        elevation = AppBarDefaults.TopAppBarElevation,
                        scrollConnectionState = scrollConnectionState
                    )
                    // The bar appears only when the list is non-null and non-empty, so the
                    // non-null assertion and first() below cannot fail. For example, 12 COMIC
                    // chapters give the book-count string formatted with 12.
                    if (uiState.purchasedList?.chapters.isNullOrEmpty().not()) {
                        PurchaseBottomBar(
                            countText = getCountText(
                                uiState.purchasedList!!.chapters.first().titleGenre,
                                uiState.purchasedList.chapters.size,
                                LocalContext.current
                            ),
                            isPurchasable = uiState.purchasedList.isPurchasable,
                            onClickSortByAsc = onClickSortByAsc,
                            onClickSortByDesc = onClickSortByDesc,
                            modifier = Modifier.zIndex(0f)
                        )
                    }
                }
            }
        },
        // 背景色を設定
        backgroundColor = AppTheme.colors().background
    ) { paddingValues ->
        // UI状態に応じてコンテンツを切り替え
        when {
            // Error is checked first, so it wins even when a list is also present, and the retry
            // button calls back to the view model.
            uiState.error != null -> {
                ErrorScreen(
                    errorResId = uiState.error,
                    onClickRetry = onClickRetry
                )
            }
            // When neither an error nor a list is set, as before the first load finishes, the
            // branch below draws nothing in the body.
            uiState.purchasedList != null -> {
                // A loaded but empty list shows a centered message instead of the grid, with no
                // pull-to-refresh on this view.
                if (uiState.purchasedList.chapters.isEmpty()) {
                    // 一覧が空の場合はその旨を表示
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(paddingValues),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            modifier = Modifier.padding(horizontal = 16.dp),
                            text = stringResource(id = R.string.purchased_volume_and_issue_empty),
                            color = AppColors.emptyText,
                            fontWeight = FontWeight.Bold
                        )
                    }
                } else {
                    // Only the non-empty grid gets pullRefresh and nestedScroll, so the empty and
                    // error views can't be pulled to refresh and don't drive the app bar.
                    Box(
                        modifier = Modifier
                            .pullRefresh(
                                state = pullRefreshState
                            )
                            .nestedScroll(
                                connection = scrollConnectionState.connection
                            )
                            .padding(paddingValues),
                        contentAlignment = Alignment.TopStart
                    ) {
                        LazyGridContent(
                            purchasedList = uiState.purchasedList,
                            state = listState,
                            onClickPurchase = onClickPurchase,
                            onClickFreeRead = onClickFreeRead,
                            onClickPurchasedCell = onClickPurchasedCell,
                            onClickNotPurchasedCell = onClickNotPurchasedCell
                        )
                        // Placed after the grid in the same Box, so it draws on top of the cells
                        // at the top center.
                        PullRefreshIndicator(
                            modifier = Modifier.align(Alignment.TopCenter),
                            refreshing = isRefreshing,
                            state = pullRefreshState,
                            contentColor = AppColors.pullRefresh
                        )
                    }
                }
            }
            else -> Unit
        }
    }
    // Emitted as a sibling after the Scaffold, outside the error/list branch, so it appears
    // whenever showMessage is true, whatever the body is showing.
    if (uiState.screenState.showMessage) {
        LoadingIndicator()
    }
}

/**
 * Three fixed columns with 10dp side padding, 16dp between rows and 5dp between columns. The grid
 * state comes from the caller so the scroll-to-top effect can drive it.
 */
@Composable
private fun LazyGridContent(
    purchasedList: PurchasedChapterList,
    state: LazyGridState,
    onClickPurchase: (Chapter) -> Unit,
    onClickFreeRead: (Int) -> Unit,
    onClickPurchasedCell: (Int, TitleGenre) -> Unit,
    onClickNotPurchasedCell: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // 一覧を表示
    val list = purchasedList.chapters
    LazyVerticalGrid(
        modifier = modifier.fillMaxWidth(),
        state = state,
        columns = GridCells.Fixed(3),
        contentPadding = PaddingValues(horizontal = 10.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        // Items are created by count with no keys, so cells are matched by position. After a sort,
        // the cell at index 0 shows whichever chapter is now first.
        items(list.size) { index ->
            val item = list[index]
            // isPurchased alone picks the cell type. Purchased cells report only a tap with an Int
            // and the genre, while not-purchased cells get purchase, free-read and tap callbacks.
            if (item.isPurchased) {
                PurchasedChapterCell(
                    chapter = item,
                    onClick = onClickPurchasedCell
                )
            } else {
                NotPurchasedChapterCell(
                    chapter = item,
                    onClickPurchase = onClickPurchase,
                    onClickFreeRead = onClickFreeRead,
                    onClick = onClickNotPurchasedCell
                )
            }
        }
    }
}

// 作品数のテキストを取得
private fun getCountText(titleGenre: TitleGenre, totalNumber: Int, context: Context): String {
    // COMIC uses the book-count string and MAGAZINE uses the issue-count string, each formatted
    // with the total; for example, MAGAZINE with 5 fills in 5. Any other genre returns an empty
    // string, so the bar shows no count text.
    return when (titleGenre) {
        TitleGenre.COMIC -> context.getString(R.string.purchased_book_count, totalNumber)
        TitleGenre.MAGAZINE -> context.getString(R.string.purchased_issue_count, totalNumber)
        else -> ""
    }
}
