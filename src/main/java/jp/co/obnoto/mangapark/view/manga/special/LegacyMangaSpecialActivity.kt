/*
 * Screen for one special feature. onCreate injects the presenter, asks it to load the special
 * whose id createIntent put in the extras, and attaches a MangaSpecialController to the recycler
 * view. The presenter calls back through LegacyMangaSpecialView. On success, the status bar and
 * collapsing toolbar take the special's color, the main visual is loaded and the data goes to the
 * controller. On failure, the error is sent to ApiErrorHandler tagged with LOAD_API_SPECIAL, and
 * its dialog results return through the CommonDialogListener methods.
 */
package jp.co.obnoto.mangapark.view.manga.special

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle

import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.os.bundleOf

import com.google.android.material.appbar.AppBarLayout

import dagger.android.AndroidInjection

import javax.inject.Inject

import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.binding.ActivityMangaSpecialLegacyBinding
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.view.MangaSpecialItem
import jp.co.obnoto.mangapark.ext.ModelMappers.ColorMapper
import jp.co.obnoto.mangapark.util.ActivityBindings.ActivityBinder
import jp.co.obnoto.mangapark.util.ActivityBindings.ImageLoader
import jp.co.obnoto.mangapark.util.ApiErrorHandler
import jp.co.obnoto.mangapark.view.common.BaseActivity
import jp.co.obnoto.mangapark.view.common.CommonDialog.CommonDialogListener
import jp.co.obnoto.mangapark.view.manga.title_detail.LegacyMangaTitleDetailActivity

import io.grpc.StatusRuntimeException

import timber.log.Timber

class LegacyMangaSpecialActivity : BaseActivity(), LegacyMangaSpecialView, CommonDialogListener {

    private val binding by ActivityBinder.bind<ActivityMangaSpecialLegacyBinding>(
            this,
            R.layout.activity_manga_special_legacy
    )

    @Inject
    lateinit var presenter: MangaSpecialPresenter2

    /**
     * Lazy so that the controller is built only after injection has set presenter; reading the
     * lateinit presenter before inject would throw UninitializedPropertyAccessException.
     */
    private val controller by lazy {
        MangaSpecialController(presenter)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection must run before loadSpecial and before the lazy controller is first read on
        // the next lines.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        // If the extra is missing, getIntExtra returns 0, and loadSpecial is still called with
        // that id.
        presenter.loadSpecial(intent.getIntExtra(EXTRA_SPECIAL_ID, 0))
        binding.recyclerView.setController(controller)
    }

    override fun showRefreshView(isLoading: Boolean) {
        if (isLoading) {
            showProgressDelayed()
        } else {
            hideProgress()
        }
    }

    override fun specialLoadSuccess(viewData: MangaSpecialItem) {
        // Inside apply, info, title and mainVisualUrl are viewData's own members. info.colorCode
        // colors both the status bar and the toolbar scrim, and bindData pushes the same item to
        // the controller.
        viewData.apply {
            tintStatusBar(ColorMapper.toColor(info.colorCode))
            setupToolbar(ColorMapper.toColor(info.colorCode), title)
            loadMainVisual(mainVisualUrl)
            bindData(viewData)
        }
    }

    override fun updateSpecialItem(viewData: MangaSpecialItem) {
        controller.setData(viewData)
    }

    override fun openTitleDetail(titleGenre: TitleGenre, titleId: Int) {
        startActivity(
                LegacyMangaTitleDetailActivity.MangaTitleDetailLauncher.createIntent(this, titleId, titleGenre)
        )
    }

    override fun specialLoadFailure(exception: StatusRuntimeException) {
        // Puts LOAD_API_SPECIAL under PARAM_LOAD_API_TYPE, the key that onRetry and onClose below
        // read from their params.
        ApiErrorHandler(this, bundleOf(Pair(PARAM_LOAD_API_TYPE, LOAD_API_SPECIAL))).handle(exception)
    }

