/*
 * Checks the shared registry against one cache of each kind, registered by name or, for a disk
 * space, under the space's own name. It also registers an entry whose report throws. The test
 * expects reports sorted by name, with the throwing entry left out, and policies rendered as text.
 * clear by name or for all returns how many registrations were cleared, and it empties the caches
 * themselves.
 */
package com.altatix.cache

import java.nio.file.Path
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CacheRegistryTest {
    private val scope = CoroutineScope(Dispatchers.Default)

    @Test
    fun `the shared registry reports and clears what is registered`(@TempDir dir: Path) = runBlocking {
        DiskCache.open(dir.resolve("cache.db")).use { disk ->
            val squares = MemoryCache<Int, Int>(scope, MemoryPolicy(100)).apply { get(2) { 4 } }
            // A capacity of 1 is what reads as "1 entry" in the pages policy.
            val pages = RevalidatingCache<String, String>(scope, MemoryPolicy(1))
            pages.get("/") { RevalidatingCache.Answer.Changed("home", "e1", Duration.ofMinutes(1)) }
            val sums = KeptAnswers<Int>(scope, MemoryPolicy(10), { byteArrayOf() }, { 0 })
            sums.keepOn(disk.space("sums", 1))
            // One 5-byte entry in scope "a" gives bytes 5 and scopes 1 in the report.
            val thumbs = disk.space("thumbs", 1, DiskPolicy(age = Duration.ofDays(2))).apply { put("a", "k", ByteArray(5)) }
            val registry = CacheRegistry.shared
            registry.register("squares", squares)
            registry.register("pages", pages)
            registry.register("sums", sums)
            registry.register(thumbs)
            // Its report throws and its clear does nothing. The throwing report keeps it out of
            // reports, but it still counts toward clear.
            registry.register("broken", { error("no report") }, {})

            val reports = registry.reports()
            // Sorted by name, not by registration order.
            assertEquals(listOf("pages", "squares", "sums", "thumbs"), reports.map { it.name })
            assertEquals(
                CacheReport("squares", CacheReport.MEMORY, 1, hits = 0, loads = 1, failures = 0, policy = "100 entries"),
                reports[1],
            )
            assertEquals(
                CacheReport("thumbs", CacheReport.DISK, 1, bytes = 5, scopes = 1, policy = "age 2 days"),
                reports[3],
            )
            assertEquals("1 entry · fresh as the source says, then asked if changed (0 unchanged)", reports[0].policy)
            assertEquals("10 entries · by a hash of what it was made from · on disk as sums", reports[2].policy)

            // Only the one registration named "squares" is cleared.
            assertEquals(1, registry.clear("squares"))
            assertEquals(0L, squares.size)
            // Five registrations are cleared, "broken" among them, since its empty clear succeeds.
            assertEquals(5, registry.clear())
            assertEquals(listOf(0L, 0L), listOf(pages.size, thumbs.stats().entries))
        }
    }

    @Test
    fun `policies read in words`() {
        // Whole days read as days, and 48 hours becomes "2 days".
        assertEquals("1 day", CacheRegistry.words(Duration.ofDays(1)))
        assertEquals("2 days", CacheRegistry.words(Duration.ofHours(48)))
        // 90 minutes is not a whole number of hours, so it stays in minutes; 1500 ms likewise
        // stays in milliseconds.
        assertEquals("90 min", CacheRegistry.words(Duration.ofMinutes(90)))
        assertEquals("1500 ms", CacheRegistry.words(Duration.ofMillis(1500)))
        // A policy with no limits reads "until cleared", and memory policy parts are joined with "
        // · ".
        assertEquals("until cleared", CacheRegistry.words(DiskPolicy()))
        assertEquals("1 entry · idle 3 h", CacheRegistry.words(MemoryPolicy(1, idle = Duration.ofHours(3))))
    }
}
