package com.rallatia

import android.content.Intent
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    // The theme must be set before super.onCreate builds views. Only "pressa2" picks the dark
    // theme; a missing or other value gives the default.
    val theme = getSharedPreferences("church_appearance", MODE_PRIVATE)
      .getString("theme", null)
    setTheme(if (theme == "pressa2") R.style.AppThemeDark else R.style.AppTheme)
    // Captured before super.onCreate, so the launching intent is recorded before React starts.
    ChurchPushModule.captureIntent(this, intent)
    super.onCreate(savedInstanceState)
  }

  override fun onNewIntent(intent: Intent) {
    // Makes getIntent() return this newer intent from now on.
    setIntent(intent)
    ChurchPushModule.captureIntent(this, intent)
    super.onNewIntent(intent)
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "RallaTia"

  /**
   * Returns the instance of the {@link com.facebook.react.ReactActivityDelegate}. Here we use the
   * {@link com.facebook.react.defaults.DefaultReactActivityDelegate}, which allows you to enable
   * the New Architecture with a single flag.
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(this, mainComponentName, fabricEnabled)
}
