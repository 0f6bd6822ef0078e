/*
 * Keeps direct references to the radio_player views and pushes values into them: the three
 * listener properties attach click handlers, the data properties set text and visibility at once,
 * and setLifecycleOwner subscribes to LiveData. viewModel and serviceViewModel must be set before
 * setLifecycleOwner, because observers are attached only to the objects present at that call.
 * Setting either one later rewires its click handlers but adds no observers. Calling
 * setLifecycleOwner twice adds a second set of observers.
 */
package jp.co.obnoto.mangapark.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.LifecycleOwner
import com.airbnb.epoxy.EpoxyRecyclerView
import jp.co.obnoto.mangapark.ui.radio.player.RadioPlaybackState
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.binding.HandWrittenBinding
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.ui.radio.player.RadioPlayerServiceViewModel
import jp.co.obnoto.mangapark.ui.radio.player.RadioPlayerViewModel
import jp.co.obnoto.mangapark.util.TimeFormatter
import jp.co.obnoto.mangapark.ui.radio.player.RadioPlayerResponse

/**
 * Hand-written binding for radio_player.xml. What the layout binds: play to the view model, whose
 * paid-episode and viewer checks then start the service; next / previous and pause to the service
 * view model; the purchase button to [onClickPurchaseListener], the
 * comment button (shown while the episode takes comments) to the view model; the play state, play
 * time and seek bar follow the service view model once the lifecycle owner is set.
 */
class RadioPlayerBinding(bindingComponent: Any?, root: View) : HandWrittenBinding(bindingComponent, root) {
    /**
     * Each lookup runs once, in the constructor. If the layout lacks one of these ids,
     * construction throws, because the null from findViewById cannot go into the non-null property
     * type.
     */
    val toolbar: Toolbar = root.findViewById(R.id.radio_player_toolbar)
    val playerSeekBar: SeekBar = root.findViewById(R.id.radio_player_seek_bar)
    val playerPlayTimeText: TextView = root.findViewById(R.id.radio_player_play_time)
    val eventTypeBrowserImage: ImageView = root.findViewById(R.id.radio_player_event_image)
    val nextRadioAndRecommendMangaLayout: LinearLayout = root.findViewById(R.id.radio_player_next_layout)
    val nextRadioList: EpoxyRecyclerView = root.findViewById(R.id.radio_player_next_list)
    /**
     * The play, pause, purchase and comment views are private, so their clicks and visibility
     * change only through the setters and observers below.
     */
    private val play: View = root.findViewById(R.id.radio_player_play)
    private val pause: View = root.findViewById(R.id.radio_player_pause)
    private val purchase: View = root.findViewById(R.id.radio_player_purchase)
    private val comment: View = root.findViewById(R.id.radio_player_comment)
    private val announcementText: TextView = root.findViewById(R.id.radio_player_announcement)
    private val nowPlayingText: TextView = root.findViewById(R.id.radio_player_now_playing)
    private val nextRadioText: TextView = root.findViewById(R.id.radio_player_next_radio)

    var viewModel: RadioPlayerViewModel? = null
        set(value) {
            field = value
            // The lambdas capture the `value` being set, not a later one. Setting null leaves
            // listeners that do nothing, and every set replaces the listeners the previous set
            // attached.
            play.setOnClickListener { value?.onPlayClick() }
            comment.setOnClickListener { value?.requestComment() }
        }

    var serviceViewModel: RadioPlayerServiceViewModel? = null
        set(value) {
            field = value
            pause.setOnClickListener { value?.pause() }
            // Next and previous are looked up again on every set rather than held in fields; their
            // listeners forward to whichever service view model was set last.
            root.findViewById<View>(R.id.radio_player_next).setOnClickListener { value?.skipNext() }
            root.findViewById<View>(R.id.radio_player_previous).setOnClickListener { value?.skipPrevious() }
        }

    var onClickPurchaseListener: View.OnClickListener? = null
        set(value) {
            field = value
            // Passing null leaves the purchase button with no click handler.
            purchase.setOnClickListener(value)
        }

    /** The episode shown; the purchase button shows while there is one to buy. */
    var playerViewModel: RadioPlayerResponse? = null
        set(value) {
            field = value
            // `== true` maps a missing response or a missing lockedChapter to hidden. For example,
            // lockedChapter with accessType FREE is hidden, while any other access type shows the
            // button.
            purchase.visibility = if (value?.lockedChapter?.let { it.accessType != Chapter.AccessState.FREE } == true) View.VISIBLE else View.GONE
        }

    var announcement: String? = null
        set(value) {
            field = value
            announcementText.text = value
            // Both null and "" hide the announcement row; any other text shows it.
            announcementText.visibility = if (value.isNullOrEmpty()) View.GONE else View.VISIBLE
        }

    var nowPlaying: String? = null
        set(value) {
            field = value
            nowPlayingText.text = value
        }

    var nextRadio: String? = null
        set(value) {
            field = value
            // Null clears the text. Otherwise the name is placed into the radio_player_next_label
            // format string.
            nextRadioText.text = value?.let { root.context.getString(R.string.radio_player_next_label, it) }
        }

    override fun setLifecycleOwner(lifecycleOwner: LifecycleOwner?) {
        super.setLifecycleOwner(lifecycleOwner)
        // With a null owner, only the superclass call runs and nothing is observed.
        lifecycleOwner ?: return
        serviceViewModel?.playbackState?.observe(lifecycleOwner) { state ->
            val playing = state == RadioPlaybackState.PLAYING
            // Any state other than PLAYING, including a missing one, shows play and hides pause,
            // so exactly one of the two buttons is visible.
            play.visibility = if (playing) View.GONE else View.VISIBLE
            pause.visibility = if (playing) View.VISIBLE else View.GONE
        }
        serviceViewModel?.progressState?.observe(lifecycleOwner) { seconds ->
            playerSeekBar.progress = seconds
            playerPlayTimeText.text = TimeFormatter.formatTime(seconds)
        }
        // A zero or negative duration, as before the audio is known, leaves the previous max in
        // place. A later 1800 sets max to 1800.
        serviceViewModel?.durationState?.observe(lifecycleOwner) { seconds -> if (seconds > 0) playerSeekBar.max = seconds }
        // Comment visibility follows the view model set before this call; until the first value
        // arrives, the button keeps its layout visibility.
        viewModel?.isCommentable?.observe(lifecycleOwner) { commentable ->
            comment.visibility = if (commentable) View.VISIBLE else View.GONE
        }
    }

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): RadioPlayerBinding =
            RadioPlayerBinding(null, inflater.inflate(R.layout.radio_player, parent, attachToParent))
    }
}
