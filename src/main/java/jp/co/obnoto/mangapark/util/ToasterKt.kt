/*
 * Shows a toast whose text comes from a string resource, inside the toast_base text view on a
 * rounded colored background.
 */
@file:JvmName("ToasterKt")

package jp.co.obnoto.mangapark.util

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.shared.util.DimenConverter

fun showToast(context: Context, messageRes: Int, @ColorRes colorRes: Int = R.color.colorPrimary) {
    val toast = Toast(context)
    // The wrapping layout becomes the toast's view
    object : FrameLayout(context) {
        init {
            val textView = LayoutInflater.from(context).inflate(R.layout.toast_base, null) as TextView
            val color = ContextCompat.getColor(context, colorRes)
            textView.background = ColorUtil.roundedRect(0, DimenConverter.toPx(16), color, color)
            // The resource id is resolved against the given context, and getString throws if the
            // id does not exist.
            textView.text = context.getString(messageRes)
            // The text view is set as the toast's view only so it can be read back for addView.
            // The toast's view is then replaced by this FrameLayout, which now contains it.
            toast.view = textView
            addView(toast.view)
            toast.view = this
        }
    }
    toast.show()
}
