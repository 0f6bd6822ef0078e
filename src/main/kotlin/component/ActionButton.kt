package component

import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.Composable

/** A top bar whose one action is a text button (clusters §20: `ActionButton` as a bar). */
@Composable
fun ActionButton(title: String, onClick: () -> Unit) {
    TopAppBar {
        TextButton(onClick = onClick) { Text(title) }
    }
}
