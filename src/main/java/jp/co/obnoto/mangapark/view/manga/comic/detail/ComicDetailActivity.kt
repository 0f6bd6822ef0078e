/*
 * Shows the detail screen for one comic chapter and routes every action on it through an injected
 * presenter. onCreate reads the chapter id, the purchased and recovery flags and the genre from
 * the intent, then asks the presenter to load. The presenter answers through the ComicDetailView
 * callbacks. showTitleInfo builds the colored header, the trial and read buttons and up to three
 * recommendation rows, each padded to three cards. Viewer launches use request code 100, and
 * onActivityResult reacts to that code. The recovery path depends on a flag on MainApplication
 * that one build variant sets and resumeFromRecovery clears, so the viewer is reopened only once.
 */
package jp.co.obnoto.mangapark.view.manga.comic.detail

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Space
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import dagger.android.AndroidInjection
import jp.co.obnoto.mangapark.data.model.ColorCode
import io.grpc.StatusRuntimeException
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import jp.co.obnoto.mangapark.MainApplication
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.BillingItem
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.Coin
import jp.co.obnoto.mangapark.data.model.Colors
import jp.co.obnoto.mangapark.data.model.MangaViewerRequest
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.chapterPlaceholder
import jp.co.obnoto.mangapark.data.model.view.comic.detail.ComicDetailModel
import jp.co.obnoto.mangapark.data.model.view.search.result.SearchCategory
import jp.co.obnoto.mangapark.data.model.view.section.StoreSection
import jp.co.obnoto.mangapark.data.model.view.section.StoreTag
import jp.co.obnoto.mangapark.databinding.ActivityComicDetailBinding
import jp.co.obnoto.mangapark.dialog.help.purchase.ComicPurchaseHelpDialogFragment
import jp.co.obnoto.mangapark.mapper.color.toColorInt
import jp.co.obnoto.mangapark.ui.manga.issue.list.IssueListActivity
import jp.co.obnoto.mangapark.ui.manga.volume.list.VolumeListActivity
import jp.co.obnoto.mangapark.util.ApiErrorHandler
import jp.co.obnoto.mangapark.util.ColorUtil
import jp.co.obnoto.mangapark.util.DeviceUtils
import jp.co.obnoto.mangapark.util.ImageUtil
import jp.co.obnoto.mangapark.util.ext.bind
import jp.co.obnoto.mangapark.util.ext.emptyIfNull
import jp.co.obnoto.mangapark.util.ext.loadImage
import jp.co.obnoto.mangapark.util.ext.setAuthorText
import jp.co.obnoto.mangapark.util.ext.setup
import jp.co.obnoto.mangapark.util.ext.show
import jp.co.obnoto.mangapark.view.billing.BillingActivity
import jp.co.obnoto.mangapark.view.common.BaseActivity
import jp.co.obnoto.mangapark.view.common.CommonDialog
import jp.co.obnoto.mangapark.view.common.CommonDialogs
import jp.co.obnoto.mangapark.view.manga.title_detail.LegacyMangaTitleDetailActivity
import jp.co.obnoto.mangapark.view.manga.viewer.MangaViewerActivity
import jp.co.obnoto.mangapark.view.search.new_result.NewSearchResultActivity
import jp.co.obnoto.mangapark.view.store.comic_list.StoreComicListActivity
import timber.log.Timber

/**
 * Acts as the presenter's view and also as the listener for the coin confirmation dialog and the
 * common error dialogs, so their results arrive as callbacks on this activity.
 */
