package com.altatix.workspace

import com.altatix.client.response.SymbolResponse

/**
 * Resolve a name written as free text to the one declared symbol it refers to.
 *
 * Returns null when no declaration matches or when several match and none is clearly closest.
 */
object CodeNames {
    // A name, optionally qualified by owners joined with ".", "::" or "#", optionally followed by "()".
    private val WRITTEN = Regex("""^[A-Za-z_$][\w$]*(?:(?:\.|::|#)[A-Za-z_$][\w$]*)*(?:\(\))?$""")

    // Names shorter than this are too generic to look up.
    private const val SHORT = 3

    fun resolve(
        written: String,
        near: Collection<String>,
        declared: (String) -> List<SymbolResponse>,
    ): SymbolResponse? {
        val text = written.trim()
        if (!text.matches(WRITTEN)) return null
        val qualified = text.removeSuffix("()")
        val parts = qualified.split(Regex("""\.|::|#"""))
        val name = parts.last()
        if (name.length < SHORT) return null
        // Only the segment right before the name counts: in "a.B.run()" the name is run and the
        // owner is B.
        val owner = parts.getOrNull(parts.size - 2)

        // declared may return other names too, so only exact matches are kept.
        var found = declared(name).filter { it.name == name }
        if (owner != null) {
            // Narrow to declarations of the owner; failing that, to non-callables in a folder named
            // after the owner.
            val owned = found.filter { it.owner == owner }
            found = owned.ifEmpty {
                found.filter { !it.callable && it.file.contains("/$owner/") }
            }
        } else if (found.size > 1) {
            // A capitalised bare name prefers types, any other prefers callables.
            val preferred = found.filter { it.callable != name.first().isUpperCase() }
            if (preferred.isNotEmpty()) found = preferred
        }

        return when (found.size) {
            0 -> null
            1 -> found.single()
            else -> closest(found, near)
        }
    }

    // The declaration sharing the longest directory prefix with any nearby file; only a single
    // strictly closest one with a positive score is returned.
    private fun closest(found: List<SymbolResponse>, near: Collection<String>): SymbolResponse? {
        // Without nearby files nothing can break the tie.
        if (near.isEmpty()) return null
        val scored = found.map { symbol ->
            symbol to near.maxOf { other -> score(symbol.file, other) }
        }
        val best = scored.maxOf { it.second }
        val top = scored.filter { it.second == best }
        // A tie at the top, or a best score of zero shared directories, leaves the name ambiguous.
        return if (top.singleOrNull() != null && best > 0) top.single().first else null
    }

    private fun score(file: String, other: String): Int {
        // A declaration in a nearby file itself beats any shared prefix.
        if (file == other) return Int.MAX_VALUE
        val a = file.split('/').dropLast(1)
        val b = other.split('/').dropLast(1)
        // Directories only: "src/a/b/X.kt" and "src/a/c/Y.kt" share src and a, scoring 2.
        return a.zip(b).takeWhile { (x, y) -> x == y }.size
    }
}
