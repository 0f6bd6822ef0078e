package jp.co.obnoto.mangapark.ui.store.list.title

import androidx.core.os.bundleOf
import jp.co.obnoto.mangapark.ui.manga.volume.CatalogListFragment

class TitleListFragment : CatalogListFragment() {
    companion object {
        fun newInstance(title: String, tagId: Int) = TitleListFragment().apply { arguments = bundleOf("title" to title, "tagId" to tagId) }
    }
}
