// Stand-in for react-android 0.87.1's device event emitter; see bridge/Bridge.kt.
package com.facebook.react.modules.core

import com.facebook.react.bridge.JavaScriptModule

/**
 * React Native's class is a native module; here it only holds the interface.
 */
class DeviceEventManagerModule {
  interface RCTDeviceEventEmitter : JavaScriptModule {
    fun emit(eventName: String, data: Any?)
  }
}
