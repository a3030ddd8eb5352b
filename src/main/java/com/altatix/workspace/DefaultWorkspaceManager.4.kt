package com.altatix.workspace

import com.altatix.client.response.GraphResponse
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class DefaultWorkspaceManager(private val projects: ProjectRegistry?, private val replays: Boolean) : WorkspaceManager, AutoCloseable {

    @Volatile private var snapshot: IndexSnapshot? = null

    private val unscanned = AtomicReference<Need>(Need.EVERYTHING)

    // A background scan and the root it covers.
    private class Scan(val root: Path, val job: Deferred<IndexSnapshot>)

    @Volatile private var latest: Scan? = null

    // Serializes snapshot switches so opens don't race index loads or overwrite a running scan.
    private val switching = Mutex()

    private val indexes = FolderIndexes()

    // Resolves the target folder, switches the snapshot under the lock if needed,
    // then hands the started scan to finish().
    private suspend fun open(path: Path, background: Boolean, takeOver: Boolean): GraphResponse {
        // Normalizing here lets the root comparison below treat different spellings of the same
        // folder as equal.
        val target = withContext(Dispatchers.IO) { path.toAbsolutePath().normalize() }
        val (graph, scan) = switching.withLock {
            val old = snapshot
            // Same folder as the current snapshot: reuse it.
            val base = if (old?.root == target) {
                old
            } else {
                // The previous scan is stopped and awaited before loading, so it cannot keep
                // running against a snapshot that is being replaced.
                latest?.job?.cancelAndJoin()
                unscanned.set(Need.NOTHING)
                withContext(Dispatchers.IO) {
                    val loaded = load(target, takeOver)
                    // The new snapshot is published before the old one is retired, so readers
                    // never see null mid-switch.
                    snapshot = loaded
                    if (old != null) retire(old)
                    loaded
                }
            }
            // For a freshly loaded snapshot, an existing watch mark means nothing needs rescanning.
            val replayed = if (replays && base !== old) {
                // runInterruptible lets cancelling this open interrupt the blocking watch-mark
                // read.
                val mark = runInterruptible(Dispatchers.IO) { watchMark(base.root) }
                mark != null
            } else {
                false
            }
            val need = if (replayed) Need.NOTHING else Need.EVERYTHING
            base.graph to start(base, need)
        }
        // Outside the lock: record the project and evict cached indexes for the target.
        withContext(Dispatchers.IO) {
            projects?.touch(target.toString())
            // Eviction failures are ignored.
            runCatching { indexes.evict(target) }
        }
        // Runs outside the lock, so finishing this scan does not block other opens.
        return finish(scan, background, graph)
    }

}
