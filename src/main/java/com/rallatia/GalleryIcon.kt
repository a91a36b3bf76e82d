/*
 * Draws one of six simple line icons (previous, next, zoom, close, share, download) in white,
 * round-ended strokes. The shapes are laid out on a 24-unit grid. draw scales that grid so that 32
 * units fit the shorter side of the bounds, then centres it, which leaves a margin around the
 * icon. Any other icon name draws nothing. Alpha and colour filter changes go straight to the
 * shared paint.
 */
package com.rallatia

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import kotlin.math.min

class GalleryIcon(private val icon: String, density: Float) : Drawable() {
  /**
   * The intrinsic size is 32 dp rounded to whole pixels: at density 2.75 that is 88 + 0.5, which
   * truncates to 88.
   */
  private val intrinsic = (32f * density + .5f).toInt()
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = Color.WHITE
    // The width is in grid units because the canvas is scaled, so strokes thicken as the icon
    // grows.
    strokeWidth = 2f
    style = Paint.Style.STROKE
    strokeCap = Paint.Cap.ROUND
    strokeJoin = Paint.Join.ROUND
  }

  override fun draw(canvas: Canvas) {
    // For example, bounds of 64x48 give a scale of 1.5, so the 24-unit grid covers 36 px.
    val scale = min(bounds.width(), bounds.height()) / 32f
    val restore = canvas.save()
    // The translation is applied before the scale, so it is in pixels: it moves the grid's centre,
    // 12 units, onto the centre of the bounds.
    canvas.translate(bounds.exactCenterX() - 12f * scale, bounds.exactCenterY() - 12f * scale)
    canvas.scale(scale, scale)
    when (icon) {
      "previous" -> {
        line(canvas, 15f, 5f, 8f, 12f)
        line(canvas, 8f, 12f, 15f, 19f)
      }
      "next" -> {
        line(canvas, 9f, 5f, 16f, 12f)
        line(canvas, 16f, 12f, 9f, 19f)
      }
      "zoom" -> {
        canvas.drawCircle(10f, 10f, 7f, paint)
        line(canvas, 15f, 15f, 21f, 21f)
        line(canvas, 7f, 10f, 13f, 10f)
        line(canvas, 10f, 7f, 10f, 13f)
      }
      "close" -> {
        line(canvas, 6f, 6f, 18f, 18f)
        line(canvas, 18f, 6f, 6f, 18f)
      }
      "share" -> {
        line(canvas, 6f, 11f, 17f, 5f)
        line(canvas, 6f, 13f, 17f, 19f)
        canvas.drawCircle(5f, 12f, 3f, paint)
        canvas.drawCircle(19f, 4f, 3f, paint)
        canvas.drawCircle(19f, 20f, 3f, paint)
      }
      "download" -> {
        line(canvas, 12f, 3f, 12f, 16f)
        line(canvas, 7f, 11f, 12f, 16f)
        line(canvas, 12f, 16f, 17f, 11f)
        line(canvas, 4f, 17f, 4f, 21f)
        line(canvas, 4f, 21f, 20f, 21f)
        line(canvas, 20f, 21f, 20f, 17f)
      }
    }
    // Restores the canvas state saved above, so the translate and scale do not affect later
    // drawing.
    canvas.restoreToCount(restore)
  }

  private fun line(canvas: Canvas, x1: Float, y1: Float, x2: Float, y2: Float) {
    canvas.drawLine(x1, y1, x2, y2, paint)
  }

  override fun setAlpha(alpha: Int) {
    paint.alpha = alpha
  }

  override fun setColorFilter(colorFilter: ColorFilter?) {
    paint.colorFilter = colorFilter
  }

  @Deprecated("Deprecated in Java")
  override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

  override fun getIntrinsicWidth(): Int = intrinsic

  override fun getIntrinsicHeight(): Int = intrinsic
}
