/*
 * A React Native bridge module that gives JavaScript five device services: a persisted light or
 * dark theme applied to the system bars, AES-GCM encrypted storage of a session and its drafts,
 * bounded HTTPS JSON requests, avatar downloads returned as PNG data URIs, and verified APK update
 * installs. Theme state lives in one preferences file, while ciphertext and IVs live in another,
 * all encrypted under a single Android Keystore key. Extra windows are tracked through the window
 * event listener registered in initialize and removed in invalidate, so theme changes and per-draw
 * checks reach them too. Network and update work runs on a shared three-thread executor, and every
 * promise is settled with a status map, null or a coded rejection. Drafts are bound to the
 * session: saving a session drops them, and reading or writing them requires the caller's token to
 * match the stored session's token.
 */
package com.rallatia

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.view.ViewTreeObserver
import android.view.Window

import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.interfaces.ExtraWindowEventListener

import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.ref.WeakReference
import java.net.URL
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Collections
import java.util.Locale
import java.util.WeakHashMap
import java.util.concurrent.Executors

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.net.ssl.HttpsURLConnection

import org.json.JSONObject

/**
 * Lives for the React context's lifetime, holding the preferences, the keystore alias and the
 * registries of extra windows and their observers.
 */
class ChurchDeviceModule(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context), ExtraWindowEventListener {
    /**
     * Runs the bodies of request, requestAvatar and installUpdate off the bridge thread;
     * invalidate shuts it down, so queued tasks still finish but no new ones are accepted.
     */
    private val executor = Executors.newFixedThreadPool(3)
    /**
     * Holds Base64 ciphertext and IV pairs under "value"/"iv" for the session and
     * "drafts"/"draft_iv" for drafts; loadSession and clearSession wipe the whole file.
     */
    private val preferences = context.getSharedPreferences("church_secure_session", Context.MODE_PRIVATE)
    /**
     * Only the "theme" key is read or written here, and storedTheme normalizes whatever it holds.
     */
    private val appearance = context.getSharedPreferences("church_appearance", Context.MODE_PRIVATE)
    /**
     * One key serves both the session and the drafts; each encryption gets its own fresh IV,
     * stored next to the ciphertext.
     */
    private val keyAlias = "church_session_v1"
    // Weak registry of extra windows, so theme changes reach them as well.
    private val extraWindows: MutableSet<Window> =
        Collections.newSetFromMap(WeakHashMap())
    /**
     * Remembers the exact pre-draw listener attached to each extra window so detachWindow can
     * remove that same instance later.
     */
    private val windowObservers: WeakHashMap<Window, ViewTreeObserver.OnPreDrawListener> =
        WeakHashMap()

    /**
     * Registration is what makes onExtraWindowCreate and onExtraWindowDestroy fire for this
     * module.
     */
    override fun initialize() {
        super.initialize()
        context.addExtraWindowEventListener(this)
    }

    /**
     * Unregisters first so no new window is added while the registries are being emptied on the UI
     * thread.
     */
    override fun invalidate() {
        context.removeExtraWindowEventListener(this)
        UiThreadUtil.runOnUiThread {
            // Detach observers from a snapshot of the current windows.
            windowObservers.keys.toList().forEach(::detachWindow)
            extraWindows.clear()
        }
        executor.shutdown()
        super.invalidate()
    }

    /**
     * Applies the stored theme at once, then attaches a pre-draw listener that repairs the bars
     * whenever something else has changed them.
     */
    override fun onExtraWindowCreate(window: Window) {
        extraWindows.add(window)
        applyWindowAppearance(window, storedTheme())

        // The listener is stored as a map value; if it captured the window strongly, the weak key
        // could never be collected.
        val reference = WeakReference(window)
        val observer = ViewTreeObserver.OnPreDrawListener {
            reference.get()?.let { visibleWindow ->
                val theme = storedTheme()
                val dark = theme == "pressa2"
                val controller = WindowCompat.getInsetsController(visibleWindow, visibleWindow.decorView)
                // Stale when the light-navigation flag disagrees with the theme: for "pressa2"
                // dark is true, so the flag must be false, and a true flag triggers a reapply;
                // only checked from API 26.
                val navigationIsStale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    controller.isAppearanceLightNavigationBars != !dark
                // applyWindowAppearance turns contrast enforcement off, so finding it on again
                // means something reset the window.
                val contrastIsStale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                    visibleWindow.isNavigationBarContrastEnforced

                // Reapply when the navigation bar no longer matches the stored theme.
                if (navigationIsStale || contrastIsStale) {
                    applyWindowAppearance(visibleWindow, theme)
                }
            }
            // Returning true lets the frame draw; the listener never cancels a draw.
            true
        }
        windowObservers[window] = observer
        window.decorView.viewTreeObserver.addOnPreDrawListener(observer)
    }

