/*
 * Holds one gallery image's display URL, download URL and name together.
 */
package com.rallatia

data class GalleryEntry(val url: String, val downloadUrl: String, val name: String)
