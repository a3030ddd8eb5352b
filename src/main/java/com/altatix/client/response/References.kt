/*
 * Describes how a callable is used, for display: its call sites and what each does with the
 * result, the chains of callers that lead to it, and the callables it calls. ReferenceStep is the
 * short form of a node used in chains and callee lists.
 */
package com.altatix.client.response

/** How a callable is used: call sites, a plain summary, caller chains and callees. */
data class ReferencesResponse(
    val symbol: SymbolResponse,
    val summary: List<String>,
    val sites: List<ReferenceSite>,
    val chains: List<List<ReferenceStep>>,
    val callees: List<ReferenceStep>,
    /** Call sites past those listed. */
    val moreSites: Int,
)

/** One call site and what happens to the result there. */
data class ReferenceSite(
    val callerId: String,
    val caller: String,
    val file: String,
    val line: Int,
    val code: String,
    val receiver: String,
    val confidence: String,
    /** `stored`, `returned`, `condition`, `thrown` or `unused`. */
    val result: String,
    val storedIn: String?,
    val inLoop: Boolean,
    val conditional: Boolean,
)

data class ReferenceStep(
    val id: String,
    val label: String,
    val owner: String,
    val file: String,
    val line: Int,
)