    override fun onExtraWindowDestroy(window: Window) {
        extraWindows.remove(window)
        detachWindow(window)
    }

    /**
     * Drops the mapping and removes the listener only while the observer is still alive, because
     * removing from a dead ViewTreeObserver throws.
     */
    private fun detachWindow(window: Window) {
        windowObservers.remove(window)?.let { observer ->
            val observerOwner = window.decorView.viewTreeObserver
            if (observerOwner.isAlive) {
                observerOwner.removeOnPreDrawListener(observer)
            }
        }
    }

    override fun getName() = "ChurchDevice"
    /**
     * themeId reflects the stored theme at the moment the bridge asks for constants, not later
     * changes.
     */
    override fun getConstants(): Map<String, Any> = mapOf(
        "versionCode" to 11,
        "versionName" to "0.2.7",
        "themeId" to storedTheme(),
    )

    /**
     * Any value other than "pressa2", including a missing key, maps to "pressa", so callers only
     * ever see these two ids.
     */
    private fun storedTheme(): String =
        if (appearance.getString("theme", null) == "pressa2") "pressa2" else "pressa"

    /**
     * Without a current activity nothing is changed but done still runs, so the caller's promise
     * always settles; otherwise done runs only after every window has been updated on the UI
     * thread.
     */
    private fun applyAppearance(theme: String, done: () -> Unit) {
        val activity = context.currentActivity
        if (activity == null) return done()

        activity.runOnUiThread {
            activity.setTheme(if (theme == "pressa2") R.style.AppThemeDark else R.style.AppTheme)
            applyWindowAppearance(activity.window, theme)
            // Copies the set so windows added or destroyed during the loop cannot disturb the
            // iteration.
            for (extraWindow in extraWindows.toList()) {
                applyWindowAppearance(extraWindow, theme)
            }
            done()
        }
    }

    /**
     * The light flags are the inverse of dark: for "pressa" dark is false, so both bars use the
     * light appearance with dark icons.
     */
    private fun applyWindowAppearance(window: Window, theme: String) {
        val dark = theme == "pressa2"
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.isAppearanceLightStatusBars = !dark
        controller.isAppearanceLightNavigationBars = !dark

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Disable the system contrast scrim behind the navigation bar.
            window.isNavigationBarContrastEnforced = false
        }

