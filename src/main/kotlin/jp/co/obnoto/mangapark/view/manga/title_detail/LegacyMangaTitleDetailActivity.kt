package jp.co.obnoto.mangapark.view.manga.title_detail

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import jp.co.obnoto.mangapark.data.model.TitleGenre

/**
 * Title detail of a manga, lab or novel title, chosen by its genre. Its content is joined by the
 * catalog work; until then the screen is empty.
 */
class LegacyMangaTitleDetailActivity : AppCompatActivity() {

    companion object MangaTitleDetailLauncher {
        const val EXTRA_TITLE_ID = "title_id"
        const val EXTRA_GENRE = "genre"

        fun createIntent(context: Context, titleId: Int, genre: TitleGenre): Intent =
            Intent(context, LegacyMangaTitleDetailActivity::class.java)
                .putExtra(EXTRA_TITLE_ID, titleId)
                .putExtra(EXTRA_GENRE, genre)
    }
}
