/*
 * Follows a workspace root that is rechecked every second or whenever follow() is called, watches
 * that folder through FileEvents, and turns the events it hears into batched, per-path change
 * records. The event callback filters each path and queues changes and watch marks in one channel.
 * A batching coroutine, started at construction, drains that channel after a short settle delay,
 * merges entries by path, publishes them to the feed, and asks for a refresh through onChanged. A
 * mark is handed to onDelivered only after the changes queued before it are published. start()
 * must be called before any root is followed, and close() ends both coroutines.
 */
package com.altatix.workspace.watch

import com.altatix.client.response.FileChangeResponse
import com.altatix.codeindexer.EXCLUDED_DIRECTORIES
import com.altatix.git.GitIgnores
import com.altatix.sourceparser.Language
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Watches the workspace and publishes changes.
 * Follows the active root from [root].
 */
class FileWatcher(
    private val root: () -> Path?,
    private val feed: ChangeFeed,
    private val onChanged: (Set<String>?) -> Unit = {},
    private val settleMs: Long = 50,
    private val annotate: (FileChangeResponse) -> FileChangeResponse = { it },
    private val events: FileEvents = LibraryEvents(),
    private val since: (Path) -> WatchMark? = { null },
    private val onDelivered: (Path, WatchMark) -> Unit = { _, _ -> },
) : AutoCloseable {
    // SupervisorJob keeps a failure in one coroutine from cancelling the other, and the IO
    // dispatcher suits the blocking watch and path calls.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Unlimited capacity means trySend from the event callback fails only after close().
    private val changes = Channel<Pending>(Channel.UNLIMITED)
    // Conflated, so many follow() calls before the next look collapse into one wake-up.
    private val looks = Channel<Unit>(Channel.CONFLATED)

    // Changes and marks share one queue so that a mark keeps its order relative to the changes
    // heard before it.
    private sealed interface Pending {
        class Change(val change: FileChangeResponse) : Pending
        class Mark(val folder: Path, val mark: WatchMark) : Pending
    }

    /** The folder being watched, or null. */
    @Volatile
    var watching: Watching? = null
        private set

    init {
        scope.launch { batch() }
    }
    private val started = AtomicBoolean(false)

    /** Starts following the root, once. */
    fun start() {
        // compareAndSet lets only the first call launch the follower, even when several threads
        // call start() at once.
        if (started.compareAndSet(false, true)) scope.launch { followRoot() }
    }

    /** Wakes the follower when the active root changes. */
    fun follow() {
        looks.trySend(Unit)
    }

    private suspend fun followRoot() {
        var followed: Path? = null
        try {
            while (true) {
                try {
                    // toRealPath makes two spellings of the same folder compare equal, and a path
                    // that cannot be resolved counts as no root.
                    val next = runInterruptible { root()?.let { runCatching { it.toRealPath() }.getOrNull() } }
                    if (next != followed) {
                        // Cleared before stopping, so readers never see a folder whose watch is
                        // being torn down.
                        watching = null
                        runCatching { events.stop() }
                        if (next != null) {
                            val ignores = GitIgnores(next)
                            // Watching may block.
                            runInterruptible { events.watch(next, since(next), ignores) { heard(next, ignores, it) } }
                            watching = Watching(next)
                        }
                        // Set only once the watch has started, so a failed start is tried again on the
                        // next look.
                        followed = next
                    }
                } catch (e: CancellationException) {
                    // Rethrown so that cancellation ends the loop and reaches the finally block
                    // instead of being retried.
                    throw e
                } catch (e: Exception) {
                    // Try again on the next look.
                }
                // Waits up to LOOK_MS or until follow() signals, and the loop rechecks the root
                // either way.
                withTimeoutOrNull(LOOK_MS.milliseconds) { looks.receive() }
            }
        } finally {
            watching = null
            runCatching { events.stop() }
        }
    }

    private fun heard(folder: Path, ignores: GitIgnores, heard: Heard) {
        when (heard) {
            is Heard.Everything -> {
                // The watcher cannot say what changed, so the feed is cleared and null asks for a
                // full refresh.
                feed.reset()
                onChanged(null)
            }
            is Heard.UpTo -> changes.trySend(Pending.Mark(folder, heard.mark))
            is Heard.Change -> {
                val relative = runCatching {
                    // A path that cannot be relativized against the folder is dropped.
                    folder.relativize(heard.path.toAbsolutePath().normalize())
                }.getOrNull() ?: return
                // An empty relative path is the root itself, and a leading ".." means the path
                // lies outside the root.
                if (relative.toString().isEmpty() || relative.startsWith("..")) return
                if (ignored(relative, heard.directory)) return
                // An edited .gitignore clears the cached rules and is still reported, without
                // being checked against those rules.
                if (relative.fileName.toString() == ".gitignore") ignores.forget()
                else if (ignores.inIgnoredFolder(folder.resolve(relative), heard.directory)) return
                // Folder modifications are not reported.
                if (heard.directory && heard.kind == "modified") return
                changes.trySend(
                    Pending.Change(
                        FileChangeResponse(
                            path = relative.joinToString("/"),
                            kind = heard.kind,
                            directory = heard.directory,
                        ),
                    ),
                )
            }
        }
    }

    /** Batches changes by path. */
    private suspend fun batch() {
        while (true) {
            // A fresh map for each batch, whose insertion order keeps paths in the order they were
            // first heard.
            val pending = LinkedHashMap<String, FileChangeResponse>()
            var mark: Pending.Mark? = null
            fun take(next: Pending) {
                when (next) {
                    is Pending.Change -> add(pending, next.change)
                    is Pending.Mark -> mark = next
                }
            }

            // Suspends until at least one item arrives. A batch holding only a mark publishes
            // nothing but still delivers the mark.
            take(changes.receive())
            delay(settleMs.milliseconds)
            // Drains whatever is queued without suspending and stops at the first empty read.
            while (true) take(changes.tryReceive().getOrNull() ?: break)

            publish(pending)
            // Move the cursor after publishing.
            mark?.let { runCatching { onDelivered(it.folder, it.mark) } }
        }
    }

    private suspend fun publish(pending: Map<String, FileChangeResponse>) {
        if (pending.isEmpty()) return
        // One timestamp is shared by every change in the batch.
        val now = System.currentTimeMillis()
        val batch = runInterruptible {
            pending.values.map { change ->
                val stamped = change.copy(timestamp = now)
                // If annotate throws, the stamped change is published unannotated.
                runCatching { annotate(stamped) }.getOrDefault(stamped)
            }
        }
        feed.publish(batch)
        // Refresh only indexed files.
        val refreshed = batch.filter { indexed(it) }
        if (refreshed.isNotEmpty()) {
            runCatching {
                // Any folder or .gitignore change forces a full refresh; for example, changes to
                // a/b.kt and c.kt alone give onChanged the set {a/b.kt, c.kt}.
                val fullRefresh = refreshed.any {
                    it.directory || it.path.substringAfterLast('/') == ".gitignore"
                }
                onChanged(if (fullRefresh) null else refreshed.map { it.path }.toSet())
            }
        }
    }

    // Merges a later change into an earlier one for the same path: created then modified stays
    // created, and modified then deleted becomes deleted. The directory flag stays set once either
    // change had it.
    private fun add(pending: MutableMap<String, FileChangeResponse>, change: FileChangeResponse) {
        val previous = pending[change.path]
        if (previous == null) {
            pending[change.path] = change
        } else {
            // Keep the creation.
            val kind = if (previous.kind == "created" && change.kind == "modified") previous.kind else change.kind
            pending[change.path] = change.copy(
                kind = kind,
                directory = previous.directory || change.directory,
            )
        }
    }

    override fun close() {
        // Cancelling the scope ends both loops, and the follower's finally block then stops the
        // watch.
        scope.cancel()
        watching = null
        changes.close()
        runCatching { events.close() }
    }

    companion object {
        /** Interval between root checks. */
        private const val LOOK_MS = 1_000L

        /** Only indexed paths need a refresh. */
        fun indexed(change: FileChangeResponse): Boolean {
            // A plain file needs a refresh only if Language.forFile recognises its name.
            val name = change.path.substringAfterLast('/')
            return change.directory ||
                name == ".gitignore" ||
                Language.forFile(name) { "" } != null
        }

        /** Drops excluded folders and noise files. */
        fun ignored(relative: Path): Boolean =
            relative.any { it.toString() in EXCLUDED_DIRECTORIES } ||
                noise(relative.fileName.toString())

        /** Like [ignored], but files only check their parent folders. */
        fun ignored(relative: Path, directory: Boolean): Boolean =
            if (directory) ignored(relative)
            else noise(relative.fileName.toString()) ||
                relative.parent?.any { it.toString() in EXCLUDED_DIRECTORIES } == true

        /**
         * Names that are dropped wherever they appear, whatever their folder.
         */
        fun noise(name: String) = name.endsWith(".ems-tmp") || name == ".DS_Store"
    }
}
