/*
 * Shows one photo fitted to the view. The user can pinch to zoom between 1x and 5x, double-tap to
 * switch between 1x and 2.5x, and drag with one finger to pan while zoomed. When not zoomed, a
 * horizontal swipe calls change and a vertical swipe calls close. Every gesture updates zoom and
 * pan, then updateTransform rebuilds the image matrix, limits the pan so the photo cannot move
 * past its edges, and calls zoomChanged once each time the zoomed state flips.
 */
package com.rallatia

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView
import kotlin.math.abs
import kotlin.math.max

class GalleryImage(activity: Activity) : ImageView(activity) {
  private val density = resources.displayMetrics.density
  private val transform = Matrix()
  private var bitmap: Bitmap? = null
  private var zoom = 1f
  private var panX = 0f
  private var panY = 0f
  private var lastX = 0f
  private var lastY = 0f
  private var downX = 0f
  private var downY = 0f
  private var multi = false
  private var allowSwipe = true
  private var zoomedBefore = false
  var change: (Int) -> Unit = {}
  var close: () -> Unit = {}
  var zoomChanged: (Boolean) -> Unit = {}
  private val scaler = ScaleGestureDetector(
    activity,
    object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
    override fun onScale(detector: ScaleGestureDetector): Boolean {
      multi = true
      // The pan is rescaled around the focus point (measured from the view centre), which keeps
      // the spot under the fingers still: with the focus 100 px right of centre, a pan of 0 and a
      // ratio of 2, the pan becomes -100.
      val next = (zoom * detector.scaleFactor).coerceIn(1f, 5f)
      val ratio = next / zoom
      val focusX = detector.focusX - width / 2f
      val focusY = detector.focusY - height / 2f
      panX = focusX - (focusX - panX) * ratio
      panY = focusY - (focusY - panY) * ratio
      zoom = next
      updateTransform()
      return true
    }
  })
  private val taps = GestureDetector(
    activity,
    object : GestureDetector.SimpleOnGestureListener() {
    // Returning true here lets the detector receive the rest of the gesture, which it needs to
    // recognise double taps.
    override fun onDown(event: MotionEvent): Boolean = true

    override fun onDoubleTap(event: MotionEvent): Boolean {
      toggleZoom()
      return true
    }
  })

  init {
    scaleType = ScaleType.MATRIX
    setBackgroundColor(Color.BLACK)
  }

  fun toggleZoom() {
    // Any zoom above 1.01 counts as zoomed, so small floating-point drift around 1 still counts as
    // unzoomed.
    zoom = if (zoom > 1.01f) 1f else 2.5f
    panX = 0f
    panY = 0f
    // Turning swipes off keeps the release of the double tap from being read as a swipe.
    allowSwipe = false
    updateTransform()
  }

  fun setPhoto(value: Bitmap?) {
    bitmap = value
    zoom = 1f
    panX = 0f
    panY = 0f
    // With no bitmap density, the drawable is sized in raw bitmap pixels, which the matrix scale
    // assumes.
    value?.density = Bitmap.DENSITY_NONE
    setImageBitmap(value)
    updateTransform()
  }

  override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
    super.onSizeChanged(width, height, oldWidth, oldHeight)
    zoom = 1f
    panX = 0f
    panY = 0f
    updateTransform()
  }

  private fun updateTransform() {
    val photo = bitmap ?: return
    if (width <= 0 || height <= 0) return
    // This is the fit-inside scale: a 1080x1920 view and a 4000x3000 photo give min(0.27, 0.64) =
    // 0.27.
    val base = minOf(width.toFloat() / photo.width, height.toFloat() / photo.height)
    val scale = base * zoom
    // The pan limit is half of how far the scaled photo overflows the view; a photo smaller than
    // the view gets 0 and stays centred.
    val maxX = max(0f, (photo.width * scale - width) / 2f)
    val maxY = max(0f, (photo.height * scale - height) / 2f)
    panX = panX.coerceIn(-maxX, maxX)
    panY = panY.coerceIn(-maxY, maxY)
    transform.setScale(scale, scale)
    transform.postTranslate((width - photo.width * scale) / 2f + panX, (height - photo.height * scale) / 2f + panY)
    imageMatrix = transform
    val nextZoomed = zoom > 1.01f
    if (nextZoomed != zoomedBefore) {
      zoomedBefore = nextZoomed
      zoomChanged(nextZoomed)
    }
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    if (event.actionMasked == MotionEvent.ACTION_DOWN) {
      downX = event.x
      downY = event.y
      lastX = event.x
      lastY = event.y
      multi = false
      // A gesture can only become a swipe if it starts unzoomed.
      allowSwipe = zoom <= 1.01f
    }
    if (event.actionMasked == MotionEvent.ACTION_POINTER_DOWN) multi = true
    scaler.onTouchEvent(event)
    taps.onTouchEvent(event)
    when (event.actionMasked) {
      MotionEvent.ACTION_MOVE -> {
        // One-finger panning only happens while zoomed and only if no second finger has touched
        // during this gesture.
        if (event.pointerCount == 1 && !scaler.isInProgress && zoom > 1.01f && !multi) {
          panX += event.x - lastX
          panY += event.y - lastY
          updateTransform()
        }
        lastX = event.x
        lastY = event.y
      }
      MotionEvent.ACTION_CANCEL -> {
        multi = true
        allowSwipe = false
      }
      MotionEvent.ACTION_UP -> {
        val dx = event.x - downX
        val dy = event.y - downY
        if (!multi && allowSwipe && zoom <= 1.01f) {
          // A horizontal swipe needs at least 64 dp and 1.5 times the vertical travel; a leftward
          // swipe (dx < 0) passes 1. A vertical swipe needs at least 80 dp.
          if (abs(dx) >= 64f * density && abs(dx) > abs(dy) * 1.5f) change(if (dx < 0) 1 else -1)
          else if (abs(dy) >= 80f * density && abs(dy) > abs(dx) * 1.5f) close()
        }
        performClick()
      }
    }
    // Every touch event is consumed, so no parent view receives these gestures.
    return true
  }

  override fun performClick(): Boolean {
    super.performClick()
    return true
  }
}
