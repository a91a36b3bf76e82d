/*
 * Opens chat attachments from React Native in full-screen dialogs: a single image, a browsable
 * gallery or a video. Each public method first needs a current activity. It then downloads through
 * fetch on the two-thread pool, and decodes there too for photos. The dialog is built on the UI
 * thread, and the promise resolves only after the dialog is shown; any earlier failure rejects
 * through fail. Downloaded files stay in held until the dismiss listener that show installs
 * releases them. Once the folder passes CACHE_LIMIT, trim deletes only files outside held.
 */
package com.rallatia

import android.app.Activity
import android.app.Dialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.view.Gravity
import android.view.ScaleGestureDetector
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.MimeTypeMap
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.VideoView

import androidx.core.content.FileProvider

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray

import java.io.File
import java.net.URL
import java.util.Collections
import java.util.concurrent.Executors

import kotlin.jvm.internal.Ref

/**
 * Chat attachments: an image viewer, a photo gallery and a video player, each a full-screen dialog
 * over the current activity. Media are downloaded into the chat_media cache folder first.
 */
class ChurchChatModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  /**
   * Downloads and decoding run on two worker threads. Further calls wait in the queue.
   */
  private val executor = Executors.newFixedThreadPool(2)
  /**
   * Cache folder for every downloaded attachment. fetch creates it on demand and trim deletes from
   * it.
   */
  private val media = File(context.cacheDir, "chat_media")
  /**
   * Files an open dialog still uses. Trimming skips them, and closing the dialog releases them.
   */
  private val held: MutableSet<File> = Collections.synchronizedSet(HashSet())

  /**
   * The name under which JavaScript finds this module.
   */
  override fun getName() = "ChurchChat"

  override fun invalidate() {
    // After shutdown the pool accepts no new tasks, but tasks already queued still run.
    executor.shutdown()
    super.invalidate()
  }

  /**
   * Every failure reaches JavaScript as the same CHAT_MEDIA rejection, so callers cannot tell a
   * bad address from a decode error.
   */
  private fun fail(promise: Promise) = promise.reject("CHAT_MEDIA", "Не удалось открыть вложение.")

  /**
   * Only HTTPS on the default port, with no credentials in the URL, as in ChurchDeviceModule.
   */
  private fun secure(address: String): URL = URL(address).also {
    // require throws IllegalArgumentException, which openGallery catches as a failed list. A URL
    // on port 8443, or one carrying user info, fails here.
    require(it.protocol == "https" && it.userInfo == null && (it.port == -1 || it.port == 443))
  }

  /**
   * Downloads into a new cache file, held until its dialog releases it. Any status other than
   * 200, a 3xx included, throws.
   */
  private fun fetch(address: String, token: String): File {
    // Both request headers must be set before responseCode sends the request.
    val connection = ChurchDeviceModule.connection(address).apply {
      setRequestProperty("Accept", "*/*")
      setRequestProperty("Authorization", "Bearer $token")
    }
    try {
      // Only 200 passes. A 204 or 206 throws here as well, and the finally block still
      // disconnects.
      require(connection.responseCode == 200)
      media.mkdirs()
      // The extension follows the served type, so FileProvider reports that type to share targets.
      val type = connection.contentType?.substringBefore(';')?.trim()
      // createTempFile uses ".tmp" when the suffix is null, which happens when the content type is
      // missing or has no known extension.
      val file = File.createTempFile("media", MimeTypeMap.getSingleton().getExtensionFromMimeType(type)?.let { ".$it" }, media)
      // The file is held before the copy starts, so a trim run by a parallel download on the other
      // worker cannot delete the half-written file.
      held.add(file)
      try {
        connection.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
      } catch (error: Exception) {
        // A failed copy leaves neither a held entry nor a partial file behind.
        held.remove(file)
        file.delete()
        throw error
      }
      // Runs once the new file is complete, so its size counts toward the limit while held keeps
      // it from being deleted.
      trim()
      return file
    } finally {
      connection.disconnect()
    }
  }

  /**
   * Deletes the oldest files that no dialog holds until the folder is at most 64 MiB.
   */
  private fun trim() {
    // listFiles returns null when the folder is missing or unreadable, and then nothing is
    // trimmed. The loop deletes in TrimCacheComparator's order.
    val files = media.listFiles()?.sortedWith(TrimCacheComparator()) ?: return
    var total = files.sumOf { it.length() }
    for (file in files) {
      // Example: three 24 MiB files plus a small new download total just over 72 MiB. Deleting the
      // first unheld file leaves about 48 MiB, and the loop stops.
      if (total <= CACHE_LIMIT) break
      val size = file.length()
      // Held files, and files that fail to delete, keep their size in the total. The loop can
      // therefore end above the limit when too little is deletable.
      if (file !in held && file.delete()) total -= size
    }
  }

  /**
   * Downloads and decodes an image, halving the resolution until its longer side fits the
   * screen's longer side. For example, 4000 on a 2400 screen needs a sample size of 2.
   */
  private fun loadPhoto(address: String, token: String, activity: Activity): GalleryPhoto {
    val file = fetch(address, token)
    try {
      val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
      // The first pass reads only size and type, without allocating pixels.
      file.inputStream().use { BitmapFactory.decodeStream(it, null, bounds) }
      // Files that do not decode as images leave their bounds at or below zero and are rejected.
      require(bounds.outWidth > 0 && bounds.outHeight > 0)
      val screen = activity.resources.displayMetrics.let { maxOf(it.widthPixels, it.heightPixels) }
      var sampleSize = 1
      // Example: 1000x500 on a 320x470 screen. Since 1000 > 470 the size becomes 2, then 500 > 470
      // makes it 4, and 250 fits, giving a 250x125 bitmap.
      while (maxOf(bounds.outWidth, bounds.outHeight) / sampleSize > screen) sampleSize *= 2
      val bitmap = file.inputStream().use {
        BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sampleSize })
      } ?: throw IllegalStateException("image")
      return GalleryPhoto(file, bounds.outMimeType ?: "image/*", bitmap) { held.remove(file) }
    } catch (error: Exception) {
      // On any failure after fetch the file is released at once. It stays on disk until trim
      // removes it.
      held.remove(file)
      throw error
    }
  }

  /**
   * Shows the dialog and reports its window, so ChurchDevice's theme reaches it.
   */
  private fun show(dialog: Dialog, release: () -> Unit) {
    // Throws if the dialog has no window.
    val window = dialog.window!!
    // Installed before show, so every dismissal releases the file and unregisters the window.
    dialog.setOnDismissListener {
      context.onExtraWindowDestroy(window)
      release()
    }
    dialog.show()
    // Reported after show, once the window has been added.
    context.onExtraWindowCreate(window)
  }

  @ReactMethod
  fun showImage(address: String, token: String, promise: Promise) {
    // Without a foreground activity nothing can host the dialog, so the call fails at once.
    val activity = context.currentActivity ?: return fail(promise)
    // Download and decode stay off the UI thread. The promise settles from the worker on failure,
    // or from the UI thread once the dialog is up.
    executor.execute {
      val photo = try {
        loadPhoto(address, token, activity)
      } catch (_: Exception) {
        return@execute fail(promise)
      }
      activity.runOnUiThread {
        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val image = ImageView(activity).apply { setImageBitmap(photo.bitmap) }
        // Zoom factor held in a mutable reference shared with the listener; it starts at 1.
        val scale = Ref.FloatRef().apply { element = 1f }
        val scaler = ScaleGestureDetector(activity, ShowImageScaleListener(scale, image))
        // Touches go only to the scale detector, and its return value tells whether the event was
        // consumed.
        image.setOnTouchListener { _, event -> scaler.onTouchEvent(event) }
        dialog.setContentView(image)
        show(dialog, photo::dispose)
        promise.resolve(null)
      }
    }
  }

  /**
   * Resolves once the dialog is shown with the photo at index loaded. Later photos load while the
   * dialog stays open.
   */
  @ReactMethod
  fun openGallery(items: ReadableArray, index: Double, token: String, promise: Promise) {
    // The activity is read here but checked only after validation. A missing activity and a bad
    // list then fail the same way.
    val activity = context.currentActivity
    val entries = try {
      // Every entry's page and download addresses must pass secure, and a missing key throws on
      // !!. One bad item fails the whole gallery before anything downloads.
      List(items.size()) { i ->
        val item = items.getMap(i)!!
        GalleryEntry(item.getString("url")!!, item.getString("download_url")!!, item.getString("name")!!)
          .also { secure(it.url); secure(it.downloadUrl) }
      }
    } catch (_: Exception) {
      return fail(promise)
    }
    // A fractional index is truncated, so 1.7 opens the second photo. NaN becomes 0.
    val position = index.toInt()
    if (activity == null || position !in entries.indices) return fail(promise)
    executor.execute {
      val first = try {
        loadPhoto(entries[position].url, token, activity)
      } catch (_: Exception) {
        return@execute fail(promise)
      }
      activity.runOnUiThread {
        // The gallery takes ownership of first and disposes it on change or close.
        gallery(activity, entries, position, first, token)
        promise.resolve(null)
      }
    }
  }

  private fun gallery(activity: Activity, entries: List<GalleryEntry>, position: Int, first: GalleryPhoto, token: String) {
    val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
    val image = GalleryImage(activity)
    // current and photo are captured by the local functions and the dismiss lambda. They are
    // written only on the UI thread.
    var current = position
    var photo: GalleryPhoto? = first
    image.setPhoto(first.bitmap)

    // The photo shown is cleared at once; a load that finishes after the dialog closed or after
    // another change is released unseen.
    fun change(step: Int) {
      val target = current + step
      // Steps past either end are ignored, so pressing previous on the first photo does nothing.
      if (target !in entries.indices) return
      current = target
      // The old photo is released before the new one loads. Until the load lands, the image is
      // empty and share does nothing.
      photo?.dispose()
      photo = null
      image.setPhoto(null)
      executor.execute {
        // A failed load leaves the image empty until the next change.
        val loaded = try { loadPhoto(entries[target].url, token, activity) } catch (_: Exception) { null }
        activity.runOnUiThread {
          if (loaded == null) return@runOnUiThread
          // Example: pressing next twice from index 0 sets current to 2. The load for index 1 then
          // finishes with current != 1 and is disposed unseen.
          if (!dialog.isShowing || current != target) return@runOnUiThread loaded.dispose()
          photo = loaded
          image.setPhoto(loaded.bitmap)
        }
      }
    }

    fun share() {
      // Does nothing while the current photo is still loading.
      val item = photo ?: return
      // Shares the cached file itself through the app's FileProvider, typed with the decoded MIME
      // type. The read grant lets the chosen app open the content URI.
      val uri = FileProvider.getUriForFile(activity, "${context.packageName}.updates", item.file)
      val send = Intent(Intent.ACTION_SEND)
        .setType(item.mime)
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      activity.startActivity(Intent.createChooser(send, null))
    }

    fun download() {
      // Uses the current index even before its photo has loaded, and the download address rather
      // than the display address.
      val entry = entries[current]
      // DownloadManager fetches the file again with the bearer token and saves it under the
      // entry's name in the public Downloads folder.
      val request = DownloadManager.Request(Uri.parse(entry.downloadUrl))
        .addRequestHeader("Authorization", "Bearer $token")
        .setTitle(entry.name)
        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, entry.name)
      (activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
    }

    // Gives the gallery view the same change and close actions the buttons use.
    image.change = ::change
    image.close = dialog::dismiss
    // Passed to GalleryIcon for drawing the icons at the screen's density.
    val density = activity.resources.displayMetrics.density
    val buttons = LinearLayout(activity).apply { gravity = Gravity.CENTER }
    for ((icon, label, action) in listOf(
      Triple("previous", "Предыдущее фото", { change(-1) }),
      Triple("next", "Следующее фото", { change(1) }),
      Triple("zoom", "Увеличить", image::toggleZoom),
      Triple("share", "Поделиться", ::share),
      Triple("download", "Скачать", ::download),
      Triple("close", "Закрыть", dialog::dismiss),
    )) {
      // Zero width with weight 1 gives the six buttons equal shares of the row.
      buttons.addView(ImageButton(activity).apply {
        setImageDrawable(GalleryIcon(icon, density))
        setBackgroundColor(Color.TRANSPARENT)
        contentDescription = label
        setOnClickListener { action() }
      }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
    }
    val root = FrameLayout(activity).apply {
      addView(image, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
      // The button row overlays the bottom of the full-screen image.
      addView(buttons, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))
    }
    dialog.setContentView(root)
    // On close only the photo shown is disposed. A load still running is disposed by change's
    // isShowing check.
    show(dialog) { photo?.dispose() }
  }

  @ReactMethod
  fun playVideo(address: String, token: String, promise: Promise) {
    val activity = context.currentActivity ?: return fail(promise)
    // Videos are only downloaded, not decoded, before the dialog opens.
    executor.execute {
      val file = try {
        fetch(address, token)
      } catch (_: Exception) {
        return@execute fail(promise)
      }
      activity.runOnUiThread {
        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val video = VideoView(activity)
        video.setMediaController(VideoControls(activity, dialog))
        // Plays from the cached file path, not from the network.
        video.setVideoPath(file.path)
        video.start()
        val container = VideoContainer(activity, dialog)
        container.addView(video, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
        dialog.setContentView(container)
        // Whichever way the dialog closes, playback stops and the file leaves held.
        show(dialog) {
          video.stopPlayback()
          held.remove(file)
        }
        promise.resolve(null)
      }
    }
  }

  private companion object {
    /**
     * 64 × 1024 × 1024 = 67108864 bytes.
     */
    const val CACHE_LIMIT = 64L * 1024 * 1024
  }
}
