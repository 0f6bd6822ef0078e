/*
 * Shows the detail screen for a radio or voice-drama title. onCreate reads the title id, genre and
 * optional chapter id from the intent, attaches the Epoxy controller and asks the presenter to
 * load content. Results arrive through the SeiyuRadioDetailView callbacks: showViewData colours
 * the screen and header, hands the data to the controller and, after a chapter link, opens the
 * player once. Player launches use request code 200, and their result either redirects to a manga
 * title detail screen or triggers a reload. API errors go to ApiErrorHandler, and the outcomes of
 * its dialogs come back through the dialog listener methods.
 */
package jp.co.obnoto.mangapark.view.seiyu_radio.detail

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import com.google.android.material.appbar.AppBarLayout
import dagger.android.AndroidInjection
import jp.co.obnoto.mangapark.data.model.ColorCode
import io.grpc.StatusRuntimeException
import javax.inject.Inject
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.binding.LegacySeiyuRadioDetailBinding
import jp.co.obnoto.mangapark.data.glide.GlideImageLoader
import jp.co.obnoto.mangapark.data.model.BillingItem
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.Coin
import jp.co.obnoto.mangapark.data.model.DramaDetail
import jp.co.obnoto.mangapark.data.model.SeiyuRadioDetailViewData
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.mapper.ModelMappers
import jp.co.obnoto.mangapark.ui.skyflag.SkyflagActivity
import jp.co.obnoto.mangapark.util.ActivityBindings
import jp.co.obnoto.mangapark.util.ApiErrorHandler
import jp.co.obnoto.mangapark.util.CoinDialogHelper
import jp.co.obnoto.mangapark.util.DeviceUtils
import jp.co.obnoto.mangapark.view.billing.BillingActivity
import jp.co.obnoto.mangapark.view.common.BaseActivity
import jp.co.obnoto.mangapark.view.common.CommonDialog
import jp.co.obnoto.mangapark.view.common.PurchaseDialog
import jp.co.obnoto.mangapark.view.manga.title_detail.LegacyMangaTitleDetailActivity
import jp.co.obnoto.mangapark.view.seiyu_radio.player.LegacySeiyuRadioPlayerActivity
import timber.log.Timber

