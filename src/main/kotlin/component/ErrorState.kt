package component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.ApiError

/** A failed load in place of a screen's body: the error's message and a retry button. */
@Composable
fun errorState(errorState: ApiError, onRetry: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(text = errorState.message ?: stringResource(R.string.error_dialog_title))
        TextButton(onClick = onRetry) {
            Text(text = stringResource(R.string.retry))
        }
    }
}
