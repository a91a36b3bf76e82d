/*
 * Forwards each Firebase message's data map to ChurchPushCore.show, which decides whether to
 * notify.
 */
package com.rallatia

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Hands each chat push that Firebase delivers to ChurchPushCore. */
class ChurchMessagingService : FirebaseMessagingService() {
  override fun onMessageReceived(message: RemoteMessage) = ChurchPushCore.show(this, message.data)
}
