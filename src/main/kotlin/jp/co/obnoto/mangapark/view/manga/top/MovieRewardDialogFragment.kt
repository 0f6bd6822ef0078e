/*
 * Builds a two-button alert from the arguments that newInstance stores. The reward's count goes
 * into the message, and the given label goes onto the positive button. A tap on that button calls
 * showMovieRewardAd on the host activity when the activity implements MovieRewardDialogListener.
 * Injection happens in onAttach, before onCreate registers the popup ViewModel, so the factory is
 * set by the time it is read.
 */
package jp.co.obnoto.mangapark.view.manga.top

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.BundleCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import dagger.android.support.AndroidSupportInjection
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.MovieReward
import jp.co.obnoto.mangapark.ui.top.home.movie_reward_popup.MovieRewardPopupViewModel
import javax.inject.Inject

/** Offers a rewarded movie for bonus coins; its OK button asks the host to play it. MovieRewardPopupViewModel records each showing. */
class MovieRewardDialogFragment : DialogFragment() {

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    override fun onAttach(context: Context) {
        // Must run before onCreate reads viewModelFactory; reading a lateinit property that was
        // never set throws.
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The ViewModel is scoped to this fragment and added as an observer of its lifecycle, so
        // it receives this dialog's lifecycle callbacks.
        lifecycle.addObserver(ViewModelProvider(this, viewModelFactory)[MovieRewardPopupViewModel::class.java])
    }

    interface MovieRewardDialogListener {
        fun showMovieRewardAd()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        // If the parcel is missing, the reward is null and the message is formatted with 0.
        val movieReward = BundleCompat.getParcelable(args, MOVIE_REWARD, MovieReward::class.java)
        // If the host activity does not implement MovieRewardDialogListener, a tap on the positive
        // button only closes the dialog.
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.movie_reward_popup_title)
            .setMessage(getString(R.string.movie_reward_popup_message, movieReward?.count ?: 0))
            .setPositiveButton(args.getString(OK_BUTTON)) { _, _ ->
                (activity as? MovieRewardDialogListener)?.showMovieRewardAd()
            }
            .setNegativeButton(R.string.close, null)
            .create()
    }

    companion object {
        private const val MOVIE_REWARD = "movieReward"
        private const val OK_BUTTON = "okButton"

        /**
         * The values live in the arguments rather than in fields, so onCreateDialog can still read
         * them after the fragment is recreated.
         */
        fun newInstance(movieReward: MovieReward, okButtonName: String) = MovieRewardDialogFragment().apply {
            arguments = Bundle().apply {
                putParcelable(MOVIE_REWARD, movieReward)
                putString(OK_BUTTON, okButtonName)
            }
        }
    }
}
