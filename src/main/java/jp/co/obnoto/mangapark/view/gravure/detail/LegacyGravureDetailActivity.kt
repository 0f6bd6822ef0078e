/*
 * Shows a gravure chapter's detail page with a video player, chapter list and event banners, as
 * the view half of a presenter pair. onCreate injects, sizes the player to 16:9, reads the chapter
 * id and calls presenter.initialize. setPlayer attaches the given player and requests loadChapter
 * for that id. showChapter then fills the page, builds the list and requests the playlist.
 * Fullscreen toggling switches orientation and player height together, and the presenter is
 * released on back, close, chapter switch and destroy. API errors go to ApiErrorHandler, whose
 * dialogs either reload the chapter or finish the screen.
 */
package jp.co.obnoto.mangapark.view.gravure.detail

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerControlView
import dagger.android.AndroidInjection
import javax.inject.Inject
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.binding.GravureDetailLegacyBinding
import jp.co.obnoto.mangapark.data.glide.GlideImageLoader
import jp.co.obnoto.mangapark.data.model.CoinMapper
import jp.co.obnoto.mangapark.data.model.EventMapper
import jp.co.obnoto.mangapark.util.ActivityBindings.ActivityBinder
import jp.co.obnoto.mangapark.util.ActionRouter
import jp.co.obnoto.mangapark.util.ApiErrorHandler
import jp.co.obnoto.mangapark.util.CoinDialogHelper
import jp.co.obnoto.mangapark.util.ScreenUtils
import jp.co.obnoto.mangapark.util.ActivityBindings.ViewUtils
import jp.co.obnoto.mangapark.util.ActivityBindings.ImageLoader
import jp.co.obnoto.mangapark.view.common.BaseActivity
import jp.co.obnoto.mangapark.view.common.CommonDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import jp.co.obnoto.mangapark.data.model.ApiError
import protocol.api.response.GravureDetailResponse
import timber.log.Timber

