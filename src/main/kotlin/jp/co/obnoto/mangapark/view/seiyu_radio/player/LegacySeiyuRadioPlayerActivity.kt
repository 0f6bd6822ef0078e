package jp.co.obnoto.mangapark.view.seiyu_radio.player

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import dagger.android.AndroidInjection
import io.grpc.StatusRuntimeException
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.repository.grpc.RadioRepository
import jp.co.obnoto.mangapark.util.ApiErrorHandler
import jp.co.obnoto.mangapark.view.common.BaseActivity
import jp.co.obnoto.mangapark.view.common.CommonDialog

/**
 * The radio / voice-drama player's host: asks the server to play the episode (buying it with coins
 * first when [createIntent] says it is a purchase), then plays the episode's audio; play and pause
 * swap with each other.
 */
class LegacySeiyuRadioPlayerActivity : BaseActivity(), CommonDialog.CommonDialogListener {

    @Inject
    lateinit var repository: RadioRepository

    private val disposables = CompositeDisposable()
    private var player: SimpleExoPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_seiyu_radio_player)
        findViewById<View>(R.id.radio_player_close).setOnClickListener { finish() }
        findViewById<View>(R.id.radio_player_play).setOnClickListener { setPlaying(true) }
        findViewById<View>(R.id.radio_player_pause).setOnClickListener { setPlaying(false) }
        load()
    }

    private fun load() {
        showProgress()
        repository.play(intent.getIntExtra(EXTRA_CHAPTER_ID, 0), intent.getBooleanExtra(EXTRA_IS_PURCHASE, false))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { hideProgress() }
            .subscribe({ response ->
                findViewById<TextView>(R.id.radio_player_title).text =
                    listOf(response.chapter.name, response.chapter.subName).joinToString(" ").trim()
                player = SimpleExoPlayer.Builder(this).build().apply {
                    setMediaItem(MediaItem.fromUri(response.mediaUrl))
                    prepare()
                }
                setPlaying(intent.getBooleanExtra(EXTRA_AUTO_PLAY, false))
            }, { ApiErrorHandler(this, Bundle()).handle(it as StatusRuntimeException) })
            .addTo(disposables)
    }

    private fun setPlaying(playing: Boolean) {
        val player = player ?: return
        player.playWhenReady = playing
        findViewById<View>(R.id.radio_player_play).visibility = if (playing) View.GONE else View.VISIBLE
        findViewById<View>(R.id.radio_player_pause).visibility = if (playing) View.VISIBLE else View.GONE
    }

    override fun onDestroy() {
        disposables.clear()
        player?.release()
        player = null
        super.onDestroy()
    }

    override fun onDialogSucceeded(requestCode: Int, resultCode: Int, params: Bundle) {
        ApiErrorHandler.handleResult(requestCode, resultCode, object : ApiErrorHandler.DialogCallback {
            override fun onRetry() = load()
            override fun onClose() = finish()
        })
    }

    override fun onDialogCancelled(requestCode: Int, params: Bundle) = finish()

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
