/*
 * Shared helpers for the Robolectric tests of this package, and tests of ChurchPushModule.
 * startApp brings up a ChurchServer that knows two tokens, starts the app, allows notifications
 * and marks no chat as visible so pushes are shown. It then stores the "7|secret" login of
 * instance i1 and, by default, enables push; the order matters, since enabling needs a stored
 * login. chat builds the data of a server push for a room, with the message id set to the room
 * times ten so that replies can be checked against it. Tests read results from Host.call as
 * "resolve …" or "reject CODE message" strings and check the registrations the server received.
 */
package com.rallatia

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import com.google.firebase.messaging.FirebaseMessaging
import com.rallatia.host.ChurchServer
import com.rallatia.host.Host
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A getter, so after Host.start the module of the newly started app is used.
 */
internal val push get() = Host.module(ChurchPushModule::class.java)

/**
 * The defaults match the token the server knows and the instance that chat uses, so pushes belong
 * to this login by default.
 */
internal fun saveSession(token: String = "7|secret", instance: String = "i1") = Host.call {
    Host.module(ChurchDeviceModule::class.java).saveSession(JSONObject().put("origin", "https://church-app.example")
        .put("token", token).put("instanceId", instance).toString(), it)
}

/** A chat push for room [room] (message room * 10) as the server sends it to a login. */
internal fun chat(room: Long, tokenId: String = "7", instance: String = "i1") = mapOf("room_id" to "$room",
    "message_id" to "${room * 10}", "title" to "Анна", "body" to "Мир вам", "instance_id" to instance, "token_id" to tokenId)

/**
 * Every notification currently posted, read from Robolectric's shadow of NotificationManager.
 */
internal fun shown(): List<Notification> =
    shadowOf(Host.app.getSystemService(NotificationManager::class.java)).allNotifications

/** The church server, and the app in front with notifications allowed and a login stored. */
internal fun startApp(folder: File, enable: Boolean = true): ChurchServer {
    // "8|other" lets tests switch to a second valid login; any other token, such as "7|gone", gets
    // a 401.
    val server = ChurchServer(folder, setOf("7|secret", "8|other")).start()
    Host.start()
    Host.allowNotifications()
    ChurchPushCore.setChatVisible(false)
    saveSession()
    if (enable) assertNull(Host.call(push::enable).code)
    return server
}

@RunWith(RobolectricTestRunner::class)
class ChurchPushTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var server: ChurchServer
    /**
     * Status after enabling has all four flags true; off differs only in enabled and registered.
     */
    private val on = """resolve {"configured":true,"permission":true,"enabled":true,"registered":true}"""
    private val off = """resolve {"configured":true,"permission":true,"enabled":false,"registered":false}"""

    @Before fun start() { server = startApp(folder.root, enable = false) }
    @After fun stop() = server.close()

    @Test fun enableRegistersTheDeviceAndDisableTurnsItOff() {
        assertEquals(on, Host.call(push::enable).toString())
        // Enabling sends exactly one POST carrying the Firebase token, platform "android", enabled
        // true and silent false.
        val (method, body) = server.pushRequests.single()
        assertEquals("POST", method)
        assertEquals(JSONObject().put("token", FirebaseMessaging.getInstance().token.result).put("platform", "android")
            .put("enabled", true).put("silent", false).toString(), body.toString())
        assertEquals(on, Host.call(push::status).toString())

        assertEquals(off, Host.call(push::disable).toString())
        // Disabling is sent as a PATCH.
        assertEquals("PATCH", server.pushRequests.last().first)
        // A login the server no longer knows (401) counts as done.
        Host.call(push::enable)
        saveSession("7|gone")
        assertEquals(off, Host.call(push::disable).toString())
        // A server that fails is reported, but push is off on the device all the same.
        saveSession()
        Host.call(push::enable)
        server.unavailable = true
        assertEquals("PUSH_DISABLE", Host.call(push::disable).code)
        assertEquals(off, Host.call(push::status).toString())
    }

    @Test fun enableRejectsAndRollsBack() {
        shadowOf(Host.app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Denied notification permission rejects with PUSH_PERMISSION.
        assertEquals("PUSH_PERMISSION", Host.call(push::enable).code)
        Host.allowNotifications()
        Host.call(push::enable)
        // After enabling under a good login, switching to an unknown token makes a new enable fail
        // with PUSH_REGISTRATION. Status then shows push fully off rather than still enabled.
        saveSession("7|gone")
        assertEquals("reject PUSH_REGISTRATION Сервер не принял устройство для уведомлений. Войдите заново и повторите.",
            Host.call(push::enable).toString())
        assertEquals(off, Host.call(push::status).toString())
        // With no login stored, the same code comes with a message asking the user to log in.
        Host.call { Host.module(ChurchDeviceModule::class.java).clearSession(it) }
        assertEquals("reject PUSH_REGISTRATION Войдите в приложение, чтобы включить уведомления.",
            Host.call(push::enable).toString())
    }

    @Test fun pushShowsNotificationThatOpensTheRoom() {
        Host.call(push::enable)
        Host.push(chat(5))
        val notification = checkNotNull(Host.newest())
        assertEquals(R.drawable.ic_notification_cross, notification.smallIcon.resId)
        assertEquals("Анна", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Мир вам", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        // Tapping emits ChurchNotificationOpen with the room and instance. It also leaves the same
        // room for consumeRoom until ackRoom acknowledges it.
        Host.tap()
        val room = """{"room_id":5,"instance_id":"i1"}"""
        assertEquals("ChurchNotificationOpen" to room, Host.context.emitted.last().let { it.first to it.second.toString() })
        assertEquals("resolve $room", Host.call(push::consumeRoom).toString())
        Host.call { push.ackRoom(5.0, "i1", "7|secret", it) }
        assertEquals("resolve null", Host.call(push::consumeRoom).toString())
    }

    @Test fun pushIsShownOnlyForThisLoginWhileOnAndNotOverTheOpenChat() {
        Host.call(push::enable)
        // Pushes for token 8 or instance i2 are not this login's, and room 5 is marked visible, so
        // none of the first three is shown.
        Host.push(chat(5, tokenId = "8"))
        Host.push(chat(5, instance = "i2"))
        push.setChatVisible(true)
        Host.push(chat(5))
        assertEquals(0, shown().size)
        // In the background the chat is not seen, so the push is shown.
        Host.activity!!.pause()
        Host.push(chat(5))
        Host.push(chat(6))
        Host.push(chat(5))
        // Three pushes to two rooms give one notification per room.
        assertEquals(2, shown().size)

        ChurchPushCore.cancelRoom(Host.app, 5)
        // Cancelling room 5 leaves only room 6's notification, identified by the church_room extra
        // of its content intent.
        assertEquals(listOf(6L), shown().map { shadowOf(it.contentIntent).savedIntent.getLongExtra("church_room", 0) })
        Host.call(push::disable)
        // Disabling removes the notifications already shown, and later pushes stay hidden.
        assertEquals(0, shown().size)
        Host.push(chat(7))
        assertEquals(0, shown().size)
    }
}
