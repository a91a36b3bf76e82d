// Stand-in for the device's package parser where it reads an APK's signers: under Robolectric,
// getPackageArchiveInfo cannot verify signatures on the JVM and returns null when asked for them.
// Package name and versionCode still come from Robolectric's own parser; the signers come from the
// file's v1 (JAR) signature: every entry is read, so a changed entry fails its digest, and all
// entries must carry the same code signers, whose certificates fill signingInfo. The JVM refuses
// SHA-1 JAR signatures, so the APK's v1 signature must use SHA-256 (apksigner: minSdk 18 and up).
package com.rallatia.host

import android.app.ApplicationPackageManager
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.util.jar.JarFile
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowApplicationPackageManager

@Implements(value = ApplicationPackageManager::class, isInAndroidSdk = false)
class ArchivePackageManager : ShadowApplicationPackageManager() {
  @RealObject private lateinit var manager: ApplicationPackageManager

  @Implementation
  override fun getPackageArchiveInfo(path: String, flags: Int): PackageInfo? {
    val signing = PackageManager.GET_SIGNING_CERTIFICATES
    val info = manager.getPackageArchiveInfo(path, PackageManager.PackageInfoFlags.of((flags and signing.inv()).toLong()))
    if (info == null || flags and signing == 0) return info
    // In this stub an APK signed only with the v2 or v3 scheme has no JAR code signers, so every
    // entry maps to an empty set and null is returned. Android reads those signatures instead.
    val signers = try {
      JarFile(path, true).use { jar ->
        jar.entries().toList().filter { !it.isDirectory && !it.name.startsWith("META-INF/") }.map { entry ->
          jar.getInputStream(entry).use { it.readBytes() }
          entry.codeSigners.orEmpty().map { Signature(it.signerCertPath.certificates[0].encoded) }.toSet()
        }.toSet().singleOrNull()?.takeIf { it.isNotEmpty() }
      }
    } catch (_: SecurityException) {
      null
    } ?: return null
    info.signingInfo = SigningInfo().also { shadowOf(it).setSignatures(signers.toTypedArray()) }
    return info
  }
}
