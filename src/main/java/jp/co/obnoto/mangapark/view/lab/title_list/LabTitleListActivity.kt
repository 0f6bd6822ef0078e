/*
 * Shows one lab title list (ranking, category, contest or pickup) in a RecyclerView. The list type
 * and id come from the saved state or the launch intent and are resolved in onCreate, then passed
 * to the injected presenter. The presenter calls back through the setup methods,
 * setLoadingIndicator, showEmpty or showApiErrorDialog. Each setup method sets the toolbar title
 * and builds a Groupie adapter whose item kind depends on the list type. Error-dialog callbacks
 * either ask the presenter to reload with the same type and id or close the screen.
 */
package jp.co.obnoto.mangapark.view.lab.title_list

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dagger.android.AndroidInjection
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder
import io.grpc.StatusRuntimeException
import javax.inject.Inject
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.binding.ActivityLabTitleListBinding
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.util.ApiErrorHandler
import jp.co.obnoto.mangapark.util.extension.ActivityBinder
import jp.co.obnoto.mangapark.util.extension.hide
import jp.co.obnoto.mangapark.util.extension.setup
import jp.co.obnoto.mangapark.util.extension.show
import jp.co.obnoto.mangapark.util.placeholderDrawable
import jp.co.obnoto.mangapark.view.common.BaseActivity
import jp.co.obnoto.mangapark.view.common.CommonDialog
import jp.co.obnoto.mangapark.view.manga.title_detail.LegacyMangaTitleDetailActivity
import proto.api.lab.CategoryResponse
import proto.api.lab.ContestResponse
import proto.api.lab.PickupResponse
import proto.api.lab.RankingResponse
import proto.api.lab.Title
import timber.log.Timber

class LabTitleListActivity : BaseActivity(), LabTitleListView, CommonDialog.CommonDialogListener {

    companion object Launcher {
        /**
         * The type is stored as its int value rather than the enum. The id defaults to 0 here,
         * while readArguments only falls back to -1 when the extra is missing entirely.
         */
        fun createIntent(
            context: Context,
            type: ListType,
            id: Int = 0
        ) = Intent(context, LabTitleListActivity::class.java).apply {
            putExtra(ListTypeKey, type.value)
            putExtra(ListIdKey, id)
        }
    }

    /**
     * itemId and listType are filled by readArguments during onCreate. Reading listType before
     * that throws, because it is lateinit.
     */
    private var itemId = 0
    private lateinit var listType: ListType

    @Inject
    lateinit var presenter: LabTitlePresenter
    private val binding: ActivityLabTitleListBinding by ActivityBinder.bind(this, R.layout.activity_lab_title_list)

    enum class ListType(val value: Int) {
        @Suppress("UNUSED")
        RANKING(0),

        @Suppress("UNUSED")
        CATEGORY(1),

        @Suppress("UNUSED")
        CONTEST(2),

        @Suppress("UNUSED")
        FEEDBACK(3),

        // 予期しない値が入った場合は未対応
        UNRECOGNIZED(-1);
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate, so the presenter field is already set for every
        // later step of creation.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        // readArguments must come first, because presenter.onCreate receives the listType and
        // itemId that it fills.
        readArguments(savedInstanceState)
        presenter.onCreate(listType, itemId)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.run {
            putInt(ListTypeKey, listType.value)
            putSerializable(ListIdKey, itemId)
        }
    }

    private fun readArguments(savedInstanceState: Bundle?) {
        val type: Int
        // A non-null saved state takes precedence, so a recreated activity reuses the values
        // written in onSaveInstanceState instead of re-reading the intent.
        if (savedInstanceState != null) {
            type = savedInstanceState.getInt(ListTypeKey, -1)
            itemId = savedInstanceState.getInt(ListIdKey, -1)
        } else {
            type = intent.getIntExtra(ListTypeKey, -1)
            itemId = intent.getIntExtra(ListIdKey, -1)
        }
        // associateBy builds a map from each value to its constant, for example 2 to CONTEST. Any
        // int without a match, including the -1 default, maps to UNRECOGNIZED.
        listType = ListType.values().associateBy { it.value }[type] ?: ListType.UNRECOGNIZED
    }

    private fun setToolbarTitle(title: String) {
        binding.toolbar.setup(title, ContextCompat.getColor(this, R.color.colorPrimary), this)
    }

    override fun moveToDetail(titleId: Int) {
        Timber.d("moveToDetail $titleId")
        startActivity(LegacyMangaTitleDetailActivity.createIntent(this, titleId, TitleGenre.LAB))
    }

    private fun getPlaceholderDrawable() = placeholderDrawable(this)

