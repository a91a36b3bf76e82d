package com.rallatia

import android.app.Activity
import android.app.Dialog
import android.view.MotionEvent
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * Video dialog dismiss gesture. Tracks the touch-down point on
 * ACTION_DOWN and dismisses the dialog only once ACTION_UP lands at
 * least [SWIPE_DOWN_DP] dp away vertically AND more than 1.5x as
 * vertical as horizontal. Anything else is passed straight through
 * to the children.
 */
class VideoContainer(activity: Activity, private val dialog: Dialog) : FrameLayout(activity) {

  private var startX = 0f
  private var startY = 0f
  private var swipeAllowed = false

  override fun dispatchTouchEvent(event: MotionEvent): Boolean {
    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        startX = event.x
        startY = event.y
        swipeAllowed = true
      }
      MotionEvent.ACTION_UP -> {
        val dx = abs(event.x - startX)
        val dy = abs(event.y - startY)
        val density = resources.displayMetrics.density
        // At density 2.0 the swipe needs dy >= 160 px, and with dx of 100 px it also needs dy >
        // 150 px.
        if (swipeAllowed && dy >= SWIPE_DOWN_DP * density && dy > dx * 1.5f) {
          // Children already saw the down event, so a cancel copy ends their gesture before the
          // dialog goes away.
          val cancel = MotionEvent.obtain(event)
          try {
            cancel.action = MotionEvent.ACTION_CANCEL
            super.dispatchTouchEvent(cancel)
          } finally {
            cancel.recycle()
          }
          dialog.dismiss()
          return true
        }
        swipeAllowed = false
      }
      MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN ->
        swipeAllowed = false
    }
    // Always reports handled, so the rest of this gesture keeps arriving here.
    return super.dispatchTouchEvent(event).let { true }
  }

  private companion object {
    const val SWIPE_DOWN_DP = 80f
  }
}
