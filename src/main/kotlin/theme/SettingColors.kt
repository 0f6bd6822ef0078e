package theme

import androidx.compose.ui.graphics.Color

/** Secondary text (section headers, values beside a row's title). */
val SubTextColor = Color(0xFF757575)
