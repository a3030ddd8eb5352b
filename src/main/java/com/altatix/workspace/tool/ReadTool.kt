package com.altatix.workspace.tool

import com.altatix.ai.agent.AgentTool
import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolEffect
import com.altatix.ai.agent.ToolOutput
import com.altatix.ai.agent.ToolResult
import com.altatix.ai.session.SessionRefusal
import com.altatix.client.response.CodeLocation
import tools.jackson.databind.JsonNode

/**
 * A tool that only reads.
 */
abstract class ReadTool : AgentTool {
    /**
     * Read-only results are cacheable; subclasses only implement read.
     */
    override val effect = ToolEffect.READ

    /** Its results may be reused. */
    override val cacheable = true

    abstract suspend fun read(args: JsonNode): ToolResult?

    override suspend fun call(call: ToolCall): ToolResult? = read(call.arguments)
}

// --- Result shaping ---

/**
 * A successful tool answer: [text] for the model, with [next] appended as a hint when given,
 * and the [summary] and [locations] attached as outputs.
 */
fun toolResult(
    text: String,
    summary: String,
    locations: List<CodeLocation> = emptyList(),
    next: String? = null,
): ToolResult {
    // With a hint, a blank line separates it from the text so it reads as a separate instruction.
    val message = if (next == null) text else "$text\n\nNext: $next"
    // Outputs are always keyed "summary" and "locations", even when the list is empty.
    return ToolResult.success(message, listOf(ToolOutput("summary", summary), ToolOutput("locations", locations)))
}

/** A refusal said in words the model can act on, with [next] as the suggested step. */
fun refusal(
    message: String,
    next: String? = null,
): SessionRefusal = SessionRefusal(if (next == null) message else "$message\nNext: $next")
