/*
 * Models built from the radio player response. RadioPlayer finds the current episode by matching
 * chapter ids in tracks, and derives the next episode and whether it is open from that position.
 * RadioPlayerResponse adds the screen's colours, coins and purchase data, and reads its episode
 * values through the player.
 */
package jp.co.obnoto.mangapark.ui.radio.player

import jp.co.obnoto.mangapark.data.model.BillingItem
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.Coin
import jp.co.obnoto.mangapark.data.model.Colors
import jp.co.obnoto.mangapark.data.model.EventType
import jp.co.obnoto.mangapark.data.model.TitleGenre

/** One episode of a radio or voice-drama title; [mediaUrl] is empty while it is not open to the reader. */
data class RadioTrack(val chapter: Chapter, val mediaUrl: String) {
    /**
     * Openness rests only on whether a media url was sent.
     */
    val isOpen: Boolean get() = mediaUrl.isNotEmpty()
}

data class RadioTitle(val id: Int, val name: String)

/** What the playback service plays: the title's episodes, starting at [chapter]. */
data class RadioPlayer(
    val title: RadioTitle,
    val genre: TitleGenre,
    val chapter: Chapter,
    val tracks: List<RadioTrack>,
    val showsRecommendTitles: Boolean = false,
) {
    /**
     * Gives -1 when chapter is not among tracks; the getters below then look at index 0 as the
     * next track.
     */
    val index: Int get() = tracks.indexOfFirst { it.chapter.id == chapter.id }
    val nextChapter: Chapter? get() = tracks.getOrNull(index + 1)?.chapter
    /**
     * True only when a next track exists and has a url; the last episode or a locked next one
     * gives false.
     */
    val canPlayNext: Boolean get() = tracks.getOrNull(index + 1)?.isOpen == true
}

/** The lines the player shows over the artwork: the title's notice, the episode playing, the one after. */
data class RadioAnnouncement(val value: String?, val nowPlaying: String?, val nextRadio: String?)

/** A campaign the player links to after the episode (a browser event shows its image). */
data class RadioNextEvent(val content: EventType, val imageResourceUrl: String?)

/** The player screen's content for one episode. */
data class RadioPlayerResponse(
    val player: RadioPlayer,
    val colors: Colors,
    val coin: Coin,
    val isCharacterContract: Boolean,
    val billingItem: BillingItem? = null,
    val nextEvent: RadioNextEvent? = null,
) {
    val genre: TitleGenre get() = player.genre
    val title: String get() = player.title.name
    val titleName: String get() = player.title.name
    val chapter: Chapter get() = player.chapter
    /**
     * False both for a locked episode and when the chapter is missing from tracks.
     */
    val isOpen: Boolean get() = player.tracks.getOrNull(player.index)?.isOpen == true

    /** The episode the purchase button acts on: this one while it is locked, else the next one. */
    val lockedChapter: Chapter? get() = if (isOpen) player.nextChapter else chapter

    val announcement: RadioAnnouncement
        get() = RadioAnnouncement(null, chapter.label(), player.nextChapter?.label())

    private fun Chapter.label() = "$name $subName".trim()
}
