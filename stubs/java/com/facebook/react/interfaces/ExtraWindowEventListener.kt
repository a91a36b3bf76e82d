// Stand-in for react-android 0.87.1's listener of extra windows (dialogs); see bridge/Bridge.kt.
package com.facebook.react.interfaces

import android.view.Window

interface ExtraWindowEventListener {
  fun onExtraWindowCreate(window: Window)
  fun onExtraWindowDestroy(window: Window)
}
