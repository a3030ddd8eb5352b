/*
 * Answers what stands at editor positions in a file: a declaration, the name of a call, or some
 * other reference. The text is parsed with the same tree as [SourceParser], each line and
 * character is converted to a UTF-8 byte offset, and the innermost identifier at that offset is
 * found. The language's [Syntax] then decides how that identifier is used.
 */
package com.altatix.sourceparser

/** A position in a file: a 0-based line and a 0-based character on it. */
data class UsagePlace(val line0: Int, val character: Int)

/**
 * How a name is used at a place. REFERENCE also covers a place where no name is found.
 */
enum class UsageKind { DECLARATION, CALL, REFERENCE }

/** The name at a place, how it is used there, and for a call the 1-based line the call starts on. */
data class UsageSite(val name: String?, val kind: UsageKind, val callLine: Int?)

/** Tells, for places in a file, what name stands there and whether it is declared, called or only referred to. */
object UsageSites {
    /**
     * The identifier node types of all the grammars, used to decide whether the node at a place is
     * a name at all.
     */
    private val NAMES = setOf(
        "identifier", "simple_identifier", "type_identifier", "property_identifier",
        "private_property_identifier", "shorthand_property_identifier", "field_identifier",
    )

    /** One site per place, in order; a place off the text or on no name gives a site without a name. */
    fun describe(file: String, source: String, places: List<UsagePlace>): List<UsageSite> {
        val none = UsageSite(null, UsageKind.REFERENCE, null)
        // Only the first 200 characters are offered to [Language.forFile]; they are read only for
        // a file without an extension. An unknown language gives a site without a name for every
        // place.
        val language = Language.forFile(file) { source.take(200) } ?: return places.map { none }
        val text = SourceText(source)
        // An HTML file without scripts has no tree, so every place gives a site without a name.
        val root = SourceParser.tree(language, text) ?: return places.map { none }
        val syntax = Syntax.of(language)
        // The lines are split on `\n` only, so a `\r` stays on the end of a line and counts as one
        // byte and one character.
        val lines = source.split('\n')
        return places.map { place ->
            val line = lines.getOrNull(place.line0)
            // The character may equal the line's length, so a caret at the end of a line is
            // accepted.
            if (line == null || place.character !in 0..line.length) return@map none
            // The byte offset of the line's start: each earlier line's UTF-8 size plus one for its
            // newline. For example, with lines `ab` and `éx`, place (1, 1) gives before = 3 and at
            // = 3 + 2 = 5.
            val before = lines.take(place.line0).sumOf { it.toByteArray(Charsets.UTF_8).size + 1 }
            val at = before + line.take(place.character).toByteArray(Charsets.UTF_8).size
            // A caret just after a name still points at it.
            val token = listOf(at, at - 1).filter { it >= before }
                .map { root.at(it) }
                .firstOrNull { it.type in NAMES } ?: return@map none
            site(token, text.of(token), syntax)
        }
    }

    private fun site(token: Node, name: String, syntax: Syntax): UsageSite {
        val parent = token.parent
        // The comparison is by identity, so the token counts as declared only when it is the exact
        // node the parent declares.
        if (parent != null && syntax.declaredName(parent) === token) {
            return UsageSite(name, UsageKind.DECLARATION, null)
        }
        // The call whose name the token is; an argument or receiver of a call is only a reference.
        var node = parent
        // Searches every ancestor, so a name deep inside a call expression, such as `a.b.run` in
        // `a.b.run()`, is still a call. The reported line is that of the call node.
        while (node != null) {
            if (syntax.calledName(node) === token) return UsageSite(name, UsageKind.CALL, node.line)
            node = node.parent
        }
        return UsageSite(name, UsageKind.REFERENCE, null)
    }
}
