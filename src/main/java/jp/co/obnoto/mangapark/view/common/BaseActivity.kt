package jp.co.obnoto.mangapark.view.common

import androidx.annotation.ColorRes
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import io.karte.android.tracker.Tracker
import jp.co.obnoto.mangapark.R
import logging.Logger as ErrorReporter
import jp.co.obnoto.mangapark.util.Toaster

open class BaseActivity : AppCompatActivity() {
    // region Variables
    private val progressController by lazy { ProgressController(this) }
    /**
     * Both helpers are created on first use.
     */
    private val toaster by lazy { Toaster(this) }
    // endregion

    // region Activity lifecycle
    override fun onBackPressed() {
        // Back first closes a showing in-app message, and only otherwise does the normal back
        // behaviour.
        val inAppMessagingManager = Tracker.getInstance(this).inAppMessagingManager
        if (inAppMessagingManager.isPresenting) {
            inAppMessagingManager.dismiss()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // Hidden before super so the progress does not outlive the activity.
        hideProgress()
        super.onDestroy()
    }
    // endregion

    // region Methods
    protected fun showToast(message: String) = showToast(message, R.color.colorPrimary)

    protected fun showToast(message: String, @ColorRes color: Int) {
        toaster.showToast(message, color)
    }

    protected fun showPrimaryToast(message: String) {
        toaster.showToast(message, R.color.colorPrimary)
    }

    protected fun showProgress() {
        progressController.isShown = true
    }

    protected fun hideProgress() {
        progressController.isShown = false
    }

    protected fun showProgressDelayed() {
        // DELAY is 1000 and UNTIL_FINISH is 250.
        progressController.showDelayed(DELAY, UNTIL_FINISH)
    }

    protected fun isStarted(): Boolean {
        // True while STARTED or RESUMED.
        return lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
    }

    protected fun isToastShowing(): Boolean {
        return toaster.isShowing
    }

    open fun showMessage(message: String) = showToast(message)

    protected fun showError(message: String) = showToast(message)

    /** The screen is still there to show what arrives. */
    protected fun isViewActive(): Boolean {
        return !isFinishing && !isDestroyed
    }

    /** A dialog can be shown only while the state is not yet saved. */
    protected fun canShowDialog(): Boolean {
        return !isFinishing && !supportFragmentManager.isStateSaved
    }

    /** Back exits only while the toast that asks for a second press is still showing. */
    protected fun canExit(): Boolean {
        return isToastShowing()
    }
    // endregion

    // region Override Methods
    override fun setContentView(@LayoutRes layoutResId: Int) {
        try {
            super.setContentView(layoutResId)
        } catch (e: OutOfMemoryError) {
            ErrorReporter.log(e)
        }
    }
    // endregion

    // region Companion Object
    companion object {
        private const val DELAY: Long = 1000
        private const val UNTIL_FINISH: Long = 250
    }
    // endregion
}
