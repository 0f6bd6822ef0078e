/*
 * Shows search results as a tabbed pager, for either a keyword search or a search for other titles
 * by the same author as a given title. onCreate fills the mode, keyword, title, title ID and genre
 * fields from the saved bundle or the launch intent, then builds the toolbar and pager from them.
 * The pager adapter gets one page per SearchTab, and a same-author search opens on the tab that
 * matches the source title's genre. Pages report their result counts back through setTabTitle,
 * which rewrites the tab labels.
 */
package jp.co.obnoto.mangapark.view.search.new_result

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import dagger.android.AndroidInjection
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.binding.NewSearchResultBinding
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.view.search.result.LegacySearchMode
import jp.co.obnoto.mangapark.data.model.view.search.result.SearchTab
import jp.co.obnoto.mangapark.util.ActivityBinder
import jp.co.obnoto.mangapark.view.common.BaseActivity
import jp.co.obnoto.mangapark.data.model.view.SearchResultTabs

class NewSearchResultActivity : BaseActivity(), SearchResultTabs.TabTitleListener {
    private val binding: NewSearchResultBinding by ActivityBinder.bind(
        this,
        R.layout.activity_new_search_result
    )

    /**
     * These defaults stay in place whenever readIntentExtras returns early, so the pager is still
     * built, with UNRECOGNIZED mode and an empty keyword.
     */
    private var searchMode: LegacySearchMode = LegacySearchMode.UNRECOGNIZED
    private var keyword: String = ""
    private var title: String = ""
    private var titleId: Int = -1
    private var titleGenre = TitleGenre.NONE

    private fun readIntentExtras(savedInstanceState: Bundle?) {
        // Extras are read only on first creation. When restoring from saved state, the fields
        // are taken from the saved bundle and the method returns before reading the extras.
        if (savedInstanceState != null) {
            // A missing or unknown code becomes -1 or null and falls back to UNRECOGNIZED.
            searchMode = LegacySearchMode.fromCode(savedInstanceState.getInt(PARAM_MODE, -1))
                ?: LegacySearchMode.UNRECOGNIZED
            keyword = savedInstanceState.getString(PARAM_KEYWORD) ?: ""
            title = savedInstanceState.getString(STATE_TITLE) ?: ""
            titleId = savedInstanceState.getInt(PARAM_TITLE_ID, -1)
            // The genre is restored by its enum name, which onSaveInstanceState writes with
            // titleGenre.name.
            titleGenre = savedInstanceState.getString(PARAM_TITLE_GENRE)
                ?.let { TitleGenre.valueOf(it) } ?: TitleGenre.NONE
            return
        }

        // -1 marks an absent extra, so a caller must always supply a mode.
        val code = intent.getIntExtra(PARAM_MODE, -1)
        if (code == -1) {
            showPrimaryToast("\u4e0d\u6b63\u306a\u30de\u30f3\u30acPark\u30bf\u30b0\u306eID\u3067\u3059")
            return
        }
        // An unknown code leaves searchMode at UNRECOGNIZED, and no page runs a search.
        val mode = LegacySearchMode.fromCode(code) ?: return

        // A validation failure below shows a toast and returns, but setupViews still runs. Fields
        // assigned before the failing check, such as searchMode or keyword, keep their new values.
        searchMode = mode
        when (searchMode) {
            LegacySearchMode.KEYWORD -> {
                // The non-null assertion requires PARAM_KEYWORD in the intent. Both createIntent
                // overloads put it.
                val keyword = intent.getStringExtra(PARAM_KEYWORD)!!
                if (keyword.isBlank()) {
                    showPrimaryToast(getString(R.string.illegal_search_word))
                    return
                }
                this.keyword = keyword
                // The keyword doubles as the toolbar title.
                title = this.keyword
            }
            LegacySearchMode.SAME_AUTHOR_TITLE -> {
                val keyword = intent.getStringExtra(PARAM_KEYWORD)!!
                if (keyword.isBlank()) {
                    showPrimaryToast(getString(R.string.illegal_search_word))
                    return
                }
                this.keyword = keyword

                val titleId = intent.getIntExtra(PARAM_TITLE_ID, -1)
                // Only 0 is rejected here; an absent extra yields -1 and is stored as is.
                if (titleId == 0) {
                    showPrimaryToast(getString(R.string.illegal_title_id))
                    return
                }
                this.titleId = titleId

                // valueOf below needs a TitleGenre constant name and throws for any other
                // non-empty string.
                val genre = intent.getStringExtra(PARAM_TITLE_GENRE)!!
                if (genre.isEmpty()) {
                    showPrimaryToast(getString(R.string.illegal_title_genre_id))
                    return
                }
                titleGenre = TitleGenre.valueOf(genre)

                title = this.keyword
            }
            else -> {
                // NOP
            }
        }
    }

