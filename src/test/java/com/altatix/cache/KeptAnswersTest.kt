/*
 * Tests KeptAnswers on a sum stored under scope "sheet" and key "total", with a fingerprint built
 * from its parts; computes counts how often the sum actually runs. An answer is reused while its
 * fingerprint matches, fresh forces a compute, and the keep filter decides what is stored. After
 * keepOn, answers survive a reopen of the disk file, and invalidate removes them from disk too.
 */
package com.altatix.cache

import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class KeptAnswersTest {
    private val scope = CoroutineScope(Dispatchers.Default)
    private var computes = 0

    /**
     * Ints are stored as decimal text bytes.
     */
    private fun answers(keep: (Int) -> Boolean = { true }) =
        KeptAnswers(scope, MemoryPolicy(10), { it.toString().toByteArray() }, { it.decodeToString().toInt() }, keep)

    /**
     * The parts become strings for the fingerprint, so the same parts always ask for the same
     * stored answer.
     */
    private suspend fun KeptAnswers<Int>.sum(vararg parts: Int, fresh: Boolean = false) =
        get("sheet", "total", KeptAnswers.fingerprint(*parts.map(Int::toString).toTypedArray()), fresh) {
            computes++
            parts.sum()
        }

    @Test
    fun `an answer is kept until its fingerprint changes or fresh is asked`() = runBlocking {
        val answers = answers()
        assertEquals(3, answers.sum(1, 2))
        assertEquals(3, answers.sum(1, 2))
        assertEquals(4, answers.sum(1, 3))
        assertEquals(3, answers.sum(1, 2, fresh = true))
        // Trace: (1, 2) computes, then hits; (1, 3) has a new fingerprint and computes; fresh
        // computes again. That makes 3 loads and 1 hit.
        assertEquals(3, computes)
        assertEquals(CacheStats(hits = 1, loads = 3, failures = 0), answers.stats)
    }

    @Test
    fun `an answer that keep refuses is returned but not stored`() = runBlocking {
        val answers = answers(keep = { it > 5 })
        // keep rejects 3 because it is not above 5, so it is never stored and both calls compute.
        assertEquals(3, answers.sum(1, 2))
        assertEquals(3, answers.sum(1, 2))
        assertEquals(2, computes)
    }

    @Test
    fun `fingerprint keeps its parts apart`() {
        // Plain concatenation would make both "abc"; the fingerprint keeps the parts apart.
        assertNotEquals(KeptAnswers.fingerprint("ab", "c"), KeptAnswers.fingerprint("a", "bc"))
        assertNotEquals(KeptAnswers.fingerprint(null), KeptAnswers.fingerprint(""))
        // Equal parts, nulls included, give equal fingerprints.
        assertEquals(KeptAnswers.fingerprint("a", null), KeptAnswers.fingerprint("a", null))
    }

    @Test
    fun `answers kept on a space outlive a relaunch until invalidated`(@TempDir dir: Path) = runBlocking {
        val file = dir.resolve("cache.db")
        DiskCache.open(file).use { disk ->
            answers().apply { keepOn(disk.space("answers", 1)) }.sum(1, 2)
        }
        DiskCache.open(file).use { disk ->
            val space = disk.space("answers", 1)
            val relaunched = answers().apply { keepOn(space) }
            // The relaunched instance starts with empty memory but reads 3 from the space, so
            // computes stays 1.
            assertEquals(3, relaunched.sum(1, 2))
            assertEquals(1, computes)
            relaunched.invalidate("sheet", "total")
            // invalidate clears the disk copy as well as memory.
            assertNull(space.get("sheet", "total"))
            assertEquals(0L, relaunched.size)
        }
    }
}