class ComicDetailActivity : BaseActivity(), ComicDetailView,
    CommonDialogs.ConfirmDialogListener, CommonDialog.CommonDialogListener {

    companion object {

        /**
         * Building this intent has a side effect: it sets recoveryFlag on the application before
         * the activity even starts, and resumeFromRecovery later depends on that flag. The genre
         * is stored as its toString text, which onCreate turns back into an enum with
         * TitleGenre.valueOf, so the two must match.
         */
        fun build(activity: Activity, chapterId: Int, isChapterPurchased: Boolean, isRecovery: Boolean, titleGenre: TitleGenre): Intent {
            return Intent(activity, ComicDetailActivity::class.java).apply {
                putExtra("chapterId", chapterId)
                putExtra("isChapterPurchased", isChapterPurchased)
                putExtra("isRecovery", isRecovery)
                (activity.application as MainApplication).recoveryFlag = true

                putExtra("titleGenre", titleGenre.toString())
            }
        }

        /**
         * Leaves out the purchased and recovery extras, so onCreate reads both as false and the
         * recovery path never runs; openOtherTitle uses this variant.
         */
        fun build(context: Context, chapterId: Int, titleGenre: TitleGenre): Intent {
            return Intent(context, ComicDetailActivity::class.java).apply {
                putExtra("chapterId", chapterId)
                putExtra("titleGenre", titleGenre.toString())
            }
        }

        private var parentActivityNameKey = "parentActivityName"
    }

    private val binding by bind<ActivityComicDetailBinding>(R.layout.activity_comic_detail)

    /**
     * Holds 0 until onCreate runs and -1 when the intent has no id; retry and recovery reuse this
     * value.
     */
    private var chapterId = 0
    private var chapterPurchased = false
    private var recovery = false
    /**
     * Holds the delayed finish started by openOtherTitle, so clearing it in onDestroy cancels a
     * finish that is still pending.
     */
    private val disposables = CompositeDisposable()
    /**
     * Stays NONE until the intent's genre extra is parsed; recommendations, viewer requests and
     * searches read it.
     */
    private var titleGenre = TitleGenre.NONE

    @Inject
    lateinit var presenter: ComicDetailListener

    override fun onCreate(savedInstanceState: Bundle?) {
        // The presenter is injected before super.onCreate, so it is set before this method uses it
        // below.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)

        // -1 is the sentinel for a missing id; a toast is shown, but loading below still proceeds
        // with -1 whenever a genre extra is present.
        chapterId = intent.getIntExtra("chapterId", -1)
        if (chapterId == -1) {
            showToast(getString(R.string.illegal_chapter_id))
        }
        chapterPurchased = intent.getBooleanExtra("isChapterPurchased", false)
        recovery = intent.getBooleanExtra("isRecovery", false)

        // Draws the cover from the intent right away. loadThumbnail returns early once a drawable
        // is set, so this early image is kept when bindTitleInfo later passes the model's URL.
        intent.getStringExtra("thumbnailImgUrl")?.let { imgUrl ->
            val imageView = binding.titleInfoInclude.findViewById<ImageView>(R.id.thumbnail_image)
            loadThumbnail(imageView, imgUrl)
        }

        intent.getStringExtra(parentActivityNameKey)

        // Loading starts only when a genre extra exists; without it presenter.load is never
        // called. valueOf throws for a text that names no TitleGenre constant.
        intent.getStringExtra("titleGenre")?.let {
            titleGenre = TitleGenre.valueOf(it)
            presenter.load(chapterId, titleGenre)
        }
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    override fun onRestart() {
        super.onRestart()
        presenter.onRestart()
    }

    override fun onStop() {
        presenter.onStop()
        super.onStop()
    }

    override fun setLoading(isLoading: Boolean) {
        if (isLoading) showLoading() else hideLoading()
    }

    /**
     * Colors come from the model and are converted once here. Every non-empty recommendation row
     * is appended to groupList, followed by a 12dp spacer, in a fixed order: primary section,
     * genre-specific list, then general recommendations. Recovery handling runs only after the
     * whole layout is built.
     */
    override fun showTitleInfo(model: ComicDetailModel) {
        val primaryColor = toColorInt(model.colors().primary())
        val accentColor = toColorInt(model.colors().accent())

        binding.scrollView.setBackgroundColor(toColorInt(model.colors().background()))
        applyStatusBarColor(primaryColor)
        pickRecommendationsTitle(model.chapter().name(), primaryColor)
        bindTitleInfo(model, accentColor, primaryColor)

        if (model.primarySection().items().any()) {
            addRecommendSection(binding.groupList, model.primarySection(), model.titleId(), model.colors(), model.primarySection().tag())
            addSpacer(binding.groupList, 12)
        }
        // pickRecommendations builds a fresh section on each call. For genres other than MAGAZINE
        // and COMIC it returns an empty one, so this row is skipped.
        if (pickRecommendations(model).items().any()) {
            val recommendations = pickRecommendations(model)
            addRecommendSection(binding.groupList, recommendations, model.titleId(), model.colors(), recommendations.tag())
            addSpacer(binding.groupList, 12)
        }
        if (model.recommendationSection().items().any()) {
            addRecommendSection(binding.groupList, StoreSection.from(model.recommendationSection()), model.titleId(), model.colors(), model.recommendationSection().tag())
            addSpacer(binding.groupList, 12)
        }
        resumeFromRecovery(model.chapter())

        // The purchase help appears only on a normal open, never while recovering into the viewer,
        // and the helper below adds a network check.
        if (!recovery) {
            if (model.shouldShowPurchaseHelp()) {
                showPurchaseHelpDialogIfNeeded()
            }
        }
    }

    private fun showPurchaseHelpDialogIfNeeded() {
        if (isNetworkAvailable()){
            ComicPurchaseHelpDialogFragment
                .newInstance()
                .show(supportFragmentManager, "ComicPurchaseHelpDialogFragment")
        }
    }

    /**
     * Maps the screen's genre to the matching list in the model. For any other genre it returns an
     * empty UNRECOGNIZED section, which callers treat as "show nothing".
     */
    private fun pickRecommendations(model: ComicDetailModel): StoreSection {
        return when (titleGenre) {
            TitleGenre.MAGAZINE -> StoreSection.from(model.magazineList())
            TitleGenre.COMIC -> StoreSection.from(model.comicList())
            else -> StoreSection(StoreTag.UNRECOGNIZED, ArrayList())
        }
    }

    /**
     * compositeColors lays the foreground_status_bar color over the title's primary color, so the
     * bar is the primary tinted by that overlay. Below Lollipop the bar color is left alone.
     */
    private fun applyStatusBarColor(color: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val colorDest = ColorUtils.compositeColors(
                ContextCompat.getColor(this, R.color.foreground_status_bar),
                color
            )
            window.statusBarColor = colorDest
        }
    }

    private fun pickRecommendationsTitle(title: String, primary: Int) {
        binding.toolbar.setup(title, primary, this)
    }

    // 読むボタンの表示処理
    private fun bindReadButton(comic: ComicDetailModel) {
        val wrapper = binding.titleInfoInclude.findViewById<RelativeLayout>(R.id.read_button_wrapper_relative)
        val icon = binding.titleInfoInclude.findViewById<ImageView>(R.id.read_button_icon_image)
        val text = binding.titleInfoInclude.findViewById<TextView>(R.id.read_button_text)
        val shape = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = 8f
            val color = toColorInt(comic.colors().primary())
            setColor(color)
            setStroke(ColorUtil.dpToPx(this@ComicDetailActivity, 1), color)
        }

        wrapper.show()
        wrapper.background = shape

        if (comic.chapter().isUnlocked) {
            text.text = getString(R.string.read)
            icon.visibility = View.GONE
        } else {
            text.text = getString(R.string.purchase_coin, comic.chapter().coinPrice().toString())
        }
        wrapper.setOnClickListener {
            if (comic.chapter().isUnlocked) {
                presenter.openViewer(comic.chapter().id())
            } else {
                presenter.purchaseChapter(comic.chapter())
            }
        }
    }

    /**
     * Error handling is delegated entirely to ApiErrorHandler, with an empty argument bundle.
     */
    override fun showError(e: StatusRuntimeException) {
        val args = Bundle()
        val handler = ApiErrorHandler(this, args)
        handler.handle(e)
    }

    /**
     * Refreshes only the trial and read buttons from a new model and leaves the header, text and
     * recommendation rows as they are.
     */
    override fun showContent(model: ComicDetailModel) {
        val textColor = toColorInt(model.colors().primary())
        bindTrialButton(model, textColor)
        bindReadButton(model)
    }

    override fun showMessage(message: String) {
        showToast(message)
    }

    override fun showPremiumHelp() {
    }

    override fun showSakiyomiHelp() {
    }

    /**
     * Uses the application context rather than this activity to build the billing intent.
     */
    override fun openBilling() {
        startActivity(BillingActivity.createIntent(applicationContext))
    }

    override fun openMangaViewer(
            contentId: Int,
            isOwned: Boolean,
            isOnCampaign: Boolean
    ) {
        // The fourth argument is true here and false in openMangaViewerWithoutRecord; that flag is
        // the only difference between the two methods. Both use request code 100, which
        // onActivityResult handles.
        val mangaViewerRequest = MangaViewerRequest.newComicRequest(
            contentId,
            isOwned,
            isOnCampaign,
            true,
            titleGenre)
        startActivityForResult(MangaViewerActivity.createIntent(this, mangaViewerRequest), 100)
    }

    override fun openMangaViewerWithoutRecord(
            contentId: Int,
            isOwned: Boolean,
            isOnCampaign: Boolean
    ) {
        val mangaViewerRequest = MangaViewerRequest.newComicRequest(
            contentId,
            isOwned,
            isOnCampaign,
            false,
            titleGenre)
        startActivityForResult(MangaViewerActivity.createIntent(this, mangaViewerRequest), 100)
    }

    /**
     * Shows the coin confirmation dialog, with null as the third argument; the billing item may
     * also be null.
     */
    override fun showCoinConsumeDialog(chapter: Chapter, billingItem: BillingItem?, coin: Coin) {
        CommonDialogs.newInstance(
            chapter,
            coin,
            null,
            titleGenre,
            billingItem
        ).show(supportFragmentManager, "coinConsumeConfirmDialog")
    }

    override fun openSameAuthorSearch(authorId: Int, authorName: String) {
        startActivity(
            NewSearchResultActivity.createIntent(
                this,
                SearchCategory.SAME_AUTHOR_TITLE,
                authorId,
                authorName,
                titleGenre)
        )
    }

    /**
     * COMIC opens the volume list and MAGAZINE the issue list; any other genre is ignored without
     * feedback.
     */
    override fun openTitleList(id: Int, titleGenre: TitleGenre) {
        when (titleGenre) {
            TitleGenre.COMIC -> {
                startActivity(VolumeListActivity.createIntent(this, id))
            }
            TitleGenre.MAGAZINE-> {
                startActivity(IssueListActivity.createIntent(this, id))
            }
            else -> {
                // no-op
            }
        }
    }

    override fun openOtherTitle(chapterId: Int) {
        // Opens a new detail screen through the variant without recovery extras. It then returns
        // RESULT_OK with an event name to the caller and finishes this screen after 500 ms,
        // observed on the main thread. If the activity is destroyed first, the timer is disposed
        // and finish is not called.
        val comicDetailShuttle = build(this, chapterId, titleGenre)
        startActivity(comicDetailShuttle)

        setResult(Activity.RESULT_OK, Intent().apply { putExtra("dataKeyEventName", "eventNameStartOtherTitle") })
        Observable.timer(500, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                finish()
            }
            .addTo(disposables)
    }

    override fun openSameAuthorTitles(authorId: Int) {
        startActivity(StoreComicListActivity.createIntent(this, StoreTag.SAME_AUTHOR_TITLES, authorId, TitleGenre.COMIC))
    }

    override fun openMagazineTitles(sortType: Int) {
        // sortType is passed in the same position where openSameAuthorTitles passes an author id.
        startActivity(StoreComicListActivity.createIntent(this, StoreTag.COMPONENT_TITLES, sortType, TitleGenre.MAGAZINE))
    }

    override fun openVolumeList(titleId: Int) {
        startActivity(VolumeListActivity.createIntent(this, titleId))
    }

    override fun openIssueList(titleId: Int) {
        startActivity(IssueListActivity.createIntent(this, titleId))
    }

    override fun onPurchaseClicked(id: Int) {
        Timber.d("onClickPurchase")
        // Forwards the id the dialog reports to the presenter's purchase flow.
        presenter.purchase(id)
    }

    override fun showPurchaseHelpDialog() {
        ComicPurchaseHelpDialogFragment.newInstance()
            .show(supportFragmentManager, "ComicPurchaselHelpDialogFragment")
    }

    /**
     * The result of an error dialog decides what happens next: retry reloads with the same chapter
     * id and genre, and close ends the screen.
     */
    override fun onDialogSucceeded(requestType: Int, resultType: Int, params: Bundle) {
        Timber.d("onMyDialogSucceeded")
        ApiErrorHandler.handleDialogResult(requestType, resultType, object : ApiErrorHandler.DialogCallback {
            override fun onRetry() {
                Timber.d("onRetry")
                presenter.load(chapterId, titleGenre)
            }

            override fun onClose() {
                Timber.d("onClose")
                finish()
            }
        })
    }

    /**
     * Only request 100 from the viewer is handled. A RESULT_OK carrying a positive
     * recommendComicTitleId opens the legacy title detail with the MANGA genre. A missing id,
     * which defaults to -1, or an id of 0 does nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            100 -> {
                if (resultCode != Activity.RESULT_OK) return

                val extras = data?.extras ?: return
                val id = extras.getInt("recommendComicTitleId", -1)
                if (id > 0) {
                    startActivity(LegacyMangaTitleDetailActivity.createIntent(
                        this,
                        id,
                        TitleGenre.MANGA))
                }
            }
        }
    }

    override fun onDialogAction(action: Int) {
    }

    /**
     * A cancelled error dialog is only logged; the screen stays as it is.
     */
    override fun onDialogCancelled(requestType: Int, params: Bundle) {
        Timber.d("onMyDialogCancelled")
        ApiErrorHandler.handleDialogCancel(requestType) {
            Timber.d("onCancel")
        }
    }

    /**
     * Binds the title block in order: header, cover, title and author, trial button, read button,
     * update note, description. Text uses the accent color, while buttons and the update note use
     * the primary color.
     */
    private fun bindTitleInfo(model: ComicDetailModel, accentColor: Int, primaryColor: Int) {
        bindHeaderMessage(model.headerMessage(), model.colors().primary())
        val thumbnail = binding.titleInfoInclude.findViewById<ImageView>(R.id.thumbnail_image)
        loadThumbnail(thumbnail, model.chapter().thumbnailUrl())
        bindTitle(model, accentColor)
        bindTrialButton(model, primaryColor)
        bindReadButton(model)
        bindUpdateInfo(model.chapter().updateInfo(), primaryColor)
        bindDescription(model.description(), accentColor)
    }

    // 試し読みボタンの表示処理
    private fun bindTrialButton(comic: ComicDetailModel, color: Int) {
        val trialButtonRelative = binding.titleInfoInclude.findViewById<RelativeLayout>(R.id.trial_reading_wrapper_relative)
        val trialButtonText = binding.titleInfoInclude.findViewById<TextView>(R.id.trial_reading_text)
        val space = binding.titleInfoInclude.findViewById<Space>(R.id.read_button_space)
        if (!comic.chapter().isUnlocked && comic.chapter().trialReadingStatus() != Chapter.TrialReadingStatus.NOT_AVAILABLE) {
            trialButtonText.text = "試し読みする"
            trialButtonText.setTextColor(color)
            trialButtonRelative.background = GradientDrawable().apply {
                cornerRadius = 8f
                setStroke(ColorUtil.dpToPx(this@ComicDetailActivity, 1), color)
            }
            trialButtonRelative.setOnClickListener {
                presenter.readTrial(comic.chapter().id())
            }
            return
        }
        trialButtonRelative.visibility = View.GONE
        trialButtonText.visibility = View.GONE
        space.visibility = View.GONE
    }

    /**
     * A blank message, including one made only of whitespace, returns before touching the views.
     * Otherwise the background is shown in the primary color through withAlpha and the text is
     * set.
     */
    private fun bindHeaderMessage(message: String, color: ColorCode) {
        if (message.isBlank()) {
            return
        }
        val background = binding.titleInfoInclude.findViewById<ConstraintLayout>(R.id.header_message_bg)
        background.show()
        background.setBackgroundColor(ColorUtil.withAlpha(color, "CC"))
        binding.titleInfoInclude.findViewById<TextView>(R.id.header_message).text = message
    }

    /**
     * Loads the image only when the view has no drawable yet, so the first successful bind wins.
     * The size is 120 by 172 dp, converted to pixels, and a placeholder of the same size is shown
     * meanwhile.
     */
    private fun loadThumbnail(thumbnail: ImageView, url: String) {
        if (thumbnail.drawable != null) {
            Timber.d("thumbnail.drawable != null")
            return
        }
        val width = ColorUtil.dpToPx(this, 120)
        val height = ColorUtil.dpToPx(this, 172)
        thumbnail.loadImage(width, height, url, ImageUtil.createPlaceholder(this, width, height))
    }

    /**
     * Tapping the author passes both the author and the title id to the presenter, which decides
     * where to navigate.
     */
    private fun bindTitle(comic: ComicDetailModel, color: Int) {
        val title = binding.titleInfoInclude.findViewById<TextView>(R.id.title_text)
        val author = binding.titleInfoInclude.findViewById<TextView>(R.id.author_text)
        title.text = comic.chapter().title()
        author.setAuthorText(comic.author())
        author.setOnClickListener {
            presenter.openAuthor(comic.author(), comic.titleId())
        }
        title.setTextColor(color)
        author.setTextColor(color)
    }

    private fun bindUpdateInfo(text: String?, color: Int) {
        val updateInfo = binding.titleInfoInclude.findViewById<TextView>(R.id.update_text)
        // A null or empty text hides the row. Otherwise the notice icon is tinted in the same
        // color as the text.
        if (text.emptyIfNull().isEmpty()) {
            updateInfo.visibility = View.GONE
            return
        }
        updateInfo.text = text
        updateInfo.setTextColor(color)
        updateInfo.setCompoundDrawablesWithIntrinsicBounds(
            ColorUtil.tintDrawable(R.drawable.mangadetail_icon_notice, color, this), null, null, null)
    }

    private fun bindDescription(text: String?, color: Int) {
        val descriptionText = binding.titleInfoInclude.findViewById<TextView>(R.id.description_text)
        // TextUtils.isEmpty covers both null and "", either of which hides the description.
        if (TextUtils.isEmpty(text)) {
            descriptionText.visibility = View.GONE
            return
        }
        descriptionText.text = text
        descriptionText.setTextColor(color)
    }

    /**
     * Inflates one recommendation row with a header and exactly three cards. The label uses the
     * chapter title for the two same-title and same-magazine tags and the name for all others.
     * Note that the label choice reads the tag parameter, while the header and card clicks read
     * section.tag().
     */
    private fun addRecommendSection(layout: LinearLayout, section: StoreSection, titleId: Int, colors: Colors, tag: StoreTag) {
        val chapters = section.items()
        if (chapters.isEmpty()) {
            return
        }
        val view = layoutInflater.inflate(R.layout.comic_detail_recommend, null)
        bindRecommendHeader(view, section.tag(), titleId, colors)
        val comicsLinear = view.findViewById<LinearLayout>(R.id.comic_detail_recommend_comics_linear)
        comicsLinear.removeAllViews()
        for (chapter in fillToThree(chapters)) {
            val item = layoutInflater.inflate(R.layout.item_recommend_comic, null)
            val titleText = item.findViewById<View>(R.id.item_recommend_comic_title_text) as TextView
            when (tag) {
                StoreTag.SAME_TITLE_CHAPTERS, StoreTag.SAME_MAGAZINE_CHAPTERS -> titleText.text = chapter.chapterTitle()
                else -> titleText.text = chapter.name()
            }
            bindRecommendItem(item, chapter.id(), chapter.name(), chapter.thumbnailUrl(), titleText, section.tag())
            comicsLinear.addView(item)
        }
        layout.addView(view)
    }

    // おすすめは3件で表示するため、多い分は切り詰め、足りない分は空のチャプターで埋める
    private fun fillToThree(chapters: List<Chapter>): List<Chapter> {
        val list = chapters.toMutableList()
        if (list.size == 3) {
            return list
        }
        if (list.size > 3) {
            return list.take(3).toMutableList()
        }
        if (list.size < 3) {
            for (i in 1..(3 - list.size)) {
                list.add(chapterPlaceholder())
            }
        }
        return list
    }

    /**
     * Every tag except RECOMMEND gets a visible "more" button that calls presenter.openMore with
     * the title id and this tag. For RECOMMEND the method returns early and leaves the button as
     * the layout defines it.
     */
    private fun bindRecommendHeader(view: View, tag: StoreTag, titleId: Int, colors: Colors) {
        view.findViewById<RelativeLayout>(R.id.comic_detail_recommend_wrapper_relative)
            .setBackgroundColor(ColorUtil.withAlpha(colors.primary(), "CC"))
        view.findViewById<ImageView>(R.id.comic_detail_recommend_icon_image)
            .setImageDrawable(ContextCompat.getDrawable(this, R.drawable.comic_listicon_osusume))
        view.findViewById<TextView>(R.id.comic_detail_recommend_header_title_text).setText(tag.title())
        val moreButton = view.findViewById<Button>(R.id.comic_detail_recommend_more_button)
        if (tag == StoreTag.RECOMMEND) {
            return
        }
        moreButton.show()
        moreButton.setOnClickListener {
            presenter.openMore(titleId, tag)
        }
    }

    /**
     * A card counts as a placeholder only when its URL and name are both empty and its id is 0.
     * INVISIBLE, unlike GONE, keeps the card's space, so the row still lays out in three columns.
     */
    private fun bindRecommendItem(item: View, id: Int, name: String, thumbnailUrl: String, titleText: TextView, tag: StoreTag) {
        val thumbnail = item.findViewById<View>(R.id.item_recommend_comic_thumbnail_image) as ImageView
        // 空のチャプターは枠だけ残して非表示にする
        if (TextUtils.isEmpty(thumbnailUrl) && TextUtils.isEmpty(name) && id == 0) {
            thumbnail.visibility = View.INVISIBLE
            titleText.visibility = View.INVISIBLE
            return
        }
        // Three columns share the screen width minus 18dp, and each card loses 5dp more; height is
        // width times 1.4351852. Example: if the screen is 1080px and 18dp and 5dp are 54px and
        // 15px, the width is (1080−54)/3−15 = 327 and the height is 469.
        val width = (DeviceUtils.getScreenWidth(this) - ColorUtil.dpToPx(this, 18)) / 3 - ColorUtil.dpToPx(this, 5)
        val height = (width * 1.4351852f).toInt()
        thumbnail.loadImage(width, height, thumbnailUrl, ImageUtil.createPlaceholder(this, width, height))
        thumbnail.setOnClickListener {
            presenter.openRecommend(id, tag)
        }
    }

    /**
     * Adds a full-width blank view of the given height in dp, which separates the recommendation
     * rows.
     */
    private fun addSpacer(layout: LinearLayout, heightDp: Int) {
        val view = View(this)
        view.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ColorUtil.dpToPx(this, heightDp))
        layout.addView(view)
    }

    // 復帰時はビューアを開き直す
    private fun resumeFromRecovery(chapter: Chapter) {
        if (recovery) {
            val application = application as MainApplication
            if (application.recoveryFlag) {
                if (chapterPurchased) {
                    presenter.readPurchasedChapter(chapter.id())
                } else {
                    presenter.readTrial(chapter.id())
                }
                application.recoveryFlag = false
            }
        }
    }
}
