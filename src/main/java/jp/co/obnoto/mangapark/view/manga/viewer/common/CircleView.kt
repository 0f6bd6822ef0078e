/*
 * Draws an anti-aliased filled circle whose color is set from a color resource; each color change
 * triggers a redraw.
 */
package jp.co.obnoto.mangapark.view.manga.viewer.common

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

class CircleView : View {
  private val paint: Paint? = Paint()

  constructor(context: Context) : super(context)

  constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

  override fun onDraw(canvas: Canvas) {
    paint?.apply {
      isAntiAlias = true
      // Both center coordinates come from the height and the radius from the width, so a 40x40
      // view gives center (20, 20) and radius 18, leaving a 2-pixel margin.
      canvas.drawCircle(
          (canvas.height / 2).toFloat(),
          (canvas.height / 2).toFloat(),
          (canvas.width / 2 - 2).toFloat(),
          this
      )
    }
  }

  /**
   * Takes a resource id, not a color value, and resolves it against the view's context before
   * redrawing.
   */
  fun setColor(@ColorRes color: Int) {
    paint?.color = ContextCompat.getColor(context, color)
    invalidate()
  }
}
