/*
 * Builds the radio top screen as Epoxy rows from RadioTopState: an optional banner, then the new
 * list, a SeiyuSearchModel row, the popular list and the recommended list, ending with a
 * transparent 62-height spacer. Taps go to RadioTopViewModel, and all three radio lists send their
 * selection to the same onRadioIndexSelected handler.
 */
package jp.co.obnoto.mangapark.ui.radio

import android.graphics.Color
import androidx.compose.runtime.internal.StabilityInferred
import tracing.Trace
import com.airbnb.epoxy.TypedEpoxyController
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.ui.radio.view.RadioListModel
import jp.co.obnoto.mangapark.ui.radio.view.SeiyuSearchModel
import ne.RadioTopState
import jp.co.obnoto.mangapark.ui.comment.chapter.SpaceModel

@StabilityInferred(parameters = 0)
class RadioTopController(
    private val viewModel: RadioTopViewModel,
) : TypedEpoxyController<RadioTopState>() {
    override fun buildModels(state: RadioTopState?) {
        // A null state adds no rows, so the list stays empty.
        if (state == null) return
// バナー
        state.banner?.let { banner ->
            RadioBannerModel()
                .setParam("event", banner.id)
                .setBanner(state.banner)
                .onClick { view ->
                    Trace.record(arrayOf<Any?>(this@RadioTopController, banner, view))
                    // The banner row exists only when state.banner is non-null. A tap passes the
                    // controller, the banner and the tapped view to Trace.record before the view
                    // model shows the event.
                    viewModel.showEvent(banner)
                }
                .addTo(this)
        }
        // The same model class is added three times, so the ids radios, popularRadios and
        // recommends must stay distinct for Epoxy to tell the lists apart.
        RadioListModel(
            title = R.string.ranking_new,
            icon = R.drawable.ic_new,
            radios = state.radios,
        ).id("radios")
            .onRadioClick { viewModel.onRadioIndexSelected(it) }
            .addTo(this)
// 声優検索
        SeiyuSearchModel()
            .id("listSeiyuSearch")
            .onSeiyuClick { viewModel.selectInitial(it) }
            .addTo(this)
        RadioListModel(
            title = R.string.top_populars,
            icon = R.drawable.ic_popular,
            radios = state.popularRadios,
        ).id("popularRadios")
            .onRadioClick { viewModel.onRadioIndexSelected(it) }
            .addTo(this)
// おすすめ作品一覧
        RadioListModel(
            title = R.string.ranking_recommend_title,
            icon = R.drawable.ic_recommend,
            radios = state.recommendedRadios,
        ).id("recommends")
            .onRadioClick { viewModel.onRadioIndexSelected(it) }
            .addTo(this)
// 余白
        SpaceModel()
            .id("space")
            .color(Color.TRANSPARENT)
            .height(62)
            .addTo(this)
    }
}
