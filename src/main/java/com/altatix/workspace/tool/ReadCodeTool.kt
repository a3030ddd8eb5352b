/*
 * Returns source text with line numbers, either for an indexed id or for a line range of an
 * indexed file. No call returns more than MAX_LINES lines. read picks the mode from the arguments
 * and fetches a CodeSpanResponse from the workspace. It then builds a heading, the numbered text
 * and one location for the span. When the span was truncated, it adds a hint that says where to
 * continue reading.
 */
package com.altatix.workspace.tool

import com.altatix.ai.agent.ToolResult
import com.altatix.client.response.CodeLocation
import com.altatix.client.response.CodeSpanResponse
import com.altatix.workspace.WorkspaceManager
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** Source text with line numbers — by id, or a line range of a file. */
class ReadCodeTool(private val workspace: WorkspaceManager) : ReadTool() {
    override val name = "read_code"
    override val title = "Reading the code"

    override val description =
        "Read source with line numbers. Give `id` (a search hit's id or a symbol_id) " +
            "to read that whole function, class or span, or `file` with `start_line` " +
            "and `end_line` for a line range of an indexed file. At most $MAX_LINES " +
            "lines per call."

    override val parameters: JsonObjectSchema =
        JsonObjectSchema.builder()
            .addStringProperty("id", "A search hit's id or a symbol_id.")
            .addStringProperty(
                "file",
                "A file path exactly as a hit showed it. Only with start_line and end_line.",
            )
            .addIntegerProperty("start_line", "First line, from 1.")
            .addIntegerProperty("end_line", "Last line, inclusive.")
            .build()

    override suspend fun read(args: JsonNode): ToolResult? {
        val id = args.string("id")
        val file = args.string("file")
        val start = args.int("start_line")

        val span: CodeSpanResponse = when {
            // The range mode needs both file and start_line, and it wins over id when both are
            // given. A file sent without start_line is ignored, so the call uses id or is refused.
            file != null && start != null -> {
                // A null answer from isIndexed is refused too, not only false.
                if (workspace.isIndexed(file) != true) {
                    throw refusal(
                        "$file is not an indexed source file.",
                        "use a path exactly as search_code returned it.",
                    )
                }
                // A missing end_line defaults to the window's last line, and a larger end_line is
                // clamped to it. For example, start_line=50 with end_line=400, or with no
                // end_line, gives an end of 249.
                val end = (args.int("end_line") ?: (start + MAX_LINES - 1))
                    .coerceAtMost(start + MAX_LINES - 1)
                workspace.lines(file, start, end)
                    ?: throw refusal("$file could not be read.", "go on without it and say what you could not check.")
            }
            // The id mode passes MAX_LINES as the cap, and the workspace decides what
            // span.truncated reports.
            id != null -> workspace.code(id, MAX_LINES)
                ?: throw refusal(
                    "Nothing in the index has the id $id.",
                    "ids come from search_code or find_references; search again.",
                )
            else -> throw refusal("Give id, or file with start_line and end_line.")
        }

        // The symbol part is added only when the span has a symbol. An example heading is
        // "src/A.kt:10-40 · foo (kotlin)".
        val heading =
            "${span.file}:${span.startLine}-${span.endLine}" +
                (span.symbol?.let { " · $it" } ?: "") + " (${span.language})"
        // The summary names the symbol, or else the file name after its last slash. When the span
        // is truncated, next points at the following line. For example, a span ending at 249
        // suggests start_line=250.
        return toolResult(
            text = "$heading\n${numbered(span.text, span.startLine)}",
            summary = "${span.symbol ?: span.file.substringAfterLast('/')} · " +
                "lines ${span.startLine}-${span.endLine}",
            locations = listOf(
                CodeLocation(
                    file = span.file,
                    startLine = span.startLine,
                    endLine = span.endLine,
                    symbol = span.symbol,
                ),
            ),
            next = if (span.truncated) {
                "this was cut at $MAX_LINES lines. Read on with file=${span.file}, " +
                    "start_line=${span.endLine + 1} only if the answer needs it."
            } else null,
        )
    }

    companion object {
        /**
         * This constant is public and appears in the description, the clamp in range mode, the cap
         * in id mode and the truncation hint.
         */
        const val MAX_LINES = 200
    }
}
