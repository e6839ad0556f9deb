/*
 * Exercises DiskCache on a file in a temporary directory. The clock is a lambda reading `now` in
 * milliseconds, so a test moves time by assigning to it. The tests cover reading entries back
 * after a reopen, expiry by age, collection of idle scopes on sweep, the size-driven sweep during
 * writes, version changes, and replacement of a file that is not SQLite.
 */
package com.altatix.cache

import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class DiskCacheTest {
    @TempDir
    lateinit var dir: Path
    private val file get() = dir.resolve("cache.db")
    /**
     * Milliseconds, the unit the tests assign through toMillis.
     */
    private var now = 0L

    private fun open(maxBytes: Long = DiskCache.DEFAULT_MAX_BYTES) = DiskCache.open(file, maxBytes) { now }

    private fun bytes(size: Int) = ByteArray(size) { it.toByte() }

    @Test
    fun `entries written are read back after a reopen`() {
        open().use { it.space("s", 1).putAll("big", (1..2500).associate { "k$it" to "v$it".toByteArray() }) }
        open().use { disk ->
            val space = disk.space("s", 1)
            // A missing key is absent from the returned map, not mapped to null.
            val few = space.getAll("big", listOf("k1", "k2500", "missing"))
            assertEquals(setOf("k1", "k2500"), few.keys)
            assertArrayEquals("v2500".toByteArray(), few["k2500"])
            val many = space.getAll("big", (1..2100).map { "k$it" } + "missing")
            assertEquals(2100, many.size)
            assertArrayEquals("v2100".toByteArray(), many["k2100"])
            assertEquals(2500, space.all("big").size)
            space.remove("big", "k1")
            assertNull(space.get("big", "k1"))
            assertEquals(2499, space.count("big"))
            space.clear("big")
            // After clear, entries, bytes and scopes are all zero.
            assertEquals(DiskStats(0, 0, 0), space.stats())
        }
    }

    @Test
    fun `entries expire by age`() = open().use { disk ->
        val space = disk.space("s", 1, DiskPolicy(age = Duration.ofSeconds(1)))
        space.put("a", "k", bytes(10))
        // At 999 ms the 1000 ms age has not passed; at 1000 ms the entry is already gone, so
        // expiry includes the exact age.
        now = 999
        assertEquals(1, space.count("a"))
        now = 1000
        assertNull(space.get("a", "k"))
        // get hid the expired entry, but only sweep removes its bytes from the file.
        space.sweep()
        assertEquals(0L, disk.bytes)
    }

    @Test
    fun `a scope not read for the idle time is collected`() = open().use { disk ->
        val space = disk.space("s", 1, DiskPolicy(idle = Duration.ofHours(1)))
        space.put("idle", "k", bytes(10))
        space.put("read", "k", bytes(10))
        now = Duration.ofMinutes(30).toMillis()
        // Reading at 30 minutes renews "read". At 70 minutes, "idle" has gone 70 minutes unread,
        // more than the hour, while "read" has gone only 40.
        space.get("read", "k")
        now = Duration.ofMinutes(70).toMillis()
        space.sweep()
        assertEquals(listOf(0, 1), listOf(space.count("idle"), space.count("read")))
    }

    @Test
    fun `the 256th write sweeps the least recently read scopes of any space until the file fits`() =
        open(maxBytes = 400).use { disk ->
            val first = disk.space("first", 1)
            val second = disk.space("second", 1)
            first.put("old", "k", bytes(100))
            now = 10
            second.put("new", "k", bytes(100))
            now = 20
            // The three scopes would total 100 + 100 + 255 = 455 bytes, over the 400 limit. "old",
            // read longest ago at time 0, is dropped while "new" in the other space stays, which
            // leaves 355.
            first.putAll("newest", (1..255).associate { "k$it" to bytes(1) })
            assertEquals(listOf(0, 1, 255), listOf(first.count("old"), second.count("new"), first.count("newest")))
            assertEquals(355L, disk.bytes)
        }

    @Test
    fun `a new version drops old rows and another version of an open name is refused`() {
        open().use { disk ->
            disk.space("s", 1).put("a", "k", bytes(3))
            // A second version of a name that is still open throws IllegalStateException.
            assertThrows<IllegalStateException> { disk.space("s", 2) }
        }
        open().use { disk ->
            assertEquals(0, disk.space("s", 2).count("a"))
            assertEquals(0L, disk.bytes)
        }
    }

    @Test
    fun `a file that is not a cache is replaced`() {
        // Filler bytes that are not a SQLite file are replaced on open instead of failing it.
        Files.write(file, ByteArray(4096) { 7 })
        open().use { disk ->
            disk.space("s", 1).put("a", "k", bytes(3))
            assertEquals(3L, disk.bytes)
        }
    }
}
