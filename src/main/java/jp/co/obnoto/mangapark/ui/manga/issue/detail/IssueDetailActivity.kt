/*
 * Shows an issue's detail screen in a single fragment container: createIntent stores the issue id
 * and two flags as extras, and onCreate reads them back with the same keys to build the fragment.
 * Binding must be set before the fragment lookup, which needs the container id.
 */
package jp.co.obnoto.mangapark.ui.manga.issue.detail

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import dagger.android.support.DaggerAppCompatActivity
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.binding.IssueDetailBinding
import jp.co.obnoto.mangapark.util.ActivityBindings

class IssueDetailActivity : DaggerAppCompatActivity() {
    companion object {
        /**
         * These keys must match the ones read in onCreate; a missing issueId reads back as 0 and
         * missing flags as false.
         */
        fun createIntent(
            context: Context,
            issueId: Int,
            isRecovery: Boolean = false,
            isChapterPurchased: Boolean = false
        ): Intent {
            return Intent(context, IssueDetailActivity::class.java)
                .putExtra("issueId", issueId)
                .putExtra("isRecovery", isRecovery)
                .putExtra("isChapterPurchased", isChapterPurchased)
        }
    }

    private lateinit var binding: IssueDetailBinding

    private fun findOrCreateFragment(
        issueId: Int,
        isRecovery: Boolean,
        isChapterPurchased: Boolean
    ): Fragment {
        // Reuses any fragment already in the container, such as one restored after recreation, so
        // newInstance and the extras are used only when the container is empty.
        return supportFragmentManager.findFragmentById(binding.container.id)
            ?: IssueDetailFragment.newInstance(issueId, isRecovery, isChapterPurchased)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before findOrCreateFragment, since reading binding earlier throws
        // UninitializedPropertyAccessException.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_issue_detail)
        intent?.let { ActivityBindings.showFragment(this, findOrCreateFragment(
            it.getIntExtra("issueId",  0),
            it.getBooleanExtra("isRecovery", false),
            it.getBooleanExtra("isChapterPurchased", false)
        ), binding.container.id) }
    }
}
