// Stand-in for react-android 0.87.1's defaults (host, activity delegate, new-architecture flag);
// see ReactHost.kt.
package com.facebook.react.defaults

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext

object DefaultNewArchitectureEntryPoint {
  /**
   * Fixed true; React Native's starts false until load() sets it.
   */
  @JvmStatic var fabricEnabled: Boolean = true
    private set
}

open class DefaultReactActivityDelegate(
  activity: ReactActivity,
  mainComponentName: String,
  private val fabricEnabled: Boolean = false,
) : ReactActivityDelegate(activity, mainComponentName)

object DefaultReactHost {
  @JvmStatic
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost {
    val reactContext = ReactApplicationContext(context)
    packageList.forEach { reactContext.modules.addAll(it.createNativeModules(reactContext)) }
    reactContext.modules.forEach { it.initialize() }
    return object : ReactHost {
      override val currentReactContext = reactContext
      override fun onHostResume(activity: Activity?) = reactContext.onHostResume(activity)
      override fun onHostPause(activity: Activity?) = reactContext.onHostPause()
      override fun onHostDestroy(activity: Activity?) = reactContext.onHostDestroy()
      override fun onNewIntent(intent: Intent) = reactContext.onNewIntent(reactContext.currentActivity, intent)
    }
  }
}
