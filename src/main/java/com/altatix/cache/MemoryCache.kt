package com.altatix.cache

import com.github.benmanes.caffeine.cache.Caffeine
import com.github.benmanes.caffeine.cache.Scheduler
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.future.asCompletableFuture
import kotlinx.coroutines.future.asDeferred

/**
 * An in-process single-flight memory cache.
 *
 * [get] runs a compute once per key while it is cached, even when many callers
 * ask at the same moment. The work runs in a supervised child [Job] of the [scope]
 * scope, isolated from any one caller's cancellation, and a waiter observes only its own
 * cancellation. A failed compute is never stored, so its error is retried by the next caller.
 *
 * @param K the key type.
 * @param V the stored value type.
 * @param scope the scope compute work belongs to.
 * @param policy the eviction rules.
 * @param ticker an optional time source in nanoseconds; when absent, the system scheduler is used.
 */
class MemoryCache<K : Any, V : Any>(
    scope: CoroutineScope,
    val policy: MemoryPolicy,
    ticker: (() -> Long)? = null,
) {
    /**
     * The child SupervisorJob keeps one failed compute from cancelling other computes or the
     * caller's scope, while cancelling the given scope still cancels every compute.
     */
    private val scope = CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext[Job]))
    private val hits = AtomicLong()
    private val loads = AtomicLong()
    private val failures = AtomicLong()

    private val cache = Caffeine.newBuilder()
        .maximumSize(policy.maxEntries)
        .apply { policy.idle?.let(::expireAfterAccess) }
        .apply { policy.age?.let(::expireAfterWrite) }
        // Run cache maintenance inline on the calling thread rather than on a shared pool.
        .executor(Runnable::run)
        .apply {
            // Without the scheduler, expired entries are dropped only during later cache activity.
            if (ticker != null) ticker(ticker) else scheduler(Scheduler.systemScheduler())
        }
        .buildAsync<K, V>()

    /**
     * Returns the value for [key], running [compute] once. A cancelled waiter does not abort the
     * compute other callers are sharing.
     */
    suspend fun get(key: K, compute: suspend () -> V): V {
        while (true) {
            var mine: Deferred<V>? = null
            val future = cache.get(key) { _, _ ->
                loads.incrementAndGet()
                // LAZY means the compute starts only after Caffeine has stored the future, so it
                // never completes before its entry exists.
                val computing = scope.async(start = CoroutineStart.LAZY) { compute() }
                // A cause is non-null for cancellation as well as errors, so both count as
                // failures.
                computing.invokeOnCompletion { if (it != null) failures.incrementAndGet() }
                mine = computing
                computing.asCompletableFuture()
            }
            // Copied to a val because a captured var cannot be smart-cast; it is non-null only for
            // the caller whose lambda ran.
            val started = mine
            if (started != null) {
                started.start()
            } else if (future.isCompletedExceptionally) {
                // A failed compute is never cached and Caffeine can hand it back to a waiter instead of
                // retrying. Retry here, calling compute ourselves, so a caller is never fed another
                // caller's error and a later call recomputes.
                cache.asMap().remove(key, future)
                continue
            } else {
                // Joining a compute still in flight also counts as a hit.
                hits.incrementAndGet()
            }
            // Wait for the value under this caller's own cancellation.
            return future.asDeferred().await()
        }
    }

    /**
     * The cached value for [key] if it is present and complete, else null. Returns null rather than
     * blocking for an in-flight entry, so it suits acting only on a value already at hand.
     */
    fun peek(key: K): V? {
        val entry = cache.getIfPresent(key)
        // getNow is reached only for a done, non-failed future, so it never blocks or throws here.
        return if (entry != null && entry.isDone && !entry.isCompletedExceptionally) entry.getNow(null) else null
    }

    /** Removes a single entry; the next [get] recomputes. No effect on other keys. */
    fun invalidate(key: K) = cache.synchronous().invalidate(key)

    /** Removes every entry whose key matches [gone]. */
    fun invalidateIf(gone: (K) -> Boolean) {
        // The keys are a snapshot, so a matching key inserted after the filter stays; in-flight
        // entries that match are removed.
        cache.synchronous().invalidateAll(cache.asMap().keys.filter(gone))
    }

    /** Removes every entry. */
    fun invalidateAll() = cache.synchronous().invalidateAll()

    /**
     * The number of entries, computed after pending evictions are applied so it tracks the
     * configured bound.
     */
    val size: Long
        get() {
            val sync = cache.synchronous()
            sync.cleanUp()
            return sync.estimatedSize()
        }

    /** Hit, load, and failure counters for observability. */
    val stats: CacheStats
        get() = CacheStats(hits.get(), loads.get(), failures.get())
}
