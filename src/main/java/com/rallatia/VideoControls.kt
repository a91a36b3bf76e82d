package com.rallatia

import android.app.Activity
import android.app.Dialog
import android.view.KeyEvent
import android.widget.MediaController

/**
 * Media controller that forwards BACK to its host dialog.
 * Dismisses only on the key-up of an uncanceled back press.
 */
class VideoControls(
  activity: Activity,
  private val dialog: Dialog,
) : MediaController(activity) {

  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    if (event.keyCode == KeyEvent.KEYCODE_BACK) {
      if (event.action == KeyEvent.ACTION_UP && !event.isCanceled) {
        dialog.dismiss()
      }
      // Both down and up of BACK are consumed, so the base controller never acts on them.
      return true
    }
    return super.dispatchKeyEvent(event)
  }
}
