// Stand-in for Firebase Cloud Messaging's client (firebase-messaging), which needs Google Play
// services and Google's servers. A token is issued here, random, and kept for the process;
// pushes reach ChurchMessagingService from the host (the runner or a test), as Firebase would
// deliver them. Tasks are the real play-services-tasks.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.security.SecureRandom
import java.util.Base64

class FirebaseMessaging private constructor() {
  var isAutoInitEnabled = false
  private var issued: String? = null

  val token: Task<String>
    get() = synchronized(this) {
      val current = issued ?: ByteArray(32).also(SecureRandom()::nextBytes)
        .let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
      issued = current
      Tasks.forResult(current)
    }

  companion object {
    private val instance = FirebaseMessaging()

    @JvmStatic fun getInstance() = instance
  }
}

abstract class FirebaseMessagingService : Service() {
  open fun onMessageReceived(message: RemoteMessage) {}
  open fun onNewToken(token: String) {}
  override fun onBind(intent: Intent?): IBinder? = null
}

/** A data message: every string in the bundle is a data entry. */
class RemoteMessage(private val bundle: Bundle) {
  /**
   * Every string counts, unlike Firebase's getData, which drops its own keys such as from and
   * collapse_key.
   */
  val data: Map<String, String>
    get() = bundle.keySet().mapNotNull { key -> bundle.getString(key)?.let { key to it } }.toMap()
}
