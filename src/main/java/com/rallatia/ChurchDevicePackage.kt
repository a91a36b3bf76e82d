/*
 * Supplies React Native with three native modules that all share one application context, and with
 * no view managers; the host calls both factory methods.
 */
package com.rallatia

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

// Registers the app's native modules; provides no view managers.
class ChurchDevicePackage : ReactPackage {
  override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> {
    // Each call builds new module instances around the given context.
    return listOf(ChurchDeviceModule(context), ChurchChatModule(context), ChurchPushModule(context))
  }

  override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> {
    return emptyList()
  }
}
