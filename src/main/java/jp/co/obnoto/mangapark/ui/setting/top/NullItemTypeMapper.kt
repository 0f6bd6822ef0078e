/*
 * Returns null for any SettingItem it is given; the single stateless Instance serves every caller.
 */
package jp.co.obnoto.mangapark.ui.setting.top

class NullItemTypeMapper : (SettingItem) -> Nothing? {

    companion object {
        val Instance: NullItemTypeMapper = NullItemTypeMapper()
    }

    override fun invoke(item: SettingItem): Nothing? = null
}
