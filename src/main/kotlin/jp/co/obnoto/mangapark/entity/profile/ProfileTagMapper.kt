/*
 * Copies a profile tag proto into a ProfileTag whose selection the screen can change in place.
 */
package jp.co.obnoto.mangapark.entity.profile

/** A favourite-genre tag of the profile screen; [isSelected] follows the reader's ticks. */
class ProfileTag(val id: Int, val name: String, var isSelected: Boolean)

object ProfileTagMapper {
    fun toProfileTag(tag: api.proto.profile.ProfileTag) = ProfileTag(tag.id, tag.name, tag.selected)
}
