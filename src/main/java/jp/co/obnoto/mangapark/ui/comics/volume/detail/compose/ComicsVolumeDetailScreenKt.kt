/*
 * Renders the volume detail screen from the view model's UI state. The public overload collects
 * that state with lifecycle awareness and derives the refreshing flag. It also tints the status
 * bar and registers an observer that forwards lifecycle start and resume to the model. It then
 * passes plain state and callbacks to the private overload, which picks between an error view, the
 * pull-to-refresh content and an empty body, and overlays a loading dialog. Content builds one
 * lazy list from the main section and up to three related sections, each shown only when its list
 * is non-empty, and every color comes from the volume's theme color.
 */
package jp.co.obnoto.mangapark.ui.comics.volume.detail.compose

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.accompanist.systemuicontroller.rememberSystemUiController
import component.ErrorContent
import component.LoadingDialog
import component.TopBar
import component.TopBarDefaults
import entity.VolumeDetail
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.model.Volume
import jp.co.obnoto.mangapark.ui.comics.volume.detail.ComicsVolumeDetailViewModel
import section.SectionType
import state.ComicsVolumeDetailUiState
import theme.AppTheme
import theme.DefaultThemeColor
import ui.c
import vi.e0

/**
 * This public entry owns the view model wiring, so the private overload stays a stateless function
 * of state and callbacks. The experimental opt-in is needed for the pull-refresh APIs.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun ComicsVolumeDetailScreen(model: ComicsVolumeDetailViewModel = viewModel(), finishActivity: () -> Unit) {
    // By default, collection pauses while the lifecycle is below started, so a hidden screen does
    // not apply state updates.
    val uiState by model.uiState.collectAsStateWithLifecycle()

    // Keyed on loadingState, so the derived state is rebuilt whenever that object changes, while
    // readers recompose only when isRefreshing itself flips.
    val isRefreshing by remember(uiState.loadingState) {
        derivedStateOf {
            uiState.loadingState.isRefreshing
        }
    }

    // Swiping down calls onSwipeRefresh, and the indicator keeps spinning until the model reports
    // isRefreshing as false.
    val pullRefreshState = rememberPullRefreshState(
        refreshing = isRefreshing,
        onRefresh = model::onSwipeRefresh,
    )

    // Remembered, so the same controller is reused across recompositions.
    val systemUiController = rememberSystemUiController()

    // The status bar shows the overlay color laid over the title's theme color.
    val statusBarColor = colorResource(R.color.dark_text).compositeOver(
        Color(uiState.volumeDetail?.themeColor?.mainColor ?: DefaultThemeColor.toArgb()),
    )

    // Runs after every successful recomposition, so the status bar follows each new theme color.
    // Before detail loads it uses DefaultThemeColor, whereas the top bar falls back to the primary
    // color, so the two can differ until data arrives.
    SideEffect {
        systemUiController.setStatusBarColor(statusBarColor)
    }

    val lifeCycleOwner = LocalLifecycleOwner.current

    // Keyed on the owner: if the owner changes, the returned disposable removes the old observer
    // before a new one is added. With the standard lifecycle registry, a newly added observer
    // receives the events up to the current state, so onStart and onResume also run when the
    // screen first enters composition.
    DisposableEffect(lifeCycleOwner) {
        val observer = VolumeDetailLifecycleObserver(model)
        lifeCycleOwner.lifecycle.addObserver(observer)

        // Returned as the effect's result. Its dispose removes this same observer from this same
        // owner when the effect leaves composition or rekeys.
        LifecycleObserverDisposable(
            owner = lifeCycleOwner,
            observer = observer,
        )
    }

    // Back only finishes the activity and never goes through the model. Both the title-list
    // navigation and the same-title show-more action are bound to the same
    // onClickNavigateVolumeList handler.
    ComicsVolumeDetailScreen(
        uiState = uiState,
        isRefreshing = isRefreshing,
        pullRefreshState = pullRefreshState,
        onClickBack = {
            finishActivity()
        },
        onClickRetry = model::onClickRetry,
        onClickAuthor = model::onClickAuthor,
        onClickRead = model::onClickRead,
        onClickFreeRead = model::onClickFreeRead,
        onClickTrialRead = model::onClickTrialRead,
        onClickPurchase = model::onClickPurchase,
        onClickNavigateVolumeDetail = model::onClickNavigateVolumeDetail,
        onClickNavigateVolumeList = model::onClickNavigateVolumeList,
        onClickShowMoreOfSameTitleVolumeList = model::onClickNavigateVolumeList,
        onClickShowMoreOfSameAuthorComicList = model::onClickShowMoreOfSameAuthorComicList,
    )
}

/**
 * A stateless overload: every value is passed in, so any ComicsVolumeDetailUiState can drive it.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
private fun ComicsVolumeDetailScreen(
    uiState: ComicsVolumeDetailUiState,
    isRefreshing: Boolean,
    pullRefreshState: PullRefreshState,
    onClickBack: () -> Unit,
    onClickRetry: () -> Unit,
    onClickAuthor: (Int, String) -> Unit,
    onClickRead: (Volume) -> Unit,
    onClickFreeRead: (Int) -> Unit,
    onClickTrialRead: (Volume) -> Unit,
    onClickPurchase: () -> Unit,
    onClickNavigateVolumeDetail: (Int) -> Unit,
    onClickNavigateVolumeList: (Int) -> Unit,
    onClickShowMoreOfSameTitleVolumeList: (Int) -> Unit,
    onClickShowMoreOfSameAuthorComicList: (Int) -> Unit,
) {
    // The top bar's scroll behavior. Its nested scroll connection is attached to the content box
    // below, so scrolling the list drives the bar.
    val scrollBehavior = TopBarDefaults.scrollBehavior()

    // The top bar and background use the theme colors when detail is present and the primary color
    // otherwise, and the title stays empty until detail loads.
    Scaffold(
        modifier = Modifier
            .fillMaxWidth(),
        topBar = {
            TopBar(
                title = uiState.volumeDetail?.volume?.title ?: "",
                onClickBack = onClickBack,
                backgroundColor = Color(
                    uiState.volumeDetail?.themeColor?.mainColor ?: AppTheme.colors.primary.toArgb()
                ),
                scrollBehavior = scrollBehavior,
            )
        },
        backgroundColor = Color(
            uiState.volumeDetail?.themeColor?.backgroundColor ?: AppTheme.colors.primary.toArgb()
        ),
    ) {
        // An error takes priority over detail: when both are set only the error view shows, and
        // when neither is set the body is empty.
        if(uiState.error != null) {
            ErrorContent(
                error = uiState.error,
                onClickRetry = onClickRetry,
            )
        }
        else if(uiState.volumeDetail != null) {
            // Pull refresh and nested scroll come before padding(it), so they wrap the whole body,
            // while the padding keeps the list clear of the top bar.
            Box(
                modifier = Modifier
                    .pullRefresh(pullRefreshState)
                    .nestedScroll(scrollBehavior.nestedScrollConnection)
                    .padding(it),
            ) {
                Content(
                    volumeDetail = uiState.volumeDetail,
                    onClickAuthor = onClickAuthor,
                    onClickRead = onClickRead,
                    onClickFreeRead = onClickFreeRead,
                    onClickTrialRead = onClickTrialRead,
                    onClickPurchase = onClickPurchase,
                    onClickVolume = onClickNavigateVolumeDetail,
                    onClickTitle = onClickNavigateVolumeList,
                    onClickMoreVolumes = onClickShowMoreOfSameTitleVolumeList,
                    onClickMoreTitles = onClickShowMoreOfSameAuthorComicList,
                )

                // Drawn after Content in the Box, so it sits on top of the list. Because
                // volumeDetail is non-null in this branch, its theme color is read directly.
                PullRefreshIndicator(
                    refreshing = isRefreshing,
                    state = pullRefreshState,
                    modifier = Modifier
                        .align(Alignment.TopCenter),
                    contentColor = Color(uiState.volumeDetail.themeColor.mainColor),
                )
            }
        }
    }
    // Placed outside the Scaffold, so the loading dialog shows over the error view, the content or
    // the empty body alike.
    if(uiState.loadingState.isLoading) {
        LoadingDialog()
    }
}

/**
 * Lays out the main section and the related sections as separate items of one lazy list.
 */
