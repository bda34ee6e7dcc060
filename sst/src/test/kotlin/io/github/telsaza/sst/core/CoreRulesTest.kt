/*
 * Checks small core rules: SttIntegrity hashing a file on an in-memory okio FakeFileSystem and
 * comparing digests, the process-wide directory override in SttModelStorage, argument checks in
 * SttTranscribeOptions, word counting in SttSessionStatsAccumulator and case restoration by
 * VocabularyTransform.
 */
package io.github.telsaza.sst.core

import kotlinx.coroutines.test.runTest
import okio.Path.Companion.toPath
import okio.fakefilesystem.FakeFileSystem
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class CoreRulesTest {
    @Test
    fun `SHA-256 of a file and matching ignore case and whitespace`() = runTest {
        val fileSystem = FakeFileSystem()
        fileSystem.write("/model.bin".toPath()) { writeUtf8("abc") }
        val digest = SttIntegrity.sha256Hex("/model.bin".toPath(), fileSystem)
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", digest)
        // Matching trims whitespace and ignores case, so a padded upper-case copy still matches,
        // while one changed character does not.
        assertTrue(SttIntegrity.matchesSha256Hex(" ${digest.uppercase()}\n", digest))
        assertFalse(SttIntegrity.matchesSha256Hex(digest.replaceFirst('b', 'c'), digest))
        // Hashing the string gives the same digest as the file holding those same UTF-8 bytes.
        assertEquals(digest, SttIntegrity.stableProfileHash("abc"))
    }

    @Test
    fun `model storage directory follows an override until the default is set again`() {
        val default = SttModelStorage.defaultDirectory()
        assertTrue(default.toString().endsWith("stt-models/stt"))
        try {
            SttModelStorage.useDirectory("/tmp/models".toPath())
            assertEquals("/tmp/models".toPath(), SttModelStorage.directory())
            SttModelStorage.useDirectory(default)
            assertEquals(default, SttModelStorage.directory())
        } finally {
            // The directory is global state, so the finally block restores the default for later
            // tests even when an assertion fails.
            SttModelStorage.useDirectory(null)
        }
    }

    @Test
    fun `transcribe options reject bad values and stats count words`() {
        assertThrows<IllegalArgumentException> { SttTranscribeOptions(languageHint = " ") }
        assertThrows<IllegalArgumentException> { SttTranscribeOptions(hotwords = listOf("")) }
        assertThrows<IllegalArgumentException> { SttTranscribeOptions(hotwordsScore = Float.POSITIVE_INFINITY) }
        assertThrows<IllegalArgumentException> { SttTranscribeOptions(threads = 0) }
        val stats = SttSessionStatsAccumulator()
        // Runs of spaces and newlines split words, so this text counts 3, and a blank text counts
        // 0.
        assertEquals(3, stats.accept("  hello  big\nworld ", 10))
        assertEquals(0, stats.accept("   ", 20))
        // Two accepted texts and three words; 15 matches the mean of the durations 10 and 20.
        assertEquals(SttSessionStats(2, 3, 15), stats.stats())
        // Words that match a vocabulary entry ignoring case take the entry's spelling.
        assertEquals("Kotlin and GitHub code", VocabularyTransform(listOf("Kotlin", "GitHub")).apply("kotlin and github code"))
    }
}
