package com.altatix.cache

import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A cache of answers that are valid only while every input to them is
 * unchanged, which is expressed as a [fingerprint] of those inputs.
 *
 * The fingerprint travels with the stored answer. Lookups compare it, so
 * invalidation is nothing more than changing an input - the fingerprint no
 * longer matches and the next call recomputes - and a failed answer is never
 * written because [compute] either returns a value or throws.
 *
 * Answers are keyed by a coarse ([scope] to [slot]) pair plus the fingerprint,
 * so a write that dirties a scope can drop its slots without knowing the
 * fingerprints involved.
 *
 * Two layers: the in-process [MemoryCache] for repeats within a session, and,
 * only when [keepOn] is given, a [DiskSpace] for repeats across launches.
 * A failure is not stored, so a transient failure does not stick.
 */
public class KeptAnswers<V : Any>(
    scope: CoroutineScope,
    public val policy: MemoryPolicy,
    private val write: (V) -> ByteArray,
    private val read: (ByteArray) -> V,
    private val keep: (V) -> Boolean = { true },
    ticker: (() -> Long)? = null,
) {
    private val answers = MemoryCache<Key, V>(scope, policy, ticker)
    private val disk = AtomicReference<DiskSpace?>(null)

    private val hits = AtomicLong()
    private val loads = AtomicLong()
    private val failures = AtomicLong()

    /**
     * Keep answers across launches as well.
     */
    public fun keepOn(space: DiskSpace) {
        disk.set(space)
    }

    /** The space this holds onto, when one is attached. */
    public val space: DiskSpace? get() = disk.get()

    /**
     * The answer for [scope]/[slot], valid when stored for the same
     * [fingerprint]. A fingerprint mismatch - or [fresh] - recomputes, so the
     * stale entry is replaced rather than served.
     */
    public suspend fun get(scope: String, slot: String, fingerprint: String, fresh: Boolean = false, compute: suspend () -> V): V {
        val key = Key(scope, slot, fingerprint)
        if (fresh && answers.peek(key) != null) answers.invalidate(key)

        // The loader runs only on a memory miss, so a call where it never ran counts as a memory
        // hit.
        var loaded = false
        return try {
            answers.get(key) {
                loaded = true
                val space = disk.get()
                // Fresh skips the stored copy too, or it would hand back the answer being
                // replaced.
                val cached = if (fresh || space == null) null else stored(space, scope, slot, fingerprint)
                if (cached != null) {
                    hits.incrementAndGet()
                    cached
                } else {
                    loads.incrementAndGet()
                    val made = try {
                        compute()
                    } catch (thrown: Throwable) {
                        failures.incrementAndGet()
                        throw thrown
                    }
                    // The answer is returned whether or not it is kept.
                    if (!keep(made)) throw NotKept(made)
                    if (space != null) store(space, scope, slot, fingerprint, made)
                    made
                }
            }.also { if (!loaded) hits.incrementAndGet() }
        } catch (kept: NotKept) {
            // NotKept only ever wraps a value returned by compute, so the answer is a V.
            @Suppress("UNCHECKED_CAST")
            kept.answer as V
        }
    }

    private suspend fun stored(space: DiskSpace, scope: String, slot: String, fingerprint: String): V? =
        withContext(Dispatchers.IO) {
            // A missing, corrupt or unreadable blob becomes null, so the answer is recomputed
            // rather than the call failing.
            runCatching {
                space.get(scope, slot)?.let { blob ->
                    val cut = blob.indexOf(SEPARATOR)
                    // When fingerprints come from fingerprint() they are hex and hold no 0x0A, so
                    // the first separator marks the cut even if the written answer contains that
                    // byte. A blob stored under another fingerprint reads as a miss.
                    if (cut >= 0 && String(blob, 0, cut, Charsets.US_ASCII) == fingerprint) {
                        read(blob.copyOfRange(cut + 1, blob.size))
                    } else {
                        null
                    }
                }
            }.getOrNull()
        }

    private suspend fun store(space: DiskSpace, scope: String, slot: String, fingerprint: String, answer: V): Result<Unit> =
        withContext(Dispatchers.IO) {
            // A failed store comes back as a Result that the caller drops, so the computed answer
            // is still served.
            runCatching {
                // Stored as the fingerprint, a separator byte, then the written answer.
                space.put(scope, slot, fingerprint.toByteArray(Charsets.US_ASCII) + SEPARATOR + write(answer))
            }
        }

    /** Drop the answers recorded for [slot] in [scope] - the input changed. */
    public fun invalidate(scope: String, slot: String) {
        // This matches every fingerprint stored for the slot.
        answers.invalidateIf { it.scope == scope && it.slot == slot }
        // Also drop the stored copy, or a restart would hand back what was just
        // invalidated.
        runCatching { disk.get()?.remove(scope, slot) }
    }

    /**
     * Drop every answer from memory. The on-space copies are untouched: they
     * self-invalidate through their fingerprint.
     */
    public fun invalidateAll(): Unit = answers.invalidateAll()

    /** How many answers are held in memory. */
    public val size: Long get() = answers.size

    /** Hit/load/failure counts since this was built. */
    public val stats: CacheStats
        get() = CacheStats(hits.get(), loads.get(), failures.get())

    private data class Key(val scope: String, val slot: String, val fingerprint: String)

    // It has no stack trace or suppression, which keeps this control-flow throw cheap.
    private class NotKept(val answer: Any) : RuntimeException(null, null, false, false)

    public companion object {
        /**
         * A stable, space-friendly fingerprint of the inputs an answer was
         * computed over. Distinct parts must stay distinct, so this does not
         * rely on the parts' own encoding; a missing part is distinct from an
         * empty one.
         */
        public fun fingerprint(vararg parts: String?): String {
            val digest = MessageDigest.getInstance("SHA-256")
            for (part in parts) {
                val bytes = part?.toByteArray(Charsets.UTF_8)
                // Length-prefixing keeps the parts apart: ("ab", "c") hashes "2:ab1:c" and ("a",
                // "bc") hashes "1:a2:bc". Null is "-", while "" is "0:".
                val length = if (bytes == null) "-" else "${bytes.size}:"
                digest.update(length.toByteArray(Charsets.US_ASCII))
                if (bytes != null) digest.update(bytes)
            }
            // The 32 digest bytes give 64 lowercase hex characters.
            return digest.digest().joinToString("") { "%02x".format(it) }
        }

        private const val SEPARATOR: Byte = 0x0A
    }
}