    override fun onDialogSucceeded(requestCode: Int, resultCode: Int, params: Bundle) {
        Timber.d("onMyDialogSucceeded")
        ApiErrorHandler.onDialogSucceeded(
                requestCode,
                resultCode,
                object : ApiErrorHandler.DialogCallback {
                    override fun onRetry() {
                        Timber.d("onRetry")
                        // Bundle.getInt returns 0 when the key is absent, so reload would then be
                        // called with 0.
                        val loadApiType = params.getInt(PARAM_LOAD_API_TYPE)
                        presenter.reload(loadApiType)
                    }

                    override fun onClose() {
                        Timber.d("onClose")
                        // Finishes only for LOAD_API_SPECIAL, the type specialLoadFailure tags its errors with.
                        if (params.getInt(PARAM_LOAD_API_TYPE) == LOAD_API_SPECIAL) {
                            finish()
                        }
                    }
                })
    }

    override fun onDialogCancelled(requestCode: Int, params: Bundle) {
        Timber.d("onMyDialogCancelled")
        // A cancel only logs through OnCancelLogger; the screen stays open.
        ApiErrorHandler.onDialogCancelled(requestCode, OnCancelLogger)
    }

    private fun bindData(viewData: MangaSpecialItem) {
        controller.setData(viewData)
    }

    private fun loadMainVisual(url: String) {
        ImageLoader.load(binding.mainvisualImage, this, url, R.drawable.placeholder_main_visual)
    }

    private fun tintStatusBar(color: Int) {
        // compositeColors draws the foreground_status_bar color over the special's color, so the
        // overlay's alpha decides how much of the special's color shows; a fully opaque overlay
        // would hide it.
        val rgb = ContextCompat.getColor(this@LegacyMangaSpecialActivity, R.color.foreground_status_bar)
        val tintColor = ColorUtils.compositeColors(rgb, color)
        window.statusBarColor = tintColor
    }

    private fun setupToolbar(contentScrimColor: Int, title: String) {
        binding.collapsingToolbar.apply {
            setContentScrimColor(contentScrimColor)
            setStatusBarScrimColor(ContextCompat.getColor(this@LegacyMangaSpecialActivity, R.color.foreground_status_bar))
            isTitleEnabled = true
            // A single space is the placeholder for the expanded state. onOffsetChanged swaps in
            // the real title when the bar collapses and puts this placeholder back when it
            // expands.
            setTitle(" ")
        }

        binding.toolbar.apply {
            // Starts with the shadowed back icon for the expanded state; onOffsetChanged switches
            // to the plain icon when collapsed and back again.
            setNavigationIcon(R.drawable.appbar_btn_back_shadow)
            setTitleTextColor(Color.WHITE)
            setNavigationOnClickListener {
                finish()
            }
        }

        binding.appBar.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {

            // -1 means "not read yet". The range is cached on the first callback and is not read
            // again afterward.
            private var scrollRange = -1
            private var collapsed = false

            override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.totalScrollRange
                }

                // verticalOffset goes from 0 when expanded down to -totalScrollRange when fully
                // collapsed. With scrollRange 400, an offset of -400 gives 0 and counts as
                // collapsed, while -399 gives 1 and does not.
                if (scrollRange + verticalOffset <= 0) {
                    binding.collapsingToolbar.title = title
                    binding.toolbar.setNavigationIcon(R.drawable.appbar_btn_back)
                    collapsed = true
                } else if (collapsed) {
                    binding.collapsingToolbar.title = " "
                    binding.toolbar.setNavigationIcon(R.drawable.appbar_btn_back_shadow)
                    collapsed = false
                }
            }
        })
    }

    companion object {

        /**
         * Extra key shared by createIntent and onCreate.
         */
        private const val EXTRA_SPECIAL_ID = "specialId"
        private const val PARAM_LOAD_API_TYPE = "loadApiType"
        private const val LOAD_API_SPECIAL = 2001

        fun createIntent(context: Context, specialId: Int): Intent {
            return Intent(context, LegacyMangaSpecialActivity::class.java).apply {
                putExtra(EXTRA_SPECIAL_ID, specialId)
            }
        }
    }

    private object OnCancelLogger : ApiErrorHandler.CancelListener {
        override fun onCancel() {
            Timber.d("onCancel")
        }

    }
}
