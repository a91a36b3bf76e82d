package com.rallatia

import android.content.Context
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

// PLACEHOLDER: to be written (issue 3).
object ChurchPushCore {
  class Response(val status: Int, val body: String)

  /** The session that ChurchDeviceModule.saveSession stored; null when absent or unreadable. */
  fun session(context: Context): JSONObject? = try {
    val preferences = context.getSharedPreferences("church_secure_session", Context.MODE_PRIVATE)
    preferences.getString("value", null)?.let { encoded ->
      val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
      val cipher = Cipher.getInstance("AES/GCM/NoPadding")
      cipher.init(Cipher.DECRYPT_MODE, store.getKey("church_session_v1", null) as SecretKey,
        GCMParameterSpec(128, Base64.decode(preferences.getString("iv", ""), Base64.NO_WRAP)))
      JSONObject(cipher.doFinal(Base64.decode(encoded, Base64.NO_WRAP)).toString(Charsets.UTF_8))
    }
  } catch (_: Exception) {
    null
  }
  fun enabled(context: Context): Boolean = TODO()
  fun registered(context: Context): Boolean = TODO()
  fun configured(context: Context): Boolean = TODO()
  fun disableLocal(context: Context) { }
  @Volatile private var foreground = false
  @Volatile private var chatVisible = false

  fun setForeground(value: Boolean) { foreground = value }
  fun setChatVisible(value: Boolean) { chatVisible = value }
  fun begin(context: Context, token: String): Unit = TODO()
  fun request(origin: String, path: String, token: String, method: String, body: JSONObject): Response = TODO()
  fun cancelRoom(context: Context, room: Long): Unit = TODO()
  fun show(context: Context, data: Map<String, String>): Unit = TODO()
}
