package jp.co.obnoto.mangapark.util

import android.content.Context
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import android.view.LayoutInflater
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.shared.util.DimenConverter

/**
 * ToastUtil for displaying toast with a rounded rect background
 *
 * @param context may be null; nothing is shown then
 */
class Toaster(private val context: Context?) {

    var isShowing: Boolean = false
        private set

    /**
     * @param message string for display
     * @param colorRes resource id of color to use
     */
    @Suppress("unused")
    fun showToast(message: String, @ColorRes colorRes: Int = R.color.colorPrimary) {
        // With no context the call returns and isShowing stays false.
        if (context == null) {
            return
        }
        val toast = Toast(context)
        object : FrameLayout(context) {
            init {
                val textView = LayoutInflater.from(context).inflate(R.layout.toast_base, null) as TextView
                val color = ContextCompat.getColor(context, colorRes)
                textView.background = ColorUtil.roundedRect(0, DimenConverter.toPx(16), color, color)
                textView.text = message
                // The text view is set as the toast view only long enough to be added to this
                // layout; the next line replaces it with the wrapping layout.
                toast.view = textView
                addView(toast.view)
                toast.view = this
            }

            // Detaching the wrapper when the toast disappears is what resets isShowing.
            override fun onDetachedFromWindow() {
                super.onDetachedFromWindow()
                isShowing = false
            }
        }
        // Set before show, and only cleared by the detach callback above.
        isShowing = true
        toast.show()
    }
}
