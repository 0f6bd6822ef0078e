/*
 * Fixed, fully opaque ARGB colours (alpha byte FF), shared as read-only values by Compose screens.
 */
package theme

import androidx.compose.ui.graphics.Color

/** The app's colours for Compose screens. */
object AppColors {
    val background = Color(0xFFFFFFFF)
    val textPrimary = Color(0xFF212121)
    val textTertiary = Color(0xFF9E9E9E)
    val accent = Color(0xFFE53935)
}
