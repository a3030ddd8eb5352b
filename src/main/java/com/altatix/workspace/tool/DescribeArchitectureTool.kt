/*
 * Answers architecture questions from the project map that the `map` supplier yields, asking for
 * it through `facts` on every call. With no `file` argument it returns the whole architecture
 * view. With a `file` it returns that file's role, and a path the map does not know is refused
 * with a hint to copy paths exactly as other tools print them.
 */
package com.altatix.workspace.tool

import com.altatix.ai.agent.ToolResult
import com.altatix.workspace.ProjectMapFacts
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * The codebase map's architecture view, or with `file` that one file's place in the map.
 */
class DescribeArchitectureTool(private val map: () -> ProjectMapFacts?) : ReadTool() {
    override val name = "describe_architecture"
    override val title = "Reading the codebase map"
    override val description =
        "The codebase at a glance from the codebase map: its architectural layers with their files, " +
            "its modules and which call which, where the program starts, and modules that depend on each " +
            "other in a circle. Use it first for architecture, overview and \"where do I start\" questions. " +
            "With `file`: that one's layer, role, callers and callees."
    override val parameters = JsonObjectSchema.builder()
        .addStringProperty(
            "file",
            "Optional: a file path exactly as a hit or listing showed it, for that file's place in the map.",
        )
        .build()

    override suspend fun read(args: JsonNode): ToolResult {
        val file = args.string("file")
        // With no `file` given, the full view is returned, and a null architecture text becomes an
        // empty string through `orEmpty`.
        if (file == null) {
            return toolResult(
                facts(map).architecture().orEmpty(),
                "Layers and modules",
                next = "find_by_role finds files by what they do; connection_path how one reaches another.",
            )
        }
        // The path is passed on as given with no normalising, so it must match the map's own
        // spelling.
        val role = facts(map).fileRole(file)
            ?: throw refusal(
                "$file is not on the codebase map.",
                "use a path exactly as search_code or list_files returned it.",
            )
        // The title keeps only the last path segment, so "src/app/Main.kt" gives "Role of
        // Main.kt".
        return toolResult(role, "Role of ${file.substringAfterLast('/')}")
    }
}
