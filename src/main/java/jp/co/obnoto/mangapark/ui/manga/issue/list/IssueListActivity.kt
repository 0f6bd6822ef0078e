/*
 * Shows the issue list screen for one title, whose id travels as an Intent extra written by
 * createIntent and read in onCreate. onCreate inflates the layout and then places an issue list
 * fragment into the binding's container.
 */
package jp.co.obnoto.mangapark.ui.manga.issue.list

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import dagger.android.support.DaggerAppCompatActivity
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.databinding.ActivityIssueListBinding
import jp.co.obnoto.mangapark.util.ActivityBindings

/**
 * 雑誌号一覧画面のActivity
 *
 */
class IssueListActivity : DaggerAppCompatActivity() {
    private lateinit var binding: ActivityIssueListBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_issue_list)
        intent?.also { intent ->
            val fragment = findOrCreateFragment(intent.getIntExtra(EXTRA_KEY_TITLE_ID, 0))
            ActivityBindings.addNoAnimationFragment(this, fragment, binding.container.id)
        }
    }

    /**
     * 与えられたtitleIdに対して、表示させるべきIssueListFragmentを見つけるか、作ります
     *
     * @param titleId タイトルID
     * @return 表示すべきFragment
     */
    private fun findOrCreateFragment(titleId: Int): Fragment {
        // After recreation the fragment manager has already restored the fragment in the
        // container, so that one is reused. Only a first start builds a new fragment.
        return supportFragmentManager.findFragmentById(binding.container.id)
            ?: IssueListFragmentFactory.newInstance(titleId)
    }

    companion object IssueIntentFactory {
        /**
         * The one key shared by createIntent and onCreate; changing it on one side alone loses the
         * title id.
         */
        private const val EXTRA_KEY_TITLE_ID = "titleId"

        /**
         * 雑誌号一覧画面起動のIntentを生成する
         *
         * @param context コンテキスト
         * @param titleId タイトルID
         * @return 生成したIntent
         */
        fun createIntent(context: Context, titleId: Int): Intent {
            return Intent(context, IssueListActivity::class.java)
                .putExtra(EXTRA_KEY_TITLE_ID, titleId)
        }
    }
}