@Composable
private fun Content(
    volumeDetail: VolumeDetail,
    onClickAuthor: (Int, String) -> Unit,
    onClickRead: (Volume) -> Unit,
    onClickFreeRead: (Int) -> Unit,
    onClickTrialRead: (Volume) -> Unit,
    onClickPurchase: () -> Unit,
    onClickVolume: (Int) -> Unit,
    onClickTitle: (Int) -> Unit,
    onClickMoreVolumes: (Int) -> Unit,
    onClickMoreTitles: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each related list is first passed through c() and e0(), and the section checks below test
    // only whether the results are empty.
    val sameTitle = volumeDetail.sameTitleVolumes.c().e0()
    val sameAuthor = volumeDetail.sameAuthorTitles.c().e0()
    val recommend = volumeDetail.recommendTitles.c().e0()

    // Shared by all three related sections: the main color with its alpha replaced by
    // AppTheme.alpha.HIGH.
    val subColor = Color(volumeDetail.themeColor.mainColor).copy(alpha = AppTheme.alpha.HIGH)

    LazyColumn(
        modifier = modifier,
    ){
        // Always the first item, padded on the start, top and end only.
        item {
            MainSection(
                volumeDetail = volumeDetail,
                onClickAuthor = onClickAuthor,
                onClickRead = onClickRead,
                onClickFreeRead = onClickFreeRead,
                onClickTrialRead = onClickTrialRead,
                onClickPurchase = onClickPurchase,
                modifier = Modifier
                    .padding(
                        start = 10.dp,
                        top = 10.dp,
                        end = 10.dp,
                    ),
            )
        }

        // Each related section is emitted only when its list is non-empty, so an empty list adds
        // no header and no spacing.
        if (sameTitle.isNotEmpty()) {
            item {
                // The items here are volumes of the same title, so a tap opens another volume's
                // detail. Show-more passes this volume's titleId.
                VolumeListSection(
                    title = SectionType.SAME_TITLE_CHAPTERS.label,
                    iconResId = R.drawable.ic_comics,
                    color = subColor,
                    onClickItem = onClickVolume,
                    modifier = Modifier
                        .padding(
                            bottom = 10.dp,
                        ),
                    volumes = sameTitle,
                    onClickMore = {
                        onClickMoreVolumes(volumeDetail.titleId)
                    },
                    isShowMore = true,
                )
            }
        }

        if (sameAuthor.isNotEmpty()) {
            item {
                // The items here are titles, so a tap goes to onClickTitle. Show-more also passes
                // the current titleId, not an id taken from the list.
                VolumeListSection(
                    title = SectionType.SAME_AUTHOR_TITLES.label,
                    iconResId = R.drawable.ic_comics,
                    color = subColor,
                    onClickItem = onClickTitle,
                    modifier = Modifier
                        .padding(
                            bottom = 10.dp,
                        ),
                    titles = sameAuthor,
                    onClickMore = {
                        onClickMoreTitles(volumeDetail.titleId)
                    },
                    isShowMore = true,
                )
            }
        }

        if (recommend.isNotEmpty()) {
            item {
                // The last related section, with no show-more action and no bottom padding.
                VolumeListSection(
                    title = SectionType.RECOMMEND.label,
                    iconResId = R.drawable.ic_thumb_up_24dp,
                    color = subColor,
                    onClickItem = onClickTitle,
                    titles = recommend,
                )
            }
        }
        // A trailing item of zero height that adds nothing visible to the list.
        item {
            Spacer(
                modifier = Modifier
                    .height(0.dp),
            )
        }
    }
}