    private fun setupViews() {
        setupToolbar()
        setupViewPager()
    }

    private fun setupViewPager() {
        val adapter = NewSearchResultPagerAdapter(
            supportFragmentManager,
            SearchTab.values(),
            searchMode,
            keyword,
            titleId
        )
        binding.viewpager.adapter = adapter
        // Keeping as many offscreen pages as there are tabs keeps every tab page alive while the
        // user swipes between them.
        binding.viewpager.offscreenPageLimit = SearchTab.values().size

        binding.tabs?.apply {
            setupWithViewPager(binding.viewpager)
            // Only the RENTAL tab's text is drawn in bold.
            setTabTypeface(SearchTab.RENTAL.position, Typeface.DEFAULT_BOLD)
        }

        // This runs after the adapter is set, so currentItem can move to a page that exists.
        selectInitialTab(searchMode, titleGenre)
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.apply {
            // The activity's title field is named explicitly because a bare title inside apply
            // would resolve to the action bar's own title property.
            title = this@NewSearchResultActivity.title
            setDisplayHomeAsUpEnabled(true)
        }

        binding.toolbar.setNavigationOnClickListener { finish() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // dagger-android expects inject to be called before super.onCreate, so injected members
        // are set before the base class creates anything.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)

        // The fields must be filled before setupViews, because both the toolbar title and the
        // pager adapter read them.
        readIntentExtras(savedInstanceState)
        setupViews()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The same keys serve for the intent extras and the saved state, which lets
        // readIntentExtras restore both through one set of names. Only the title uses its own key.
        outState.putInt(PARAM_MODE, searchMode.code)
        outState.putString(PARAM_KEYWORD, keyword)
        outState.putString(STATE_TITLE, title)
        outState.putInt(PARAM_TITLE_ID, titleId)
        outState.putString(PARAM_TITLE_GENRE, titleGenre.name)
    }

    private fun selectInitialTab(mode: LegacySearchMode, genre: TitleGenre) {
        when (mode) {
            LegacySearchMode.SAME_AUTHOR_TITLE -> {
                val position = when (genre) {
                    TitleGenre.MANGA -> SearchTab.RENTAL.position
                    TitleGenre.COMIC, TitleGenre.MAGAZINE -> SearchTab.COMIC.position
                    TitleGenre.LAB -> SearchTab.LAB.position
                    else -> SearchTab.UNRECOGNIZED.position
                }
                binding.viewpager.currentItem = position
            }
            else -> {
                // NOP
            }
        }
    }

    override fun setTabTitle(titleCount: Int, tab: SearchTab) {
        // For example, a count of 12 is shown as the tab's label followed by "(12)".
        val title = "${tab.label}($titleCount)"
        binding.tabs.getTabTextView(tab.position).text = title
    }

    companion object {
        /**
         * Carries only the mode and keyword, which is all the KEYWORD branch of readIntentExtras
         * reads.
         */
        fun createIntent(context: Context, modeLegacy: LegacySearchMode, keyword: String): Intent {
            val intent = Intent(context, NewSearchResultActivity::class.java)
            intent.putExtra(PARAM_MODE, modeLegacy.code)
            intent.putExtra(PARAM_KEYWORD, keyword)

            return intent
        }

        /**
         * Also carries the title ID and genre, which the SAME_AUTHOR_TITLE branch reads as
         * required extras.
         */
        fun createIntent(
            context: Context,
            modeLegacy: LegacySearchMode,
            titleId: Int,
            keyword: String,
            titleGenre: TitleGenre
        ): Intent {
            val intent = Intent(context, NewSearchResultActivity::class.java)
            intent.putExtra(PARAM_MODE, modeLegacy.code)
            intent.putExtra(PARAM_TITLE_ID, titleId)
            intent.putExtra(PARAM_KEYWORD, keyword)
            intent.putExtra(PARAM_TITLE_GENRE, titleGenre.toString())

            return intent
        }

        private const val PARAM_MODE = "mode"
        private const val PARAM_KEYWORD = "keyword"
        private const val PARAM_TITLE_ID = "titleId"
        private const val PARAM_TITLE_GENRE = "titleGenre"

        private const val STATE_TITLE = "title"
    }
}
