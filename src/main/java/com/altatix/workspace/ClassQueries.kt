package com.altatix.workspace

import com.altatix.client.response.ClassCollaborator
import com.altatix.client.response.ClassResponse
import com.altatix.client.response.ClassUse
import com.altatix.codeindexer.CodeIndexRepository

/**
 * Class-level views derived from the shared [IndexSnapshot]: the class is a type declaration
 * (its name + path), its members are the callables owned by that name within the same location,
 * and relations are joined through that member set.
 */
internal class ClassQueries(private val s: IndexSnapshot) {

    fun classInfo(id: String): ClassResponse? {
        val node = s.repository.symbol(id) ?: return null
        // A type: a non-callable symbol that is not a plain element.
        val type = node.takeIf { !it.callable && it.kind != "element" } ?: return null
        // A file at the root yields "", so all root-level files count as one location.
        val locCommon = type.path.substringBeforeLast('/', "")
        // Members are owned by name *within the class's own location*: the same class name
        // in two modules (or file trees) is two different classes.
        val members = s.repository.callablesOwnedBy(type.name, type.language)
            .filter { it.path == type.path || it.path.substringBeforeLast('/', "") == locCommon }
            .sortedWith(compareBy({ it.kind != "constructor" }, { it.path != type.path }, { it.startLine }))
        val memberIds = members.map { it.id }.toSet()

        // Who depends on this class: construction, merged with every call edge into a
        // non-constructor member from outside the class.
        val uses = LinkedHashMap<String, ClassUse>()
        fun add(kind: String, callerId: String, edgeLine: Int, member: String, conf: String) {
            if (callerId in memberIds) return
            val c = s.nodes[callerId] ?: return
            // The key is caller, line and member, so a repeated edge is kept once. Constructions
            // are added first and so win any clash.
            uses.putIfAbsent("$callerId:$edgeLine:$member",
                ClassUse(kind, callerId, "${c.owner}.${c.label}", c.file, edgeLine, member, conf))
        }
        // Constructions match by name across the whole language family, not by location, so their
        // confidence is "name".
        for ((owner, line) in s.repository.constructionsOf(type.name, CodeIndexRepository.family(type.language))) {
            add("constructs", owner, line, type.name, "name")
        }
        for (m in members) {
            for (e in s.incoming[m.id].orEmpty().filter { it.type == "call" }) {
                // Constructors are skipped because construction is already counted through
                // constructionsOf.
                if (m.kind != "constructor") add("calls", e.from, e.line, m.name, e.confidence)
            }
        }

        // Header: from the declaration up to the first member inside the same file, capped.
        val body = members.filter { it.path == type.path && it.startLine > type.startLine }
        val bodyStart = body.minOfOrNull { it.startLine } ?: (type.endLine + 1)
        // Example: declaration 10–200 with the first member at 30 gives a header of 10–29. With no
        // member below it, the 60-line cap gives 10–69.
        val headerEnd = minOf(type.endLine, bodyStart - 1, type.startLine + DefaultWorkspaceManager.MAX_HEADER_LINES - 1)

        // Outbound collaborators: calls from members to other owners, grouped by owner.
        val collaborators = members.flatMap { m ->
            s.outgoing[m.id].orEmpty().filter { it.type == "call" && it.to !in memberIds }.map { m to it }
        }.groupBy { (_, e) -> s.nodes[e.to]?.owner.orEmpty() }
            .filterKeys { it.isNotEmpty() }
            .map { (owner, group) ->
                val (via, first) = group.minBy { (_, e) -> e.line }
                // via and line come from the call with the lowest line number in the group.
                ClassCollaborator(
                    owner = owner,
                    calls = group.size,
                    members = group.mapNotNull { (_, e) -> s.nodes[e.to]?.label }.distinct(),
                    file = via.path,
                    line = first.line,
                )
            }.sortedWith(compareBy({ -it.calls }, { it.owner }))

        // Self-recursion is excluded, so a method only calling itself still counts as not called
        // internally.
        val calledInternally = members.flatMap { m ->
            s.outgoing[m.id].orEmpty().filter { it.type == "call" && it.to in memberIds && it.to != m.id }
                .map { it.to }
        }.toSet()

        // Uses are capped at 80 and the overflow is reported as a count. The last field lists
        // non-constructor members that no other member calls.
        return ClassResponse(
            symbol(type),
            s.lines(type.path, type.startLine, maxOf(type.startLine, headerEnd)),
            members.map { symbol(it) },
            uses.values.sortedWith(compareBy({ it.kind != "constructs" }, { it.file }, { it.line })).take(DefaultWorkspaceManager.MAX_USES),
            maxOf(0, uses.size - DefaultWorkspaceManager.MAX_USES),
            collaborators.take(40),
            members.filter { it.kind != "constructor" && it.id !in calledInternally }.map { it.id },
        )
    }
}