        window.statusBarColor = Color.parseColor(if (dark) "#0e1621" else "#dbe6dc")
        // Below API 26 the navigation bar gets one fixed color for both themes, and the pre-draw
        // check above also compares the navigation flag only from API 26.
        window.navigationBarColor = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Color.parseColor("#17212b")
        } else if (dark) {
            Color.parseColor("#0e1621")
        } else {
            Color.parseColor("#dbe6dc")
        }
    }

    /**
     * Reapplies the stored theme to the windows before resolving its id, so JavaScript and the
     * system bars agree at startup.
     */
    @ReactMethod
    fun loadTheme(promise: Promise) {
        val theme = storedTheme()
        applyAppearance(theme) { promise.resolve(theme) }
    }

    /**
     * Only the two known ids are accepted; commit is synchronous, so a failed write is rejected
     * before any window changes.
     */
    @ReactMethod
    fun saveTheme(value: String, promise: Promise) {
        if (value != "pressa" && value != "pressa2") {
            promise.reject("THEME", "Недопустимая тема.")
            return
        }
        if (!appearance.edit().putString("theme", value).commit()) {
            promise.reject("THEME", "Не удалось сохранить тему.")
            return
        }
        applyAppearance(value) { promise.resolve(null) }
    }

    /**
     * Returns the existing key under the alias or creates an AES key limited to GCM without
     * padding; encryption calls pass no IV, so the keystore generates one and cipher.iv reads it
     * back.
     */
    private fun key(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(keyAlias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        val spec = KeyGenParameterSpec.Builder(
            keyAlias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build()
        generator.init(spec)
        return generator.generateKey()
    }

    @ReactMethod
    fun saveSession(value: String, promise: Promise) {
        try {
            // Caps the session at 16,384 characters; a failed require throws, and the catch turns
            // that into a rejection.
            require(value.length <= 16_384)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, key())
            val encrypted = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
            // The IV, the ciphertext and the removal of the old drafts go into one commit, and
            // check turns a false commit into a rejection.
            check(preferences.edit()
                .putString("iv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
                .putString("value", Base64.encodeToString(encrypted, Base64.NO_WRAP))
                // Drafts are tied to the session being replaced.
                .remove("draft_iv")
                .remove("drafts")
                .commit())
            promise.resolve(null)
        } catch (_: Exception) {
            promise.reject("SECURE_STORAGE", "Не удалось безопасно сохранить вход.")
        }
    }

    /**
     * Resolves null when no session is stored; decryption uses a 128-bit GCM tag, so altered
     * ciphertext fails authentication.
     */
    @ReactMethod
    fun loadSession(promise: Promise) {
        try {
            val encoded = preferences.getString("value", null)
            if (encoded == null) { promise.resolve(null); return }
            val iv = Base64.decode(preferences.getString("iv", ""), Base64.NO_WRAP)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, iv))
            promise.resolve(cipher.doFinal(Base64.decode(encoded, Base64.NO_WRAP)).toString(Charsets.UTF_8))
        } catch (_: Exception) {
            // Any failure, such as a lost key, bad Base64 or a tag mismatch, wipes the whole file
            // including drafts, and the session reads as absent rather than as an error.
            preferences.edit().clear().commit()
            promise.resolve(null)
        }
    }

    @ReactMethod
    fun clearSession(promise: Promise) {
        try {
            // Turn off local push handling before the stored session is removed.
            ChurchPushCore.disableLocal(context)
            // If this commit fails, check throws, so the draft and pending cleanups below are
            // skipped and the promise rejects.
            check(preferences.edit().clear().commit())
            ChurchReplyDrafts.clear(context)
            ChurchPushModule.clearPending(context)
            promise.resolve(null)
        } catch (_: Exception) {
            promise.reject("SECURE_STORAGE", "Не удалось удалить сохранённый вход.")
        }
    }

    /**
     * Returns null only when the value key is absent; a decryption failure throws to the caller,
     * and unlike loadSession nothing is wiped.
     */
    private fun decryptPreference(valueName: String, ivName: String): String? {
        val encoded = preferences.getString(valueName, null) ?: return null
        val iv = Base64.decode(preferences.getString(ivName, ""), Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, iv))
        return cipher.doFinal(Base64.decode(encoded, Base64.NO_WRAP)).toString(Charsets.UTF_8)
    }

    /**
     * Drafts up to 262,144 characters are stored only when a session exists and its JSON "token"
     * equals the given token; a missing key throws and rejects.
     */
    @ReactMethod
    fun saveDrafts(token: String, value: String, promise: Promise) {
        try {
            require(value.length <= 256 * 1024)
            val session = decryptPreference("value", "iv")
                ?: throw IllegalStateException("session")
            require(JSONObject(session).getString("token") == token)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, key())
            val encrypted = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
            check(preferences.edit()
                .putString("draft_iv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
                .putString("drafts", Base64.encodeToString(encrypted, Base64.NO_WRAP))
                .commit())
            promise.resolve(null)
        } catch (_: Exception) {
            promise.reject("DRAFT_STORAGE", "Не удалось сохранить черновик.")
        }
    }

    /**
     * A missing session, a token mismatch or any decryption error resolves null, and stored drafts
     * are left untouched.
     */
    @ReactMethod
    fun loadDrafts(token: String, promise: Promise) {
        try {
            val session = decryptPreference("value", "iv")
                ?: throw IllegalStateException("session")
            require(JSONObject(session).getString("token") == token)
            promise.resolve(decryptPreference("drafts", "draft_iv"))
        } catch (_: Exception) {
            promise.resolve(null)
        }
    }

    companion object {
        fun connection(address: String): HttpsURLConnection {
            val url = URL(address)
            require(url.protocol == "https" &&
                url.userInfo == null &&
                (url.port == -1 || url.port == 443))
            // The connection is returned unopened, so callers can still set the method and
            // headers; requestAvatar overrides the JSON Accept header.
            return (url.openConnection() as HttpsURLConnection).apply {
                instanceFollowRedirects = false
                connectTimeout = 15_000
                readTimeout = 20_000
                useCaches = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "RallaTia/0.2.7 Android")
            }
        }
    }

    /**
     * HTTP error codes of 400 and above resolve with their status and body instead of rejecting;
     * only transport failures, bad input and redirects reject.
     */
    @ReactMethod
    fun request(method: String, address: String, body: String?, token: String?, promise: Promise) {
        executor.execute {
            var connection: HttpsURLConnection? = null
            try {
                require(method in listOf("GET", "POST", "PATCH", "PUT", "DELETE"))
                connection = connection(address)
                connection.requestMethod = method
                if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
                if (body != null) {
                    // Bodies are capped at 65,536 characters, counted before UTF-8 encoding.
                    require(body.length <= 64 * 1024)
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.doOutput = true
                    connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
                val status = connection.responseCode
                // The lazy message "redirect" is what the catch block checks to choose the
                // redirect-specific rejection text.
                require(status !in 300..399) { "redirect" }
                // errorStream can be null for an error status, in which case the body resolves as
                // an empty string.
                val stream = if (status >= 400) connection.errorStream else connection.inputStream
                val bytes = stream?.use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(8192)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        // Checked before writing, so at 8,388,600 bytes a further 8,192-byte read
                        // exceeds 8,388,608 and rejects.
                        require(output.size() + read <= 8 * 1024 * 1024)
                        output.write(buffer, 0, read)
                    }
                    output.toByteArray()
                } ?: ByteArray(0)
                promise.resolve(Arguments.createMap().apply {
                    putInt("status", status)
                    putString("body", bytes.toString(Charsets.UTF_8))
                })
            } catch (error: Exception) {
                promise.reject("NETWORK", if (error.message == "redirect")
                    "Сайт перенаправляет запрос. Проверьте написание домена и укажите его окончательный HTTPS-адрес."
                else
                    "Не удалось связаться с сервером по HTTPS. Проверьте написание домена и подключение к интернету.")
            } finally {
                connection?.disconnect()
            }
        }
    }

    /**
     * The origin must be a bare https origin, and the address must be the same host, compared
     * case-insensitively, with exactly the avatar path and no query or fragment.
     */
    @ReactMethod
    fun requestAvatar(address: String, origin: String, token: String, promise: Promise) {
        executor.execute {
            var connection: HttpsURLConnection? = null
            try {
                val originUrl = URL(origin)
                val api = URL(address)
                require(originUrl.protocol == "https" &&
                    originUrl.userInfo == null &&
                    (originUrl.port == -1 || originUrl.port == 443))
                require(originUrl.path.isEmpty() || originUrl.path == "/")
                require(originUrl.query == null && originUrl.ref == null)
                require(api.protocol == "https" &&
                    api.userInfo == null &&
                    (api.port == -1 || api.port == 443))
                require(api.host.equals(originUrl.host, true) &&
                    api.path == "/api/v1/me/avatar" &&
                    api.query == null &&
                    api.ref == null)
                require(token.isNotEmpty() && token.length <= 4096)

                connection = connection(address).apply {
                    setRequestProperty("Accept", "image/jpeg,image/png,image/webp")
                    setRequestProperty("Cache-Control", "no-store")
                    setRequestProperty("Authorization", "Bearer $token")
                }
                val status = connection.responseCode
                // Redirects reject here as well, because connection() disables following them.
                require(status !in 300..399)

                // Any other non-200 status resolves without image data.
                if (status != 200) {
                    promise.resolve(Arguments.createMap().apply {
                        putInt("status", status)
                        putNull("data_uri")
                    })
                    return@execute
                }

                val allowed = setOf("image/jpeg", "image/png", "image/webp")
                // Parameters and case are stripped, so "image/PNG; charset=x" becomes "image/png".
                val responseType = connection.contentType
                    ?.substringBefore(';')?.trim()?.lowercase(Locale.ROOT)
                require(responseType in allowed)

                // Reject declared lengths above 4 MiB; the stream itself is
                // bounded as well.
                require(connection.contentLengthLong <= 4 * 1024 * 1024)
                // Only reached on status 200, after the declared length check; an unknown length
                // of -1 passes that check, so this loop enforces the cap.
                val bytes = connection.inputStream.use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(8192)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        require(output.size() + read <= 4 * 1024 * 1024)
                        output.write(buffer, 0, read)
                    }
                    output.toByteArray()
                }

                // Bound the image dimensions and check its decoded type.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                // Bounds-only decoding reads the header without allocating pixels; an undecodable
                // header leaves the width at -1, which fails the range check.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                require(bounds.outWidth in 1..4096)
                require(bounds.outHeight in 1..4096)
                require(bounds.outMimeType in allowed)
                // The decoded format must match the declared Content-Type, so PNG bytes served as
                // image/jpeg are rejected.
                require(bounds.outMimeType == responseType)

                // Doubles the sample size until the longer side is at most 512: 3000 px gives
                // 1500, 750, then 375 at a size of 8, and 4096 px stops at 8 because 512 is not
                // above 512.
                var sampleSize = 1
                while (maxOf(bounds.outWidth, bounds.outHeight) / sampleSize > 512) {
                    sampleSize *= 2
                }
                val decoded = BitmapFactory.decodeByteArray(
                    bytes,
                    0,
                    bytes.size,
                    BitmapFactory.Options().apply { inSampleSize = sampleSize },
                ) ?: throw IllegalStateException("image")
                // The bitmap is recycled even when compression fails; the quality argument has no
                // effect for PNG.
                val pngBytes = ByteArrayOutputStream()
                try {
                    check(decoded.compress(Bitmap.CompressFormat.PNG, 100, pngBytes))
                } finally {
                    decoded.recycle()
                }

                // Whatever format arrived, the result is re-encoded, so the data URI is always
                // PNG.
                val dataUri = "data:image/png;base64," +
                    Base64.encodeToString(pngBytes.toByteArray(), Base64.NO_WRAP)
                promise.resolve(Arguments.createMap().apply {
                    putInt("status", 200)
                    putString("data_uri", dataUri)
                })
            } catch (_: Exception) {
                promise.reject("AVATAR", "Не удалось загрузить фото профиля.")
            } finally {
                connection?.disconnect()
            }
        }
    }

    /**
     * Streams the file in 64 KiB chunks and returns 64 lowercase hex characters, which
     * installUpdate compares case-insensitively.
     */
    private fun digest(file: File): String {
        val hash = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                hash.update(buffer, 0, read)
            }
        }
        return hash.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * The archive must have this app's package name, exactly the version taken from the URL, a
     * version above the current 11, and the same signer set as the installed app.
     */
    private fun verifyPackage(file: File, expectedVersionCode: Int) {
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            PackageManager.GET_SIGNING_CERTIFICATES else
            @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        // A null result means the file could not be parsed as a package, and it is turned into an
        // exception.
        val downloaded = context.packageManager.getPackageArchiveInfo(file.path, flags)
            ?: throw IllegalStateException("invalid APK")
        val installed = context.packageManager.getPackageInfo(context.packageName, flags)
        require(downloaded.packageName == context.packageName)
        val downloadedVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            downloaded.longVersionCode
        } else {
            @Suppress("DEPRECATION") downloaded.versionCode.toLong()
        }
        require(downloadedVersion == expectedVersionCode.toLong())
        require(downloadedVersion > 11L)

        val downloadedSigners = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            downloaded.signingInfo?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION") downloaded.signatures
        }
        val installedSigners = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            installed.signingInfo?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION") installed.signatures
        }
        // Sizes are compared before the set comparison because duplicate signers would collapse
        // inside a set.
        require(downloadedSigners?.isNotEmpty() == true &&
            installedSigners?.isNotEmpty() == true &&
            downloadedSigners.size == installedSigners.size)
        val expected = installedSigners.map { it.toCharsString() }.toSet()
        val actual = downloadedSigners.map { it.toCharsString() }.toSet()
        require(actual == expected)
    }

    /**
     * Every failure, including bad input, rejects with one code; a missing install permission
     * rejects with its own code so JavaScript can call allowInstallation.
     */
    @ReactMethod
    fun installUpdate(address: String, sha256: String, size: Double, promise: Promise) {
        executor.execute {
            var connection: HttpsURLConnection? = null
            var partial: File? = null
            try {
                // Accept only release installers from the update host.
                val url = URL(address)
                require(url.protocol == "https")
                require(url.host == "church-app.example")
                require(url.port == -1 || url.port == 443)
                require(url.userInfo == null)
                require(url.query == null)
                require(url.ref == null)
                // The release number is taken from the path: "/prilozhenie/android/12.apk" yields
                // 12, and leading zeros are refused.
                val match = Regex("/prilozhenie/android/([1-9][0-9]*)\\.apk").matchEntire(url.path)
                    ?: throw IllegalStateException("invalid URL")
                val releaseVersion = match.groupValues[1].toInt()
                require(sha256.matches(Regex("[a-fA-F0-9]{64}")))
                // size arrives as a JavaScript number, so it must be a whole count of bytes
                // between 1 and 209,715,200.
                require(size > 0 && size <= 200.0 * 1024.0 * 1024.0 && size == size.toLong().toDouble())

                val updates = File(context.cacheDir, "updates").apply { mkdirs() }
                val installer = File(updates, "church-$releaseVersion.apk")
                // Remove installers and partial downloads of other releases,
                // matching only the exact transient names.
                updates.listFiles()
                    ?.filter {
                        // Only names like church-<digits>.apk or .part are touched, so other files
                        // in the directory survive.
                        it.name.matches(Regex("church-[0-9]+\\.(apk|part)")) &&
                            it.name != installer.name &&
                            it.name != "church-$releaseVersion.part"
                    }
                    ?.forEach { it.delete() }

                // Reuse a cached installer only when its size and digest match.
                val cachedInstaller = installer.isFile && installer.length() == size.toLong() &&
                    digest(installer).equals(sha256, ignoreCase = true)

                // The partial file is recorded so the finally block deletes it on every exit;
                // after a successful rename that deletion finds nothing to remove.
                if (!cachedInstaller) {
                    val downloaded = File(updates, "church-$releaseVersion.part")
                    partial = downloaded
                    connection = connection(address)
                    // Raised from 20 to 60 seconds for large downloads.
                    connection.readTimeout = 60_000
                    require(connection.responseCode == 200)
                    // The declared length must be unknown or exactly the expected size.
                    require(connection.contentLengthLong == -1L || connection.contentLengthLong == size.toLong())

                    connection.inputStream.use { input ->
                        downloaded.outputStream().use { output ->
                            val buffer = ByteArray(64 * 1024)
                            var total = 0L
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                total += read
                                // The running total stops an oversized stream early, and the
                                // equality check after the loop catches a truncated one.
                                require(total <= size.toLong())
                                output.write(buffer, 0, read)
                            }
                            require(total == size.toLong())
                        }
                    }
                    require(digest(downloaded).equals(sha256, ignoreCase = true))
                    // Verifying before the replacement means a bad download never overwrites a
                    // good cached installer.
                    verifyPackage(downloaded, releaseVersion)
                    // Replace any existing installer with the verified download.
                    if (installer.exists()) check(installer.delete())
                    check(downloaded.renameTo(installer))
                }
                // Verify the installer file that is actually launched.
                verifyPackage(installer, releaseVersion)

                // On rejection here the verified installer stays cached, so a retry after granting
                // permission skips the download.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    !context.packageManager.canRequestPackageInstalls()) {
                    promise.reject(
                        "INSTALL_PERMISSION_REQUIRED",
                        "Разрешите этому приложению устанавливать обновления, затем повторите установку.",
                    )
                    return@execute
                }

                // A content URI is used because the installer lives in private cache, and the
                // intent grants read access to the package installer.
                val uri = FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.updates",
                    installer,
                )
                // NEW_TASK is needed because the activity starts from the application context; the
                // promise resolves once the installer opens, not when installation finishes.
                context.startActivity(Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
                promise.resolve(null)
            } catch (_: Exception) {
                promise.reject("UPDATE_FAILED", "Обновление не прошло проверку или недоступно. Текущая версия сохранена.")
            } finally {
                partial?.delete()
                connection?.disconnect()
            }
        }
    }

    /**
     * From API 26 this opens the per-app setting for installing unknown apps; on older versions it
     * resolves without doing anything.
     */
    @ReactMethod
    fun allowInstallation(promise: Promise) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${context.packageName}"),
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
            promise.resolve(null)
        } catch (_: Exception) {
            promise.reject(
                "INSTALL_SETTINGS",
                "Откройте разрешение установки приложений в настройках Android.",
            )
        }
    }
}
