/*
 * Checks UpdatePolicy's rules for app updates: validation of a release's fields, whether a release
 * is newer and runnable, whether a downloaded archive matches, and the SHA-256 hex helpers. Each
 * invalid case changes one field of the first, accepted call, so a throw pins down that field's
 * rule.
 */
package com.zenneren.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import org.junit.Test;

public class UpdatePolicyTest {
    /**
     * SHA is 64 lowercase hex characters, the length of a SHA-256 digest written in hex.
     */
    private static final String APP = "com.zenneren.chat.debug", SHA = "ab".repeat(32);

    @Test public void validateRejectsEachBadField() {
        UpdatePolicy.validate(APP, APP, 12, 26, 1024, SHA, "0.1.8");
        // The rejected values are a different package, code 0 or one past Integer.MAX_VALUE,
        // minSdk 25 or 101, size 1023 or one past MAX_APK_BYTES, an uppercase or null hash, and a
        // version that is empty, 81 characters long or holds a newline.
        invalid("com.zenneren.chat", 12, 26, 1024, SHA, "0.1.8");
        invalid(APP, 0, 26, 1024, SHA, "0.1.8");
        invalid(APP, Integer.MAX_VALUE + 1L, 26, 1024, SHA, "0.1.8");
        invalid(APP, 12, 25, 1024, SHA, "0.1.8");
        invalid(APP, 12, 101, 1024, SHA, "0.1.8");
        invalid(APP, 12, 26, 1023, SHA, "0.1.8");
        invalid(APP, 12, 26, UpdatePolicy.MAX_APK_BYTES + 1, SHA, "0.1.8");
        invalid(APP, 12, 26, 1024, SHA.toUpperCase(), "0.1.8");
        invalid(APP, 12, 26, 1024, null, "0.1.8");
        invalid(APP, 12, 26, 1024, SHA, "");
        invalid(APP, 12, 26, 1024, SHA, "1".repeat(81));
        invalid(APP, 12, 26, 1024, SHA, "0.1\n8");
    }

    private static void invalid(String pack, long code, long minSdk, long size, String sha, String version) {
        // The first APP stays fixed as the expected package, and only the package passed second
        // varies.
        assertThrows(IllegalArgumentException.class, () -> UpdatePolicy.validate(APP, pack, code, minSdk, size, sha, version));
    }

    @Test public void newerNeedsAHigherCodeThatTheDeviceCanRun() {
        // Code 10 over installed 9 passes, equal codes fail, and a minSdk of 36 above SDK 35 fails
        // even with the higher code.
        assertTrue(UpdatePolicy.newer(10, 9, 26, 35));
        assertFalse(UpdatePolicy.newer(9, 9, 26, 35));
        assertFalse(UpdatePolicy.newer(10, 9, 36, 35));
    }

    @Test public void archiveMustMatchPackageVersionAndSigners() {
        Set<String> signer = Set.of("aa");
        assertTrue(UpdatePolicy.matchesArchive(APP, 12, "0.1.8", APP, 12, "0.1.8", signer, signer));
        assertFalse(UpdatePolicy.matchesArchive(APP, 12, "0.1.8", "other", 12, "0.1.8", signer, signer));
        assertFalse(UpdatePolicy.matchesArchive(APP, 12, "0.1.8", APP, 11, "0.1.8", signer, signer));
        assertFalse(UpdatePolicy.matchesArchive(APP, 12, "0.1.8", APP, 12, "0.1.9", signer, signer));
        assertFalse(UpdatePolicy.matchesArchive(APP, 12, "0.1.8", APP, 12, "0.1.8", signer, Set.of("bb")));
        // Signer sets that are empty on both sides still fail, so equal sets alone are not enough.
        assertFalse(UpdatePolicy.matchesArchive(APP, 12, "0.1.8", APP, 12, "0.1.8", Set.of(), Set.of()));
    }

    @Test public void sha256IsLowercaseHexOfTheFile() throws Exception {
        File file = File.createTempFile("update", ".apk");
        file.deleteOnExit();
        Files.writeString(file.toPath(), "abc");
        // The expected value is the standard SHA-256 test digest of the three bytes abc.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", UpdatePolicy.sha256(file));
        // hex pads each byte to two digits and writes -1 as ff.
        assertEquals("000fff", UpdatePolicy.hex(new byte[]{0, 15, -1}));
    }
}
