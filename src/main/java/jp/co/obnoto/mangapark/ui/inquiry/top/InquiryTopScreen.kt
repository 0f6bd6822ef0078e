/*
 * Renders the inquiry top screen: a close button in the top bar and two tappable text rows, each
 * wired to a view-model action. InquiryTopScreen registers an InquiryTopLifecycleObserver on the
 * current lifecycle owner so that resume events reach the model. When the effect ends,
 * ObserverDisposable removes that observer. InquiryTopContent holds no state and only forwards the
 * callbacks it is given.
 */
package jp.co.obnoto.mangapark.ui.inquiry.top

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import jp.co.obnoto.mangapark.R
import component.ActionButton
import component.TextComposable

@Composable
private fun InquiryTopContent(
    onClickGetBonus: () -> Unit,
    onClickGeneral: () -> Unit,
    onClickClose: () -> Unit,
) {
    // The Scaffold's paddingValues are applied first so the rows start below the top bar, and the
    // fixed 30/26/30 dp insets are added inside that.
    Scaffold(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colors.background),
        topBar = {
            ActionButton(
                title = stringResource(id = R.string.mpark_label_close),
                onClick = onClickClose
            )
        },
        content = { paddingValues ->
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                modifier = Modifier
                    .padding(paddingValues)
                    .fillMaxWidth()
                    .padding(start = 30.dp, top = 26.dp, end = 30.dp),
            ) {
                TextComposable(
                    text = stringResource(id = R.string.mpark_label_getbonus),
                    action = onClickGetBonus,
                    modifier = Modifier
                        .fillMaxWidth(),
                    size = 12.sp,
                )
                // This row uses the same style as the one above and sits 20 dp below it.
                TextComposable(
                    text = stringResource(id = R.string.mpark_label_general),
                    action = onClickGeneral,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 20.dp),
                    size = 12.sp,
                )
            }
        }
    )
}

@Composable
fun InquiryTopScreen(
    model: InquiryTopViewModel = viewModel(),
    finishActivity: () -> Unit,
) {
    val owner = LocalLifecycleOwner.current
    // The effect is keyed on owner, so a new owner disposes the old observer before adding a fresh
    // one, and only the current owner's resumes reach the model.
    DisposableEffect(owner) {
        val observer = InquiryTopLifecycleObserver(model)
        // Adding an observer to an already-resumed lifecycle replays events up to RESUMED, so
        // ON_RESUME fires at once and tracking happens on first composition.
        owner.lifecycle.addObserver(observer)
        ObserverDisposable(owner, observer)
    }
    // The close wrapper is remembered and rebuilt only when finishActivity changes.
    InquiryTopContent(
        onClickGetBonus = model::openContact,
        onClickGeneral = model::onClickGeneralInquiry,
        onClickClose = remember(finishActivity) { { finishActivity() } },
    )
}
