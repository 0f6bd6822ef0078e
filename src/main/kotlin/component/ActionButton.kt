package component

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection

/** Holds the nested-scroll connection a screen hands to its top bar and its scrolling content. */
class NestedScrollConnectionProvider {
    val connection: NestedScrollConnection = object : NestedScrollConnection {}

    companion object {
        @Composable
        fun active(): NestedScrollConnectionProvider = remember { NestedScrollConnectionProvider() }
    }
}

/** A top bar with a back button (a plain arrow character: no icon set is in the build) and the screen's subtitle. */
@Composable
fun ActionButton(
    actionBarSubtitle: String,
    onNavigateUp: () -> Unit,
    nestedScrollConnection: NestedScrollConnectionProvider
) {
    TopAppBar(
        modifier = Modifier.fillMaxWidth(),
        title = { Text(text = actionBarSubtitle) },
        navigationIcon = {
            IconButton(onClick = onNavigateUp) { Text(text = "←") }
        }
    )
}
