/*
 * Builds the Epoxy rows shown under the radio player from one RadioPlayer snapshot. An optional
 * next-chapter block comes first: a header and then a detail row for the genre. An optional
 * recommended-titles block follows, with an 8dp spacer above it. Clicks go back to
 * RadioPlayerViewModel: the next-chapter row calls onPurchaseClick and a recommended title calls
 * requestChapterJump.
 */
package jp.co.obnoto.mangapark.ui.radio.player

import com.airbnb.epoxy.TypedEpoxyController
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.model.Colors2
import jp.co.obnoto.mangapark.data.model.TitleGenre
import common.SpaceModel_ as VerticalSpaceModel
import jp.co.obnoto.mangapark.HeaderModel

class RadioPlayerController constructor(
    private val viewModel: RadioPlayerViewModel,
    private val nextChapterColors: Colors2,
) : TypedEpoxyController<RadioPlayer>() {

    override fun buildModels(radioPlayer: RadioPlayer?) {
        // A null snapshot adds no models, so the list builds empty.
        radioPlayer ?: return

        radioPlayer.nextChapter?.let { chapter ->
            HeaderModel().run {
                id("nextRadioVoicedramaHeader")
                // Every genre other than RADIO gets the voice drama header text, including any
                // unexpected genre.
                titleRes(when (radioPlayer.genre) {
                    TitleGenre.RADIO -> R.string.next_radio_header_title
                    else -> R.string.next_voicedrama_header_title
                })
                addTo(this@RadioPlayerController)
            }

            // The header is already added for any genre with a next chapter, but a detail row
            // follows only for RADIO and VOICE_DRAMA.
            when (radioPlayer.genre) {
                TitleGenre.RADIO -> {
                    RadioDetailItemModel(chapter, nextChapterColors).run {
                        // The chapter id is part of the model id, so a different next chapter
                        // counts as a new item rather than the same one rebound.
                        id("radioDetailItemView_${chapter.id}")
                        clickListener { viewModel.onPurchaseClick() }
                        addTo(this@RadioPlayerController)
                    }
                }
                TitleGenre.VOICE_DRAMA -> {
                    // Only the voice drama row is given canPlayNext.
                    VoiceDramaDetailItemModel(chapter, nextChapterColors, radioPlayer.canPlayNext).run {
                        id("voiceDramaDetailItemView_${chapter.id}")
                        clickListener { viewModel.onPurchaseClick() }
                        addTo(this@RadioPlayerController)
                    }
                }
                else -> {}
            }
        }

        if (radioPlayer.showsRecommendTitles) {
            // The spacer and the recommendations are added together or not at all.
            VerticalSpaceModel().run {
                id("recommendTopMargin")
                heightDp(8)
                addTo(this@RadioPlayerController)
            }

            RecommendTitlesModel().run {
                id("radioPlayerRecommendTitles_${radioPlayer.title.id}")
                player(radioPlayer)
                // The jump target is whatever value RecommendTitlesModel passes to its title click
                // callback.
                onTitleClick { viewModel.requestChapterJump(it) }
                addTo(this@RadioPlayerController)
            }
        }
    }
}
