package com.altatix.workspace

import com.altatix.client.response.CodeSpanResponse
import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowNode
import com.altatix.client.response.GraphResponse
import com.altatix.client.response.IndexStatusResponse
import com.altatix.client.response.ProjectResponse
import com.altatix.codeindexer.ChunkIndex
import com.altatix.codeindexer.GraphChange
import com.altatix.codeindexer.IndexOutcome
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.comparisons.compareBy
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Owns the one open workspace and its code graph, and answers graph, status and project queries from the current
 * snapshot.
 */
class DefaultWorkspaceManager(
    private val projects: ProjectRegistry?,
    private val indexFile: (Path) -> Path,
    private val scans: CoroutineScope,
    private val status: MutableStateFlow<IndexStatusResponse>,
    private val scansFinished: AtomicInteger,
    private val searchCommit: AtomicReference<Job?>,
    override val index: CodeIndex,
) : WorkspaceManager, AutoCloseable {

    companion object {
        val EMPTY = GraphResponse("", emptyList(), emptyList(), 0, 0, 0)
    }

    private class Scan(val root: Path, val job: Deferred<IndexSnapshot>)

    /**
     * Volatile so queries on other threads see a new snapshot without locking.
     */
    @Volatile private var snapshot: IndexSnapshot? = null
    @Volatile private var latest: Scan? = null

    // Flushes the search index a few seconds after the last change unless a scan is running; a newer request
    // cancels the pending one.
    private fun commitSearchAfter(chunks: ChunkIndex) {
        // Created lazily so the job is stored in searchCommit and the previous one cancelled
        // before the new one can run.
        val next = scans.launch(start = CoroutineStart.LAZY) {
            delay(3000L.milliseconds)
            // Skips the flush while a scan is active, because that scan will bring more changes.
            if (latest?.job?.isActive == true) return@launch
            // A failed flush is dropped, and the next change schedules another.
            runCatching { chunks.flush() }
        }
        searchCommit.getAndSet(next)?.cancel()
        next.start()
    }

    // Gives back the memory a scan used, shortly after it finished, unless another scan has started meanwhile.
    private fun trimAfter(parsed: Int) {
        scans.launch {
            delay(2000L.milliseconds)
            if (latest?.job?.isActive == true) return@launch
            HeapTrim.after(parsed)?.let { println("Gave back the memory indexing used: one collection, $it ms") }
        }
    }

    private fun patched(graph: GraphResponse, change: GraphChange, outcome: IndexOutcome): GraphResponse {
        // Nodes from changed files are swapped for the new ones. Sorting by file, then id, keeps
        // the order the same however the change arrived.
        val nodes = (graph.nodes.filter { it.file !in change.files } + change.nodes)
            .sortedWith(compareBy<FlowNode>({ it.file }, { it.id }))
        // Edges leaving relinked nodes are dropped and replaced by the change's edges.
        val edges = graph.edges.filter { it.from !in change.relinked } + change.edges
        return layout(
            GraphResponse(graph.root, nodes, edges, outcome.stats.files, outcome.stats.skipped, outcome.unresolved)
        )
    }

    // Total size of the files in the index's folder, or 0 if it can't be read.
    private fun indexBytes(dbFile: Path): Long = runCatching {
        // The stream from Files.walk holds open directories and must be closed. A null parent or
        // an unreadable file falls through to 0.
        Files.walk(dbFile.parent).use { paths ->
            paths.filter { Files.isRegularFile(it) }.mapToLong { Files.size(it) }.sum()
        }
    }.getOrDefault(0L)

    override fun status(): IndexStatusResponse = shown(status.value)

    override fun statuses(): Flow<IndexStatusResponse> =
        status.map { shown(it) }.distinctUntilChanged()

    internal fun shown(status: IndexStatusResponse): IndexStatusResponse {
        // A status without its own snapshot shows the current snapshot's scanId. scansFinished
        // always comes from the counter.
        val shown = if (status.snapshot == null) status.copy(snapshot = snapshot?.scanId) else status
        return shown.copy(scansFinished = scansFinished.get())
    }

    override fun graph(): GraphResponse = snapshot?.graph ?: EMPTY

    override fun node(id: String): FlowNode? = snapshot?.nodes?.get(id)

    override fun edges(id: String, outgoing: Boolean): List<FlowEdge> =
        snapshot?.let { if (outgoing) it.outgoing[id] else it.incoming[id] }.orEmpty()

    private fun lines(file: String, startLine: Int, endLine: Int, maxLines: Int): CodeSpanResponse? =
        snapshot?.lines(file, startLine, endLine, maxLines)

    /**
     * Interruptible on IO, so cancelling stops the blocking file checks.
     */
    override suspend fun projects(): List<ProjectResponse> = runInterruptible(Dispatchers.IO) {
        val current = snapshot?.root?.toString()
        projects?.list().orEmpty().map { record ->
            val folder = Path.of(record.path)
            val dir = indexFile(folder).parent
            ProjectResponse(
                path = record.path,
                name = folder.fileName?.toString() ?: record.path,
                lastOpenedAt = record.lastOpenedAt,
                files = record.files,
                symbols = record.symbols,
                onDiskBytes = if (Files.isDirectory(dir)) indexBytes(dir.resolve("index.db")) else 0L,
                exists = Files.isDirectory(folder),
                current = record.path == current,
            )
        }
    }

    override suspend fun forgetProject(path: String, deleteIndex: Boolean) {
        withContext(Dispatchers.IO) {
            projects?.drop(path)
            if (deleteIndex) {
                Files.deleteIfExists(indexFile(Path.of(path)))
            }
        }
    }

}