    private fun createAdapter(list: List<Title>): GroupAdapter<GroupieViewHolder> {
        val adapter = GroupAdapter<GroupieViewHolder>()

        // Both branches start with an 8-stroke SpacerItem at adapter position 0. Ranking rows get
        // their zero-based index from withIndex, so the third title gets 2. The other three types
        // share TitleItem, which also receives listType. UNRECOGNIZED throws, so an adapter is
        // built only for the four known types.
        when (listType) {
            ListType.RANKING -> {
                adapter.add(SpacerItem(spacerStrokeSize = 8))
                list.withIndex().forEach { it ->
                    adapter.add(RankingItem(it.index, it.value, presenter, getPlaceholderDrawable()))
                }
            }

            ListType.CATEGORY,
            ListType.CONTEST,
            ListType.FEEDBACK -> {
                adapter.add(SpacerItem(spacerStrokeSize = 8))

                list.forEach {
                    adapter.add(TitleItem(listType, it, presenter, getPlaceholderDrawable()))
                }
            }

            ListType.UNRECOGNIZED -> throw Exception("type is UNRECOGNIZED")
        }

        return adapter
    }

    private fun setupList(list: List<Title>) {
        binding.recyclerView.apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            setHasFixedSize(true)
            // The orientation comes from a fresh default LinearLayoutManager, which is vertical.
            // This matches the layout manager set just above it.
            addItemDecoration(SkipFirstDivider(this, context, LinearLayoutManager(context).orientation))
            adapter = createAdapter(list)
        }
    }

    override fun setupCategory(response: CategoryResponse) {
        Timber.d("setup")
        // An empty category response has no first title to read the category name from, so the
        // screen shows a toast and closes. The return keeps setupList from running afterwards.
        if (response.titlesList.isEmpty()) {
            showToast(getString(R.string.error_grpc_unknown_title))
            finish()
            return
        }
        // The toolbar title is the category field of the first title.
        setToolbarTitle(response.titlesList.first().category)
        setupList(response.titlesList)
    }

    override fun setupPickup(response: PickupResponse) {
        Timber.d("setup")
        setToolbarTitle(getString(R.string.pickup_titles))
        setupList(response.titlesList)
    }

    override fun setupRanking(response: RankingResponse) {
        Timber.d("setup")
        setToolbarTitle(getString(R.string.ranking_title))
        setupList(response.titlesList)
    }

    override fun setupContest(response: ContestResponse) {
        Timber.d("setup")
        setToolbarTitle(response.contestName)
        setupList(response.titlesList)
    }

    override fun setLoadingIndicator(isShow: Boolean) {
        Timber.d("setLoadingIndicator")
        if (isShow) {
            binding.progressBar.show()
        } else {
            binding.progressBar.hide()
        }
    }

    /**
     * The presenter uses this for a contest with no titles. The list is hidden and the empty
     * layout is shown with the no_post_yet text.
     */
    override fun showEmpty(toolbarTitle: String) {
        setToolbarTitle(toolbarTitle)
        binding.recyclerView.hide()
        binding.empty.run {
            root.show()
            noDataTextView.text = getString(R.string.no_post_yet)
        }
    }

    override fun showApiErrorDialog(e: StatusRuntimeException) {
        Timber.d("showApiErrorDialog")
        // A new ApiErrorHandler with an empty Bundle is created for each error. Its dialog results
        // come back through onDialogSucceeded and onDialogCancelled.
        ApiErrorHandler(this, Bundle()).handle(e)
    }

    override fun onDialogSucceeded(requestCode: Int, resultCode: Int, params: Bundle) {
        Timber.d("onMyDialogSucceeded")
        ApiErrorHandler.handleDialogSucceeded(
            requestCode,
            resultCode,
            object : ApiErrorHandler.DialogCallback {
                override fun onRetry() {
                    Timber.d("onRetry")
                    // Retrying passes the same listType and itemId, so the request that failed is
                    // the one repeated.
                    presenter.reload(listType, itemId) // 再読込
                }

                override fun onClose() {
                    Timber.d("onClose")
                    finish()
                }
            }
        )
    }

    override fun onDialogCancelled(requestCode: Int, params: Bundle) {
        Timber.d("onMyDialogCancelled")
        ApiErrorHandler.handleDialogCancelled(
            requestCode,
            object : ApiErrorHandler.CancelListener {
                override fun onCancel() {
                    Timber.d("onCancel")
                }
            }
        )
    }

    class SkipFirstDivider(view: RecyclerView, context: Context, orientation: Int) : DividerItemDecoration(context, orientation) {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // Position 0 is always the leading SpacerItem from createAdapter. setEmpty gives it
            // zero offsets, while every other row keeps the divider's normal spacing.
            if (parent.getChildAdapterPosition(view) == 0) {
                outRect.setEmpty()
            } else {
                super.getItemOffsets(outRect, view, parent, state)
            }
        }
    }
}

/**
 * The same keys are used for the intent extras and the saved-state bundle, which lets
 * readArguments read either source the same way.
 */
private const val ListTypeKey = "typeId"
private const val ListIdKey = "id"
