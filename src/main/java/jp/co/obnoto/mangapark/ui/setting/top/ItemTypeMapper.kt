/*
 * Index-to-value mapper whose result may be null; it looks up items[index] and applies the mapper
 * to it.
 */
package jp.co.obnoto.mangapark.ui.setting.top

class ItemTypeMapper(
    private val mapper: (SettingItem) -> Any?,
    private val items: List<SettingItem>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        val item = items[index]
        return mapper.invoke(item)
    }
}
