/*
 * Static checks for an app update. validate rejects a manifest with out-of-range fields. newer
 * decides whether the update is both higher and supported by the device. matchesArchive compares a
 * downloaded package with the expected values and requires identical, non-empty signer sets.
 * sha256 hashes a file into lowercase hex, the form that validate demands.
 */
package com.zenneren.chat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Set;

public final class UpdatePolicy {
  /**
   * 100 MiB.
   */
  public static final long MAX_APK_BYTES = 100L * 1024 * 1024;

  private UpdatePolicy() {}

  public static void validate(String expectedPackage, String packageName, long versionCode,
      long minimumSdk, long size, String sha256, String versionName) {
    // Limits are: a version code that fits in an int, a minimum SDK from 26 to 100, and a size
    // from 1 KiB up to MAX_APK_BYTES. The digest must be exactly 64 lowercase hex characters. The
    // version name must be 1 to 80 characters with no control characters. The (?s) flag lets .*
    // cross line breaks.
    if (!expectedPackage.equals(packageName) || versionCode < 1 || versionCode > Integer.MAX_VALUE
        || minimumSdk < 26 || minimumSdk > 100 || size < 1024 || size > MAX_APK_BYTES
        || sha256 == null || !sha256.matches("[a-f0-9]{64}")
        || versionName == null || versionName.isEmpty() || versionName.length() > 80
        || versionName.matches("(?s).*\\p{Cntrl}.*"))
      throw new IllegalArgumentException("Invalid update manifest");
  }

  public static boolean newer(long manifestCode, long installedCode, long minimumSdk, long deviceSdk) {
    // For example, manifest 12 over installed 11 with minimum SDK 26 on device SDK 30 gives true.
    // Equal codes give false.
    return manifestCode > installedCode && minimumSdk <= deviceSdk;
  }

  public static boolean matchesArchive(String expectedPackage, long expectedCode,
      String expectedVersion, String archivePackage, long archiveCode, String archiveVersion,
      Set<String> installedSigners, Set<String> archiveSigners) {
    // The isEmpty check keeps two empty signer sets from counting as a match.
    return expectedPackage.equals(archivePackage) && expectedCode == archiveCode
        && expectedVersion.equals(archiveVersion) && !installedSigners.isEmpty()
        && installedSigners.equals(archiveSigners);
  }

  public static String sha256(File file) throws IOException {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      try (FileInputStream input = new FileInputStream(file)) {
        byte[] buffer = new byte[32 * 1024];
        int count;
        while ((count = input.read(buffer)) != -1)
          digest.update(buffer, 0, count);
      }
      return hex(digest.digest());
    } catch (NoSuchAlgorithmException impossible) {
      // Every Java platform must provide SHA-256, so this case is not expected to occur.
      throw new IllegalStateException(impossible);
    }
  }

  public static String hex(byte[] bytes) {
    StringBuilder value = new StringBuilder(bytes.length * 2);
    for (byte item : bytes)
      value.append(String.format(Locale.ROOT, "%02x", item & 0xFF));
    return value.toString();
  }
}
