/*
 * Collects named caches of several kinds so they can be reported on and cleared together. Each
 * register overload turns a cache into a report-building lambda and a clear action, both stored
 * under the name in a concurrent map. Reports are built only when reports() runs, so they reflect
 * the caches at that moment. The companion's words functions turn policies and durations into the
 * short text used in reports.
 */
package com.altatix.cache

import java.time.Duration
import java.util.concurrent.ConcurrentHashMap

/**
 * The constructor is internal, so code outside the module uses shared rather than creating its own
 * registry.
 */
class CacheRegistry internal constructor() {

    fun register(
        name: String,
        cache: MemoryCache<*, *>,
    ) {
        // Memory caches report no byte count or scopes, and stats is read once per report so that
        // all three counters come from the same read.
        register(
            name = name,
            report = {
                val stats = cache.stats
                CacheReport(
                    name = name,
                    kind = CacheReport.MEMORY,
                    entries = cache.size,
                    bytes = null,
                    scopes = null,
                    hits = stats.hits,
                    loads = stats.loads,
                    failures = stats.failures,
                    policy = words(cache.policy),
                )
            },
            clear = cache::invalidateAll,
        )
    }

    fun register(
        name: String,
        cache: RevalidatingCache<*, *>,
    ) {
        // The source's conditional asks are reported as loads, and the unchanged count appears
        // only inside the policy text.
        register(
            name = name,
            report = {
                val stats = cache.stats
                CacheReport(
                    name = name,
                    kind = CacheReport.MEMORY,
                    entries = cache.size,
                    bytes = null,
                    scopes = null,
                    hits = stats.hits,
                    loads = stats.asks,
                    failures = stats.failures,
                    policy = "${words(cache.policy)} · fresh as the source says, then " +
                        "asked if changed (${stats.unchanged} unchanged)",
                )
            },
            clear = cache::invalidateAll,
        )
    }

    fun register(
        name: String,
        answers: KeptAnswers<*>,
    ) {
        // Kept answers are reported as memory caches even when they also write to a disk space,
        // and that space's name is only appended to the policy text.
        register(
            name = name,
            report = {
                val stats = answers.stats
                val disk = answers.space?.let { " · on disk as ${it.name}" }.orEmpty()
                CacheReport(
                    name = name,
                    kind = CacheReport.MEMORY,
                    entries = answers.size,
                    bytes = null,
                    scopes = null,
                    hits = stats.hits,
                    loads = stats.loads,
                    failures = stats.failures,
                    policy = "${words(answers.policy)} · by a hash of what it was made from$disk",
                )
            },
            clear = answers::invalidateAll,
        )
    }

    fun register(space: DiskSpace) {
        // Disk spaces register under their own name and leave hits, loads and failures to
        // CacheReport's defaults.
        register(
            name = space.name,
            report = {
                val stats = space.stats()
                CacheReport(
                    name = space.name,
                    kind = CacheReport.DISK,
                    entries = stats.entries,
                    bytes = stats.bytes,
                    scopes = stats.scopes,
                    policy = words(space.policy),
                )
            },
            clear = space::clearAll,
        )
    }

    fun register(
        name: String,
        report: () -> CacheReport,
        clear: () -> Unit,
    ) {
        // Registering the same name again replaces the earlier report and clear pair.
        caches[name] = Registered(report, clear)
    }

    // Caches whose report fails are left out.
    fun reports(): List<CacheReport> = caches.entries
        .sortedBy { it.key }
        .mapNotNull { (_, entry) -> runCatching { entry.report() }.getOrNull() }

    // Returns how many of the matching caches were cleared without failing.
    fun clear(name: String? = null): Int {
        // A null name clears every registered cache, and a clear that throws is not counted but
        // does not stop the rest.
        return caches.entries
            .asSequence()
            .filter { (registered, _) -> name == null || registered == name }
            .count { (_, entry) -> runCatching { entry.clear() }.isSuccess }
    }

    private val caches = ConcurrentHashMap<String, Registered>()

    private class Registered(
        val report: () -> CacheReport,
        val clear: () -> Unit,
    )

    companion object {
        /** The process-wide registry. */
        val shared = CacheRegistry()

        // For example, 500 entries with a 10-minute idle limit and no age gives "500 entries ·
        // idle 10 min"; unset limits are dropped.
        fun words(policy: MemoryPolicy): String =
            listOf(
                if (policy.maxEntries == 1L) "1 entry" else "${policy.maxEntries} entries",
                policy.idle?.let { "idle ${words(it)}" },
                policy.age?.let { "age ${words(it)}" },
            ).filterNotNull().joinToString(" · ")

        // With neither idle nor age set, the text is "until cleared".
        fun words(policy: DiskPolicy): String = listOfNotNull(
            policy.idle?.let { "idle ${words(it)}" },
            policy.age?.let { "age ${words(it)}" },
        ).joinToString(" · ").ifEmpty { "until cleared" }

        // Picks the largest unit that divides the duration exactly. For example, 90 minutes fails
        // the hour check because it is not exactly 1 h, so it gives "90 min", and zero falls
        // through to "0 ms".
        fun words(time: Duration): String = when {
            time.toDays() >= 1 && time == Duration.ofDays(time.toDays()) -> "${time.toDays()} ${if (time.toDays() == 1L) "day" else "days"}"
            time.toHours() >= 1 && time == Duration.ofHours(time.toHours()) -> "${time.toHours()} h"
            time.toMinutes() >= 1 && time == Duration.ofMinutes(time.toMinutes()) -> "${time.toMinutes()} min"
            time.toSeconds() >= 1 && time == Duration.ofSeconds(time.toSeconds()) -> "${time.toSeconds()} s"
            time == Duration.ofMillis(time.toMillis()) -> "${time.toMillis()} ms"
            else -> "${time.toNanos()} ns"
        }
    }
}