/**
 * Stacks, top to bottom: an optional header message, the volume header, the read buttons, an
 * optional description and the summary text, with all colors taken from the theme.
 */
@Composable
private fun MainSection(
    volumeDetail: VolumeDetail,
    onClickAuthor: (Int, String) -> Unit,
    onClickRead: (Volume) -> Unit,
    onClickFreeRead: (Int) -> Unit,
    onClickTrialRead: (Volume) -> Unit,
    onClickPurchase: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // An empty message hides the banner entirely, along with its 10dp bottom gap.
        if(volumeDetail.headerMessage.isNotEmpty()) {
            HeaderMessage(
                text = volumeDetail.headerMessage,
                color = Color(volumeDetail.themeColor.mainColor).copy(alpha = AppTheme.alpha.HIGH),
                modifier = Modifier
                    .padding(
                        bottom = 10.dp,
                    ),
            )
        }
        // Receives both the main and text colors, and forwards author and trial-read taps
        // unchanged.
        VolumeHeader(
            volume = volumeDetail.volume,
            titleId = volumeDetail.titleId,
            authorName = volumeDetail.authorName,
            mainColor = Color(volumeDetail.themeColor.mainColor),
            textColor = Color(volumeDetail.themeColor.textColor),
            onClickAuthor = onClickAuthor,
            onClickTrialRead = onClickTrialRead,
            modifier = Modifier
                .padding(
                    bottom = 10.dp,
                ),
        )
        // Has no padding of its own, so the gap below it comes from the description's top padding
        // or the summary's.
        ReadButtons(
            volume = volumeDetail.volume,
            color = Color(volumeDetail.themeColor.mainColor),
            onClickRead = onClickRead,
            onClickFreeRead = onClickFreeRead,
            onClickPurchase = onClickPurchase,
        )
        // Shown only when hasDescription is true; the flag decides, not the text itself.
        if(volumeDetail.volume.hasDescription) {
            Description(
                text = volumeDetail.volume.description,
                color = Color(volumeDetail.themeColor.mainColor),
                modifier = Modifier
                    .padding(
                        top = 10.dp,
                    ),
            )
        }
        // A line height of 1.429em at 14sp gives about 20sp per line (14 × 1.429 ≈ 20.0).
        Text(
            text = volumeDetail.summary,
            color = Color(volumeDetail.themeColor.textColor),
            fontSize = 14.sp,
            lineHeight = 1.429.em,
            modifier = Modifier
                .padding(
                    top = 10.dp,
                    bottom = 16.dp,
                ),
        )
    }
}

