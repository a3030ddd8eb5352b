package com.altatix.codeindexer

/** One declaration as the index keeps it. */
data class SymbolRow(
    val id: String,
    val name: String,
    /** The enclosing type's name, or "" at the top level. */
    val owner: String,
    val kind: String,
    val callable: Boolean,
    val language: String,
    val path: String,
    val startLine: Int,
    val endLine: Int,
    val signature: String,
    val qualified: String,
)

/** One indexed file; a skipped file (past the size limit) has an empty [hash] and no lines. */
data class FileRow(val path: String, val language: String, val lines: Int, val hash: String, val skipped: Boolean)

/** A call that constructs [name], made by [callerId] at [line]. */
data class Construction(val callerId: String, val line: Int, val name: String, val family: String)
