package jp.co.obnoto.mangapark.ui.store.list.author

import androidx.core.os.bundleOf
import jp.co.obnoto.mangapark.ui.manga.volume.CatalogListFragment

class AuthorListFragment : CatalogListFragment() {
    companion object {
        fun newInstance(title: String, titleId: Int) = AuthorListFragment().apply { arguments = bundleOf("title" to title, "titleId" to titleId) }
    }
}
