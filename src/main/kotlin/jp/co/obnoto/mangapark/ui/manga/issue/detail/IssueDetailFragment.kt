package jp.co.obnoto.mangapark.ui.manga.issue.detail

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

/** The host of one magazine issue in IssueDetailActivity; its content (IssueDetailController, IssueDetailViewModel) is not in the build yet. */
class IssueDetailFragment : Fragment() {
    companion object {
        fun newInstance(issueId: Int, isRecovery: Boolean, isChapterPurchased: Boolean) = IssueDetailFragment().apply {
            arguments = bundleOf("issueId" to issueId, "isRecovery" to isRecovery, "isChapterPurchased" to isChapterPurchased)
        }
    }
}
