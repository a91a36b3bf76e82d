/*
 * Keeps the device's push state and builds chat notifications. Pushes enter through show, which
 * posts a room notification with an inline reply. It does so only when push is on and the push
 * matches the stored session. begin registers the Firebase token with the server and records the
 * session scope, which registered later compares; disableLocal clears that state. Two volatile
 * flags set from the React side let show skip pushes while the chat is in front. Room ids become
 * notification ids and request codes through hashCode, giving each room one slot that every push
 * replaces.
 */
package com.rallatia

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Base64
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import java.security.KeyStore
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

/**
 * Push state of the device and chat notifications, shared by ChurchPushModule, the messaging
 * service and ChurchReplyReceiver, which may run without a React context.
 */
object ChurchPushCore {
    /**
     * HTTP status plus body text; error bodies are included.
     */
    class Response(val status: Int, val body: String)

    private const val channel = "church_chat"
    private const val tag = "church_chat"
    /**
     * Volatile because the flags are written from the React side and read on the thread that
     * delivers pushes.
     */
    @Volatile private var foreground = false
    @Volatile private var chatVisible = false

    private fun preferences(context: Context) = context.getSharedPreferences("church_push", Context.MODE_PRIVATE)
    private fun manager(context: Context) = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** The session that ChurchDeviceModule.saveSession stored; null when absent or unreadable. */
    fun session(context: Context): JSONObject? = try {
        // The session and its IV live in a different preferences file from the push state, so
        // disableLocal leaves them alone.
        val preferences = context.getSharedPreferences("church_secure_session", Context.MODE_PRIVATE)
        preferences.getString("value", null)?.let { encoded ->
            val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // AES-GCM with a 128-bit tag and a key held in the Android keystore. A missing key, a
            // bad IV or altered ciphertext throws, which yields null.
            cipher.init(Cipher.DECRYPT_MODE, store.getKey("church_session_v1", null) as SecretKey,
                GCMParameterSpec(128, Base64.decode(preferences.getString("iv", ""), Base64.NO_WRAP)))
            // The plaintext must be a UTF-8 JSON object.
            JSONObject(cipher.doFinal(Base64.decode(encoded, Base64.NO_WRAP)).toString(Charsets.UTF_8))
        }
    } catch (_: Exception) {
        null
    }

    fun enabled(context: Context) = preferences(context).getBoolean("enabled", false)

    /** Registered with the server under the current session, not an earlier one. */
    fun registered(context: Context): Boolean {
        val session = session(context) ?: return false
        // When the stored session changes to one with a different scope, this stays false until
        // begin runs again.
        return preferences(context).getString("scope", null) == ChurchPushModule.scope(session)
    }

    /** The build carries a Firebase project. */
    fun configured(context: Context) = listOf(R.string.gcm_defaultSenderId, R.string.google_api_key,
        R.string.google_app_id, R.string.project_id).all { context.getString(it).isNotBlank() }

    /** Turns push off on this device and removes the chat notifications shown. */
    fun disableLocal(context: Context) {
        // commit rather than apply, so the cleared state is on disk before the method returns.
        preferences(context).edit().clear().commit()
        val manager = manager(context)
        // Only notifications posted under this object's tag are cancelled.
        manager.activeNotifications.filter { it.tag == tag }.forEach { manager.cancel(tag, it.id) }
    }

    fun setForeground(value: Boolean) { foreground = value }
    fun setChatVisible(value: Boolean) { chatVisible = value }

    /** Registers the Firebase token with the church server for the current session. */
    fun begin(context: Context, token: String) {
        // The thrown messages are user-facing text for the caller to show.
        val session = session(context) ?: throw IllegalStateException("Войдите в приложение, чтобы включить уведомления.")
        val response = try {
            // Any network failure, a refused redirect included, is reported as the one connection
            // error.
            request(session.getString("origin"), "/api/v1/chat/push", session.getString("token"), "POST",
                JSONObject().put("token", token).put("platform", "android").put("enabled", true).put("silent", false))
        } catch (_: Exception) {
            throw IllegalStateException("Не удалось связаться с сервером. Проверьте подключение к интернету.")
        }
        // A non-2xx reply, such as a rejected token, leaves enabled and scope unchanged.
        if (response.status !in 200..299) throw IllegalStateException("Сервер не принял устройство для уведомлений. Войдите заново и повторите.")
        // check throws if the commit fails, so success means both values were written together.
        check(preferences(context).edit().putBoolean("enabled", true).putString("scope", ChurchPushModule.scope(session)).commit())
    }

