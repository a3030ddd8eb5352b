/*
 * Looks up declarations by name for the agent. read takes the name and an optional kind from the
 * JSON arguments and asks the workspace for up to LIMIT symbols. It then narrows them by kind and
 * returns each match with its location. When nothing matches, it returns a hint pointing to
 * search_code instead of failing.
 */
package com.altatix.workspace.tool

import com.altatix.ai.agent.ToolResult
import com.altatix.workspace.WorkspaceManager
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Where a function, method or class is declared, found by name in the workspace's symbols.
 */
class FindSymbolTool(private val workspace: WorkspaceManager) : ReadTool() {

    override val name = "find_symbol"
    override val title = "Finding a declaration"
    override val description =
        "Find where a function, method or class is declared, by name or part of a name. " +
        "`Owner.name` narrows it. " +
        "Returns the kind, file, lines, signature and symbol_id of each match, not the body. " +
        "Cheaper than search_code when you know the name."

    override val parameters = JsonObjectSchema.builder()
        .addStringProperty("name", "The name, or part of it. `Owner.name` to narrow by class.")
        .addEnumProperty(
            "kind", listOf("any", "type", "function"),
            "type: classes, structs, interfaces. function: functions and methods. Default any.",
        )
        .required("name")
        .build()

    override suspend fun read(args: JsonNode): ToolResult {
        val query = args.string("name") ?: throw refusal("name is required.")
        val kind = args.string("kind")
        // Only "type" narrows the workspace query itself, through TYPE_KINDS. "function" is
        // applied afterwards by the callable filter, and "any" or a missing kind keeps every
        // symbol.
        val kinds = if (kind == "type") TYPE_KINDS else null

        // A null from symbols becomes an empty list. Because the function filter runs after the
        // limit, fewer than LIMIT callables can remain even when the workspace has more.
        val found = workspace.symbols(query, limit = LIMIT, kinds = kinds).orEmpty()
            .filter { kind != "function" || it.callable }
        if (found.isEmpty()) {
            return toolResult(
                text = "Nothing declared in this folder has a name matching \"$query\".",
                summary = "No match",
                next = "it may come from a library or the language, " +
                    "or be named differently. search_code finds it by the words around it.",
            )
        }
        return toolResult(
            text =
                "${found.size} declaration${if (found.size == 1) "" else "s"} matching \"$query\", " +
                "closest name first:\n" + found.joinToString("\n", transform = ::line),
            summary = found.take(3).joinToString { if (it.owner.isBlank()) it.name else "${it.owner}.${it.name}" } +
                if (found.size > 3) " +${found.size - 3}" else "",
            locations = found.map { at(it) },
            next = "these are declarations, not bodies. read_code with a symbol_id shows one.",
        )
    }

    private companion object {
        const val LIMIT = 15
    }
}
