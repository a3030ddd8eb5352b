/*
 * Lists the declarations that an indexed file holds, in source order, as a tool the model can
 * call. read refuses any path the workspace does not report as indexed. When the outline has
 * nothing, it points to read_code instead. Otherwise it lists at most LIMIT entries, with a
 * model-written summary from the project map placed first when one is available.
 */
package com.altatix.workspace.tool

import com.altatix.ai.agent.ToolResult
import com.altatix.workspace.ProjectMapFacts
import com.altatix.workspace.WorkspaceManager
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** A file's declarations, in source order, from [WorkspaceManager.outline]. */
class OutlineFileTool(
    private val workspace: WorkspaceManager,
    private val map: () -> ProjectMapFacts? = { null },
) : ReadTool() {
    override val name = "outline_file"
    override val title = "Outlining a file"

    override val description =
        "List what a file declares, in source order: its classes, functions " +
            "and methods with their lines, signatures and symbol_ids. Use it " +
            "to see a file's shape before reading any of it."

    override val parameters: JsonObjectSchema =
        JsonObjectSchema.builder()
            .addStringProperty("file", "A file path exactly as a hit or listing showed it.")
            .required("file")
            .build()

    override suspend fun read(args: JsonNode): ToolResult? {
        val file = args.string("file") ?: throw refusal("file is required.")
        // A null answer from isIndexed counts as not indexed, the same as false.
        if (workspace.isIndexed(file) != true) {
            throw refusal(
                "$file is not an indexed source file.",
                "use a path exactly as search_code or list_files returned it.",
            )
        }

        // A null outline is handled the same as an empty one.
        val symbols = workspace.outline(file).orEmpty()
        if (symbols.isEmpty()) {
            return toolResult(
                text = "$file declares no functions or classes the index knows. It may " +
                    "be configuration, markup or top-level script.",
                summary = "Nothing declared",
                next = "read_code with file and a line range shows its text.",
            )
        }

        // A model's summary of the file, when project map facts are available;
        // any failure to get it just leaves it out.
        val summary = runCatching { map()?.summary(file) }
            .getOrNull()
            ?.let { "What it is for (written by a model from its outline): $it\n" }
            .orEmpty()
        // Only the first LIMIT symbols are formatted. For example, 95 symbols show 80 lines and
        // then "… and 15 more."
        val shown = symbols.take(LIMIT).joinToString("\n", transform = ::line)
        val more = if (symbols.size > LIMIT) "\n… and ${symbols.size - LIMIT} more." else ""

        // The count in text and summary is the full symbols.size, not just the shown part.
        // Locations cover only the same first LIMIT entries that the text lists.
        return toolResult(
            text = summary +
                "$file declares ${symbols.size}:\n" + shown + more,
            summary = "${file.substringAfterLast('/')}: ${symbols.size} " +
                "declaration${if (symbols.size == 1) "" else "s"}",
            locations = symbols.take(LIMIT).map(::at),
        )
    }

    private companion object {
        /**
         * This one cap limits both the listed lines and the attached locations.
         */
        const val LIMIT = 80
    }
}
