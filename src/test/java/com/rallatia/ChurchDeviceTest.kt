/*
 * Robolectric tests that drive ChurchDeviceModule through Host against a local ChurchServer. The
 * server accepts only the token "7|secret" and serves files from a temporary folder made for each
 * test. Every test gets a fresh server and a freshly started app from start, and stop closes the
 * server so the next test's server can bind the same port. Calls go through Host.call, whose
 * Outcome carries either a rejection code and message or a resolved value; fields unwraps a
 * resolved ReadableMap into a plain map for comparison. The tests cover the theme, the encrypted
 * session, drafts tied to it, relayed HTTP requests, avatars and verified update installs.
 */
package com.rallatia

import android.app.Dialog
import android.app.Notification
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.provider.Settings
import android.view.Window
import androidx.core.view.WindowCompat
import com.facebook.react.bridge.ReadableMap
import com.rallatia.host.ChurchServer
import com.rallatia.host.Host
import com.rallatia.host.Outcome
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import java.util.Base64
import javax.imageio.ImageIO
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChurchDeviceTest {
  @get:Rule val folder = TemporaryFolder()
  private lateinit var server: ChurchServer
  private lateinit var device: ChurchDeviceModule
  private val origin = "https://church-app.example"
  private val session = """{"origin":"$origin","instanceId":"i1","token":"7|secret"}"""
  /**
   * A getter, so the preferences are read afresh on every use and assertions see what the module
   * last wrote or wiped.
   */
  private val secure get() = Host.app.getSharedPreferences("church_secure_session", 0)

  @Before fun start() {
    // Only "7|secret" is accepted here, which is why "8|other" gets a 401 in
    // requestErrorsRedirectsAndMethods.
    server = ChurchServer(folder.root, setOf("7|secret")).start()
    Host.start()
    device = Host.module(ChurchDeviceModule::class.java)
  }

  @After fun stop() {
    server.close()
  }

  private fun fields(outcome: Outcome) = (outcome.value as ReadableMap).toHashMap()

  /**
   * Both bars must have the dark theme's colour, and neither may use the light appearance (dark
   * icons on a light bar).
   */
  private fun assertDark(window: Window) {
    assertEquals(Color.parseColor("#0e1621"), window.statusBarColor)
    assertEquals(Color.parseColor("#0e1621"), window.navigationBarColor)
    val bars = WindowCompat.getInsetsController(window, window.decorView)
    assertFalse(bars.isAppearanceLightStatusBars || bars.isAppearanceLightNavigationBars)
  }

  /**
   * Without a saved theme the themeId constant is the default "pressa".
   */
  @Test fun constants() {
    assertEquals(mapOf("versionCode" to 11, "versionName" to "0.2.7", "themeId" to "pressa"), device.getConstants())
  }

  /**
   * Saving "pressa2" must recolour the running activity at once, and also every window reported
   * later through onExtraWindowCreate, here a dialog.
   */
  @Test fun savedThemeColoursActivityAndLaterWindows() {
    assertNull(Host.call { device.saveTheme("pressa2", it) }.code)
    assertEquals("pressa2", device.getConstants()!!["themeId"])
    assertDark(Host.activity!!.get().window)

    val dialog = Dialog(Host.activity!!.get()).apply { show() }
    val window = dialog.window!!
    Host.context.onExtraWindowCreate(window)
    assertDark(window)
    // Switching the navigation bar to light and then letting a redraw run for a second checks that
    // the dark look is put back, not just set once.
    WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightNavigationBars = true
    window.decorView.invalidate()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    assertDark(window)
  }

  @Test fun unknownThemeIsRejected() {
    // An unknown id is rejected with THEME, and the stored theme stays at the default.
    assertEquals("THEME", Host.call { device.saveTheme("night", it) }.code)
    assertEquals("pressa", device.getConstants()!!["themeId"])
  }

  @Test fun sessionIsStoredEncrypted() {
    Host.call { device.saveSession(session, it) }
    assertEquals(session, Host.call(device::loadSession).value)
    // No stored preference value may contain the token's text.
    assertFalse(secure.all.values.any { "secret" in it.toString() })
  }

  @Test fun tamperedSessionIsWiped() {
    Host.call { device.saveSession(session, it) }
    val stored = secure.getString("value", null)!!
    // Changing only the first character of the stored value (A becomes B, anything else becomes A)
    // keeps its length but spoils its content. Loading must then return null and empty the whole
    // preferences file.
    secure.edit().putString("value", (if (stored[0] == 'A') "B" else "A") + stored.drop(1)).commit()
    assertNull(Host.call(device::loadSession).value)
    assertTrue(secure.all.isEmpty())
  }

  /**
   * Leaves every kind of per-login state behind before logging out: push enabled, a failed reply
   * from the 503 server, and a room stored by tapping the failure notification.
   */
  @Test fun clearSessionDropsItsPushRoomAndReplies() {
    Host.allowNotifications()
    ChurchPushCore.setChatVisible(false)
    saveSession()
    Host.call(push::enable)
    server.unavailable = true
    Host.push(chat(5))
    Host.reply("Аминь")
    Host.waitFor { Host.newest()?.extras?.getCharSequence(Notification.EXTRA_TITLE) == "Ответ не отправлен" }
    Host.tap()
    assertNull(Host.call(device::clearSession).code)
    assertNull(Host.call(device::loadSession).value)

    // Launched again and logged in again: nothing of the cleared login comes back.
    Host.start()
    saveSession()
    // The token and instance are the same as before, yet push is off, no failed replies are listed
    // and no room waits, so clearSession must remove all three.
    assertEquals(false, fields(Host.call(push::status))["enabled"])
    assertEquals("resolve []", Host.call(push::failedReplies).toString())
    assertEquals("resolve null", Host.call(push::consumeRoom).toString())
  }

  /**
   * Drafts are saved and read under the token of the stored session.
   */
  @Test fun draftsFollowTheSessionToken() {
    saveSession()
    assertNull(Host.call { device.saveDrafts("7|secret", "[\"draft\"]", it) }.code)
    assertEquals("[\"draft\"]", Host.call { device.loadDrafts("7|secret", it) }.value)
  }

  @Test fun draftsOfAnotherTokenOrSessionAreRefused() {
    saveSession()
    Host.call { device.saveDrafts("7|secret", "[\"draft\"]", it) }
    // A token other than the stored session's is refused on save and reads as null.
    assertEquals("DRAFT_STORAGE", Host.call { device.saveDrafts("8|other", "[]", it) }.code)
    assertNull(Host.call { device.loadDrafts("8|other", it) }.value)
    // Storing the session again, even with the same token and instance, drops the drafts saved
    // under the earlier one.
    saveSession()
    assertNull(Host.call { device.loadDrafts("7|secret", it) }.value)
  }

  @Test fun requestReachesTheServer() {
    val messages = "$origin/api/v1/chat/rooms/5/messages"
    // The POST is relayed to the server, which answers 201 with the stored message; the resolved
    // body is that message's JSON as text.
    val post = Host.call { device.request("POST", messages, """{"body":"Hi","client_id":"c1"}""", "7|secret", it) }
    assertEquals(201, fields(post)["status"])
    assertEquals(server.messages(5).single().toString(), fields(post)["body"])
    val get = fields(Host.call { device.request("GET", messages, null, "7|secret", it) })
    assertEquals(200, get["status"])
    assertEquals("Hi", JSONArray(get["body"] as String).getJSONObject(0).getString("body"))
  }

  @Test fun requestErrorsRedirectsAndMethods() {
    // A 401 is not a rejection: the status and the server's body resolve as a map.
    val denied = fields(Host.call { device.request("GET", "$origin/api/v1/chat/rooms/5/messages", null, "8|other", it) })
    assertEquals(mapOf("status" to 401, "body" to """{"error":"unauthorized"}"""), denied)
    // /docs is a folder, so the server answers 301 with a Location of /docs/. The module must
    // reject that redirect as NETWORK rather than follow it.
    File(folder.root, "docs").mkdir()
    val moved = Host.call { device.request("GET", "$origin/docs", null, "7|secret", it) }
    assertEquals("NETWORK", moved.code)
    assertTrue(moved.message!!.startsWith("Сайт перенаправляет запрос."))
    // The server answers a HEAD with 405, yet the module is expected to reject it as NETWORK
    // rather than resolve the status as it did for the 401.
    assertEquals("NETWORK", Host.call { device.request("HEAD", "$origin/docs/", null, "7|secret", it) }.code)
  }

  /**
   * Encodes an all-black RGB image of the given size in the given ImageIO format.
   */
  private fun image(width: Int, height: Int, format: String): ByteArray = ByteArrayOutputStream().also {
    ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, it)
  }.toByteArray()

  /**
   * The URL always points at this.origin, while origin is only the second argument, so passing
   * another value makes the expected origin differ from the URL's.
   */
  private fun avatar(origin: String = this.origin) =
    Host.call { device.requestAvatar("${this.origin}/api/v1/me/avatar", origin, "7|secret", it) }

  @Test fun avatarIsScaledToPng() {
    // A 2048×1024 image must come back as a 512×256 PNG: both sides are divided by 4, so the
    // longer side becomes 512 and the 2:1 shape is kept.
    File(folder.root, "avatar.jpg").writeBytes(image(2048, 1024, "jpg"))
    val uri = fields(avatar())["data_uri"] as String
    assertTrue(uri.startsWith("data:image/png;base64,"))
    val png = ImageIO.read(Base64.getDecoder().decode(uri.substringAfter(',')).inputStream())
    assertEquals(512 to 256, png.width to png.height)
  }

  @Test fun avatarMissingElsewhereOrMislabelled() {
    // Without any avatar file, the server's 404 resolves as a status with a null data_uri.
    assertEquals(mapOf("status" to 404, "data_uri" to null), fields(avatar()))
    // PNG bytes under a .jpg name are served as image/jpeg and must be refused with AVATAR. So
    // must an expected origin that the URL does not have.
    File(folder.root, "avatar.jpg").writeBytes(image(64, 64, "png"))
    assertEquals("AVATAR", avatar().code)
    assertEquals("AVATAR", avatar("https://other.example").code)
  }

  /**
   * The test APK is read from the update folder that sits beside the folder holding the trust
   * store.
   */
  private val apk = File(System.getProperty("javax.net.ssl.trustStore")).parentFile.resolveSibling("update/12.apk")
  private val address = "$origin/prilozhenie/android/12.apk"
  /**
   * Lower-case hex SHA-256 of that APK, two digits per byte.
   */
  private val sha256 = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
  private val updates get() = File(Host.app.cacheDir, "updates")

  /**
   * Serves the APK at the path that address points to.
   */
  private fun serveUpdate() = apk.copyTo(File(folder.root, "prilozhenie/android/12.apk"))

  @Test fun updateIsVerifiedKeptAndInstalled() {
    val served = serveUpdate()
    val size = apk.length().toDouble()
    // Without install permission the call rejects, but the verified download stays in the cache as
    // church-12.apk.
    assertEquals("INSTALL_PERMISSION_REQUIRED", Host.call { device.installUpdate(address, sha256, size, it) }.code)
    assertEquals(listOf("church-12.apk"), updates.list()!!.toList())
    Host.call(device::allowInstallation)
    // allowInstallation must open the unknown-sources settings page for this package.
    val settings = shadowOf(Host.app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES to "package:com.rallatia", settings.action to settings.dataString)

    Host.allowInstalls()
    // The served copy is deleted, so the second install can only succeed from the kept download.
    served.delete()
    assertNull(Host.call { device.installUpdate(address, sha256, size, it) }.code)
    // Installation is handed to the package installer as a content URI from the app's update
    // provider, not as a file path.
    val installer = shadowOf(Host.app).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, installer.action)
    assertEquals("content" to "com.rallatia.updates", installer.data!!.scheme to installer.data!!.authority)
    assertEquals("application/vnd.android.package-archive", installer.type)
  }

  @Test fun updateWithWrongDigestOrSizeLeavesNothing() {
    serveUpdate()
    Host.allowInstalls()
    // A digest that differs from the file's, or a size one byte too large, must both fail and
    // leave nothing in the updates folder.
    assertEquals("UPDATE_FAILED", Host.call { device.installUpdate(address, "0".repeat(64), apk.length().toDouble(), it) }.code)
    assertEquals("UPDATE_FAILED", Host.call { device.installUpdate(address, sha256, apk.length() + 1.0, it) }.code)
    assertEquals(emptyList<String>(), updates.list()!!.toList())
  }
}
