/*
 * Epoxy controller typed on Any that holds the tutorial view model for building its models.
 */
package jp.co.obnoto.mangapark.view.firstLaunchTutorial

import com.airbnb.epoxy.TypedEpoxyController

class FirstLaunchTutorialController(
    private val viewModel: FirstLaunchTutorialViewModel
) : TypedEpoxyController<Any>() {
        override fun buildModels(data: Any?) {
                TODO("Not yet implemented")
        }

}
