/*
 * Turns a ChallengeListState into the Epoxy rows of the challenge screen. It adds a 56-high
 * spacer, a logo and a 10-high spacer, then one row per challenge chosen by its type, each
 * followed by a 10-high spacer. Every row's click goes straight to the matching
 * ChallengeListViewModel method, so this controller keeps no state of its own besides that
 * reference.
 */
package jp.co.obnoto.mangapark.ui.challenge.list

import com.airbnb.epoxy.TypedEpoxyController
import common.VerticalSpaceModel

class ChallengeListController(
    private val viewModel: ChallengeListViewModel
) : TypedEpoxyController<ChallengeListState>() {

    override fun buildModels(state: ChallengeListState?) {
        // A null state adds no models at all, so that build shows an empty list until a non-null
        // state is set.
        state ?: return

        VerticalSpaceModel().apply {
            // Fixed ids keep the header rows identified as the same models across rebuilds, so
            // Epoxy can diff them instead of replacing them.
            id("toolbar height")
            height(56)
        }.addTo(this)

        ChallengeLogoModel().apply {
            id("challenge logo")
        }.addTo(this)

        VerticalSpaceModel().apply {
            id("vertical space between logo and list")
            height(10)
        }.addTo(this)

        // Row ids embed challenge.id, so two challenges with the same id produce two models with
        // the same id.
        state.challenges.forEach { challenge ->
            when (challenge.type) {
                Challenge.ChallengeType.READ -> {
                    ChallengeReadModel().apply {
                        id("challengeRead ${challenge.id}")
                        challenge(challenge)
                        // The clicked view is ignored; the handler closes over this loop's
                        // challenge, so each row reports its own item.
                        onClick { _ ->
                            viewModel.onReadClicked(challenge)
                        }
                    }.addTo(this)
                }
                Challenge.ChallengeType.LOGIN -> {
                    ChallengeLoginModel().apply {
                        id("challengeLogin ${challenge.id}")
                        challenge(challenge)
                        onClick { _ ->
                            viewModel.onLoginClicked(challenge)
                        }
                    }.addTo(this)
                }
                Challenge.ChallengeType.BUTTON -> {
                    ChallengeButtonModel().apply {
                        id("challengeButton ${challenge.id}")
                        challenge(challenge)
                        onClick { _ ->
                            viewModel.onButtonClick()
                        }
                    }.addTo(this)
                }
                Challenge.ChallengeType.CHAPTER_READ -> {
                    ChallengeChapterReadModel().apply {
                        id("challengeChapterRead ${challenge.id}")
                        challenge(challenge)
                        onClick { _ ->
                            viewModel.onChapterReadClicked(challenge)
                        }
                    }.addTo(this)
                }
                Challenge.ChallengeType.TITLE_READ -> {
                    ChallengeTitleReadModel().apply {
                        id("challengeTitleRead ${challenge.id}")
                        challenge(challenge)
                        onClick { _ ->
                            viewModel.onTitleReadClicked(challenge)
                        }
                    }.addTo(this)
                }
                Challenge.ChallengeType.COIN_PURCHASE -> {
                    ChallengeCoinPurchaseModel().apply {
                        id("challengeTitleRead ${challenge.id}")
                        challenge(challenge)
                        onClick { _ ->
                            viewModel.onCoinPurchaseClicked(challenge)
                        }
                    }.addTo(this)
                }
                // Unread title challenges reuse the title-read row and its handler; only the id
                // prefix differs, so the row cannot share an id with a TITLE_READ challenge of the
                // same id.
                Challenge.ChallengeType.UNREAD_TITLE_READ -> {
                    ChallengeTitleReadModel().apply {
                        id("challengeUnreadTitleRead ${challenge.id}")
                        challenge(challenge)
                        onClick { _ ->
                            viewModel.onTitleReadClicked(challenge)
                        }
                    }.addTo(this)
                }
                else -> Unit
            }

            // This is added for every challenge, including types that fall to else and get no row.
            // Such a challenge still leaves a 10-high gap.
            VerticalSpaceModel().apply {
                id("challenge list space${challenge.id}")
                height(10)
            }.addTo(this)
        }
    }
}
