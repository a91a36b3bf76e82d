/*
 * Groups a photo's file, MIME type and bitmap; dispose calls the supplied release callback.
 */
package com.rallatia

import android.graphics.Bitmap
import java.io.File

class GalleryPhoto(
  val file: File,
  val mime: String,
  val bitmap: Bitmap,
  private val releaseFile: () -> Unit
) {
  fun dispose() = releaseFile()
}
