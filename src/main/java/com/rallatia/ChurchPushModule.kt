/*
 * Bridges push notifications, saved reply drafts and notification-tap navigation between Android
 * and the React Native JavaScript side. Enabling and disabling go through ChurchPushCore, and
 * network work runs on one background thread, so those jobs run one after another. A tapped
 * notification's room is copied from the intent into a private SharedPreferences file, tagged with
 * a hash of the current session and guarded by pendingLock. JavaScript receives it either as a
 * ChurchNotificationOpen event or by calling consumeRoom, then confirms it with ackRoom, which
 * deletes the record. Host lifecycle callbacks pass foreground and chat-visibility flags to
 * ChurchPushCore.
 */
package com.rallatia

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import java.security.MessageDigest
import java.util.concurrent.Executors
import org.json.JSONObject

class ChurchPushModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context),
    ActivityEventListener, LifecycleEventListener {
    /**
     * Single-thread executor: queued tasks run one at a time in the order they were submitted, so
     * a queued enable and disable never overlap.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Registering here means onNewIntent and the host lifecycle callbacks reach this module from
     * construction on; invalidate removes both listeners.
     */
    init {
        context.addActivityEventListener(this)
        context.addLifecycleEventListener(this)
    }

    /**
     * JavaScript finds this module under this name.
     */
    override fun getName() = "ChurchPush"

    /**
     * Listeners are removed before shutdown, so no new callbacks arrive; shutdown still runs tasks
     * that are already queued but accepts no new ones.
     */
    override fun invalidate() {
        context.removeActivityEventListener(this)
        context.removeLifecycleEventListener(this)
        executor.shutdown()
        super.invalidate()
    }

    override fun onHostResume() = ChurchPushCore.setForeground(true)
    override fun onHostPause() = ChurchPushCore.setForeground(false)
    /**
     * Both flags are reset on destroy, so ChurchPushCore does not go on treating the app as in
     * front or the chat as open.
     */
    override fun onHostDestroy() {
        ChurchPushCore.setForeground(false)
        ChurchPushCore.setChatVisible(false)
    }
    @ReactMethod fun setChatVisible(visible: Boolean) = ChurchPushCore.setChatVisible(visible)

    /**
     * Builds a fresh snapshot on each call. "permission" is the system-wide notification switch,
     * which is separate from ChurchPushCore's own enabled flag.
     */
    private fun statusMap() = Arguments.createMap().apply {
        putBoolean("configured", ChurchPushCore.configured(context))
        putBoolean("permission", NotificationManagerCompat.from(context).areNotificationsEnabled())
        putBoolean("enabled", ChurchPushCore.enabled(context))
        putBoolean("registered", ChurchPushCore.registered(context))
    }

    @ReactMethod fun status(promise: Promise) = promise.resolve(statusMap())

    /**
     * Runs three checks in order and rejects at the first that fails: build configuration, the
     * POST_NOTIFICATIONS runtime permission (checked only on Android 13 and later), then the
     * system notification switch.
     */
    @ReactMethod fun enable(promise: Promise) {
        if (!ChurchPushCore.configured(context)) {
            promise.reject("PUSH_CONFIG", "В этой сборке ещё не настроен проект Firebase.")
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            promise.reject("PUSH_PERMISSION", "Разрешите уведомления в настройках Android.")
            return
        }
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            promise.reject("PUSH_PERMISSION", "Уведомления отключены в настройках Android.")
            return
        }
        val messaging = FirebaseMessaging.getInstance().apply { isAutoInitEnabled = true }
        // The token callback only starts registration. ChurchPushCore.begin runs on the executor,
        // and any failure calls disableLocal, so status never reports a half-finished enable.
        messaging.token.addOnCompleteListener { task: Task<String> ->
            if (!task.isSuccessful) {
                ChurchPushCore.disableLocal(context)
                promise.reject("PUSH_TOKEN", "Не удалось связаться с Firebase. Проверьте интернет и сервисы Google Play на устройстве.")
                return@addOnCompleteListener
            }
            executor.execute {
                try {
                    ChurchPushCore.begin(context, task.result)
                    promise.resolve(statusMap())
                } catch (exception: Exception) {
                    ChurchPushCore.disableLocal(context)
                    promise.reject("PUSH_REGISTRATION", exception.message ?: "Не удалось подключить уведомления.")
                }
            }
        }
    }

    /**
     * The session is read before disableLocal, so the server request uses the origin and token
     * from before the local disable. Local state is turned off at once, even if the server call
     * fails later.
     */
    @ReactMethod fun disable(promise: Promise) {
        val session = ChurchPushCore.session(context)
        ChurchPushCore.disableLocal(context)
        executor.execute {
            try {
                if (session != null) {
                    val origin = session.getString("origin")
                    val credential = session.getString("token")
                    val response = ChurchPushCore.request(
                        origin,
                        "/api/v1/chat/push",
                        credential,
                        "PATCH",
                        JSONObject().put("enabled", false).put("silent", false)
                    )
                    // 2xx, 401 and 404 all count as done. For example, 404 resolves and 500
                    // rejects. A rejection means only that the server was not updated, because the
                    // device side is already off.
                    if (response.status !in 200..299 && response.status != 401 && response.status != 404) {
                        throw IllegalArgumentException("Уведомления отключены на устройстве; не удалось обновить настройки сервера.")
                    }
                }
                promise.resolve(statusMap())
            } catch (exception: Exception) {
                promise.reject("PUSH_DISABLE", exception.message ?: "Уведомления отключены на устройстве; сервер временно недоступен.")
            }
        }
    }

    /**
     * Runs on the calling thread, not the executor. If a step throws, the steps before it stay
     * done and the promise is rejected.
     */
    @ReactMethod fun clear(promise: Promise) {
        try {
            ChurchReplyDrafts.clear(context)
            clearPending(context)
            ChurchPushCore.disableLocal(context)
            promise.resolve(null)
        } catch (exception: Exception) {
            promise.reject("REPLY_DRAFTS", "Не удалось удалить сохранённые ответы.")
        }
    }

    /**
     * Long ids become Double because bridge maps have no long type, so ids above 2^53 lose
     * precision. One malformed draft, such as one with a missing key, rejects the whole list.
     */
    @ReactMethod fun failedReplies(promise: Promise) {
        executor.execute {
            try {
                val drafts = ChurchReplyDrafts.failed(context)
                val result = Arguments.createArray()
                for (index in 0 until drafts.length()) {
                    val draft = drafts.getJSONObject(index)
                    result.pushMap(Arguments.createMap().apply {
                        putDouble("room_id", draft.getLong("room_id").toDouble())
                        putDouble("reply_to_id", draft.getLong("reply_to_id").toDouble())
                        putString("body", draft.getString("body"))
                        putString("client_id", draft.getString("client_id"))
                        putBoolean("uncertain", draft.getBoolean("uncertain"))
                    })
                }
                promise.resolve(result)
            } catch (exception: Exception) {
                promise.reject("REPLY_DRAFTS", "Не удалось открыть сохранённые ответы.")
            }
        }
    }

    @ReactMethod fun discardFailedReply(clientId: String, promise: Promise) {
        executor.execute {
            try {
                // Accepts exactly 36 characters of hex digits or hyphens, which is the UUID
                // layout; anything else throws and rejects. With no session, nothing is removed
                // but the promise still resolves.
                require(Regex("[a-fA-F0-9-]{36}").matches(clientId))
                ChurchPushCore.session(context)?.let { ChurchReplyDrafts.remove(context, it, clientId) }
                promise.resolve(null)
            } catch (exception: Exception) {
                promise.reject("REPLY_DRAFTS", "Не удалось удалить сохранённый ответ.")
            }
        }
    }

    /**
     * The event fires only when a React instance is active; otherwise the room stays stored for
     * consumeRoom. pendingRoom can also report a room saved earlier, even if this intent carried
     * none.
     */
    override fun onNewIntent(intent: Intent) {
        captureIntent(context, intent)
        pendingRoom(context)?.let {
            if (context.hasActiveReactInstance()) {
                context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit("ChurchNotificationOpen", it)
            }
        }
    }

    /**
     * Captures the activity's launch intent again, then returns the stored room or null. The
     * stored room is not cleared here; ackRoom does that.
     */
    @ReactMethod fun consumeRoom(promise: Promise) {
        try {
            captureIntent(context, context.currentActivity?.intent)
            promise.resolve(pendingRoom(context))
        } catch (_: Exception) {
            promise.reject("PUSH_NAVIGATION", "Не удалось открыть диалог из уведомления. Повторите попытку.")
        }
    }

    /**
     * Clears only when instanceId and token match the current session and the stored scope and
     * room match; for example, roomId 42.0 is compared as 42L. Any mismatch resolves without
     * changing anything.
     */
    @ReactMethod fun ackRoom(roomId: Double, instanceId: String, token: String, promise: Promise) {
        try {
            synchronized(pendingLock) {
                ChurchPushCore.session(context)?.let { session ->
                    if (session.optString("instanceId") == instanceId && session.optString("token") == token) {
                        val preferences = context.getSharedPreferences(pendingPreferences, Context.MODE_PRIVATE)
                        if (preferences.getString("scope", null) == scope(session) && preferences.getLong("room", 0L) == roomId.toLong()) {
                            // check throws if the commit fails, which rejects the promise and
                            // leaves the intent extras in place.
                            check(preferences.edit().clear().commit())
                            // Removing the matching extras stops a later consumeRoom from
                            // capturing the same room again from this intent. The intent stores
                            // only the token part before '|'.
                            context.currentActivity?.intent?.let { intent ->
                                if (intent.getLongExtra("church_room", 0L) == roomId.toLong() &&
                                    intent.getStringExtra("church_instance") == instanceId &&
                                    intent.getStringExtra("church_token_id") == token.substringBefore('|')
                                ) {
                                    intent.removeExtra("church_room"); intent.removeExtra("church_instance"); intent.removeExtra("church_token_id")
                                }
                            }
                        }
                    }
                }
            }
            promise.resolve(null)
        } catch (_: Exception) {
            promise.reject("PUSH_NAVIGATION", "Не удалось подтвердить открытие диалога.")
        }
    }

    /**
     * No-op stubs: addListener and removeListeners are the hooks that React Native's
     * NativeEventEmitter calls on native modules.
     */
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) = Unit
    @ReactMethod fun addListener(eventName: String) = Unit
    @ReactMethod fun removeListeners(count: Int) = Unit

    companion object {
        /**
         * Every read and write of this preferences file, whether from the module or from companion
         * callers, holds pendingLock.
         */
        private const val pendingPreferences = "church_pending_notification"
        private val pendingLock = Any()

        // Hex SHA-256 of the session's origin, instance and token; ties a pending room to that session.
        fun scope(session: JSONObject): String = MessageDigest.getInstance("SHA-256")
            .digest((session.getString("origin") + "\n" + session.getString("instanceId") + "\n" + session.getString("token")).toByteArray())
            .joinToString("") { "%02x".format(it.toInt() and 255) }

        /**
         * Saves a room only when the intent's instance and token prefix match the current session
         * and the room is above 0. Every exception is swallowed, so a bad intent just leaves
         * nothing stored.
         */
        fun captureIntent(context: Context, intent: Intent?) {
            synchronized(pendingLock) {
                try {
                    val session = ChurchPushCore.session(context) ?: return
                    if (intent == null || intent.getStringExtra("church_instance") != session.optString("instanceId") ||
                        intent.getStringExtra("church_token_id") != session.getString("token").substringBefore('|')) return
                    val room = intent.getLongExtra("church_room", 0L)
                    if (room > 0L) check(
                        context.getSharedPreferences(pendingPreferences, Context.MODE_PRIVATE).edit()
                            .putString("scope", scope(session))
                            .putString("instance", session.getString("instanceId"))
                            .putLong("room", room).commit()
                    )
                } catch (_: Exception) {
                }
            }
        }

        /**
         * If there is no session or the stored scope does not match, the record is wiped and null
         * returned, so a room captured under an earlier session is never handed over.
         */
        private fun pendingRoom(context: Context): WritableMap? = synchronized(pendingLock) {
            val preferences = context.getSharedPreferences(pendingPreferences, Context.MODE_PRIVATE)
            val session = ChurchPushCore.session(context)
            if (session == null || preferences.getString("scope", null) != scope(session)) {
                preferences.edit().clear().commit()
                return null
            }
            val room = preferences.getLong("room", 0L)
            if (room <= 0L) return null
            return Arguments.createMap().apply { putDouble("room_id", room.toDouble()); putString("instance_id", session.getString("instanceId")) }
        }

        /**
         * Uses the same lock as the other writers, so clearing cannot interleave with a capture or
         * an acknowledgement.
         */
        fun clearPending(context: Context) = synchronized(pendingLock) {
            context.getSharedPreferences(pendingPreferences, Context.MODE_PRIVATE).edit().clear().commit()
        }
    }

    /**
     * Delegates to the default onUserLeaveHint from ActivityEventListener.
     */
    override fun onUserLeaveHint(activity: Activity) = super<ActivityEventListener>.onUserLeaveHint(activity)
}
