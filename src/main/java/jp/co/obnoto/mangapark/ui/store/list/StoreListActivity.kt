/*
 * Activity that shows one store listing, chosen by the StoreTag extra. createIntent puts the tag
 * and two ids into the intent. onCreate reads them back, picks a fragment factory for that tag and
 * places the result in the container through ActivityBindings.replaceFragment. Every factory first
 * returns any fragment already in the container, so a recreated activity keeps its restored
 * fragment. A missing or unmatched tag leaves the container empty.
 */
package jp.co.obnoto.mangapark.ui.store.list

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import dagger.android.support.DaggerAppCompatActivity
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.binding.StoreListActivityBinding
import jp.co.obnoto.mangapark.data.model.view.store.StoreTag
import jp.co.obnoto.mangapark.ui.store.list.author.AuthorListFragment
import jp.co.obnoto.mangapark.ui.store.list.free_comics_list.FreeComicsListFragment
import jp.co.obnoto.mangapark.ui.store.list.issue.IssueListFragment
import jp.co.obnoto.mangapark.ui.store.list.publishedmagazinetitle.PublishedMagazineTitleFragment
import jp.co.obnoto.mangapark.ui.store.list.ranking.RankingListFragment
import jp.co.obnoto.mangapark.ui.store.list.timesalecomic.TimeSaleComicListFragment
import jp.co.obnoto.mangapark.ui.store.list.title.TitleListFragment
import jp.co.obnoto.mangapark.ui.store.list.unpurchasedupdated.UnPurchasedUpdatedTitleListFragment
import jp.co.obnoto.mangapark.ui.store.list.volume.VolumeListFragment
import jp.co.obnoto.mangapark.util.ActivityBindings

class StoreListActivity : DaggerAppCompatActivity() {

    companion object {
        /**
         * Int? arguments are boxed into the intent; a null read back in onCreate gives 0, the
         * getIntExtra default.
         */
        fun createIntent(
            context: Context,
            storeTag: StoreTag,
            tagId: Int? = 0,
            titleId: Int? = 0
        ): Intent {
            // These extra keys must match the keys read in onCreate; storeTag is read back with
            // getSerializableExtra.
            return Intent(context, StoreListActivity::class.java)
                .putExtra("storeTag", storeTag)
                .putExtra("tagId", tagId)
                .putExtra("titleId", titleId)
        }
    }

    /**
     * Set in onCreate; the fragment factories read binding.container.id, so they must run after
     * setContentView.
     */
    private lateinit var binding: StoreListActivityBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_store_list)
        // Inside apply, this is the Intent, which is why the activity is named as
        // this@StoreListActivity.
        intent?.apply {
            // tagId is used only by PARK_LIMITED, and titleId only by COMPONENT_TITLES and
            // SAME_AUTHOR_TITLES.
            val param = getIntExtra("tagId", 0)
            val titleId = getIntExtra("titleId", 0)
            // as? gives null when the extra is missing or not a StoreTag, and a null tag falls
            // through to the empty else branch.
            val tag = getSerializableExtra("storeTag") as? StoreTag
            when (tag) {
                StoreTag.RANKING -> {
                    // Within a branch that matched an enum constant, tag is not null, so the !!
                    // cannot throw.
                    ActivityBindings.replaceFragment(this@StoreListActivity, rankingFragment(tag!!), binding.container.id)
                }
                StoreTag.PARK_LIMITED -> {
                    ActivityBindings.replaceFragment(this@StoreListActivity, titleFragment(tag!!, param), binding.container.id)
                }
                StoreTag.MAGAZINE -> {
                    ActivityBindings.replaceFragment(this@StoreListActivity, issueFragment(tag!!), binding.container.id)
                }
                StoreTag.COMPONENT_TITLES -> {
                    ActivityBindings.replaceFragment(this@StoreListActivity, publishedMagazineFragment(tag!!, titleId), binding.container.id)
                }
                // UPDATED, TIME_SALE and FREE_VOLUME build their fragments with no tag or id.
                StoreTag.UPDATED-> {
                    ActivityBindings.replaceFragment(this@StoreListActivity, volumeFragment(), binding.container.id)
                }
                StoreTag.SAME_AUTHOR_TITLES-> {
                    ActivityBindings.replaceFragment(this@StoreListActivity, authorFragment(tag!!, titleId), binding.container.id)
                }
                StoreTag.TIME_SALE -> {
                    ActivityBindings.replaceFragment(this@StoreListActivity, timeSaleFragment(), binding.container.id)
                }
                StoreTag.FREE_VOLUME -> {
                    ActivityBindings.replaceFragment(this@StoreListActivity, freeComicsFragment(), binding.container.id)
                }
                StoreTag.UN_PURCHASED_UPDATED -> {
                    ActivityBindings.replaceFragment(this@StoreListActivity, unPurchasedUpdatedFragment(tag!!), binding.container.id)
                }
                else -> {}
            }
        }
    }

    /**
     * findFragmentById returns whatever fragment the container holds, of any type; newInstance
     * runs only when the container is empty.
     */
    private fun rankingFragment(tag: StoreTag): Fragment {
        return supportFragmentManager.findFragmentById(binding.container.id)
            ?: RankingListFragment.newInstance(tag.title)
    }

    /**
     * The tag title and the tagId extra go to the title list.
     */
    private fun titleFragment(tag: StoreTag, paramId: Int): Fragment {
        return supportFragmentManager.findFragmentById(binding.container.id)
            ?: TitleListFragment.newInstance(tag.title,paramId)
    }

    private fun issueFragment(tag: StoreTag): Fragment {
        return supportFragmentManager.findFragmentById(binding.container.id)
            ?: IssueListFragment.newInstance()
    }

    private fun volumeFragment(): Fragment {
        return supportFragmentManager.findFragmentById(binding.container.id)
            ?: VolumeListFragment.newInstance()
    }

    /**
     * The titleId extra is passed as paramId to the author list.
     */
    private fun authorFragment(tag: StoreTag, paramId: Int): Fragment {
        return supportFragmentManager.findFragmentById(binding.container.id)
            ?: AuthorListFragment.newInstance(tag.title, paramId)
    }

    /**
     * The titleId extra is passed as paramId to the magazine title list.
     */
    private fun publishedMagazineFragment(tag: StoreTag, paramId: Int): Fragment {
        return supportFragmentManager.findFragmentById(binding.container.id)
            ?: PublishedMagazineTitleFragment.newInstance(tag.title, paramId)
    }

    private fun timeSaleFragment(): Fragment {
        return supportFragmentManager.findFragmentById(binding.container.id)
            ?: TimeSaleComicListFragment.newInstance()
    }

    private fun freeComicsFragment(): Fragment {
        return supportFragmentManager.findFragmentById(binding.container.id)
            ?: FreeComicsListFragment.newInstance()
    }

    /**
     * Only the tag title is passed on; no id extra is used here.
     */
    private fun unPurchasedUpdatedFragment(tag: StoreTag): Fragment {
        return supportFragmentManager.findFragmentById(binding.container.id)
            ?: UnPurchasedUpdatedTitleListFragment.newInstance(tag.title)
    }

}
