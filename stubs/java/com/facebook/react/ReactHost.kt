// Stand-in for react-android 0.87.1's application side: the packages, the application and the
// React host. The real host runs JavaScript on native libraries that do not load on the JVM; this
// one creates one context with the modules of the app's packages (initialized), keeps the current
// activity and forwards the activity's resume, pause, destroy and new intents to the listeners.
package com.facebook.react

import android.app.Activity
import android.content.Intent
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.ViewManager

interface ReactPackage {
  fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
  fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<in Nothing, in Nothing>>
}

interface ReactApplication {
  val reactHost: ReactHost
}

/**
 * Holds only the members this app calls; React Native's ReactHost also starts, reloads and
 * destroys the JavaScript instance.
 */
interface ReactHost {
  val currentReactContext: ReactContext?
  fun onHostResume(activity: Activity?)
  fun onHostPause(activity: Activity?)
  fun onHostDestroy(activity: Activity?)
  fun onNewIntent(intent: Intent)
}
