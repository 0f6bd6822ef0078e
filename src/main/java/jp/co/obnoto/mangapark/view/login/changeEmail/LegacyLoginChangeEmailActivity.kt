/*
 * Activity hosting the change-email flow: it takes the current address from its intent, hands it
 * to the view model, and shows the input fragment in the container. It observes the view model's
 * events to close, swap in the completion fragment, or show and hide progress, and shows a
 * close-only dialog for each API error. The view model is added as a lifecycle observer after
 * observers are set up, so its ON_DESTROY handler clears pending requests.
 */
package jp.co.obnoto.mangapark.view.login.changeEmail

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import dagger.android.AndroidInjection
import javax.inject.Inject
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.binding.LegacyLoginChangeEmailBinding
import jp.co.obnoto.mangapark.data.model.ParkRequest
import jp.co.obnoto.mangapark.util.extension.activityBinding
import jp.co.obnoto.mangapark.util.extension.replaceFragment
import jp.co.obnoto.mangapark.view.common.BaseActivity
import jp.co.obnoto.mangapark.view.common.ParkDialog

class LegacyLoginChangeEmailActivity : BaseActivity(), ParkDialog.ParkDialogListener {

    companion object {
        fun createIntent(
            context: Context,
            emailAddress: String
        ): Intent {
            return Intent(
                context,
                LegacyLoginChangeEmailActivity::class.java
            ).apply {
                // The key must match the one read in onCreate; callers should build the intent
                // here so the extra is present.
                putExtra("emailAddress", emailAddress)
            }
        }
    }

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    private val viewModel by viewModels<LegacyLoginChangeEmailViewModel> { viewModelFactory }

    private val binding by activityBinding<LegacyLoginChangeEmailBinding>(R.layout.activity_login_change_email_legacy)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection comes before super.onCreate so viewModelFactory is set before the lazy
        // viewModel is first read.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)

        // The !! throws if the activity is started without the emailAddress extra.
        viewModel.initialize(intent.getStringExtra("emailAddress")!!)
        replaceFragment(getCurrentFragment(), binding.container.id)

        observeViewModel()
        lifecycle.addObserver(viewModel)
    }

    override fun onPositiveClick(request: ParkRequest?, options: Bundle?) {

    }

    override fun onNegativeClick(request: ParkRequest?, options: Bundle?) {

    }

    /**
     * Returns the fragment already in the container, such as one restored after recreation, and
     * creates a new input fragment only when the container is empty.
     */
    private fun getCurrentFragment(): Fragment = supportFragmentManager.findFragmentById(
        binding.container.id
    ) ?: LegacyLoginChangeEmailInputFragment.newInstance()

    private fun observeViewModel() {
        with(viewModel) {
            events.observe(this@LegacyLoginChangeEmailActivity, Observer {
                // Maps each state to one screen action; ShowSuccessScreen replaces the input
                // fragment in the same container.
                when (it) {
                    is ChangeEmailState.Close -> finish()
                    is ChangeEmailState.ShowSuccessScreen -> replaceFragment(LegacyLoginChangeEmailCompleteFragment.newInstance(), binding.container.id)
                    is ChangeEmailState.ShowProgress -> showProgress()
                    is ChangeEmailState.HideProgress -> hideProgress()
                }
            })
            // Each ApiError becomes a dialog showing its title and description, with only a close
            // button.
            dialog.observe(this@LegacyLoginChangeEmailActivity, Observer {
                ParkDialog
                    .ParkDialogBuilder()
                    .setTitle(it.title)
                    .setMessage(it.description)
                    .setNegativeButton(this@LegacyLoginChangeEmailActivity.getString(R.string.close))
                    .build()
                    .show(supportFragmentManager, "ParkDialog")
            })
        }
    }
}
