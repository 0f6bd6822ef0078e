/*
 * Binds coin-shop rows for coin history entries and for rewards. Epoxy's generated subclasses fill
 * in the attribute fields and compare them between list updates. Each bind looks up child views by
 * id and copies the current values into them, so rebinding a recycled row overwrites its text,
 * icon and click target.
 */
package jp.co.obnoto.mangapark

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.airbnb.epoxy.EpoxyAttribute
import com.airbnb.epoxy.EpoxyModel
import com.airbnb.epoxy.EpoxyModelClass
import jp.co.obnoto.mangapark.data.model.CoinLog
import jp.co.obnoto.mangapark.data.model.RewardItem

/** A row of the coin log: the kind of coin's icon, the amount in its colour, the date. */
@EpoxyModelClass
abstract class CoinLogItemModel : EpoxyModel<View>() {
    /**
     * As a plain attribute it takes part in the model's equality, so a different log entry rebinds
     * the row even when the shown strings match. Kotlin throws if bind runs before it is set.
     */
    @EpoxyAttribute lateinit var coinLog: CoinLog
    @EpoxyAttribute @DrawableRes @JvmField var icon: Int = 0
    @EpoxyAttribute @ColorRes @JvmField var color: Int = 0
    @EpoxyAttribute @JvmField var amount: String = ""
    @EpoxyAttribute @JvmField var date: String = ""

    override fun getDefaultLayout() = R.layout.item_coin_log

    override fun bind(view: View) {
        view.findViewById<ImageView>(R.id.coin_log_icon).setImageResource(icon)
        view.findViewById<TextView>(R.id.coin_log_amount).apply {
            text = amount
            // A colour of 0 means none was given, so the text keeps the colour it already has; any
            // other value is resolved as a colour resource against the view's context.
            if (color != 0) setTextColor(ContextCompat.getColor(context, color))
        }
        view.findViewById<TextView>(R.id.coin_log_date).text = date
    }
}

/** A reward of the reward pages: its name and description. */
@EpoxyModelClass
abstract class RewardItemModel : EpoxyModel<View>() {
    @EpoxyAttribute lateinit var data: RewardItem

    /**
     * Left out of the hash, so a fresh listener instance on its own does not make Epoxy treat the
     * row as changed.
     */
    @EpoxyAttribute(EpoxyAttribute.Option.DoNotHash)
    var onClickListener: View.OnClickListener? = null

    override fun getDefaultLayout() = R.layout.item_reward

    override fun bind(view: View) {
        view.findViewById<TextView>(R.id.reward_name).text = data.name
        view.findViewById<TextView>(R.id.reward_description).text = data.description
        // A null listener clears any click handler left on the view by an earlier binding.
        view.setOnClickListener(onClickListener)
    }
}