/**
 * A one-line banner on a filled color.
 */
@Composable
private fun HeaderMessage(
    text: String,
    color: Color,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes before background, so padding passed in, such as the 10dp bottom
    // from MainSection, sits outside the colored area. The fixed 24dp height keeps the banner's
    // size constant.
    Box(
        modifier = modifier
            .background(
                color = color,
            )
            .fillMaxWidth()
            .height(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        // A single line with ellipsis, so a long message is cut off rather than growing the
        // fixed-height box.
        Text(
            text = text,
            color = AppTheme.colors.onPrimary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/**
 * An icon and text in one color, aligned at the top so the icon stays beside the first line when
 * the text wraps.
 */
@Composable
private fun Description(
    text: String,
    color: Color,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Decorative, so it has no content description. The tint replaces the drawable's colors
        // with the given color, and the 2dp top padding nudges the 15dp icon toward the first text
        // line.
        Image(
            painter = painterResource(
                id = R.drawable.ic_new_release_orange_24dp,
            ),
            contentDescription = null,
            modifier = Modifier
                .padding(
                    top = 2.dp,
                )
                .size(15.dp),
            colorFilter = ColorFilter.tint(
                color = color,
            ),
        )
        Text(
            text = text,
            color = color,
            fontSize = 13.sp,
            modifier = Modifier
                .padding(
                    start = 4.dp,
                ),
        )
    }
}
