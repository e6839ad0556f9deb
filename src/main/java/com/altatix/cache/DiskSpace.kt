/*
 * Stores and reads byte values for one named space in a SQLite database, keyed by scope and key,
 * and hides entries whose expires_at has passed. Reads go through a chunked IN query or a
 * whole-scope scan, and a hit may then touch the scope's read_at row. Writes first upsert the
 * scope row with this space's version, then batch-replace the entries with an expiry taken from
 * policy.age. A shared atomic counter of written entries calls the injected sweep callback once
 * enough have accumulated. All timestamps come from the injected clock.
 */
package com.altatix.cache

import com.altatix.sqlite.SqliteDatabase
import com.altatix.sqlite.batch
import com.altatix.sqlite.execute
import com.altatix.sqlite.jdbc
import com.altatix.sqlite.query
import java.util.concurrent.atomic.AtomicInteger

/** One cache space. Every call is synchronous; it blocks the calling thread until done. */
class DiskSpace internal constructor(
    private val db: SqliteDatabase,
    val name: String,
    val version: Int,
    val policy: DiskPolicy,
    private val clock: () -> Long,
    private val sweep: (DiskSpace) -> Unit,
) {
    /**
     * Counts entries written since the last sweep and is shared by all threads that use this
     * space.
     */
    private val writes = AtomicInteger()
    /**
     * With an idle policy this is a quarter of the idle time, capped at one hour. For example, a
     * 2-hour idle gives 7,200,000 / 4 = 1,800,000 ms. Without an idle policy it is one hour.
     */
    private val touchEvery: Long = policy.idle?.let { minOf(TOUCH_EVERY_MS, it.toMillis() / 4) } ?: TOUCH_EVERY_MS

    // Read.

    fun get(scope: String, key: String): ByteArray? = getAll(scope, listOf(key))[key]

    /**
     * Keys with no live entry are left out of the result. Duplicate keys collapse into a single
     * map entry.
     */
    fun getAll(scope: String, keys: Collection<String>): Map<String, ByteArray> {
        if (keys.isEmpty()) return emptyMap()
        // The same now is used both to filter out expired rows and to stamp read_at.
        val now = clock()
        val found: MutableMap<String, ByteArray>
        // 2,000 keys still take the chunked path, while 2,001 switch to a scan.
        if (keys.size > SCAN_FROM) {
            // For a large batch, read the whole scope once and keep only the keys asked for.
            val wanted = keys.toHashSet()
            found = LinkedHashMap()
            for ((key, value) in scan(scope, now)) if (key in wanted) found[key] = value
        } else {
            found = HashMap()
            db.read { tx ->
                for (chunk in keys.chunked(CHUNK)) {
                    // A full chunk binds 500 placeholders plus space, scope and now, which makes
                    // 503 parameters.
                    val marks = chunk.joinToString(",") { "?" }
                    tx.jdbc.query(
                        "SELECT key, value FROM cache_entries WHERE space = ? AND scope = ? AND key IN " +
                            "($marks) AND (expires_at IS NULL OR expires_at > ?)",
                        arrayOf(name, scope, *chunk.toTypedArray(), now),
                    ) { found[it.getString(1)] = it.getBytes(2) }
                }
            }
        }
        // Misses do not refresh read_at, so a scope that is only probed keeps its old stamp.
        if (found.isNotEmpty()) touch(scope, now)
        return found
    }

    /** Every live entry for a scope. */
    fun all(scope: String): Map<String, ByteArray> {
        val now = clock()
        val found = scan(scope, now)
        if (found.isNotEmpty()) touch(scope, now)
        return found
    }

    private fun scan(scope: String, now: Long): Map<String, ByteArray> {
        val found = HashMap<String, ByteArray>()
        db.read { tx ->
            tx.jdbc.query(
                "SELECT key, value FROM cache_entries WHERE space = ? AND scope = ? " +
                    "AND (expires_at IS NULL OR expires_at > ?)",
                arrayOf<Any?>(name, scope, now),
            ) { found[it.getString(1)] = it.getBytes(2) }
        }
        return found
    }

    // Write.

    fun put(scope: String, key: String, value: ByteArray) = putAll(scope, mapOf(key to value))

    fun putAll(scope: String, entries: Map<String, ByteArray>) {
        if (entries.isEmpty()) return
        val now = clock()
        // A null expiry means the entry never expires, which the reads match through expires_at IS
        // NULL. For example, an age of 10 minutes at now = 1,000 gives 601,000.
        val expires = policy.age?.let { now + it.toMillis() }
        db.write { tx ->
            // Record the scope and its version before writing the entries.
            tx.jdbc.execute(
                "INSERT INTO cache_scopes (space, scope, version, read_at) VALUES (?, ?, ?, ?) " +
                    "ON CONFLICT (space, scope) DO UPDATE SET read_at = excluded.read_at, version = excluded.version",
                arrayOf<Any?>(name, scope, version, now),
            )
            // An existing key is overwritten together with its size and both timestamps.
            tx.jdbc.batch(
                "INSERT OR REPLACE INTO cache_entries " +
                    "(space, scope, key, value, bytes, written_at, expires_at) VALUES (?, ?, ?, ?, ?, ?, ?)",
                entries.entries,
            ) { (key, value) -> arrayOf(name, scope, key, value, value.size, now, expires) }
        }
        // Run a sweep after every DiskCache.SWEEP_EVERY (256) written entries.
        if (writes.addAndGet(entries.size) >= DiskCache.SWEEP_EVERY) {
            // The counter is reset rather than decremented, so a single putAll of 300 entries
            // triggers one sweep and the extra 44 are not carried over.
            writes.set(0)
            // The sweep runs on the caller's thread after the write transaction has returned.
            sweep(this)
        }
    }

    /**
     * The scope row stays in place even when its last entry is removed.
     */
    fun remove(scope: String, key: String) {
        db.write {
            it.jdbc.execute("DELETE FROM cache_entries WHERE space = ? AND scope = ? AND key = ?", arrayOf<Any?>(name, scope, key))
        }
    }

    /**
     * Deleting the scope row means later touches find nothing and return until putAll recreates
     * it.
     */
    fun clear(scope: String) {
        db.write { tx ->
            tx.jdbc.execute("DELETE FROM cache_entries WHERE space = ? AND scope = ?", arrayOf<Any?>(name, scope))
            tx.jdbc.execute("DELETE FROM cache_scopes WHERE space = ? AND scope = ?", arrayOf<Any?>(name, scope))
        }
    }

    // Inspect.

    fun count(scope: String): Int {
        val now = clock()
        // COUNT(*) always yields one row, so first() has a row to return.
        return db.read {
            it.jdbc.query(
                "SELECT COUNT(*) FROM cache_entries WHERE space = ? AND scope = ? AND (expires_at IS NULL OR expires_at > ?)",
                arrayOf<Any?>(name, scope, now),
            ) { row -> row.getInt(1) }.first()
        }
    }

    fun clearAll() {
        db.write { tx ->
            tx.jdbc.execute("DELETE FROM cache_entries WHERE space = ?", arrayOf<Any?>(name))
            tx.jdbc.execute("DELETE FROM cache_scopes WHERE space = ?", arrayOf<Any?>(name))
        }
    }

    /** What this space holds right now. */
    fun stats(): DiskStats {
        val now = clock()
        // COALESCE makes an empty space report 0 bytes instead of NULL.
        return db.read {
            it.jdbc.query(
                "SELECT COUNT(*), COALESCE(SUM(bytes), 0), COUNT(DISTINCT scope) FROM cache_entries " +
                    "WHERE space = ? AND (expires_at IS NULL OR expires_at > ?)",
                arrayOf<Any?>(name, now),
            ) { row -> DiskStats(row.getLong(1), row.getLong(2), row.getInt(3)) }.first()
        }
    }

    /** Runs the sweep for this space. */
    fun sweep() = sweep.invoke(this)

    // Stamp "read_at" at most once per touchEvery instead of on every read.
    private fun touch(scope: String, now: Long) {
        // Only putAll creates scope rows; if none exists, touch does nothing.
        val recorded = db.read {
            it.jdbc.query(
                "SELECT read_at FROM cache_scopes WHERE space = ? AND scope = ?",
                arrayOf<Any?>(name, scope),
            ) { row -> row.getLong(1) }.firstOrNull()
        } ?: return
        // Skips if the clock has gone back, or if less than touchEvery has passed. For example,
        // with a recorded value of 1,000, any now below 3,601,000 is skipped under the one-hour
        // default.
        if (now <= recorded || now - recorded < touchEvery) return
        // Only ever move the stamp forward.
        db.write {
            // The read_at < ? guard stops a concurrent touch or write from moving the stamp
            // backward.
            it.jdbc.execute(
                "UPDATE cache_scopes SET read_at = ? WHERE space = ? AND scope = ? AND read_at < ?",
                arrayOf<Any?>(now, name, scope, now),
            )
        }
    }

    companion object {
        // Keeps each query under SQLite's 999-bound-parameter limit.
        private const val CHUNK = 500

        // Above this many keys, the whole scope is read instead of a chunked IN (...) query.
        private const val SCAN_FROM = 2_000

        /**
         * One hour is 3,600,000 ms.
         */
        const val TOUCH_EVERY_MS = 60 * 60 * 1_000L
    }
}
