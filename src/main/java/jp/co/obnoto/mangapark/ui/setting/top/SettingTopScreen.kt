/*
 * Builds the settings menu screen in Compose and sends each menu tap to another activity, a web
 * page or a view-model action. The public SettingTopScreen collects the view model's UI state with
 * lifecycle awareness and forwards resume events and activity results to the view model. It also
 * passes a when-based click router down to a private stateless overload, which shows an error
 * view, the menu content or nothing. Dialogs are driven only by nullable fields in the state: each
 * non-null field shows one AppAlertDialog whose buttons call callbacks stored in that same field.
 * SettingTopContent builds four sections whose rows depend on the user's login flag, and
 * MenuListItem draws each row with optional leading and trailing slots.
 */
package jp.co.obnoto.mangapark.ui.setting.top

import android.content.DialogInterface
import android.content.Intent
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import component.AppAlertDialog
import component.ListDivider
import component.NavigationTopBar
import component.errorState
import component.progressOverlay
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.view.common.CustomWebViewActivity
import jp.co.obnoto.mangapark.ui.info.InformationListActivity
import jp.co.obnoto.mangapark.ui.inquiry.top.InquiryTopActivity
import jp.co.obnoto.mangapark.view.login.changeEmail.LegacyLoginChangeEmailActivity
import jp.co.obnoto.mangapark.ui.login.change.password.LoginChangePasswordActivity
import jp.co.obnoto.mangapark.ui.login.close_account.CloseAccountActivity
import jp.co.obnoto.mangapark.ui.login.top.LoginTopActivity
import jp.co.obnoto.mangapark.view.settings.LegacyHowToUseActivity as HowToUseActivity
import jp.co.obnoto.mangapark.ui.setting.notification.NotificationSettingsActivity
import jp.co.obnoto.mangapark.ui.setting.push_notification_settings.PushNotificationSettingsActivity
import jp.co.obnoto.mangapark.view.settings.LegacyRegistrationProfileActivity
import jp.co.obnoto.mangapark.ui.setting.safetymode.SafetyModeSettingsActivity
import jp.co.obnoto.mangapark.view.subscription.list.SubscriptionListActivity
import model.User
import theme.SubTextColor
import util.AppPrefs

/**
 * Stateful entry point. The default viewModel() gets the SettingTopViewModel scoped to the nearest
 * ViewModelStoreOwner, and a caller may pass its own instance instead.
 */
