package com.altatix.workspace

import com.altatix.client.response.CodeSpanResponse
import com.altatix.client.response.FlowEdge
import com.altatix.client.response.GraphResponse
import com.altatix.codeindexer.ChunkIndex
import com.altatix.codeindexer.CodeIndexRepository
import com.altatix.codeindexer.CodeSearch
import com.altatix.logindexer.LogIndexRepository
import com.altatix.logindexer.OriginFinder
import com.altatix.sourceparser.Language
import com.altatix.sqlite.SqliteDatabase
import com.altatix.testindexer.TestIndexRepository
import java.nio.file.Files
import java.nio.file.Path
import kotlin.math.min

/**
 * A loaded index for one workspace root: its database, code chunks, repositories and flow graph, with the
 * graph's nodes keyed by id and its edges grouped by both endpoints.
 */
class IndexSnapshot(
    val root: Path,
    val db: SqliteDatabase,
    val chunks: ChunkIndex,
    val repository: CodeIndexRepository,
    val graph: GraphResponse,
    /** The scan this snapshot was built from; null when none is known. */
    val scanId: String? = null,
) {
    val nodes = graph.nodes.associateBy { it.id }

    val outgoing: Map<String, List<FlowEdge>> = graph.edges.groupBy { it.from }

    val incoming: Map<String, List<FlowEdge>> = graph.edges.groupBy { it.to }

    /**
     * Source read live from disk. Rules:
     *
     * - Only indexed files are readable, and only inside [root]; anything else returns null without reading.
     * - Reads cap at [maxLines] lines (at most 400) from [startLine]; a wider range gets the first lines
     *   and `truncated = true`.
     */
    fun lines(
        file: String,
        startLine: Int,
        endLine: Int,
        maxLines: Int = DefaultWorkspaceManager.MAX_SPAN,
    ): CodeSpanResponse? {
        if (!repository.isIndexed(file)) return null
        val resolved = root.resolve(file).normalize()
        // Normalizing first collapses `..` segments, so a path that climbs out of root fails the
        // startsWith check instead of being read.
        if (!resolved.startsWith(root) || !Files.isRegularFile(resolved)) return null
        val all = runCatching { Files.readAllLines(resolved) }.getOrNull() ?: return null
        // An empty file has to stop here, since coerceIn(1, 0) below would throw when the minimum
        // exceeds the maximum.
        if (all.isEmpty()) return null
        val start = startLine.coerceIn(1, all.size)
        // An endLine before the start is raised to it, so a reversed range yields that single
        // line.
        val requested = endLine.coerceIn(start, all.size)
        // Example: start 10, endLine 900, maxLines 400 gives end 409 and truncated = true.
        val end = min(requested, start + maxLines.coerceIn(1, DefaultWorkspaceManager.MAX_SPAN) - 1)
        val lang = Language.forFile(file) { "" }?.id ?: "text"
        return CodeSpanResponse(
            file = file,
            language = lang,
            startLine = start,
            endLine = end,
            text = all.subList(start - 1, end).joinToString("\n"),
            truncated = end < requested,
        )
    }

    val search = CodeSearch(repository, chunks)

    /** Finds log origins through the log index. */
    val origins = OriginFinder(LogIndexRepository(db), root)

    /** Observed test outcomes from the test index. */
    val tests = TestIndexRepository(db)

    fun close() {
        // Each close is guarded separately so a failure closing chunks still lets db close.
        runCatching { chunks.close() }
        runCatching { db.close() }
    }
}
