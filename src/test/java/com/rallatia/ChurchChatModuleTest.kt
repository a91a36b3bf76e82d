/*
 * Robolectric tests of ChurchChatModule against a ChurchServer that serves files from a temporary
 * folder and knows the token t1. Each test writes media into that folder and calls a module method
 * through Host.call. It then inspects the dialog Robolectric showed last, walking its view tree
 * and pressing buttons by content description. Host.waitFor polls until worker-thread downloads
 * have reached the views.
 */
package com.rallatia

import android.app.Dialog
import android.app.DownloadManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.VideoView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.rallatia.host.ChurchServer
import com.rallatia.host.Host
import java.io.File
import java.io.RandomAccessFile
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ChurchChatModuleTest {
  @get:Rule val served = TemporaryFolder()
  private lateinit var server: ChurchServer
  private lateinit var chat: ChurchChatModule

  @Before fun start() {
    server = ChurchServer(served.root, setOf("t1")).start()
    Host.start()
    chat = Host.module(ChurchChatModule::class.java)
  }

  @After fun stop() = server.close()

  /**
   * Solid-color PNGs, so a single pixel shows which photo is on screen.
   */
  private fun photo(name: String, width: Int, height: Int, color: Int) = File(served.root, name).outputStream().use {
    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
      .compress(Bitmap.CompressFormat.PNG, 100, it)
  }

  /**
   * Every served file is addressed under this HTTPS origin.
   */
  private fun url(name: String) = "https://church-app.example/$name"

  /**
   * Host.call returns the promise outcome as text, compared here with a resolve carrying null.
   */
  private fun opens(call: (Promise) -> Unit) = assertEquals("resolve null", Host.call(call).toString())

  /**
   * Any failure must surface as the single CHAT_MEDIA rejection.
   */
  private fun fails(call: (Promise) -> Unit) =
    assertEquals("reject CHAT_MEDIA Не удалось открыть вложение.", Host.call(call).toString())

  /**
   * Robolectric's latest dialog, which must still be showing.
   */
  private fun shown(): Dialog = ShadowDialog.getLatestDialog().also { assertTrue(it.isShowing) }

  /**
   * Depth-first list of a view and all of its descendants.
   */
  private fun views(view: View): List<View> =
    listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

  /**
   * Exactly one view of the type must exist in the dialog.
   */
  private inline fun <reified T : View> Dialog.find(): T = views(window!!.decorView).filterIsInstance<T>().single()

  /**
   * Buttons are found by the content description the module gives them, so labels must match
   * exactly.
   */
  private fun Dialog.press(label: String) = ArrayList<View>().also {
    window!!.decorView.findViewsWithText(it, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
  }.single().performClick()

  private fun ImageView.bitmap() = (drawable as? BitmapDrawable)?.bitmap

  /** A one-finger drag, as the touch screen reports it. */
  private fun swipe(view: View, x: Float, y: Float, toX: Float, toY: Float) {
    // Down, move and up at 0, 10 and 20 ms, with no points in between.
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
    view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, toY, 0))
    view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, toY, 0))
  }

  @Test fun showImageShowsThePhotoDownsampledToTheScreen() {
    photo("big.png", 1000, 500, Color.RED)
    // Plain HTTP is refused.
    fails { chat.showImage("http://church-app.example/big.png", "t1", it) }
    // A token the server does not know fails the download.
    fails { chat.showImage(url("big.png"), "expired", it) }
    opens { chat.showImage(url("big.png"), "t1", it) }
    // The screen is 320x470: 1000 is halved twice to fit, giving 250x125.
    val bitmap = shown().find<ImageView>().bitmap()!!
    assertEquals(listOf(250, 125, Color.RED), listOf(bitmap.width, bitmap.height, bitmap.getPixel(0, 0)))
  }

  @Test fun galleryBrowsesZoomsSharesDownloadsAndCloses() {
    photo("a.png", 100, 60, Color.RED)
    photo("b.png", 100, 60, Color.GREEN)
    photo("c.png", 100, 60, Color.BLUE)
    val items = Arguments.createArray().apply {
      for (name in listOf("a", "b", "c")) pushMap(Arguments.createMap().apply {
        putString("url", url("$name.png"))
        putString("download_url", url("$name.png?download=1"))
        putString("name", "$name.png")
      })
    }
    // An empty list has no index 0.
    fails { chat.openGallery(Arguments.createArray(), 0.0, "t1", it) }
    // Index 3 is past the three items.
    fails { chat.openGallery(items, 3.0, "t1", it) }
    opens { chat.openGallery(items, 1.0, "t1", it) }
    val dialog = shown()
    // ChurchDevice's theme reaches the dialog's window.
    assertEquals(Color.parseColor("#dbe6dc"), dialog.window!!.navigationBarColor)
    val image = dialog.find<GalleryImage>()
    // Polls until the first pixel has the color, since photos load on a worker.
    fun showing(color: Int) = Host.waitFor { image.bitmap()?.getPixel(0, 0) == color }

    // Index 1 opens on b.
    showing(Color.GREEN)
    dialog.press("Следующее фото")
    showing(Color.BLUE)
    // A rightward drag goes to the previous photo, here from c back to b.
    swipe(image, 50f, 200f, 250f, 200f)
    showing(Color.GREEN)
    dialog.press("Предыдущее фото")
    showing(Color.RED)
    // A leftward drag goes to the next photo, leaving b open for share and download.
    swipe(image, 250f, 200f, 50f, 200f)
    showing(Color.GREEN)

    fun scale() = FloatArray(9).also(image.imageMatrix::getValues)[Matrix.MSCALE_X]
    // Scale factor of the fitted photo, read from the image matrix.
    val fit = scale()
    dialog.press("Увеличить")
    // The zoom button scales the fitted photo 2.5 times.
    assertEquals(2.5f * fit, scale(), 0.01f)
    dialog.press("Увеличить")

    // The chooser wraps the send intent, whose type comes from the decoded PNG.
    dialog.press("Поделиться")
    val chooser = shadowOf(Host.app).nextStartedActivity
    val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    assertEquals(listOf(Intent.ACTION_CHOOSER, Intent.ACTION_SEND, "image/png"), listOf(chooser.action, send.action, send.type))
    val stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
    // FileProvider's path chat_media/ is that cache folder.
    assertEquals("com.rallatia.updates", stream.authority)
    assertArrayEquals(File(served.root, "b.png").readBytes(), File(Host.app.cacheDir, stream.path!!).readBytes())

    dialog.press("Скачать")
    // The first request DownloadManager received.
    val request = shadowOf(shadowOf(Host.app.getSystemService(DownloadManager::class.java)).getRequest(0))
    assertEquals(Uri.parse(url("b.png?download=1")), request.uri)
    // The file is saved under the entry's name.
    assertEquals("b.png", request.destination.lastPathSegment)
    assertTrue(request.requestHeaders.any { it.first == "Authorization" && it.second == "Bearer t1" })

    // A downward drag of 200 pixels closes the gallery.
    swipe(image, 100f, 100f, 100f, 300f)
    assertFalse(dialog.isShowing)

    // Reopening at index 0 checks that the close button also dismisses.
    opens { chat.openGallery(items, 0.0, "t1", it) }
    val again = shown()
    again.press("Закрыть")
    assertFalse(again.isShowing)
  }

  @Test fun videoPlaysFromTheCacheAndClosesOnBackOrSwipeDown() {
    // The test checks only the copy and the player's path, not decoding.
    val clip = File(served.root, "clip.mp4").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
    opens { chat.playVideo(url("clip.mp4"), "t1", it) }
    val dialog = shown()
    val video = dialog.find<VideoView>()
    // The path the module passed to setVideoPath.
    val file = File(shadowOf(video).videoPath)
    assertEquals(File(Host.app.cacheDir, "chat_media"), file.parentFile)
    assertArrayEquals(clip.readBytes(), file.readBytes())
    assertTrue(video.isPlaying)
    // The controller is read from VideoView's private field.
    val controls = ReflectionHelpers.getField<VideoControls>(video, "mMediaController")
    // Back down alone keeps the dialog open; the matching up event closes it.
    controls.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
    assertTrue(dialog.isShowing)
    controls.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    assertFalse(dialog.isShowing)

    opens { chat.playVideo(url("clip.mp4"), "t1", it) }
    val again = shown()
    // A downward drag on the container also closes the video.
    swipe(again.find<VideoContainer>(), 100f, 100f, 100f, 300f)
    assertFalse(again.isShowing)
  }

  @Test fun cacheStaysUnder64MiBDeletingTheOldestFileNoDialogHolds() {
    photo("a.png", 100, 60, Color.RED)
    val media = File(Host.app.cacheDir, "chat_media").apply { mkdirs() }
    fun old(name: String, time: Long) = File(media, name).also {
      // 24L shl 20 is 24 MiB, so the three files already make 72 MiB.
      RandomAccessFile(it, "rw").use { file -> file.setLength(24L shl 20) }
      it.setLastModified(time)
    }
    val (a, b, c) = listOf(1000L, 2000L, 3000L).map { old("$it", it) }
    // 72 MiB plus the new PNG passes 64 MiB. Deleting a at 1000 leaves about 48 MiB, so b and c
    // stay.
    opens { chat.showImage(url("a.png"), "t1", it) }
    val first = shown()
    assertEquals(listOf(false, true, true), listOf(a, b, c).map(File::exists))

    // The open image's file is now the oldest, but its dialog holds it, so b goes instead.
    val held = media.listFiles()!!.single { it != b && it != c }
    held.setLastModified(0)
    // With d, the files b, c and d make 72 MiB again. The first dialog's PNG, now the oldest, is
    // skipped, and b at 2000 goes.
    val d = old("4000", 4000)
    opens { chat.showImage(url("a.png"), "t1", it) }
    assertEquals(listOf(true, false, true, true), listOf(held, b, c, d).map(File::exists))

    // Closed, the dialog releases it.
    first.dismiss()
    // Runs the dismiss listener, which releases the first dialog's file.
    shadowOf(Looper.getMainLooper()).idle()
    old("5000", 5000)
    // c, d and the new file make 72 MiB. The released PNG is deleted first but frees little, so c
    // at 3000 goes too, leaving d.
    opens { chat.showImage(url("a.png"), "t1", it) }
    assertEquals(listOf(false, false, true), listOf(held, c, d).map(File::exists))
  }
}