@Composable
fun SettingTopScreen(
    viewModel: SettingTopViewModel = viewModel()
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED. Changes
    // made while the screen is in the background show up when it returns, and the `by` delegate
    // re-reads the value on every recomposition.
    val state by viewModel.uiState().collectAsStateWithLifecycle()
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The dispatcher owner can be absent, so the null-safe chain turns the back arrow into a no-op
    // rather than a crash.
    val backDispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    // Only PROCESS_CLOSE uses this launcher. Whatever result code CloseAccountActivity returns is
    // passed to the view model without being checked here.
    val activityResultLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) {
        viewModel.onActivityResult(it.resultCode)
    }
    // Keyed on lifecycleOwner. If the owner changes, onDispose removes the old observer before the
    // effect adds a new one, so only one observer is registered at a time.
    DisposableEffect(lifecycleOwner) {
        val observer = object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                // A newly added observer is replayed the events up to the current state. If the
                // screen is already resumed when this effect runs, onResume fires at once, and it
                // fires again after every return from an activity started below.
                if (event == Lifecycle.Event.ON_RESUME) {
                    viewModel.onResume()
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
    // The stateless overload gets only the state snapshot and lambdas. Context, the launcher and
    // the view model stay in this scope.
    SettingTopScreen(
        state = state,
        onBackClick = { backDispatcher?.onBackPressed() },
        onItemClick = { item ->
            when (item) {
                // Most branches just start an activity and expect no result. Items with no branch
                // here, such as APP_VERSION, fall into the empty else, so tapping them does
                // nothing.
                SettingItem.PROFILE -> {
                    context.startActivity(LegacyRegistrationProfileActivity.createIntent(context))
                }
                SettingItem.IMAGE_QUALITY -> {
                    viewModel.openImageQuality()
                }
                SettingItem.SUBSCRIPTION -> {
                    context.startActivity(SubscriptionListActivity.createIntent(context))
                }
                SettingItem.SIGNUP_LOGIN -> {
                    context.startActivity(LoginTopActivity.createIntent(context))
                }
                SettingItem.LOGOUT -> {
                    viewModel.logout()
                }
                SettingItem.CHANGE_PASS -> {
                    context.startActivity(
                        LoginChangePasswordActivity.createIntent(context)
                    )
                }
                SettingItem.CHANGE_EMAIL -> {
                    // If the user or the user's email is null, the tap is ignored and no screen
                    // opens.
                    state.user?.email?.let { email ->
                        context.startActivity(
                            LegacyLoginChangeEmailActivity.createIntent(
                                context = context,
                                emailAddress = email
                            )
                        )
                    }
                }
                SettingItem.PUSH_NOTIFICATION -> {
                    context.startActivity(
                        PushNotificationSettingsActivity.createIntent(context)
                    )
                }
                SettingItem.NOTIFICATION -> {
                    context.startActivity(NotificationSettingsActivity.createIntent(context))
                }
                SettingItem.SETTING_HOME -> {
                    context.startActivity(SafetyModeSettingsActivity.createIntent(context))
                }
                SettingItem.DELETE_CACHE -> {
                    viewModel.deleteCache()
                }
                SettingItem.INQUIRY -> {
                    context.startActivity(InquiryTopActivity.createIntent(context))
                }
                // The user key is read from AppPrefs when the item is tapped, not when the screen
                // is composed. A key saved after the screen opened is therefore still the one
                // appended as the s parameter.
                SettingItem.MESSAGE_AND_COMMENT -> {
                    context.startActivity(
                        CustomWebViewActivity.createIntent(
                            context = context,
                            title = context.getString(R.string.message_and_comments_on_the_title),
                            url = "https://service.example/webview/inquiry_title?s=" + AppPrefs.userKey(context)
                        )
                    )
                }
                // QUESTION, TERMS, PRIVACY_POLICY, TOKUTEI and MESSAGE_AND_COMMENT all reuse
                // CustomWebViewActivity and differ only in the title string and URL.
                SettingItem.QUESTION -> {
                    context.startActivity(
                        CustomWebViewActivity.createIntent(
                            context = context,
                            title = context.getString(R.string.questions),
                            url = "https://service.example/uploaded/faq/"
                        )
                    )
                }
                SettingItem.HOW_TO_USE -> {
                    context.startActivity(HowToUseActivity.createIntent(context))
                }
                SettingItem.INFORMATION -> {
                    context.startActivity(InformationListActivity.createIntent(context))
                }
                SettingItem.TERMS -> {
                    context.startActivity(
                        CustomWebViewActivity.createIntent(
                            context = context,
                            title = context.getString(R.string.terms),
                            url = "https://service.example/webview/terms"
                        )
                    )
                }
                SettingItem.PRIVACY_POLICY -> {
                    context.startActivity(
                        CustomWebViewActivity.createIntent(
                            context = context,
                            title = context.getString(R.string.privacy_policy),
                            url = "https://service.example/webview/privacy"
                        )
                    )
                }
                SettingItem.TOKUTEI -> {
                    context.startActivity(
                        CustomWebViewActivity.createIntent(
                            context = context,
                            title = context.getString(R.string.tokutei),
                            url = "https://service.example/webview/tokutei"
                        )
                    )
                }
                SettingItem.NOTATION_COPYRIGHT -> {
                    // setActivityTitle is a static setter on the licenses activity. It has to run
                    // before startActivity, because the plain Intent below carries no title.
                    OssLicensesMenuActivity.setActivityTitle(
                        context.getString(R.string.notation_copyright)
                    )
                    context.startActivity(
                        Intent(context, OssLicensesMenuActivity::class.java)
                    )
                }
                SettingItem.PROCESS_CLOSE -> {
                    // This is the only item started for a result, so the callback registered above
                    // receives the outcome of the close-account flow.
                    activityResultLauncher.launch(
                        CloseAccountActivity.createIntent(context)
                    )
                }
                else -> {
                }
            }
        },
        onRetry = viewModel::retry
    )
    // The message dialog stays on screen for as long as messageDialog is non-null. Its title,
    // message and button come straight from that state object.
    state.messageDialog?.let { dialogState ->
        MessageDialog(
            dialogState.title,
            dialogState.message,
            dialogState.buttonItem
        )
    }
    // Each dialog block follows the same rule: it is composed only while its state field is
    // non-null. Its buttons and any outside tap call callbacks held in that field. Nothing in this
    // file hides a dialog, so closing one depends on those callbacks clearing the field.
    state.logoutConfirmDialog?.let { dialogState ->
        AppAlertDialog(
            onDismissRequest = dialogState.onDismiss,
            confirmButton = {
                TextButton(onClick = dialogState.onConfirm) {
                    Text(text = stringResource(android.R.string.ok))
                }
            },
            dismissButton = {
                TextButton(onClick = dialogState.onDismiss) {
                    Text(text = stringResource(android.R.string.cancel))
                }
            },
            title = { Text(text = stringResource(R.string.logout)) },
            text = { Text(text = stringResource(R.string.logout_confirm_message)) },
            contentColor = MaterialTheme.colors.onSurface
        )
    }
    // The logout-completed dialog has only a confirm button. A tap outside it still goes through
    // dialogState.onDismiss.
    state.logoutCompletedDialog?.let { dialogState ->
        AppAlertDialog(
            onDismissRequest = dialogState.onDismiss,
            confirmButton = {
                TextButton(onClick = dialogState.onConfirm) {
                    Text(text = stringResource(android.R.string.ok))
                }
            },
            title = { Text(text = stringResource(R.string.logout_completed)) },
            contentColor = MaterialTheme.colors.onSurface
        )
    }
    // The DELETE_CACHE tap only calls viewModel.deleteCache(). Whatever happens when OK is pressed
    // here goes through dialogState.onConfirm from the state.
    state.deleteCacheConfirmDialog?.let { dialogState ->
        AppAlertDialog(
            onDismissRequest = dialogState.onDismiss,
            confirmButton = {
                TextButton(onClick = dialogState.onConfirm) {
                    Text(text = stringResource(android.R.string.ok))
                }
            },
            dismissButton = {
                TextButton(onClick = dialogState.onDismiss) {
                    Text(text = stringResource(android.R.string.cancel))
                }
            },
            title = { Text(text = stringResource(R.string.delete_cache)) },
            text = { Text(text = stringResource(R.string.delete_cache_confirm_message)) },
            contentColor = MaterialTheme.colors.onSurface
        )
    }
    // This dialog has only a confirm button, like the logout-completed dialog. Its title and
    // message are fixed string resources.
    state.deleteCacheCompletedDialog?.let { dialogState ->
        AppAlertDialog(
            onDismissRequest = dialogState.onDismiss,
            confirmButton = {
                TextButton(onClick = dialogState.onConfirm) {
                    Text(text = stringResource(android.R.string.ok))
                }
            },
            title = { Text(text = stringResource(R.string.delete_cache_completed)) },
            text = { Text(text = stringResource(R.string.delete_cache_completed_message)) },
            contentColor = MaterialTheme.colors.onSurface
        )
    }
    // This is the only dialog whose title and message come from data in the state rather than from
    // string resources.
    state.noticeDialog?.let { dialogState ->
        AppAlertDialog(
            onDismissRequest = dialogState.onDismiss,
            confirmButton = {
                TextButton(onClick = dialogState.onConfirm) {
                    Text(text = stringResource(android.R.string.ok))
                }
            },
            dismissButton = {
                TextButton(onClick = dialogState.onDismiss) {
                    Text(text = stringResource(android.R.string.cancel))
                }
            },
            title = { Text(text = dialogState.notice.title) },
            text = { Text(text = dialogState.notice.message) },
            contentColor = MaterialTheme.colors.onSurface
        )
    }
    // A finished logout opens the completion dialog, as the dialog button's positive answer.
    LaunchedEffect(viewModel.eventFlow) {
        // The collection lasts while this composable stays in composition. It restarts only if
        // viewModel.eventFlow becomes a different instance, because that is the effect's key.
        viewModel.eventFlow.collect { event ->
            when (event) {
                SettingTopEvent.LoggedOut -> viewModel.onDialogButtonClick(DialogInterface.BUTTON_POSITIVE)
            }
        }
    }
}

/**
 * Stateless overload. It holds no view model or context, so it can be driven entirely by a
 * SettingTopUiState value and callbacks.
 */
@Composable
private fun SettingTopScreen(
    state: SettingTopUiState,
    onBackClick: () -> Unit,
    onItemClick: (SettingItem) -> Unit,
    onRetry: () -> Unit
) {
    Scaffold(
        topBar = {
            NavigationTopBar(
                text = stringResource(R.string.setting_title),
                onBackClick = onBackClick
            )
        },
        content = { innerPadding ->
            when {
                // The error view takes priority. If error and user are both set, only errorState
                // is drawn. If neither is set, for example before the first load, the Scaffold
                // body stays empty.
                state.error != null -> {
                    errorState(
                        errorState = state.error,
                        onRetry = onRetry
                    )
                }
                // The smart cast on state.user lets SettingTopContent take a non-null User.
                // innerPadding keeps the list below the top bar.
                state.user != null -> {
                    SettingTopContent(
                        user = state.user,
                        loginRequired = state.loginRequired,
                        cacheSize = state.cacheSize,
                        vaaruVersion = state.vaaruVersion,
                        onItemClick = onItemClick,
                        modifier = Modifier.padding(paddingValues = innerPadding)
                    )
                }
                else -> {
                }
            }
        }
    )
    // The overlay is composed after the Scaffold, so it draws on top of the error view, the
    // content or the empty body. It does not depend on which branch was chosen.
    if (state.loadingState.isLoading) {
        progressOverlay()
    }
}

@Composable
private fun SettingTopContent(
    user: User,
    loginRequired: Boolean,
    cacheSize: String,
    vaaruVersion: String,
    onItemClick: (SettingItem) -> Unit,
    modifier: Modifier = Modifier
) {
    // All four lists are rebuilt on every recomposition from the current user, so a change in the
    // login flag reshapes the menu right away.
    val accountItemList = listOf(
        SettingItem.PROFILE,
        SettingItem.IMAGE_QUALITY,
        SettingItem.SUBSCRIPTION
    )
    // The login flag picks the account actions. A logged-in user gets LOGOUT, CHANGE_EMAIL and
    // CHANGE_PASS, 7 rows in this section. A guest gets SIGNUP_LOGIN instead, 5 rows. The last
    // four rows are the same in both cases.
    val appItemList = mutableListOf<SettingItem>().apply {
        if (user.isLoggedIn) {
            add(SettingItem.LOGOUT)
            add(SettingItem.CHANGE_EMAIL)
            add(SettingItem.CHANGE_PASS)
        } else {
            add(SettingItem.SIGNUP_LOGIN)
        }
        add(SettingItem.PUSH_NOTIFICATION)
        add(SettingItem.NOTIFICATION)
        add(SettingItem.SETTING_HOME)
        add(SettingItem.DELETE_CACHE)
    }
    val supportItemList = listOf(
        SettingItem.INQUIRY,
        SettingItem.MESSAGE_AND_COMMENT,
        SettingItem.QUESTION,
        SettingItem.HOW_TO_USE
    )
    // PROCESS_CLOSE is added only for a logged-in user. A guest sees 6 rows here and a logged-in
    // user 7, and APP_VERSION is always last.
    val informationItemList = mutableListOf<SettingItem>().apply {
        add(SettingItem.INFORMATION)
        add(SettingItem.TERMS)
        add(SettingItem.PRIVACY_POLICY)
        add(SettingItem.TOKUTEI)
        add(SettingItem.NOTATION_COPYRIGHT)
        if (user.isLoggedIn) {
            add(SettingItem.PROCESS_CLOSE)
        }
        add(SettingItem.APP_VERSION)
    }
    LazyColumn(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The notice depends only on isRegistered, not on isLoggedIn. It can therefore appear next
        // to either set of account actions.
        if (!user.isRegistered) {
            item {
                Text(
                    text = stringResource(R.string.setting_unregistered_notice),
                    modifier = Modifier.padding(16.dp)
                )
            }
        }
        item {
            Header(
                text = stringResource(R.string.setting_section_account)
            )
        }
        // Each row's label comes from the item's own titleResId. Adding a SettingItem needs a
        // title resource and, to do anything on tap, a branch in the router.
        items(accountItemList) { item ->
            MenuListItem(
                text = stringResource(item.titleResId),
                onClick = { onItemClick(item) }
            )
        }
        item {
            Header(
                text = stringResource(R.string.setting_section_app)
            )
        }
        // Only DELETE_CACHE gets a trailing slot. cacheSize is shown as given, with no formatting
        // applied here.
        items(appItemList) { item ->
            MenuListItem(
                text = stringResource(item.titleResId),
                trailing = if (item == SettingItem.DELETE_CACHE) {
                    { Text(text = cacheSize, fontSize = 14.sp) }
                } else {
                    null
                },
                onClick = { onItemClick(item) }
            )
        }
        item {
            Header(
                text = stringResource(R.string.setting_section_support)
            )
        }
        items(supportItemList) { item ->
            MenuListItem(
                text = stringResource(item.titleResId),
                onClick = { onItemClick(item) }
            )
        }
        item {
            Header(
                text = stringResource(R.string.setting_section_information)
            )
        }
        // Only APP_VERSION gets a trailing slot, showing vaaruVersion as given. Tapping the row
        // still calls onItemClick, which has no branch for it.
        items(informationItemList) { item ->
            MenuListItem(
                text = stringResource(item.titleResId),
                trailing = if (item == SettingItem.APP_VERSION) {
                    { Text(text = vaaruVersion, fontSize = 14.sp) }
                } else {
                    null
                },
                onClick = { onItemClick(item) }
            )
        }
    }
}

/**
 * Section label. It spans the full width and pads 16dp on every side, so its height is the text
 * height plus 32dp.
 */
@Composable
private fun Header(
    text: String,
    modifier: Modifier = Modifier
) {
    Text(
        modifier = modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .padding(16.dp),
        text = text,
        color = SubTextColor,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * One clickable menu row. When enabled is false, clickable ignores taps. Nothing in this file
 * passes enabled or leading, so both keep their defaults.
 */
@Composable
private fun MenuListItem(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    onClick: () -> Unit
) {
    Surface(
        modifier = modifier.clickable(enabled = enabled) { onClick() }
    ) {
        Row(
            horizontalArrangement = Arrangement.Start
        ) {
            // The leading box has no end padding. The label box's 16dp start padding makes the gap
            // between the icon and the text.
            leading?.let {
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterVertically)
                        .padding(
                            start = 16.dp,
                            top = 12.dp,
                            bottom = 12.dp
                        ),
                    contentAlignment = Alignment.CenterStart
                ) {
                    leading()
                }
            }
            // weight(1f) gives the label all the width left after the leading and trailing slots.
            // This pushes the trailing slot to the end edge even when the label is short.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .align(Alignment.CenterVertically)
                    .padding(
                        start = 16.dp,
                        top = 16.dp,
                        end = 8.dp,
                        bottom = 16.dp
                    ),
                contentAlignment = Alignment.CenterStart
            ) {
                Text(
                    text = text,
                    fontSize = 14.sp
                )
            }
            trailing?.let {
                // The trailing box has only 16dp of end padding. The 8dp end padding of the label
                // box is the only space between the label and this value.
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterVertically)
                        .padding(
                            start = 0.dp,
                            top = 0.dp,
                            end = 16.dp,
                            bottom = 0.dp
                        ),
                    contentAlignment = Alignment.TopStart
                ) {
                    trailing()
                }
            }
        }
    }
    // The divider is emitted after the Surface, so one follows every row, including the last row
    // of each section just before the next Header.
    ListDivider()
}
