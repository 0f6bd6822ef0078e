/*
 * Builds the read-log dialog from an inflated layout. Three filter buttons call ReadLogViewModel's
 * load methods, readLogItems feeds a ReadLogController whose adapter backs the list, and each
 * navigation event opens a detail screen and then dismisses the dialog. The ViewModel is created
 * lazily through the factory that DaggerDialogFragment injects before onCreateDialog runs. Every
 * dismissal ends in onDismiss, which calls back the host activity when it implements
 * ResponseDialogListener.
 */
package jp.co.obnoto.mangapark.view.manga.top

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dagger.android.support.DaggerDialogFragment
import jp.co.obnoto.mangapark.data.model.ReadLog
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.TitleIndex
import jp.co.obnoto.mangapark.ui.top.read_log.NavigationEvent
import jp.co.obnoto.mangapark.ui.top.read_log.ReadLogController
import jp.co.obnoto.mangapark.ui.top.read_log.ReadLogViewModel
import jp.co.obnoto.mangapark.view.manga.title_detail.LegacyMangaTitleDetailActivity
import javax.inject.Inject

/**
 * The read log the shell's button opens: ReadLogViewModel's titles (all, unread or updated)
 * through ReadLogController; a title opens its detail. On dismiss the host puts its button back.
 */
class ResponseDialogFragment : DaggerDialogFragment() {

    interface ResponseDialogListener {
        fun resetReadLogFabPosition()
    }

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    /**
     * Lazy, so it is first built after injection has set the factory. It is scoped to this
     * fragment, not to the activity.
     */
    val viewModel: ReadLogViewModel by lazy { ViewModelProvider(this, viewModelFactory)[ReadLogViewModel::class.java] }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_read_log, null)
        // Each call to onCreateDialog makes a new controller, and the observers below push their
        // data into that controller.
        val controller = ReadLogController(viewModel)
        view.findViewById<RecyclerView>(R.id.read_log_list).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = controller.adapter
        }
        view.findViewById<Button>(R.id.read_log_all).setOnClickListener { viewModel.loadAll() }
        view.findViewById<Button>(R.id.read_log_unread).setOnClickListener { viewModel.loadUnread() }
        view.findViewById<Button>(R.id.read_log_updated).setOnClickListener { viewModel.loadUpdated() }
        // Registered so that the ViewModel receives this fragment's lifecycle callbacks.
        lifecycle.addObserver(viewModel)
        // The items are handed on as List<TitleIndex>. The cast is unchecked at runtime, so the
        // element types are not verified here.
        @Suppress("UNCHECKED_CAST")
        viewModel.readLogItems.observe(this) { controller.setData(it as List<TitleIndex>?) }
        // Only a non-null result from getContentIfNotHandled leads to navigation; a null result is
        // ignored.
        viewModel.navigationEvents.observe(this) { event -> event.getContentIfNotHandled()?.let(::navigate) }
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.read_log_title)
            .setView(view)
            .setNegativeButton(R.string.close, null)
            .create()
    }

    /**
     * Each open case starts the detail screen with its matching genre: OpenManga gives MANGA,
     * OpenNovel gives NOVEL and OpenLab gives LAB.
     */
    private fun navigate(event: NavigationEvent) {
        val context = requireContext()
        when (event) {
            NavigationEvent.Top -> Unit
            is NavigationEvent.OpenManga -> startActivity(LegacyMangaTitleDetailActivity.createIntent(context, event.titleId, TitleGenre.MANGA))
            is NavigationEvent.OpenNovel -> startActivity(LegacyMangaTitleDetailActivity.createIntent(context, event.titleId, TitleGenre.NOVEL))
            is NavigationEvent.OpenLab -> startActivity(LegacyMangaTitleDetailActivity.createIntent(context, event.titleId, TitleGenre.LAB))
        }
        // Runs for every case, so Top opens nothing and only closes the dialog.
        dismiss()
    }

    /**
     * Called for any dismissal (close button, tap outside or a chosen title), so the host's button
     * is reset in every case.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        (activity as? ResponseDialogListener)?.resetReadLogFabPosition()
    }

    companion object {
        private const val RESPONSE = "response"

        /** [response] is the shell's read log as it asked for it; the list loads its own, with filters. */
        fun newInstance(response: ReadLog) = ResponseDialogFragment().apply {
            // Stored as a Serializable argument, so it is kept along with the fragment when the
            // fragment is recreated.
            arguments = Bundle().apply { putSerializable(RESPONSE, response) }
        }
    }
}
