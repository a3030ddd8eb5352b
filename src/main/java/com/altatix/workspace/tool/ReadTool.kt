package com.altatix.workspace.tool

import com.altatix.ai.agent.AgentTool
import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolEffect
import com.altatix.ai.agent.ToolResult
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
