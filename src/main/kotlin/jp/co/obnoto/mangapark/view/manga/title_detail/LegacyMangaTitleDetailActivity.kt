/*
 * Hosts title detail for a title id and genre taken from the launching intent. On first creation
 * it adds the lab, novel or manga detail fragment into the container. Chapters go through
 * openViewer, which records the request and then starts the viewer. Callers build the intent with
 * createIntent so that the extras match what createFragment reads.
 */
package jp.co.obnoto.mangapark.view.manga.title_detail

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import dagger.android.support.DaggerAppCompatActivity
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.MangaViewerRequest
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.model.request.MangaTitleDetailRequest
import jp.co.obnoto.mangapark.ui.lab.title.detail.LabTitleDetailFragment
import jp.co.obnoto.mangapark.ui.manga.title.detail.MangaTitleDetailFragment
import jp.co.obnoto.mangapark.ui.novel.title.detail.NovelTitleDetailFragment
import jp.co.obnoto.mangapark.view.manga.viewer.MangaViewerActivity

/**
 * Title detail of a manga, lab or novel title: the content fragment is chosen by the genre.
 * Chapters open in the viewer through [openViewer].
 */
class LegacyMangaTitleDetailActivity : DaggerAppCompatActivity() {

    /** The last chapter the screen asked to open. */
    var viewerRequest: MangaViewerRequest? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_volume_detail)
        // After recreation the fragment manager restores the existing fragment, so adding another
        // would stack a second one. commitNow adds it before onCreate returns.
        if (supportFragmentManager.findFragmentById(R.id.container) == null) {
            supportFragmentManager.beginTransaction().add(R.id.container, createFragment()).commitNow()
        }
    }

    private fun createFragment(): Fragment {
        // A missing extra gives title id 0.
        val titleId = intent.getIntExtra(EXTRA_TITLE_ID, 0)
        // Any genre other than LAB or NOVEL, including a missing extra, opens the manga detail
        // fragment.
        return when (intent.getSerializableExtra(EXTRA_GENRE)) {
            TitleGenre.LAB -> LabTitleDetailFragment.newInstance(titleId)
            TitleGenre.NOVEL -> NovelTitleDetailFragment.newInstance(titleId)
            else -> MangaTitleDetailFragment.newInstance(MangaTitleDetailRequest(titleId))
        }
    }

    /** Opens a chapter in the viewer. */
    fun openViewer(request: MangaViewerRequest) {
        // Recorded before the viewer starts, so viewerRequest holds this request once the viewer
        // is open.
        viewerRequest = request
        startActivity(MangaViewerActivity.createIntent(this, request))
    }

    companion object MangaTitleDetailLauncher {
        const val EXTRA_TITLE_ID = "title_id"
        const val EXTRA_GENRE = "genre"

        fun createIntent(context: Context, titleId: Int, genre: TitleGenre): Intent =
            Intent(context, LegacyMangaTitleDetailActivity::class.java)
                .putExtra(EXTRA_TITLE_ID, titleId)
                .putExtra(EXTRA_GENRE, genre)
    }
}
