/*
 * Answers reference queries for one callable in an IndexSnapshot. references collects the call
 * edges into the target and reads each caller's source lines and parsed blocks to classify how the
 * call's result is used. It then lists the target's distinct callees and asks chainsTo for caller
 * chains. chainsTo walks the incoming call graph breadth-first to find callers with no callers of
 * their own. describe turns the sites and chains into summary sentences. Within one references
 * call, file lines and block lists are cached per file and per caller, so each is loaded once.
 */
package com.altatix.workspace

import com.altatix.client.response.ReferenceSite
import com.altatix.client.response.ReferenceStep
import com.altatix.client.response.ReferencesResponse
import com.altatix.sourceparser.ParsedBlock
import java.nio.file.Files

/**
 * For a callable in the index: who calls it, how its result is used at each call site, which callers
 * with no callers of their own reach it, and what it calls in turn.
 */
internal class ReferenceQueries(private val s: IndexSnapshot) {

    fun references(symbolId: String): ReferencesResponse? {
        val target = s.repository.symbol(symbolId) ?: return null
        // A symbol that exists but is not callable gets the same null as an unknown id.
        if (!target.callable) return null

        val incoming = s.incoming[symbolId].orEmpty()
        // Sorting is by caller file and then by line; compareBy places edges whose caller is
        // missing from nodes (null file) first.
        val callEdges = incoming.filter { it.type == "call" }.sortedWith(compareBy({ s.nodes[it.from]?.file }, { it.line }))

        val linesByFile = HashMap<String, List<String>>()
        val blocksByCaller = HashMap<String, List<ParsedBlock>>()
        // Only the first MAX_USES edges are examined. Edges whose caller is absent from nodes are
        // dropped, so moreSites counts both the untaken edges and the dropped ones.
        val sites = callEdges.take(DefaultWorkspaceManager.MAX_USES).mapNotNull { edge ->
            val caller = s.nodes[edge.from] ?: return@mapNotNull null
            // A file that cannot be read becomes an empty list, so its sites get empty code
            // instead of failing the query.
            val lines = linesByFile.getOrPut(caller.file) { runCatching { Files.readAllLines(s.root.resolve(caller.file)) }.getOrDefault(emptyList()) }
            val blocks = blocksByCaller.getOrPut(caller.id) { s.repository.structure(caller.id)?.second.orEmpty() }
            // The innermost block covering the call line is the statement that holds it.
            val holder = blocks.filter { edge.line in it.line..it.endLine }.sortedBy { it.line }.lastOrNull()
            // Every other enclosing block except the holder and the "entry" block; only these
            // decide inLoop and conditional.
            val around = blocks.filter { edge.line in it.line..it.endLine && it !== holder && it.kind != "entry" }
            // For example, "Set total from sum(x)" yields "total". A title without the "Set "
            // prefix and " from " comes back unchanged, equals the title and is discarded, leaving
            // null.
            val holderStored = holder.takeIf { it?.kind == "assign" }?.title?.removePrefix("Set ")?.substringBefore(" from ")
                ?.takeIf { it != holder?.title && it.isNotBlank() }
            ReferenceSite(
                callerId = caller.id,
                caller = "${caller.owner}.${caller.label}",
                file = caller.file,
                line = edge.line,
                code = siteCode(lines.getOrNull(edge.line - 1)?.trim().orEmpty(), caller.file, edge.line),
                receiver = incoming.firstOrNull { it.type == "data" && it.from == edge.from && it.line == edge.line }?.label.orEmpty(),
                confidence = edge.confidence,
                result = when (holder?.kind) {
                    "return" -> "returned"
                    "assign" -> "stored"
                    "branch", "loop" -> "condition"
                    "throw" -> "thrown"
                    else -> "unused"
                },
                storedIn = holderStored,
                inLoop = holder?.kind == "loop" || around.any { it.kind == "loop" },
                conditional = around.any { it.kind == "branch" },
            )
        }

        val callees = s.outgoing[symbolId].orEmpty()
            .filter { it.type == "call" }
            .distinctBy { it.to }
            .mapNotNull { edge ->
                val node = s.nodes[edge.to] ?: return@mapNotNull null
                ReferenceStep(node.id, node.label, node.owner, target.path, edge.line)
            }

        val chains = chainsTo(s, symbolId)
        return ReferencesResponse(
            symbol = symbol(target),
            summary = describe(sites, callEdges.size, chains),
            sites = sites,
            chains = chains,
            callees = callees.take(40),
            moreSites = maxOf(0, callEdges.size - sites.size),
        )
    }

