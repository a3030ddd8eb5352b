package com.altatix.workspace

import com.altatix.cache.CacheRegistry
import com.altatix.cache.CacheReport
import com.altatix.cache.MemoryCache
import com.altatix.cache.MemoryPolicy
import com.altatix.client.response.TreeResponse
import com.altatix.codeindexer.EXCLUDED_DIRECTORIES
import com.altatix.git.GitIgnores
import com.altatix.workspace.watch.ChangeFeed
import com.altatix.workspace.watch.FileWatcher
import com.altatix.workspace.watch.Watching

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.time.Duration
import java.util.TreeSet
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Keeps the listing of every file under the watched folder.
 *
 * While a [ChangeFeed] follows the folder, the listing is patched with the
 * reported changes instead of walking the whole folder again: each touched
 * path is re-statted, a file is added or removed, and a folder has its
 * subtree walked again. Whatever cannot be patched (a reset of the feed, an
 * edited ignore file, a truncated listing or one past [limit]) falls back to
 * one full walk, and a listing older than [age] is walked again as well.
 * Without a feed every read walks the folder.
 *
 * [wrote] records paths this process writes; they are applied on the next
 * patch, and the write count is part of the cache key, so a read after a
 * write does not serve a listing built before it.
 *
 * Only the newest listing is kept: older keys and keys of other roots are
 * dropped whenever the listing advances.
 */
