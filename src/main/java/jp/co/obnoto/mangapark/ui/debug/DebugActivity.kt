/*
 * Shows a list of debug entries in a RecyclerView driven by an Epoxy controller, and starts each
 * intent emitted by DebugIntentSource.event only if the view model's canStartActivity check
 * passes.
 */
package jp.co.obnoto.mangapark.ui.debug

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import jp.co.obnoto.mangapark.MainApplication
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.databinding.ActivityDebugBinding

class DebugActivity : AppCompatActivity() {
    private val mainApplication = MainApplication()
    private val viewModel: DebugViewModel = DebugViewModel(mainApplication)
    /**
     * Assigned inside the binding block before setData runs, so reading it earlier throws.
     */
    lateinit var controller: DebugController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        with(DataBindingUtil.setContentView<ActivityDebugBinding>(this, R.layout.activity_debug)) {
            controller = DebugController(viewModel)

            recyclerView.setController(controller)
        }
        // setData makes the controller rebuild its models from this list, so it has to come after
        // the controller is attached.
        controller.setData(DebugIntentSource.intents(applicationContext))

        observeIntents()
    }

    private fun observeIntents() {
        // The observer is bound to this activity's lifecycle, so events are delivered only while
        // it is active.
        DebugIntentSource.event.observe(this, Observer {
            if (viewModel.canStartActivity()) {
                startActivity(it)
            }
        })
    }

}
