/*
 * Holds a SettingItem and its click handler, and forwards that item when invoked.
 */
package jp.co.obnoto.mangapark.ui.setting.top

internal class ItemClickCallback(
    private val onClick: (SettingItem) -> Unit,
    private val item: SettingItem
) : () -> Unit {

    override fun invoke() {
        onClick.invoke(item)
    }
}