class FileTreeCache(
    dispatcher: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(2),
    /** The age after which a listing is rebuilt even when no change was reported. */
    val age: Duration = AGE,
    private val limit: Int = MAX_FILES,
    /** An optional time source in nanoseconds; [System.nanoTime] when null. */
    ticker: (() -> Long)? = null,
) : AutoCloseable {
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)

    /** The time base of the listings. */
    private val nanos: () -> Long = ticker ?: System::nanoTime

    /** [age] in nanoseconds. */
    private val ageNanos = age.toNanos()

    /** Listings by key; [advance] keeps only the newest. */
    private val cache = MemoryCache<FileTreeKey, FileTreeListing>(
        scope = this.scope,
        policy = MemoryPolicy(maximumSize = ENTRIES, ttl = age),
        ticker = ticker,
    )

    /** A change feed together with the watch it belongs to. */
    private class Source(val feed: ChangeFeed, val watching: () -> Watching?)

    /** The feed being followed, if any. */
    @Volatile private var source: Source? = null

    /** Serializes the advancing of the listing when a new key misses. */
    private val advancing = Mutex()

    /** The newest listing built or advanced, the base for the next patch. */
    private val latest = AtomicReference<FileTreeListing?>()

    /** The ignore rules of the last full walk, with the root they were built for. */
    private var rules: Pair<Path, GitIgnores>? = null

    /** Paths this process wrote that are not yet applied to the listing. */
    private val written = ConcurrentLinkedQueue<String>()

    /** Bumped on every [wrote], so that no listing built earlier is reused. */
    private val writes = AtomicLong()

    /** Bumped by [clear], so that a walk built earlier cannot store itself over it. */
    private val epoch = AtomicLong()

    /** Full walks performed, for the cache report. */
    private val walks = AtomicLong()

    val walked: Long get() = walks.get()

    /** Follows the changes of the watched folder. */
    fun follow(feed: ChangeFeed, watching: () -> Watching?) {
        source = Source(feed, watching)
    }

    /**
     * The version a read of [root] would serve: the feed position plus the
     * writes counted, or null when no feed follows [root].
     */
    fun position(root: Path): Long? {
        val source = source ?: return null
        val watching = source.watching() ?: return null
        if (watching.root != root) return null
        // Adding the write count makes the value rise after a write even when the feed has not
        // moved.
        return source.feed.position + writes.get()
    }

    fun read(root: Path): TreeResponse {
        val source = source
        if (source != null) {
            val watching = source.watching()
            if (watching != null && watching.root == root) {
                // Blocks the calling thread until the listing is ready.
                return runBlocking { kept(source.feed, watching) }
            }
        }
        // Without a feed for this root nothing is cached: every call walks and reads the ignore
        // files again.
        return walk(root, root, GitIgnores(root), limit)
    }

    /**
     * Serves the listing for the current feed position and write count. A
     * listing built for another watch or older than [age] is dropped and
     * read once more.
     */
    private suspend fun kept(feed: ChangeFeed, watching: Watching): TreeResponse {
        var reloaded = false
        while (true) {
            val key = FileTreeKey(
                watching.root,
                feed.position,
                writes.get(),
                epoch.get(),
            )
            // Loads run one at a time under the mutex, so two new keys never patch or walk the
            // same base at once.
            val listing = cache.get(key) { advancing.withLock { advance(feed, watching, key) } }
            // The second pass accepts whatever loaded, so a listing that is stale at once cannot
            // loop forever.
            if (reloaded || (
                    listing.watching === watching &&
                        nanos() - listing.walkedAt < ageNanos
                    )
            ) {
                return listing.response
            }
            cache.invalidate(key)
            reloaded = true
        }
    }

    /**
     * Brings the newest listing to the position and count the key carries:
     * reuses it when it is already there, patches it when it can, and walks
     * the disk otherwise.
     */
    private fun advance(feed: ChangeFeed, watching: Watching, key: FileTreeKey): FileTreeListing {
        val held = latest.get()
        // Only a current listing of the same watch and epoch is a base.
        val base = held?.takeIf {
            // A stale base is not patched, so the age bound forces a full walk.
            it.watching === watching && it.epoch == key.epoch && nanos() - it.walkedAt < ageNanos
        }
        // A key older than the held listing is served the newer listing rather than a rebuilt old
        // one.
        if (base != null && base.position >= key.position && base.writes >= key.writes) {
            // Already at or past this key.
            return base
        }
        val next = base?.let { updated(it, feed, key.epoch) } ?: fromDisk(feed, watching, key.epoch)
        latest.set(next)
        // Drops keys of other roots and of older versions.
        cache.invalidateIf {
            it.root != key.root ||
                it.epoch < key.epoch ||
                it.position < key.position ||
                it.writes < key.writes
        }
        return next
    }

    /**
     * Walks the whole tree. The position and the write count are read before
     * the walk, so changes after them are applied by a later patch.
     */
    private fun fromDisk(feed: ChangeFeed, watching: Watching, epoch: Long): FileTreeListing {
        val mark = feed.position
        val counted = writes.get()
        // The walk below sees every write made so far, so queued paths are dropped rather than
        // applied again.
        written.clear()
        val at = nanos()
        // Kept so that a patch filters new paths with the same rules as this walk.
        val ignores = GitIgnores(watching.root).also { rules = watching.root to it }
        walks.incrementAndGet()
        return FileTreeListing(
            watching = watching,
            position = mark,
            writes = counted,
            epoch = epoch,
            walkedAt = at,
            response = walk(watching.root, watching.root, ignores, limit),
        )
    }

    /**
     * Patches [base] with the changes reported since its position and the
     * paths this process wrote, or returns null when it cannot, in which case
     * the caller walks the disk.
     */
    private fun updated(base: FileTreeListing, feed: ChangeFeed, epoch: Long): FileTreeListing? {
        // A walk stopped by the cap cannot be patched.
        if (base.response.truncated) return null
        val root = base.watching.root
        // Without the rules of this folder the filtering is guesswork.
        val ignores = rules?.takeIf { (builtFor, _) -> builtFor == root }?.second ?: return null
        // Read before the drain, so a write racing it gets a newer key.
        val counted = writes.get()
        val own = generateSequence { written.poll() }.toList()
        val changes = feed.since(base.position)
        // A reset or a trimmed run does not say what was lost.
        if (changes.behind) return null
        val touched = linkedMapOf<String, Boolean>() // relative posix path -> directory
        changes.changes.forEach { change -> touched.merge(change.path, change.directory) { a, b -> a || b } }
        own.forEach { path -> touched.putIfAbsent(path, false) }
        // An edited rule changes what the rest of the folder means.
        if (touched.keys.any { it.substringAfterLast('/') == ".gitignore" }) return null
        val files = SortedPaths(base.response.files)
        val rewalked = mutableListOf<String>()
        for (path in touched.keys) {
            if (path.isBlank()) continue
            // Already re-walked above it.
            if (rewalked.any(path::startsWith)) continue
            val relative = runCatching { Path.of(path) }.getOrNull() ?: continue
            val absolute = root.resolve(relative).normalize()
            // Never trust a path outside the root.
            if (!absolute.startsWith(root) || absolute == root) continue
            // Joined with '/' on every platform, matching the paths the walk produces.
            val name = relative.joinToString("/")
            val live = try {
                // Links are not followed, so a link is neither folder nor file and falls to the
                // removal branch, as in the walk.
                Files.readAttributes(absolute, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
            } catch (e: IOException) {
                null
            }
            when {
                live?.isDirectory == true -> {
                    val shown = !FileWatcher.ignored(relative, true) &&
                        !ignores.inIgnoredFolder(absolute, true)
                    val under = if (shown) walk(root, absolute, ignores, limit) else null
                    // The cap here counts only this subtree; the total is checked after the loop.
                    if (under?.truncated == true) return null
                    val list = under?.files ?: emptyList()
                    files.replaceUnder(name, list)
                    // A file of the same name is gone.
                    files.remove(name)
                    rewalked.add("$name/")
                }
                live?.isRegularFile == true -> {
                    // A file where a folder was listed drops everything that was listed under it.
                    files.replaceUnder(name, emptyList())
                    val shown = !FileWatcher.ignored(relative, false) &&
                        !ignores.inIgnoredFolder(absolute, false)
                    if (shown) files.add(name) else files.remove(name)
                }
                else -> {
                    // Gone or neither file nor folder: drop it and anything below it.
                    files.replaceUnder(name, emptyList())
                    files.remove(name)
                }
            }
        }
        // Past the cap a full walk runs, which returns a truncated listing.
        if (files.size > limit) return null
        val list = files.changed()
        val response = if (list != null) {
            TreeResponse(base.watching.root.toString(), list, false)
        } else {
            base.response
        }
        // walkedAt stays that of the last full walk, so patching never extends a listing past age.
        return FileTreeListing(
            watching = base.watching,
            position = changes.seq,
            writes = counted,
            epoch = epoch,
            walkedAt = base.walkedAt,
            response = response,
        )
    }

    /** Declares a path this process wrote, so that the next read shows it. */
    fun wrote(path: String) {
        // Queued before the count rises, so a drain that sees the new count also finds this path.
        written.add(path)
        writes.incrementAndGet()
    }

    /** Drops every listing. */
    fun clear() {
        // A walk in flight must not land in the cache afterwards.
        epoch.incrementAndGet()
        // Without a base, the next read walks the disk.
        latest.set(null)
        cache.invalidateAll()
    }

    /** Reports this cache to the registry, which can also clear it. */
    fun register(registry: CacheRegistry) {
        registry.register(
            name = NAME,
            stats = {
                val stats = cache.stats
                CacheReport(
                    name = NAME,
                    backing = "memory",
                    entries = cache.size,
                    hits = stats.hits,
                    loads = stats.loads,
                    failures = stats.failures,
                    window = "the folder, valid by the change feed · walked again after " +
                        CacheRegistry.words(age) + " ($walked walks)",
                )
            },
            invalidate = ::clear,
        )
    }

    override fun close() {
        scope.cancel()
    }

    /** The sorted paths of a listing, copied only on the first edit. */
    private class SortedPaths(private val before: List<String>) {
        private var edited: TreeSet<String>? = null

        val size: Int get() = edited?.size ?: before.size

        private fun editing(): TreeSet<String> = edited ?: TreeSet(before).also { edited = it }

        private fun has(path: String): Boolean {
            val edited = edited
            return if (edited != null) edited.contains(path) else before.binarySearch(path) >= 0
        }

        fun add(path: String) {
            if (!has(path)) editing().add(path)
        }

        fun remove(path: String) {
            if (has(path)) editing().remove(path)
        }

        /** Replaces every path below [path] with [files]. */
        fun replaceUnder(path: String, files: List<String>) {
            val from = "$path/"
            // The character after '/' in code order, so the range [path/, path0) holds exactly the
            // paths that start with "path/". For "src" it takes "src/a.kt" but not "src.kt" or
            // "src-x/b".
            val to = "$path\u0030"
            // Binary search on the base only holds because every listing is sorted in natural
            // String order, both from the walk and from the TreeSet.
            val now = edited?.subSet(from, to)?.toList() ?: before.subList(insertion(from), insertion(to))
            // An unchanged subtree leaves the base uncopied, so a patch that moves nothing keeps
            // the same response.
            if (now == files) return
            val set = editing()
            set.subSet(from, to).clear()
            set.addAll(files)
        }

        private fun insertion(path: String): Int {
            val at = before.binarySearch(path)
            return if (at >= 0) at else -at - 1
        }

        /** The sorted paths, or null when none changed and the base stands. */
        fun changed(): List<String>? = edited?.toList()
    }

    companion object {
        const val NAME = "File tree"

        val AGE: Duration = Duration.ofSeconds(5)

        const val MAX_FILES = 50000

        private const val ENTRIES = 16L

        /**
         * Walks the tree from [start], stopping after [limit] plain files and
         * marking the answer truncated. [root] is the watched root the paths
         * are made relative to.
         */
        internal fun walk(root: Path, start: Path, ignores: GitIgnores, limit: Int): TreeResponse {
            val files = mutableListOf<String>()
            var truncated = false
            Files.walkFileTree(start, object : SimpleFileVisitor<Path>() {
                override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult =
                    if (dir != start && (
                            EXCLUDED_DIRECTORIES.contains(dir.fileName.toString()) ||
                                ignores.ignored(dir, true)
                            )
                    ) {
                        FileVisitResult.SKIP_SUBTREE
                    } else {
                        FileVisitResult.CONTINUE
                    }

                override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                    if (!attrs.isRegularFile || FileWatcher.noise(file.fileName.toString())) {
                        return FileVisitResult.CONTINUE
                    }
                    // The check follows the filters, so only listed files count. With limit 3 and
                    // exactly 3 files nothing is truncated; a fourth sets truncated and stops.
                    if (files.size >= limit) {
                        truncated = true
                        return FileVisitResult.TERMINATE
                    }
                    files.add(root.relativize(file).joinToString("/"))
                    return FileVisitResult.CONTINUE
                }

                // An unreadable entry is left out instead of failing the whole walk.
                override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult = FileVisitResult.CONTINUE
            })
            // SortedPaths searches this list by binary search, so it must be sorted.
            files.sort()
            return TreeResponse(root = root.toString(), files = files, truncated = truncated)
        }
    }
}
