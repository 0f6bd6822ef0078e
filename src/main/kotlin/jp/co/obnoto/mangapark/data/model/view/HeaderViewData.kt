package jp.co.obnoto.mangapark.data.model.view

import com.mangapark.boot.Boot
import jp.co.obnoto.mangapark.data.model.Announcement

/** What the start and the top header take from the boot answer. */
data class HeaderViewData(val announcement: Announcement?) {
    val hasAnnouncement: Boolean get() = announcement != null

    companion object {
        fun from(response: Boot.BootResponseV2) = HeaderViewData(
            if (response.hasAnnouncement()) Announcement.from(response.announcement) else null
        )
    }
}
