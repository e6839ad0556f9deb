/*
 * Runs each cache kind once against a temporary SQLite file and prints what comes back. A disk
 * space stores bytes by scope and key. A memory cache computes on a miss. A revalidating cache
 * asks its source with the last validator. Kept answers are computed in memory and also written to
 * a disk space. The shared registry then reports on all four and clears them, all inside the `use`
 * block so that the file stays open until the last clear.
 */
import com.altatix.cache.CacheRegistry
import com.altatix.cache.DiskCache
import com.altatix.cache.DiskPolicy
import com.altatix.cache.KeptAnswers
import com.altatix.cache.MemoryCache
import com.altatix.cache.MemoryPolicy
import com.altatix.cache.RevalidatingCache
import com.altatix.cache.RevalidatingCache.Answer
import java.nio.file.Files
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

// Uses the library as a caller outside it would, and prints what it got.
fun main() = runBlocking {
    // The caches' computes belong to this scope, not to runBlocking, which would wait on them.
    val scope = CoroutineScope(Dispatchers.Default)
    // A fresh temporary directory means every run starts from an empty file.
    val file = Files.createTempDirectory("example").resolve("cache.db")
    DiskCache.open(file).use { disk ->
        val thumbs = disk.space("thumbs", version = 1, DiskPolicy(idle = Duration.ofDays(7)))
        thumbs.put("album", "cover", "a picture".toByteArray())
        println("disk: ${thumbs.get("album", "cover")?.decodeToString()}, ${disk.bytes} bytes")

        val squares = MemoryCache<Int, Int>(scope, MemoryPolicy(maxEntries = 100))
        // The second compute would throw if it ran, so the printed 144 shows it came from the
        // cache.
        println("memory: ${squares.get(12) { 144 }}, again ${squares.get(12) { error("not asked") }}")

        val pages = RevalidatingCache<String, String>(scope, MemoryPolicy(100))
        // A freshness of zero makes "home v1" stale at once, so the next get asks the source with
        // validator "v1".
        pages.get("/") { Answer.Changed("home v1", validator = "v1", fresh = Duration.ZERO) }
        println("revalidating: ${pages.get("/") { validator -> println("asked with $validator"); Answer.Unchanged(Duration.ofMinutes(5)) }}")

        // The two lambdas turn an Int into decimal text bytes and back, which lets an answer be
        // stored on disk.
        val sums = KeptAnswers<Int>(scope, MemoryPolicy(100), { it.toString().toByteArray() }, { it.decodeToString().toInt() })
        sums.keepOn(disk.space("sums", version = 1))
        // The temporary file holds no answer yet, so the compute runs and prints 3.
        println("kept: ${sums.get("sheet", "total", KeptAnswers.fingerprint("1", "2")) { 3 }}")

        val registry = CacheRegistry.shared
        registry.register("squares", squares)
        registry.register("pages", pages)
        registry.register("sums", sums)
        // A disk space is registered without a name and reports under its own, here "thumbs".
        registry.register(thumbs)
        registry.reports().forEach(::println)
        println("cleared ${registry.clear()}")
    }
}
