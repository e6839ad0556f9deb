/*
 * Checks MemoryCache in three ways: concurrent callers for one key share a single compute, a
 * failed compute is counted but not stored, and the policy bounds entries by count and by age. The
 * age test reads time through a nanosecond clock lambda.
 */
package com.altatix.cache

import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class MemoryCacheTest {
    private val scope = CoroutineScope(Dispatchers.Default)

    @Test
    fun `many callers at once share one compute`() = runBlocking {
        val cache = MemoryCache<String, Int>(scope, MemoryPolicy(10))
        val computes = AtomicInteger()
        // The gate holds the compute open while the other callers arrive.
        val gate = CompletableDeferred<Unit>()
        val callers = List(20) {
            scope.async { cache.get("k") { computes.incrementAndGet(); gate.await(); 42 } }
        }
        gate.complete(Unit)
        assertEquals(List(20) { 42 }, callers.awaitAll())
        assertEquals(1, computes.get())
        // The other 19 count as hits, whether they joined the running compute or found the stored
        // value.
        assertEquals(CacheStats(hits = 19, loads = 1, failures = 0), cache.stats)
        assertEquals(42, cache.peek("k"))
    }

    @Test
    fun `a failure is not stored and the next call computes again`() = runBlocking {
        val cache = MemoryCache<String, Int>(scope, MemoryPolicy(10))
        // The inner runBlocking gives assertThrows a lambda that does not suspend.
        assertThrows<IllegalStateException> { runBlocking { cache.get("k") { error("down") } } }
        assertNull(cache.peek("k"))
        assertEquals(7, cache.get("k") { 7 })
        // loads counts both computes, the failed one included.
        assertEquals(CacheStats(hits = 0, loads = 2, failures = 1), cache.stats)
    }

    @Test
    fun `the policy bounds entries by count and age`() = runBlocking {
        var nanos = 0L
        // Unconfined computes complete inside get, so Caffeine has weighed each entry when get returns.
        val inline = CoroutineScope(Dispatchers.Unconfined)
        val cache = MemoryCache<Int, Int>(inline, MemoryPolicy(2, age = Duration.ofMinutes(1))) { nanos }
        // Three keys against a limit of 2 leave 2 entries.
        for (key in 1..3) cache.get(key) { key }
        assertEquals(2L, cache.size)
        // Two minutes exceeds the one-minute age, so both entries expire.
        nanos += Duration.ofMinutes(2).toNanos()
        assertEquals(0L, cache.size)
        cache.get(1) { 1 }
        cache.get(2) { 2 }
        // The predicate is tested against keys, so only key 1 goes.
        cache.invalidateIf { it == 1 }
        assertEquals(listOf(null, 2), listOf(cache.peek(1), cache.peek(2)))
    }
}
