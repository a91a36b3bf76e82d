// Stand-in for react-android 0.87.1's ViewManager; this app provides none. See bridge/Bridge.kt.
package com.facebook.react.uimanager

import android.view.View

abstract class ViewManager<T : View, C>
