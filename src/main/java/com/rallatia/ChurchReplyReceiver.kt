/*
 * Handles an inline reply typed into a chat notification and sends it as a message. The broadcast
 * is checked against the stored session, then the text, room, message and client id are validated.
 * Sending runs on a background thread: it saves a draft, posts the reply to the room's messages
 * API, and then either removes the draft and clears the room's notifications or marks the draft
 * failed and shows an error notification.
 */
package com.rallatia

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONObject

class ChurchReplyReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action != "com.rallatia.REPLY") return
    val session = ChurchPushCore.session(context) ?: return
    if (!ChurchPushCore.enabled(context) ||
      session.optString("instanceId") != intent.getStringExtra("church_instance") ||
      session.getString("token").substringBefore('|') != intent.getStringExtra("church_token_id")) return
    val typed = RemoteInput.getResultsFromIntent(intent)?.getCharSequence("reply")?.toString()?.trim()
      ?: return
    if (typed.isEmpty()) return
    val room = intent.getLongExtra("church_room", 0)
    val replyTo = intent.getLongExtra("church_message", 0)
    if (room <= 0 || replyTo <= 0) return
    // Only a string that parses as a UUID and prints back to itself, ignoring case, is accepted;
    // anything else ends the handling silently.
    val clientId = intent.getStringExtra("client_id")?.takeIf { value ->
      runCatching { UUID.fromString(value).toString().equals(value, ignoreCase = true) }
        .getOrDefault(false)
    } ?: return
    // The broadcast stays open past onReceive until finish runs in the finally block, on every
    // path.
    val pending = goAsync()
    executor.execute {
      var uuid = clientId
      try {
        // The session is checked again before and after saving the draft, so a sign-out during the
        // work stops the send.
        if (!ChurchReplyDrafts.isCurrent(context, session)) return@execute
        // remember may return an id other than clientId; that returned id is used for the post,
        // removal and failure marks.
        uuid = ChurchReplyDrafts.remember(context, session, room, replyTo, typed, clientId)
        if (!ChurchReplyDrafts.isCurrent(context, session)) return@execute
        // Replies over 5000 characters are never posted; they are marked failed with retry off.
        if (typed.length > 5000) {
          ChurchReplyDrafts.markFailed(context, session, uuid, false)
          ChurchReplyDrafts.errorNotification(context, session, room, uuid)
          return@execute
        }
        val result = ChurchPushCore.request(
          session.getString("origin"),
          "/api/v1/chat/rooms/$room/messages",
          session.getString("token"),
          "POST",
          JSONObject()
            .put("body", typed)
            .put("client_id", uuid)
            .put("reply_to_id", replyTo)
        )
        if (result.status in 200..299) {
          ChurchReplyDrafts.remove(context, session, uuid)
          if (ChurchReplyDrafts.isCurrent(context, session)) ChurchPushCore.cancelRoom(context, room)
        } else {
          // Only 5xx and 408 mark the draft as retryable: 503 is retryable, 400 is final.
          ChurchReplyDrafts.markFailed(
            context,
            session,
            uuid,
            result.status >= 500 || result.status == 408
          )
          ChurchReplyDrafts.errorNotification(context, session, room, uuid)
        }
      } catch (_: Exception) {
        // Each step is attempted on its own so a failed mark still shows the notification.
        runCatching { ChurchReplyDrafts.markFailed(context, session, uuid, true) }
        runCatching { ChurchReplyDrafts.errorNotification(context, session, room, uuid) }
      } finally {
        pending.finish()
      }
    }
  }

  companion object {
    /**
     * One shared thread sends replies one at a time, in arrival order.
     */
    private val executor = Executors.newSingleThreadExecutor()
  }
}
