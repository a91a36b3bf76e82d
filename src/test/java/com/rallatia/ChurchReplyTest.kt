/*
 * Tests replying from a chat notification. startApp leaves push enabled, and Host.reply answers
 * the newest notification. The outcome is read either from the server's stored messages or from
 * failedReplies. failed lists each stored failed reply as its JSON object text with client ids
 * replaced by "id". That lets it be compared with draft, which writes the expected object for a
 * reply to message room × 10, the message that chat pushes.
 */
package com.rallatia

import android.app.Notification
import com.rallatia.host.ChurchServer
import com.rallatia.host.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChurchReplyTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var server: ChurchServer

    @Before fun start() { server = startApp(folder.root) }
    @After fun stop() = server.close()

    /**
     * 5001 characters, one more than the server accepts in a message body.
     */
    private val long = "я".repeat(5001)
    /**
     * Eight hex digits followed by 27 hex digits or hyphens: the 36-character shape of the client
     * ids to mask.
     */
    private val ids = Regex("[0-9a-f]{8}-[0-9a-f-]{27}")

    private fun listed() = Host.call(push::failedReplies).also { assertNull(it.code) }.toString()

    /** The failed replies listed, one string each, client ids masked. */
    private fun failed() = Regex("\\{[^}]*\\}").findAll(listed().replace(ids, "id"))
        .map { it.value }.toList()

    private fun draft(room: Long, body: String, uncertain: Boolean) =
        """{"room_id":$room,"reply_to_id":${room * 10},"body":"$body","client_id":"id","uncertain":$uncertain}"""

    /** Replies in room [room] to its push and waits for the notification that it was not sent. */
    private fun replyFails(room: Long, text: String) {
        Host.push(chat(room))
        Host.reply(text)
        Host.waitFor { Host.newest()?.extras?.getCharSequence(Notification.EXTRA_TITLE) == "Ответ не отправлен" }
    }

    @Test fun replyFromNotificationIsPosted() {
        Host.push(chat(5))
        Host.reply(" Аминь ")
        // Waits until the server has stored the message and the notification is gone. The body
        // arrives trimmed and replies to message 50.
        Host.waitFor { server.messages(5).isNotEmpty() && shown().isEmpty() }
        val message = server.messages(5).single()
        assertEquals("Аминь" to 50L, message.getString("body") to message.getLong("reply_to_id"))
        assertEquals(listOf<String>(), failed())
    }

    @Test fun failedRepliesAreKeptForTheirLogin() {
        server.unavailable = true
        replyFails(5, "Аминь")
        // Too long: kept as certain, never sent (an unavailable server would make it uncertain).
        replyFails(6, long)
        // A login the server does not know (401): certain, and listed under that login only.
        saveSession("7|gone")
        server.unavailable = false
        replyFails(7, "Слава Богу")
        // Under the unknown login only its own failed reply, room 7, is listed, marked certain.
        assertEquals(listOf(draft(7, "Слава Богу", false)), failed())

        // The error notification opens its room.
        Host.tap()
        assertEquals("""resolve {"room_id":7,"instance_id":"i1"}""", Host.call(push::consumeRoom).toString())

        saveSession()
        // Back under "7|secret", the reply sent to the unavailable server is uncertain and the
        // too-long one is certain, in the order they failed.
        assertEquals(listOf(draft(5, "Аминь", true), draft(6, long, false)), failed())
        // Discards the first listed reply, which is room 5's.
        Host.call { push.discardFailedReply(ids.find(listed())!!.value, it) }
        assertEquals(listOf(draft(6, long, false)), failed())
        // None of the failed replies reached the server.
        assertEquals(listOf<Any>(), server.messages(5) + server.messages(6))
    }

    // ChurchDevice.clearSession dropping them is in ChurchDeviceTest.
    @Test fun clearDropsFailedReplies() {
        server.unavailable = true
        replyFails(5, "Аминь")
        Host.call(push::clear)
        assertEquals(listOf<String>(), failed())
    }

    @Test fun sessionChangeStopsReplyInFlight() {
        Host.push(chat(5))
        // The receiver's job waits on the drafts' lock while the login changes.
        synchronized(ChurchReplyDrafts) {
            Host.reply("Аминь")
            // The new login differs in both token and instance, so the blocked reply no longer
            // belongs to the current login.
            saveSession("8|other", "i2")
        }
        // Replies run one at a time, so once a later one is posted the first has ended.
        Host.push(chat(9, "8", "i2"))
        Host.reply("Слава Богу")
        Host.waitFor { server.messages(9).isNotEmpty() }
        assertEquals(listOf<Any>(), server.messages(5))
    }
}
