/*
 * Lets the agent look for files by a short description of their purpose. The query is matched
 * against the summaries and tags kept in the project map, which the supplied function returns on
 * each call. The tool's description presents matches as leads to check, not as facts.
 */
package com.altatix.workspace.tool

import com.altatix.ai.agent.ToolResult
import com.altatix.workspace.ProjectMapFacts
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** Finding files by what they are for, over the summaries and tags written for each file. */
class FindByRoleTool(
    private val map: () -> ProjectMapFacts?,
) : ReadTool() {

    override val name: String = "find_by_role"
    override val title: String = "Finding files by what they do"
    override val description: String =
        "Find files by what they are for (\"handles authentication\", \"talks to the payment " +
            "provider\"), searched over the summaries and tags a model wrote for each file. A " +
            "match is a lead: read the file before stating what it does."

    override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("query", "What the files do, in a few words.")
        .required("query")
        .build()

    /**
     * The schema marks query as required, but the model can still leave it out, so a missing value
     * raises a refusal before the map is used. findByRole gets a limit of 10. The title repeats
     * the query word for word after "Files that".
     */
    override suspend fun read(args: JsonNode): ToolResult {
        val query = args.string("query") ?: throw refusal("query is required.")
        return toolResult(
            facts(map).findByRole(query, limit = 10).orEmpty(),
            "Files that $query",
            next = "outline_file or read_code to check a match.",
        )
    }
}
