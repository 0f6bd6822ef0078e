/*
 * Turns the boot answer into the header's model. It takes the announcement only when the response
 * carries one, plus the unread count, the top sections and the login flag. The from factory always
 * leaves header at its default, so showRewardMovie starts false.
 */
package jp.co.obnoto.mangapark.data.model.view

import api.proto.mangatop.TopSection
import com.mangapark.boot.Boot
import jp.co.obnoto.mangapark.data.model.Announcement

/** What the start, the top header and the manga top (its [sections]) take from the boot answer. */
data class HeaderViewData(
    val announcement: Announcement?,
    val header: Header = Header(),
    val unreadCount: Int = 0,
    val sections: List<TopSection> = emptyList(),
    val isLoggedIn: Boolean = false
) {
    val hasAnnouncement: Boolean get() = announcement != null

    /** What the top shell's header offers (LegacyTopPresenter, TopPage). */
    data class Header(val showRewardMovie: Boolean = false)

    companion object {
        /**
         * The hasAnnouncement check is needed because a protobuf message getter returns a default
         * instance rather than null. Without the check, every boot would build an Announcement,
         * and hasAnnouncement would always be true.
         */
        fun from(response: Boot.BootResponseV2) = HeaderViewData(
            if (response.hasAnnouncement()) Announcement.from(response.announcement) else null,
            unreadCount = response.unreadCount,
            sections = response.sectionsList,
            isLoggedIn = response.loggedIn
        )
    }
}
