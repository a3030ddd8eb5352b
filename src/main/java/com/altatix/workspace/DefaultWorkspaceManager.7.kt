package com.altatix.workspace

import com.altatix.client.response.GraphResponse
import com.altatix.client.response.IndexStatusResponse
import com.altatix.codeindexer.CodeIndexRepository
import com.altatix.codeindexer.IndexExtension
import com.altatix.codeindexer.Indexer
import com.altatix.codeindexer.ReadFirst
import com.altatix.notification.FailureReason
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import com.altatix.workspace.watch.WatchMark
import java.nio.file.Path
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.job

class DefaultWorkspaceManager(
    projects: Path? = null,
    private val notifier: Notifier = Notifier {},
) : WorkspaceManager, AutoCloseable {
    /** The folders the user has opened before; null when no projects store was given. */
    val projects: ProjectRegistry? = projects?.let { ProjectRegistry(it) }

    /** What is still left to scan. */
    private val unscanned = AtomicReference(Need.NOTHING)

    /** The latest watch mark delivered, with the root it belongs to. */
    private val delivered = AtomicReference<Pair<Path, WatchMark>?>(null)

    // One instance is shared by every Indexer this manager creates.
    private val readFirst = ReadFirst()

    @Volatile var snapshot: IndexSnapshot? = null

    @Volatile private var latest: Scan? = null
    private val status = MutableStateFlow(IndexStatusResponse(state = "empty"))
    private val scansFinished = AtomicInteger(0)

    private val index =
        CodeIndex(
            graph = { snapshot?.graph ?: EMPTY },
            statusFlow = status,
        )

    /** A scan in flight for a root. */
    private class Scan(val root: Path, val job: Deferred<IndexSnapshot>)

    /** A parked request completes on the scan for its root, which may be a newer one. */
    private suspend fun finish(scan: Scan, background: Boolean, known: GraphResponse): GraphResponse {
        // A background request does not wait for the scan and gets back the graph it already
        // knows.
        if (background) return known
        var waiting = scan
        while (true) {
            try {
                return waiting.job.await().graph
            } catch (e: CancellationException) {
                // Rethrows when the caller itself was cancelled, so only the cancellation of the
                // awaited scan is handled below.
                currentCoroutineContext().ensureActive()
                val newer = latest
                // Keeps waiting only when a newer scan for the same root replaced this one. No
                // newer scan, the same scan, or a different root ends the wait with a 409.
                if (newer == null || newer === waiting || newer.root != waiting.root) {
                    throw WorkspaceException(
                        409,
                        "Indexing ${waiting.root} was stopped: another folder was opened, or the app is closing."
                    )
                }
                // A request can follow several replacements in turn until one scan finishes.
                waiting = newer
            }
        }
    }

    /**
     * The graph the index actually holds, read back from the repository; an empty graph when nothing
     * was scanned yet or the read fails.
     */
    private fun known(root: Path, repository: CodeIndexRepository): GraphResponse = try {
        // A repository without a "scan_id" entry has never finished a scan, so the graph is empty
        // but still carries the root as its id.
        if (repository.meta("scan_id") == null) {
            EMPTY.copy(id = root.toString())
        } else {
            val counts = repository.counts()
            GraphResponse(
                id = root.toString(),
                nodes = repository.callableNodes(),
                links = repository.links(),
                files = counts.getValue("files").toInt(),
                skipped = counts.getValue("skipped").toInt(),
                unresolved = repository.meta("unresolved_calls")?.toIntOrNull() ?: 0,
            ).let(::layout)
        }
    } catch (e: Exception) {
        // Any failure while reading back yields the same empty graph, so the read itself never
        // throws.
        EMPTY.copy(id = root.toString())
    }

    /**
     * Indexes [base] for [need], publishes the resulting snapshot and status, and stores the newest
     * delivered watch mark for the root (or [mark]).
     */
    suspend fun index(base: IndexSnapshot, need: Need, mark: WatchMark? = null): IndexSnapshot {
        val root = base.root
        val repository = base.repository
        // This is the scan's own job. Progress and ready updates check it so that a superseded
        // scan does not overwrite a newer one's status.
        val me = currentCoroutineContext().job
        val announcement = root.fileName ?: root
        val checkpoint =
            notifier.begin(
                Work("index", "Indexing $announcement", root.toString())
            )
        val outcome =
            try {
                val indexer =
                    Indexer(repository, base.chunks, EXTENSIONS, readFirst = readFirst)
                indexer.run(
                    root,
                    need.reparse,
                    need.paths.takeIf { !need.everything && !need.reparse },
                ) { phase, done, total ->
                    // Only a still-active scan reports progress.
                    if (me.isActive) {
                        status.value =
                            IndexStatusResponse(
                                "indexing",
                                root.toString(),
                                phase,
                                done,
                                total,
                                writeFresh = base.scanId == null,
                            )
                    }
                }
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown without setting a "failed" status. The scan that
                // replaced it owns the status.
                checkpoint.cancelled()
                throw cancelled
            } catch (e: Exception) {
                val reason = FailureReason.of(e, "This folder could not be indexed. Open it again to retry.")
                status.value = IndexStatusResponse("failed", root.toString(), error = reason)
                checkpoint.failed(reason)
                throw e
            }
        val next: IndexSnapshot =
            if (!outcome.changed && base.scanId == outcome.scanId) {
                // Nothing changed: keep the current snapshot.
                base
            } else {
                val delta = outcome.graph
                // A delta covers only the files parsed this time. Use it only when this index held the
                // previous graph it was diffed against; otherwise rebuild the complete graph from the
                // repository.
                val basis = delta != null && base.scanId != null && base.scanId == outcome.previous
                val graph =
                    when {
                        !basis -> layout(
                            GraphResponse(
                                root.toString(),
                                repository.callableNodes(),
                                repository.links(),
                                outcome.stats.files,
                                outcome.stats.skipped,
                                outcome.unresolved,
                            )
                        )
                        else -> patched(base.graph, delta, outcome)
                    }
                IndexSnapshot(root, base.db, base.chunks, repository, graph, outcome.scanId)
            }
        snapshot = next

        // Prefer the newest mark delivered for this root when nothing is left unscanned.
        val accepted = delivered.get()?.takeIf { it.first == root }?.second
        // While unscanned work remains, the delivered mark is not stored, and only the caller's
        // [mark] is used.
        val rescan = accepted?.takeIf { unscanned.get() == Need.NOTHING }
        (rescan ?: mark)?.let { store(next, it) }

        // This counts every finished scan, including one that is no longer active, so each ready
        // status carries a distinct generation.
        val generation = scansFinished.incrementAndGet()

        val stats = outcome.stats
        // A truncated scan and unavailable extensions are reported as notes next to the ready state.
        val truncated =
            "Indexed ${"%,d".format(Locale.ROOT, 50000)} source files, those Git tracks first; open a subfolder for the rest."
                .takeIf { outcome.truncated }
        val state =
            listOfNotNull(truncated, outcome.unavailable.values.distinct().joinToString(" ").ifBlank { null })
        // The reported byte count is the size of the database file, not the byte count from the
        // scan.
        val compact = stats.copy(bytes = indexBytes(base.db.file))
        // Only a still-active scan reports itself ready.
        if (me.isActive) {
            status.value =
                IndexStatusResponse(
                    "ready",
                    root.toString(),
                    "Ready",
                    compact.files,
                    compact.files,
                    state.joinToString(" ").ifBlank { null },
                    compact,
                    outcome.scanId,
                    generation,
                )
        }
        // The project entry is updated even when this scan is no longer active.
        projects?.touch(root.toString(), compact.files, compact.symbols)
        checkpoint.done("${compact.files} files, ${compact.parsed} read again.")
        val phases = outcome.phases.entries.joinToString(", ") { (name, d) ->
            "$name: ${d.inWholeMilliseconds} ms"
        }
        println(
            "Indexed $root: ${stats.files} files (${stats.parsed} parsed, ${stats.unchanged} unchanged, ${stats.removed} removed) in ${stats.durationMs} ms ($phases)"
        )
        // Only a large reindex is worth trimming memory after.
        if (stats.parsed >= 1000) trimAfter(stats.parsed)
        // Search indexing still pending is committed afterwards.
        if (outcome.searchPending) commitSearchAfter(base.chunks)
        return next
    }

    companion object {
        /**
         * Callers copy this with the root as id before returning it.
         */
        private val EMPTY = GraphResponse("", emptyList(), emptyList(), 0, 0, 0)
        private val EXTENSIONS: List<IndexExtension> = emptyList()
    }
}
