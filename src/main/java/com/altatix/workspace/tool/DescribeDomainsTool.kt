/*
 * Returns the domains text from the project map that the `map` supplier yields, and an absent text
 * becomes an empty string. The tool takes no arguments.
 */
package com.altatix.workspace.tool

import com.altatix.ai.agent.ToolResult
import com.altatix.workspace.ProjectMapFacts
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * The business domains the code's flows were grouped into: each one's entities, rules and flows.
 */
class DescribeDomainsTool(private val map: () -> ProjectMapFacts?) : ReadTool() {
    override val name = "describe_domains"
    override val title = "Reading the domains"
    override val description =
        "The business domains a model grouped the code's flows into: each one's entities, rules and flows."
    /**
     * The schema is empty, so a call carries no parameters and `read` never looks at `args`.
     */
    override val parameters = JsonObjectSchema.builder().build()

    override suspend fun read(args: JsonNode): ToolResult {
        return toolResult(facts(map).domains().orEmpty(), "Domains")
    }
}
