/*
 * Turns an index into the mapper's result for the SettingItem at that position; an out-of-range
 * index throws.
 */
package jp.co.obnoto.mangapark.ui.setting.top

class ItemKeyMapper(
    private val mapper: (SettingItem) -> Any,
    private val items: List<SettingItem>
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        val item = items[index]
        return mapper.invoke(item)
    }
}
