/*
 * Shows the settings screen and acts as the view for an injected SettingsPresenter. onCreate binds
 * the widgets, attaches a click handler to each row and then asks the presenter to load settings;
 * the presenter answers through SettingsView callbacks such as renderSettings, renderAccount, the
 * show...Error methods and the open... methods. Rows that only show a page start a web view or
 * another activity directly. Rows for image quality, logout, email, password and cache deletion go
 * through the presenter. Each API failure stores a numeric loadApiType in a Bundle for
 * ApiErrorHandler, and handleDialogResult reads that number back to choose a retry or close
 * action.
 */
package jp.co.obnoto.mangapark.view.settings

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import com.google.android.material.snackbar.Snackbar

import dagger.android.AndroidInjection

import e.h.n.k_2

import io.grpc.StatusRuntimeException

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import javax.inject.Inject

import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.Gender
import jp.co.obnoto.mangapark.data.model.ImageQuality
import jp.co.obnoto.mangapark.data.model.view.SettingsViewData
import jp.co.obnoto.mangapark.tracking.user.IntentLauncher
import jp.co.obnoto.mangapark.ui.login.change.password.LoginChangePasswordActivity
import jp.co.obnoto.mangapark.ui.login.top.LoginTopActivity
import jp.co.obnoto.mangapark.util.ApiErrorHandler
import jp.co.obnoto.mangapark.util.AppVersionUtil
import jp.co.obnoto.mangapark.util.ColorUtil
import jp.co.obnoto.mangapark.util.ViewUtils
import jp.co.obnoto.mangapark.view.common.BaseActivity
import jp.co.obnoto.mangapark.view.common.CommonDialog
import jp.co.obnoto.mangapark.view.common.CustomWebViewActivity
import jp.co.obnoto.mangapark.view.login.changeEmail.LegacyLoginChangeEmailActivity

import timber.log.Timber

/**
 * Implements CommonDialog.CommonDialogListener so that the logout confirmation and the API error
 * dialogs both report back through handleDialogResult, where the request code tells them apart.
 */
class LegacySettingsActivity : BaseActivity(), SettingsView, CommonDialog.CommonDialogListener {
    companion object {
        /**
         * Request code for the login screen; onActivityResult reacts only when a result carries
         * this code together with RESULT_OK.
         */
        const val REQUEST_CODE_LOGIN = 200
    }

    /**
     * Set by AndroidInjection.inject at the top of onCreate, so nothing may use it before that
     * call.
     */
    @Inject
    lateinit var presenter: SettingsPresenter

    /**
     * These lateinit views are assigned in bindViews; reading any of them before bindViews runs
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var rootLayout: LinearLayout
    private lateinit var toolbar: Toolbar
    private lateinit var profileImage: ImageView
    private lateinit var profileText: TextView
    private lateinit var imageQualityText: TextView

    private lateinit var loginLayout: LinearLayout
    private lateinit var logoutLayout: LinearLayout
    private lateinit var appVersionText: TextView
    private lateinit var changeEmailContainer: RelativeLayout
    private lateinit var changePasswordContainer: RelativeLayout
    private lateinit var imageQualityLayout: LinearLayout
    private lateinit var deleteGlideCacheSizeText: TextView

    /**
     * Holds the delayed progress-hide subscription from renderSettings, so it is tracked together
     * with this activity's lifetime.
     */
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate so that presenter is already set when the base
        // class and the later setup steps run.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings_legacy)

        // Must run before the setup calls, because they attach listeners to the lateinit view
        // fields.
        bindViews()

        setupToolbar()
        setupProfileItem()
        setupImageQualityItem()
        setupInquiryItem()
        setupQuestionsItem()
        setupHowToUseItem()
        setupDeleteGlideCacheItem()
        setupLoginTakeOverItem()
        setupLogoutItem()
        setupTermsItem()
        setupPrivacyPolicyItem()
        setupTokuteiItem()
        setupLicenseItem()
        setupChangeEmailItem()
        setupChangePasswordItem()

