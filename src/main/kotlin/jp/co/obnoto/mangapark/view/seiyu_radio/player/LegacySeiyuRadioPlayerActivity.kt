/*
 * Hosts the radio player. createIntent packs the episode id and flags into extras, and onCreate
 * reads them back into a RadioPlayerRequest for a RadioPlayerFragment. The genre travels as its
 * enum name and is turned back with valueOf.
 */
package jp.co.obnoto.mangapark.view.seiyu_radio.player

import android.content.Context
import android.content.Intent
import android.os.Bundle
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.request.RadioPlayerRequest
import jp.co.obnoto.mangapark.ui.radio.player.RadioPlayerFragment
import jp.co.obnoto.mangapark.view.common.BaseActivity

/** The radio / voice-drama player's host: the player screen ([RadioPlayerFragment]) for the episode asked. */
class LegacySeiyuRadioPlayerActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_seiyu_radio_player)
        // Runs only on a first creation: after recreation the fragment manager restores the
        // existing fragment, and adding a new one here would replace it.
        if (savedInstanceState == null) {
            // Missing extras fall back to chapter 0, genre NONE and false flags.
            val request = RadioPlayerRequest(
                intent.getIntExtra(EXTRA_CHAPTER_ID, 0),
                TitleGenre.valueOf(intent.getStringExtra(EXTRA_GENRE) ?: TitleGenre.NONE.name),
                intent.getBooleanExtra(EXTRA_IS_FREE, false),
                intent.getBooleanExtra(EXTRA_IS_PURCHASE, false),
                autoPlay = intent.getBooleanExtra(EXTRA_AUTO_PLAY, false)
            )
            // commitNow attaches the fragment before onCreate returns.
            supportFragmentManager.beginTransaction()
                .replace(R.id.radio_player_container, RadioPlayerFragment.newInstance(request))
                .commitNow()
        }
    }

    /**
     * The keys are private, so intents for this screen are built with createIntent, and onCreate
     * reads its extras back one for one.
     */
    companion object {
        private const val EXTRA_CHAPTER_ID = "chapterId"
        private const val EXTRA_IS_FREE = "isFree"
        private const val EXTRA_IS_PURCHASE = "isPurchase"
        private const val EXTRA_AUTO_PLAY = "autoPlay"
        private const val EXTRA_GENRE = "genre"

        fun createIntent(context: Context, chapterId: Int, isFree: Boolean, isPurchase: Boolean, autoPlay: Boolean, genre: TitleGenre) =
            Intent(context, LegacySeiyuRadioPlayerActivity::class.java)
                .putExtra(EXTRA_CHAPTER_ID, chapterId)
                .putExtra(EXTRA_IS_FREE, isFree)
                .putExtra(EXTRA_IS_PURCHASE, isPurchase)
                .putExtra(EXTRA_AUTO_PLAY, autoPlay)
                .putExtra(EXTRA_GENRE, genre.name)
    }
}
