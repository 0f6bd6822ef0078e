/*
 * Shows an AlertDialog built from a ViewerClosePopup passed in the arguments, and routes its three
 * buttons and a cancel to lambdas set by setListeners. The popup survives recreation through the
 * arguments, but the lambdas are plain fields. After recreation they are therefore no-ops until
 * setListeners is called again.
 */
package jp.co.obnoto.mangapark.feature.challenge.achievement

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.BundleCompat
import androidx.fragment.app.DialogFragment
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.view.ViewerClosePopup

/** A challenge reached on closing a chapter: take its reward, see the next challenges, or close. */
class ChallengeAchievementDialog : DialogFragment() {

    private var onGetChallengeReward: () -> Unit = {}
    private var onGetNextChallenge: () -> Unit = {}
    private var onCancel: () -> Unit = {}

    fun setListeners(onGetChallengeReward: () -> Unit, onGetNextChallenge: () -> Unit, onCancel: () -> Unit) {
        this.onGetChallengeReward = onGetChallengeReward
        this.onGetNextChallenge = onGetNextChallenge
        this.onCancel = onCancel
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // This throws unless the dialog was made with newInstance.
        val popup = BundleCompat.getParcelable(requireArguments(), POPUP, ViewerClosePopup::class.java)!!
        // An empty body falls back to the title name as the message.
        return AlertDialog.Builder(requireContext())
            .setTitle(popup.getSubject())
            .setMessage(popup.getBody().ifEmpty { popup.getTitleName() })
            .setPositiveButton(R.string.challenge_get_reward) { _, _ -> onGetChallengeReward() }
            .setNeutralButton(R.string.challenge_next) { _, _ -> onGetNextChallenge() }
            .setNegativeButton(R.string.close) { _, _ -> onCancel() }
            .create()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // Called with no argument, this invokes the stored lambda, not this override. Back presses
        // and outside taps land here, so they act like the close button.
        onCancel()
    }

    companion object {
        private const val POPUP = "popup"

        fun newInstance(popup: ViewerClosePopup) = ChallengeAchievementDialog().apply {
            arguments = Bundle().apply { putParcelable(POPUP, popup) }
        }
    }
}