        appVersionText.text = AppVersionUtil.getVersionName(applicationContext)
        // Loading starts only after every listener is attached; results come back through
        // renderSettings or showSettingsLoadError.
        presenter.loadSettings(this)
    }

    override fun onDestroy() {
        disposables.a()
        super.onDestroy()
    }

    override fun onStop() {
        presenter.onStop()
        super.onStop()
    }

    /**
     * Full render: fills in the profile row, the image quality label, the login-dependent rows and
     * the cache size text, then hides the progress indicator after a delay.
     */
    override fun renderSettings(viewData: SettingsViewData) {
        updateProfile(viewData.gender)
        updateImageQualityText(viewData.imageQuality)
        updateLoginState(viewData.email)
        setDeleteGlideCacheSize(viewData.glideCacheSize)
        // The timer waits a fixed 1000 ms on the io scheduler, and the hide is observed on the
        // main thread because view changes must happen on the UI thread.
        val disposable = Observable.timer(1000, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { setProgressVisible(false) }
        disposable.addTo(disposables)
    }

    /**
     * Lighter refresh than renderSettings that redraws only the image quality label and the login
     * rows; the profile row, cache size and progress indicator keep their current state.
     */
    override fun renderAccount(viewData: SettingsViewData) {
        updateImageQualityText(viewData.imageQuality)
        updateLoginState(viewData.email)
    }

    override fun showSettingsLoadError(exception: StatusRuntimeException) {
        val bundle = Bundle().apply {
            // 2001 marks a failed settings load; in handleDialogResult a retry calls loadSettings
            // and a close finishes the screen.
            putInt("loadApiType", 2001)
        }
        createApiErrorHandler(bundle).handle(exception)
    }

    override fun showEmailLoadError(exception: StatusRuntimeException) {
        val bundle = Bundle().apply {
            // 2002 marks a failed email load; a retry calls loadEmail and a close does nothing
            // more.
            putInt("loadApiType", 2002)
        }
        createApiErrorHandler(bundle).handle(exception)
    }

    override fun showLogoutError(exception: StatusRuntimeException) {
        val bundle = Bundle().apply {
            // 2003 marks a failed logout; a retry calls logout again and a close shows the
            // failure_logout message.
            putInt("loadApiType", 2003)
        }
        createApiErrorHandler(bundle).handle(exception)
    }

    override fun showImageQualityError(exception: StatusRuntimeException) {
        val bundle = Bundle().apply {
            // 2004 marks a failed image quality save; a retry calls saveImageQuality and a close
            // does nothing more.
            putInt("loadApiType", 2004)
        }
        createApiErrorHandler(bundle).handle(exception)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed login, or any other request code, leaves the screen unchanged.
        if (requestCode == REQUEST_CODE_LOGIN && resultCode == Activity.RESULT_OK) {
            showMessage(getString(R.string.done_login))
            // Reloading redraws the rows, so the login row gives way to the logout, change-email
            // and change-password rows.
            presenter.loadSettings(this@LegacySettingsActivity)
        }
    }

    private fun bindViews() {
        rootLayout = findViewById(R.id.root)
        toolbar = findViewById(R.id.settings_toolbar)
        profileImage = findViewById(R.id.settings_registration_profile_image)
        profileText = findViewById(R.id.settings_registration_profile_text)
        imageQualityText = findViewById(R.id.settings_image_quality_text)
        loginLayout = findViewById(R.id.settings_registration_login_take_over_layout)
        logoutLayout = findViewById(R.id.settings_registration_logout_layout)
        appVersionText = findViewById(R.id.settings_app_version_text)
        changeEmailContainer = findViewById(R.id.change_email_container)
        changePasswordContainer = findViewById(R.id.change_password_container)
        imageQualityLayout = findViewById(R.id.setting_image_quality_layout)
        deleteGlideCacheSizeText = findViewById(R.id.settings_delete_glide_cache_size_text)
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        // supportActionBar is nullable; the safe call skips the title and up arrow if no action
        // bar is present.
        supportActionBar?.apply {
            title = getString(R.string.settings)
            setDisplayHomeAsUpEnabled(true)
        }
        // Up navigation simply finishes this activity.
        toolbar.setNavigationOnClickListener { finish() }
    }

    private fun setupProfileItem() {
        findViewById<LinearLayout>(R.id.settings_registration_profile_layout).setOnClickListener {
            val intent = LegacyRegistrationProfileActivity.createIntent(this)
            startActivity(intent)
        }
    }

    private fun setupInquiryItem() {
        findViewById<LinearLayout>(R.id.settings_inquiry_layout).setOnClickListener {
            // Unlike the other web rows, whose addresses are fixed, this address gets a query
            // value built by ColorUtil.inquiryParam from this context.
            val url = "https://service.example/webview/inquiry?s=" + ColorUtil.inquiryParam(this)
            val webTitle = getString(R.string.inquiry)
            val intent = CustomWebViewActivity.createIntent(this, title = webTitle, url = url)
            startActivity(intent)
        }
    }

    private fun setupQuestionsItem() {
        findViewById<LinearLayout>(R.id.settings_questions_layout).setOnClickListener {
            val url = "https://service.example/webview/faq"
            val webTitle = getString(R.string.questions)
            val intent = CustomWebViewActivity.createIntent(this, title = webTitle, url = url)
            startActivity(intent)
        }
    }

    private fun setupHowToUseItem() {
        findViewById<LinearLayout>(R.id.settings_how_to_use_layout).setOnClickListener {
            val intent = LegacyHowToUseActivity.createIntent(applicationContext)
            startActivity(intent)
        }
    }

    private fun setupTermsItem() {
        findViewById<LinearLayout>(R.id.settings_terms_layout).setOnClickListener {
            val url = "https://service.example/webview/terms"
            val webTitle = getString(R.string.terms)
            val intent = CustomWebViewActivity.createIntent(applicationContext, title = webTitle, url = url)
            startActivity(intent)
        }
    }

    private fun setupPrivacyPolicyItem() {
        findViewById<LinearLayout>(R.id.settings_privacy_policy_layout).setOnClickListener {
            val url = "https://service.example/webview/privacy"
            val webTitle = getString(R.string.privacy_policy)
            val intent = CustomWebViewActivity.createIntent(applicationContext, title = webTitle, url = url)
            startActivity(intent)
        }
    }

    private fun setupTokuteiItem() {
        findViewById<LinearLayout>(R.id.settings_tokutei_layout).setOnClickListener {
            val url = "https://service.example/webview/tokutei"
            val webTitle = getString(R.string.tokutei)
            val intent = CustomWebViewActivity.createIntent(applicationContext, title = webTitle, url = url)
            startActivity(intent)
        }
    }

    private fun setupLicenseItem() {
        findViewById<LinearLayout>(R.id.settings_open_source_license).setOnClickListener {
            val notation = getString(R.string.notation_copylight)
            // The title is set on OssLicensesMenuActivity before the activity is started, so the
            // order of these two steps matters.
            OssLicensesMenuActivity.setActivityTitle(notation)
            val intent = Intent(this, OssLicensesMenuActivity::class.java)
            startActivity(intent)
        }
    }

    private fun setupChangeEmailItem() {
        // This row starts nothing itself and only notifies the presenter; openChangeEmail is the
        // view method that opens the email screen with an address.
        changeEmailContainer.setOnClickListener {
            presenter.onChangeEmailClicked()
        }
    }

    private fun setupChangePasswordItem() {
        changePasswordContainer.setOnClickListener {
            presenter.onChangePasswordClicked()
        }
    }

    private fun setupDeleteGlideCacheItem() {
        findViewById<LinearLayout>(R.id.settings_delete_glide_cache).setOnClickListener {
            // The cache is deleted only after confirmation: OK calls presenter.deleteGlideCache,
            // and Cancel uses NoOpClickListener so the dialog just closes. showCacheDeletedMessage
            // is the matching success callback.
            AlertDialog.Builder(this)
                .setTitle(R.string.delete_cache)
                .setMessage(R.string.delete_cache_description)
                .setPositiveButton(R.string.ok) { _, _ -> presenter.deleteGlideCache() }
                .setNegativeButton(R.string.cancel, NoOpClickListener)
                .show()
        }
    }

    /**
     * The size is shown exactly as the String held in SettingsViewData, with no formatting done
     * here.
     */
    private fun setDeleteGlideCacheSize(str: String) {
        deleteGlideCacheSizeText.text = str
    }

    private fun setupImageQualityItem() {
        imageQualityLayout.setOnClickListener {
            presenter.onImageQualityClicked()
        }
    }

    private fun setupLoginTakeOverItem() {
        findViewById<LinearLayout>(R.id.settings_registration_login_take_over_layout).setOnClickListener {
            val intent = LoginTopActivity.createIntent(this)
            // Started for result so that onActivityResult can reload settings after a successful
            // login.
            startActivityForResult(intent, REQUEST_CODE_LOGIN)
        }
    }

    private fun setupLogoutItem() {
        logoutLayout.setOnClickListener {
            presenter.onLogoutClicked()
        }
    }

    /**
     * Maps the presenter's boolean onto BaseActivity's showProgress and hideProgress.
     */
    override fun setProgressVisible(visible: Boolean) {
        if (visible) {
            showProgress()
        } else {
            hideProgress()
        }
    }

    override fun showCacheDeletedMessage() {
        // The snackbar is anchored to rootLayout, and its background and text colours are
        // overridden through the standard snackbar_text view id.
        val snackbar = Snackbar.make(rootLayout, getString(R.string.deleted_cache), Snackbar.LENGTH_SHORT)
        snackbar.view.setBackgroundColor(ContextCompat.getColor(this, R.color.eclipse))
        val textView = snackbar.view.findViewById<TextView>(R.id.snackbar_text)
        textView.setTextColor(ContextCompat.getColor(this, R.color.white))
        snackbar.show()
    }

    override fun showImageQualityDialog(checked: ImageQuality) {
        // The preselected row is the enum ordinal, so image_quality_mode_list must list its labels
        // in ImageQuality declaration order. For example, ordinal 1 checks the second string.
        val currentSelectItem = checked.ordinal
        val qualityList = resources.getStringArray(R.array.image_quality_mode_list)
        val builder = AlertDialog.Builder(this)
        // Tapping an item only reports the choice through onImageQualitySelected. The positive
        // button commits it with onImageQualityDecided, and the negative button drops it with
        // onImageQualityCanceled.
        builder
            .setTitle(R.string.setting_image_quality)
            .setPositiveButton(R.string.settings) { _, _ ->
                presenter.onImageQualityDecided()
            }
            .setNegativeButton(R.string.cancel) { dialog, _ ->
                presenter.onImageQualityCanceled()
                dialog.dismiss()
            }
            .setSingleChoiceItems(qualityList, currentSelectItem) { _, which ->
                val quality = ImageQuality.values()[which]
                presenter.onImageQualitySelected(quality)
            }
            .show()
    }

    /**
     * Any presenter response reloads all settings; the response value itself is not read.
     */
    override fun onPresenterResponse(response: k_2) {
        presenter.loadSettings(this)
    }

    override fun showLogoutConfirmation() {
        CommonDialog.CommonDialogBuilder(this).apply {
            setPositiveButtonText(getString(R.string.yes))
            setNegativeButtonText(getString(R.string.no))
            setTitleText(getString(R.string.confirm))
            setMessageText(getString(R.string.confirm_logout))
            // 300 is the code handleDialogResult checks to route the answer to logout instead of
            // to ApiErrorHandler.
            setRequestCode(300)
        }.show()
    }

    override fun onLogoutCompleted() {
        // Only a message is shown here; the login rows change once settings are rendered again.
        showMessage(getString(R.string.done_logout))
    }

    override fun openChangeEmail(emailAddress: String) {
        val intent = LegacyLoginChangeEmailActivity.createIntent(this, emailAddress)
        startActivity(intent)
    }

    /**
     * Left empty; answers from every dialog are handled in handleDialogResult instead.
     */
    override fun onDialogConfirmed(target: Int, params: Bundle) {}

    override fun handleDialogResult(target: Int, result: Int, params: Bundle) {
        // 300 is the request code of the logout confirmation dialog
        if (target == 300) {
            // Only RESULT_OK, the Yes button, logs out; any other result leaves the user logged
            // in.
            if (result == Activity.RESULT_OK) {
                presenter.logout(this)
            }
        } else {
            // Any target other than 300 is treated as an API error dialog. The action is chosen
            // from the loadApiType that was stored in params when the error was shown.
            ApiErrorHandler.onDialogResult(
                target,
                result,
                object : ApiErrorHandler.DialogCallback {
                    override fun onRetry() {
                        Timber.a("onRetry")
                        // getInt returns 0 when the key is missing, which falls into else and does
                        // nothing.
                        when (params.getInt("loadApiType")) {
                            2001 -> presenter.loadSettings(this@LegacySettingsActivity)
                            2002 -> presenter.loadEmail()
                            2003 -> presenter.logout(this@LegacySettingsActivity)
                            2004 -> presenter.saveImageQuality(this@LegacySettingsActivity)
                            else -> {}
                        }
                    }

                    override fun onClose() {
                        Timber.a("onClose")
                        // Only 2001 and 2003 react on close: a failed settings load closes the
                        // screen, and a failed logout shows a failure message. 2002 and 2004 only
                        // dismiss the dialog.
                        when (params.getInt("loadApiType")) {
                            2001 -> finish()
                            2003 -> {
                                showMessage(getString(R.string.failure_logout))
                            }
                            else -> {}
                        }
                    }
                })
        }
    }

    private fun createApiErrorHandler(args: Bundle): ApiErrorHandler {
        // A new handler is built for each error, carrying the Bundle whose loadApiType
        // handleDialogResult later reads back.
        return ApiErrorHandler(this, args)
    }

    private fun updateLoginState(email: String) {
        // A blank email, whether empty or whitespace only, counts as logged out. For example, "  "
        // shows the login row and hides the other three, while any non-blank email reverses all
        // four.
        val isLoginUser = !email.isBlank()
        if (!isLoginUser) {
            ViewUtils.setVisible(loginLayout)
            ViewUtils.setGone(logoutLayout)
            ViewUtils.setGone(changeEmailContainer)
            ViewUtils.setGone(changePasswordContainer)
        } else {
            ViewUtils.setGone(loginLayout)
            ViewUtils.setVisible(logoutLayout)
            ViewUtils.setVisible(changeEmailContainer)
            ViewUtils.setVisible(changePasswordContainer)
        }
        // The same login flag is passed to IntentLauncher each time the login rows are redrawn.
        applyTrackingState(isLoginUser)
    }

    private fun updateImageQualityText(imageQuality: ImageQuality) {
        val qualityList = resources.getStringArray(R.array.image_quality_mode_list)
        // Labels are picked by fixed index (0 ADAPTIVE, 1 HIGH, 2 LOW), so image_quality_mode_list
        // needs at least three entries in that order.
        when (imageQuality) {
            ImageQuality.ADAPTIVE -> imageQualityText.text = qualityList[0]
            ImageQuality.HIGH -> imageQualityText.text = qualityList[1]
            ImageQuality.LOW -> imageQualityText.text = qualityList[2]
        }
    }

    private fun updateProfile(gender: Gender?) {
        // Only MALE or FEMALE count as a filled profile: the image is hidden and the text offers a
        // profile change. null or any other value shows the image and the registration prompt.
        when (gender) {
            Gender.MALE,
            Gender.FEMALE -> {
                ViewUtils.setGone(profileImage)
                profileText.text = getString(R.string.change_profile)
            }
            else -> {
                ViewUtils.setVisible(profileImage)
                profileText.text = getString(R.string.registration_profile)
            }
        }
    }

    private fun applyTrackingState(isLogin: Boolean) {
        IntentLauncher.setLoginState(this, isLogin)
    }

    override fun openChangePassword() {
        // Opens the password screen without extras, unlike openChangeEmail, which passes the
        // current address.
        startActivity(LoginChangePasswordActivity.createIntent(this))
    }
}
