/*
 * Draws a plain row for the setting at a list index. It shows the item's title and a click
 * callback, with no trailing content and no enabled flag passed.
 */
package jp.co.obnoto.mangapark.ui.setting.top

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

class ItemRowContent(
    private val items: List<SettingItem>,
    private val onClick: (SettingItem) -> Unit
) : @Composable LazyItemScope.(Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val label = stringResource(item.titleResId)
        // Remembered per onClick and item pair, so recomposition does not allocate a new callback.
        val callback = remember(onClick, item) {
            ItemClickCallback(onClick, item)
        }
        showMenuListItem(
            label = label,
            onClick = callback
        )
    }
}
