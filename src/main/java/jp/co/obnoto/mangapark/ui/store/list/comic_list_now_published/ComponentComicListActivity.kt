/*
 * Hosts the component title list screen: createIntent carries a title id, and onCreate inflates
 * the shared list layout and puts the matching list fragment into its container.
 */
package jp.co.obnoto.mangapark.ui.store.list.comic_list_now_published

import android.content.Context
import android.content.Intent
import android.os.Bundle
import md.ListActivityBinding
import oe.TitleListType
import tb.FragmentNavigator

class ComponentComicListActivity : BaseActivity() {

    companion object {
        private const val KEY_TITLE_ID = "titleId"

        fun createIntent(context: Context, titleId: Int): Intent =
            Intent(context, ComponentComicListActivity::class.java)
                .putExtra(KEY_TITLE_ID, titleId)
    }

    private lateinit var binding: ListActivityBinding

    /**
     * Reuses a fragment already in the container, such as one restored after recreation, and
     * builds one for the title id only when there is none.
     */
    private fun findOrCreateFragment(titleId: Int) = supportFragmentManager
        .findFragmentById(binding.container.id)
        ?: ComponentTitleListFragmentFactory.create(
            titleType = TitleListType.COMPONENT_TITLES.value,
            titleId = titleId
        )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ListActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // A missing title id extra falls back to 0.
        intent?.also { intent ->
            FragmentNavigator.replace(
                activity = this,
                fragment = findOrCreateFragment(intent.getIntExtra(KEY_TITLE_ID, 0)),
                id = binding.container.id
            )
        }
    }
}
