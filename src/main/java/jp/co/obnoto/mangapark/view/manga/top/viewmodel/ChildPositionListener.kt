/*
 * Turns a page that has just snapped into place in the ranking carousel into the selected gender.
 * The child's adapter position indexes RankingData.items, and that item's gender is written into
 * the shared reference that GenderClickListener reads.
 */
package jp.co.obnoto.mangapark.view.manga.top.viewmodel

import android.view.View
import app.shared.api.model.ranking.type.RankingGender
import com.airbnb.epoxy.EpoxyRecyclerView
import jp.co.obnoto.mangapark.data.model.RankingData
import jp.co.obnoto.mangapark.util.safeLet
import kotlin.jvm.internal.Ref

internal class ChildPositionListener(
        private val recyclerView: EpoxyRecyclerView,
        private val selectedGender: Ref.ObjectRef<RankingGender>,
        private val model: RankingViewModel,
        controller: RankingViewModel.RankingController
) : (View) -> Unit {

    override fun invoke(child: View) {
        // This is null when the recycler view has no layout manager.
        val childPosition = recyclerView.layoutManager?.getPosition(child)
        // The position indexes the same list that RankingController built the pages from, so
        // position i is items[i].
        safeLet(model.viewData, childPosition) { data: RankingData, i: Int ->
            selectedGender.element = data.items[i].gender }
    }
}
