/*
 * Epoxy row models for the challenge list. A model holds a challenge and a tap listener, and binds
 * the name, the description with its coin count, and a button driven by the status. Equality
 * includes the challenge, so Epoxy rebinds a row when its challenge changes.
 */
package jp.co.obnoto.mangapark.ui.challenge.list

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.airbnb.epoxy.EpoxyModel
import jp.co.obnoto.mangapark.R

/**
 * One challenge row: its name, what to do, and a button named by its progress (go on, receive,
 * received). The row kinds differ only in what the controller does with the button's tap.
 */
open class ChallengeRowModel : EpoxyModel<View>() {
    private var challenge: Challenge? = null
    private var click: ((View) -> Unit)? = null

    fun challenge(challenge: Challenge) = apply { this.challenge = challenge }
    /**
     * Builder-style setters that return the model, so calls chain.
     */
    fun onClick(listener: (View) -> Unit) = apply { click = listener }
    override fun getDefaultLayout() = R.layout.item_challenge

    // Epoxy rebinds a row when its model differs: a challenge's new status is such a change.
    override fun equals(other: Any?) = other is ChallengeRowModel && super.equals(other) && other.challenge == challenge
    /**
     * Matches equals; a null challenge hashes to 0.
     */
    override fun hashCode() = 31 * super.hashCode() + challenge.hashCode()

    override fun bind(view: View) {
        // A model without a challenge binds nothing, leaving the recycled view's old text.
        val item = challenge ?: return
        view.findViewById<TextView>(R.id.challenge_name).text = item.name
        // One string formats the description and the coin count together.
        view.findViewById<TextView>(R.id.challenge_description).text =
            view.context.getString(R.string.challenge_description, item.description, item.reward.coin)
        view.findViewById<Button>(R.id.challenge_action).apply {
            setText(when (item.status) {
                Challenge.ChallengeStatus.IN_PROGRESS -> R.string.challenge_in_progress
                Challenge.ChallengeStatus.DONE -> R.string.challenge_receive
                Challenge.ChallengeStatus.RECEIVED -> R.string.challenge_received
            })
            // A received challenge's button is disabled, so its tap never reaches the listener.
            isEnabled = item.status != Challenge.ChallengeStatus.RECEIVED
            // Reads click at tap time, so the current listener is used; without one, the tap is
            // ignored.
            setOnClickListener { v -> click?.invoke(v) }
        }
    }
}

/**
 * The subclasses change only the model type; their rows behave the same.
 */
class ChallengeReadModel : ChallengeRowModel()
class ChallengeLoginModel : ChallengeRowModel()
class ChallengeButtonModel : ChallengeRowModel()
class ChallengeChapterReadModel : ChallengeRowModel()
class ChallengeTitleReadModel : ChallengeRowModel()
class ChallengeCoinPurchaseModel : ChallengeRowModel()

/** The challenge list's heading. */
class ChallengeLogoModel : EpoxyModel<View>() {
    override fun getDefaultLayout() = R.layout.item_challenge_logo
}
