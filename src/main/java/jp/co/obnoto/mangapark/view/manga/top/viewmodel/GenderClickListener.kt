/*
 * On click, reports to the Karte AutoTrackHook and then passes the gender held in the shared
 * reference, mapped by RankingViewModel.mapGender, to the model's genderListener.
 */
package jp.co.obnoto.mangapark.view.manga.top.viewmodel

import android.view.View
import app.shared.api.model.ranking.type.RankingGender
import io.karte.android.tracker.autotrack.internal.AutoTrackHook
import kotlin.jvm.internal.Ref

internal class GenderClickListener(
        private val selectedGender: Ref.ObjectRef<RankingGender>,
        private val model: RankingViewModel,
        controller: RankingViewModel.RankingController
) : View.OnClickListener {

    override fun onClick(v: View?) {
        AutoTrackHook.hookAction("android.view.View\$OnClickListener#onClick", arrayOf<Any?>(v))
        // The reference is read at click time, so the value comes from the page that snapped last.
        // mapGender throws for an unmapped value.
        model.genderListener?.invoke(model.mapGender(selectedGender.element))
    }

}
