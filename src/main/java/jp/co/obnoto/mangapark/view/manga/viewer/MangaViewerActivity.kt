/*
 * Runs the manga viewer screen: it takes the MangaViewerRequest from its Intent, passes it to
 * MangaViewerViewModel, and from then on mostly reacts to that view model. observeViewModel
 * listens to three LiveData streams (event, coinMessage, loadingState) and turns each event into a
 * fragment swap, a dialog, a system-bar change, an orientation lock or a jump to another screen,
 * often finishing itself. Dialog callbacks (confirm, park, read-end, challenge) and back presses
 * go back into view model calls, which may emit further events. Injection must happen before the
 * view model is first read, because the view model's factory is an injected field.
 */
package jp.co.obnoto.mangapark.view.manga.viewer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.view.WindowManager
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.mopub.common.MoPub
import dagger.android.AndroidInjection
import javax.inject.Inject
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.binding.ViewerBinding
import jp.co.obnoto.mangapark.data.model.MangaViewerRequest
import jp.co.obnoto.mangapark.data.model.ParkRequest
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.AdRewardItemFactory
import jp.co.obnoto.mangapark.data.model.view.ViewerClosePopup
import jp.co.obnoto.mangapark.feature.challenge.achievement.ChallengeAchievementDialog
import jp.co.obnoto.mangapark.ui.challenge.list.ChallengeListDialog
import jp.co.obnoto.mangapark.ui.common.CoinConsumeConfirmRequest
import jp.co.obnoto.mangapark.ui.manga.issue.detail.IssueDetailActivity
import jp.co.obnoto.mangapark.ui.manga.issue.list.IssueListActivity
import jp.co.obnoto.mangapark.ui.manga.volume.detail.VolumeDetailActivity
import jp.co.obnoto.mangapark.ui.manga.volume.list.VolumeListActivity
import jp.co.obnoto.mangapark.ui.skyflag.SkyflagActivity
import jp.co.obnoto.mangapark.util.ActionRouter
import jp.co.obnoto.mangapark.util.CoinNotifier
import jp.co.obnoto.mangapark.util.MessageUtil
import jp.co.obnoto.mangapark.util.binding.activityBinding
import jp.co.obnoto.mangapark.util.movie_reward.MovieRewardAdLoader
import jp.co.obnoto.mangapark.util.movie_reward.MovieRewardManager
import jp.co.obnoto.mangapark.view.billing.BillingActivity
import jp.co.obnoto.mangapark.view.common.BaseActivity
import jp.co.obnoto.mangapark.view.common.CommonDialogs
import jp.co.obnoto.mangapark.view.common.CustomWebViewActivity
import jp.co.obnoto.mangapark.view.common.HelpDialog
import jp.co.obnoto.mangapark.view.common.InAppReviewRequester
import jp.co.obnoto.mangapark.view.common.LoadingDialog
import jp.co.obnoto.mangapark.view.common.LoadingState
import jp.co.obnoto.mangapark.view.common.ParkDialog
import jp.co.obnoto.mangapark.view.common.ReadEndDialog
import jp.co.obnoto.mangapark.view.manga.comment.LegacyMangaCommentActivity
import jp.co.obnoto.mangapark.view.manga.title_detail.LegacyMangaTitleDetailActivity
import jp.co.obnoto.mangapark.view.manga.title_detail.MangaPurchaseHelpDialog
import jp.co.obnoto.mangapark.view.settings.LegacyRegistrationProfileActivity
import timber.log.Timber
import tracking.Tracker

/**
 * Implements the three dialog listener interfaces so those dialogs can call back into this
 * Activity. The overrides below forward most of these callbacks to the view model.
 */
