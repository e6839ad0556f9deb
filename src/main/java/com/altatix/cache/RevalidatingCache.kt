package com.altatix.cache

import java.time.Duration
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A cache that keeps just **one** entry per key, and checks it against the source every so often instead of
 * replacing it on a timer.
 *
 * This layers on [MemoryCache] and leaves the original alone. **A value is asked about, but never torn
 * down and rebuilt.** When the source is asked, it gets the validator from its last answer and may reply
 * *not changed*, which only re-stamps the kept value.
 *
 * Freshness is this caller's call: the source says in each [Answer] how long the value may be handed back
 * before it is asked again. Until then, an entry is handed back untouched and the source isn't asked at all.
 *
 * The hit path doesn't touch the lock. Checks for the same key are serialized, and callers that waited
 * while another one checked take its result (or its failure) instead of asking again.
 *
 * Bound it with [MemoryPolicy.maxEntries].
 */
class RevalidatingCache<K : Any, V : Any>(
    scope: CoroutineScope,
    val policy: MemoryPolicy,
    ticker: (() -> Long)? = null,
) {
    private val nanos: () -> Long = ticker ?: { System.nanoTime() }

    /**
     * What the source has to say when it's asked about a key.
     */
    sealed interface Answer<out V> {
        /**
         * How long from now to hand this one back before checking it again.
         */
        val fresh: Duration

        /**
         * New or different. The entry now holds [value], with [validator] for next time.
         */
        data class Changed<out V>(
            val value: V,
            val validator: String?,
            override val fresh: Duration
        ) : Answer<V>

        /**
         * "You already have the latest." The entry is kept, only its age resets.
         */
        data class Unchanged(
            override val fresh: Duration
        ) : Answer<Nothing>
    }

    /**
     * The value last handed back, with its validator and when it was checked.
     */
    private class Kept<V>(
        val value: V,
        val validator: String?,
        val checkedAt: Long,
        val freshNanos: Long,
    )

    /**
     * Per-key state: the kept value, the last failure, and how many checks have finished.
     */
    private class Entry<V> {
        val lock: Mutex = Mutex()

        /**
         * Volatile because the hit path reads these fields without the lock.
         */
        @Volatile
        var kept: Kept<V>? = null

        @Volatile
        var failed: Throwable? = null

        @Volatile
        var checks: Long = 0
    }

    /**
     * Fresh while less than [Kept.freshNanos] have passed since it was checked.
     */
    private fun Kept<V>.isFresh(now: Long): Boolean = now - checkedAt < freshNanos

    /**
     * @param refresh true to ask the source even when the kept value is still fresh.
     */
    suspend fun get(
        key: K,
        refresh: Boolean = false,
        ask: suspend (validator: String?) -> Answer<V>,
    ): V {
        val entry = entries.get(key) { Entry() }
        // Read before taking the lock. If the count has moved by the time the lock is held,
        // another caller finished a check while this one waited.
        val seen = entry.checks
        val cached = entry.kept

        // Lock-free hit path. Setting refresh always goes on to the lock.
        if (cached != null && !refresh && cached.isFresh(nanos())) {
            fresh.incrementAndGet()
            return cached.value
        }

        return entry.lock.withLock {
            val kept = entry.kept

            // This also applies with refresh set, so a waiter takes the check that just finished
            // rather than asking again. With no failure and nothing kept, it falls through and
            // asks.
            if (entry.checks != seen) {
                // Someone else got there while we were waiting.
                entry.failed?.let { throw it }

                if (kept != null) {
                    fresh.incrementAndGet()
                    return@withLock kept.value
                }
            }

            val answer = try {
                ask(kept?.validator)
            } catch (e: CancellationException) {
                // This caller was cancelled: no failure of the check, so waiters ask again.
                throw e
            } catch (e: Throwable) {
                failures.incrementAndGet()

                // Kept so that callers already waiting on the lock re-throw it.
                entry.failed = e
                // A failure also counts as a finished check, so callers that were waiting re-throw
                // it instead of asking again.
                entry.checks = entry.checks + 1

                throw e
            }

            val now = nanos()
            // A negative duration is clamped to 0. With 0, now - checkedAt < 0 is never true, so
            // the next get asks again. For example, 30 s gives 30_000_000_000.
            val freshNanos = answer.fresh.toNanos().coerceAtLeast(0)

            val next = when (answer) {
                is Answer.Changed -> {
                    changed.incrementAndGet()
                    Kept(answer.value, answer.validator, now, freshNanos)
                }

                is Answer.Unchanged -> {
                    // Only a kept value that was sent with a validator can be confirmed as unchanged.
                    val before =
                        kept?.takeIf { it.validator != null }
                            ?: error("The source said unchanged, but was given nothing to compare with")

                    unchanged.incrementAndGet()
                    Kept(before.value, before.validator, now, freshNanos)
                }
            }

            entry.kept = next
            // Cleared so that later waiters don't re-throw an error from an earlier check.
            entry.failed = null
            // The count is bumped last, after the new value is stored and the old failure cleared,
            // so a waiter that sees the new count also sees that value.
            entry.checks = entry.checks + 1

            next.value
        }
    }

    /**
     * Read without asking for a check. Returns null when nothing is kept for the key.
     */
    fun peek(key: K): V? = entries.peek(key)?.kept?.value

    /**
     * Throw away one entry by force. The next lookup will be treated as a miss.
     */
    fun invalidate(key: K) {
        // A caller that already holds the old Entry finishes its check on it. The next lookup
        // starts from a new Entry.
        entries.invalidate(key)
    }

    /**
     * Sweep out the entries matching the predicate.
     */
    fun invalidateIf(gone: (K) -> Boolean) {
        entries.invalidateIf(gone)
    }

    /**
     * Throw away everything.
     */
    fun invalidateAll() {
        entries.invalidateAll()
    }

    /**
     * Item count.
     */
    val size: Long
        get() = entries.size

    /**
     * @property fresh Hit via a freshness check.
     *
     * @property unchanged Checked and confirmed a valid value.
     *
     * @property changed Checked and confirmed a new value.
     *
     * @property failures The check itself has failed.
     */
    data class Stats(
        val fresh: Long,
        val unchanged: Long,
        val changed: Long,
        val failures: Long
    ) {
        /**
         * The call returned a value. Freshness hits plus unchanged results.
         */
        val hits: Long
            get() =
                fresh + unchanged

        /**
         * Asked the source. An unchanged result, a changed result, and a failure all count as a call to the source.
         */
        val asks: Long
            get() =
                unchanged + changed + failures
    }

    private val entries = MemoryCache<K, Entry<V>>(scope, policy, ticker)

    // Counters behind [stats].
    private val fresh = AtomicLong()
    private val unchanged = AtomicLong()
    private val changed = AtomicLong()
    private val failures = AtomicLong()

    /**
     * Counts up the freshness hits, unchanged, changes and failures.
     */
    val stats: Stats get() = Stats(fresh.get(), unchanged.get(), changed.get(), failures.get())
}
