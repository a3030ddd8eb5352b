/*
 * Resolves a class from a `symbol_id` or an exact name, loads its `ClassResponse` from the
 * workspace, and renders it as text together with a list of code locations. `read` does the
 * resolving and refusing, then hands the response to `describe`. `describe` builds the text and
 * the locations in one pass, so each use line it prints gets a matching location. `describe` lives
 * in the companion object and depends only on its argument, so it can be called without a tool
 * instance.
 */
package com.altatix.workspace.tool

import com.altatix.ai.agent.ToolResult
import com.altatix.client.response.ClassCollaborator
import com.altatix.client.response.ClassResponse
import com.altatix.client.response.ClassUse
import com.altatix.client.response.CodeLocation
import com.altatix.workspace.WorkspaceManager
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Everything the index knows about a class on one call: its fields and methods, which of them are
 * entry points, which classes construct and call into it, and which other classes it calls into.
 */
class DescribeClassTool(private val workspace: WorkspaceManager) : ReadTool() {
    override val name = "describe_class"
    override val title = "Describing a class"
    override val description =
        "Describe a class, struct or interface from the index: its declaration and fields, its " +
            "constructors and methods, which methods are entry points, where it is constructed and called " +
            "from, and which other classes it calls into. Give its symbol_id, or its name."
    override val parameters = JsonObjectSchema.builder()
        .addStringProperty("symbol_id", "The class's symbol_id from find_symbol or outline_file.")
        .addStringProperty("name", "The class name, when you have no symbol_id.")
        .build()

    override suspend fun read(args: JsonNode): ToolResult {
        // When both arguments are given, `symbol_id` wins and `name` is ignored.
        val id = args.string("symbol_id") ?: run {
            val name = args.string("name") ?: throw refusal("Give symbol_id or name.")
            // The search asks for at most 10 symbols of the type kinds, and the filter then keeps
            // only those whose name equals `name` exactly.
            val types = workspace.symbols(name, 10, TYPE_KINDS).orEmpty().filter { it.name == name }
            // Two or more exact matches are refused and each one's file and `symbol_id` is listed,
            // so two `Config` classes give "2 classes are named Config: …".
            if (types.size > 1) {
                throw refusal(
                    "${types.size} classes are named $name: " + types.joinToString { "${it.file} (symbol_id=${it.id})" },
                    "call describe_class with the symbol_id of the one you mean.",
                )
            }
            // Reached with zero or one match. Zero matches are refused, and one match yields its
            // id.
            types.singleOrNull()?.id ?: throw refusal(
                "No class named $name is declared in this folder.",
                "find_symbol with kind=type finds classes by part of a name.",
            )
        }
        // An id that `classInfo` cannot resolve as a class, such as a method's id, is refused
        // here.
        val info = workspace.classInfo(id) ?: throw refusal(
            "$id is not a class in the index.",
            "find_symbol with kind=type returns class symbol_ids.",
        )
        val described = describe(info)
        // The use count adds `moreUses` to the listed uses, so 15 listed uses and 40 more give "55
        // uses".
        return toolResult(
            described.text,
            summary = "${info.symbol.name}: ${info.members.size} members, ${info.usedBy.size + info.moreUses} uses",
            locations = described.shown,
            next = "uses and calls are static possibilities; a class created by a framework or reflection " +
                "shows no construction. read_code a member before saying what it does.",
        )
    }

    companion object {
        /**
         * This caps both the use lines and the collaborator lines.
         */
        private const val USES = 15

        fun describe(info: ClassResponse): CodeExcerpt {
            val header = info.header
            // The first location spans from the class's start line to the end of its declaration
            // header, or covers only the start line when there is no header.
            val locations = mutableListOf(
                CodeLocation(
                    info.symbol.file, info.symbol.startLine,
                    header?.endLine ?: info.symbol.startLine, info.symbol.name,
                ),
            )
            val text = buildString {
                appendLine("${info.symbol.kind} ${info.symbol.name} · ${info.symbol.file}:${info.symbol.startLine}-${info.symbol.endLine}")
                if (header != null) {
                    appendLine("Declaration:")
                    // The header text is printed with numbering that starts at the header's own
                    // start line, so its numbers match the file.
                    appendLine(numbered(header.text, header.startLine))
                }
                appendLine("Members (${info.members.size}):")
                info.members.forEach { m ->
                    appendLine(line(m) + if (info.entryPoints.contains(m.id)) " · entry point (nothing inside the class calls it)" else "")
                }
                appendLine("Used from outside (${info.usedBy.size + info.moreUses}), static links:")
                // A use of kind "constructs" prints "constructs it", and any other kind prints
                // "calls" with the member it calls.
                info.usedBy.take(USES).forEach { use: ClassUse ->
                    appendLine(
                        "- ${use.caller} ${if (use.kind == "constructs") "constructs it" else "calls ${use.member}"} " +
                            "at ${use.file}:${use.line} (${use.confidence})",
                    )
                    // A location is added only for each use that is printed, so the locations
                    // follow the text one for one.
                    locations += CodeLocation(use.file, use.line, use.line, use.caller)
                }
                // With 15 listed uses and 40 more, the total of 55 exceeds 15, so this prints "…
                // and 40 more."
                if (info.usedBy.size + info.moreUses > USES) {
                    appendLine("… and ${info.usedBy.size + info.moreUses - USES} more.")
                }
                appendLine("Calls into (${info.collaborators.size}):")
                // "call" stays singular only when the count is exactly 1, so a count of 3 prints
                // "3 calls".
                info.collaborators.take(USES).forEach { c: ClassCollaborator ->
                    appendLine("- ${c.owner}: ${c.members.joinToString()} (${c.calls} call${if (c.calls == 1) "" else "s"}, first at ${c.file}:${c.line})")
                }
            }.trimEnd()
            // `trimEnd` has removed the newline left by the last `appendLine`.
            return CodeExcerpt(text, locations)
        }
    }
}
