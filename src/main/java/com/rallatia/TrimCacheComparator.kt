package com.rallatia

import java.io.File
import java.util.Comparator

/** Orders cache files by last-modified, oldest first. */
class TrimCacheComparator : Comparator<File> {
  /**
   * Missing files report 0 and so sort first.
   */
  override fun compare(a: File, b: File): Int = a.lastModified().compareTo(b.lastModified())
}
