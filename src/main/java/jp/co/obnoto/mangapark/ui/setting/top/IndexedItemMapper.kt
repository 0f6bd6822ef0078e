/*
 * Looks up the SettingItem at the given list index and returns the mapper's result for it; an
 * out-of-range index throws.
 */
package jp.co.obnoto.mangapark.ui.setting.top

class IndexedItemMapper(
    private val mapper: (SettingItem) -> Any,
    private val items: List<SettingItem>
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        val item = items[index]
        return mapper.invoke(item)
    }
}
