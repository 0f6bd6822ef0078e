/*
 * Shows the operator's notices in a Compose list fed directly by
 * AccountRepository.getInformationList, with no view model. The composable keeps an attempt
 * counter and the last result. Each change of attempt reruns the load. The current result chooses
 * between a progress overlay, an error state with a retry, and the list.
 */
package jp.co.obnoto.mangapark.ui.info

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import api.proto.account.Information
import component.ListDivider
import component.NavigationTopBar
import component.errorState
import component.progressOverlay
import dagger.android.AndroidInjection
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.repository.AccountRepository
import theme.SubTextColor
import jp.co.obnoto.mangapark.core.common.ApiResult
import javax.inject.Inject

/**
 * The list of notices from the operator (drawer, settings), newest first; an unread one is marked.
 * Opening the list marks them read, so the settings top's unread flag clears.
 */
class InformationListActivity : AppCompatActivity() {

    @Inject
    lateinit var accountRepository: AccountRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injected before super.onCreate, as dagger-android requires, so accountRepository is set
        // by the time setContent reads it.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        setContent { InformationList(accountRepository, onBackClick = ::finish) }
    }

    companion object {
        fun createIntent(context: Context) = Intent(context, InformationListActivity::class.java)
    }
}

@Composable
private fun InformationList(accountRepository: AccountRepository, onBackClick: () -> Unit) {
    // Held with remember, not saved state, so recreating the activity starts again at 0 and loads
    // again.
    var attempt by remember { mutableStateOf(0) }
    var result by remember { mutableStateOf<ApiResult<List<Information>>?>(null) }
    // Keyed on attempt: a retry that moves it from 0 to 1 cancels any load still running and
    // starts a new one.
    LaunchedEffect(attempt) {
        // Clearing the result first brings the progress overlay back during the reload.
        result = null
        result = accountRepository.getInformationList()
    }
    Scaffold(
        topBar = { NavigationTopBar(text = stringResource(R.string.setting_item_information), onBackClick = onBackClick) }
    ) { padding ->
        when (val current = result) {
            // null means the list is not loaded yet or is reloading. Failure's retry only
            // increments attempt.
            null -> progressOverlay()
            is ApiResult.Failure -> errorState(errorState = current.error, onRetry = { attempt++ })
            is ApiResult.Success -> LazyColumn(modifier = Modifier.padding(padding)) {
                // Rows follow the order the repository returns; nothing is sorted here.
                items(current.value) { information ->
                    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                        Text(text = information.date, color = SubTextColor, fontSize = 12.sp)
                        // Unread notices get a "● " prefix on their title; read ones show the
                        // title plain.
                        Text(
                            text = if (information.read) information.title else "● " + information.title,
                            fontWeight = FontWeight.Bold
                        )
                        Text(text = information.body, fontSize = 14.sp)
                    }
                    ListDivider()
                }
            }
        }
    }
}