    // Walks call edges upwards breadth-first and returns the paths from callers that nothing calls down to the target.
    private fun chainsTo(s: IndexSnapshot, targetId: String): List<List<ReferenceStep>> {
        val parent = HashMap<String, Pair<String, Int>>()
        val queue = ArrayDeque<String>().apply { add(targetId) }
        val depth = hashMapOf(targetId to 0)
        val roots = mutableListOf<String>()
        // The search stops once MAX_CHAINS roots are found, even if the queue still holds ids.
        while (queue.isNotEmpty() && roots.size < DefaultWorkspaceManager.MAX_CHAINS) {
            val id = queue.removeFirst()
            // Self-calls are ignored, so a recursive function with no other callers still counts
            // as a root.
            val callers = s.incoming[id].orEmpty().filter { it.type == "call" && it.from != id }
            // The target itself is never a root, so a target nobody calls yields no chains.
            if (callers.isEmpty() && id != targetId) {
                roots += id
                continue
            }
            // Ids at MAX_CHAIN_DEPTH are neither expanded nor counted as roots, so longer paths
            // are cut off silently.
            if ((depth[id] ?: 0) >= DefaultWorkspaceManager.MAX_CHAIN_DEPTH) continue
            callers.forEach {
                // The depth map doubles as the visited set; the first visit wins, which in
                // breadth-first order keeps a shortest path.
                if (it.from !in depth) {
                    depth[it.from] = (depth[id] ?: 0) + 1
                    parent[it.from] = id to it.line
                    queue.add(it.from)
                }
            }
        }
        // Following parent from a root leads down to the target, which has no parent. Single-step
        // results, such as those left when nodes are missing, are filtered out.
        return roots.map { root ->
            generateSequence(root) { parent[it]?.first }.mapNotNull { id ->
                val node = s.nodes[id] ?: return@mapNotNull null
                // Each step carries the line where it calls the next step; the target's step falls
                // back to its start line.
                val into = parent[id]?.second ?: node.startLine
                ReferenceStep(id, node.label, node.owner, node.file, into)
            }.toList()
        }.filter { it.size > 1 }
    }

    private fun describe(sites: List<ReferenceSite>, total: Int, chains: List<List<ReferenceStep>>): List<String> {
        if (total == 0) return listOf("Nothing in the index calls it. It is an entry point, or it is called in a way static analysis cannot link (a framework, a callback, reflection).")
        // The place count uses every call edge, but the function and file counts cover only the
        // sites kept.
        val out = mutableListOf("Called from ${total.plural("place")} in ${sites.map { it.callerId }.distinct().size.plural("function")} across ${sites.map { it.file }.distinct().size.plural("file")}.")
        val byResult = sites.groupingBy { it.result }.eachCount()
        val shapes = listOfNotNull(
            byResult["stored"]?.let { "stored in a variable at $it" },
            byResult["returned"]?.let { "returned straight on at $it" },
            byResult["condition"]?.let { "used to decide a branch or loop at $it" },
            byResult["thrown"]?.let { "thrown at $it" },
            byResult["unused"]?.let { "not used at $it, so it is called there for its effect" },
        )
        if (shapes.isNotEmpty()) out += "Its result is ${shapes.joinToString(", ")}."
        val inLoop = sites.count { it.inLoop }
        val conditional = sites.count { it.conditional }
        if (inLoop > 0) out += "${inLoop.plural("call")} ${if (inLoop == 1) "sits" else "sit"} inside a loop, so it can run many times per call of its caller."
        if (conditional > 0) out += "${conditional.plural("call")} ${if (conditional == 1) "is" else "are"} inside a branch and only run on some paths."
        if (chains.isNotEmpty()) {
            // The first step of each chain is its root caller.
            val tops = chains.map { "${it.first().owner}.${it.first().label}" }.distinct()
            out += "Reached from ${tops.joinToString(", ")}."
        }
        return out
    }

    // Very long lines are replaced by a pointer to where they can be read.
    private fun siteCode(line: String, file: String, number: Int): String =
        if (line.length <= DefaultWorkspaceManager.MAX_SITE_LINE) line else "(one line of ${line.length} characters, likely generated; read $file line $number to see it)"

    /**
     * For example, 1.plural("file") gives "1 file" and 3.plural("file") gives "3 files".
     */
    private fun Int.plural(one: String, many: String = "${one}s") = "$this ${if (this == 1) one else many}"
}
