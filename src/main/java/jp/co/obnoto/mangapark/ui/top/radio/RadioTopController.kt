/*
 * Builds the radio top screen's Epoxy list from a RadioIndexResponse. The list holds an optional
 * event banner, a recently updated section, a seiyu initial-search row, a voice drama section, a
 * recommended section and a bottom spacer, in that order. Every click is passed to
 * RadioTopViewModel, which turns it into a navigation action.
 */
package jp.co.obnoto.mangapark.ui.top.radio

import com.airbnb.epoxy.TypedEpoxyController
import jp.co.obnoto.mangapark.EventItemModel
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.SpaceModel
import jp.co.obnoto.mangapark.data.model.response.radio.RadioIndexResponse
import jp.co.obnoto.mangapark.ui.top.radio.view.RadioSectionModel
import jp.co.obnoto.mangapark.ui.top.radio.view.SeiyuSearchModel

/**
 * Stable Epoxy id of the recently updated radio section.
 */
const val RECENT_RADIO_ITEM_ID = "radios"

class RadioTopController(
    private val viewModel: RadioTopViewModel
) : TypedEpoxyController<RadioIndexResponse>() {

    override fun buildModels(data: RadioIndexResponse?) {
        // With no response yet, or after a failed load, no models are added and the list stays
        // empty.
        data ?: return

        // The banner appears only when the response carries an event. Its id pairs "event" with
        // the event id, so a new event gets a distinct model.
        data.event?.also {
            EventItemModel()
                .id("event", it.id.toLong())
                .event(it)
                .clickListener { _ -> viewModel.onEventClick(it) }
                .addTo(this)
        }

        RadioSectionModel(R.string.recent_updated_radio, R.drawable.top_title_icon_new,
            data.recentRadios)
            .id(RECENT_RADIO_ITEM_ID)
            .clickListener { viewModel.onRadioClick(it) }
            .addTo(this)

        // Sits between the recent and voice drama sections, and passes on the initial character
        // the user picked.
        SeiyuSearchModel()
            .id("listSeiyuSearch")
            .initialClickListener { viewModel.onSeiyuInitialClick(it) }
            .addTo(this)

        RadioSectionModel(R.string.voice_drama, R.drawable.top_title_icon_radio,
            data.voiceDramaRadios)
            .id("voiceDramas")
            .clickListener { viewModel.onRadioClick(it) }
            .addTo(this)

        RadioSectionModel(R.string.recommend_for_you, R.drawable.top_title_icon_osusume,
            data.recommendRadios)
            .id("recommends")
            .clickListener { viewModel.onRadioClick(it) }
            .addTo(this)

        // Bottom spacer keyed by its position in the list
        SpaceModel()
            .id(modelCountBuiltSoFar)
            .widthDp(0)
            .dp(62)
            .addTo(this)
    }
}