    /** A JSON request to the church server through ChurchDeviceModule's connection rules. */
    fun request(origin: String, path: String, token: String, method: String, body: JSONObject): Response {
        val connection = ChurchDeviceModule.connection(origin + path)
        try {
            connection.requestMethod = method
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("Content-Type", "application/json")
            // doOutput makes the connection send the JSON body with the request.
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val status = connection.responseCode
            // Redirects are neither followed nor returned; they throw IllegalArgumentException.
            require(status !in 300..399)
            // Error statuses carry their body in errorStream. A missing stream gives an empty
            // body.
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            return Response(status, stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: "")
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Long.hashCode folds the high and low 32 bits, so small ids keep their value. Room 42 uses id
     * 42, the same id notify posts under.
     */
    fun cancelRoom(context: Context, room: Long) =
        manager(context).cancel(tag, room.hashCode())

    /** Shows a chat push for the current session, unless the chat is already in front. */
    fun show(context: Context, data: Map<String, String>) {
        val session = session(context) ?: return
        // A missing, non-numeric, zero or negative room id drops the push.
        val room = data["room_id"]?.toLongOrNull()?.takeIf { it > 0 } ?: return
        val message = data["message_id"]?.toLongOrNull() ?: return
        // Pushes for another instance or another login's token are dropped. Example: a session
        // token "7|abc" matches only token_id "7".
        if (!enabled(context) || data["instance_id"] != session.optString("instanceId") ||
            data["token_id"] != session.getString("token").substringBefore('|')) return
        // Suppressed only when the app is in front and the chat screen is visible at the same
        // time.
        if (foreground && chatVisible) return
        // Carries the room, message and session identity of this push back to ChurchReplyReceiver.
        // The pending intent is keyed by room.hashCode with FLAG_UPDATE_CURRENT, so a newer push
        // for the same room replaces these extras, client id included.
        val reply = Intent(context, ChurchReplyReceiver::class.java).setAction("com.rallatia.REPLY")
            .putExtra("church_room", room)
            .putExtra("church_message", message)
            .putExtra("church_instance", data["instance_id"])
            .putExtra("church_token_id", data["token_id"])
            .putExtra("client_id", UUID.randomUUID().toString())
        // Mutable, so that Android can add the typed text to the intent.
        val send = PendingIntent.getBroadcast(context, room.hashCode(), reply,
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // The typed text arrives in the broadcast under the remote input key "reply".
        val action = NotificationCompat.Action.Builder(R.drawable.ic_notification_cross, "Ответить", send)
            .addRemoteInput(RemoteInput.Builder("reply").setLabel("Сообщение").build())
            .build()
        // Title and body come from the push data as sent. Missing values leave those fields empty.
        notify(context, room, roomNotification(context, session, room)
            .setContentTitle(data["title"])
            .setContentText(data["body"])
            .addAction(action))
    }

    /** A notification of the room that opens it in MainActivity when tapped. */
    fun roomNotification(context: Context, session: JSONObject, room: Long): NotificationCompat.Builder {
        // MainActivity is singleTask, so a running app gets the intent in onNewIntent.
        val open = Intent(context, MainActivity::class.java)
            .putExtra("church_room", room)
            .putExtra("church_instance", session.optString("instanceId"))
            .putExtra("church_token_id", session.getString("token").substringBefore('|'))
        // The content intent is immutable and keyed by room, so a tap opens that room with the
        // session identity current when the notification was built. Auto-cancel removes the
        // notification on tap.
        return NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_notification_cross)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(context, room.hashCode(), open,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
    }

    /** Shows the room's notification, replacing the one shown for it before. */
    fun notify(context: Context, room: Long, builder: NotificationCompat.Builder) {
        val manager = manager(context)
        // Channels exist only from Android 8. Creating the same id on every call does not add a
        // second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(channel, "Сообщения чата", NotificationManager.IMPORTANCE_HIGH))
        }
        // Uses the same tag and id that cancelRoom and disableLocal use, so a later notify for the
        // room replaces this one.
        manager.notify(tag, room.hashCode(), builder.build())
    }
}
