package com.altatix.workspace

import com.altatix.client.response.GraphResponse
import com.altatix.client.response.IndexStatusResponse
import com.altatix.codeindexer.IndexExtension
import com.altatix.codeindexer.ReadFirst
import com.altatix.logindexer.LogIndexer
import com.altatix.notification.Notifier
import com.altatix.testindexer.TestIndexer
import com.altatix.workspace.watch.WatchMark
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlin.Pair

class DefaultWorkspaceManager(
    /** The workspace's projects, when there are any. */
    private val projects: ProjectRegistry?,
    private val notifier: Notifier,
    private val releaseAt: () -> String,
    private val replays: Boolean,
    /** Maps a folder to the file its index is stored in. */
    private val indexFile: (Path) -> Path,
    readFirst: ReadFirst,
    /** Launches the background scans. */
    scans: CoroutineScope,
    indexes: FolderIndexes,
    index: CodeIndex,
) : WorkspaceManager, AutoCloseable {

    /** A running scan of one root folder. */
    private class Scan(
        val root: Path,
        val job: Deferred<IndexSnapshot>,
    )

    /**
     * Starts as null, and is held atomically so different threads can swap it without a lock.
     */
    private val unscanned = AtomicReference<Need?>(null)

    /** The last watch mark delivered, with the folder it belongs to. */
    private val delivered = AtomicReference<Pair<Path, WatchMark>?>(null)

    private val readFirst = readFirst

    /**
     * Null until a snapshot is set; volatile so a snapshot written on one thread is seen by
     * readers on other threads.
     */
    @Volatile private var snapshot: IndexSnapshot? = null

    private val scans = scans

    /** The most recently started scan. */
    @Volatile private var latest: Scan? = null

    /** Serializes folder switches. */
    private val switching = Mutex()

    /** The index status reported to clients. */
    private val status = MutableStateFlow(IndexStatusResponse("idle", 0, 0))

    /** How many scans have finished. */
    private val scansFinished = AtomicInteger(0)

    /** Cached file trees of the indexed folders. */
    private val trees = FileTreeCache()

    /**
     * Drawn at random for each manager, so two managers never share a token in practice.
     */
    private val releaseToken = UUID.randomUUID().toString()

    private val indexes = indexes

    /** The pending delayed search commit, if any. */
    private val searchCommit = AtomicReference<Job?>(null)

    private val index = index

    companion object {
        const val STRUCTURE_VERSION = 1
        /**
         * The values ending in _MS are milliseconds, so 15000 is 15 seconds.
         */
        private const val TAKEOVER_WAIT_MS = 15000L
        private const val LOCK_RETRY_MS = 200L
        private const val TRIM_AFTER_MS = 2000L
        private const val SEARCH_COMMIT_AFTER_MS = 3000L
        const val WATCH_EVENT_ID = "watch_event_id"
        const val WATCH_DEVICE = "watch_device"
        const val MAX_TREE_FILES = 50000
        const val MAX_RESOLVED_NAMES = 200
        /**
         * 2000000 bytes is 2 MB in decimal units.
         */
        const val MAX_FILE_BYTES = 2000000L
        /**
         * 64000000 bytes is the room for 32 files of MAX_FILE_BYTES each.
         */
        const val MAX_VIEWED_BYTES = 64000000L
        const val MAX_SPAN = 400
        const val MAX_USES = 80
        const val MAX_FILE_USES = 500
        const val MAX_HEADER_LINES = 60
        const val MAX_CHAINS = 5
        const val MAX_CHAIN_DEPTH = 8
        const val MAX_SITE_LINE = 4000

        /** The graph answered when there is nothing to show. */
        val EMPTY = GraphResponse("", emptyList(), emptyList(), 0, 0, 0)

        /** The indexers run on top of the code index. */
        val EXTENSIONS: List<IndexExtension> = listOf<IndexExtension>(LogIndexer, TestIndexer)
    }
}
