/*
 * Holds the value types a single parse produces. [ParsedFile] gathers one file's declarations,
 * calls, imports, type references and statement structures. Symbols are joined to calls,
 * structures and type references through the symbol id. [ParsedCall.callerId] and
 * [ParsedTypeRef.fromId] hold a [ParsedSymbol.id], and [ParsedFile.structures] is keyed by it.
 * Calls with an empty caller go to [ParsedFile.looseCalls] and never to [ParsedFile.calls].
 */
package com.altatix.sourceparser

import com.altatix.codeindexer.TypeRefRow

/** What one parse of a source file gives the index. */
data class ParsedFile(
    val path: String,
    val language: Language,
    /** The declared package, or null when the file has none. */
    val packageName: String?,
    val symbols: List<ParsedSymbol>,
    val calls: List<ParsedCall>,
    /** Named, aliased and wildcard imports; a wildcard has name `*` and the package as qualifier. */
    val imports: List<TypeRefRow>,
    /** Type names the file's declarations refer to: extends, implements, uses and import. */
    val typeRefs: List<ParsedTypeRef>,
    /** Per callable id: its parameters and statement blocks. */
    val structures: Map<String, ParsedStructure>,
    /** Calls outside any callable (top level, initialisers, functions passed there); they stay out of the call graph. */
    val looseCalls: List<ParsedCall> = emptyList(),
)

/** One declaration. [id] is stable across parses of the same text. */
data class ParsedSymbol(
    val id: String,
    val name: String,
    /** The enclosing type's name, or "" at the top level. */
    val owner: String,
    val kind: String,
    val callable: Boolean,
    /** The language id, as [Language.id]. */
    val language: String,
    val path: String,
    val startLine: Int,
    val endLine: Int,
    val snippet: String,
    val signature: String,
    val qualified: String,
)

/** One call. */
data class ParsedCall(
    /** The callable holding the call, or "" for one of [ParsedFile.looseCalls]. */
    val callerId: String,
    val name: String,
    val receiver: String?,
    /** The receiver's declared type when the parser can tell it, else null. */
    val receiverType: String?,
    val arguments: Int,
    val line: Int,
    /** True for a constructor call (`Foo()` in Kotlin, `new Foo()` in Java and JavaScript). */
    val constructs: Boolean,
    val family: String,
)

/** A type name used at [line] by the declaration [fromId] (null at file level). */
data class ParsedTypeRef(
    val fromId: String?,
    val name: String,
    val line: Int,
    /** `extends`, `implements`, `uses` or `import`. */
    val kind: String,
)

/**
 * The parameters and statement blocks of one callable, stored under that callable's symbol id.
 * [blocks] are the callable's statements as [ParsedBlock] values.
 */
data class ParsedStructure(val params: List<String>, val blocks: List<ParsedBlock>)

/** One statement of a callable body; [kind] is entry, assign, return, branch, loop, throw or another statement kind. */
data class ParsedBlock(
    val line: Int,
    val endLine: Int,
    val kind: String,
    val syntax: String,
    val title: String,
    val text: String,
)
