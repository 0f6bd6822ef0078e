package jp.co.obnoto.mangapark.ui.manga.issue.list

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

/** The host of a title's magazine issues in IssueListActivity; its content (IssueListController, IssueListViewModel) is not in the build yet. */
class IssueListFragment : Fragment()

/** Makes the IssueListFragment for a title. */
object IssueListFragmentFactory {
    fun newInstance(titleId: Int): Fragment = IssueListFragment().apply { arguments = bundleOf("titleId" to titleId) }
}