class LegacyGravureDetailActivity : BaseActivity(), LegacyGravureDetailView, View.OnClickListener,
        PlayerControlView.VisibilityListener, CommonDialog.CommonDialogListener {

    /**
     * プレイヤーの状態
     */
    enum class ScreenMode {
        /**
         * Full shows only the full-screen button and is set on return to portrait. Small shows
         * only the shrink button and is set on entering landscape. Disable hides both buttons.
         */
        Full,
        Small,
        Disable
    }

    /**
     * プレイヤーの状態
     */
    enum class PlayerButtonState {
        /**
         * Play shows only the play icon and Pause shows only the pause icon. Disable, or any other
         * value, hides both icons.
         */
        Play,
        Pause,
        Disable
    }


    /**
     * ChapterClickListener also uses this to release the player. It is set only by
     * AndroidInjection.inject in onCreate.
     */
    @Inject
    lateinit var presenter: LegacyGravureDetailPresenter //プレゼンター

    /**
     * Assigned only in showChapter, so reading it before a response has arrived throws.
     */
    private lateinit var adapter: LegacyGravureDetailAdapter //アダプター

    private val binding: GravureDetailLegacyBinding by ActivityBinder.bindContentView<GravureDetailLegacyBinding>(
        this,
        R.layout.activity_gravure_detail_legacy
    )

    /**
     * 話IDを取得（プレイヤー用）
     */
    private var chapterId = 0

    /**
     * Playerの規定値の高さ
     */
    private var playerHeight = 0

    /**
     * リスト選択済みフラグ
     */
    internal var bannerClicked = false

    companion object Companion {

        /**
         * The "chapterId" key must match the one onCreate reads. Chapter rows pass the tapped
         * row's id here.
         */
        fun createIntent(context: Context, chapterId: Int): Intent {
            val intent = Intent(context, LegacyGravureDetailActivity::class.java)
            intent.putExtra("chapterId", chapterId)
            return intent
        }
    }

    /**
     * Releases the player before finishing so playback stops at once. onDestroy calls release
     * again later.
     */
    private fun closeScreen() {
        // プレイヤーを開放
        presenter.release()
        finish()
    }

    /**
     * ランドスケープモードかどうかを返す
     */
    private fun isLandscape(): Boolean {
        // Both onBackPressed and toggleFullscreen branch on this value.
        return resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    override fun updatePlayerView() {
        binding.mainSimpleExoPlayerView.showController()
    }

    /**
     * プレイヤーのコントローラの表示非表示の変化をプレゼンターへ通知
     *
     * @param visibility new View visibility, one of View.VISIBLE, View.INVISIBLE or View.GONE.
     */
    override fun onVisibilityChange(visibility: Int) {
        // 横画面.
        presenter.onControllerVisibilityChanged(visibility, isLandscape())
    }

    /**
     * メニューの表示非表示
     *
     * @param visibility Visibility.VISIBLE.
     */
    override fun setMenuLayoutVisibility(visibility: Int) {
        binding.menuRelativeLayout.visibility = visibility
    }

    /**
     * プレイヤーのサムネイルイメージの表示非表示
     *
     * @param visibility Visibility.VISIBLE.
     */
    override fun setThumbnailVisibility(visibility: Int) {
        binding.thumbnailImageView.visibility = visibility
    }

    /**
     * 戻るボタンが押された
     * ランドスケープの場合には縦に戻す
     */
    override fun onBackPressed() {
        // In landscape, back only leaves fullscreen. Only in portrait does it release the player
        // and close the screen.
        if (isLandscape()) {
            toggleFullscreen()
        } else {
            presenter.release()
            super.onBackPressed()
        }
    }

    /**
     * ボタンタップ監視
     *
     * @param view
     */
    override fun onClick(view: View) {
        // Only the four views registered in onCreate reach this method. Play and pause share one
        // toggle because setPlayButtonState shows at most one of them.
        when (view.id) {
            // 全画面ボタンがタップされた
            R.id.full_button_relative_layout -> {
                toggleFullscreen()
            }
        // プレイボタンがタップされた
            R.id.play_image_view, R.id.pause_image_view -> {
                presenter.togglePlayback()
            }
        // 閉じるボタンがタップされた
            R.id.close_relative_layout -> {
                closeScreen()
            }
        }
    }

    /**
     * 生成、初期化
     *
     * @param bundle
     */
    override fun onCreate(bundle: Bundle?) {
        // Injection runs before super.onCreate so that presenter is set before anything below uses
        // it.
        AndroidInjection.inject(this)
        super.onCreate(bundle)

        with(binding) {
            // The main content stays hidden until showChapter has filled it.
            ViewUtils.hide(mainLinearLayout)

            closeRelativeLayout.setOnClickListener(this@LegacyGravureDetailActivity)
            fullButtonRelativeLayout.setOnClickListener(this@LegacyGravureDetailActivity)
            playImageView.setOnClickListener(this@LegacyGravureDetailActivity)
            pauseImageView.setOnClickListener(this@LegacyGravureDetailActivity)

            // Playerを16:9で表示する為のパラメータ設定(縦画面)
            playerHeight = ScreenUtils.getScreenWidth(this@LegacyGravureDetailActivity) * 360 / 640
            // playerHeight is the screen width × 360 / 640 in integer math; for example, 1080 px
            // wide gives 607 px. It is also kept so toggleFullscreen can restore the portrait
            // size.
            val layoutParams =
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, playerHeight)
            playerRelativeLayout.layoutParams = layoutParams
        }

        // Falls back to -1 when the extra is missing, and that value goes to loadChapter as is.
        chapterId = intent.getIntExtra("chapterId", -1)
        // setPlayer reads chapterId, so chapterId must be set before initialize starts the
        // presenter.
        presenter.initialize()
    }


    /** 終了

     * @see android.app.Activity.onDestroy
     */
    override fun onDestroy() {
        // Last release point for every exit path, including finish after an error dialog.
        presenter.release()
        super.onDestroy()
    }


    /**
     * 停止した時（プレイヤーの一時停止）.
     *
     * @see android.app.Activity.onStop
     */
    override fun onStop() {
        // Lets the presenter pause playback before the activity stops.
        presenter.onStop()
        super.onStop()
    }

    /**
     * ホームボタン等でバックグラウンドへ移る時にプレゼンターへ通知する
     */
    override fun onUserLeaveHint() {

        // Called when the user leaves through Home or a similar action, not when the screen
        // finishes or another activity is started on purpose.
        presenter.onUserLeaveHint()
    }

    /**
     * リサイズ.
     */
    fun toggleFullscreen() {
        // The direction depends only on the current orientation: landscape goes back to portrait,
        // and portrait goes to landscape.
        var changeHeight: Int

        if (isLandscape()) {
            // 元のサイズに戻す
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            // Restores the stored 16:9 portrait height and shows the full-screen button again.
            changeHeight = playerHeight
            setScreenMode(LegacyGravureDetailActivity.ScreenMode.Full)
        } else {
            // リサイズmax表示
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            val displayMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getRealMetrics(displayMetrics)
            // Uses the smaller side of the real display, which is the height once rotated. For a
            // 1080×2340 display this gives 1080, so the player fills the screen height.
            changeHeight = minOf(displayMetrics.widthPixels, displayMetrics.heightPixels)
            setScreenMode(LegacyGravureDetailActivity.ScreenMode.Small)
        }

        // The new height is written into the existing layout params, so requestLayout is needed
        // for it to take effect.
        binding.playerRelativeLayout.layoutParams.height = changeHeight
        binding.playerRelativeLayout.requestLayout()
    }

    /**
     * バナーを表示する
     *
     * @param response
     */
    private fun showBanners(response: GravureDetailResponse) {
        val banners = response
        // With no events, any banners shown earlier stay in place. Otherwise the container is
        // cleared so that repeated responses do not add duplicates.
        if (banners.eventsCount == 0) {
            return
        }

        binding.bannerContainer.removeAllViews()

        for (banner in banners.eventsList) {
            // Inflated without a parent, so the root layout params in the banner XML are not
            // applied when addView attaches it.
            val layout = layoutInflater.inflate(R.layout.banner, null)
            val imageButton = layout.findViewById<ImageButton>(R.id.banner_img_button)
            val bannerFrameLayout = layout.findViewById<FrameLayout>(R.id.banner_ripple_effect_btn_frame_layout)
            val glideImageLoader = GlideImageLoader.with(applicationContext)
            glideImageLoader.load(banner.imageUrl).into(imageButton)
            // Each banner's listener captures its own event, maps it to a model and lets
            // ActionRouter open it.
            bannerFrameLayout.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val router = ActionRouter(this@LegacyGravureDetailActivity)
                    router.open(EventMapper.toModel(banner))
                }
            })
            binding.bannerContainer.addView(layout)
        }
    }

    override fun setLoading(isLoading: Boolean) {
        if (isLoading) {
            showProgress()
        } else {
            hideProgress()
        }
    }

    /**
     * ギャラリーを表示
     *
     * @param response
     */
    override fun showChapter(response: GravureDetailResponse) {
        with(binding) {
            // Everything on the page except the list and banners comes from thisChapter and the
            // response's top-level fields.
            val positionChapter = response.thisChapter
            ImageLoader.load(thumbnailImageView, this@LegacyGravureDetailActivity, positionChapter.imgUrl,
                ContextCompat.getDrawable(
                    this@LegacyGravureDetailActivity, R.drawable.placeholder_thumbnail)!!)
            setThumbnailVisibility(View.VISIBLE)
            titleTextView.text = positionChapter.title
            nameTextView.text = response.name
            threeSizeTextView.text = response.threeSize
            val updateDate = positionChapter.updatedAt
            val sdf = SimpleDateFormat("yyyy.MM.dd", Locale.JAPAN)
            // updatedAt is treated as seconds and multiplied by 1000 for Date, which expects
            // milliseconds, then formatted as yyyy.MM.dd in the Japanese locale.
            dateTextView.text = sdf.format(Date(updateDate * 1000))
            val description = response.description
            // The description is parsed as HTML in compact mode. LinkMovementMethod makes its
            // links tappable, and they are drawn in colorPrimary.
            descriptionTextView.text = HtmlCompat.fromHtml(description, HtmlCompat.FROM_HTML_MODE_COMPACT)
            descriptionTextView.movementMethod = LinkMovementMethod.getInstance()
            descriptionTextView.setLinkTextColor(
                ContextCompat.getColor(
                    this@LegacyGravureDetailActivity, R.color.colorPrimary))
            showBanners(response)

            listRecyclerView.layoutManager = LinearLayoutManager(this@LegacyGravureDetailActivity, LinearLayoutManager.VERTICAL, false)
            // Nested scrolling is turned off, so the list does not take part in nested scroll
            // handling.
            listRecyclerView.isNestedScrollingEnabled = false
            // A new adapter and click listener are built for each response. The listener needs
            // this binding to find the holder of the tapped row.
            adapter = LegacyGravureDetailAdapter(this@LegacyGravureDetailActivity, response,
                ChapterClickListener(this, this@LegacyGravureDetailActivity, response))
            listRecyclerView.adapter = adapter
            listRecyclerView.isFocusable = false

            // The playlist is requested only after the chapter response has arrived, because its
            // URL comes from that response.
            presenter.loadPlaylist(response.playlistUrl)

            ViewUtils.show(mainLinearLayout)

            val coin = response.common
            // Passes the receive data from the response's common section to CoinDialogHelper on
            // every chapter load.
            CoinDialogHelper.show(CoinMapper.toModel(coin.receive), this@LegacyGravureDetailActivity)
        }
    }

    /**
     * プレイヤーの上下左右の表示非表示切り替え
     *
     * @param mode
     */
    override fun setScreenMode(mode: ScreenMode) {
        when (mode) {
            LegacyGravureDetailActivity.ScreenMode.Full -> {
                ViewUtils.show(binding.fullButtonImageView)
                ViewUtils.hide(binding.smallButtonImageView)
            }
            LegacyGravureDetailActivity.ScreenMode.Small -> {
                ViewUtils.hide(binding.fullButtonImageView)
                ViewUtils.show(binding.smallButtonImageView)
            }
            else -> {
                ViewUtils.hide(binding.smallButtonImageView)
                ViewUtils.hide(binding.fullButtonImageView)
            }
        }
    }

    /**
     * プレイヤーのボタンの表示非表示切り替え
     *
     * @param mode
     */
    override fun setPlayButtonState(mode: PlayerButtonState) {
        // Only one of the play and pause icons is ever visible, which is why onClick can treat
        // both ids as the same toggle.
        when (mode) {
            LegacyGravureDetailActivity.PlayerButtonState.Play -> {
                ViewUtils.show(binding.playImageView)
                ViewUtils.hide(binding.pauseImageView)
            }
            LegacyGravureDetailActivity.PlayerButtonState.Pause -> {
                ViewUtils.hide(binding.playImageView)
                ViewUtils.show(binding.pauseImageView)
            }
            else -> {
                //disable、未設定
                ViewUtils.hide(binding.playImageView)
                ViewUtils.hide(binding.pauseImageView)
            }
        }
    }

    /**
     * プレイヤーのセット
     *
     * @param exoPlayer
     */
    override fun setPlayer(exoPlayer: SimpleExoPlayer) {
        // The visibility listener is set before the player so controller changes reach the
        // presenter. loadChapter is requested only once a player is attached.
        binding.mainSimpleExoPlayerView.setControllerVisibilityListener(this)
        binding.mainSimpleExoPlayerView.player = exoPlayer

        presenter.loadChapter(chapterId)
    }

    /**
     * エラー表示
     *
     * @param e
     */
    override fun showError(e: ApiError) {
        // Each error gets a new, empty Bundle for the handler.
        ApiErrorHandler(this, Bundle()).handle(e)
    }

    //エラーハンドリング
    override fun onMyDialogSucceeded(requestCode: Int, tag: Int, mydialogBundle: Bundle) {
        Timber.d("onMyDialogSucceeded")

        // Retry reloads the same chapterId through the presenter. Close finishes the screen
        // without releasing here, so release is left to onDestroy.
        ApiErrorHandler.onDialogSucceeded(requestCode, tag, object : ApiErrorHandler.DialogCallback {
            override fun onRetry() {
                Timber.d("onRetry")
                // エラー後のリトライ処理
                presenter.loadChapter(chapterId)
            }

            override fun onClose() {
                Timber.d("onClose")
                finish()
            }
        })
    }

    override fun onMyDialogCancelled(requestCode: Int, mydialogBundle: Bundle) {
        Timber.d("onMyDialogCancelled")

        // Cancelling the error dialog also finishes the screen, and onDestroy then releases the
        // player.
        ApiErrorHandler.onDialogCancelled(requestCode, object : ApiErrorHandler.CancelListener {
            override fun onCancel() {
                Timber.d("onCancel")
                finish()
            }
        })
    }
}
