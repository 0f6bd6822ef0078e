/*
 * Epoxy model for the ranking section: a carousel of pages, one PageRankingModel per RankingItem,
 * plus a gender button. Each bind creates a Ref holding the selected gender, set first to the
 * first item's gender. A CallbackSnapHelper with a ChildPositionListener rewrites the Ref as pages
 * snap. GenderClickListener reads the Ref on click, maps it with mapGender and calls
 * genderListener.
 */
package jp.co.obnoto.mangapark.view.manga.top.viewmodel

import android.view.View
import app.shared.api.model.ranking.type.RankingGender
import app.shared.entity.Gender
import com.airbnb.epoxy.EpoxyHolder
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.airbnb.epoxy.TypedEpoxyController
import jp.co.obnoto.mangapark.databinding.RankingBinding
import jp.co.obnoto.mangapark.data.model.RankingData
import jp.co.obnoto.mangapark.data.model.RankingData.RankingItem
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.view.common.snap.CallbackSnapHelper
import kotlin.jvm.internal.Ref

abstract class RankingViewModel(val viewData: RankingData): EpoxyModelWithHolder<RankingViewModel.RankingHolder>() {

    override fun shouldSaveViewState(): Boolean {
        return true
    }

    var imageClickListener: ((TitleGenre, Int) -> Unit)? = null
    /**
     * Receives the gender of the page on screen when the gender button is clicked.
     */
    var genderListener: ((Gender) -> Unit)? = null


    override fun bind(holder: RankingHolder) {
        val controller = RankingController()
        holder.binding.run {
            // Shared with the snap callback, which switches it to the gender of the snapped page
            val selectedGender = Ref.ObjectRef<RankingGender>()
            // Needs at least one item, because an empty items list throws here.
            selectedGender.element = viewData.items[0].gender
            setGenderClickListener(GenderClickListener(
                    selectedGender,
                    this@RankingViewModel,
                    controller
            ))
            recyclerView.run {
                setController(controller)
                hasFixedSize()
                setItemSpacingDp(6)
                // A recycled view may already carry a snap helper from an earlier bind; it is
                // detached so the new one, tied to this bind's state, can be attached.
                (onFlingListener as? CallbackSnapHelper)?.attachToRecyclerView(null)
                // After the detach above, this is null unless some other kind of fling listener is
                // set, and in that case no helper is attached.
                if (onFlingListener == null) {
                    CallbackSnapHelper(ChildPositionListener(
                            this,
                            selectedGender,
                            this@RankingViewModel,
                            controller))
                            .attachToRecyclerView(this)
                }
            }
            // Page models pass imageClickListener to their rows, so it must be set before this
            // call for rows built now to receive it.
            controller.setData(viewData.items)
        }
    }

    class RankingHolder: EpoxyHolder() {
        lateinit var binding: RankingBinding
        override fun bindView(itemView: View) {
            binding = RankingBinding.bind(itemView)
        }
    }

    /**
     * Maps each of the five listed ranking genders to the Gender of the same name. Any other value
     * throws IllegalArgumentException, and GenderClickListener does not catch it.
     */
    internal fun mapGender(gender: RankingGender): Gender {
        return when(gender) {
            RankingGender.MALE -> Gender.MALE
            RankingGender.FEMALE -> Gender.FEMALE
            RankingGender.GENERAL -> Gender.GENERAL
            RankingGender.ORIGINAL -> Gender.ORIGINAL
            RankingGender.ZENKAN -> Gender.ZENKAN
            else -> throw java.lang.IllegalArgumentException("unexpected argument : ${gender.name}")
        }
    }

    inner class RankingController : TypedEpoxyController<List<RankingItem>>() {
        override fun buildModels(data: List<RankingItem>?) {
            // Ids use the page name, so pages that share a name get the same Epoxy id.
            data?.forEach {
                PageRankingModel(it)
                        .id("pageRankingView: ${it.name}")
                        .onImageClick(imageClickListener)
                        .addTo(this)
            }
        }
    }
}
