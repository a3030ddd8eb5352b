/*
 * Plain records for code lookups sent to clients: spans of source, locations, search hits,
 * symbols, a callable's statement structure, type links, log origins and indexed-file rows. They
 * carry no behaviour. Their meaning rests on the field conventions noted on each, such as 1-based
 * line numbers and nullable symbol names.
 */
package com.altatix.client.response

/** Lines [startLine]..[endLine] of [file]; [symbol] names what they hold when known. */
data class CodeSpanResponse(
    val file: String,
    val language: String,
    val startLine: Int,
    val endLine: Int,
    val text: String,
    val truncated: Boolean,
    val symbol: String? = null,
)

/** A place in the code a tool showed. */
data class CodeLocation(
    val file: String,
    val startLine: Int,
    val endLine: Int,
    val symbol: String? = null,
)

/**
 * total is kept apart from hits, so it can report more matches than the list holds.
 */
data class SearchResponse(val query: String, val hits: List<SearchHit>, val total: Int)

/** One hit: the span it belongs to and the excerpt shown from [excerptStartLine]. */
data class SearchHit(
    val id: String,
    val file: String,
    val startLine: Int,
    val endLine: Int,
    val kind: String,
    val language: String,
    val symbol: String?,
    val symbolId: String?,
    val excerpt: String,
    val excerptStartLine: Int,
)

data class SymbolResponse(
    val id: String,
    val name: String,
    val owner: String,
    val kind: String,
    val language: String,
    val file: String,
    val startLine: Int,
    val endLine: Int,
    val callable: Boolean,
    val signature: String,
)

/** A callable's parameters and statement blocks. */
data class WalkStructureResponse(
    val graphVersion: Int,
    val symbolId: String,
    val path: String,
    val language: String,
    val startLine: Int,
    val endLine: Int,
    val params: List<String>,
    val blocks: List<WalkBlock>,
)

/** One statement; [calls] are the ids of the edges on its first line. */
data class WalkBlock(
    val line: Int,
    val endLine: Int,
    val kind: String,
    val syntax: String,
    val title: String,
    val text: String,
    val calls: List<String>,
)

/** A type name used at [line] of file [from]; [toId] is the declaration it resolved to, if any. */
data class TypeLink(
    val from: String,
    val line: Int,
    val name: String,
    val toId: String?,
    val confidence: String,
    val kind: String,
)

/** A log statement a log line may have come from. */
data class OriginMatch(
    val file: String,
    val line: Int,
    /** The callable holding the statement, when known. */
    val symbolId: String?,
    /** The statement's message as written in the code. */
    val template: String,
    /** How many literal characters of the log line the template matched. */
    val score: Int,
)

/**
 * Has the same fields as the repository's file rows. skipped marks a file past the size limit,
 * which is recorded but not read.
 */
data class IndexedFileResponse(
    val path: String,
    val language: String,
    val lines: Int,
    val hash: String,
    val skipped: Boolean,
)
