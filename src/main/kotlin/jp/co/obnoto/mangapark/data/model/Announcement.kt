/*
 * from copies the id, title and message of a start-up proto notice into this plain value.
 */
package jp.co.obnoto.mangapark.data.model

import com.mangapark.boot.Boot

/** A notice the back end hands out at start. */
data class Announcement(val id: Int, val title: String, val message: String) {
    companion object {
        fun from(proto: Boot.Announcement) = Announcement(proto.id, proto.title, proto.message)
    }
}
