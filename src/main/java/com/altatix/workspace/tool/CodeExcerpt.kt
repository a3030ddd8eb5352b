package com.altatix.workspace.tool

import com.altatix.client.response.CodeLocation
import com.altatix.client.response.FlowNode
import com.altatix.client.response.SymbolResponse
import com.altatix.client.response.WalkBlock
import com.altatix.workspace.WorkspaceManager
import kotlin.math.max
import kotlin.math.min

/**
 * What the walk shows of a body or a file: the text and the code locations in it.
 *
 * A body past [WHOLE_LINES] is not shown whole. It is shown by how it opens, the lines
 * around where the user stands inside it, and what the syntax tree says about the rest.
 */
class CodeExcerpt(val text: String, val shown: List<CodeLocation>) {

    companion object {
        /** Past this a body is no longer shown whole. */
        const val WHOLE_LINES = 200

        /** How many lines of a long body are shown from the top. */
        const val OPENING = 40

        /** Lines shown on each side of the line the user is at. */
        const val AROUND = 40

        /** Block kinds the outline lists one by one; every other kind is only counted. */
        private val CONTROL = setOf("branch", "loop", "return", "throw")

        /**
         * The body of a flow node, or null when none of it can be read.
         *
         * A long body is cut down to its opening and, when [at] lies inside it, the lines
         * around [at]; the lines left out are described by an outline.
         */
        suspend fun function(workspace: WorkspaceManager, node: FlowNode, at: Int? = null): CodeExcerpt? {
            val name = if (node.owner.isBlank()) node.label else "${node.owner}.${node.label}"
            val total = node.endLine - node.startLine + 1

            if (total <= WHOLE_LINES) {
                val body = workspace.lines(node.file, node.startLine, node.endLine) ?: return null
                return CodeExcerpt(
                    text = numbered(body.text, body.startLine),
                    shown = listOf(CodeLocation(body.file, body.startLine, body.endLine, name)),
                )
            }

            // An [at] outside the body is dropped, so only the opening is shown and the text names
            // no line.
            val spot = at?.takeIf { it in node.startLine..node.endLine }
            // The opening and the window around [at] can overlap and are then read once. For
            // example, a body from 100 with at = 120 gives 100..139 and 100..160, merged to
            // 100..160.
            val windows = merged(
                listOfNotNull(
                    node.startLine..(node.startLine + OPENING - 1),
                    spot?.let { max(node.startLine, it - AROUND)..min(node.endLine, it + AROUND) },
                ),
            )

            // A window that cannot be read is skipped. Null is returned only when no window can be
            // read.
            val spans = windows.mapNotNull { workspace.lines(node.file, it.first, it.last) }
            if (spans.isEmpty()) return null

            // Gaps come from the lines actually returned, not the ones asked for, so "Not shown"
            // matches the text.
            val known = spans.map { it.startLine..it.endLine }
            val hidden = gaps(node.startLine..node.endLine, known)

            // One lookup for the structure of the whole body; only blocks that start in
            // hidden lines are outlined.
            val walk = workspace.structure(node.id)
            // A block is kept by its start line alone. A block that starts in shown lines and runs
            // into hidden ones is not listed.
            val blocks = walk?.blocks.orEmpty().filter { block -> hidden.any { block.line in it } }
            // This is the furthest line any block reaches, shown or hidden. Taking the max with
            // line covers an endLine below line. It is null when there is no walk or no block, and
            // then no uncovered note is written.
            val outlined = walk?.blocks?.maxOfOrNull { max(it.line, it.endLine) }
            val uncovered = if (outlined == null) {
                emptyList()
            } else {
                // Hidden lines past the outline's reach: hidden 141-300 with outlined = 250 gives
                // 251-300.
                hidden.filter { it.last > outlined }.map { max(it.first, outlined + 1)..it.last }
            }

            val text = buildString {
                append("It is $total lines, too long to show whole. Shown: how it opens")
                if (spot != null) append(", and the lines around line $spot where the user is")
                append(". Not shown: lines ${hidden.joinToString { "${it.first}-${it.last}" }}; ")
                append("read_code with file, start_line and end_line reads any of them.\n")

                for (span in spans) {
                    append('\n')
                    append("Lines ${span.startLine}-${span.endLine}:\n")
                    append(numbered(span.text, span.startLine))
                    append('\n')
                }

                append('\n')
                append(outline(blocks))
                if (uncovered.isNotEmpty()) {
                    append("\nThe outline ends at line $outlined: of lines ")
                    append("${uncovered.joinToString { "${it.first}-${it.last}" }} it says nothing.")
                }
            }.trimEnd()

            return CodeExcerpt(
                text = text,
                shown = spans.map { CodeLocation(it.file, it.startLine, it.endLine, name) },
            )
        }

        /**
         * A file, whole when it has at most [WHOLE_LINES] lines, otherwise as the list of
         * what it declares.
         *
         * Null when the file cannot be read.
         */
        suspend fun file(workspace: WorkspaceManager, file: String): CodeExcerpt? {
            val whole = workspace.lines(file, 1, WHOLE_LINES + 1) ?: return null
            if (whole.endLine <= WHOLE_LINES) {
                // Reading one line past the limit tells whether the file goes beyond it.
                return CodeExcerpt(numbered(whole.text, whole.startLine), listOf(
                    CodeLocation(whole.file, whole.startLine, whole.endLine),
                ))
            }

            val declarations = workspace.outline(file).orEmpty()

            val text = buildString {
                append("It is longer than $WHOLE_LINES lines, so it is shown by what it ")
                append("declares, not by its text. read_code with a symbol_id, or with file, ")
                append("start_line and end_line, reads any part.\n")
                if (declarations.isEmpty()) append("The index knows no declaration in it.")
                for (symbol in declarations) append(declaration(symbol)).append('\n')
            }.trimEnd()

            // Nothing is listed as shown, because the text holds only declarations and no file
            // lines.
            return CodeExcerpt(text = text, shown = emptyList())
        }

        /** One declaration as a line of the list, with the id that reads it. */
        fun declaration(symbol: SymbolResponse): String {
            // A blank owner leaves no leading dot.
            val owner = if (symbol.owner.isBlank()) "" else "${symbol.owner}."
            return "- ${symbol.kind} $owner${symbol.name} · lines ${symbol.startLine}-${symbol.endLine} · symbol_id=${symbol.id}"
        }

        /**
         * What the syntax tree says about lines the view does not show.
         *
         * Every control construct gets its own line; the other blocks are counted by kind.
         */
        private fun outline(blocks: List<WalkBlock>): String {
            if (blocks.isEmpty()) return "The index has no outline of the lines not shown."

            val (control, rest) = blocks.partition { it.kind in CONTROL }

            return buildString {
                append("What the lines not shown hold, from the syntax tree:\n")
                for (block in control) {
                    // A one-line block is shown as a single number.
                    val lines = if (block.endLine > block.line) "${block.line}-${block.endLine}" else "${block.line}"
                    // Without a title, the block's first text line is used; it is empty when the
                    // text is.
                    val head = block.title.ifBlank { block.text.lineSequence().firstOrNull()?.trim().orEmpty() }
                    append("- $lines ${block.kind}: $head\n")
                }
                if (rest.isNotEmpty()) {
                    append(if (control.isEmpty()) "No branch, loop, return or throw. " else "Between them, ")
                    val counts = rest.groupingBy { it.kind }.eachCount()
                    // The most frequent kind comes first.
                    append(counts.entries.sortedByDescending { it.value }
                        .joinToString { "${it.value} ${it.key}${if (it.value == 1) "" else "s"}" })
                    append(" (statements by kind).")
                }
            }.trimEnd()
        }

        /** Ranges that touch or overlap read as one. */
        private fun merged(ranges: List<IntRange>): List<IntRange> {
            val out = mutableListOf<IntRange>()
            for (range in ranges.sortedBy { it.first }) {
                val last = out.lastOrNull()
                // Touching ranges merge too: 10..20 and 21..30 become 10..30.
                if (last != null && range.first <= last.last + 1) {
                    // The max keeps the end when the new range lies inside the last one.
                    out[out.lastIndex] = last.first..max(last.last, range.last)
                } else out += range
            }
            return out
        }

        /** What a function spans that the shown ranges do not cover. */
        private fun gaps(whole: IntRange, shown: List<IntRange>): List<IntRange> {
            val out = mutableListOf<IntRange>()
            var cursor = whole.first
            for (range in shown.sortedBy { it.first }) {
                // For example, whole 100..300 with shown 100..160 gives a gap of 161..300.
                if (range.first > cursor) out += cursor..<range.first
                // The max stops an overlapping or contained range from moving the cursor back.
                cursor = max(cursor, range.last + 1)
            }
            if (cursor <= whole.last) out += cursor..whole.last
            return out
        }
    }
}
