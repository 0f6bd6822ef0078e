package common

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.ViewDataBinding
import com.airbnb.epoxy.DataBindingEpoxyModel
import com.airbnb.epoxy.EpoxyModel
import com.airbnb.epoxy.OnModelBoundListener
import com.airbnb.epoxy.OnModelUnboundListener
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.binding.HandWrittenBinding
import jp.co.obnoto.mangapark.shared.util.DimenConverter

/** Empty space of [height] dp (and [width] dp, 0 = the list's width) between list rows. */
open class SpaceModel_ : EpoxyModel<View>() {
    private var widthDp = 0
    private var heightDp = 0

    fun width(dp: Int) = apply { widthDp = dp }
    fun height(dp: Int) = apply { heightDp = dp }
    fun heightDp(dp: Int) = height(dp)

    override fun getDefaultLayout() = R.layout.item_space

    override fun bind(view: View) {
        view.layoutParams = view.layoutParams.apply {
            width = if (widthDp == 0) ViewGroup.LayoutParams.MATCH_PARENT else DimenConverter.toPx(widthDp)
            height = DimenConverter.toPx(heightDp)
        }
    }

    override fun equals(other: Any?) = other is SpaceModel_ && super.equals(other) && other.widthDp == widthDp && other.heightDp == heightDp
    override fun hashCode() = 31 * (31 * super.hashCode() + widthDp) + heightDp
}

/**
 * Empty space of [height] dp as a data-binding row, so that a controller can tint its root on bind
 * ([onBind]) and clear it on unbind ([onUnbind]).
 */
open class VerticalSpaceModel_ : DataBindingEpoxyModel() {
    private var heightDp = 0
    private var boundListener: OnModelBoundListener<VerticalSpaceModel_, DataBindingHolder>? = null
    private var unboundListener: OnModelUnboundListener<VerticalSpaceModel_, DataBindingHolder>? = null

    fun height(dp: Int) = apply { heightDp = dp }
    fun onBind(listener: OnModelBoundListener<VerticalSpaceModel_, DataBindingHolder>) = apply { boundListener = listener }
    fun onUnbind(listener: OnModelUnboundListener<VerticalSpaceModel_, DataBindingHolder>) = apply { unboundListener = listener }

    override fun getDefaultLayout() = R.layout.item_vertical_space

    override fun buildView(parent: ViewGroup): View {
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        view.tag = object : HandWrittenBinding(null, view) {}
        return view
    }

    override fun setDataBindingVariables(binding: ViewDataBinding) {
        binding.root.layoutParams = binding.root.layoutParams.apply { height = DimenConverter.toPx(heightDp) }
    }

    override fun bind(holder: DataBindingHolder) {
        super.bind(holder)
        boundListener?.onModelBound(this, holder, 0)
    }

    override fun unbind(holder: DataBindingHolder) {
        unboundListener?.onModelUnbound(this, holder)
        super.unbind(holder)
    }

    override fun equals(other: Any?) = other is VerticalSpaceModel_ && super.equals(other) && other.heightDp == heightDp
    override fun hashCode() = 31 * super.hashCode() + heightDp
}

/** Empty space of [height] dp below a list's last row. */
open class VerticalSpaceModel : SpaceModel_() {
    override fun id(key: CharSequence?): VerticalSpaceModel = apply { super.id(key) }
    fun setHeightDp(dp: Int): VerticalSpaceModel = apply { height(dp) }
}
