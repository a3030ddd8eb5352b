/*
 * Lets the agent ask for the shortest chain of calls and type references between two files on the
 * project map. The map is taken from the supplied function on each call. Unlike the other tools
 * shown, it passes no next hint.
 */
package com.altatix.workspace.tool

import com.altatix.ai.agent.ToolResult
import com.altatix.workspace.ProjectMapFacts
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** The shortest chain of calls and type references from one part of the codebase to another. */
class FindPathTool(
    private val map: () -> ProjectMapFacts?,
) : ReadTool() {

    /**
     * The tool's name, connection_path, differs from the class name, and the agent calls it by
     * this name.
     */
    override val name: String = "connection_path"
    override val title: String = "Tracing how two parts connect"
    override val description: String = "The shortest chain of calls and type references from one source to another on the codebase map."

    override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("from", "The file it starts at, exactly as a hit or listing showed it.")
        .addStringProperty("to", "The file it should reach.")
        .required("from", "to")
        .build()

    /**
     * The two arguments are checked in order, so a call missing both is refused with the message
     * about from. In the title each path is cut to the part after its last '/', so "src/a/Foo.kt"
     * shows as "Foo.kt". A path with no '/' is shown whole.
     */
    override suspend fun read(args: JsonNode): ToolResult {
        val from = args.string("from") ?: throw refusal("from is required.")
        val to = args.string("to") ?: throw refusal("to is required.")
        return toolResult(facts(map).path(from, to).orEmpty(), "Path from ${from.substringAfterLast('/')} to ${to.substringAfterLast('/')}")
    }
}
