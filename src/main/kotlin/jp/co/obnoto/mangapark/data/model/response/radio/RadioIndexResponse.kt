/*
 * Converts the radio top response into the tab's model: the optional banner becomes an Event, and
 * each of the three programme lists becomes RadioIndex values in API order.
 */
package jp.co.obnoto.mangapark.data.model.response.radio

import api.proto.tabs.RadioTopResponse
import api.proto.tabs.TabBanner
import jp.co.obnoto.mangapark.data.model.Event
import jp.co.obnoto.mangapark.data.model.EventType
import jp.co.obnoto.mangapark.data.model.RadioIndex
import jp.co.obnoto.mangapark.data.model.TitleBadge
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.UpdateDay
import api.proto.radio.RadioIndex as ApiRadioIndex

/** The seiyu radio tab: an optional event banner and three rows of programmes. */
data class RadioIndexResponse(
    val event: Event?,
    val recentRadios: List<RadioIndex>,
    val voiceDramaRadios: List<RadioIndex>,
    val recommendRadios: List<RadioIndex>
) {
    companion object {
        /**
         * Every programme gets a NONE badge with zero expiry and empty text; the API programme's
         * own fields fill the rest.
         */
        private fun ApiRadioIndex.toModel() = RadioIndex(
            radioId, TitleGenre.create(genre), thumbnailUrl, TitleBadge(TitleBadge.BadgeType.NONE, 0L, "")
        )

        /**
         * valueOf looks eventType up by constant name and throws IllegalArgumentException when the
         * string matches no EventType. Every other field is zero, empty or NONE, with the genre
         * RADIO.
         */
        private fun TabBanner.toEvent() = Event(
            id = id, eventType = EventType.valueOf(eventType), imgUrl = imageUrl, url = url, rewardId = 0,
            specialId = 0, titleId = 0, tagId = 0, tagName = "", updateDay = UpdateDay.NONE, chapterId = 0,
            titleGenre = TitleGenre.RADIO, startTime = 0L, endTime = 0L, remainingPr = ""
        )

        /**
         * hasEvent guards the banner, so an absent banner becomes null rather than a converted
         * default.
         */
        fun create(response: RadioTopResponse) = RadioIndexResponse(
            event = if (response.hasEvent()) response.event.toEvent() else null,
            recentRadios = response.recentRadiosList.map { it.toModel() },
            voiceDramaRadios = response.voiceDramaRadiosList.map { it.toModel() },
            recommendRadios = response.recommendRadiosList.map { it.toModel() }
        )
    }
}
