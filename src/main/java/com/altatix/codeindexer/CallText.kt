/*
 * Recovers the written text of a call's first argument from raw source. firstArgument finds the
 * call name on the given line, then walks a chain of operands joined by "+". literal collects each
 * string's text and placeholders, balanced skips bracketed or interpolated code, and operand skips
 * a term that is not a literal. Line offsets are computed once per instance, on first use.
 */
package com.altatix.codeindexer

import com.altatix.sourceparser.Language

/**
 * The first argument of a call, read from the source text, when it starts with a string literal: its text as
 * written and its parts, each a literal's text or null for a value filled in at run time (an interpolation, or an
 * operand joined with `+`).
 */
internal class Argument(val text: String, val parts: List<String?>)

/** Reads call arguments out of one file's [source]. */
internal class CallText(private val source: String, private val language: Language) {
    /**
     * lineStarts[k] is the offset where line k+1 begins; for "a\nbc\n" it is [0, 2, 5].
     */
    private val lineStarts: IntArray by lazy {
        (listOf(0) + source.indices.filter { source[it] == '\n' }.map { it + 1 }).toIntArray()
    }

    /** The first argument of the call to [name] on [line] (1-based), in parentheses or a trailing lambda. */
    fun firstArgument(line: Int, name: String): Argument? {
        // A line past the file gives null. The last line ends at the end of the source.
        val start = lineStarts.getOrNull(line - 1) ?: return null
        val end = lineStarts.getOrNull(line) ?: source.length
        // The lookbehind stops matches inside longer names, so "log" does not match in "catalog(".
        // Only the first match counts, and it must begin before the line ends.
        val call = Regex("(?<![\\w$])${Regex.escape(name)}\\s*[({]").find(source, start)?.takeIf { it.range.first < end } ?: return null
        val from = skipSpace(call.range.last + 1)
        var i = from
        val parts = ArrayList<String?>()
        while (i < source.length) {
            if (source[i] in QUOTES) {
                // For example, "id " + x + "!" gives the parts "id ", null, "!".
                i = literal(i, parts)
            } else {
                // The message has to start with a literal.
                if (parts.isEmpty()) return null
                i = operand(i)
                parts += null
            }
            i = skipSpace(i)
            // The chain ends at the first token that is not "+", such as the comma or closing
            // parenthesis after the argument.
            if (i < source.length && source[i] == '+') i = skipSpace(i + 1) else break
        }
        // text is the argument's raw source, quotes and "+" signs included.
        return if (parts.isEmpty()) null else Argument(source.substring(from, i).trim(), parts)
    }

    private fun skipSpace(at: Int): Int {
        var i = at
        while (i < source.length && source[i].isWhitespace()) i++
        return i
    }

    /** Reads the literal at [at] into [parts]; returns the index after it. */
    private fun literal(at: Int, parts: MutableList<String?>): Int {
        val quote = source[at]
        // Only three double quotes open a triple-quoted string. Its escapes are kept as written,
        // and it may span lines.
        val triple = source.startsWith("\"\"\"", at)
        val close = if (triple) "\"\"\"" else quote.toString()
        // Kotlin strings and JavaScript template literals fill in `$name` or `${…}`.
        val kotlin = language.family == "kotlin" && quote == '"'
        // Single-quoted strings, and double-quoted strings outside Kotlin, are read as plain text
        // with no placeholders.
        val interpolates = kotlin || quote == '`'
        val text = StringBuilder()
        var i = at + close.length
        while (i < source.length && !source.startsWith(close, i)) {
            val c = source[i]
            when {
                c == '\\' && !triple && i + 1 < source.length -> {
                    // n, t and r map to their control characters. Any other escaped character is
                    // kept without its backslash, so \" gives ".
                    text.append(ESCAPES[source[i + 1]] ?: source[i + 1])
                    i += 2
                }
                interpolates && c == '$' && source.getOrNull(i + 1) == '{' -> {
                    // The text before a placeholder is added even when empty. Kotlin "n=${a.b} ok"
                    // gives "n=", null, " ok".
                    parts.add(text.toString()).also { text.clear() }
                    parts += null
                    i = balanced(i + 1)
                }
                kotlin && c == '$' && source.getOrNull(i + 1)?.let { it.isLetter() || it == '_' } == true -> {
                    parts.add(text.toString()).also { text.clear() }
                    parts += null
                    // For $name, the identifier is skipped and stands as a single null part.
                    i++
                    while (i < source.length && (source[i].isLetterOrDigit() || source[i] == '_')) i++
                }
                // An unclosed one-line literal ends with its line.
                c == '\n' && !triple && quote != '`' -> return i
                else -> {
                    text.append(c)
                    i++
                }
            }
        }
        parts += text.toString()
        // Steps past the closing quote, capped at the source length when the literal runs to the
        // end.
        return minOf(source.length, i + close.length)
    }

    /** The index after the bracket that closes the one at [at]. */
    private fun balanced(at: Int): Int {
        // Called on an opening bracket, so the first character raises depth to 1.
        var depth = 0
        var i = at
        while (i < source.length) {
            when (source[i]) {
                '(', '[', '{' -> depth++
                ')', ']', '}' -> if (--depth == 0) return i + 1
                '"', '\'', '`' -> i = literal(i, ArrayList()) - 1
            }
            i++
        }
        return i
    }

    /** The index after a non-literal operand: up to `,`, `+`, `;` or a closing bracket at its own depth. */
    private fun operand(at: Int): Int {
        var i = at
        while (i < source.length) {
            when (source[i]) {
                '(', '[', '{' -> i = balanced(i) - 1
                ',', '+', ';', ')', ']', '}' -> return i
                '"', '\'', '`' -> i = literal(i, ArrayList()) - 1
            }
            i++
        }
        return i
    }

    private companion object {
        val QUOTES = setOf('"', '\'', '`')
        val ESCAPES = mapOf('n' to '\n', 't' to '\t', 'r' to '\r')
    }
}
