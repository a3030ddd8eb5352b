/*
 * Turns recorded calls into graph edges. resolve groups callables by family and name, narrows each
 * call's candidates by owner in targets, and emits one call edge per target. It also emits a
 * second data edge when the call has a receiver. Calls that reach nothing are counted as
 * unresolved, except constructions.
 */
package com.altatix.codeindexer

import com.altatix.client.response.FlowEdge

/**
 * Links calls to the callables they reach by name within a language family, narrowed by owner: the receiver's
 * type, a receiver named like a type (a static or companion call), or, for a call without receiver, the
 * caller's own type or the top level. A call so narrowed is "exact"; one that only its name links is "name".
 */
object CallResolver {
    data class Callable(val id: String, val name: String, val owner: String, val kind: String, val family: String)

    data class Call(
        val callerId: String,
        val name: String,
        val receiver: String?,
        val receiverType: String?,
        val arguments: Int,
        val line: Int,
        val constructs: Boolean,
        val family: String,
    )

    /** The edges found, and how many calls reached nothing. */
    data class Resolved(val edges: List<FlowEdge>, val unresolved: Int)

    /** A call through a receiver of unknown type is linked by name only when this few callables carry the name. */
    private const val GUESSES = 3

    fun resolve(callables: List<Callable>, calls: List<Call>): Resolved {
        // The key pairs family with name, so a call only reaches same-named callables in languages
        // that map to the same family.
        val named = callables.groupBy { it.family to it.name }
        // Gives the caller's owner for calls without a receiver; a caller missing from callables
        // yields null.
        val owners = callables.associate { it.id to it.owner }
        val edges = LinkedHashMap<String, FlowEdge>()
        var unresolved = 0
        for (call in calls) {
            // A construction reaches constructors (named after their type), any other call the rest.
            val candidates = named[call.family to call.name].orEmpty().filter { (it.kind == "constructor") == call.constructs }
            val (targets, confidence) = targets(call, candidates, owners[call.callerId])
            // Constructions are linked by type name as well (constructionsOf), so one without a constructor is no miss.
            if (targets.isEmpty() && !call.constructs) unresolved++
            for (target in targets) {
                val id = "${call.callerId}->${target.id}@${call.line}"
                edges.putIfAbsent(id, FlowEdge(id, call.callerId, target.id, "call", call.line, call.name, confidence))
                // The receiver is data handed to the call, shown on the link as its label.
                if (!call.receiver.isNullOrBlank()) {
                    edges.putIfAbsent("$id:data", FlowEdge("$id:data", call.callerId, target.id, "data", call.line, call.receiver, confidence))
                }
            }
        }
        return Resolved(edges.values.toList(), unresolved)
    }

    private fun targets(call: Call, candidates: List<Callable>, callerOwner: String?): Pair<List<Callable>, String> {
        if (candidates.isEmpty()) return emptyList<Callable>() to ""
        // Cuts a receiver type down to its simple name. "java.util.Map<K, V>?" becomes "Map", and
        // "Foo?" becomes "Foo".
        val type = call.receiverType?.substringBefore('<')?.removeSuffix("?")?.substringAfterLast('.')
        val owners = when {
            // Constructors are owned by the type they build, which has the call's name.
            call.constructs -> listOf(call.name)
            type != null -> listOf(type)
            // Without a receiver, the caller's own owner is tried first, then "" for the top
            // level. listOfNotNull drops an unknown caller owner.
            call.receiver.isNullOrEmpty() || call.receiver == "this" -> listOfNotNull(callerOwner, "")
            // For example, receiver "Outer.Helper" is tried as owner "Helper".
            call.receiver.first().isUpperCase() -> listOf(call.receiver.substringAfterLast('.'))
            else -> emptyList()
        }
        for (owner in owners) {
            val exact = candidates.filter { it.owner == owner }
            if (exact.isNotEmpty()) return exact to "exact"
        }
        // A receiver of a known type that has no such callable calls outside the index.
        if (type != null) return emptyList<Callable>() to ""
        // With name-only matching, three candidates all get linked. Four get linked to none, so
        // the call counts as unresolved.
        return (if (candidates.size <= GUESSES) candidates else emptyList()) to "name"
    }
}
