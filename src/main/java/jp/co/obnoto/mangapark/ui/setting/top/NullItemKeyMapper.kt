/*
 * Maps every SettingItem to null; it has no state, so the shared Instance can be used everywhere.
 */
package jp.co.obnoto.mangapark.ui.setting.top

class NullItemKeyMapper : (SettingItem) -> Nothing? {

    companion object {
        val Instance: NullItemKeyMapper = NullItemKeyMapper()
    }

    override fun invoke(item: SettingItem): Nothing? = null
}
