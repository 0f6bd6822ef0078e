/*
 * Gives the API-to-TitleIndex conversion two static names; both end in TitleIndex.create, which
 * Java can call without INSTANCE.
 */
package jp.co.obnoto.mangapark.data.model

import app.api.proto.ApiTitleIndex

/** Maps API title indexes onto [TitleIndex]. */
object TitleIndexMapper {
    @JvmStatic
    fun map(titleIndex: ApiTitleIndex): TitleIndex = TitleIndex.create(titleIndex)

    @JvmStatic
    fun toTitleIndex(titleIndex: ApiTitleIndex): TitleIndex = map(titleIndex)
}
