/*
 * Supplies React Native with a host built lazily on first use, with ChurchDevicePackage as its
 * package list.
 */
package com.rallatia

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost

class MainApplication : Application(), ReactApplication {
  override val reactHost: ReactHost by lazy {
    getDefaultReactHost(applicationContext, listOf(ChurchDevicePackage()))
  }
}
