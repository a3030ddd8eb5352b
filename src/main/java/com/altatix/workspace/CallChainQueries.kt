/*
 * Builds a call-chain view around one function from an index snapshot. `read` picks a focus node
 * by id or by resolving a file position, then runs breadth-first walks over call edges toward
 * callers, callees or both. Each walk collects reached node ids and traversed edges, and flags
 * when the depth limit or a size cap cut it short. The two walks are merged, with the focus listed
 * first, node ids deduplicated and edges deduplicated by id.
 */
package com.altatix.workspace

import com.altatix.client.response.CallChainResponse
import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowNode
import com.altatix.sourceparser.UsageKind

internal class CallChainQueries(private val snapshot: IndexSnapshot) {
    fun read(
        id: String,
        file: String,
        line: Int,
        name: String,
        kind: UsageKind,
        depth: Int?,
        direction: String,
    ): CallChainResponse? {
        // A non-empty id is looked up directly, so an unknown id returns null without falling back
        // to position resolution.
        val focus = if (id.isNotEmpty()) snapshot.nodes[id] else resolve(file, line, name, kind)
        if (focus == null) return null
        // Direction "callees" skips this walk and "callers" skips the next one; any other value
        // runs both.
        val callers = if (direction != "callees") walk(focus.id, depth, incoming = true) else Walk()
        val callees = if (direction != "callers") walk(focus.id, depth, incoming = false) else Walk()
        val ids = (listOf(focus.id) + callers.nodes + callees.nodes).distinct()
        val nodes = ids.mapNotNull { snapshot.nodes[it] }
        val edges = (callers.edges + callees.edges).distinctBy { edge -> edge.id }
        return CallChainResponse(
            focus = focus.id,
            nodes = nodes,
            edges = edges,
            truncatedDepth = callers.deeper || callees.deeper,
            truncatedLimit = callers.limited || callees.limited,
        )
    }

    private fun resolve(file: String, line: Int, name: String, kind: UsageKind): FlowNode? {
        if (file.isEmpty() || line < 1) return null
        val containing = snapshot.repository.symbolsInFile(file)
            .asSequence()
            .filter { symbol -> symbol.callable }
            .mapNotNull { symbol -> snapshot.nodes[symbol.id] }
            .filter { node -> node.file == file && line in node.startLine..node.endLine }
            .toList()
        if (kind == UsageKind.DECLARATION) {
            // If nested callables both span the line and share that label, or none matches, the
            // result is null.
            return containing.singleOrNull { node -> node.label == "$name()" }
        }
        // Two distinct targets are enough to know the call site is ambiguous.
        return containing.asSequence()
            .flatMap { node -> snapshot.outgoing[node.id].orEmpty().asSequence() }
            .filter { edge -> edge.type == "call" && edge.line == line && edge.label == name }
            .mapNotNull { edge -> snapshot.nodes[edge.to] }
            .distinctBy(FlowNode::id)
            .take(2)
            .toList()
            .singleOrNull()
    }

    /**
     * Breadth-first, so every node is reached at its smallest hop count.
     */
    private fun walk(focus: String, depth: Int?, incoming: Boolean): Walk {
        val adjacency = if (incoming) snapshot.incoming else snapshot.outgoing
        val result = Walk()
        val seen = hashSetOf(focus)
        val queue = ArrayDeque(listOf(focus to 0))
        while (queue.isNotEmpty()) {
            val (current, hops) = queue.removeFirst()
            for (edge in adjacency[current].orEmpty()) {
                if (edge.type != "call") continue
                val next = if (incoming) edge.from else edge.to
                if (next !in seen && depth != null && hops >= depth) {
                    // With depth 1, the focus's neighbours (hops 0) are added but their unseen
                    // neighbours are not; edges back to already seen nodes still pass.
                    result.deeper = true
                    continue
                }
                // Hitting the edge cap ends the whole walk at once and leaves the remaining queue
                // unexplored.
                if (result.edges.size >= MAX_SITES) {
                    result.limited = true
                    return result
                }
                if (next !in seen) {
                    if (result.nodes.size >= MAX_FUNCTIONS) {
                        result.limited = true
                        continue
                    }
                    seen += next
                    result.nodes += next
                    queue.addLast(next to hops + 1)
                }
                // Edges to already seen nodes, such as cycles back to the focus, are kept, so the
                // edge list can link nodes reached by other paths.
                result.edges += edge
            }
        }
        return result
    }

    private class Walk {
        val nodes: MutableList<String> = ArrayList()
        val edges: MutableList<FlowEdge> = ArrayList()
        var deeper = false
        var limited = false
    }

    private companion object {
        /**
         * The caps apply to each walk separately, so a two-direction read can return up to 160
         * nodes besides the focus.
         */
        const val MAX_FUNCTIONS = 80
        const val MAX_SITES = 240
    }
}
