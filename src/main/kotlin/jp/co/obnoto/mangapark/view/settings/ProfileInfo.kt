/*
 * Two profile rows built in code for a TitleDetailAdapter: one with radio groups for sex and age,
 * and one with a tick box per tag. Each row writes the user's choice straight back into its own
 * fields or tag objects, so the caller reads the choices from the row afterwards.
 */
package jp.co.obnoto.mangapark.view.settings

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.entity.profile.ProfileTag
import jp.co.obnoto.mangapark.view.manga.title_detail.TitleDetailAdapter
import qd.Age
import qd.Sex

/** The profile screen's sex and age row: one choice each, kept in [sex] and [age]. */
class ProfileInfo(context: Context, var sex: Sex?, var age: Age?) : TitleDetailAdapter.Row {
    private val sexLabels = context.resources.getStringArray(R.array.profile_sex_labels)
    private val ageLabels = context.resources.getStringArray(R.array.profile_age_labels)

    override fun createView(context: Context, parent: ViewGroup): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        addView(TextView(context).apply { setText(R.string.profile_sex) })
        // A null sex maps to 0, which matches no button id, so no button starts ticked.
        addView(choices(context, sexLabels, sex?.number ?: 0) { sex = Sex.forNumber(it) })
        addView(TextView(context).apply { setText(R.string.profile_age) })
        addView(choices(context, ageLabels, age?.number ?: 0) { age = Age.forNumber(it) })
    }

    /** Radio buttons for the numbers 1..labels.size, [checked] ticked. */
    private fun choices(context: Context, labels: Array<String>, checked: Int, onChecked: (Int) -> Unit) =
        RadioGroup(context).apply {
            // Ids start at 1, so label i stands for number i + 1; with three labels, a number of 2
            // ticks the second button. The labels must therefore be in enum number order.
            labels.forEachIndexed { index, label ->
                addView(RadioButton(context).apply { id = index + 1; text = label; isChecked = id == checked })
            }
            // Set after the buttons are added, so the initial tick does not call onChecked.
            setOnCheckedChangeListener { _, id -> onChecked(id) }
        }
}

/** The profile screen's favourite tags: a tick box each, kept in [tags]. */
class ProfileTagAdapter(context: Context, val tags: List<ProfileTag>) : TitleDetailAdapter.Row {
    override fun createView(context: Context, parent: ViewGroup): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        addView(TextView(context).apply { setText(R.string.profile_tags) })
        tags.forEach { tag ->
            addView(CheckBox(context).apply {
                text = tag.name
                isChecked = tag.isSelected
                // Changes the shared ProfileTag in place.
                setOnCheckedChangeListener { _, checked -> tag.isSelected = checked }
            })
        }
    }
}
