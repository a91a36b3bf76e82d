// Stand-in for React Native's bridge (react-android 0.87.1): the real classes need React Native's
// native libraries, which do not load on the JVM. Only the members this app and its host call,
// with 0.87.1's signatures. Maps and arrays are plain Java collections.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.Window
import com.facebook.react.interfaces.ExtraWindowEventListener
import java.lang.ref.WeakReference
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

interface NativeModule {
  fun getName(): String
  fun initialize()
  fun invalidate()
}

interface JavaScriptModule

interface LifecycleEventListener {
  fun onHostResume()
  fun onHostPause()
  fun onHostDestroy()
}

interface ActivityEventListener {
  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)
  fun onNewIntent(intent: Intent)
  fun onUserLeaveHint(activity: Activity) {}
}

/**
 * Only two ways to settle; React Native's Promise also has reject overloads taking a Throwable or
 * a user-info map.
 */
interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String?, message: String?)
}

@Retention(AnnotationRetention.RUNTIME)
annotation class ReactMethod(val isBlockingSynchronousMethod: Boolean = false)

interface ReadableMap {
  fun getString(name: String): String?
  fun toHashMap(): HashMap<String, Any?>
}

interface WritableMap : ReadableMap {
  fun putBoolean(key: String, value: Boolean)
  fun putDouble(key: String, value: Double)
  fun putInt(key: String, value: Int)
  fun putString(key: String, value: String?)
  fun putNull(key: String)
}

interface ReadableArray {
  fun size(): Int
  fun getMap(index: Int): ReadableMap?
  fun toArrayList(): ArrayList<Any?>
}

interface WritableArray : ReadableArray {
  fun pushMap(map: ReadableMap?)
}

/** Prints as JSON, as JavaScript would see it. */
class JavaOnlyMap : WritableMap {
  private val values = LinkedHashMap<String, Any?>()
  override fun getString(name: String) = values[name] as? String
  override fun toHashMap() = HashMap(values)
  override fun putBoolean(key: String, value: Boolean) { values[key] = value }
  override fun putDouble(key: String, value: Double) { values[key] = value }
  override fun putInt(key: String, value: Int) { values[key] = value }
  override fun putString(key: String, value: String?) { values[key] = value }
  override fun putNull(key: String) { values[key] = null }
  /**
   * React Native's JavaOnlyMap prints its backing Java map instead.
   */
  override fun toString(): String = JSONObject(values.mapValues { json(it.value) }).toString()
}

class JavaOnlyArray : WritableArray {
  private val values = ArrayList<Any?>()
  override fun size() = values.size
  override fun getMap(index: Int) = values[index] as? ReadableMap
  override fun toArrayList() = ArrayList(values)
  override fun pushMap(map: ReadableMap?) { values.add(map) }
  override fun toString(): String = JSONArray(values.map(::json)).toString()
}

private fun json(value: Any?): Any = when (value) {
  null -> JSONObject.NULL
  is ReadableMap, is ReadableArray -> org.json.JSONTokener(value.toString()).nextValue()
  else -> value
}

object Arguments {
  @JvmStatic fun createMap(): WritableMap = JavaOnlyMap()
  @JvmStatic fun createArray(): WritableArray = JavaOnlyArray()
}

object UiThreadUtil {
  @JvmStatic fun isOnUiThread() = Looper.myLooper() == Looper.getMainLooper()

  @JvmStatic fun runOnUiThread(runnable: Runnable) {
    // Runs at once when already on the main thread; React Native's runOnUiThread always posts to
    // the main handler.
    if (isOnUiThread()) runnable.run() else Handler(Looper.getMainLooper()).post(runnable)
  }
}

/**
 * Holds the app's native modules and listeners, the current activity, and the events emitted to
 * JavaScript ([emitted], also handed to [onEmit] as they come).
 */
open class ReactContext(base: Context) : ContextWrapper(base) {
  private val lifecycleListeners = CopyOnWriteArrayList<LifecycleEventListener>()
  private val activityListeners = CopyOnWriteArrayList<ActivityEventListener>()
  private val windowListeners = CopyOnWriteArrayList<ExtraWindowEventListener>()
  private var activity: WeakReference<Activity>? = null
  val modules = CopyOnWriteArrayList<NativeModule>()
  val emitted = CopyOnWriteArrayList<Pair<String, Any?>>()
  @Volatile var onEmit: (String, Any?) -> Unit = { _, _ -> }

  val currentActivity: Activity? get() = activity?.get()

  /**
   * Always true, even with no activity; in React Native it reports whether a JavaScript instance
   * is running.
   */
  fun hasActiveReactInstance() = true

  fun addLifecycleEventListener(listener: LifecycleEventListener) { lifecycleListeners.add(listener) }
  fun addActivityEventListener(listener: ActivityEventListener) { activityListeners.add(listener) }
  fun removeLifecycleEventListener(listener: LifecycleEventListener) { lifecycleListeners.remove(listener) }
  fun removeActivityEventListener(listener: ActivityEventListener) { activityListeners.remove(listener) }
  fun addExtraWindowEventListener(listener: ExtraWindowEventListener) { windowListeners.add(listener) }
  fun removeExtraWindowEventListener(listener: ExtraWindowEventListener) { windowListeners.remove(listener) }

  fun onExtraWindowCreate(window: Window) = windowListeners.forEach { it.onExtraWindowCreate(window) }
  fun onExtraWindowDestroy(window: Window) = windowListeners.forEach { it.onExtraWindowDestroy(window) }

  fun onHostResume(activity: Activity?) {
    this.activity = activity?.let(::WeakReference)
    lifecycleListeners.forEach { it.onHostResume() }
  }

  fun onHostPause() = lifecycleListeners.forEach { it.onHostPause() }
  fun onHostDestroy() = lifecycleListeners.forEach { it.onHostDestroy() }
  /**
   * The activity argument is ignored; React Native's ReactContext makes it the current activity
   * before notifying listeners.
   */
  fun onNewIntent(activity: Activity?, intent: Intent) = activityListeners.forEach { it.onNewIntent(intent) }

  fun <T : NativeModule> getNativeModule(nativeModuleInterface: Class<T>): T? =
    modules.firstOrNull(nativeModuleInterface::isInstance)?.let(nativeModuleInterface::cast)

  fun getNativeModule(moduleName: String): NativeModule? = modules.firstOrNull { it.getName() == moduleName }

  /** Calls to the JavaScript side are recorded; only `emit(name, data)` is sent there here. */
  fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
    jsInterface.cast(Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, method, args ->
      if (method.name == "emit") {
        val name = args[0] as String
        emitted.add(name to args[1])
        onEmit(name, args[1])
      }
      null
    })
}

class ReactApplicationContext(context: Context) : ReactContext(context)

abstract class ReactContextBaseJavaModule(private val reactContext: ReactApplicationContext) : NativeModule {
  fun getReactApplicationContext() = reactContext
  open fun getConstants(): Map<String, Any>? = null
  override fun initialize() {}
  override fun invalidate() {}
}