class MangaViewerActivity : BaseActivity(),
    CommonDialogs.ConfirmDialogListener,
    ParkDialog.ParkDialogListener,
    LoadingDialog.LoadingDialogListener {

    /**
     * Set by AndroidInjection.inject in onCreate. The viewModels delegate reads it only on first
     * access, so it must be injected before that.
     */
    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    /**
     * Resolved lazily and scoped to this Activity, so the same instance is kept across
     * configuration changes.
     */
    private val viewModel by viewModels<MangaViewerViewModel> {
        viewModelFactory
    }

    /**
     * Inflates activity_manga_viewer. Its container view hosts whichever viewer fragment is
     * currently shown.
     */
    private val binding by activityBinding<ViewerBinding>(this, R.layout.activity_manga_viewer)

    /**
     * Mirrors whether SYSTEM_UI_FLAG_FULLSCREEN is set. It is written only by the listener in
     * registerSystemUiListener.
     */
    private var isFullscreen = false

    /**
     * A single instance, created on first use, is shared by the ShowLoading/HideLoading events and
     * the loadingState observer. The isAdded checks keep a dismiss from running on a dialog that
     * isn't shown.
     */
    private val loadingDialog: LoadingDialog by lazy {
        LoadingDialog()
    }

    /**
     * Handed to viewModel.load in onCreate on every creation.
     */
    @Inject
    lateinit var movieRewardManager: MovieRewardManager

    /**
     * Callers should build the Intent here so the request sits under the "request" key that
     * onCreate reads back.
     */
    companion object IntentFactory {

        fun createIntent(
            context: Context,
            request: MangaViewerRequest
        ): Intent {
            return Intent(context, MangaViewerActivity::class.java).apply {
                // The key must match the getParcelableExtra call in onCreate.
                putExtra("request", request)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection comes before super.onCreate so the fields are set before anything restored by
        // super can reach the view model.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)

        // The MoPub SDK is given each lifecycle step: onCreate here, then onStart, onResume,
        // onPause and onStop below.
        MoPub.onCreate(this)

        @Suppress("DEPRECATION")
        window.apply {
            // FLAG_SECURE blocks screenshots and screen recording of the viewer and blanks it in
            // the recent-apps list.
            setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
            statusBarColor = ContextCompat.getColor(applicationContext, R.color.charcoal)
            decorView.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.black))
        }

        // Registered before any HideSystemUi event can arrive, so isFullscreen tracks the bars
        // from the start.
        registerSystemUiListener()
        // Runs on every creation, including recreation. init below runs only on a fresh start.
        viewModel.load(movieRewardManager)

        // After recreation the view model gets its state back through onRestoreInstanceState
        // instead, so init is not repeated.
        if (savedInstanceState == null) {
            // The cast to a non-null type throws if the extra is missing or of another type, so
            // this Activity is only started through createIntent.
            val request = intent.getParcelableExtra<Parcelable>("request") as MangaViewerRequest

            viewModel.init(request)
        }

        // Observers use this Activity as lifecycle owner, so events are delivered only while it is
        // at least started.
        observeViewModel()
        // Lets the view model receive this Activity's lifecycle callbacks.
        lifecycle.addObserver(viewModel)
    }

    override fun onResume() {
        super.onResume()
        MoPub.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MoPub.onPause(this)
    }

    override fun onStart() {
        super.onStart()
        MoPub.onStart(this)
    }

    override fun onStop() {
        super.onStop()
        MoPub.onStop(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The view model writes its own state into the same Bundle after the framework has saved
        // its part.
        viewModel.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        // The Bundle goes only to the view model. This reads back what onSaveInstanceState wrote,
        // and the framework calls it only when there is saved state.
        viewModel.onRestoreInstanceState(savedInstanceState)
    }

    /**
     * Cancelling the coin-consume confirm dialog is reported to the view model.
     */
    override fun onCancel() = viewModel.cancelCoinByConfirmDialog()

    override fun onBackPressed() {
        // super is not called, so back never closes the screen by itself. Leaving depends on the
        // view model emitting an event such as CloseViewer.
        viewModel.processBackEvent()
    }

    override fun onClickPurchaseHelp() {
        // Not allowed to be cancelled from outside (false passed to newInstance is not explained
        // here).
        MangaPurchaseHelpDialog.newInstance(false).show(supportFragmentManager, "MangaPurchaseHelpDialogFragment")
    }

    override fun onClickPremiumHelp() {
        // The premium and sakiyomi help dialogs share one fragment tag and differ only in their
        // Type value.
        HelpDialog.newInstance(HelpDialog.Type.PREMIUM.value).show(supportFragmentManager, "SakiyomiAndPremiumHelpDialogFragment")
    }

    override fun onClickSakiyomiHelp() {
        HelpDialog.newInstance(HelpDialog.Type.SAKIYOMI.value).show(supportFragmentManager, "SakiyomiAndPremiumHelpDialogFragment")
    }

    override fun openBilling() {
        Timber.d("onClickBilling")
        startActivity(BillingActivity.createIntent(this))
    }

    /**
     * A purchase choice is passed on by index as a request for horizontal read logs.
     */
    override fun onPurchase(index: Int) {
        Timber.d("onClickPurchase")
        viewModel.requestHorizontalReadLogs(index)
    }

    /**
     * The chosen item index goes to the view model, which decides what to open.
     */
    override fun onClickRead(index: Int) {
        Timber.d("onClickRead : %s", index.toString())

        viewModel.gotoRead(index)
    }

    /**
     * The view model is only asked for a reward ad here. The ad itself is shown later through the
     * ShowMovieReward event.
     */
    override fun showMovieReward(index: Int) {
        Timber.d("onClickMovieReward")
        viewModel.requestMovieReward(index)
    }

    override fun onClickReward() {
        Timber.d("onClickReward")
        viewModel.requestReward()
    }

    override fun onParkDialogNegativeClick(request: ParkRequest?, data: Bundle?) {
        // A null request matches no is-branch and falls to else, so it finishes the screen. Only
        // the bookmark requests keep it open.
        when (request) {
            is ParkRequest.AddBookmarkRequest,
            is ParkRequest.DeleteBookmarkRequest -> {
                // ブックマーク系のリクエストでは閉じない
            }
            is ParkRequest.ViewerCloseRequest -> {
                finish()
            }
            else -> finish()
        }
    }

    /**
     * The positive button is labelled retry by the ShowParkDialog branch, so this sends the same
     * request again. A null request does nothing.
     */
    override fun onParkDialogPositiveClick(request: ParkRequest?, data: Bundle?) {
        request?.let {
            viewModel.createParkRequest(it)
        }
    }

    /**
     * Called once from onCreate. Calling it again would add duplicate observers, and each event
     * would be handled twice.
     */
    private fun observeViewModel() {
        viewModel.coinMessage.observe(this, Observer {
            // Shows a coin notice without an auto-charge status, unlike the ShowCoinNotice event.
            CoinNotifier.show(it.coinAmount, this)
        })

        // The main dispatcher: each MangaViewerEvent maps to one UI action. Branches that call
        // finish() replace this screen rather than stack on top of it.
        viewModel.event.observe(this, Observer {
            when (it) {
                is MangaViewerEvent.ShowHorizontalViewer -> showHorizontalViewerFragment()
                is MangaViewerEvent.ShowVerticalViewer -> showVerticalViewerFragment()
                is MangaViewerEvent.ShowErrorMessage -> showErrorDialog(it.message)
                is MangaViewerEvent.ShowErrorRes -> showErrorDialog(getString(it.message))
                is MangaViewerEvent.ShowToast -> MessageUtil.toast(this, it.message)
                is MangaViewerEvent.HideSystemUi -> hideSystemUi()
                is MangaViewerEvent.ShowSystemUi -> showSystemUi()
                is MangaViewerEvent.ExitFullscreen -> showSystemUi()
                is MangaViewerEvent.ShowSakiyomiHelp -> HelpDialog.newInstance(HelpDialog.Type.SAKIYOMI.value).show(supportFragmentManager, "showSakiyomiHelp")
                is MangaViewerEvent.ShowPremiumHelp -> HelpDialog.newInstance(HelpDialog.Type.PREMIUM.value).show(supportFragmentManager, "showPremiumHelp")
                is MangaViewerEvent.ShowInfo -> MessageUtil.showInfo(this, it.message)
                is MangaViewerEvent.ShowAlert -> MessageUtil.showAlert(this, it.message)
                is MangaViewerEvent.ShowNotice -> MessageUtil.showNotice(this, it.message)
                is MangaViewerEvent.ShowMessage -> MessageUtil.toast(this, it.message)
                is MangaViewerEvent.ShowCoinNotice -> CoinNotifier.show(it.coinAmount, this, it.autoChargeStatus)
                is MangaViewerEvent.ShowConfirmDialog -> CommonDialogs.newInstance(
                    when (it.id) {
                        // The genre in it.id picks the request type: COMIC and MAGAZINE map
                        // directly. Any other genre builds a Manga request from titleIndex, and
                        // the !! throws if viewDataLiveData has no value yet.
                        TitleGenre.COMIC -> CoinConsumeConfirmRequest.Comic(it.data, it.type)
                        TitleGenre.MAGAZINE -> CoinConsumeConfirmRequest.Magazine(it.data, it.type)
                        else -> viewModel.viewDataLiveData.value!!.titleIndex.let { title ->
                            CoinConsumeConfirmRequest.Manga(it.data, it.type, it.title, false, title.id, Tracker.Source.MANGA_CHAPTER_VIEWER, title.name)
                        }
                    }
                ).show(supportFragmentManager, "dialog")
                is MangaViewerEvent.ShowMenu -> showMenu()
                is MangaViewerEvent.HideMenu -> hideMenu()
                is MangaViewerEvent.ShowParkDialog -> {
                    // The request is stored in the dialog, so both button callbacks receive it
                    // back as their request argument.
                    val dialog = ParkDialog.ParkDialogBuilder().apply {
                        request(it.request)
                        contentMessage(it.dialogContent.content)
                        title(it.dialogContent.title)
                        positiveText(getString(R.string.retry))
                        negativeText(getString(R.string.close))
                    }.build()

                    dialog.show(supportFragmentManager, "ParkDialog")
                }
                is MangaViewerEvent.LockLandscape -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                is MangaViewerEvent.LockPortrait -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                is MangaViewerEvent.ShowMovieReward -> MovieRewardAdLoader.show(AdRewardItemFactory.create(this))
                is MangaViewerEvent.ShowReadEnd -> showReadEndPopup(it.popup)
                is MangaViewerEvent.ShowChallengeAchievement -> showChallengeAchievementDialog(it.popup)
                is MangaViewerEvent.ShowInAppReview -> {
                    // Once the in-app review flow completes, the view model is told through the
                    // callback.
                    Timber.d("ShowInAppReview")
                    InAppReviewRequester(this).request {
                        viewModel.onReviewRequestCompleted()
                    }
                }
                is MangaViewerEvent.ShowViewer -> {
                    // FLAG_ACTIVITY_FORWARD_RESULT passes the new viewer's result to whoever
                    // started this one. That is why this instance can finish right after starting
                    // it.
                    MangaViewerActivity.createIntent(this, it.viewerRequest).apply {
                        addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
                        startActivity(this)
                    }
                    finish()
                }
                is MangaViewerEvent.ShowComments -> startActivity(LegacyMangaCommentActivity.createIntent(this, it.commentRequest))
                is MangaViewerEvent.CloseViewer -> {
                    // Returns RESULT_OK with an empty Intent to the caller, which also reaches the
                    // original caller through any forwarded viewer chain.
                    setResult(Activity.RESULT_OK, Intent())
                    finish()
                }
                is MangaViewerEvent.ShowTitleDetail -> {
                    // The next title always opens as TitleGenre.MANGA, whatever genre the current
                    // title has.
                    startActivity(
                        LegacyMangaTitleDetailActivity.createIntent(
                            this,
                            it.nextTitleId,
                            TitleGenre.MANGA
                        )
                    )
                    finish()
                }
                is MangaViewerEvent.ShowTitleList -> {
                    // COMIC opens the volume list and MAGAZINE the issue list. For example, a
                    // MANGA genre opens nothing, yet the screen still finishes below.
                    when (it.titleGenre) {
                        TitleGenre.COMIC -> {
                            startActivity(VolumeListActivity.createIntent(this, it.titleId))
                        }
                        TitleGenre.MAGAZINE -> {
                            startActivity(IssueListActivity.createIntent(this, it.titleId))
                        }
                        else -> {
                        }
                    }
                    finish()
                }
                is MangaViewerEvent.ShowVolumeDetail -> {
                    startActivity(VolumeDetailActivity.createIntent(this, it.volumeId))
                    finish()
                }
                is MangaViewerEvent.ShowLabDetail -> {
                    startActivity(LegacyMangaTitleDetailActivity.createIntent(this, it.labId, TitleGenre.LAB))
                    finish()
                }
                is MangaViewerEvent.ShowExternalUrl -> {
                    // The URL is handed to whichever app handles ACTION_VIEW for it. The viewer
                    // stays open underneath.
                    val uri = Uri.parse(it.url)
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                }
                is MangaViewerEvent.ShowIssueDetail -> {
                    startActivity(IssueDetailActivity.createIntent(this, it.id))
                    finish()
                }
                is MangaViewerEvent.ShowRegistration -> {
                    startActivity(LegacyRegistrationProfileActivity.createIntent(this))
                    finish()
                }
                is MangaViewerEvent.ShowInquiry -> {
                    // Unlike registration, the inquiry page opens on top and keeps the viewer
                    // open.
                    startActivity(
                        CustomWebViewActivity.createIntent(this, title = getString(R.string.inquiry), url = it.url)
                    )
                }
                is MangaViewerEvent.ShowRoute -> {
                    // ActionRouter resolves the URL to a screen, and the viewer then closes.
                    ActionRouter(this).route(it.url)
                    finish()
                }
                is MangaViewerEvent.ShowSkyflag -> {
                    // Opened on top without finishing, so the reader returns to the viewer
                    // afterwards.
                    startActivity(SkyflagActivity.createIntent(this))
                }
                // A page's tap (new-comic page, genre) opens the title; an end page's event routes as elsewhere.
                is MangaViewerEvent.Manga -> startActivity(LegacyMangaTitleDetailActivity.createIntent(this, it.id, TitleGenre.MANGA))
                is MangaViewerEvent.Comic -> startActivity(LegacyMangaTitleDetailActivity.createIntent(this, it.id, TitleGenre.COMIC))
                is MangaViewerEvent.Magazine -> startActivity(LegacyMangaTitleDetailActivity.createIntent(this, it.id, TitleGenre.MAGAZINE))
                is MangaViewerEvent.Lab -> startActivity(LegacyMangaTitleDetailActivity.createIntent(this, it.id, TitleGenre.LAB))
                is MangaViewerEvent.Genre -> startActivity(LegacyMangaTitleDetailActivity.createIntent(this, it.id, it.titleGenre))
                is MangaViewerEvent.EventOpen -> ActionRouter(this).handle(it.event)
                // The menu's chapter list: the title's page lists its chapters.
                is MangaViewerEvent.ChapterList -> viewModel.viewDataLiveData.value?.titleIndex?.let { title ->
                    startActivity(LegacyMangaTitleDetailActivity.createIntent(this, title.id, title.genre))
                }
                is MangaViewerEvent.ShowLoading -> loadingDialog.show(supportFragmentManager)
                is MangaViewerEvent.HideLoading -> if (loadingDialog.isAdded) loadingDialog.dismissAllowingStateLoss()
                else -> {
                    // The pages' events: the viewer fragments observe them.
                }
            }
        })

        // A second path to the same loading dialog: IdleState shows it and Done dismisses it.
        // dismissAllowingStateLoss still works after the state has been saved.
        viewModel.loadingState.observe(this, Observer {
            when (it) {
                is LoadingState.IdleState -> loadingDialog.show(supportFragmentManager)
                is LoadingState.Done -> if (loadingDialog.isAdded) loadingDialog.dismissAllowingStateLoss()
                else -> {}
            }
        })
    }

    /**
     * Errors use the same alert as ShowAlert, whether they arrive as text or as a string resource.
     */
    private fun showErrorDialog(message: String) {
        MessageUtil.showAlert(this, message)
    }

    // The menu overlay is the viewer fragment's; the Activity shows and hides the system bars with it.
    private fun showMenu() = showSystemUi()

    /**
     * Hiding the menu hides the system bars again, returning the viewer to immersive mode.
     */
    private fun hideMenu() = hideSystemUi()

    @Suppress("DEPRECATION")
    private fun registerSystemUiListener() {
        // Kotlin's infix and binds tighter than !=, so this tests (it and FULLSCREEN) != 0. For
        // example, a visibility with only HIDE_NAVIGATION set gives false.
        window.decorView.setOnSystemUiVisibilityChangeListener {
            isFullscreen = it and View.SYSTEM_UI_FLAG_FULLSCREEN != 0
        }
    }

    private fun showHorizontalViewerFragment() {
        // Replaces any viewer fragment already in the container, so switching layouts drops the
        // vertical one. commit() runs asynchronously.
        supportFragmentManager.beginTransaction()
            .replace(
                binding.container.id,
                HorizontalViewerFragment(),
                "HorizontalViewerFragment"
            ).commit()
    }

    private fun showVerticalViewerFragment() {
        // Mirrors showHorizontalViewerFragment with the vertical fragment and its own tag.
        supportFragmentManager.beginTransaction()
            .replace(
                binding.container.id,
                VerticalViewerFragment(),
                "VerticalViewerFragment"
            ).commit()
    }

    @Suppress("DEPRECATION")
    private fun hideSystemUi() {
        // The three LAYOUT_ flags keep content drawn full-screen, so hiding the bars doesn't
        // resize the page. With IMMERSIVE (not sticky), a swipe brings the bars back until the
        // flags are set again.
        val flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE
        window.decorView.systemUiVisibility = flags
    }

    @Suppress("DEPRECATION")
    private fun showSystemUi() {
        // The same LAYOUT_ flags are kept and only the hiding flags are dropped. The bars then
        // overlay the page instead of reflowing it.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }

    private fun showReadEndPopup(popup: ViewerClosePopup) {
        // The listener maps each of the dialog's four choices to a view model call. Navigation
        // then comes back as events such as ShowTitleDetail or ShowTitleList.
        val dialog = ReadEndDialog.newInstance(popup)
        dialog.setListener(object : ReadEndDialog.Listener {
            override fun onClickTitleDetail() {
                viewModel.showTitleDetail()
            }

            override fun onClickTitleList() {
                viewModel.showTitleList()
            }

            override fun onCancel() {
                // Dismissing the read-end popup reloads the current manga rather than closing the
                // viewer.
                viewModel.reloadManga()
            }

            override fun onClickNext(index: Int, titleGenre: TitleGenre) {
                // The genre and index chosen in the popup decide which item is read next.
                viewModel.readNext(titleGenre, index)
            }
        })
        dialog.show(supportFragmentManager, "ReadEndPopupDialogFragment")
    }

    private fun showChallengeAchievementDialog(popup: ViewerClosePopup) {
        // Claiming a reward and cancelling go to the view model. Choosing the next challenge opens
        // the challenge list and closes this dialog by hand.
        val dialog = ChallengeAchievementDialog.newInstance(popup)
        dialog.setListeners(
            onGetChallengeReward = {
                viewModel.requestChallengeReward()
            },
            onGetNextChallenge = {
                ChallengeListDialog().show(supportFragmentManager, "ChallengeListDialogFragment")
                dialog.dismissAllowingStateLoss()
            },
            onCancel = {
                viewModel.requestChallengeCancel()
            }
        )
        // Shown under its own tag, so it can coexist with the ChallengeListDialog opened from its
        // callback.
        dialog.show(supportFragmentManager, "ChallengeAchievementDialogFragment")
    }
}
