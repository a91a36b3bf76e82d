// The host's side of the app under Robolectric, shared by the runner (RunScript) and the tests:
// what Android and the JavaScript do around the app. It starts MainActivity, hands out the native
// modules of the running React context, calls them with a promise and waits for the outcome, and
// performs what a user does: a push arriving, a reply typed into or a tap on the newest
// notification, allowing notifications or installs in Android's settings.
package com.rallatia.host

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Bundle
import android.os.Looper
import android.app.RemoteInput
import androidx.core.content.FileProvider
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.google.firebase.messaging.RemoteMessage
import com.rallatia.ChurchMessagingService
import com.rallatia.MainActivity
import java.io.File
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

object Host {
  val app: Application get() = RuntimeEnvironment.getApplication()
  var activity: ActivityController<MainActivity>? = null
  private val posted = mutableListOf<Notification>()

  /** The JVM's HttpURLConnection refuses PATCH, which Android's sends: PATCH takes TRACE's place. */
  private val patch by lazy {
    @Suppress("UNCHECKED_CAST")
    val methods = java.net.HttpURLConnection::class.java.getDeclaredField("methods")
      .apply { isAccessible = true }.get(null) as Array<String>
    if ("PATCH" !in methods) methods[methods.indexOf("TRACE")] = "PATCH"
  }

  /** Installs the keystore stand-in and launches MainActivity with the given intent. */
  fun start(intent: Intent? = null): ActivityController<MainActivity> {
    AndroidKeyStoreProvider.install()
    patch
    posted.clear()
    // The installed app's signer, which the device knows; tools/prepare signs the update with it.
    val signer = File(System.getProperty("javax.net.ssl.trustStore")).parentFile.resolveSibling("update/signer.der")
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
      SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(signer.readBytes()))) }
    // FileProvider keeps its roots (in an earlier app's cacheDir) in a static cache.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { activity = it }
  }

  val context: ReactApplicationContext
    get() = (app as ReactApplication).reactHost.currentReactContext as ReactApplicationContext

  fun <T : NativeModule> module(type: Class<T>): T = checkNotNull(context.getNativeModule(type))

  /** Runs a module call with a promise and waits for it to settle, running the main looper. */
  fun call(action: (Promise) -> Unit): Outcome = Outcome().also { action(it); waitFor { it.settled } }

  fun waitFor(seconds: Long = 20, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!done()) {
      check(System.currentTimeMillis() < end) { "timed out" }
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(10)
    }
  }

  fun allowNotifications() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

  fun allowInstalls() = shadowOf(app.packageManager).setCanRequestPackageInstalls(true)

  /** A chat push as Firebase delivers it to the app's messaging service. */
  fun push(data: Map<String, String>) {
    val bundle = Bundle().apply { data.forEach(::putString) }
    Robolectric.setupService(ChurchMessagingService::class.java).onMessageReceived(RemoteMessage(bundle))
    shadowOf(Looper.getMainLooper()).idle()
  }

  /** The notification posted last of those still shown. */
  fun newest(): Notification? {
    val shown = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
    shown.filter { it !in posted }.forEach(posted::add)
    posted.retainAll(shown.toSet())
    return posted.lastOrNull()
  }

  /** Types text into the newest notification's reply field and sends it. */
  fun reply(text: String) {
    val action = checkNotNull(newest()).actions.first { it.remoteInputs != null }
    val results = Intent()
    RemoteInput.addResultsToIntent(action.remoteInputs, results,
      Bundle().apply { action.remoteInputs.forEach { putCharSequence(it.resultKey, text) } })
    action.actionIntent.send(app, 0, results)
    shadowOf(Looper.getMainLooper()).idle()
  }

  /** Taps the newest notification: Android opens MainActivity (singleTask) with its intent. */
  fun tap() {
    // Under Robolectric the notification's pending intent only records the activity start and
    // launches nothing, so the recorded intent is delivered by hand: to the running MainActivity
    // through newIntent, as Android does for a singleTask activity, or to a new one when none
    // runs.
    checkNotNull(newest()).contentIntent.send()
    val intent = checkNotNull(shadowOf(app).nextStartedActivity)
    activity?.newIntent(intent) ?: start(intent)
  }
}

/** A promise that records how a call ended. */
class Outcome : Promise {
  @Volatile var settled = false
  var value: Any? = null
  var code: String? = null
  var message: String? = null

  override fun resolve(value: Any?) {
    this.value = value
    settled = true
  }

  override fun reject(code: String?, message: String?) {
    this.code = code
    this.message = message
    settled = true
  }

  override fun toString() = if (code != null) "reject $code $message" else "resolve " + when (val v = value) {
    is String -> JSONObject.quote(v)
    is Map<*, *> -> JSONObject(v).toString()
    else -> v.toString()
  }
}
