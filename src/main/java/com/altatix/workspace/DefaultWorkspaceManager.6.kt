package com.altatix.workspace

import com.altatix.client.response.IndexStatusResponse
import com.altatix.workspace.watch.WatchMark
import java.nio.file.Files
import java.nio.file.Path
import java.util.Comparator
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

public class DefaultWorkspaceManager(
    initialPath: String,
    detector: ProjectDetector = ProjectDetector(),
    /** Where the SQLite index for root lives. */
    internal val indexFile: (root: Path) -> Path = { it.resolve(".fastf/index.db") },
    projectShaOf: (Path) -> String = { gitProjectSha(it) },
    provideRetriever: (workspace: Workspace, index: CodeIndex) -> Retriever = { _, _ ->
        HybridRetriever()
    },
    scanDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : WorkspaceManager,
    AutoCloseable {
    private val status = MutableStateFlow(IndexStatusResponse())
    // SupervisorJob keeps one failed scan from cancelling the scope, so later kicks can still
    // launch.
    private val scans = CoroutineScope(scanDispatcher + SupervisorJob())
    // held while deciding whether to start a scan, so only one is started at a time
    private val switching = Mutex()

    // latest (root, mark) the watch layer reported as delivered
    private val delivered = AtomicReference<Pair<Path, WatchMark>?>(null)

    // the current root's index snapshot
    @Volatile
    internal var snapshot: IndexSnapshot? = null

    // the most recently started scan
    @Volatile
    private var latest: Scan? = null

    // changes no scan has taken yet; a failed scan puts what it took back here
    private val unscanned = AtomicReference(Need.NOTHING)

    private class Scan(
        val root: Path,
        val job: Deferred<IndexSnapshot>,
    )

    // deletes root's index database with its -wal/-shm files and the search directory
    private fun forgetIndex(root: Path) {
        val db = indexFile(root)
        // For index.db this removes index.db, index.db-wal and index.db-shm.
        listOf(db, db.resolveSibling("${db.fileName}-wal"), db.resolveSibling("${db.fileName}-shm"))
            .forEach { Files.deleteIfExists(it) }
        // the full-text search store, deepest entries first
        db.resolveSibling("search").takeIf { Files.isDirectory(it) }?.let { dir ->
            Files.walk(dir).use { it.sorted(Comparator.reverseOrder()).forEach(::deleteEntry) }
        }
    }

    /**
     * Queues [paths] for the next scan. Null means the extent is unknown and everything is
     * rescanned; an empty collection is ignored.
     */
    public override fun filesChanged(paths: Collection<String>?) {
        // An empty collection returns early, so no scan is kicked.
        if (paths != null && paths.isEmpty()) return
        // toSet collapses duplicate paths.
        val need = if (paths == null) Need.EVERYTHING else Need(false, false, paths.toSet())
        unscanned.updateAndGet { it + need }
        kick()
    }

    private fun kick() {
        scans.launch {
            // under the switching lock so two kicks can't both start a scan
            switching.withLock {
                // With no snapshot yet there is nothing to scan against, so changes stay queued.
                val base = snapshot ?: return@withLock
                // While a scan is active, new changes stay queued in unscanned. Passing NOTHING
                // means the scan takes only what is already queued.
                if (latest?.job?.isActive != true && unscanned.get() != Need.NOTHING) {
                    start(base, Need.NOTHING)
                }
            }
        }
    }

    /**
     * Starts a scan of [base] for [need] plus whatever is unscanned, cancelling the previous
     * scan first. A scan that fails puts the needs it took back onto [unscanned].
     */
    private fun start(
        base: IndexSnapshot,
        need: Need,
    ): Scan {
        // EVERYTHING replaces whatever was queued
        unscanned.updateAndGet { if (need.everything) need else it + need }
        val previous = latest?.job
        // The new job joins this cancelled one before indexing, so two scans never index at once.
        previous?.cancel()
        status.value = IndexStatusResponse("indexing", base.root.toString(), "Starting")
        val job =
            scans.async {
                // wait for the cancelled scan to wind down, even if this one is cancelled meanwhile
                withContext(NonCancellable) { previous?.join() }
                ensureActive()
                // the delivered watch mark, only if it belongs to this root
                val mark = delivered.get()?.takeIf { it.first == base.root }?.second
                // The needs are taken only after ensureActive. A scan cancelled while waiting
                // leaves the queue intact for its successor.
                val taken = unscanned.getAndSet(Need.NOTHING)
                try {
                    // The scan prefers the current snapshot when it has the same root, since the
                    // previous scan may have stored a newer one during the join. Otherwise it uses
                    // base.
                    index(snapshot?.takeIf { it.root == base.root } ?: base, taken, mark)
                } catch (e: CancellationException) {
                    // cancelled: rethrow without requeueing
                    throw e
                } catch (e: Throwable) {
                    // This merges with anything queued during the scan rather than overwriting it,
                    // so no change is lost.
                    unscanned.updateAndGet { queued -> queued + taken }
                    throw e
                }
            }
        // final status once the scan's job completes
        job.invokeOnCompletion { err ->
            status.update {
                when {
                    // Success only fills progress. phase and stage keep whatever the scan set.
                    err == null -> it.copy(progress = 1.0)
                    err !is CancellationException -> it.copy(
                        phase = "idle",
                        stage = LoadingStage.INDEX_FAILED,
                        progress = 1.0,
                    )

                    // supersession: status.phase now belongs to the newer scan
                    else -> it
                }
            }
        }
        // latest is assigned only after the job exists. kick calls this under switching, so no two
        // kicks can each see an inactive scan.
        return Scan(base.root, job).also { latest = it }
    }

    /**
     * Records that the watch layer delivered the events for [root] up to [mark]; the next scan
     * of that root passes the mark to indexing.
     */
    public fun delivered(
        root: Path,
        mark: WatchMark,
    ) {
        // Only the latest mark is kept. A mark for another root replaces it.
        delivered.set(root to mark)
    }

    /**
     * The [WatchMark] stored in the index meta of [root]'s snapshot. Null when [root] isn't the
     * current snapshot's root, it has no repository, or the mark can't be read.
     */
    public fun watchMark(root: Path): WatchMark? {
        // snapshot is read once, so the root check and the repository come from the same instance.
        val snap = snapshot?.takeIf { it.root == root } ?: return null
        val sqlite = snap.repository ?: return null
        val id =
            runCatching { sqlite.meta("watch_event_id")?.toLongOrNull() }.getOrNull()
                ?: return null
        val device = runCatching { sqlite.meta("watch_device") }.getOrNull() ?: return null
        return WatchMark(id, device)
    }

    /**
     * Stores [snap] together with [mark] on [Dispatchers.IO].
     */
    private suspend fun store(
        snap: IndexSnapshot,
        mark: WatchMark?,
    ): Result<Unit> = withContext(Dispatchers.IO) { storeSnapshot(snap, mark) }

}
