package jp.co.obnoto.mangapark.ui.store.list.volume

import androidx.core.os.bundleOf
import jp.co.obnoto.mangapark.ui.manga.volume.CatalogListFragment

class VolumeListFragment : CatalogListFragment() {
    companion object {
        fun newInstance() = VolumeListFragment().apply { arguments = bundleOf() }
    }
}
