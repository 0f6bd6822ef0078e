/*
 * Shows a wide carousel of titles that snaps to its start edge, with a more button and an optional
 * compact badge style. The section's content is read once, when the model is constructed. r1 binds
 * that content to the layout, sends more-button taps to onItemClick with content.more.rankingType,
 * and feeds content.titles to a WideMultipleController. Each title becomes a WideMultipleItem
 * built from a copy whose free badge carries the compact flag. A tap reaches onTitleClick as the
 * title's id, name, one-based position and free badge count.
 */
package jp.co.obnoto.mangapark.ui.top.home.view

import android.view.View
import androidx.core.view.GravityCompat
import com.airbnb.epoxy.EpoxyAttribute
import com.airbnb.epoxy.EpoxyHolder
import com.airbnb.epoxy.EpoxyModelClass
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.airbnb.epoxy.TypedEpoxyController
import databinding.WideMultipleBinding
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.model.RankingType
import jp.co.obnoto.mangapark.model.TitleIndex
import jp.co.obnoto.mangapark.model.WideMultipleSection
import models.WideMultipleItem
import snap.AlignedSnapHelper
import tracing.Tracer

@EpoxyModelClass(layout = R.layout.wide_multiple)
abstract class WideMultipleViewModel(
    val wideMultipleList: WideMultipleSection,
    @JvmField
    var compact: Boolean
) : EpoxyModelWithHolder<WideMultipleViewModel.ViewHolder>() {
    inner class ViewHolder : EpoxyHolder() {
        lateinit var binding: WideMultipleBinding

        override fun bindView(itemView: View) {
            binding = WideMultipleBinding.bind(itemView)
        }
    }

    /**
     * Captured at construction, so the binding and the more-click handler use this value rather
     * than reading wideMultipleList again.
     */
    private val content = wideMultipleList.content

    @EpoxyAttribute
    var onItemClick: ((RankingType) -> Unit)? = null

    @EpoxyAttribute
    var onTitleClick: ((Int, String, Int, Int) -> Unit)? = null

    private fun onItemButtonClick(wideMulti: WideMultipleViewModel, view: View) {
        Tracer.trace(arrayOf<Any>(wideMulti, view))
        wideMulti.onItemClick?.invoke(wideMulti.content.more.rankingType)
    }

    override fun N1() = true

    override fun r1(holder: ViewHolder) {
        // Unpacks the tapped title into the four values onTitleClick takes. Here i already arrives
        // one-based from onTitleItemClick.
        val controller = WideMultipleController { title, i ->
            onTitleClick?.invoke(title.id, title.name, i, title.freeBadge.count)
        }
        holder.binding.run {
            setWideMultiple(content)

            setOnMoreClick { view ->
                onItemButtonClick(this@WideMultipleViewModel, view)
            }

            carousel.run {
                setController(controller)

                hasFixedSize()
                setItemSpacingDp(10)

                // The snap helper is attached only while the view has no fling listener, because
                // attaching on every rebind would throw.
                if (onFlingListener == null) {
                    AlignedSnapHelper(GravityCompat.START).attachToRecyclerView(this)
                }
            }
        }
        controller.setData(content.titles)
    }

    inner class WideMultipleController(
        private val onImageClick: ((TitleIndex, Int) -> Unit)? = null
    ) : TypedEpoxyController<List<TitleIndex>>() {
        private fun onTitleItemClick(
            wideMulti: WideMultipleController,
            index: TitleIndex,
            i: Int,
            it: View
        ) {
            Tracer.trace(arrayOf<Any>(wideMulti, index, i, it))
            // For example, the third title, at i = 2, is reported as position 3.
            wideMulti.onImageClick?.invoke(index, i + 1)
        }

        override fun buildModels(data: List<TitleIndex>) {
            // An empty title list builds no models.
            if (data.isNotEmpty()) {
                for ((i, title) in data.withIndex()) {
                    WideMultipleItem().run {
                        // The model id comes from the title's name, not from its id field.
                        id("wideMulti: " + title.name)
                        // The copy changes only the badge's isCompact and leaves the list's
                        // TitleIndex objects untouched. Both the item and the click handler
                        // receive this copy.
                        title.copy(
                            freeBadge = title.freeBadge.copy(
                                isCompact = compact,
                            ),
                        ).run {
                            item(this@run)
                            onClick { view ->
                                onTitleItemClick(this@WideMultipleController, this@run, i, view)
                            }
                            addTo(this@WideMultipleController)
                        }
                    }
                }
            }
        }
    }
}
