/*
 * Shows the end-of-chapter popup, which is carried as a ViewerClosePopup in the fragment's
 * arguments, and wires its buttons to a Listener the caller sets. onCreate hands the same popup to
 * a RecommendTitlePopupViewModel built with the injected factory and registers it as a lifecycle
 * observer. onCreateDialog then builds the AlertDialog from the popup's subject and body. The
 * listener lives only in a field, so a recreated fragment has none until setListener is called
 * again, and until then its buttons only dismiss.
 */
package jp.co.obnoto.mangapark.view.common

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.BundleCompat
import androidx.lifecycle.ViewModelProvider
import dagger.android.support.DaggerAppCompatDialogFragment
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.view.ViewerClosePopup
import jp.co.obnoto.mangapark.ui.common.RecommendTitlePopupViewModel
import javax.inject.Inject

/**
 * The popup the server names when a chapter is closed (title, profile or review): its subject and
 * body, with the title's detail or list, or the close that carries the viewer's close on.
 */
class ReadEndDialog : DaggerAppCompatDialogFragment() {

    /**
     * Filled by dagger-android when the fragment attaches, which is before onCreate reads it.
     */
    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    interface Listener {
        fun onClickTitleDetail()
        fun onClickTitleList()
        fun onCancel()
        fun onClickNext(index: Int, titleGenre: TitleGenre)
    }

    /**
     * Null until setListener is called. Every button call is null-guarded, so without a listener a
     * tap just closes the dialog.
     */
    private var listener: Listener? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    /**
     * Read from the arguments on each access. It throws if the arguments were not set through
     * newInstance.
     */
    private val popup get() = BundleCompat.getParcelable(requireArguments(), POPUP, ViewerClosePopup::class.java)!!

    /** The popup's content: it reports the popup's screen (with its title) on each resume. */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this dialog fragment, so the view model outlives configuration changes but not
        // the dialog.
        val viewModel = ViewModelProvider(this, viewModelFactory)[RecommendTitlePopupViewModel::class.java]
        viewModel.setViewerClosePopup(popup)
        lifecycle.addObserver(viewModel)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Reads the popup once into a local so the builder does not unparcel the arguments for
        // each field.
        val popup = popup
        return AlertDialog.Builder(requireContext())
            .setTitle(popup.getSubject())
            .setMessage(popup.getBody().ifEmpty { popup.getTitleName() })
            .setPositiveButton(R.string.read_end_title_detail) { _, _ -> listener?.onClickTitleDetail() }
            .setNeutralButton(R.string.read_end_title_list) { _, _ -> listener?.onClickTitleList() }
            // Closing goes on with the viewer's close, as its back button does.
            .setNegativeButton(R.string.close) { _, _ -> @Suppress("DEPRECATION") activity?.onBackPressed() }
            .create()
    }

    /**
     * Back and outside taps land here. The Close button dismisses the dialog rather than
     * cancelling it, so it never reaches listener.onCancel.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        listener?.onCancel()
    }

    companion object {
        private const val POPUP = "popup"

        /**
         * Keeping the popup in the arguments lets a recreated dialog rebuild the same content.
         */
        fun newInstance(popup: ViewerClosePopup) = ReadEndDialog().apply {
            arguments = Bundle().apply { putParcelable(POPUP, popup) }
        }
    }
}
