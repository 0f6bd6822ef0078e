/*
 * Renders one settings row in a lazy list. invoke looks up the item by index and passes its title,
 * optional trailing content and click callback to showMenuListItem.
 */
package jp.co.obnoto.mangapark.ui.setting.top

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

/**
 * Content provider for setting items with cache size display.
 */
class DeleteCacheItemContent(
    private val items: List<SettingItem>,
    private val onItemClick: (SettingItem) -> Unit,
    private val count: Int,
    private val text: String,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        
        // Only DELETE_CACHE gets a TextContent showing the held text and count; every other item
        // passes null content.
        val content: (@Composable () -> Unit)? = when (item) {
            SettingItem.DELETE_CACHE -> {
                {
                    TextContent(
                        text = text,
                        count = count,
                    )
                }
            }
            else -> null
        }

        // The click lambda is remembered with onItemClick and item as keys, so it is rebuilt only
        // when either changes.
        showMenuListItem(
            text = stringResource(item.titleRes()),
            content = content,
            onClick = remember(onItemClick, item) {
                { onItemClick(item) }
            }
        )
    }
}
