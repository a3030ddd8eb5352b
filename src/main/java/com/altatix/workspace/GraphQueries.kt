package com.altatix.workspace

import com.altatix.client.response.AroundResponse
import com.altatix.client.response.FlowNode
import com.altatix.client.response.FunctionCountsResponse
import com.altatix.client.response.FunctionsResponse
import com.altatix.client.response.GraphResponse
import com.altatix.client.response.GraphSummaryResponse
import com.altatix.client.response.SubgraphResponse
import java.util.concurrent.atomic.AtomicReference

/**
 * Read-only graph queries. Every method reads the graph from [WorkspaceManager] once per call.
 */
class GraphQueries(private val workspace: WorkspaceManager) {

    /**
     * Memoises `counts()` per graph. Keyed by the graph identity: a rebuild swaps the [GraphResponse],
     * which invalidates the memo.
     */
    private val counted = AtomicReference<Pair<GraphResponse, FunctionCountsResponse>?>(null)

    fun summary(): GraphSummaryResponse = summaryOf(workspace.graph())

    fun counts(): FunctionCountsResponse {
        val graph = workspace.graph()
        // Compared by identity, not equality, so a rebuilt graph always misses. Concurrent calls
        // may each compute and overwrite the memo; a stale pair only causes a later recompute.
        counted.get()?.let { (snapshot, memo) -> if (snapshot === graph) return memo }
        // Files holding no callable node get no entry rather than a zero count.
        val fresh = FunctionCountsResponse(graph.nodes.filter { it.callable() }.groupingBy { it.file }.eachCount())
        counted.set(graph to fresh)
        return fresh
    }

    /**
     * `file` is exact: one file's own nodes. Otherwise `prefix` selects the callables in a folder
     * subtree (all of them when empty). Hits are sorted by file and line and capped at [limit];
     * `matches` counts every hit.
     */
    suspend fun functions(file: String?, prefix: String, query: String, limit: Int): FunctionsResponse {
        val needle = query.trim().lowercase()
        // The "/" suffix keeps prefix "src" from matching "srcx/a.kt". With `file` set, classes
        // and elements are kept too.
        val pool = workspace.graph().nodes.asSequence()
            .filter { node -> if (file != null) node.file == file else node.callable() && (prefix.isEmpty() || node.file.startsWith("$prefix/")) }
            .filter { needle.isEmpty() || it.holds(needle) }
            .toList()
        // The limit is clamped: 0 becomes 1 and 900 becomes 500, while `matches` still reports the
        // full pool size.
        val shown = pool.sortedWith(compareBy<FlowNode> { it.file }.thenBy { it.startLine }).take(limit.coerceIn(1, MAX_LIMIT))
        return FunctionsResponse(nodes = withSource(shown), matches = pool.size)
    }

    /** Skips ids the graph does not know; truncates at [MAX_LIMIT]. */
    suspend fun nodes(ids: Collection<String>): List<FlowNode> =
        withSource(ids.take(MAX_LIMIT).mapNotNull { workspace.node(it) })

    /** The node, its outgoing and incoming edges, and the nodes at their other ends.
     *  Null ⇒ unknown id. */
    suspend fun around(id: String): AroundResponse? {
        val focus = workspace.node(id) ?: return null
        val calls = workspace.edges(id, outgoing = true)
        val calledBy = workspace.edges(id, outgoing = false)
        // Removing `id` drops self-calls, and the set merges a node that is both callee and
        // caller.
        val neighbours = (calls.map { it.to } + calledBy.map { it.from }).toSet() - id
        val all = withSource(listOf(focus) + neighbours.mapNotNull { workspace.node(it) })
        // withSource keeps order and length, so the focus stays first.
        return AroundResponse(all.first(), calls, calledBy, all.drop(1))
    }

    /**
     * The call neighbourhood, two hops out along outgoing calls plus direct callers, capped at [limit].
     *
     * Null ⇒ unknown id.
     */
    suspend fun neighbourhood(id: String, limit: Int = NEIGHBOURHOOD_LIMIT): SubgraphResponse? {
        workspace.node(id) ?: return null
        val cap = limit.coerceIn(1, MAX_LIMIT)
        // Insertion order puts the focus first, then hop one, hop two and callers. The cap counts
        // the focus.
        val included = linkedSetOf(id)
        var frontier = listOf(id)
        repeat(2) {
            val next = ArrayList<String>()
            for (from in frontier) for ((_, _, to, kind) in workspace.edges(from, outgoing = true)) {
                // add() is false for nodes already seen, so each node enters a frontier at most
                // once.
                if (kind == "call" && included.size < cap && included.add(to)) next += to
            }
            frontier = next
        }
        // Callers come after callees, so they are the first to be dropped when the cap is reached.
        for ((_, callerId, _, kind) in workspace.edges(id, outgoing = false)) {
            if (kind != "call" || included.size >= cap) continue
            included += callerId
        }
        // Edges of any kind are kept, but only when both ends are included.
        val edges = included.flatMap { workspace.edges(it, outgoing = true) }.filter { it.to in included }
        return SubgraphResponse(withSource(included.mapNotNull { workspace.node(it) }), edges)
    }

    /** Fills in the source with one bulk read for the whole batch. */
    private suspend fun withSource(nodes: List<FlowNode>): List<FlowNode> {
        if (nodes.isEmpty()) return nodes
        val sources = workspace.sources(nodes.map { it.id })
        // Nodes with no source entry are returned unchanged.
        return nodes.map { node -> sources?.get(node.id)?.let { node.copy(source = it) } ?: node }
    }

    companion object {
        const val MAX_LIMIT = 500
        /** Default cap for [neighbourhood]. */
        const val NEIGHBOURHOOD_LIMIT = 160

        fun summaryOf(graph: GraphResponse) = GraphSummaryResponse(
            graph.root, graph.nodes.size, graph.edges.size, graph.files,
            graph.skippedFiles, graph.unresolvedCalls, graph.generatedAt,
        )

        /** Any node other than a `class` or an `element`. */
        private fun FlowNode.callable() = kind != "class" && kind != "element"

        /** A needle with a space matches across label, owner and file; otherwise any one of them. */
        private fun FlowNode.holds(needle: String): Boolean = if (' ' in needle) {
            "$label $owner $file".lowercase().contains(needle)
        } else {
            label.contains(needle, ignoreCase = true)
                || owner.contains(needle, ignoreCase = true)
                || file.contains(needle, ignoreCase = true)
        }
    }
}
