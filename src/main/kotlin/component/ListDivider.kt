package component

import androidx.compose.material.Divider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** The line between list rows. */
@Composable
fun ListDivider(modifier: Modifier = Modifier) {
    Divider(modifier = modifier)
}
