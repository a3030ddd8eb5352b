/*
 * Offers the agent a read tool that reports what a change reaches, either for all uncommitted work
 * or for one function named by symbol_id. Each call fetches the project map through the supplied
 * function instead of keeping it. The answer, a title and a suggested next step go back through
 * toolResult.
 */
package com.altatix.workspace.tool

import com.altatix.ai.agent.ToolResult
import com.altatix.workspace.ProjectMapFacts
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Working out which files the uncommitted work reaches, or one function's callers.
 */
class DescribeImpactTool(
    private val map: () -> ProjectMapFacts?,
) : ReadTool() {

    override val name: String = "describe_impact"
    override val title: String = "Working out which files a change reaches"
    override val description: String =
        "What a change reaches through the call graph: the files changed, the files that call " +
            "into them up to three calls away, and the tests that reach them. Of the uncommitted " +
            "work, or of one function with `symbol_id`."

    /**
     * symbol_id is not marked required, so a call with no arguments is valid.
     */
    override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty(
            "symbol_id",
            "Optional: a function's id exactly as find_symbol or an outline gave it.",
        )
        .build()

    override suspend fun read(args: JsonNode): ToolResult {
        // A missing symbol_id stays null. It is passed to impact as it is, and it also picks the
        // title. orEmpty turns a null answer into an empty one.
        val symbol = args.string("symbol_id")
        return toolResult(
            facts(map).impact(symbol).orEmpty(),
            if (symbol == null) "Impact of the changes" else "Impact of one function",
            next = "find_references shows each call; read_code the lines.",
        )
    }
}
