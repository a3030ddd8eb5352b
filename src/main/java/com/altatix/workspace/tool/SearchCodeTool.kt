/*
 * Exposes codebase search to the model as a read tool. read checks the JSON arguments and passes
 * the query and a clamped limit to the companion's run, and run asks the workspace for ranked
 * hits. run writes each hit as a numbered header line followed by its line-numbered excerpt. It
 * also adds a short summary of the first hits, records the line spans actually shown and picks a
 * next-step hint. Because run lives in the companion, it can be called with any WorkspaceManager
 * without a tool instance.
 */
package com.altatix.workspace.tool

import com.altatix.ai.agent.ToolResult
import com.altatix.client.response.CodeLocation
import com.altatix.client.response.SearchHit
import com.altatix.client.response.SearchResponse
import com.altatix.workspace.WorkspaceManager
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** Search the open codebase: exact name, then path, then words. */
class SearchCodeTool(
    private val workspace: WorkspaceManager,
) : ReadTool() {
    override val name = "search_code"
    override val title = "Searching the code"
    override val description =
        "Search the open codebase. Finds functions and classes by exact name first, " +
            "then files by path, then any code by its words (identifiers are split, so " +
            "`order total` finds orderTotal and order_total). Returns source excerpts " +
            "with file, lines and ids. Use identifiers, error text or domain words the " +
            "code would contain, not a question."
    override val parameters =
        JsonObjectSchema
            .builder()
            .addStringProperty("query", "Words to look for, at most 300 characters.")
            .addIntegerProperty("limit", "How many hits to return, 1 to $MAX_LIMIT. Default $DEFAULT_LIMIT.")
            .required("query")
            .build()

    /**
     * A missing or blank query throws a refusal. The limit defaults to 8 and is clamped to 1..12,
     * so 50 becomes 12 and 0 becomes 1.
     */
    override suspend fun read(args: JsonNode): ToolResult =
        run(workspace, args.string("query") ?: throw refusal("query is required.", "call search_code with the words to look for."), (args.int("limit") ?: DEFAULT_LIMIT).coerceIn(1, MAX_LIMIT))

    companion object {
        const val DEFAULT_LIMIT = 8
        const val MAX_LIMIT = 12

        suspend fun run(
            workspace: WorkspaceManager,
            query: String,
            limit: Int,
        ): ToolResult {
            // A null response is treated like an empty one, so both end in the no-match result.
            val response = workspace.search(query, limit) ?: SearchResponse(query, emptyList(), 0)
            if (response.hits.isEmpty()) {
                return toolResult("No code matched \"${response.query}\".", "No matches", next = "nothing matched. Try other words the code might use (an identifier, an error message, a file name). Do not widen to guesses: if it still is not found, say so.")
            }
            val text =
                buildString {
                    // Exactly one hit reads "1 hit"; any other count takes the plural.
                    appendLine("${response.hits.size} hit${if (response.hits.size == 1) "" else "s"} for \"${response.query}\", best first.")
                    response.hits.forEachIndexed { index, hit ->
                        appendLine()
                        // The id is always printed so read_code can use it; symbol_id appears only
                        // when the hit has one.
                        appendLine("${index + 1}. ${hit.file}:${hit.startLine}-${hit.endLine} · ${hit.symbol ?: "(no symbol)"} (${hit.kind}, ${hit.language}) · id=${hit.id}${hit.symbolId?.let { " · symbol_id=$it" } ?: ""}")
                        appendLine(numbered(hit.excerpt, hit.excerptStartLine))
                    }
                }.trimEnd()
            // Only the first three hits are named, by symbol or else by the file name after the
            // last slash.
            val summary = "${response.hits.size} hit${if (response.hits.size == 1) "" else "s"}: " + response.hits.take(3).joinToString { it.symbol ?: it.file.substringAfterLast('/') }
            // Reaching the limit means more hits may have been cut off, so the hint then asks for
            // a narrower query.
            return toolResult(
                text,
                summary,
                locations = response.hits.map(::shown),
                next =
                    if (response.hits.size >= limit) {
                        "the list is full, so there may be more. Narrow the query instead of raising the limit. An excerpt is a few lines: read_code with a hit's id shows the whole span."
                    } else {
                        "an excerpt is a few lines: read_code with a hit's id shows the whole span."
                    },
            )
        }

        /** What one hit literally showed the model: its own line span, not the symbol's. */
        private fun shown(hit: SearchHit): CodeLocation = CodeLocation(hit.file, hit.excerptStartLine, hit.excerptStartLine + hit.excerpt.lines().size - 1, hit.symbol)
    }
}
