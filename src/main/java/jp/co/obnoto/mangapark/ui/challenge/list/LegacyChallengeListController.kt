/*
 * Turns a ChallengeListState into Epoxy models: a 58-high spacer, the logo, a default spacer, then
 * each challenge followed by its own spacer, with item clicks handed to the view model; a null
 * state builds nothing.
 */
package jp.co.obnoto.mangapark.ui.challenge.list

import com.airbnb.epoxy.TypedEpoxyController
import jp.co.obnoto.mangapark.challengeLogo
import jp.co.obnoto.mangapark.data.model.view.ChallengeListState
import jp.co.obnoto.mangapark.space
import jp.co.obnoto.mangapark.ui.challenge.list.item.challengeItem

class LegacyChallengeListController(
    private val viewModel: LegacyChallengeListViewModel
) : TypedEpoxyController<ChallengeListState>() {

    override fun buildModels(state: ChallengeListState?) {
        val state = state ?: return

        addSpace(58)
        challengeLogo {
            id("challengeLogo")
        }
        addSpace()

        for (challenge in state.challenges) {
            challengeItem(challenge) {
                id("challenge${challenge.id}")
                clickListener { viewModel.onChallengeClick(challenge) }
            }
            addSpace()
        }
    }

    private fun addSpace(height: Int = 10) {
        space {
            // modelCountBuiltSoFar rises with each added model, so every spacer id is distinct:
            // the first spacer gets 0 and the one after the logo gets 2.
            id(this@LegacyChallengeListController.modelCountBuiltSoFar)
            spanSize(0)
            height(height)
        }
    }
}
