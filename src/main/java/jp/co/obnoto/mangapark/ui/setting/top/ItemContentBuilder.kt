/*
 * Builds the row at a list index. It resolves the item's title string, picks optional trailing
 * content for two specific items, sets whether the row is enabled, and passes these with a
 * remembered click listener to showMenuListItem.
 */
package jp.co.obnoto.mangapark.ui.setting.top

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

class ItemContentBuilder(
    private val items: List<SettingItem>,
    private val onClick: (SettingItem) -> Unit,
    private val showCheckIcon: Boolean,
    private val text: String
) : @Composable LazyItemScope.(Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // PREVIEW_NOTICE gets the check icon, which shows only when showCheckIcon is true.
        // LICENCE_DISCLAIMER_VERSION gets the black text, and every other item gets no trailing
        // content.
        val content: (@Composable () -> Unit)? = when (item) {
            SettingItem.PREVIEW_NOTICE -> CheckIconContent(showCheckIcon)
            SettingItem.LICENCE_DISCLAIMER_VERSION -> BlackTextContent(text)
            else -> null
        }
        // Only the licence/version row is built disabled.
        val enabled = item != SettingItem.LICENCE_DISCLAIMER_VERSION
        val label = stringResource(item.titleResId)
        // Keyed on onClick and item, so the same listener is reused across recompositions until
        // either one changes.
        val callback = remember(onClick, item) {
            ItemClickListener(onClick, item)
        }
        showMenuListItem(
            label = label,
            enabled = enabled,
            trailingContent = content,
            onClick = callback
        )
    }
}
