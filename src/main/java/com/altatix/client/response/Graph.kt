/*
 * Carries the call graph to clients. GraphResponse holds the full node and edge lists. The
 * summary, count, search, neighbourhood, subgraph and call-chain records carry smaller views built
 * from the same FlowNode and FlowEdge values. As a result, ids and edge types mean the same thing
 * in every view.
 */
package com.altatix.client.response

/** The code graph of a folder: its callables and the links between them. */
data class GraphResponse(
    val root: String,
    val nodes: List<FlowNode>,
    val edges: List<FlowEdge>,
    val files: Int,
    val skippedFiles: Int,
    val unresolvedCalls: Int,
    /** Epoch milliseconds; a copy keeps the time the graph was built. */
    val generatedAt: Long = System.currentTimeMillis(),
)

/** One declaration in the graph, placed at [x], [y] by the layout. */
data class FlowNode(
    val id: String,
    val label: String,
    val owner: String,
    val language: String,
    val file: String,
    val startLine: Int,
    val endLine: Int,
    val source: String,
    val kind: String = "function",
    val x: Int = 0,
    val y: Int = 0,
)

/** A link from one node to another: a `call`, or `data` through a receiver named by [label]. */
data class FlowEdge(
    val id: String,
    val from: String,
    val to: String,
    val type: String,
    val line: Int = 0,
    val label: String? = null,
    val confidence: String = "",
)

/**
 * Has the same fields as GraphResponse, with the node and edge lists reduced to their counts.
 */
data class GraphSummaryResponse(
    val root: String,
    val nodes: Int,
    val edges: Int,
    val files: Int,
    val skippedFiles: Int,
    val unresolvedCalls: Int,
    val generatedAt: Long,
)

/** File → how many callables it holds. */
data class FunctionCountsResponse(val counts: Map<String, Int>)

/** [nodes] as capped; [matches] counts every hit. */
data class FunctionsResponse(val nodes: List<FlowNode>, val matches: Int)

/**
 * calls and calledBy are kept as separate edge lists, with the nodes they reach in neighbours.
 */
data class AroundResponse(
    val node: FlowNode,
    val calls: List<FlowEdge>,
    val calledBy: List<FlowEdge>,
    val neighbours: List<FlowNode>,
)

data class SubgraphResponse(val nodes: List<FlowNode>, val edges: List<FlowEdge>)

/** The callers and callees around [focus], cut by depth or by the size caps. */
data class CallChainResponse(
    val focus: String,
    val nodes: List<FlowNode>,
    val edges: List<FlowEdge>,
    val truncatedDepth: Boolean,
    val truncatedLimit: Boolean,
)
