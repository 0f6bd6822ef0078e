/*
 * Converts an API badge into the app's TitleBadge, translating the type case by case and copying
 * the expiry time and text unchanged.
 */
package jp.co.obnoto.mangapark.data.model

import api.proto.model.ProtoTitleBadge

/** Maps the API badge onto [TitleBadge]; an unset or unknown type is NONE. */
object TitleBadgeMapper {
    @JvmStatic
    fun map(badge: ProtoTitleBadge): TitleBadge {
        // Any type not listed here, including one the API adds later, becomes NONE.
        val type = when (badge.type) {
            ProtoTitleBadge.Type.NEW -> TitleBadge.BadgeType.NEW
            ProtoTitleBadge.Type.UPDATE -> TitleBadge.BadgeType.UPDATE
            ProtoTitleBadge.Type.EXPIRE -> TitleBadge.BadgeType.EXPIRE
            ProtoTitleBadge.Type.VARIABLE -> TitleBadge.BadgeType.VARIABLE
            ProtoTitleBadge.Type.VOID -> TitleBadge.BadgeType.VOID
            else -> TitleBadge.BadgeType.NONE
        }
        return TitleBadge(type, badge.expireAt, badge.text)
    }
}
