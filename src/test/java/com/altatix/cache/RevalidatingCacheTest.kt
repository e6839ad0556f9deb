/*
 * Tests RevalidatingCache with a nanosecond clock. Each compute receives the last stored validator
 * and answers either Changed (a new value, validator and freshness) or Unchanged (the same value,
 * fresh again for the given time). `asked` records the validator handed to each compute that
 * actually runs. The tests cover fresh values served without asking, stale or refreshed values
 * checked with the validator, Unchanged with no validator stored, and a shared check that fails or
 * is cancelled.
 */
package com.altatix.cache

import com.altatix.cache.RevalidatingCache.Answer
import java.time.Duration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.supervisorScope
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class RevalidatingCacheTest {
    private val scope = CoroutineScope(Dispatchers.Default)
    private var nanos = 0L
    private val cache = RevalidatingCache<String, String>(scope, MemoryPolicy(10)) { nanos }
    private val asked = mutableListOf<String?>()

    private suspend fun get(answer: Answer<String>, refresh: Boolean = false) =
        cache.get("k", refresh) { asked += it; answer }

    @Test
    fun `a fresh value is handed back, then checked with the last validator`() = runBlocking {
        assertEquals("v1", get(Answer.Changed("v1", "e1", Duration.ofSeconds(30))))
        assertEquals("v1", get(Answer.Changed("never", "e9", Duration.ZERO)))
        nanos += Duration.ofSeconds(31).toNanos()
        assertEquals("v1", get(Answer.Unchanged(Duration.ofSeconds(30))))
        assertEquals("v1", get(Answer.Changed("never", "e9", Duration.ZERO)))
        nanos += Duration.ofSeconds(31).toNanos()
        assertEquals("v2", get(Answer.Changed("v2", "e2", Duration.ZERO)))
        assertEquals("v2", get(Answer.Unchanged(Duration.ofSeconds(30)), refresh = true))
        // Trace: the first call asks with null and gets v1/e1. The second is fresh. After 31 s,
        // the check with e1 is Unchanged; the next call is fresh. After another 31 s, the check
        // with e1 brings v2/e2, and refresh asks with e2.
        assertEquals(listOf(null, "e1", "e1", "e2"), asked)
        // fresh comes from calls 2 and 4, unchanged from calls 3 and 6, changed from calls 1 and
        // 5.
        assertEquals(RevalidatingCache.Stats(fresh = 2, unchanged = 2, changed = 2, failures = 0), cache.stats)
        assertEquals("v2", cache.peek("k"))
    }

    @Test
    fun `unchanged with no validator kept is an error`() = runBlocking {
        get(Answer.Changed("v1", null, Duration.ZERO))
        // With a null validator stored, Unchanged has nothing to confirm and throws; v1 is kept.
        assertThrows<IllegalStateException> { runBlocking { get(Answer.Unchanged(Duration.ofSeconds(1))) } }
        assertEquals("v1", cache.peek("k"))
    }

    @Test
    fun `a caller that waited on a failed check takes its failure`() = runBlocking<Unit> {
        get(Answer.Changed("v1", "e1", Duration.ZERO))
        val gate = CompletableDeferred<Answer<String>>()
        // supervisorScope stops the failing children from cancelling runBlocking.
        supervisorScope {
            // UNDISPATCHED runs the first call up to gate.await, so its check is already in flight
            // when the waiter arrives.
            val first = async(start = CoroutineStart.UNDISPATCHED) { cache.get("k") { asked += it; gate.await() } }
            val waiter = async(start = CoroutineStart.UNDISPATCHED) { get(Answer.Changed("never", null, Duration.ZERO)) }
            gate.completeExceptionally(IllegalStateException("down"))
            assertEquals("down", runCatching { first.await() }.exceptionOrNull()?.message)
            assertEquals("down", runCatching { waiter.await() }.exceptionOrNull()?.message)
        }
        // The waiter joined that check instead of asking, so e1 appears once and the failure
        // counts once.
        assertEquals(listOf(null, "e1"), asked)
        assertEquals(1L, cache.stats.failures)
    }

    @Test
    fun `a cancelled check is no failure for the caller that waited`() = runBlocking<Unit> {
        get(Answer.Changed("v1", "e1", Duration.ZERO))
        val gate = CompletableDeferred<Answer<String>>()
        val first = async(start = CoroutineStart.UNDISPATCHED) { cache.get("k") { gate.await() } }
        val waiter = async(start = CoroutineStart.UNDISPATCHED) { get(Answer.Changed("v2", "e2", Duration.ZERO)) }
        first.cancel()
        // With the shared check cancelled, the waiter runs its own compute and gets v2.
        assertEquals("v2", waiter.await())
        assertEquals(0L, cache.stats.failures)
    }
}
