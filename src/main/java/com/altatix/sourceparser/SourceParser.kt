/*
 * Turns source text into a [ParsedFile]. The text is parsed into a [Node] tree with the language's
 * grammar, and that tree is handed to the walker its [Syntax] supplies. HTML is a special case.
 * Its `<script>` bodies are found in an HTML tree, and the same text is then parsed again as
 * JavaScript limited to those byte ranges. [tree] is also used outside this object, to resolve
 * positions.
 */
package com.altatix.sourceparser

import org.treesitter.TSParser
import org.treesitter.TSRange

/** Reads a source file's declarations, calls, imports and statement blocks with tree-sitter. */
object SourceParser {
    /** Parses [source]; [fileName] is the path relative to the folder root and becomes each symbol's path. */
    fun parse(fileName: String, language: Language, source: String): ParsedFile {
        val text = SourceText(source)
        val walker = Syntax.of(language).walker(fileName, language, text)
        // With no tree (an HTML file without scripts), the walker is never run, and [result]
        // returns a file with no symbols or calls.
        tree(language, text)?.let(walker::walk)
        return walker.result()
    }

    /**
     * The tree of [text] in [language]'s grammar. HTML gives the tree of the JavaScript in its
     * `<script>` elements, parsed in place so every position is the HTML file's; null when there is none.
     */
    internal fun tree(language: Language, text: SourceText): Node? {
        // The HTML grammar is used only to find the scripts; the tree that is returned is always
        // JavaScript.
        if (language != Language.HTML) return parse(language, text)
        val scripts = scripts(parse(Language.HTML, text), text)
        // No ranges would mean the whole file.
        if (scripts.isEmpty()) return null
        // Each range carries both byte offsets and row/column points in the full text, so the
        // JavaScript nodes' offsets index straight into the HTML source.
        return parse(Language.JAVASCRIPT, text, scripts.map {
            TSRange(text.point(it.startByte), text.point(it.endByte), it.startByte, it.endByte)
        })
    }

    private fun parse(language: Language, text: SourceText, ranges: List<TSRange> = emptyList()): Node {
        // A parser is not safe to share between threads, so each parse makes its own; the binding
        // frees parsers, trees and cursors when they are collected.
        val grammar = Grammars.of(language)
        val parser = TSParser()
        parser.setLanguage(grammar)
        // With included ranges, the parser skips everything outside the scripts but keeps
        // positions relative to the whole string.
        if (ranges.isNotEmpty()) parser.setIncludedRanges(ranges.toTypedArray())
        return Node.of(parser.parseString(null, text.source), grammar, text)
    }

    /** The bodies of `<script>` elements holding JavaScript: no type, a module, or a JavaScript type. */
    private fun scripts(node: Node, text: SourceText): List<Node> {
        // Walks down through every node that is not a script element, and gathers the results in
        // document order. Once a script element is found, the search does not go below it.
        if (node.type != "script_element") return node.named().flatMap { scripts(it, text) }
        // Reads the `type` attribute's value: the attribute name is matched without regard to
        // case, and the value has its quotes trimmed and is lowercased.
        val type = node.child("start_tag")?.named()
            ?.firstOrNull { it.type == "attribute" && it.child("attribute_name")?.let(text::of).equals("type", ignoreCase = true) }
            ?.let { attribute -> attribute.named().lastOrNull()?.let(text::of)?.trim('"', '\'')?.lowercase() }
        // For example, a missing type, `module` and `text/javascript` all count, while
        // `application/json` does not.
        val javaScript = type == null || type == "module" || "javascript" in type
        // An empty body, such as `<script src=…></script>`, is left out, and so is a
        // non-JavaScript one.
        return listOfNotNull(node.child("raw_text")?.takeIf { javaScript && it.endByte > it.startByte })
    }
}
