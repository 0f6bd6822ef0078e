/*
 * Turns a per-item key function into a lookup by index; an index outside items throws.
 */
package jp.co.obnoto.mangapark.ui.setting.top

private class ItemKeyMapper2(
    private val keyOf: (SettingItem) -> Any?,
    private val items: List<SettingItem>
): (Int) -> Any? {
    override fun invoke(index: Int): Any? = keyOf(items[index])

}
