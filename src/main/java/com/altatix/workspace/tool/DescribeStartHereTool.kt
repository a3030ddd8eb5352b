/*
 * Gives the agent the Start here onboarding page, either its contents or one named section, read
 * from the project map that the supplied function returns on each call. The section argument goes
 * to startHere, and the title and next hint are built from it.
 */
package com.altatix.workspace.tool

import com.altatix.ai.agent.ToolResult
import com.altatix.workspace.ProjectMapFacts
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** Reading the Start here page: what the codebase is, and the rules. */
class DescribeStartHereTool(
    private val map: () -> ProjectMapFacts?,
) : ReadTool() {

    /**
     * The next hint in read names this tool, so a new name here means changing that text too.
     */
    override val name: String = "describe_start_here"
    override val title: String = "Reading Start here"
    override val description: String =
        "Start here, the onboarding page: what the codebase is for, its apps and stacks, how " +
            "they talk and ship, the domain's words, use cases and entry points, the rules, " +
            "and how to run it; each fact with its line. No section: the contents."

    /**
     * The listed section names are only guidance to the model. The schema does not restrict the
     * value, so any string reaches startHere.
     */
    override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty(
            "section",
            "Optional: a section as the contents name it (problem, apps, architecture, " +
                "deployment, domain, use-cases, rules, start).",
        )
        .build()

    override suspend fun read(args: JsonNode): ToolResult {
        // With no section, null goes to startHere and the title reads "Start here: contents". A
        // value such as "rules" gives "Start here: rules". orEmpty turns a null answer into an
        // empty one.
        val section = args.string("section")
        return toolResult(
            facts(map).startHere(section).orEmpty(),
            if (section == null) "Start here: contents" else "Start here: $section",
            next = "read_code opens a cited line; describe_start_here with another section reads on.",
        )
    }
}
