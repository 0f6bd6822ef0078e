/*
 * Registers or edits the user's profile of sex, age and tags. onCreate binds the views and calls
 * presenter.start; showProfile then builds the ProfileInfo section and the tag adapter and shows
 * them in one recycler. The registration button reads sex and age from profileInfo and the
 * selected tag ids from tagAdapter, checks them, and calls presenter.register. Errors put 2001
 * (load) or 2002 (register) into the dialog bundle, so a retry repeats the call that failed.
 * profileInfo and tagAdapter are set only in showProfile, so pressing the button before that finds
 * a null sex and is reported as incomplete.
 */
package jp.co.obnoto.mangapark.view.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import qd.Age
import api.proto.profile.ProfileResponse
import qd.Sex
import dagger.android.AndroidInjection
import io.grpc.StatusRuntimeException
import javax.inject.Inject
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.entity.profile.ProfileTagMapper
import jp.co.obnoto.mangapark.util.ApiErrorHandler
import jp.co.obnoto.mangapark.view.common.BaseActivity
import jp.co.obnoto.mangapark.view.common.CommonDialog
import jp.co.obnoto.mangapark.view.manga.title_detail.TitleDetailAdapter
import timber.log.Timber

class LegacyRegistrationProfileActivity : BaseActivity(), RegistrationProfileView, CommonDialog.CommonDialogListener {

    @Inject
    lateinit var presenter: RegistrationProfilePresenter

