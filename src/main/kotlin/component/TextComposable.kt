package component

import androidx.compose.foundation.clickable
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.TextUnit

/** A line of text that runs [action] when tapped. */
@Composable
fun TextComposable(text: String, action: () -> Unit, modifier: Modifier = Modifier, size: TextUnit = TextUnit.Unspecified) {
    Text(text = text, fontSize = size, modifier = Modifier.clickable(onClick = action).then(modifier))
}