class LegacySeiyuRadioDetailActivity :
    BaseActivity(),
    SeiyuRadioDetailView,
    PurchaseDialog.ConfirmDialogListener,
    CommonDialog.CommonDialogListener {

    private val binding: LegacySeiyuRadioDetailBinding by ActivityBindings.bind(this, R.layout.activity_seiyu_radio_detail_legacy)

    /**
     * Lazy so the controller is built only on first use in onCreate, after AndroidInjection.inject
     * has set presenter; reading the lateinit field earlier would throw
     * UninitializedPropertyAccessException.
     */
    private val controller by lazy {
        LegacySeiyuRadioDetailController(presenter)
    }

    @Inject
    lateinit var presenter: SeiyuRadioDetailPresenter

    /**
     * Set from the intent in onCreate and passed on to the purchase dialog and to every player
     * intent; stays NONE if the genre extra is missing.
     */
    private var titleGenre: TitleGenre = TitleGenre.NONE
    /**
     * Chapter to open automatically once content arrives. A value of 0 or below means none, and
     * openPendingPlayer resets it to 0 after use.
     */
    private var pendingChapterId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate so presenter is already set when the base class
        // runs its own onCreate.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)

        val titleId = intent.getIntExtra(BUNDLE_TITLE_ID, -1)

        // A title id of 0 ends setup here, so no controller is attached and no content is loaded.
        if (titleId == 0) return

        // Read only on first creation; after recreation the field keeps its default 0, so the
        // player is not opened a second time.
        if (savedInstanceState == null) {
            pendingChapterId = intent.getIntExtra(BUNDLE_CHAPTER_ID, -1)
        }

        // The extra holds titleGenre.toString() from the intent factories, and valueOf parses it
        // back. Without this extra no controller is attached and nothing is loaded.
        intent.getStringExtra(BUNDLE_TITLE_GENRE_NUMBER)
            ?.let { TitleGenre.valueOf(it) }
            ?.also {
                titleGenre = it
                binding.recyclerView.setController(controller)
                presenter.loadContent(titleId, it)
            }
    }

    override fun onStop() {
        presenter.onStop()
        super.onStop()
    }

    override fun setLoading(isLoading: Boolean) {
        if (isLoading) showProgress() else hideProgress()
    }

    override fun onContentReady() {
    }

    override fun onErrorDismissed() {
    }

    override fun showViewData(viewData: SeiyuRadioDetailViewData) {
        viewData.apply {
            binding.rootLayout.setBackgroundColor(ModelMappers.toColorInt(viewData.detail.status.backgroundColor))
            applyStatusBarColor(viewData.detail.status.themeColor)
            setupToolbarActions()
            setupHeader(viewData.detail)
            setViewData(viewData)
            openPendingPlayer()
            CoinDialogHelper.showCoinDialog(viewData.coin, this@LegacySeiyuRadioDetailActivity)
        }
    }

    private fun setViewData(viewData: SeiyuRadioDetailViewData) {
        controller.setData(viewData)
    }

    /**
     * Clearing the id after launch means later showViewData calls, such as after the reload in
     * onActivityResult, skip this step. Example: an intent with chapterId 12 opens chapter 12 as
     * free with autoplay on the first load, and the next load sees 0.
     */
    private fun openPendingPlayer() {
        if (pendingChapterId > 0) {
            Timber.d("openSeiyuRadioPlayer")
            Timber.d(pendingChapterId.toString())
            openPlayer(pendingChapterId, true, false, true)
            pendingChapterId = 0
        }
    }

    private fun setupToolbarActions() {
        binding.toolbar.setNavigationIcon(R.drawable.appbar_btn_back_shadow)
        binding.toolbar.setTitleTextColor(Color.WHITE)
        binding.toolbar.setNavigationOnClickListener { finish() }

        // The presenter receives this activity along with the click.
        binding.lackButton.setOnClickListener {
            presenter.onLackButtonClicked(this)
        }
    }

    override fun onLackClicked() {
        Timber.d("onClickLack")
    }

    override fun onBillingClicked() {
        Timber.d("onClickBilling")
        startActivity(BillingActivity.createIntent(this))
    }

    override fun onRewardClicked() {
        Timber.d("onClickReward")
        presenter.onRewardClicked()
    }

    override fun showError(error: StatusRuntimeException) {
        // An empty Bundle is passed as the handler's params.
        val param = Bundle()
        ApiErrorHandler(this, param).handle(error)
    }

    override fun showPurchaseDialog(chapter: Chapter, coin: Coin, item: BillingItem?) {
        PurchaseDialog.newInstance(
                chapter,
                coin,
                null,
                titleGenre,
                item)
                .show(supportFragmentManager, "dialog")
    }

    /**
     * Every player launch shares request code 200, which onActivityResult checks.
     */
    override fun openPlayer(chapterId: Int, isFree: Boolean, isPurchase: Boolean, autoPlay: Boolean) {
        startActivityForResult(
                LegacySeiyuRadioPlayerActivity.createIntent(this, chapterId, isFree, isPurchase, autoPlay, titleGenre),
                200
        )
    }

    override fun openSkyflag() {
        startActivity(SkyflagActivity.SkyflagIntentFactory.createIntent(this))
    }

    /**
     * Listening opens the player with isFree and isPurchase both false and no autoplay;
     * onPurchaseClicked differs only in passing isPurchase true.
     */
    override fun onListenClicked(chapterId: Int) {
        Timber.d("onClickListen")
        openPlayer(chapterId, false, false, false)
    }

    override fun onPurchaseClicked(chapterId: Int) {
        Timber.d("onClickPurchase")
        openPlayer(chapterId, false, true, false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when {
            // Only an OK result from the player is inspected. A nonzero title id in its extras,
            // e.g. 34, opens the manga detail screen for title 34 with the MANGA genre and closes
            // this one. Missing extras or an id of 0 leave this screen open.
            requestCode == 200 && resultCode == Activity.RESULT_OK -> {
                data?.extras
                        ?.getInt(BUNDLE_TITLE_ID, 0)
                        ?.also {
                            if (it != 0) {
                                startActivity(LegacyMangaTitleDetailActivity.createIntent(this, it, TitleGenre.MANGA))
                                finish()
                            }
                        }
            }
            else -> { }
        }

        // The reload runs for every result, whatever its request code or result code.
        presenter.reload()
    }

    override fun onDialogSucceeded(requestCode: Int, code: Int, params: Bundle) {
        Timber.d("onMyDialogSucceeded")
        // Retry reloads the content; close finishes the activity.
        ApiErrorHandler.handleResult(requestCode, code, object : ApiErrorHandler.DialogCallback {
            override fun onRetry() {
                Timber.d("onRetry")
                presenter.reload()
            }

            override fun onClose() {
                Timber.d("onClose")
                finish()
            }
        })
    }

    override fun onDialogCancelled(requestCode: Int, params: Bundle) {
        Timber.d("onMyDialogCancelled")
        // Cancelling only logs.
        ApiErrorHandler.handleCancel(requestCode, object : ApiErrorHandler.CancelListener {
            override fun onCancel() {
                Timber.d("onCancel")
            }
        })
    }

    private fun applyStatusBarColor(colorModel: ColorCode) {
        // Window.statusBarColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            var color = ContextCompat.getColor(this, R.color.foreground_status_bar)
            // compositeColors draws the foreground_status_bar colour over the title's theme
            // colour, so a translucent foreground tints the theme colour instead of replacing it.
            color = ColorUtils.compositeColors(color, ModelMappers.toColorInt(colorModel))
            window.statusBarColor = color
        }
    }

    private fun setupHeader(dramaDetailModel: DramaDetail) {
        val status = dramaDetailModel.status
        val collapsingToolbarLayout = binding.collapsingToolbar
        // The content scrim is the colour the toolbar takes when the header collapses. The status
        // bar scrim uses the same foreground colour that applyStatusBarColor uses.
        collapsingToolbarLayout.setContentScrimColor(ModelMappers.toColorInt(status.themeColor))
        collapsingToolbarLayout.setStatusBarScrimColor(ContextCompat.getColor(
            applicationContext, R.color.foreground_status_bar
        ))
        collapsingToolbarLayout.isTitleEnabled = true
        collapsingToolbarLayout.title = " "

        binding.appBar.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            // Records whether collapsed styling is applied, so the expanded styling is restored
            // once, not on every offset change.
            private var isShow = false
            // Cached copy of totalScrollRange, -1 until the first callback.
            private var scrollRange = -1

            override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                if (scrollRange != appBarLayout.totalScrollRange) {
                    scrollRange = appBarLayout.totalScrollRange
                }

                when {
                    // verticalOffset runs from 0 when expanded down to minus the scroll range when
                    // fully collapsed. With a range of 400, an offset of -400 gives 0 and shows
                    // the title with the plain back icon. An offset of -100 gives 300 and, if
                    // collapsed styling was on, brings back the blank title and the shadowed icon.
                    scrollRange + verticalOffset <= 0 -> {
                        collapsingToolbarLayout.title = dramaDetailModel.title
                        binding.toolbar.setNavigationIcon(R.drawable.appbar_btn_back)
                        isShow = true
                    }
                    isShow -> {
                        collapsingToolbarLayout.title = " "
                        binding.toolbar.setNavigationIcon(R.drawable.appbar_btn_back_shadow)
                        isShow = false
                    }
                }
            }
        })
        // The header image is loaded only on tablets; on other devices this method loads nothing
        // into headerImage.
        if (DeviceUtils.isTablet(this)) {
            GlideImageLoader.with(this)
                    .load(dramaDetailModel.imageUrl)
                    .placeholder(R.drawable.placeholder_main_visual)
                    .centerCrop()
                    .into(binding.headerImage)
        }
    }

    /**
     * Both factories store the title id and the genre name. createChapterIntent also adds the
     * chapter that onCreate keeps for opening the player automatically.
     */
    companion object IntentFactory {
        const val BUNDLE_TITLE_ID = "titleId"
        const val BUNDLE_TITLE_GENRE_NUMBER = "titleGenreNumber"
        const val BUNDLE_CHAPTER_ID = "chapterId"

        fun createIntent(context: Context, titleId: Int, titleGenre: TitleGenre): Intent {
            return Intent(context, LegacySeiyuRadioDetailActivity::class.java)
                    .putExtra(BUNDLE_TITLE_ID, titleId)
                    .putExtra(BUNDLE_TITLE_GENRE_NUMBER, titleGenre.toString())
        }

        fun createChapterIntent(context: Context, titleId: Int, chapterId: Int, titleGenre: TitleGenre): Intent {
            return Intent(context, LegacySeiyuRadioDetailActivity::class.java)
                    .putExtra(BUNDLE_TITLE_ID, titleId)
                    .putExtra(BUNDLE_CHAPTER_ID, chapterId)
                    .putExtra(BUNDLE_TITLE_GENRE_NUMBER, titleGenre.toString())
        }

    }

}
