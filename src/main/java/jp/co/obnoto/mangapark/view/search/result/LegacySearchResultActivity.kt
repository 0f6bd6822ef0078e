/*
 * Shows search results as a tabbed pager. onCreate injects dependencies, reads back the
 * SearchResultRequest that create stored in the intent, titles the toolbar from it and passes it
 * to the presenter's load. The presenter then answers through SearchResultView with showTabs or
 * hideTabs. showTabs fills the pager with one SearchResultPageFragment per tab and links the tab
 * strip to it.
 */
package jp.co.obnoto.mangapark.view.search.result

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.Parcelable
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import dagger.android.AndroidInjection
import javax.inject.Inject
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.binding.SearchResultBinding
import jp.co.obnoto.mangapark.data.model.SearchResultRequest
import jp.co.obnoto.mangapark.data.model.titleResId
import jp.co.obnoto.mangapark.data.model.view.SearchResultTabs.SearchResultTab
import jp.co.obnoto.mangapark.util.ext.bindContentView
import jp.co.obnoto.mangapark.util.ext.hide
import jp.co.obnoto.mangapark.util.ext.setTitle
import jp.co.obnoto.mangapark.view.common.BaseActivity
import jp.co.obnoto.mangapark.view.search.result.page.SearchResultPageFragment

class LegacySearchResultActivity : BaseActivity(), SearchResultView {

    companion object {
        /**
         * The extra key "request" must match the key onCreate reads. Otherwise the lookup returns
         * null and the cast there throws.
         */
        fun create(context: Context, request: SearchResultRequest): Intent =
                Intent(context, LegacySearchResultActivity::class.java).apply {
                    putExtra("request", request)
                }

        /**
         * Returns the companion itself, so factory.create(...), createIntent(...) and create(...)
         * all build the same intent.
         */
        val factory get() = this

        fun createIntent(context: Context, request: SearchResultRequest) = create(context, request)
    }

    @Inject
    lateinit var presenter: SearchResultPresenter

    // 以下のクラスの注入を行う
    @Suppress("unused")
    @Inject
    lateinit var fragmentInjector: dagger.android.DispatchingAndroidInjector<Fragment>

    private val binding = bindContentView<SearchResultBinding>(R.layout.activity_search_result_legacy)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injecting before super.onCreate sets presenter and fragmentInjector before fragments
        // restored by super are attached.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        intent?.let {
            // The result is cast to a non-null SearchResultRequest. An intent not built by create,
            // with no such extra, makes this line throw.
            val request = it.getParcelableExtra<Parcelable>("request") as SearchResultRequest
            setToolbarTitle(request.title())
            presenter.load(request)
        }
    }

    override fun showTabs(request: SearchResultRequest, tabs: List<SearchResultTab>) {
        binding.value.let {
            it.viewPager.let { viewPager ->
                viewPager.adapter = createPagerAdapter(request, tabs)
                // Keeps every page alive, for example all 3 fragments when there are 3 tabs.
                // Switching tabs then never destroys a page and makes it load again.
                viewPager.offscreenPageLimit = tabs.size
            }
            it.tabs.let { tabLayout ->
                tabLayout.setupWithViewPager(binding.value.viewPager)
                // Must come after setupWithViewPager, because that call creates the tab views from
                // the adapter. Only the tab at position 0 is made bold.
                tabLayout.setTabTypeface(0, Typeface.DEFAULT_BOLD)
            }
        }
    }

    override fun hideTabs() {
        binding.value.tabs.hide()
    }

    private fun createPagerAdapter(request: SearchResultRequest,
                                   tabs: List<SearchResultTab>): FragmentPagerAdapter =
        object : FragmentPagerAdapter(supportFragmentManager) {
            // Every page gets the same request plus its tab's index, so each fragment knows which
            // slice of the results it shows.
            override fun getItem(position: Int): Fragment =
                SearchResultPageFragment.create(request, tabs[position].index)
            override fun getCount(): Int = tabs.size
            override fun getPageTitle(position: Int): CharSequence =
                getString(tabs[position].titleResId())
        }

    private fun setToolbarTitle(title: String) {
        // The toolbar title is drawn in colorPrimary.
        binding.value.toolbar.setTitle(title, ContextCompat.getColor(this, R.color.colorPrimary), this)
    }
}
