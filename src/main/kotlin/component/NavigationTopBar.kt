package component

import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import jp.co.obnoto.mangapark.R

/** A top bar with a title and a back arrow. */
@Composable
fun NavigationTopBar(text: String, onBackClick: () -> Unit) {
    TopAppBar(
        title = { Text(text = text) },
        navigationIcon = {
            IconButton(onClick = onBackClick) {
                Text(text = stringResource(R.string.back))
            }
        }
    )
}
