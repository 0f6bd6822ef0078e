/*
 * Renders one settings row in a lazy list by index. It picks the title, icon and trailing content
 * from the SettingItem and passes them to showMenuListItem. The TOKKYUMANGA title and the
 * IMAGE_QUALITY label both read imageQualityState, so those rows follow that state.
 */
package jp.co.obnoto.mangapark.ui.setting.top

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

/**
 * Content provider for setting items with image quality label.
 */
class SettingTopItemContent(
    private val items: List<SettingItem>,
    private val imageQualityState: ImageQualityState,
    private val onItemClick: (SettingItem) -> Unit,
    private val count: Int,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        
        // Title string resource id depends on the state flag
        val titleRes = when (item) {
            // isHighQuality() chooses between two fixed string resource ids, and every other item
            // uses its own titleRes().
            SettingItem.TOKKYUMANGA -> if (imageQualityState.isHighQuality()) {
                2131952361
            } else {
                2131952364
            }
            else -> item.titleRes()
        }

        // Only TOKKYUMANGA, IMAGE_QUALITY and LOGOUT get an icon, each from its own SettingIcons
        // getter; the other rows pass null.
        val icon: (@Composable () -> Unit)? = when (item) {
            SettingItem.TOKKYUMANGA -> SettingTopStrings.SettingIcons.firstIcon()
            SettingItem.IMAGE_QUALITY -> SettingTopStrings.SettingIcons.secondIcon()
            SettingItem.LOGOUT -> SettingTopStrings.SettingIcons.thirdIcon()
            else -> null
        }

        val content: (@Composable () -> Unit)? = when (item) {
            // Only IMAGE_QUALITY shows a trailing label, built from imageQualityState.
            SettingItem.IMAGE_QUALITY -> {
                {
                    ImageQualityLabelContent(
                        imageQualityState = imageQualityState,
                    )
                }
            }
            else -> null
        }

        // The click lambda is remembered with onItemClick and item as keys, so it is recreated
        // only when either changes.
        showMenuListItem(
            text = stringResource(titleRes),
            icon = icon,
            content = content,
            onClick = remember(onItemClick, item) {
                { onItemClick(item) }
            }
        )
    }
}