    private lateinit var toolbar: Toolbar
    private lateinit var recyclerView: RecyclerView
    private lateinit var registrationButton: Button
    private var adapter: TitleDetailAdapter<*>? = null
    private var profileInfo: ProfileInfo? = null
    private var tagAdapter: ProfileTagAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_registration_profile_legacy)
        toolbar = findViewById(R.id.registration_profile_toolbar)

        recyclerView = findViewById(R.id.registration_profile_recycler)
        registrationButton = findViewById(R.id.registration_profile_registration_button)
        // The listener can fire before the profile has loaded. saveProfile copes with that because
        // a null profileInfo fails isProfileComplete.
        registrationButton.setOnClickListener { saveProfile() }
        setupToolbar()

        // start runs after setupToolbar so the support action bar already exists when showProfile
        // writes the title.
        presenter.start()
    }

    override fun onStop() {
        super.onStop()
        presenter.onStop()
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.run {
            // The title stays blank until updateTitle sets it from the loaded profile.
            title = ""
            setDisplayHomeAsUpEnabled(true)
        }
        toolbar.setNavigationOnClickListener { finish() }
    }

    override fun setProgressVisible(isLoading: Boolean) {
        if (isLoading) showProgress() else hideProgress()
    }

    override fun showMessage(@StringRes resId: Int) {
        super.showMessage(getString(resId))
    }

    override fun showLoadError(exception: StatusRuntimeException) {
        val args = Bundle()
        // 2001: loading the profile
        args.putInt("loadApiType", 2001)
        val handler = ApiErrorHandler(this, args)
        handler.handle(exception)
    }

    override fun showProfile(response: ProfileResponse) {
        // タイトル
        updateTitle(response.sex)
        // ボタン
        updateButtonText(response.sex)
        // プロフィール欄
        profileInfo = ProfileInfo(this, response.sex, response.age)
        // タグ
        val tags = if (response.tagsList == null || response.tagsList.isEmpty()) emptyList()
        else response.tagsList.map(ProfileTagMapper::toProfileTag)
        // The tag adapter is kept in a field so saveProfile and retry can read which tags are
        // selected. A null or empty tags list becomes an empty list.
        tagAdapter = ProfileTagAdapter(this, tags)

        // The recycler shows two items, the profile section first and the tag adapter second.
        val newAdapter = TitleDetailAdapter<Any>(this)
        newAdapter.addItem(profileInfo)
        newAdapter.addItem(tagAdapter)
        adapter = newAdapter

        val dividerDecoration = DividerItemDecoration(recyclerView.context, LinearLayoutManager(this).orientation)
        with (recyclerView) {
            addItemDecoration(dividerDecoration)
            layoutManager = LinearLayoutManager(this@LegacyRegistrationProfileActivity, LinearLayoutManager.VERTICAL, false)
            // Inside with(recyclerView) a bare adapter would resolve to RecyclerView.adapter, so
            // the qualified reference picks the activity's field.
            adapter = this@LegacyRegistrationProfileActivity.adapter
            isNestedScrollingEnabled = false
        }
    }

    override fun showUpdateError(exception: StatusRuntimeException) {
        val args = Bundle()
        // 2002: registering the profile
        args.putInt("loadApiType", 2002)
        val handler = ApiErrorHandler(this, args)
        handler.handle(exception)
    }

    override fun showNonSelectedError() {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.error))
            .setMessage(getString(R.string.non_selected_required_item))
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    override fun closeScreen() {
        finish()
    }

    override fun dismissKeyboard() {
        // Hides the soft keyboard using the window token of the decor view.
        getSystemService(InputMethodManager::class.java).hideSoftInputFromWindow(window.decorView.windowToken, 0)
    }

    private fun updateTitle(sex: Sex?) {
        supportActionBar?.title =
                if (sex == Sex.MALE || sex == Sex.FEMALE)
                    getString(R.string.title_change_profile)
                else
                    getString(R.string.title_registration_profile)
    }

    private fun updateButtonText(sex: Sex?) {
        registrationButton.text =
                if (sex == Sex.MALE || sex == Sex.FEMALE)
                    getString(R.string.change)
                else
                    getString(R.string.registration)
    }

    private fun saveProfile() {
        val sex = profileInfo?.sex
        val age = profileInfo?.age
        // An incomplete profile sends no request; the presenter is told through onIncomplete
        // instead.
        if (!isProfileComplete(sex, age)) {
            presenter.onIncomplete()
            return
        }

        // Collects the ids of the selected tags only. If tagAdapter is null, the list stays empty
        // and register still runs.
        val tagIds = ArrayList<Int>()
        tagAdapter?.tags?.forEach {
            if (it.isSelected) {
                tagIds.add(it.id)
            }
        }
        presenter.register(sex, age, tagIds)
    }

    private fun isProfileComplete(sex: Sex?, age: Age?): Boolean {
        // Number 0 counts as unset. For example, MALE with an age whose number is 0 returns false.
        return sex != null && sex.number != 0 && age != null && age.number != 0
    }

    override fun onDialogSucceeded(dialogId: Int, which: Int, params: Bundle) {
        Timber.d("onMyDialogSucceeded")
        ApiErrorHandler.onDialogSucceeded(dialogId, which, object : ApiErrorHandler.DialogCallback {
            override fun onRetry() {
                Timber.d("onRetry")
                // getInt returns 0 when the key is missing, which matches neither branch, so retry
                // then does nothing.
                val type = params.getInt("loadApiType")
                when (type) {
                    2001 -> presenter.start()
                    // Repeats saveProfile's check and tag collection with the selections currently
                    // on screen.
                    2002 -> {
                        val sex = profileInfo?.sex
                        val age = profileInfo?.age
                        if (!isProfileComplete(sex, age)) {
                            presenter.onIncomplete()
                            return
                        }
                        val tagIds = ArrayList<Int>()
                        tagAdapter?.tags?.forEach {
                            if (it.isSelected) tagIds.add(it.id)
                        }
                        presenter.register(sex, age, tagIds)
                    }
                }
            }

            override fun onClose() {
                Timber.d("onClose")
                val type = params.getInt("loadApiType")
                when (type) {
                    // Close ends the screen only after a load failure. After a failed update the
                    // user stays on the screen and can edit again.
                    2001 -> finish()
                }
            }
        })
    }

    override fun onDialogCancelled(dialogId: Int, params: Bundle) {
        Timber.d("onMyDialogCancelled")
        // Cancelling the error dialog only logs.
        ApiErrorHandler.onDialogCancelled(dialogId, CancelDialogListener)
    }

    private object CancelDialogListener : ApiErrorHandler.CancelListener {
        override fun onCancel() {
            Timber.d("onCancel")
        }
    }

    companion object IntentFactory {
        fun createIntent(context: Context): Intent {
            return Intent(context, LegacyRegistrationProfileActivity::class.java)
        }
    }
}
